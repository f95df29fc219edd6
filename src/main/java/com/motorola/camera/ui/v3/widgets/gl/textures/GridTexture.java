/*
 * Draws composition guide lines. A grid type selects the fractions, and each fraction yields one
 * vertical and one horizontal line across a stored rect. The vertices are rebuilt whenever the
 * type, padding or rect changes, and are drawn from a client array as GL_LINES with a colour
 * uniform. Colour and line width are read only at draw time, so changing them needs no rebuild.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.RectF;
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
 * Composition guide lines over a rect (GL coordinates, top > bottom), drawn as GL_LINES with the
 * FRAME_1 program. The lines stop the padding short of the rect's edges.
 */
public class GridTexture extends Texture {
    private static final String TAG = GridTexture.class.getSimpleName();

    /** Golden ratio. */
    private static final float PHI = 1.618034f;

    private static final int POSITION_SIZE = 3;

    private final float[] mColor = new float[4];

    private float mLineWidth = 1f;

    private float mPadding;

    /**
     * The rect starts empty, so until setRect is called every line has zero length.
     */
    private RectF mRect = new RectF();

    private int mGridType;

    /**
     * An empty array means there is nothing to draw, and onDraw returns early.
     */
    private float[] mVertices = new float[0];

    public GridTexture(iRenderer renderer) {
        super(renderer);
        setColor(GlToolBox.Color.WHITE);
    }

    /**
     * @param gridType 1 halves, 2 thirds, 3 golden ratio, 4 quarters; anything else draws nothing
     */
    public synchronized void setGridType(int gridType) {
        mGridType = gridType;
        updateVertices();
    }

    public synchronized void setColor(GlToolBox.Color color) {
        System.arraycopy(color.mValue, 0, mColor, 0, 4);
    }

    public synchronized void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public synchronized void setPadding(float padding) {
        mPadding = padding;
        updateVertices();
    }

    /**
     * @param rect the area to divide, in GL coordinates (top > bottom)
     */
    public synchronized void setRect(RectF rect) {
        // The rect is copied, so later changes to the caller's rect do not move the lines.
        mRect = new RectF(rect);
        updateVertices();
    }

    /**
     * @return where the lines divide each side, as fractions
     */
    private float[] getFractions() {
        switch (mGridType) {
            case 1:
                return new float[] {0.5f};
            case 2:
                return new float[] {1f / 3f, 2f / 3f};
            case 3:
                return new float[] {1f / (1f + PHI), PHI / (1f + PHI)};
            case 4:
                return new float[] {0.25f, 0.5f, 0.75f};
            default:
                return new float[0];
        }
    }

    private void updateVertices() {
        final float[] fractions = getFractions();
        // Each fraction gives two lines of two vertices with three floats each, which is 12
        // floats. Thirds therefore need 24 floats, or 8 vertices.
        final float[] vertices = new float[fractions.length * 4 * POSITION_SIZE];
        final float width = mRect.right - mRect.left;
        // Height is top minus bottom because top is the larger value in GL coordinates.
        final float height = mRect.top - mRect.bottom;
        int i = 0;
        for (float f : fractions) {
            // Vertical line.
            final float x = mRect.left + f * width;
            vertices[i++] = x;
            vertices[i++] = mRect.top - mPadding;
            vertices[i++] = 0f;
            vertices[i++] = x;
            vertices[i++] = mRect.bottom + mPadding;
            vertices[i++] = 0f;
            // Horizontal line.
            final float y = mRect.top - f * height;
            vertices[i++] = mRect.left + mPadding;
            vertices[i++] = y;
            vertices[i++] = 0f;
            vertices[i++] = mRect.right - mPadding;
            vertices[i++] = y;
            vertices[i++] = 0f;
        }
        // The new array is stored only once it is filled, under the same lock that onDraw holds.
        mVertices = vertices;
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        if (mVertices.length == 0) {
            return;
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_1);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_SIZE * 4, mVertices);
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);

        // The width is in pixels, and GL may clamp it to the range the device supports.
        GLES20.glLineWidth(mLineWidth);
        // Every three floats make one vertex, and every two vertices make one line.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, mVertices.length / POSITION_SIZE);

        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("GridTexture.onDraw");
        }
    }
}
