/*
 * Groups the exceptions for the prepare stage; nested classes in an interface are implicitly
 * public and static. The microphone, screen-capture and camera init failures are unchecked
 * RuntimeExceptions. The rest are checked.
 */
package io.privobex.android.sdk.streaming.error;

public interface PrepareException {

    class RequestRejectedException extends Exception {
        public RequestRejectedException(Throwable throwable) {
            super(throwable);
        }

    }

    class InternalException extends Exception {
        public InternalException() {
            super();
        }

        public InternalException(String message) {
            super(message);
        }
    }

    class MicrophoneInitFailException extends RuntimeException {
    }

    class ScreenCaptureInitFailException extends RuntimeException {
        public ScreenCaptureInitFailException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Has no message or cause; the type alone signals the failure.
     */
    class ResolutionNotSupport extends Exception {
    }

    class CameraInitFailException extends RuntimeException {
        public CameraInitFailException() {
            super();
        }

        public CameraInitFailException(Throwable cause) {
            super(cause);
        }

        public CameraInitFailException(String message) {
            super(message);
        }
    }
}
