/*
 * Keeps a bitmap and its vertex data on the CPU side and turns them into a GL texture and a VBO
 * lazily. The setters, loadTexture and unloadTexture only raise the mDirty, mUpdateVertices and
 * mDeleteTex flags; onPreDraw acts on them on the GL thread. An unload request wins in that frame:
 * it deletes both objects and re-arms the flags, so a later frame uploads again. Drawing then runs
 * onProgramSetup, onRender and onPostDraw with premultiplied blending, and the mask, recolour and
 * background uniforms switch effects in the BITMAP program.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A texture showing a bitmap. The bitmap is uploaded on the GL thread in {@link #onPreDraw()}
 * and drawn premultiplied with the BITMAP program, as a quad of x, y, z, u, v vertices.
 */
public class BitmapTexture extends BatchDrawTexture {
    private static final String TAG = BitmapTexture.class.getSimpleName();

    /** Uniform value that switches a colour effect off. */
    protected static final float[] CLEAR_COLOR = {0f, 0f, 0f, 0f};

    /** Bytes per vertex: x, y, z, u, v. */
    private static final int STRIDE_BYTES = 20;

    /**
     * u and v start after the three position floats: 3 × 4 bytes.
     */
    private static final int TEXTURE_COORD_OFFSET_BYTES = 12;

    /**
     * 5 floats × 4 bytes gives STRIDE_BYTES.
     */
    private static final int FLOATS_PER_VERTEX = 5;

    /** Unit quad as a triangle strip; v = 0 is the top row of the bitmap. */
    private static final float[] QUAD = {
            -1f, 1f, 0f, 0f, 0f,
            -1f, -1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 0f,
            1f, -1f, 0f, 1f, 1f
    };

    /**
     * 0 means there is no GL texture yet; it is created on the first upload and set back to 0 when
     * deleted.
     */
    protected int mTextureID;

    /**
     * 0 means there is no VBO yet; it is created on the first vertex upload and set back to 0 when
     * deleted.
     */
    protected int mVbo;

    /**
     * Floats in the QUAD layout; null means nothing is drawn.
     */
    protected float[] mVerticesData;

    /** A bitmap waits for upload. */
    protected boolean mDirty;

    /** The GL objects are to be deleted on the GL thread. */
    protected boolean mDeleteTex;

    /** mVerticesData waits for upload. */
    protected boolean mUpdateVertices;

    /**
     * Size of the last bitmap set; it stays known after a recycling upload drops the bitmap.
     */
    protected Point mSourceSize = new Point();

    /** MASK uniform: 1 fills the bitmap's alpha with the background colour. */
    protected float[] mMask = {0f};

    /** COLOR_CHANGE uniform: the colour the bitmap is recoloured to, alpha 0 = off. */
    protected float[] mColorChange = CLEAR_COLOR;

    /** COLOR_BG uniform; null = none. */
    protected float[] mBackgroundColor;

    /**
     * Null after a recycling upload; the GL texture and the source size remain.
     */
    private Bitmap mBitmap;

    /**
     * Whether this object recycles mBitmap, either after upload or when it is replaced.
     */
    private boolean mRecycleBitmap;

    public BitmapTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Shows the bitmap; it is kept after the upload.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * @param bitmap the bitmap to show
     * @param recycleAfterUpload recycle the bitmap once it is uploaded
     */
    public synchronized void setBitmap(Bitmap bitmap, boolean recycleAfterUpload) {
        // A replaced bitmap that this object was told to recycle is recycled now; setting the same
        // bitmap again leaves it alone.
        if (mBitmap != null && mBitmap != bitmap && mRecycleBitmap) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;
        mRecycleBitmap = recycleAfterUpload;
        // Null drops the bitmap but leaves the GL texture, the size and the flags, so the texture
        // uploaded before stays in use.
        if (bitmap == null) {
            return;
        }
        mSourceSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        mScaledSize.set(bitmap.getWidth(), bitmap.getHeight());
        setViewScale();
        // Vertex data set earlier is kept; the unit quad is installed only when there is none.
        if (mVerticesData == null) {
            setVerticesData(QUAD.clone());
        }
        // A new bitmap cancels a pending delete, so the existing texture id is reused and
        // overwritten.
        mDeleteTex = false;
        mDirty = true;
    }

    /**
     * Sets the vertex data (x, y, z, u, v per vertex of a triangle strip).
     */
    public synchronized void setVerticesData(float[] data) {
        mVerticesData = data;
        // Null data makes onPreDraw return false but leaves the VBO in place.
        mUpdateVertices = data != null;
    }

    /**
     * Uploads mVerticesData to the VBO. GL thread only.
     */
    public synchronized void updateVerticesVbo() {
        if (mVerticesData == null) {
            return;
        }
        // The VBO is created on the first upload and then overwritten in place.
        if (mVbo == 0) {
            mVbo = GlToolBox.generateVbo();
        }
        GlToolBox.setVboFloats(mVbo, mVerticesData);
        mUpdateVertices = false;
    }

    /**
     * @param color ARGB colour shown under the transparent parts of the bitmap
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = toRgba(color);
        // Identity against CLEAR_COLOR tells whether recolouring is on; if it is, the recolour
        // follows the new background and stays opaque.
        if (mColorChange != CLEAR_COLOR) {
            mColorChange = new float[] {mBackgroundColor[0], mBackgroundColor[1],
                    mBackgroundColor[2], 1f};
        }
    }

    /**
     * @param mask true to draw the bitmap as a mask filled with the background colour
     */
    public void setMask(boolean mask) {
        mMask = new float[] {mask ? 1f : 0f};
    }

    /**
     * @param colorChange true to recolour the bitmap to the background colour
     */
    public void setColorChange(boolean colorChange) {
        if (!colorChange) {
            mColorChange = CLEAR_COLOR;
        } else if (mBackgroundColor != null) {
            mColorChange = new float[] {mBackgroundColor[0], mBackgroundColor[1],
                    mBackgroundColor[2], 1f};
        } else {
            // Without a background colour, the recolour falls back to opaque white.
            mColorChange = new float[] {1f, 1f, 1f, 1f};
        }
    }

    /**
     * @return the size of the content in pixels, before the scale slots
     */
    public PointF getScaledSize() {
        return new PointF(mScaledSize.x, mScaledSize.y);
    }

    /**
     * @return the drawn area around the post translation
     */
    @Override
    public synchronized RectWrapper getRect() {
        // The post translation is the centre. Example: centre (100, 50) and size 40 × 20 give 80,
        // 60, 120, 40; the second value is the larger y.
        final Vector3F pos = getPostTranslation();
        final float halfWidth = getScaledWidth() / 2f;
        final float halfHeight = getScaledHeight() / 2f;
        return new RectWrapper(pos.x - halfWidth, pos.y + halfHeight, pos.x + halfWidth,
                pos.y - halfHeight);
    }

    @Override
    public Point getSourceSize() {
        return new Point(mSourceSize);
    }

    @Override
    public synchronized void loadTexture() {
        // A load re-arms the uploads from the CPU data. A bitmap already dropped by a recycling
        // upload cannot come back, so then only the vertices are uploaded again.
        mDeleteTex = false;
        if (mBitmap != null) {
            mDirty = true;
        }
        mUpdateVertices = mVerticesData != null;
    }

    /**
     * The GL objects are deleted on the next {@link #onPreDraw()}.
     */
    @Override
    public synchronized void unloadTexture() {
        // Only flags the request; the GL calls wait for onPreDraw on the GL thread.
        mDeleteTex = true;
    }

    /**
     * Deletes the GL objects if an unload asked for it. GL thread only.
     */
    public synchronized void deleteTexture() {
        if (mDeleteTex) {
            if (mTextureID != 0) {
                GlToolBox.deleteTexture(mTextureID);
                mTextureID = 0;
            }
            if (mVbo != 0) {
                GlToolBox.deleteVbo(mVbo);
                mVbo = 0;
            }
            mDeleteTex = false;
            // What was uploaded is gone; a kept bitmap is uploaded again when drawn.
            mDirty = mBitmap != null;
            mUpdateVertices = mVerticesData != null;
        }
    }

    @Override
    public synchronized boolean onPreDraw() {
        // A pending delete skips drawing this frame; if a bitmap is kept, deleteTexture re-arms
        // mDirty, so the next frame uploads it.
        if (mDeleteTex) {
            deleteTexture();
            return false;
        }
        if (mDirty) {
            generateTexture();
            // Cleared even when generateTexture returned early for a missing or recycled bitmap,
            // so the check is not retried every frame.
            mDirty = false;
        }
        if (mUpdateVertices) {
            updateVerticesVbo();
        }
        // Drawable only with vertex data and, when this texture binds its own, a created texture
        // id; a subclass returning false from shouldBindTexture draws with whatever texture is
        // already bound.
        return mVerticesData != null && (!shouldBindTexture() || mTextureID != 0);
    }

    /**
     * Uploads the bitmap to the texture. GL thread only.
     */
    protected void generateTexture() {
        // A recycled bitmap can no longer be read, so the previous texture contents stay.
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        if (mTextureID == 0) {
            mTextureID = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        // Binds on the unit from getActiveTexture first, so texImage2D fills this texture and not
        // whatever was bound.
        GLES20.glActiveTexture(getActiveTexture());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
        if (Util.VERBOSE) Log.v(TAG, "generateTexture -> " + this);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("generateTexture");
        }
        // Frees the pixels once they are on the GPU; after this only a new setBitmap can upload
        // again.
        if (mRecycleBitmap) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * @return false if the texture lives elsewhere (the atlas) and is already bound
     */
    protected boolean shouldBindTexture() {
        return true;
    }

    protected int getActiveTexture() {
        return iRenderer.BITMAP_TEXTURE;
    }

    /**
     * Scales the unit quad to the bitmap size.
     */
    protected void setViewScale() {
        // QUAD spans -1 to 1, so the scale is half the size on each axis: a 200 × 100 bitmap gives
        // 100, 50 and a 200 × 100 pixel quad.
        setPreScale(mScaledSize.x / 2.0f, mScaledSize.y / 2.0f, 1.0f);
    }

    /**
     * The bitmap is premultiplied.
     */
    protected void setBlendFunc() {
        // Source colour uses ONE because it is already multiplied by its alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    protected void resetBlendFunc() {
        mRenderer.resetBlendFunc();
    }

    @Override
    public synchronized Shader onProgramSetup() {
        // The blend mode set here is undone in onPostDraw, so it brackets every render in a batch.
        setBlendFunc();
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.BITMAP);
        shader.use();
        // Position is bound here so the attributes are ready before the first onRender; onRender
        // binds it again with each texture's own VBO.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 0, mVbo);
        shader.pushAttributes();
        return shader;
    }

    @Override
    public synchronized void onRender(Shader shader, float[] view, float[] proj) {
        if (mVerticesData == null) {
            return;
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view, proj);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // The sampler uniform takes the unit index, not the GL enum: GL_TEXTURE0 + n gives n.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE,
                getActiveTexture() - GLES20.GL_TEXTURE0);
        shader.setUniformValue(ProgramUniform.UniformKey.MASK, mMask);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_CHANGE, mColorChange);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG,
                mBackgroundColor != null ? mBackgroundColor : CLEAR_COLOR);

        if (shouldBindTexture()) {
            GLES20.glActiveTexture(getActiveTexture());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        }

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD)
                .set(2, GLES20.GL_FLOAT, false, STRIDE_BYTES, TEXTURE_COORD_OFFSET_BYTES, mVbo);
        shader.pushAttributes();

        // Vertex count is the float count divided by 5; QUAD gives 4.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVerticesData.length / FLOATS_PER_VERTEX);
        // Unbinds the array buffer, so a later draw that uses client-side arrays is not read from
        // this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("BitmapTexture.onRender");
        }
    }

    @Override
    public void onPostDraw(Shader shader) {
        resetBlendFunc();
    }

    /**
     * Scales each channel from 0–255 to 0–1, in R, G, B, A order; 0x80FF0000 gives 1, 0, 0 and
     * about 0.5.
     */
    static float[] toRgba(int color) {
        return new float[] {Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    @Override
    public String toString() {
        return super.toString() + ", tex:" + mTextureID + ", vbo:" + mVbo
                + ", source:" + mSourceSize + ", scaled:" + mScaledSize;
    }
}
