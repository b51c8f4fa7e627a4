/*
 * Holds the capture settings the renderer reads, as package-private fields filled through plain
 * setters after create(); a non-null media projection picks screen capture over the camera.
 */
package io.privobex.android.sdk.streaming.internal;

import android.media.projection.MediaProjection;

/**
 * What the renderer captures: a camera, or the screen when a media projection is set.
 */
class CaptureConfig {
    int camera;
    FrameSize captureSize;
    /**
     * When frameSize stays null, the renderer derives one from captureSize, aspectRatio and, with
     * fitAllCamera, each camera's largest preview size. For example, a 1280x720 capture at ratio
     * 1.0 gives min(1280, 720) = 720 wide and 720 high.
     */
    FrameSize frameSize;
    boolean flipFrontCamera;
    boolean fitAllCamera;
    float aspectRatio;
    /**
     * frontRotation is used when the front camera opens and backRotation otherwise; the renderer
     * turns the flag into display degrees.
     */
    int frontRotation;
    int backRotation;
    MediaProjection mediaProjection;
    int densityDpi;

    static CaptureConfig create() {
        return new CaptureConfig();
    }

    void setCamera(int camera) {
        this.camera = camera;
    }

    void setCaptureSize(FrameSize captureSize) {
        this.captureSize = captureSize;
    }

    void setFrameSize(FrameSize frameSize) {
        this.frameSize = frameSize;
    }

    void setFlipFrontCamera(boolean flipFrontCamera) {
        this.flipFrontCamera = flipFrontCamera;
    }

    void setFitAllCamera(boolean fitAllCamera) {
        this.fitAllCamera = fitAllCamera;
    }

    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    void setFrontRotation(int frontRotation) {
        this.frontRotation = frontRotation;
    }

    void setBackRotation(int backRotation) {
        this.backRotation = backRotation;
    }

    void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }
}
