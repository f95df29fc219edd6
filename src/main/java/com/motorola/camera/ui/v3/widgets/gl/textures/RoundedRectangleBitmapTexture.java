/*
 * Draws a bitmap through a rounded-rectangle shader that can crop the quad to a circle, an aspect
 * ratio or a rounded rectangle. Each crop setter turns the bitmap's scaled size into a four-float
 * shape vector. onRender uploads that vector as SHAPE_CHANGE before drawing and sets it back to
 * CLEAR_SHAPE afterwards, so later draws with the same shader do not keep the crop. Vertex data is
 * interleaved at five floats per vertex: three for position, then two for texture coordinates.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class RoundedRectangleBitmapTexture extends BitmapTexture {
    private static final String TAG = RoundedRectangleBitmapTexture.class.getSimpleName();

    // used to clear shape change effect
    protected static final float[] CLEAR_SHAPE = {0, 0, 0, 0};

    /**
     * Stays null until a crop setter runs, and while it is null onRender sends no shape uniform.
     */
    protected float[] mShapeChange; // [xScale, yScale, xRadius, yRadius]

    /**
     * Constructor
     */
    public RoundedRectangleBitmapTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Mutates the shape of rendered texture to a circle.
     */
    public void setCircleCrop() {
        // Equal scales request an aspect of 1, and a radius of half the side rounds the whole
        // quad.
        setRoundedRectangleCrop(1.0f, 1.0f, 0.5f);
    }

    /**
     * Mutates the shape of rendered texture to match specified aspect ratio.
     *   Rounding corners is not supported by this method.
     */
    public void setAspectRatioCrop(float aspect) {
        setRoundedRectangleCrop(aspect, 1.0f, 0);
    }

    /**
     * Mutates the shape of rendered texture using rounded rectangle specifications.
     * @param xScale Scaling of x coordinates
     * @param yScale Scaling of y coordinates
     * @param xyRadius corner radius in x and y directions
     */
    public void setRoundedRectangleCrop(float xScale, float yScale, float xyRadius) {
        if (null == mShapeChange) {
            mShapeChange = new float[4];
        }

        float xNewScale = 0;
        float yNewScale = 0;
        float xCornRadius = 0;
        float yCornRadius = 0;
        // If the height is zero or yScale is not positive, all four values stay 0, which is the
        // same as CLEAR_SHAPE.
        if (mScaledSize.y > 0 && yScale > 0) {
            float aspectRatioImage = mScaledSize.x / mScaledSize.y;
            float aspectRatioRequested = xScale / yScale;

            // For example, a 200x100 image (aspect 2) with a circle crop gives xNewScale 2 and
            // yNewScale 1. newScale starts at (2,1), and since 1 < 2 its x becomes 1. Both corner
            // radii then come to 0.5/1*2 = 1.
            xNewScale = aspectRatioImage;
            yNewScale = aspectRatioRequested;
            if (xyRadius > 0) {
                PointF newScale = new PointF(aspectRatioImage, 1.0f);

                // Fits the requested aspect inside the image's aspect. Height shrinks when the
                // request is wider, and width shrinks when it is narrower.
                if (aspectRatioRequested > aspectRatioImage) {
                    newScale.y = newScale.x / aspectRatioRequested;
                }
                if (aspectRatioRequested < aspectRatioImage) {
                    newScale.x = newScale.y * aspectRatioRequested;
                }

                xCornRadius = xyRadius / xScale * (2 * newScale.x);
                yCornRadius = xyRadius / yScale * (2 * newScale.y);
            }
        }

        mShapeChange[0] = xNewScale;
        mShapeChange[1] = yNewScale;
        mShapeChange[2] = xCornRadius;
        mShapeChange[3] = yCornRadius;
    }

    @Override
    public synchronized Shader onProgramSetup() {
        setBlendFunc();

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.ROUNDED_RECT_BITMAP);
        shader.use();

        // Pass in the position information
        int stride = 20;

        ProgramAttribute progVertex = shader.getProgramAttribute(ProgramAttribute.AttributeKey
                .POSITION);
        // A stride of 20 bytes is five floats. Position is the first three floats, at byte offset
        // 0.
        progVertex.set(3, GLES20.GL_FLOAT, false, stride, 0, mVbo);
        shader.pushAttributes();

        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("onProgramSetup");
        }

        return shader;
    }

    @Override
    public synchronized void onRender(Shader shader, float[] viewMatrix, float[] projectionMatrix) {
        // Clear our matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Multiply the submodels matrix by the model matrix
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        // Pass in the combined matrix.
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // The shader sampler takes the unit index, so the GL_TEXTURE0 base is subtracted from the
        // enum.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, (getActiveTexture() - GLES20.GL_TEXTURE0));

        shader.setUniformValue(ProgramUniform.UniformKey.MASK, mMask);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_CHANGE, mColorChange);

        if (null != mShapeChange) {
            shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
        }

        if (null != mBackgroundColor) {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBackgroundColor);
        }

        if (shouldBindTexture()) {
            GLES20.glActiveTexture(getActiveTexture());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        }

        // Pass in the texture coordinate information
        int stride = 20;

        ProgramAttribute progTexture = shader.getProgramAttribute(ProgramAttribute.AttributeKey
                .TEXTURE_COORD);
        // Texture coordinates are two floats at byte offset 12, just after the three position
        // floats.
        progTexture.set(2, GLES20.GL_FLOAT, false, stride,
                12, mVbo);
        shader.pushAttributes();

        // Draw the shape!
        int textureType = GLES20.GL_TRIANGLE_STRIP;
        // Vertex count is the float count divided by 5. For example, 20 floats draw 4 vertices as
        // a triangle strip.
        int lengthPerBuffer = mVerticesData.length / 5;
        GLES20.glDrawArrays(textureType, 0, lengthPerBuffer);

        // Clear texture attributes
        if (null != mShapeChange) {
            // Resets the crop right after this draw so other users of the same shader are not
            // shaped.
            shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, CLEAR_SHAPE);
        }

        if (null != mBackgroundColor) {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, CLEAR_COLOR);
        }

        // The GL error check is skipped in user builds.
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("onRender - draw arrays");
        }
    }
}
