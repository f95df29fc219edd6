/*
 * Draws one triangle with a separate RGBA color for each vertex through the FRAME_2 shader, with
 * an optional drop shadow drawn first. Colors are kept as four floats per vertex and filled from
 * Android color ints or GlToolBox.Color values. loadTexture uploads the fixed three-vertex
 * geometry to a VBO, which unloadTexture deletes. onDraw combines the model matrix with the given
 * matrices, turns on alpha blending, draws shadow then triangle, and restores the renderer's blend
 * function.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class TriangleTexture extends Texture {

    /**
     * Bytes from one vertex to the next: three floats of four bytes each.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 3 * 4;// an argument to the stride field
    private static final int VERTICES_DATA_POS_OFFSET = 0;// an argument to the offset
    /**
     * Bytes per color entry, four floats of four bytes; COLOR_DATA_LENGTH holds three such
     * entries, one per vertex.
     */
    private static final int COLOR_DATA_STRIDE_BYTES = 4 * 4;// for the r, g, b, a colors
    private static final int COLOR_DATA_LENGTH = 3 * 4;
    /**
     * Base along y = -1 from x = -1 to 1 with the apex at (0, 1); other sizes come from the model
     * matrix.
     */
    private static final float[] VERTICES_DATA = { // X, Y, Z
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            0.0f, 1.0f, 0.0f};
    private static final int COLOR_POSITION_SIZE = 4;
    private static final int DATA_POSITION_SIZE = 3;

    private float[] mColors = new float[COLOR_DATA_LENGTH];
    /**
     * -1 means no buffer is allocated.
     */
    private int mVertexVbo = -1;
    private boolean mHasDropShadow;
    private DropShadow mDropShadow;
    private float mDropShadowScale;

    public TriangleTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public TriangleTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public TriangleTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        this(renderer, new GlToolBox.Color[] { color, color, color}, hasDropShadow);
    }

    public TriangleTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        this(renderer, new int[] { color, color, color}, hasDropShadow);
    }

    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Copies four float components per vertex. More than three colors runs past mColors and throws
     * ArrayIndexOutOfBoundsException; fewer leave the remaining vertices with their earlier
     * values.
     */
    private void setColors(GlToolBox.Color[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[COLOR_POSITION_SIZE * i] = colors[i].mValue[0];
            mColors[COLOR_POSITION_SIZE * i + 1] = colors[i].mValue[1];
            mColors[COLOR_POSITION_SIZE * i + 2] = colors[i].mValue[2];
            mColors[COLOR_POSITION_SIZE * i + 3] = colors[i].mValue[3];
        }
    }

    /**
     * Turns each 8-bit channel into 0..1; for example, 0x80FF0000 gives r 1.0, g 0, b 0 and a
     * 128/255 ≈ 0.50. The same three-entry limit applies.
     */
    public synchronized void setColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[COLOR_POSITION_SIZE * i] = (float)Color.red(colors[i]) / 255.0f;
            mColors[COLOR_POSITION_SIZE * i + 1] = (float)Color.green(colors[i]) / 255.0f;
            mColors[COLOR_POSITION_SIZE * i + 2] = (float)Color.blue(colors[i]) / 255.0f;
            mColors[COLOR_POSITION_SIZE * i + 3] = (float)Color.alpha(colors[i]) / 255.0f;
        }
    }

    /**
     * The shadow and its scale are created only when turning it on; turning it off keeps them, but
     * onDraw then skips the shadow.
     */
    public void setDropShadow(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250);
        }
    }

    @Override
    public void loadTexture() {
        mVertexVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        if (mVertexVbo != -1) {
            // Reset to -1 so a second unload does not delete the buffer again.
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = -1;
        }
    }

    @Override
    protected void onDraw(float[] m, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Source-alpha blending lets mAlpha and the color alpha take effect; resetBlendFunc
        // restores the renderer's setting at the end.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_2);
        shader.use();

        ProgramAttribute vertexPosition = shader
                .getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        vertexPosition.set(
                DATA_POSITION_SIZE,
                GLES20.GL_FLOAT,
                false, // normalized
                VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET,
                mVertexVbo);

        // mMvpMatrix was reset above and now receives the model matrix combined with m and proj.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, m, proj);

        // Draw drop shadow
        if (mHasDropShadow) {
            // Drawn first, with the same shader and bound positions, so the triangle covers it.
            // The MVP uniform is set after this for the triangle itself.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(
                ProgramUniform.UniformKey.MVP_MATRIX,
                mMvpMatrix);

        shader.setUniformValue(
                ProgramUniform.UniformKey.OPACITY,
                mAlpha);

        ProgramAttribute color = shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR);
        // Reads the colors straight from mColors, so setColors changes show on the next draw.
        color.set(4, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

        shader.pushAttributes();

        // Three vertices in a strip make exactly one triangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 3);

        // Unbinds the array buffer so later draws do not pick up this texture's VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        mRenderer.resetBlendFunc();

        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("FrameTexture.onDraw");
        }
    }
}
