/*
 * Draws a progress bar as an arc. A fixed strip of vertices along a flat quad is uploaded once to
 * a vertex buffer, or read from the client array when no buffer exists. Each draw passes the start
 * angle, sweep, inner and outer radius and current progress to the CURVED_PROGRESS program as
 * uniforms. setProgressAttr, loadTexture, unloadTexture and onDraw all lock this object, so new
 * geometry never lands halfway through a draw.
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
 * A {@link ProgressTexture} bent into an arc: the bar runs from the start angle over the sweep,
 * between an inner and an outer radius, and is drawn up to the progress in the progress colour.
 * Drawn with the CURVED_PROGRESS program; the radii are in units of the scale slots.
 */
public class CurvedProgressTexture extends ProgressTexture {
    private static final String TAG = CurvedProgressTexture.class.getSimpleName();

    /** Quads along the arc. */
    private static final int SEGMENTS = 60;

    /**
     * Each of the SEGMENTS + 1 steps along the arc contributes a top and a bottom vertex, so (60 +
     * 1) * 2 = 122 vertices.
     */
    private static final int VERTEX_COUNT = (SEGMENTS + 1) * 2;
    private static final int POSITION_SIZE = 3;
    /**
     * Each vertex has three floats of 4 bytes, so the stride is 12 bytes.
     */
    private static final int POSITION_STRIDE_BYTES = POSITION_SIZE * 4;
    private static final int COLOR_SIZE = 4;
    private static final int COLOR_STRIDE_BYTES = COLOR_SIZE * 4;

    /**
     * A strip over the unit quad: x runs along the arc, y across it.
     */
    private static final float[] VERTICES_DATA = new float[VERTEX_COUNT * POSITION_SIZE];
    static {
        // For step i the top vertex (y = 1) and the bottom vertex (y = -1) share x; z stays at the
        // array's default 0. For i = 30, x = -1 + 2 * 30 / 60 = 0, so both vertices sit at the
        // middle of the quad.
        for (int i = 0; i <= SEGMENTS; i++) {
            final float x = -1f + 2f * i / SEGMENTS;
            final int offset = i * 2 * POSITION_SIZE;
            VERTICES_DATA[offset] = x;
            VERTICES_DATA[offset + 1] = 1f;
            VERTICES_DATA[offset + 3] = x;
            VERTICES_DATA[offset + 4] = -1f;
        }
    }

    /**
     * Every vertex gets the same progress colour; the remain colour is never written into this
     * array.
     */
    private final float[] mColors = new float[VERTEX_COUNT * COLOR_SIZE];

    /** Start angle and sweep in degrees. */
    private final float[] mAngles = {0f, 360f};

    /** Inner and outer radius. */
    private final float[] mRadii = {0.5f, 1f};

    /**
     * 0 means no buffer is loaded, and onDraw then reads VERTICES_DATA from client memory instead.
     */
    private int mVertexVbo;

    /**
     * @param progressColor ARGB colour of the bar up to the progress
     * @param remainColor ARGB colour of the rest, which the arc does not draw
     */
    public CurvedProgressTexture(iRenderer renderer, int progressColor, int remainColor) {
        super(renderer, progressColor, remainColor);
        // The colour is converted once here; unlike the angles and radii, it is not changed after
        // construction.
        final float[] rgba = BitmapTexture.toRgba(progressColor);
        for (int i = 0; i < VERTEX_COUNT; i++) {
            System.arraycopy(rgba, 0, mColors, i * COLOR_SIZE, COLOR_SIZE);
        }
    }

    /**
     * @param angles start angle and sweep in degrees
     * @param radii inner and outer radius
     */
    public synchronized void setProgressAttr(float[] angles, float[] radii) {
        // Only the first two elements of each argument are read. Shorter arrays throw, and the
        // values are copied, so the caller may reuse its arrays.
        mAngles[0] = angles[0];
        mAngles[1] = angles[1];
        mRadii[0] = radii[0];
        mRadii[1] = radii[1];
    }

    @Override
    public synchronized void loadTexture() {
        // The guard makes repeated calls a no-op and prevents a second buffer from being created
        // over the first.
        if (mVertexVbo == 0) {
            mVertexVbo = GlToolBox.generateVbo();
            GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
        }
    }

    @Override
    public synchronized void unloadTexture() {
        if (mVertexVbo != 0) {
            GlToolBox.deleteVbo(mVertexVbo);
            // Resetting to 0 sends onDraw back to the client array and lets a later loadTexture
            // create a new buffer.
            mVertexVbo = 0;
        }
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Standard alpha blending is set for this draw only; resetBlendFunc at the end restores
        // the renderer's own function.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CURVED_PROGRESS);
        shader.use();

        ProgramAttribute position = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        // With a buffer loaded, the last argument before the id is a byte offset into it (0);
        // otherwise the vertex floats are passed directly.
        if (mVertexVbo != 0) {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES, 0,
                    mVertexVbo);
        } else {
            position.set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE_BYTES,
                    VERTICES_DATA);
        }
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_SIZE, GLES20.GL_FLOAT, false, COLOR_STRIDE_BYTES, mColors);
        // Both attributes must be set before they are pushed together to the program.
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.ANGLES, mAngles);
        shader.setUniformValue(ProgramUniform.UniformKey.RADII, mRadii);
        // The progress is read fresh on each draw, so a new value shows on the next frame without
        // touching the geometry.
        shader.setUniformValue(ProgramUniform.UniformKey.PROGRESS, getProgress());

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        // Unbinding the array buffer keeps later client-array draws from having their pointers
        // read as offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        mRenderer.resetBlendFunc();
        // The GL error check runs only on non-user builds.
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("CurvedProgressTexture.onDraw");
        }
    }
}
