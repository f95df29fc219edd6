/*
 * Draws a one-colour rectangle with the GRADIENT program, using opacity and a fixed colour
 * uniform. The direction becomes a rotation of the quad about the z axis, set once at
 * construction. The quad is read from a client array on every draw, so load and unload have
 * nothing to do.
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
 * A rectangle of one colour that fades from transparent to opaque towards its direction, drawn
 * with the GRADIENT program. The direction is a rotation of the unit quad in the main slot.
 */
public class GradientTexture extends Texture {
    private static final String TAG = GradientTexture.class.getSimpleName();

    /**
     * The side the colour is opaque at.
     */
    public enum DIRECTION {
        /**
         * The degrees turn the quad about z. RIGHT is unrotated, and each following value adds
         * another 90 degrees.
         */
        RIGHT(0), UP(90), LEFT(180), DOWN(270);

        final int mDegrees;

        DIRECTION(int degrees) {
            mDegrees = degrees;
        }
    }

    private static final int POSITION_SIZE = 3;

    private static final float[] VERTICES_DATA = {
            -1f, 1f, 0f,
            -1f, -1f, 0f,
            1f, 1f, 0f,
            1f, -1f, 0f
    };

    /**
     * The colour is cloned, so later changes to the Color's values do not reach this texture.
     */
    private final float[] mColor;

    public GradientTexture(iRenderer renderer, GlToolBox.Color color, DIRECTION direction) {
        super(renderer);
        mColor = color.mValue.clone();
        // The rotation is set once here and is not changed anywhere in this class.
        setRotation(direction.mDegrees, 0f, 0f, 1f);
    }

    /**
     * No GPU buffers are used, so there is nothing to load or free.
     */
    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Alpha blending is set for this draw and restored by resetBlendFunc at the end.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.GRADIENT);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_SIZE * 4, VERTICES_DATA);
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);

        // The four vertices form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("GradientTexture.onDraw");
        }
    }
}
