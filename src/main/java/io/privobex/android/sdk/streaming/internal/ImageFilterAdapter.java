/*
 * Wraps an app's BaseImageFilter and passes init, draw and destroy straight through; the renderer
 * inits it with the frame size and destroys the old one on replace.
 */
package io.privobex.android.sdk.streaming.internal;

import io.privobex.android.sdk.streaming.BaseImageFilter;

/**
 * Runs an app's filter in the renderer.
 */
class ImageFilterAdapter {
    private final BaseImageFilter filter;

    ImageFilterAdapter(BaseImageFilter filter) {
        this.filter = filter;
    }

    void onInit(int width, int height) {
        filter.onInit(width, height);
    }

    void onDraw(int texture, int frameBuffer) {
        filter.onDraw(texture, frameBuffer);
    }

    void onDestroy() {
        filter.onDestroy();
    }
}
