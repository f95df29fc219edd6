/*
 * Gathers the GLES 2 calls the GL widgets repeat: draining the error queue, making and filling
 * vertex buffer objects and textures, wrapping float arrays in direct buffers, and moving points
 * between touch, GL world and un-projected 3D coordinates. setVboFloats and ProgramAttribute.set
 * both build their buffers through toFloatBuffer. Every GL call here must run on the thread that
 * has the GL context current. The touch and world conversions are inverses of each other.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Static GL helpers: error checks, buffers, textures and coordinate conversions.
 * <p>GL world coordinates have their origin at the view centre with y growing upward; touch
 * coordinates have their origin at the top left with y growing downward.</p>
 */
public class GlToolBox {
    private static final String TAG = GlToolBox.class.getSimpleName();

    private static final int FLOAT_SIZE_BYTES = 4;

    /**
     * RGBA colours with components from 0 to 1.
     */
    public enum Color {
        WHITE(1f, 1f, 1f, 1f),
        BLACK(0f, 0f, 0f, 1f),
        BLUE(0f, 0f, 1f, 1f),
        RED(1f, 0f, 0f, 1f),
        GREEN(0f, 1f, 0f, 1f),
        // the app's accent colour
        PRIMARY(0f, 0.6f, 0.8f, 1f),
        TRANSPARENT_40_BLACK(0f, 0f, 0f, 0.4f),
        TRANSPARENT_50_BLACK(0f, 0f, 0f, 0.5f);

        public final float[] mValue;

        Color(float r, float g, float b, float a) {
            mValue = new float[] {r, g, b, a};
        }
    }

    private GlToolBox() {
    }

    /**
     * Logs every pending GL error.
     *
     * @param op the operation that was just performed
     */
    public static void checkGlError(String op) {
        int error;
        // glGetError returns one recorded error flag per call, so the loop runs until GL_NO_ERROR;
        // otherwise leftover flags would be blamed on the next operation that is checked.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * @return a new vertex buffer object id
     */
    public static int generateVbo() {
        final int[] vbo = new int[1];
        GLES20.glGenBuffers(1, vbo, 0);
        checkGlError("glGenBuffers");
        return vbo[0];
    }

    /**
     * Uploads the floats into the vertex buffer object.
     */
    public static void setVboFloats(int vbo, float[] data) {
        final FloatBuffer buffer = toFloatBuffer(data);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // glBufferData takes a size in bytes, so 12 floats give 48 bytes; GL_STATIC_DRAW hints
        // that the data is written once and drawn many times.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * FLOAT_SIZE_BYTES, buffer,
                GLES20.GL_STATIC_DRAW);
        // Leaving GL_ARRAY_BUFFER at 0 means a later glVertexAttribPointer with a client side
        // buffer is not read as an offset into this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("setVboFloats");
    }

    public static void deleteVbo(int vbo) {
        GLES20.glDeleteBuffers(1, new int[] {vbo}, 0);
    }

    /**
     * Generates a texture, binds it to the target and sets linear filtering and edge clamping.
     *
     * @param target GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @return the texture id
     */
    public static int generateTexture(int target) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The texture is still bound to target on return, so the caller can upload pixels straight
        // away.
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering without mipmaps and clamp-to-edge wrapping are what GLES 2 needs to
        // sample non power of two textures and external OES textures.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("generateTexture");
        return textures[0];
    }

    public static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }

    /**
     * @return a direct buffer in native order holding the floats, positioned at 0
     */
    static FloatBuffer toFloatBuffer(float[] data) {
        // GL reads vertex data from native memory, so the buffer is direct and in platform byte
        // order; 6 floats take 24 bytes.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end of the data, and GL reads from the current position,
        // so it is reset to 0.
        buffer.put(data).position(0);
        return buffer;
    }

    /**
     * Converts a touch event to GL world coordinates.
     *
     * @return a new event; the caller recycles it
     */
    public static MotionEvent convertToGlWorldCoords(MotionEvent event, PreviewSize viewSize) {
        final MotionEvent ev = MotionEvent.obtain(event);
        final Matrix m = new Matrix();
        m.setScale(1f, -1f);
        // The y flip comes first, then the shift, giving x' = x - w/2 and y' = h/2 - y. On a 1080
        // by 1920 view, touch (0, 0) becomes (-540, 960) and touch (540, 960) becomes (0, 0).
        m.postTranslate(-viewSize.width / 2f, viewSize.height / 2f);
        ev.transform(m);
        return ev;
    }

    /**
     * Converts touch coordinates to GL world coordinates.
     */
    public static PointF convertToWorldCoords(Vector3F touch, PreviewSize viewSize) {
        // Same mapping as convertToGlWorldCoords for a single point: touch (1080, 1920) on a 1080
        // by 1920 view gives (540, -960).
        return new PointF(touch.x - viewSize.width / 2f, viewSize.height / 2f - touch.y);
    }

    /**
     * Converts GL world coordinates to touch coordinates.
     */
    public static PointF convertToTouchCoords(Vector3F world, PreviewSize viewSize) {
        // Undoes convertToWorldCoords: world (540, -960) on a 1080 by 1920 view goes back to touch
        // (1080, 1920).
        return new PointF(world.x + viewSize.width / 2f, viewSize.height / 2f - world.y);
    }

    /**
     * Un-projects a touch point at the given window depth into world coordinates.
     *
     * @param x touch x
     * @param y touch y, from the top of the viewport
     * @param winZ window depth from 0 (near) to 1 (far)
     * @return x, y, z, 1 in world coordinates
     */
    public static float[] mapTouchToWorldCoords(float x, float y, float winZ, float[] viewMatrix,
            float[] projMatrix, int[] viewport) {
        final float[] result = new float[4];
        // gluUnProject expects window y measured from the bottom, so y is flipped against the
        // viewport height in viewport[3]; with a height of 1920, touch y 100 becomes 1820.
        GLU.gluUnProject(x, viewport[3] - y, winZ, viewMatrix, 0, projMatrix, 0, viewport, 0,
                result, 0);
        // Dividing by w gives Cartesian coordinates with w = 1; a w of 0 leaves the result
        // unchanged.
        if (result[3] != 0) {
            result[0] /= result[3];
            result[1] /= result[3];
            result[2] /= result[3];
            result[3] = 1f;
        }
        return result;
    }
}
