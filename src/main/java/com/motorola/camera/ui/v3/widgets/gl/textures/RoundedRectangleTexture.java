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

/**
 * This class draws a rounded rectangle texture on the canvas.
 */
public class RoundedRectangleTexture extends Texture {	
	// The vertices of the rectangle
	private static final float[] VERTICES_DATA = new float[] { 
			-1.0f, -1.0f, 0.0f, 
			1.0f, -1.0f, 0.0f,
			-1.0f, 1.0f, 0.0f, 
			1.0f, 1.0f, 0.0f
	};

	private static final int VERTICES_DATA_POS_OFFSET = 0;

	private static final int DATA_POSITION_SIZE = 3;
	/**
	 * Each vertex is 3 floats, 3*4 = 12 bytes. The four vertices follow triangle-strip order.
	 */
	private static final int VERTICES_DATA_STRIDE_BYTES = 12;
	
	// The colors of the rectangle
	private static final int COLOR_DATA_LENGTH = 16;
	private float[] mColors;
	private float mAspect;

	private static final int COLOR_POSITION_SIZE = 4;
	/**
	 * One RGBA float colour per vertex: 4*4 = 16 bytes.
	 */
	private static final int COLOR_DATA_STRIDE_BYTES = 16;


	// A object for buffering the vertices
	private int mVertexVbo;
	
	private boolean mHasDropShadow;
	private DropShadow mDropShadow;
	private float mDropShadowScale;
	
	private float mRadius;
	private float []mSize;
	
	/**
	 * @param renderer a reference so it can force a render when needed.
	 * @param colors array of 4 colors, one for each vertex of the rectangle.
	 * @param hasDropShadow if true, a drop shadow will be added to the view
	 * @param radius the corner radius, from 0 to 1
	 */
	public RoundedRectangleTexture(iRenderer renderer, int[] colors,
			boolean hasDropShadow, float radius) {
		super(renderer);
		mColors = new float[COLOR_DATA_LENGTH];
		// Must be set before setRadius, which reads it to build mSize.
		mAspect = 1f;
		mVertexVbo = -1;
		setColors(colors);
		init(hasDropShadow);
		setRadius(radius);
	}
	
	/**
	 * @param renderer a reference so it can force a render when needed.
	 * @param color the color used for all vertices of the rectangle.
	 * @param hasDropShadow if true, a drop shadow will be added to the view
	 * @param radius the corner radius, from 0 to 1
	 */
	public RoundedRectangleTexture(iRenderer renderer, int color,
			boolean hasDropShadow, float radius) {
		this(renderer, new int[]{color, color, color, color}, hasDropShadow, radius);
	}
	
	/**
	 * @param renderer a reference so it can force a render when needed.
	 * @param topColor the color used for the first and third vertex.
	 * @param bottomColor the color used for the second and fourth vertex.
	 * @param hasDropShadow if true, a drop shadow will be added to the view
	 * @param radius the corner radius, from 0 to 1
	 */
	public RoundedRectangleTexture(iRenderer renderer, int topColor,
			int bottomColor, boolean hasDropShadow, float radius) {
		this(renderer, new int[]{topColor, bottomColor, topColor, bottomColor}, hasDropShadow, radius);
	}
	
	private void init(boolean hasDropShadow) {
		setDropShadow(hasDropShadow);
		Matrix.setIdentityM(mMMatrix, 0);
	}
	
	/**
	 * The quad is 2 units tall, so a radius in scaled units becomes a fraction of the half height.
	 * Radius 25 at height 100 gives 0.5. A zero height clamps a positive radius to 1.
	 */
	public void setAbsoluteRadius(float radius){
		setRadius(radius*2/getScaledHeight());
	}
	
	/**
	 * @param radius a float from 0 to 1
	 */
	public void setRadius(float radius){
		// mSize holds the half extents of the inner rectangle that the corners round around. The
		// width inset is scaled by mAspect so corners stay circular on screen. For example, aspect
		// 0.5 and radius 0.4 give {0.8, 0.6}.
		mRadius = Math.max(0,Math.min(radius,1));
		mSize = new float []{ 
				1 - mAspect*mRadius, //  half_width
				1 - mRadius 		//  half_height
			};
	}
		
	@Override
	public void setPreScale(float sx, float sy, float sz){
		super.setPreScale(sx, sy, sz);
		handleSetScale();
	}
	
	@Override
	public void setPostScale(float sx, float sy, float sz){
		super.setPostScale(sx, sy, sz);
		handleSetScale();
	}
	
	@Override
	public void setScale(float sx, float sy, float sz){
		super.setScale(sx, sy, sz);
		handleSetScale();
	}
	
	private void handleSetScale(){
		if (getScaledWidth()>0){
			// A zero width keeps the previous aspect. setRadius then rebuilds mSize for the new
			// aspect.
			mAspect = getScaledHeight()/getScaledWidth();
		}
		setRadius(mRadius);
	}
	
	private void setColors(GlToolBox.Color[] colors){
		for (int i=0; i<colors.length; i++){
			mColors[4*i]  = colors[i].mValue[0];
			mColors[4*i+1] = colors[i].mValue[1];
			mColors[4*i+2] = colors[i].mValue[2];
			mColors[4*i+3] = colors[i].mValue[3];
		}
	}
	
	/**
	 * @param colors
	 * 	Array of up to 4 colors to which the vertices correspond.
	 */
	synchronized public void setColors(int[] colors){
		// More than 4 colours overflows mColors and throws. With fewer, the remaining vertices
		// keep their earlier values, which are transparent black before any set.
		for (int i=0; i<colors.length; i++){
			mColors[4*i]  	= Color.red(colors[i])/255.f;
			mColors[4*i+1]  = Color.green(colors[i])/255.f;
			mColors[4*i+2]	= Color.blue(colors[i])/255.f;
			mColors[4*i+3]	= Color.alpha(colors[i])/255.f;
		}
	}
	
	public void setDropShadow(boolean hasDropShadow) {
		mHasDropShadow = hasDropShadow;
		if (mHasDropShadow){
			mDropShadow = new DropShadow();
			mDropShadowScale = DropShadow.calculateScale(250);
		}
		
	}
	
	@Override
	public void loadTexture() {
		// Create our vertex buffer.
		mVertexVbo = GlToolBox.generateVbo();
		GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
	}

	@Override
	public void unloadTexture() {
		// -1 means no buffer is loaded, so a repeated unload deletes nothing.
		if (mVertexVbo != -1){
			GlToolBox.deleteVbo(mVertexVbo);
			mVertexVbo = -1;
		}
	}
	
	@Override
	protected void onDraw(float[] view, float[] projection) {
		Matrix.setIdentityM(mMvpMatrix, 0);
		
		//then the alpha channel is significant
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		//load proper shader
		Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.ROUNDED_RECT);
		shader.use();
		
		//set position attribute
		ProgramAttribute posAttr = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
		posAttr.set(DATA_POSITION_SIZE,
			GLES20.GL_FLOAT, false,
			VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET,
			mVertexVbo);
		
		multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
		// Position and MVP are prepared first because the shadow receives the same shader and
		// matrix. MVP, opacity and size are set after it, so the rectangle draws with its own
		// values.
		if (mHasDropShadow){
			mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
		}
		
		shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

		//Opacity
		shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
		shader.setUniformValue(ProgramUniform.UniformKey.SIZE, mSize);
		
		//set color attributes
		ProgramAttribute color = shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR);
		color.set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);			
		
		shader.pushAttributes();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Done with the VBO. (disable it for safety reasons)
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		// restore the blending function
		mRenderer.resetBlendFunc();
		
		/* Debug config */
		if(!Util.USER_BUILD) {
			GlToolBox.checkGlError("CircleTexture.onDraw");
		}
	}
}
