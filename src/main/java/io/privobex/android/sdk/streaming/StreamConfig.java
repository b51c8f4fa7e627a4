/*
 * Camera-stream settings: output size, highest resolution, which camera to use, and the fit-all
 * and front-camera flip flags, built through Builder. Builder defaults: size 0x0, camera 0
 * (CAMERA_BACK), highest resolution 720p, and both flags true.
 */
package io.privobex.android.sdk.streaming;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StreamConfig {
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 0;

    /**
     * CLASS retention keeps this for compile-time lint checks only; at runtime any int can be
     * passed as a camera.
     */
    @IntDef({ CAMERA_FRONT, CAMERA_BACK })
    @Retention(RetentionPolicy.CLASS)
    public @interface CAMERA_TYPE {}


    private int         outputWidth;
    private int         outputHeight;
    private Resolution  highestResolution;
    private int         camera;
    private boolean     fitAllCamera;
    private boolean     frontCameraFlipHorizontally;

    /**
     * Values are stored unchecked, unlike in ScreencastStreamConfig, so zero or negative sizes
     * pass through as given.
     */
    private StreamConfig(int videoWidth, int videoHeight, boolean fitAllCamera,
                         Resolution highestResolution, int camera,
                         boolean frontCameraFlipHorizontally) {
        this.outputWidth  = videoWidth;
        this.outputHeight = videoHeight;
        this.fitAllCamera = fitAllCamera;
        this.highestResolution = highestResolution;
        this.camera = camera;
        this.frontCameraFlipHorizontally = frontCameraFlipHorizontally;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public @CAMERA_TYPE int getCamera() { return camera; }

    public Resolution getHighestResolution() {
        return highestResolution;
    }

    public boolean getFitAllCamera() {
        return fitAllCamera;
    }

    public boolean getFrontCameraFlipHorizontally() {
        return frontCameraFlipHorizontally;
    }

    public static class Builder {
        /**
         * Stays 0x0 unless videoResolution is called.
         */
        private int outputWidth;
        private int outputHeight;
        private boolean fitAllCamera = true;
        private Resolution highestResolution = Resolution._720p;
        /**
         * The default 0 equals CAMERA_BACK, so the back camera is chosen unless camera() is
         * called.
         */
        private int camera;
        private boolean frontCameraFlipHorizontally = true;

        public Builder() {
        }

        public Builder videoResolution(int width, int height) {
            this.outputWidth = width;
            this.outputHeight = height;

            return this;
        }

        public Builder fitAllCamera(boolean fitAllCamera) {
            this.fitAllCamera = fitAllCamera;

            return this;
        }

        public Builder highestResolution(Resolution resolution) {
            highestResolution = resolution;

            return this;
        }

        public Builder camera(@CAMERA_TYPE int camera) {
            this.camera = camera;

            return this;
        }

        public Builder frontCameraFlipHorizontally(boolean flip) {
            frontCameraFlipHorizontally = flip;

            return this;
        }

        /**
         * Each call creates a new instance from the builder's current fields.
         */
        public StreamConfig build() {
            return new StreamConfig(outputWidth,
                    outputHeight,
                    fitAllCamera,
                    highestResolution,
                    camera,
                    frontCameraFlipHorizontally);
        }

    }
}
