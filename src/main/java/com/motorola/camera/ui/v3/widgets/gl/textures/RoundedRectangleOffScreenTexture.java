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

public class RoundedRectangleOffScreenTexture extends OffScreenTexture{
	@SuppressWarnings("unused")
	private static final String TAG = "RoundedRectangleOffScreenTexture";
	
	protected static final float[] CLEAR_SHAPE = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
	protected float[] mShapeChange;
	
	public RoundedRectangleOffScreenTexture(iRenderer renderer) {
		super(renderer);
	}
	
	public void setCircleCrop(){
		setRoundedRectangleCrop(1.0f,1.0f,0.5f);
	}
	
	public void setAspectRatioCrop(float tickWidth){
		setRoundedRectangleCrop(tickWidth, 1.0f, 0.0f);
	}
	
	/**
	 * Fills mShapeChange as {texture width/height, crop width/height, corner radius across x,
	 * corner radius across y}. It uses mWidth and mHeight at call time, so call again after a
	 * resize. Zero height leaves all four zero.
	 */
	public void setRoundedRectangleCrop(float tickWidth, float tickHeight, float tickCornerRad){
		if (mShapeChange == null){
			mShapeChange = new float[4];
		}

		float tickAspect = 0.0f;
		float aspect = 0.0f;
		float normCornerRad = 0f;
		float normCornerFix = 0f;

		if (mHeight >0 && tickHeight>0){
			tickAspect = mWidth/mHeight;
			aspect = tickWidth / tickHeight;

			if (tickCornerRad > 0 ){
				//multiply vector to adjust the normalized coords to the texture space
				PointF shapeVector = new PointF(tickAspect, 1.0f);

				if (aspect > tickAspect ){  //the texture has more height than the new cropped texture
					shapeVector.y = shapeVector.x / aspect; //so, cut the vector to compensate
				} 
				if (aspect < tickAspect ){  //the texture has less height than the new cropped texture
					shapeVector.x = shapeVector.y * aspect; //the vector has already the correct height, so cut the width to keep aspect ratio
				}

				// Example: a 200x100 texture with setCircleCrop() gives tickAspect 2 and aspect 1,
				// so shapeVector becomes (1, 1) and both radii are 0.5/1*2 = 1.
				normCornerRad = (tickCornerRad/tickWidth)*(2.0f*shapeVector.x);
				normCornerFix = (tickCornerRad/tickHeight)*(2.0f*shapeVector.y);
			}
		}

		mShapeChange[0] = tickAspect;
		mShapeChange[1] = aspect;
		mShapeChange[2] = normCornerRad;
		mShapeChange[3] = normCornerFix;
	}
	
	@Override
	protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {	
		Matrix.setIdentityM(mMvpMatrix, 0);
		// The source colour is not multiplied by alpha, so the texture content is blended as
		// premultiplied.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		//load proper shader
		Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.ROUNDED_RECT_BITMAP);
		shader.use();
		
		//Use default texture bank index
		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderTex);
		
		//set position attribute
		ProgramAttribute posAttr = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
		// Each vertex holds 3 position floats and 2 texture floats: 5*4 = 20 bytes. Texture
		// coordinates start 12 bytes in.
		posAttr.set(3,GLES20.GL_FLOAT, false, 20, 0, mVbo);
		
		//set texture parameters
		shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD)
		.set(2, 
				GLES20.GL_FLOAT, false, 
				20, 
				12, mVbo);
		
		shader.pushAttributes();
		Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
		
		//MVP is directly passed as a uniform
		shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
		
		//Opacity
		shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
		
		shader.setUniformValue(ProgramUniform.UniformKey.MASK, 0);
		// Must match the GL_TEXTURE5 unit bound above.
		shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 5);
		if (mShapeChange != null){
			shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
		}
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		if (mShapeChange != null){
			// Uniforms persist on the shared program, so the crop is cleared to keep it out of
			// later draws with this shader.
			shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, CLEAR_SHAPE);
		}
		
		// Done with the VBO. (disable it for safety reasons)
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	    /* Debug config */
	    if(!Util.USER_BUILD) {
	        GlToolBox.checkGlError("glDrawArrays");
	    }
	}
}
