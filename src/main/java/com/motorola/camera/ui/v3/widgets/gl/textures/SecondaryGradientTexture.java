/*
 * Draws a flat coloured quad whose alpha the SECONDARY_GRADIENT program varies with a two-value
 * gradient. The texture owns no GL objects, so load and unload do nothing, and the four positions
 * are passed from a Java array on every draw. The colour array is cloned at construction, so later
 * changes to the caller's Color do not reach it. Drawing uses straight alpha blending, then
 * restores the renderer's blend function.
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
 * A rectangle of one colour whose alpha runs from a bottom value to a top value, drawn with the
 * SECONDARY_GRADIENT program; used as a shade behind menus.
 */
public class SecondaryGradientTexture extends Texture {
    private static final String TAG = SecondaryGradientTexture.class.getSimpleName();

    /**
     * Only x, y and z per vertex; the stride passed is 3 floats times 4 bytes = 12.
     */
    private static final int POSITION_SIZE = 3;

    /**
     * Unit quad in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private static final float[] VERTICES_DATA = {
            -1f, 1f, 0f,
            -1f, -1f, 0f,
            1f, 1f, 0f,
            1f, -1f, 0f
    };

    private final float[] mColor;

    /** Alpha at the bottom and at the top. */
    private final float[] mGradient;

    /**
     * @param bottomAlpha alpha of the colour at the bottom edge
     * @param topAlpha alpha of the colour at the top edge
     */
    public SecondaryGradientTexture(iRenderer renderer, GlToolBox.Color color, float bottomAlpha,
            float topAlpha) {
        super(renderer);
        mColor = color.mValue.clone();
        mGradient = new float[] {bottomAlpha, topAlpha};
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Straight alpha blending, unlike the premultiplied mode OffScreenTexture sets.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.SECONDARY_GRADIENT);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_SIZE * 4, VERTICES_DATA);
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.GRADIENT, mGradient);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Puts back the renderer's default blend for whatever draws next.
        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("SecondaryGradientTexture.onDraw");
        }
    }
}
