/*
 * Draws the camera preview as one full-view quad through the plain preview shader. setSizes fits
 * it to the view in two ways: it crops the texture from the bottom by raising the bottom V values,
 * and it shrinks the preview scale on one axis when the preview is narrower than the view. Changed
 * vertices are only flagged there; the next onDraw uploads them to the VBO before drawing. The VBO
 * is created on load and deleted on unload.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.content.res.Configuration;
import android.opengl.GLES20;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * This texture contains the texture rendered from the preview Surface.
 */
public class DefaultViewfinder extends ViewfinderTexture {
    private float[] mVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };
    private int mVbo;
    private boolean mUpdateVbo;

    /**
     * Offsets in mVerticesData of the V values of vertex 0 and vertex 1, the two bottom corners.
     */
    private static final int BOTTOM_LEFT_V_IDX = 4;
    private static final int BOTTOM_RIGHT_V_IDX = 9;

    public DefaultViewfinder(iRenderer renderer, iGlComponent parent) {
        super(renderer, parent);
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
    public float getPreviewOffset() {
        return mRenderer.getYOffsetIfNotWideScreen();
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        float viewAspect = viewSize.getAspectRatio();
        float previewAspect = previewSize.getAspectRatio();
        // Cropping applies only when the view is narrower than the preview. The visible fraction
        // is viewAspect/previewAspect of the texture height, kept from the top; for example, 0.5 /
        // 0.75 gives vBottom 0.333. Otherwise the full 0..1 V range is kept.
        float vBottom = viewAspect < previewAspect ? 1 - viewAspect / previewAspect : 0;
        mVerticesData[BOTTOM_LEFT_V_IDX] = vBottom;
        mVerticesData[BOTTOM_RIGHT_V_IDX] = vBottom;
        mUpdateVbo = true;

        boolean isLandscape = CameraApp.getInstance().getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The 0.03 margin ignores near-equal aspects. For example, view 0.6 with preview 0.5 gives
        // 0.5 < 0.57 and a factor of 0.833, applied to Y in portrait and to X in landscape. A
        // preview of 0.58 keeps the factor at 1.
        float scaleY = !isLandscape && (previewAspect < (viewAspect - 0.03f)) ? previewAspect / viewAspect : 1;
        float scaleX = isLandscape && (previewAspect < (viewAspect - 0.03f)) ? previewAspect / viewAspect : 1;
        mPreviewScale = new Vector3F((viewSize.width / 2f) * scaleX,
                (viewSize.height / 2f) * scaleY,
                1);
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Vertex changes from setSizes are uploaded here, before the attributes below read the
        // VBO.
        if (mUpdateVbo) {
            GlToolBox.setVboFloats(mVbo, mVerticesData);
            mUpdateVbo = false;
        }
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false,
                20, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2, GLES20.GL_FLOAT, false,
                20, 12, mVbo);
        shader.pushAttributes();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawArrays");
        }
    }

}
