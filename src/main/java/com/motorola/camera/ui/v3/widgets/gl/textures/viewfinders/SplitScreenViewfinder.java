/*
 * Draws the camera preview as three rectangles: a full-width top half and two side-by-side bottom
 * quarters, each sampling a different horizontal band of the texture. loadTexture uploads the
 * fixed vertex data once, unloadTexture deletes it, and onDraw draws it every frame as three
 * four-vertex triangle strips.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Viewfinder texture that will render the camera feed split into a top half and two bottom
 * quarters.
 */
public class SplitScreenViewfinder extends Base360Viewfinder {
    /**
     * Per vertex the layout is X, Y, Z, U, V. The top half samples U 0.25–0.75, the bottom-left
     * quarter samples U 0.75–1.0, and the bottom-right samples U 0.0–0.25. All three sample V
     * 0.05556–0.9444. The Y values of ±0.0032 leave a thin gap between the halves.
     */
    private static float[] mVerticesData = {
            // X, Y, Z, U, V
            -1.0f,  0.0032f, 0.0f, 0.25f, 0.05556f,
            1.0f,  0.0032f, 0.0f, 0.75f, 0.05556f,
            -1.0f,  1.0f, 0.0f, 0.25f, 0.9444f,
            1.0f,  1.0f, 0.0f, 0.75f, 0.9444f,

            -1.0f, -1.0f, 0.0f, 0.75f, 0.05556f,
            0.0f, -1.0f, 0.0f, 1.0f, 0.05556f,
            -1.0f, -0.0032f, 0.0f, 0.75f, 0.9444f,
            0.0f, -0.0032f, 0.0f, 1.0f, 0.9444f,

            0.0f,  -1.0f, 0.0f, 0.0f, 0.05556f,
            1.0f,  -1.0f, 0.0f, 0.25f, 0.05556f,
            0.0f,  -0.0032f, 0.0f, 0.0f, 0.9444f,
            1.0f,  -0.0032f, 0.0f, 0.25f, 0.9444f
    };

    private int mVbo;

    public SplitScreenViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, mVerticesData);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        GlToolBox.deleteVbo(mVbo);
    }

    @Override
    public void onDraw(float[] view, float[] projection) {
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);
        shader.use();
        // Each vertex spans 20 bytes: position at offset 0 and texture coordinates at offset 12.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3,GLES20.GL_FLOAT,false,20,0,mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2,GLES20.GL_FLOAT,false,20,12,mVbo);
        shader.pushAttributes();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Strips start at vertices 0, 4 and 8, matching the three four-vertex groups in the array.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);                // top half
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);                // bottom left quarter
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);                // bottom right quarter

        // Unbinds the array buffer once the draws have used it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if(!Util.USER_BUILD) GlToolBox.checkGlError("glDrawArrays");
    }
}
