/*
 * Base class for image filters. onInit stores the frame size and fills three direct, native-order
 * buffers: the draw indices, the positions of a quad corner to corner, and the texture coordinates
 * for that quad. onDraw and onDestroy are empty hooks here. onInit must run before any buffer
 * field is read.
 */
package io.privobex.android.sdk.streaming;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BaseImageFilter {
    private static final int BYTES_PER_SHORT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    protected static final int COORDS_PER_VERTEX = 2;
    protected static final int TEXTURE_COORDS_PER_VERTEX = 2;

    /**
     * Indexes the four vertices as two triangles, (0,1,2) and (0,2,3), which share the 0–2
     * diagonal and together cover the quad.
     */
    private final static short DRAW_ORDER[] = {0, 1, 2, 0, 2, 3};
    /**
     * Two values per vertex (COORDS_PER_VERTEX), with every coordinate at -1 or 1, so the quad
     * spans the full -1..1 range on both axes.
     */
    private final static float SHAPE_COORDINATE[] = {
            -1, 1,
            -1, -1,
            1, -1,
            1, 1,};
    /**
     * Pairs with SHAPE_COORDINATE by vertex index; vertex 0 at (-1,1) samples (0,1), so texture v
     * rises with y.
     */
    private static float TEXTURE_COORDINATE[] = {
            0, 1,
            0, 0,
            1, 0,
            1, 1,
    };

    /**
     * Set only by onInit; both stay 0 until it runs.
     */
    protected int mWidth;
    protected int mHeight;

    protected ShortBuffer mIndicesOrder;

    protected FloatBuffer mShapeCoordinate;

    protected FloatBuffer mTextureCoordinate;

    /**
     * Each call allocates fresh buffers and replaces the previous ones; before the first call all
     * three buffer fields are null.
     */
    public void onInit(int w, int h) {
        mWidth = w;
        mHeight = h;

        mIndicesOrder = getIndicesOrder();
        mShapeCoordinate = getShapeCoordinate();
        mTextureCoordinate = getTextureCoordinate();
    }

    public void onDraw(int imageTexture, int targetFrameBuffer) {
    }

    public void onDestroy() {

    }

    private ShortBuffer getIndicesOrder() {
        // 6 indices * 2 bytes = 12 bytes; the direct, native-order memory can be handed to native
        // code as is.
        ShortBuffer buffer = ByteBuffer.allocateDirect(DRAW_ORDER.length * BYTES_PER_SHORT)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        buffer.put(DRAW_ORDER);
        // put leaves the position at the end; it is reset to 0 so a reader starts at the first
        // element.
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer getShapeCoordinate() {
        // 8 floats * 4 bytes = 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(SHAPE_COORDINATE.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(SHAPE_COORDINATE);
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer getTextureCoordinate() {
        FloatBuffer buffer = ByteBuffer.allocateDirect(TEXTURE_COORDINATE.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(TEXTURE_COORDINATE);
        buffer.position(0);
        return buffer;
    }
}
