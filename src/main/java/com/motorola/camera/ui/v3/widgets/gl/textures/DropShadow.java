/*
 * Draws a shadow behind a shape by redrawing the shape's own vertex strip with a second matrix and
 * colour set. The caller sets up its program and POSITION attribute, computes its MVP, and then
 * calls drawDropShadow before drawing the shape itself. The vertex count is read from the size of
 * the bound array buffer. The colour array is kept between calls and rebuilt only when that count
 * changes.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;

/**
 * Draws a translucent dark copy of a shape, slightly larger and lower, behind it. The shape's
 * program is in use and its POSITION attribute points at the shape's vertex buffer; the shadow
 * reuses those vertices with its own colour, matrix and opacity, and the shape then sets its own.
 */
public class DropShadow {
    /** Alpha of the shadow colour. */
    private static final float SHADOW_ALPHA = 0.3f;

    /** Downward offset of the shadow, in units of the unit quad. */
    private static final float SHADOW_OFFSET = -0.04f;

    /** Floats per vertex of the shape's position buffer (x, y, z). */
    private static final int POSITION_FLOATS = 3;

    private static final int COLOR_SIZE = 4;

    private final float[] mShadowMvp = new float[16];

    /**
     * The array starts empty, so the first draw always allocates one sized to the shape.
     */
    private float[] mColors = new float[0];

    /**
     * @param spread how far the shadow reaches past the shape, in thousandths of its size
     * @return the scale of the shadow relative to the shape
     */
    public static float calculateScale(int spread) {
        // A spread of 250 gives 1 + 250 / 1000 = 1.25, a shadow a quarter larger than the shape.
        return 1f + spread / 1000f;
    }

    /**
     * @param shader the shape's program, with POSITION set to the shape's vertex buffer
     * @param mvp the shape's model-view-projection matrix
     * @param scaleX scale of the shadow relative to the shape
     * @param scaleY scale of the shadow relative to the shape
     */
    public void drawDropShadow(Shader shader, float[] mvp, float scaleX, float scaleY) {
        // Binds the shape's vertex buffer; its size gives the number of vertices.
        shader.pushAttributes();
        final int[] size = new int[1];
        // The query returns the bound buffer's size in bytes, and each vertex takes 3 * 4 = 12
        // bytes. A 48-byte quad therefore gives 4 vertices. If the query leaves size at its
        // initial 0, no shadow is drawn.
        GLES20.glGetBufferParameteriv(GLES20.GL_ARRAY_BUFFER, GLES20.GL_BUFFER_SIZE, size, 0);
        final int vertices = size[0] / (POSITION_FLOATS * 4);
        if (vertices <= 0) {
            return;
        }

        // The colour array is rebuilt only when the vertex count changes. RGB stays at the default
        // 0 (black) and only alpha is set.
        if (mColors.length != vertices * COLOR_SIZE) {
            mColors = new float[vertices * COLOR_SIZE];
            for (int i = 0; i < vertices; i++) {
                mColors[i * COLOR_SIZE + 3] = SHADOW_ALPHA;
            }
        }

        // The shape's matrix is copied so that its own draw still uses the unmodified one. Because
        // translateM and scaleM post-multiply, each vertex is scaled first and then moved down by
        // 0.04 in model units.
        System.arraycopy(mvp, 0, mShadowMvp, 0, 16);
        Matrix.translateM(mShadowMvp, 0, 0f, SHADOW_OFFSET, 0f);
        Matrix.scaleM(mShadowMvp, 0, scaleX, scaleY, 1f);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mShadowMvp);
        // Opacity is 1 because the translucency comes from the 0.3 alpha in the colours.
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, 1f);
        ProgramAttribute color = shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR);
        // A program with no COLOR attribute draws the shadow without the per-vertex colours.
        if (color != null) {
            color.set(COLOR_SIZE, GLES20.GL_FLOAT, false, COLOR_SIZE * 4, mColors);
        }
        shader.pushAttributes();
        // The shape is assumed to be a triangle strip. The shape must set its own MVP, opacity and
        // colours again afterwards, since these calls have overwritten them.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices);
    }
}
