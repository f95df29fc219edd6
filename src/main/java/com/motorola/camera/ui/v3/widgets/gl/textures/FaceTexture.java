/*
 * Keeps the on-screen box for a detected face. Whenever the face rect, face matrix or screen size
 * changes, the two opposite corners are mapped through the face matrix and sorted into a world
 * rect. That rect is clipped to the screen, centred on the origin, and handed to an owned
 * RectangleTexture. Drawing, loading, unloading and alpha are all passed through to that
 * rectangle, while visibility follows setFace.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

/**
 * The box around a detected face. The face rect comes in camera coordinates (-1000..1000) and is
 * mapped to GL world coordinates with the face matrix, then kept inside the screen. The box is
 * drawn as a {@link RectangleTexture} and is the hit rect for touches.
 */
public class FaceTexture extends Texture {
    private static final String TAG = FaceTexture.class.getSimpleName();

    private final RectangleTexture mRectangle;

    /**
     * The matrix is identity until setFaceMatrix supplies a real mapping, so before then the world
     * rect equals the face rect.
     */
    private final float[] mFaceMatrix = new float[16];

    /** The face in camera coordinates. */
    private final RectF mFace = new RectF();

    /** The face in GL world coordinates (top > bottom). */
    private final RectWrapper mWorldRect = new RectWrapper(0, 0, 0, 0);

    private PreviewSize mScreenSize;

    private boolean mMirror;

    private int mFacing;

    public FaceTexture(iTextureManager textureManager, iRenderer renderer, GlToolBox.Color color) {
        super(renderer);
        Matrix.setIdentityM(mFaceMatrix, 0);
        // The rectangle is handed the same mWorldRect object that updateWorldRect fills, and is
        // given it again after each update.
        mRectangle = new RectangleTexture(renderer, color);
        mRectangle.setVisibility(true);
        mRectangle.setRect(mWorldRect);
        // The box stays hidden until setFace is called with hasFace true.
        mVisible = false;
    }

    public synchronized void setColor(GlToolBox.Color color) {
        mRectangle.setColor(color);
    }

    public synchronized void setColor(int color) {
        mRectangle.setColor(color);
    }

    /**
     * @param width line width in dp
     */
    public synchronized void setLineWidth(float width) {
        // The width is converted from dp to pixels; 2 dp at density 3 becomes 6.
        mRectangle.setLineWidth(width * mRenderer.getSurfaceDensity());
    }

    /**
     * @param matrix maps camera face coordinates to GL world coordinates
     */
    public synchronized void setFaceMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mFaceMatrix, 0, 16);
        // The box is recomputed at once so that it follows the new matrix without waiting for the
        // next face.
        updateWorldRect();
    }

    /**
     * @param mirror whether the face matrix mirrors the camera image (front camera)
     */
    public synchronized void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public synchronized void updateScreenSize(PreviewSize size) {
        mScreenSize = size;
        updateWorldRect();
    }

    /**
     * @param hasFace whether to show the box
     * @param face the face in camera coordinates
     * @param facing the camera facing the face was found by
     * @param displayOrientation the display orientation of the camera
     */
    public synchronized void setFace(boolean hasFace, RectF face, int facing,
            int displayOrientation) {
        mFace.set(face);
        mFacing = facing;
        // This value is stored in the inherited display-orientation field.
        mDisplayOrientation = displayOrientation;
        updateWorldRect();
        setVisibility(hasFace);
    }

    private void updateWorldRect() {
        // Only two opposite corners are mapped. min and max then sort them, because a mirroring or
        // rotating matrix can swap which mapped corner is left or top.
        final float[] a = mapPoint(mFace.left, mFace.top);
        final float[] b = mapPoint(mFace.right, mFace.bottom);
        final RectF rect = mWorldRect.mRectF;
        rect.left = Math.min(a[0], b[0]);
        rect.right = Math.max(a[0], b[0]);
        rect.top = Math.max(a[1], b[1]);
        rect.bottom = Math.min(a[1], b[1]);
        // The screen is centred on the origin. With a width of 1080, left and right are clamped to
        // -540 and 540. Without a screen size, no clamping happens.
        if (mScreenSize != null) {
            final float halfWidth = mScreenSize.width / 2f;
            final float halfHeight = mScreenSize.height / 2f;
            rect.left = Math.max(rect.left, -halfWidth);
            rect.right = Math.min(rect.right, halfWidth);
            rect.top = Math.min(rect.top, halfHeight);
            rect.bottom = Math.max(rect.bottom, -halfHeight);
        }
        mRectangle.setRect(mWorldRect);
    }

    /**
     * Only x and y of the product are used; no division by w is done.
     */
    private float[] mapPoint(float x, float y) {
        final float[] in = {x, y, 0f, 1f};
        final float[] out = new float[4];
        Matrix.multiplyMV(out, 0, mFaceMatrix, 0, in, 0);
        return out;
    }

    /**
     * @return the box in GL world coordinates
     */
    @Override
    public synchronized RectWrapper getRect() {
        // A copy is returned so callers cannot change the box that is drawn.
        return new RectWrapper(new RectF(mWorldRect.mRectF));
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The rectangle is what actually draws, so its alpha must track this texture's alpha.
        mRectangle.setAlpha(alpha);
    }

    @Override
    public void loadTexture() {
        mRectangle.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mRectangle.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        // Only the rectangle is drawn; this texture adds nothing of its own.
        mRectangle.draw(view, proj);
    }

    @Override
    public String toString() {
        return super.toString() + ", face:" + mFace + ", world:" + mWorldRect + ", facing:"
                + mFacing + ", mirror:" + mMirror;
    }
}
