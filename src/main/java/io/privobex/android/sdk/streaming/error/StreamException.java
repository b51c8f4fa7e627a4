/*
 * Groups exceptions for stream and server operations. Some extend standard types, so callers can
 * catch them broadly: UnauthorizedException as GeneralSecurityException, NetworkException as
 * IOException, and InterruptedException as java.lang.InterruptedException.
 */
package io.privobex.android.sdk.streaming.error;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

public interface StreamException {

    class ServerException extends Exception {
        public ServerException(int statusCode) {
            // Locale.ENGLISH keeps the digits ASCII on any device locale; 404 gives "HTTP status
            // code: 404".
            super(String.format(Locale.ENGLISH, "HTTP status code: %d", statusCode));
        }

        public ServerException(String responseMessage) {
            super("Publish error: " + responseMessage);
        }
    }

    class InternalException extends Exception {
        public InternalException() {
            super();
        }

        public InternalException(String message) {
            super(message);
        }

        public InternalException(Throwable cause) {
            super(cause);
        }
    }

    class RequestRejectedException extends Exception {
        public RequestRejectedException(Throwable throwable) {
            super(throwable);
        }

    }

    class UnauthorizedException extends GeneralSecurityException {
    }


    /**
     * Has no message; the live id it was built with is read back through getLiveId.
     */
    class LiveCountLimitException extends Exception {
        private String mLiveId;

        public LiveCountLimitException(String liveId) {
            super();
            mLiveId = liveId;
        }

        public String getLiveId() {
            return mLiveId;
        }
    }

    class EventExpiredException extends Exception {
    }

    class StreamOccupiedException extends Exception {
    }

    class NetworkException extends IOException {
        public NetworkException(Throwable cause) {
            super(cause);
        }
    }

    class UnavailableException extends Exception {
    }

    class NotFoundException extends Exception {
    }

    /**
     * Shares the simple name of java.lang.InterruptedException, so here and wherever this type is
     * imported the plain name means this class; the superclass is fully qualified for that reason.
     */
    class InterruptedException extends java.lang.InterruptedException {
    }
}
