/*
 * Records, per vertex attribute, where its data comes from and how it is laid out, and applies
 * that to GL lazily. Each set overload stores the format and either a VBO with a byte offset or a
 * client side float array, then marks the attribute pending. push, reached through
 * Shader.pushAttributes on the GL thread, acts only when something is pending, so one set serves
 * every later draw until the next set. set and push share the object lock, so push never sees a
 * half written format.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * One vertex attribute of a linked GL program. {@code set} records the source of the data and
 * {@link Shader#pushAttributes()} hands it to GL.
 */
public class ProgramAttribute {

    /**
     * The attributes the shaders declare, with their GLSL names.
     */
    public enum AttributeKey {
        POSITION("aPosition"),
        TEXTURE_COORD("aTextureCoord"),
        COLOR("aColor");

        public final String mName;

        AttributeKey(String name) {
            mName = name;
        }
    }

    private final AttributeKey mKey;

    private final int mLocation;

    private int mSize;

    private int mType;

    private boolean mNormalized;

    private int mStride;

    private int mOffset;

    private int mVbo;

    /** client side data; null when the data comes from a VBO */
    private FloatBuffer mData;

    /** set since the last push */
    private boolean mPending;

    public ProgramAttribute(int program, AttributeKey key) {
        mKey = key;
        // This is -1 when the linked program has no active attribute of that name; push then does
        // nothing.
        mLocation = GLES20.glGetAttribLocation(program, key.mName);
    }

    public AttributeKey getKey() {
        return mKey;
    }

    public int getLocation() {
        return mLocation;
    }

    /**
     * Reads the attribute from a vertex buffer object.
     *
     * @param size components per vertex
     * @param type GL type of the components
     * @param normalized whether fixed point values are normalized
     * @param stride bytes between vertices
     * @param offset byte offset of the first component
     * @param vbo the vertex buffer object
     */
    public synchronized void set(int size, int type, boolean normalized, int stride, int offset,
            int vbo) {
        setFormat(size, type, normalized, stride);
        mOffset = offset;
        mVbo = vbo;
        // A null mData is what makes push take the VBO path.
        mData = null;
    }

    /**
     * Reads float components from a vertex buffer object.
     */
    public void set(int size, int stride, int offset, int vbo) {
        set(size, GLES20.GL_FLOAT, false, stride, offset, vbo);
    }

    /**
     * Reads the attribute from a client side array.
     */
    public synchronized void set(int size, int type, boolean normalized, int stride, float[] data) {
        setFormat(size, type, normalized, stride);
        // An array of the same length is copied into the existing direct buffer, while a new
        // length allocates a new buffer; for example, 8 floats followed by 12 floats gives two
        // allocations.
        if (mData == null || mData.capacity() != data.length) {
            mData = GlToolBox.toFloatBuffer(data);
        } else {
            mData.put(data).position(0);
        }
        mOffset = 0;
        mVbo = 0;
    }

    private void setFormat(int size, int type, boolean normalized, int stride) {
        mSize = size;
        mType = type;
        mNormalized = normalized;
        mStride = stride;
        mPending = true;
    }

    /**
     * Enables the attribute and points it at its data, if it was set since the last push.
     */
    synchronized void push() {
        if (!mPending || mLocation < 0) {
            return;
        }
        GLES20.glEnableVertexAttribArray(mLocation);
        if (mData != null) {
            // Client data needs GL_ARRAY_BUFFER at 0; otherwise the buffer argument would be read
            // as an offset into whatever VBO is bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mData);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVbo);
            // With a VBO bound, the last argument is a byte offset into that VBO, not a pointer.
            GLES20.glVertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mOffset);
        }
        mPending = false;
    }
}
