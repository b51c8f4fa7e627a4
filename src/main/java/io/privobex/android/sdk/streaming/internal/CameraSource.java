package io.privobex.android.sdk.streaming.internal;

/**
 * The camera controls a CameraController forwards to.
 */
public interface CameraSource {
    int getCurrentCamera();

    boolean isFlashOpening();

    /**
     * Returns true only when the camera in use has actually changed.
     */
    boolean switchCamera();

    boolean toggleFlash();
}
