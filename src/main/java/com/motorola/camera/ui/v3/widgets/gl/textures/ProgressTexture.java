package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * Two-colored progress bar, left color up to the progress and right color after it
 */
public class ProgressTexture extends Texture
{

    /**
     * Strides are in bytes of 4-byte floats: 3 floats give 12 for position and 4 floats give 16
     * for colour. COLOR_DATA_LENGTH is 8 vertices times 4 channels.
     */
    private static final int VERTICE_SIZE = 3;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;
    private static final int VERTICES_COUNT = 8;
    private static final int COLOR_DATA_LENGTH = 32;
    private static final int COLOR_DATA_STRIDE_BYTES = 16;
    private static final int COLOR_POSITION_SIZE = 4;

    /**
     * Two quads over a unit square centred on the origin. Vertices 2/4 and 3/5 coincide, so the
     * triangles bridging the quads have zero area and no colour blend band appears. Until
     * setProgress runs, the shared edge sits at x = 0.
     */
    private float[] mVertices = {
            -0.5f,  0.5f, 0,  //0
            -0.5f, -0.5f, 0,  //1
             0.0f,  0.5f, 0,  //2
             0.0f, -0.5f, 0,  //3

             0.0f,  0.5f, 0,  //4
             0.0f, -0.5f, 0,  //5
             0.5f,  0.5f, 0,  //6
             0.5f, -0.5f, 0   //7
    };
    private float[] mColors;

    private int mVertexVbo;
    private volatile boolean mDirty;

    private float mProgress;

    /**
     * @param renderer  Renderer for this component
     * @param leftColor color of the left part
     * @param rightColor color of the right part
     */
    public ProgressTexture(iRenderer renderer, int leftColor, int rightColor)
    {
        super(renderer);

        // One RGBA color per vertex
        mColors = new float[COLOR_DATA_LENGTH];

        setColors(leftColor, rightColor);
    }

    /**
     * The first four vertices take the left colour and the last four the right, with channels
     * scaled to 0..1. No upload is needed, since colours are passed from mColors on every draw.
     */
    public void setColors(final int left, final int right)
    {
        int i;
        for(i = 0; i < VERTICES_COUNT; i++){
            if(i < VERTICES_COUNT / 2){
                // Left color for the left
                mColors[i*4] = Color.red(left)/255f;
                mColors[1 + i*4] = Color.green(left)/255f;
                mColors[2 + i*4] = Color.blue(left)/255f;
                mColors[3 + i*4] = Color.alpha(left)/255f;
            } else {
                // Right color for the right
                mColors[i*4] = Color.red(right)/255f;
                mColors[1 + i*4] = Color.green(right)/255f;
                mColors[2 + i*4] = Color.blue(right)/255f;
                mColors[3 + i*4] = Color.alpha(right)/255f;
            }
        }
    }

    /**
     * Must run on the GL thread. Nothing frees this VBO on unload.
     */
    @Override
    public synchronized void loadTexture()
    {
        mVertexVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVertexVbo, mVertices);
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projMatrix)
    {
        // setProgress may run on another thread; the upload is deferred to here on the GL thread,
        // which is why mDirty is volatile.
        if(mDirty)
        {
            // Update buffers
            GlToolBox.setVboFloats(mVertexVbo, mVertices);
            mDirty = false;
        }

        // Need to make this a more generic render call......
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // mFrameShader does the coloring work
        Shader mFrameShader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_2);
        mFrameShader.use();

        mFrameShader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(VERTICE_SIZE, GLES20.GL_FLOAT, false,
                        VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET, mVertexVbo);

        // Set mFrameShader attributes
        mFrameShader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false,
                        COLOR_DATA_STRIDE_BYTES, mColors);

        // Projection is folded in here, so the shader receives the full MVP.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projMatrix);

        mFrameShader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        mFrameShader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);

        // Eight vertices drawn as one strip: left quad, degenerate bridge, right quad.
        mFrameShader.pushAttributes();

        // Draw the color and alpha
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, VERTICES_DATA_POS_OFFSET, VERTICES_COUNT);

        // Unbind Buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void unloadTexture()
    {
        //nothing to clean
    }

    /**
     * The mesh is one unit wide, so the product of the x scales is the width; empty slots count as
     * 1. For example, scales 200 and 0.5 give 100.
     */
    @Override
    public float getScaledWidth()
    {
        float v = 1;
        // lets do the scaling for the width manually
        for (int i = 0; i < 3; i++) {
            v *= mScales[i] != null ? mScales[i].x : 1;
        }
        return v;
    }

    @Override
    public float getScaledHeight()
    {
        float v = 1;
        // lets do the scaling for the height manually
        for (int i = 0; i < 3; i++) {
            v *= mScales[i] != null ? mScales[i].y : 1;
        }
        return v;
    }

    /**
     * Set the progress level
     *
     * @param newProgress level from 0.0f to 1.0f
     */
    public synchronized void setProgress(float newProgress)
    {
        // Out-of-range input is clamped: -0.2 becomes 0 and 1.3 becomes 1.
        mProgress = Math.min(1.0f, Math.max(0.0f, newProgress));

        // Update the rendered poly
        //
        // x of the shared middle edge
        float ax = mProgress - 0.5f;

        // pos 2,3,4,5 - only adjust the middle edge instead of the entire control
        mVertices[15] = ax;
        // Indices 6, 9, 12 and 15 are the x values of vertices 2 to 5, and progress maps to x = p
        // - 0.5. For example, 0.75 puts the edge at 0.25.
        mVertices[12] = ax;

        mVertices[9] = ax;

        mVertices[6] = ax;
        mDirty = true;
    }

    public synchronized float getProgress()
    {
        return mProgress;
    }
}
