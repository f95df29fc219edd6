/*
 * Renders into an off-screen target and then composites the result. loadTexture creates a
 * framebuffer, an RGBA texture of the current size on the OFFSCREEN_TEXTURE unit attached as
 * colour attachment 0, and a vertex buffer holding the interleaved quad. setSize only records the
 * size. resizeTexture, setViewPort and setViewScale all read those same fields, so each must run
 * after setSize to see the new value. onDraw samples the texture with the BITMAP program through
 * the buffer using premultiplied blending, then restores the renderer's blend function.
 * unloadTexture deletes the three GL objects and zeroes their ids, so loadTexture can run again
 * afterwards.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A framebuffer with a colour texture attached. Callers bind {@link #getFb()}, call
 * {@link #setViewPort()} and draw into it; the texture is then drawn as a quad like any other
 * texture. GL objects are created in {@link #loadTexture()}, on the GL thread.
 */
public class OffScreenTexture extends Texture {
    private static final String TAG = OffScreenTexture.class.getSimpleName();

    /**
     * All-zero RGBA, passed for both COLOR_CHANGE and COLOR_BG when the buffer is drawn.
     */
    private static final float[] CLEAR_COLOR = {0f, 0f, 0f, 0f};

    /**
     * Bytes per vertex in QUAD: 5 floats (x, y, z, u, v) times 4 bytes = 20.
     */
    private static final int STRIDE_BYTES = 20;

    /**
     * Texture coordinates start after x, y and z: 3 floats times 4 bytes = 12.
     */
    private static final int TEXTURE_COORD_OFFSET_BYTES = 12;

    /** Unit quad; GL textures have v = 0 at the bottom row. */
    private static final float[] QUAD = {
            -1f, 1f, 0f, 0f, 1f,
            -1f, -1f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 1f,
            1f, -1f, 0f, 1f, 0f
    };

    /** The colour texture drawn into. */
    protected int mRenderTex;

    /**
     * Vertex buffer holding QUAD; 0 while not loaded.
     */
    protected int mVbo;

    /**
     * Size in pixels, at least 1 after setSize; kept as float for the scale math and truncated to
     * int for every GL call.
     */
    protected float mWidth;

    protected float mHeight;

    /**
     * Framebuffer id; 0 means not loaded, which is what loadTexture tests before creating
     * anything.
     */
    private int mFb;

    public OffScreenTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Sets the size of the buffer in pixels; {@link #resizeTexture()} applies it to a loaded one.
     */
    public synchronized void setSize(int width, int height) {
        // Clamping to 1 keeps a zero or negative size from reaching glTexImage2D and glViewport.
        mWidth = Math.max(1, width);
        mHeight = Math.max(1, height);
    }

    public void setSize(Point size) {
        setSize(size.x, size.y);
    }

    public synchronized PointF getSize() {
        return new PointF(mWidth, mHeight);
    }

    /**
     * @return the framebuffer id to bind
     */
    public int getFb() {
        return mFb;
    }

    /**
     * Sets the GL viewport to the buffer.
     */
    public synchronized void setViewPort() {
        GLES20.glViewport(0, 0, (int) mWidth, (int) mHeight);
    }

    /**
     * Scales the unit quad to the buffer size.
     */
    public synchronized void setViewScale() {
        // The quad spans -1..1, so half the size per axis makes it exactly width by height pixels,
        // e.g. 640x480 gives a pre-scale of (320, 240, 1).
        setPreScale(mWidth / 2f, mHeight / 2f, 1f);
    }

    /**
     * Reallocates the texture at the current size, if loaded. GL thread only.
     */
    public synchronized void resizeTexture() {
        // Before loadTexture there is nothing to resize; the size recorded now is the one
        // loadTexture allocates.
        if (mRenderTex == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderTex);
        // Null data allocates storage at the new size without uploading pixels, so the contents
        // are undefined until drawn into again.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) mWidth, (int) mHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later texture calls on this unit from touching the render texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("resizeTexture");
        }
    }

    @Override
    public synchronized void loadTexture() {
        // A second load would replace the ids and lose the first objects, so an already loaded
        // buffer is kept as is.
        if (mFb != 0) {
            return;
        }
        final int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        mFb = fb[0];

        // Texture work that follows happens on the OFFSCREEN_TEXTURE unit, the same unit onDraw
        // samples from.
        GLES20.glActiveTexture(iRenderer.OFFSCREEN_TEXTURE);
        mRenderTex = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) mWidth, (int) mHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // The framebuffer is bound only to attach the texture and check completeness; 0 is rebound
        // afterwards so later drawing goes to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFb);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mRenderTex, 0);
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged; the ids are kept and loading carries on.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // QUAD is uploaded once here; onDraw reads both positions and texture coordinates from
        // this buffer.
        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, QUAD);
        if (Util.DEBUG) Log.d(TAG, "loadTexture " + mWidth + "x" + mHeight + " fb:" + mFb);
    }

    @Override
    public synchronized void unloadTexture() {
        // Each object is checked and zeroed on its own, so unloading twice, or before any load,
        // does nothing.
        if (mFb != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {mFb}, 0);
            mFb = 0;
        }
        if (mRenderTex != 0) {
            GlToolBox.deleteTexture(mRenderTex);
            mRenderTex = 0;
        }
        if (mVbo != 0) {
            GlToolBox.deleteVbo(mVbo);
            mVbo = 0;
        }
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The buffer holds premultiplied colour.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.BITMAP);
        shader.use();

        // Rebinds the render texture on the unit whose index is given to the TEXTURE uniform
        // below.
        GLES20.glActiveTexture(iRenderer.OFFSCREEN_TEXTURE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderTex);

        // Both attributes read the same buffer with a 20-byte stride: positions from byte 0,
        // texture coordinates from byte 12.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD)
                .set(2, GLES20.GL_FLOAT, false, STRIDE_BYTES, TEXTURE_COORD_OFFSET_BYTES, mVbo);
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // Sampler uniforms take a unit index, not the unit enum, so GL_TEXTURE0 is subtracted.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE,
                iRenderer.OFFSCREEN_TEXTURE - GLES20.GL_TEXTURE0);
        shader.setUniformValue(ProgramUniform.UniformKey.MASK, 0f);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_CHANGE, CLEAR_COLOR);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, CLEAR_COLOR);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding the array buffer matters because, while one is bound, attribute pointers of
        // later draws that use client arrays would be read as offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // The premultiplied blend set above goes back to the renderer's default for the next
        // texture drawn.
        mRenderer.resetBlendFunc();
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("OffScreenTexture.onDraw");
        }
    }
}
