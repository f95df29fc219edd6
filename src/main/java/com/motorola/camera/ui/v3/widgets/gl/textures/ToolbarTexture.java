/*
 * Draws a header bar built from a background frame, a back-arrow icon and a title text, all drawn
 * under this texture's model matrix. The constructor creates the three children and reads the
 * surface density and layout direction. setViewSize stores the view size and runs layout, which
 * sizes the background and places the arrow and title near the leading edge, mirrored for
 * right-to-left. loadTexture loads the children and runs layout again, so a view size must be set
 * before loadTexture or layout dereferences null. Touches go only to the back arrow.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class ToolbarTexture extends Texture {

    public static final float HEADER_HEIGHT = 64.0f; // dp
    public static final float TOUCH_SLOP = 8.0f; // dp

    private static final float ICON_MARGIN = 24.0f; // dp
    private static final float HEADER_FONT_SIZE = 20.0f; // sp
    private static final float TITLE_MARGIN = 100.0f; // dp

    private float mDensity;
    private PreviewSize mViewSize;
    private FrameTexture mBackgroundTexture;
    private ResourceTexture mBackArrowTexture;
    private TextTexture mTitleTexture;
    private boolean mIsRTL = false;

    public ToolbarTexture(iRenderer renderer, String title, int textColor, int backgroundColor) {
        super(renderer);
        mBackgroundTexture = new FrameTexture(mRenderer, backgroundColor, true);
        mBackArrowTexture  = new ResourceTexture(mRenderer, 25);
        mTitleTexture      = new TextTexture(mRenderer, title, HEADER_FONT_SIZE, textColor, 0);
        Matrix.setIdentityM(mMMatrix, 0);
        mDensity = mRenderer.getSurfaceDensity();
        // The slop is converted from dp to pixels, e.g. 8 dp at density 3 becomes 24 px.
        mBackArrowTexture.setTouchSlop(TOUCH_SLOP * mDensity);
        mBackArrowTexture.setClickable(true);
        mIsRTL = CameraApp.getInstance().getResources()
                .getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        layout();
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return new PointF(mBackgroundTexture.getScaledWidth(), mBackgroundTexture.getScaledHeight());
    }

    private void layout() {
        // Half-extents are passed, e.g. a 1080 px wide view at density 3 gives 540 by 96, and the
        // offsets below are measured from the same ±540 half-width.
        mBackgroundTexture.setPostScale(mViewSize.width / 2, HEADER_HEIGHT * mDensity / 2, 1);

        // With width 1080 and density 3, the arrow sits at 540 - 72 = 468 and the title at 540 -
        // 300 = 240 in RTL, or at -468 and -240 otherwise; the 180° turn about Y flips the arrow
        // to point the other way.
        if (mIsRTL) {
            mBackArrowTexture.setPostTranslation(mViewSize.width / 2 - ICON_MARGIN * mDensity, 0, 0);
            mBackArrowTexture.setPostRotation(new Rotation(180,0,1,0));
            mTitleTexture.setPostTranslation(mViewSize.width / 2 - TITLE_MARGIN * mDensity, 0, 0);
        } else {
            mBackArrowTexture.setPostTranslation(-mViewSize.width / 2 + ICON_MARGIN * mDensity, 0, 0);
            mBackArrowTexture.setPostRotation(new Rotation(0,0,1,0));
            mTitleTexture.setPostTranslation(-mViewSize.width / 2 + TITLE_MARGIN * mDensity, 0, 0);
        }

    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackgroundTexture.setAlpha(alpha);
        mBackArrowTexture.setAlpha(alpha);
        mTitleTexture.setAlpha(alpha);
    }

    @Override
    public synchronized void loadTexture() {
        mBackgroundTexture.loadTexture();
        mBackArrowTexture.loadTexture();
        mTitleTexture.loadTexture();
        layout();
    }

    @Override
    protected void onDraw(float[] pvmMatrix, float[] stMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, pvmMatrix);
        // Background is drawn first so the arrow and title appear on top of it.
        mBackgroundTexture.draw(mMvpMatrix, stMatrix);
        mBackArrowTexture.draw(mMvpMatrix, stMatrix);
        mTitleTexture.draw(mMvpMatrix, stMatrix);
    }

    @Override
    public synchronized void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mBackArrowTexture.unloadTexture();
        mTitleTexture.unloadTexture();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The event is mapped into this toolbar's local coordinates so the arrow's hit test
        // matches where it is drawn.
        return mBackArrowTexture.onUiEvent(undoMotionEventTransforms(event));
    }

}
