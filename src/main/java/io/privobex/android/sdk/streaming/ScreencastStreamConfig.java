/*
 * Screen-capture settings: the MediaProjection source, output size and density, built through
 * Builder with defaults of 426x240 and DisplayMetrics.DENSITY_DEFAULT. The private constructor
 * filters out non-positive sizes and densities.
 */
package io.privobex.android.sdk.streaming;

import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class ScreencastStreamConfig {
    //specifies the media to capture.
    private MediaProjection mediaProjection;
    private int         outputWidth;
    private int         outputHeight;
    private int         densityDpi;

    private ScreencastStreamConfig(@NonNull MediaProjection mediaProjection, int videoWidth, int videoHeight, int densityDpi) {
        this.mediaProjection = mediaProjection;
        // Width and height are kept only as a pair and only when both are positive; otherwise both
        // stay 0. For example, videoResolution(1280, 0) yields 0x0, not the 426x240 default.
        if(videoWidth > 0 && videoHeight > 0) {
            this.outputWidth = videoWidth;
            this.outputHeight = videoHeight;
        }
        // A density of zero or below leaves the field at 0 rather than the builder's default.
        if(densityDpi > 0){
            this.densityDpi = densityDpi;
        }
    }

    public MediaProjection getMediaProjection() {return mediaProjection;}

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public static class Builder{

        private MediaProjection mediaProjection;
        /**
         * Default output is 426 x 240.
         */
        private int outputWidth = 426;
        private int outputHeight = 240;
        private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;

        public Builder mediaProjection(@NonNull MediaProjection mediaProjection) {
            this.mediaProjection = mediaProjection;
            return this;
        }

        public Builder videoResolution(int width, int height) {
            outputWidth = width;
            outputHeight = height;
            return this;
        }

        public Builder densityDpi(int densityDpi){
            this.densityDpi = densityDpi;
            return this;
        }

        /**
         * mediaProjection is not checked, so building without calling mediaProjection() passes
         * null.
         */
        public ScreencastStreamConfig build(){
            return new ScreencastStreamConfig(mediaProjection, outputWidth, outputHeight, densityDpi);
        }


    }
}
