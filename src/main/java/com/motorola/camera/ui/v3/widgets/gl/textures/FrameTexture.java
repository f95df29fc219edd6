/*
 * Draws a flat rectangle whose four corners each carry a colour, which the strip blends across the
 * surface. The unit quad is uploaded to a vertex buffer on load, or read from the client array
 * when none exists. When a shadow is wanted, the shared DropShadow draws first with the same
 * program and MVP. The rectangle's own uniforms and colours are then set and it is drawn on top.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A filled rectangle with one colour per corner (top left, bottom left, top right, bottom right),
 * drawn with the FRAME_2 program. The unit quad is sized with the scale slots.
 */
public class FrameTexture extends Texture {
    private static final String TAG = FrameTexture.class.getSimpleName();

    private static final int VERTEX_COUNT = 4;
    private static final int POSITION_SIZE = 3;
    private static final int POSITION_STRIDE_BYTES = POSITION_SIZE * 4;
    private static final int COLOR_SIZE = 4;
    private static final int COLOR_STRIDE_BYTES = COLOR_SIZE * 4;

    /**
     * The vertex order is top left, bottom left, top right, bottom right. This suits a triangle
     * strip and matches the corner order of the colours.
     */
    private static final float[] VERTICES_DATA = {
            -1f, 1f, 0f,
            -1f, -1f, 0f,
            1f, 1f, 0f,
            1f, -1f, 0f
    };

    /**
     * The array holds four RGBA floats per corner. Corners never set stay at 0, which means
     * transparent black.
     */
    private final float[] mColors = new float[VERTEX_COUNT * COLOR_SIZE];

    private int mVertexVbo;

    /**
     * This field stays null when no shadow was asked for.
     */
    private DropShadow mDropShadow;

    private float mDropShadowScale;

    /**
     * @param colors one ARGB colour per corner
     * @param hasDropShadow draw a shadow behind the rectangle
     */
    public FrameTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        if (hasDropShadow) {
            mDropShadow = new DropShadow();
            // A spread of 250 makes the shadow 1.25 times the rectangle's size.
            mDropShadowScale = DropShadow.calculateScale(250);
        }
    }

    public FrameTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        this(renderer, new int[] {color, color, color, color}, hasDropShadow);
    }

    public FrameTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        // The empty array makes setColors write nothing. The float values of the Color are then
        // copied into every corner directly.
        this(renderer, new int[0], hasDropShadow);
        for (int i = 0; i < VERTEX_COUNT; i++) {
            System.arraycopy(color.mValue, 0, mColors, i * COLOR_SIZE, COLOR_SIZE);
        }
    }

    /**
     * @param colors ARGB colours, one per corner
     */
    public synchronized void setColors(int[] colors) {
        // With fewer than four colours, the remaining corners keep their old values; any colours
        // beyond four are ignored.
        for (int i = 0; i < colors.length && i < VERTEX_COUNT; i++) {
            System.arraycopy(BitmapTexture.toRgba(colors[i]), 0, mColors, i * COLOR_SIZE,
                    COLOR_SIZE);
        }
    }

    public void setColor(int color) {
        setColors(new int[] {color, color, color, color});
    }

    @Override
    public synchronized void loadTexture() {
        if (mVertexVbo == 0) {
            mVertexVbo = GlToolBox.generateVbo();
            GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
        }
    }

    @Override
    public synchronized void unloadTexture() {
        if (mVertexVbo != 0) {
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = 0;
        }
    }

    /**
     * @return the rectangle's area around its post translation
     */
    @Override
    public synchronized RectWrapper getRect() {
        // The rect is built around the post translation. For a position of (0, 0) and a scaled
        // size of 200 x 100, the result is left -100, top 50, right 100, bottom -50.
        final Vector3F pos = getPostTranslation();
        final float halfWidth = getScaledWidth() / 2f;
        final float halfHeight = getScaledHeight() / 2f;
        return new RectWrapper(pos.x - halfWidth, pos.y + halfHeight, pos.x + halfWidth,
                pos.y - halfHeight);
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_2);
        shader.use();

        ProgramAttribute position = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        if (mVertexVbo != 0) {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES, 0,
                    mVertexVbo);
        } else {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES,
                    VERTICES_DATA);
        }

        // The MVP must be ready before the shadow, because the shadow copies it to build its own
        // matrix.
        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);

        if (mDropShadow != null) {
            // The shadow is drawn first so that the rectangle covers it.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        // These values are set after the shadow because the shadow overwrote MVP, OPACITY and the
        // COLOR attribute.
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_SIZE, GLES20.GL_FLOAT, false, COLOR_STRIDE_BYTES, mColors);
        shader.pushAttributes();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        // Unbinding keeps later client-array draws from reading into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("FrameTexture.onDraw");
        }
    }
}
