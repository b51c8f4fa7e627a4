/*
 * An immutable width and height, for capture and frame sizes.
 */
package io.privobex.android.sdk.streaming.internal;

class FrameSize {
    final int width;
    final int height;

    FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
