/*
 * Draws a coloured disc or pie slice. The unit quad is sent as positions, each corner gets an RGBA
 * colour, and the CIRCLE program uses the ANGLES uniform to keep only the chosen sweep. The quad
 * lives in a VBO that loadTexture creates and unloadTexture frees; before loading, onDraw falls
 * back to a client-side array. An optional drop shadow is drawn with the same shader and matrix
 * before the disc.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A disc inscribed in the unit quad, or the part of it between two angles, with one colour per
 * corner of the quad (top left, bottom left, top right, bottom right). Drawn with the CIRCLE
 * program; the radius is set with the scale slots.
 */
public class CircleTexture extends Texture {
    private static final String TAG = CircleTexture.class.getSimpleName();

    private static final int VERTEX_COUNT = 4;
    private static final int POSITION_SIZE = 3;
    /**
     * A float is 4 bytes.
     */
    private static final int POSITION_STRIDE_BYTES = POSITION_SIZE * 4;
    private static final int COLOR_SIZE = 4;
    private static final int COLOR_STRIDE_BYTES = COLOR_SIZE * 4;

    private static final float[] VERTICES_DATA = {
            -1f, 1f, 0f,
            -1f, -1f, 0f,
            1f, 1f, 0f,
            1f, -1f, 0f
    };

    /**
     * RGBA floats, four per corner, in the corner order of VERTICES_DATA; corners with no colour
     * given stay 0, which is fully transparent.
     */
    private final float[] mColors = new float[VERTEX_COUNT * COLOR_SIZE];

    /** Start angle and sweep in degrees, counter-clockwise from +x; a sweep of 360 is the disc. */
    private final float[] mAngles = {0f, 360f};

    private int mVertexVbo;

    private DropShadow mDropShadow;

    private float mDropShadowScale;

    /**
     * @param colors one ARGB colour per corner of the quad
     * @param hasDropShadow draw a shadow behind the disc
     */
    public CircleTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        // Colours past the fourth are ignored; with fewer, the remaining corners stay 0.
        for (int i = 0; i < colors.length && i < VERTEX_COUNT; i++) {
            System.arraycopy(BitmapTexture.toRgba(colors[i]), 0, mColors, i * COLOR_SIZE,
                    COLOR_SIZE);
        }
        if (hasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250);
        }
    }

    public CircleTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        // The empty array makes the delegated constructor leave every corner 0; the single colour
        // then fills all four.
        this(renderer, new int[0], hasDropShadow);
        for (int i = 0; i < VERTEX_COUNT; i++) {
            System.arraycopy(color.mValue, 0, mColors, i * COLOR_SIZE, COLOR_SIZE);
        }
    }

    /**
     * Draws only the arc from the start angle counter-clockwise to the end angle, in degrees from
     * +x. Equal angles draw the whole disc.
     */
    public synchronized void setAngles(int start, int end) {
        // Java's % keeps the sign, so adding 360 and taking % again gives 0 to 359. Start 300 and
        // end 30 give (-270 + 360) % 360 = 90; start 30 and end 300 give 270.
        final int sweep = ((end - start) % 360 + 360) % 360;
        mAngles[0] = start;
        // A sweep of 0, from equal angles or whole turns, becomes 360, the full disc.
        mAngles[1] = sweep == 0 ? 360 : sweep;
    }

    @Override
    public synchronized void loadTexture() {
        // Created once; later loads reuse the same VBO.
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

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Plain alpha blending for colours that are not premultiplied; resetBlendFunc restores the
        // renderer's mode at the end.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CIRCLE);
        shader.use();

        ProgramAttribute position = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        // Before loadTexture, or after unloadTexture, the positions come from the client-side
        // array.
        if (mVertexVbo != 0) {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES, 0,
                    mVertexVbo);
        } else {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES,
                    VERTICES_DATA);
        }

        // The matrix is built before the shadow, because the shadow draws with mMvpMatrix.
        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.ANGLES, mAngles);
        if (mDropShadow != null) {
            // The shadow draws first, so the disc lands over it; the MVP and opacity set
            // afterwards are the disc's own.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_SIZE, GLES20.GL_FLOAT, false, COLOR_STRIDE_BYTES, mColors);
        shader.pushAttributes();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        // Unbinds the array buffer, so a later client-side array draw is not read from a VBO left
        // bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("CircleTexture.onDraw");
        }
    }
}
