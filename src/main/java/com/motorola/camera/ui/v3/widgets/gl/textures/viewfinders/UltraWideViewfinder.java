/*
 * Draws the ultra-wide camera preview as one full quad, or, when the facing setting equals 1, as
 * two half-width quads side by side. The facing is read from settings in loadTexture and again in
 * setSizes. setSizes only selects the vertex set and marks it stale, and onDraw re-uploads it into
 * the VBO before drawing. The second strip is drawn only in the two-quad layout.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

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
 * Viewfinder texture that will render the camera feed from the ultra wide camera, as one quad
 * or, when front facing, as two quads.
 */
public class UltraWideViewfinder extends ViewfinderTexture {
    /**
     * The single quad samples the centre of the texture, U and V 0.2917–0.7083.
     */
    private static final float VERTICES_DATA_RF[] = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0.0f, 0.2917f, 0.2917f,
            1.0f, -1.0f, 0.0f, 0.7083f, 0.2917f,
            -1.0f,  1.0f, 0.0f, 0.2917f, 0.7083f,
            1.0f,  1.0f, 0.0f, 0.7083f, 0.7083f
    };

    /**
     * Two quads: the left half (x -1 to 0) samples U 0.7917–1.0 and the right half (x 0 to 1)
     * samples U 0–0.2083. The texture's two outer bands therefore meet in the middle of the
     * screen, with V 0.2917–0.7083 for both.
     */
    private static final float VERTICES_DATA_FF[] = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0.0f, 0.7917f, 0.2917f,
            0.0f, -1.0f, 0.0f, 1.0f, 0.2917f,
            -1.0f,  1.0f, 0.0f, 0.7917f, 0.7083f,
            0.0f, 1.0f, 0.0f, 1.0f, 0.7083f,

            0.0f, -1.0f, 0.0f, 0.0f, 0.2917f,
            1.0f,  -1.0f, 0.0f, 0.2083f, 0.2917f,
            0.0f,  1.0f, 0.0f, 0.0f, 0.7083f,
            1.0f,  1.0f, 0.0f, 0.2083f, 0.7083f
    };

    private boolean mFrontFacing = true;

    private float[] mVerticesData;
    private int mVbo;

    protected PreviewSize mViewSize;

    /**
     * Set by setSizes and cleared by onDraw after it uploads mVerticesData into the VBO.
     */
    private boolean mUpdateVbo;

    public UltraWideViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        mVbo = GlToolBox.generateVbo();
        // A facing setting of 1 selects the two-quad front data; any other value selects the
        // single quad.
        mFrontFacing = CameraApp.getInstance().getSettings().getUltraWideFacingSetting()
                .getValue().intValue() == 1;
        mVerticesData = mFrontFacing? VERTICES_DATA_FF : VERTICES_DATA_RF;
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
    public void setSizes(PreviewSize previewSize, PreviewSize viewSize) {
        // Both scale axes come from the preview width alone, giving a 2:1 shape, e.g. width 1440
        // gives 720 by 360.
        mPreviewScale = new Vector3F(previewSize.width / 2.0f, previewSize.width / 4.0f, 1);
        mFrontFacing = CameraApp.getInstance().getSettings().getUltraWideFacingSetting()
                .getValue().intValue() == 1;
        mVerticesData = mFrontFacing? VERTICES_DATA_FF : VERTICES_DATA_RF;
        mUpdateVbo = true;
    }

    @Override
    public void onDraw(float[] mView, float[] mProjection) {
        // Uploads the vertex set chosen in setSizes before it is first drawn.
        if(mUpdateVbo) {
            GlToolBox.setVboFloats(mVbo, mVerticesData);
            mUpdateVbo = false;
        }
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3,GLES20.GL_FLOAT,false,20,0,mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2,GLES20.GL_FLOAT,false,20,12,mVbo);
        shader.pushAttributes();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, mView, mProjection);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Only the front data has a second group of four vertices, so the second strip is drawn
        // only in that layout.
        if(mFrontFacing) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if(!Util.USER_BUILD) GlToolBox.checkGlError("glDrawArrays");
    }
}
