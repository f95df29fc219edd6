/*
 * Renders a camera frame held as a full-size Y plane followed by a half-size interleaved chroma
 * plane, using two GL textures sampled by the YUV shader. A caller hands a frame to setYuvData,
 * which copies the planes, marks them dirty and asks the renderer to redraw. onDraw uploads any
 * pending planes through loadYuvTex and then draws a four-vertex quad. loadTexture must run before
 * any drawing, because onDraw returns early while no Y texture exists, and unloadTexture releases
 * the GL objects and any pending frame. The synchronized methods share the instance monitor, so
 * frame handoff and upload do not interleave.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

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

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A texture class to draw YUV data
 * <p/>
 * This class draws Y frame and UV frame using GL shader.
 * Handles display rotation using the
 * {@link Texture#setDisplayOrientation} method.
 */
public class YuvTexture extends Texture
{
    private static final boolean LOCAL_LOGV = true;

    private static final String TAG = "YuvTexture";

    /**
     * Interleaved quad in triangle-strip order (bottom-left, bottom-right, top-left, top-right). V
     * runs from 1 at the bottom to 0 at the top, so the first image row, stored at texture row 0,
     * is drawn at the top.
     */
    private static final float[] VERTICES_DATA = {
            // X, Y, U, V
            -1.0f, -1.0f, 0.0f, 1f,
            1.0f, -1.0f, 1.0f, 1f,
            -1.0f, 1.0f, 0.0f, 0f,
            1.0f, 1.0f, 1f, 0f,
    };

    private static final int POSITION_COMP_SIZE = 2;

    private static final int NORMAL_COMP_SIZE = 2;

    /**
     * Bytes per vertex: four floats of 4 bytes each, 16 in all. The texture coordinates start 8
     * bytes in, after X and Y.
     */
    private static final int DATA_STRIDE = (POSITION_COMP_SIZE + NORMAL_COMP_SIZE) * 4;

    private static final int VBO_POSITION_OFFSET = 0;

    private static final int VBO_NORMAL_OFFSET = POSITION_COMP_SIZE * 4;

    private static final int ROW_COMP_STRIDE = POSITION_COMP_SIZE + NORMAL_COMP_SIZE;

    /**
     * Indices into mTextureID. Throughout this class Y uses texture unit 3 and UV uses unit 4, and
     * onDraw passes those same numbers to the shader's sampler uniforms.
     */
    protected static final int Y_IDX = 0;

    protected static final int UV_IDX = 1;

    /**
     * -1 marks a texture not yet generated or already deleted; onDraw checks the Y slot to tell
     * whether loadTexture has run.
     */
    protected int mTextureID[] = new int[2];

    /**
     * 0 means no VBO is held.
     */
    private int mVbo;

    /**
     * Frame rotation in degrees relative to the display; any value other than 0 or 180 swaps
     * layout width and height.
     */
    private int mOrientationOffset;

    /**
     * Set while mYData and mUVData hold a frame not yet uploaded; cleared by loadYuvTex and
     * unloadTexture.
     */
    private boolean mDirty;

    private ByteBuffer mYBuffer;

    private ByteBuffer mUVBuffer;

    /**
     * Owned copies of the planes, so the caller's array may change after setYuvData returns;
     * dropped once uploaded.
     */
    private byte[] mYData;

    private byte[] mUVData;

    public YuvTexture(iRenderer renderer)
    {
        super(renderer);
        Matrix.setIdentityM(mMMatrix, 0);
        mTextureID[Y_IDX] = -1;
        mTextureID[UV_IDX] = -1;
    }

    /**
     * Copy the Y and UV planes of the YUV data and set the {@link #mDirty} flag so they are uploaded on the next draw
     *
     * @param yuv              YUV data to be drawn
     * @param width            width
     * @param height           height
     * @param orientationOffset offset in degrees for orientation offset from the physical display orientation
     */
    public synchronized void setYuvData(byte[] yuv, int width, int height, int orientationOffset)
    {
        mScaledSize.set(width, height);
        mDirty = true;
        mOrientationOffset = orientationOffset;
        setPreRotation(orientationOffset, 0, 0, -1);
        // The Y plane has one byte per pixel and the chroma plane half as many bytes. For 640x480,
        // bufferY is 307200 and bufferUV is 153600, so yuv must hold at least 460800 bytes or the
        // second arraycopy throws.
        int bufferY = (int) (mScaledSize.x * mScaledSize.y);
        int bufferUV = bufferY / 2;
        // New arrays on every call, so a pending frame is replaced rather than overwritten in
        // place.
        mYData = new byte[bufferY];
        mUVData = new byte[bufferUV];

        System.arraycopy(yuv, 0, mYData, 0, bufferY);
        System.arraycopy(yuv, bufferY, mUVData, 0, bufferUV);

        mYBuffer = ByteBuffer.wrap(mYData, 0, bufferY);
        mUVBuffer = ByteBuffer.wrap(mUVData, 0, bufferUV);

        // Reads the size and offset set just above, so it must come after them.
        setViewScale();

        mRenderer.requestRenderSurface();

        if (Util.DEBUG)
        {
            Log.d(TAG, "setYuvData " + this);
        }
    }

    @Override
    public synchronized PointF getLayoutSize()
    {
        PointF layoutSize = super.getLayoutSize();
        // Only 0 and 180 keep the base layout; every other offset returns width and height
        // swapped.
        if (mOrientationOffset == 0 || mOrientationOffset == 180)
        {
            return layoutSize;
        }

        // swapping the size for vertical orientation
        return new PointF(layoutSize.y, layoutSize.x);
    }

    @Override
    public synchronized void loadTexture()
    {
        // Each texture is generated with the same unit active that loadYuvTex and onDraw later
        // bind it on.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        mTextureID[Y_IDX] = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        mTextureID[UV_IDX] = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);

        mVbo = GlToolBox.generateVbo();
        // The quad is uploaded once here and reused by every draw.
        GlToolBox.setVboFloats(mVbo, VERTICES_DATA);

        if (Util.VERBOSE)
        {
            Log.v(TAG, "loadTexture " + this);
        }

        // A frame still held here is marked again, so the next onDraw uploads it into the newly
        // generated textures.
        if (mYData != null)
        {
            mDirty = true;
        }
        else if (Util.DEBUG)
        {
            Log.d(TAG, "No YUV to load");
        }
    }

    @Override
    public synchronized void unloadTexture()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "unloadTexture " + this);
        }

        // Pending frame data is dropped together with the GL objects, so a later loadTexture finds
        // no frame to upload.
        mYData = null;
        mUVData = null;
        mYBuffer = null;
        mUVBuffer = null;
        mDirty = false;

        if (mTextureID[Y_IDX] != -1)
        {
            GlToolBox.deleteTexture(mTextureID[Y_IDX]);
            mTextureID[Y_IDX] = -1;
        }
        if (mTextureID[UV_IDX] != -1)
        {
            GlToolBox.deleteTexture(mTextureID[UV_IDX]);
            mTextureID[UV_IDX] = -1;
        }
        if (mVbo != 0)
        {
            GlToolBox.deleteVbo(mVbo);
            mVbo = 0;
        }
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatric)
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "onDraw " + this);
        }

        //Sanity check that YUV texture has been loaded before we attempt to draw
        if (mTextureID[Y_IDX] == -1)
        {
            return;
        }

        // Upload happens here, where GL calls are made, rather than in setYuvData. Because
        // loadYuvTex clears the flag, each frame is uploaded at most once.
        if (mDirty)
        {
            loadYuvTex();
        }

        Matrix.setIdentityM(mMvpMatrix, 0);
        setBlendFunc();

        final Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.YUV);
        shader.use();

        //bind texture to fragment shader
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // The units bound here must match the values 3 and 4 given to the Y_TEXTURE and UV_TEXTURE
        // uniforms below.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID[Y_IDX]);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID[UV_IDX]);

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(POSITION_COMP_SIZE,
                DATA_STRIDE,
                VBO_POSITION_OFFSET,
                mVbo);

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(NORMAL_COMP_SIZE,
                DATA_STRIDE,
                VBO_NORMAL_OFFSET,
                mVbo);

        shader.pushAttributes();

        // Combines mMMatrix, the view and the projection into mMvpMatrix, which was reset to
        // identity above.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatric);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.Y_TEXTURE, 3);
        shader.setUniformValue(ProgramUniform.UniformKey.UV_TEXTURE, 4);

        // Four strip vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if (Util.DEBUG)
        {
            GlToolBox.checkGlError("glDrawArrays");
        }

        // Unbinds the array buffer so it does not stay bound for whatever draws next.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Premultiplied-alpha blending; subclasses may override this to change how the frame mixes
     * with what is already drawn.
     */
    protected void setBlendFunc()
    {
        //default blending
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    protected void loadYuvTex()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "loadYuvTex " + this);
        }
        // The byte arrays hold tightly packed rows. An unpack alignment of 1 stops GL from
        // expecting each row padded to 4 bytes, which would skew images whose width is not a
        // multiple of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID[Y_IDX]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_LUMINANCE,
                (int) mScaledSize.x,
                (int) mScaledSize.y,
                0, ///border
                GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE,
                mYBuffer);
        if (Util.DEBUG)
        {
            GlToolBox.checkGlError("texImage2D");
        }

        // The chroma plane is uploaded as a half-width, half-height LUMINANCE_ALPHA texture with
        // two bytes per texel, so each texel carries both interleaved chroma bytes. For a 640x480
        // frame that is 320x240x2 = 153600 bytes, exactly bufferUV.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID[UV_IDX]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_LUMINANCE_ALPHA,
                (int) mScaledSize.x / 2,
                (int) mScaledSize.y / 2,
                0, ///border
                GLES20.GL_LUMINANCE_ALPHA,
                GLES20.GL_UNSIGNED_BYTE,
                mUVBuffer);
        if (Util.DEBUG)
        {
            GlToolBox.checkGlError("texImage2D");
        }

        //discarding data so we don't reload the texture next time
        mYBuffer = null;
        mUVBuffer = null;
        mYData = null;
        mUVData = null;
        mDirty = false;
    }

    /**
     * The quad spans 2 units on each axis (-1 to 1), so half the layout size scales it to the
     * layout size. The size is swapped once for a 90/270 offset and again for a 90/270 display.
     * With a base layout of 640x480, offset 90 and display 90, the swaps cancel and the post-scale
     * is (320, 240).
     */
    protected void setViewScale()
    {
        PointF layoutSize = super.getLayoutSize();
        if (mOrientationOffset != 0 && mOrientationOffset != 180)
        {
            //swapping for vertical orientation
            layoutSize = new PointF(layoutSize.y, layoutSize.x);
        }

        if (mDisplayOrientation == 0 || mDisplayOrientation == 180)
        {
            setPostScale(layoutSize.x / 2, layoutSize.y / 2, 1);
        }
        else
        {
            //need to swap h/w
            setPostScale(layoutSize.y / 2, layoutSize.x / 2, 1);
        }
    }

    /**
     * The value is stored as whole degrees but returned as a float.
     */
    public float getOrientationOffset()
    {
        return mOrientationOffset;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", "
                + "mTextureID=" + Arrays.toString(mTextureID) + ", "
                + "mVbo=" + mVbo + ", "
                + "mOrientationOffset=" + mOrientationOffset + ", "
                + "mDirty=" + mDirty + ", "
                + "mYBuffer=" + mYBuffer + ", "
                + "mUVBuffer=" + mUVBuffer;
    }
}
