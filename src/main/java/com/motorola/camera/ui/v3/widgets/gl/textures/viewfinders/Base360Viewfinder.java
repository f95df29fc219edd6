/*
 * Base for the 360 viewfinders. Besides the parent texture, it owns a second full-screen quad that
 * is uploaded to its own VBO on load and deleted on unload. drawToOffscreen renders that quad
 * through the wrap preview shader. setSizes must run before drawing or edge tests: it stores the
 * view size that isUiEventOnViewEdge reads and builds the model matrix that squeezes the quad
 * vertically to the preview's proportions. Load, unload, offscreen drawing and the edge test all
 * share one lock.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;
import android.opengl.Matrix;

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
 * The base class for all 360 viewfinder related textures.
 */
public abstract class Base360Viewfinder extends ViewfinderTexture {
    private static final float VIEW_EDGE_THICKNESS = 25; // dp
    /**
     * Full-screen quad in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * five floats per vertex, with U and V running 0 to 1 across it.
     */
    private float[] mEquiVerticesData = {
        -1.0f, -1.0f, 0, 0, 0,
         1.0f, -1.0f, 0, 1, 0,
        -1.0f,  1.0f, 0, 0, 1,
         1.0f,  1.0f, 0, 1, 1,
    };
    private int mEquiVbo;
    /**
     * Applied only to the offscreen quad; it is identity apart from the Y scale that setSizes
     * sets.
     */
    private final float[] mEquiModelMatrix = new float[16];
    protected PreviewSize mViewSize;

    public Base360Viewfinder(iRenderer renderer, iGlComponent parent) {
        super(renderer, parent);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mEquiVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mEquiVbo, mEquiVerticesData);
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        GlToolBox.deleteVbo(mEquiVbo);
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        mPreviewScale = new Vector3F(mViewSize.width / 2f, mViewSize.height / 2f, 1f);
        Matrix.setIdentityM(mEquiModelMatrix, 0);
        // This is the preview aspect divided by the view aspect. For example, a 1080x2160 view
        // with a 1080x1080 preview gives (1080/1080)*(1080/2160) = 0.5, so the square preview
        // fills half the quad height.
        float scaleY = ((float)mViewSize.width / previewSize.width)
                * ((float)previewSize.height / mViewSize.height);
        Matrix.scaleM(mEquiModelMatrix, 0, 1f, scaleY, 1f);
    }

    @Override
    public synchronized void drawToOffscreen(float[] viewMatrix, float[] projectionMatrix) {
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW_WRAP);
        shader.use();
        // 5 floats per vertex (X, Y, Z, U, V): 20 byte stride, UV at byte 12
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                3, GLES20.GL_FLOAT, false, 20, 0, mEquiVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(
                2, GLES20.GL_FLOAT, false, 20,
                12, mEquiVbo);
        shader.pushAttributes();
        Texture.multiplyMatrix(mMvpMatrix, mEquiModelMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the vertex buffer so later draws don't read through mEquiVbo.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawArrays");
        }
    }

    /**
     * Check if event is on the edge of the preview view itself
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return If the Ui event lies within the edge band of the view
     */
    protected synchronized boolean isUiEventOnViewEdge(float x, float y) {
        boolean isPortrait = (mDisplayOrientation == 0) || (mDisplayOrientation == 180);
        float view_dimension = isPortrait ? mViewSize.width : mViewSize.height;
        float view_coordinate = isPortrait ? x : y;
        float edgeSize = VIEW_EDGE_THICKNESS * mRenderer.getSurfaceDensity();
        float navBarOffset = isPortrait ? 0 : mRenderer.getNavBarSize().y;
        // The coordinate is measured from the view centre, so the event is on the edge when it
        // lies within edgeSize of either side. For example, portrait with width 1080 and density 3
        // gives edgeSize 75 and a threshold of 540 - 75 = 465. In landscape the height axis is
        // tested instead, and the nav bar height widens the band.
        return Math.abs(view_coordinate) > (view_dimension / 2) - (edgeSize + navBarOffset);
    }
}
