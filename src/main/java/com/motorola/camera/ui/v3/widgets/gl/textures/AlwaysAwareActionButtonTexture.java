/*
 * Draws a clickable button made of a background frame with a resource icon on top, both sized from
 * a view size that must be set before loading. Touch down tints the background with the pressed
 * color and touch up sets it back to transparent. Each of these changes, and each alpha change,
 * notifies an optional observer so the owner can redraw. A single tap calls onClick, an empty hook
 * for subclasses. Motion events are passed through undoMotionEventTransforms before the base class
 * handles them.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class AlwaysAwareActionButtonTexture extends Texture {
    public static final int PRESSED_COLOR = CameraApp.getInstance().getColor(R.color.always_aware_pressed);
    private PreviewSize mViewSize;
    private static final String TAG = AlwaysAwareActionButtonTexture.class.getSimpleName();
    /**
     * Starts fully transparent so only the icon shows until pressed; setPressed swaps all four
     * colors at once.
     */
    private FrameTexture mBackground = new FrameTexture(mRenderer, new int[] { Color.TRANSPARENT,Color.TRANSPARENT,
            Color.TRANSPARENT,Color.TRANSPARENT }, false);
    private ResourceTexture mIcon;
    private ListAdapter.DataSetObserver mObserver;

    public AlwaysAwareActionButtonTexture(iRenderer renderer, int respackId) {
        super(renderer);
        mIcon = new ResourceTexture(mRenderer, respackId);
        mViewSize = new PreviewSize();
    }

    @Override
    public void loadTexture() {
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        mBackground.loadTexture();
        // Scales the frame by half the view width and height, the same half-extents getRect uses;
        // a 200x100 view gives 100 by 50.
        mBackground.setPostScale(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 1.0f);
        mBackground.setVisibility(true);
        mBackground.setPostTranslation(0.0f, 0.0f, 0.0f);

        mIcon.loadTexture();
        mIcon.setVisibility(true);
        // The icon copies the background's translation, here zero, so it stays centered on the
        // frame.
        mIcon.setPostTranslation(mBackground.getPostTranslation());
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mIcon.unloadTexture();
        // Resets to a fresh PreviewSize rather than null, so the check in loadTexture still
        // passes; call setViewSize again before reloading to restore the size.
        mViewSize = new PreviewSize();
    }

    @Override
    protected void onDraw(float[] mvpMatrix, float[] stMatrix) {
        // Combines this button's model matrix with the incoming matrix so both children draw in
        // its transform; the background is drawn first so the icon lands on top.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);

        mBackground.draw(mMvpMatrix, stMatrix);
        mIcon.draw(mMvpMatrix, stMatrix);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float width = getLayoutSize().x / 2.0f;
        float height = getLayoutSize().y / 2.0f;
        // The box is centered on the origin; a 200x100 view gives left -100, top 50, right 100,
        // bottom -50.
        RectWrapper bbox = new RectWrapper(-width, height, width, -height);
        return bbox;
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    public void setObserver(ListAdapter.DataSetObserver observer){
        mObserver = observer;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Hidden buttons report the event as unhandled and never change their pressed state.
        if (!isVisible())
            return false;

        // The copy is in the button's local space and is recycled once the base class has finished
        // with it.
        MotionEvent copy = undoMotionEventTransforms(event);
        boolean handled = super.onUiEvent(copy);
        copy.recycle();
        return handled;
    }

    @Override
    protected void onTouchDown(PointF xyNorm, long eventTimeMillis) {
        setPressed(true);
    }

    @Override
    protected void onTouchUp(PointF xyNorm, long eventTimeMillis, long pressDuration) {
        setPressed(false);
    }

    public void setPressed(boolean pressed) {
        if (pressed) {
            mBackground.setColors(new int[] { PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR });
        } else {
            mBackground.setColors(new int[] { Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT,
                    Color.TRANSPARENT });
        }
        // Without an observer the color still changes, but no one is told to redraw.
        if (mObserver != null)
            mObserver.onDirty();
    }

    @Override
    protected void onSingleTap(PointF xyNorm, long eventTimeMillis, long pressDuration) {
        onClick();
    }

    public void onClick(){
        // hook for subclasses
    }

    public void setResource(int textureId) {
        mIcon.setResource(textureId);
    }

    @Override
    public synchronized void setAlpha(float a) {
        super.setAlpha(a);
        mBackground.setAlpha(a);
        mIcon.setAlpha(a);
        if (mObserver != null)
            mObserver.onDirty();
    }
}
