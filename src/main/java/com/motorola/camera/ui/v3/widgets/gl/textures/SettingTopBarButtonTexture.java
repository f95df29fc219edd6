/*
 * Draws a selectable top-bar setting icon and marks the selection with a coloured circle that
 * grows or shrinks behind it. setViewSize must come before loadTexture, which creates the show and
 * shrink runnables and sets the circle's maximum size. setSelected posts those runnables to the GL
 * thread, where they animate the circle's scale through the shared AnimationTracker. onDraw draws
 * the clipped circle only while it is animating or selected, then draws the icon on top. Taps are
 * forwarded, together with the token given at construction, to a hook that subclasses can
 * override.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class SettingTopBarButtonTexture extends Texture {

    /**
     * This value is read once when the class is initialised, so the CameraApp instance must
     * already exist at that point.
     */
    private static final int SELECTED_COLOR = CameraApp.getInstance().getColor(
            R.color.topbar_button_active_color);

    private static final long ROTATE_ANIM_DURATION = 300L;

    /**
     * This is the tracker id for the circle. The icon rotation uses id 0, so cancelling one
     * animation leaves the other running.
     */
    private static final int CIRCLE_ANIMATION_NUM = 1;
    private static final long CIRCLE_GROW_ANIMATION_LENGTH = 150;
    /**
     * The full circle size is 0.75 of the view height, so a height of 96 gives 72.
     */
    private static final float HEIGHT_TO_RADIUS_RATIO = .75F;

    /** Region which the element covers in display. */
    private PreviewSize mViewSize;

    private ResourceTexture mIcon;
    private int mBgColor = 0;

    private CircleTexture mBackgroundCircleTexture;

    private int mToken;

    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private boolean mLoaded;
    private iGlComponent mSettingBar;

    private boolean mIsSelected;

    private float mMaxCircleSize;
    /**
     * This holds the current circle scale. applyValue keeps it updated, so the next animation
     * starts from wherever the last one stopped.
     */
    private float mCircleSize;

    private ShowHideCircleRunnable mShowCircleRunnable;
    private ShowHideCircleRunnable mShrinkCircleRunnable;

    private boolean mIsAnimating;

    private Rect mCutRect;

    private PointF mCenterPoint;

    /**
     * Runs on the GL thread and replaces any running circle animation with one that scales the
     * circle from mCircleSize to mMaxCircleSize when showing, or to zero when hiding.
     */
    private class ShowHideCircleRunnable implements Runnable {
        private final boolean mIsShow;
        private boolean mDidFinish = true;

        public ShowHideCircleRunnable(boolean isShow) {
            mIsShow = isShow;
        }

        @Override
        public void run() {
            // The runnable does nothing before loadTexture or after unloadTexture.
            if (!mLoaded) {
                return;
            }

            // Only one circle animation runs at a time. If a half-finished grow is replaced by a
            // shrink, the shrink starts from the current size.
            mAnimationTracker.cancelAnimation(CIRCLE_ANIMATION_NUM);

            float initialSize;
            float endSize;

            if (mIsShow) {
                initialSize = mCircleSize;
                endSize = mMaxCircleSize;
            } else {
                initialSize = mCircleSize;
                endSize = 0.0F;
            }

            GeneralAnimation rotateAnim = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mIsAnimating = true;
                            mBackgroundCircleTexture.setVisibility(true);

                            // Continuous rendering keeps frames coming while the scale changes.
                            // onAnimationEnd switches back to rendering only when dirty.
                            mRenderer.requestRenderContinuesly(mSettingBar);
                        }

                        @Override
                        public void onAnimationEnd(Animation finishedAnimation) {
                            mBackgroundCircleTexture.setVisibility(mIsShow);
                            if (!mIsShow) {
                                // If we're hiding the texture, set the scale
                                // back
                                // down to 0
                                mBackgroundCircleTexture.setPreScale(0.0f, 0.0f, 1.0f);
                            }
                            mIsAnimating = false;

                            mRenderer.requestRenderWhenDirty(mSettingBar);
                        }

                        @Override
                        public void onAnimationCancel(Animation animation) {
                            // A cancelled animation hides the circle but leaves mCircleSize at its
                            // last applied value.
                            mBackgroundCircleTexture.setVisibility(false);
                            mDidFinish = false;
                        }

                        @Override
                        public void applyValue(Animation targetAnimation, float newValue) {
                            mBackgroundCircleTexture.setPreScale(newValue, newValue, 1.0f);
                            mCircleSize = newValue;
                        }
                    },
                    CIRCLE_GROW_ANIMATION_LENGTH, initialSize, endSize,
                    Animation.RepeatMode.RESTART, 0);

            // Growth speeds up towards full size, and shrinking slows down towards zero.
            if (mIsShow) {
                rotateAnim.setInterpolator(new AccelerateInterpolator());
            } else {
                rotateAnim.setInterpolator(new DecelerateInterpolator());
            }

            rotateAnim.startAnimation(mBackgroundCircleTexture, mDisplayOrientation);
            mAnimationTracker.addAnimation(rotateAnim, CIRCLE_ANIMATION_NUM);
        }
    }

    public SettingTopBarButtonTexture(iRenderer renderer, int token, iGlComponent settingBar) {
        super(renderer);

        mSettingBar = settingBar;
        mIcon = new ResourceTexture(renderer);
        // The circle is given the selected colour in all four colour entries.
        mBackgroundCircleTexture = new CircleTexture(renderer, new int[] {
                SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR
        }, false);
        // The centre starts at the origin, so getAbsoluteRect has a point to use before
        // setCenterPoint is called.
        mCenterPoint = new PointF();

        mToken = token;
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public void loadTexture() {
        // Without a view size, nothing is loaded and mLoaded stays false, so setIcon, setAlpha and
        // both runnables ignore calls.
        if (mViewSize == null) {
            return;
        }

        mIsAnimating = false;

        mShowCircleRunnable = new ShowHideCircleRunnable(true);
        mShrinkCircleRunnable = new ShowHideCircleRunnable(false);

        mIcon.loadTexture();
        mIcon.setVisibility(true);

        mBackgroundCircleTexture.loadTexture();
        mBackgroundCircleTexture.setVisibility(false);

        // The clip rectangle uses the centre point set so far. A later setCenterPoint needs
        // updatePoint before the rectangle follows it.
        mCutRect = getAbsoluteRect();
        mMaxCircleSize = mViewSize.height * HEIGHT_TO_RADIUS_RATIO;
        setClickable(true);

        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mBackgroundCircleTexture.unloadTexture();
        mIcon.unloadTexture();
        mLoaded = false;
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
    }

    @Override
    protected void onDraw(float[] view, float[] vp) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view);

        // The background circle is drawn only while it animates or the button is selected
        if (mIsAnimating || mIsSelected) {
            mAnimationTracker.animationUpdate(view);

            // The scissor box has its lower-left corner at mCenterPoint and the size of mCutRect,
            // so circle pixels outside it are not drawn. The test is disabled again before the
            // icon is drawn.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor((int) mCenterPoint.x, (int) mCenterPoint.y, mCutRect.width(),
                    mCutRect.height());
            mBackgroundCircleTexture.draw(mMvpMatrix, vp);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }

        mIcon.draw(mMvpMatrix, vp);
    }

    @Override
    public PointF getLayoutSize() {
        // The layout size is the icon's source size.
        Point size = mIcon.getSourceSize();
        return new PointF(size.x, size.y);
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = this.getLayoutSize();
        // The rectangle is centred on the origin with its top at positive y, so a 48x48 icon gives
        // (-24, 24, 24, -24).
        return new RectWrapper(size.x / -2F, size.y / 2F, size.x / 2F, size.y / -2F);
    }

    private void rotate() {

        final float pre = mIcon.getPreRotation().mRot;

        float start, end;
        // The turn is normalised into (-180, 180] so the icon rotates the shorter way. For
        // example, pre 0 with orientation 270 gives -90, so end is -90. Pre 270 with orientation 0
        // gives -270, which becomes 90, so end is 360.
        float angle = mDisplayOrientation - pre;

        if (!(angle >= 0)) {
            angle += 360;
        }

        if (angle > 180) {
            angle = angle - 360;
        }
        start = pre;
        end = start + angle;

        RotateAnimation rotateAnim = new RotateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderWhenDirty(mSettingBar);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final angle is set explicitly, so the icon keeps exactly the end rotation
                // once the animation stops.
                mIcon.setPreRotation(end, 0.0f, 0.0f, 1.0f);
                mRenderer.requestRenderWhenDirty(mSettingBar);
            }

        }, ROTATE_ANIM_DURATION, start, end, Animation.RepeatMode.RESTART, 0);

        rotateAnim.startAnimation(mIcon, mDisplayOrientation);
        mAnimationTracker.addAnimation(rotateAnim, 0);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha is ignored until the texture is loaded. After that it is applied both to this
        // texture and to the icon.
        if (!mLoaded) {
            return;
        }
        super.setAlpha(alpha);
        mIcon.setAlpha(alpha);
    }

    @Override
    protected void onSingleTap(PointF locationInView, long msTouch, long msTimeout) {
        // The token from construction is passed to the overload below, which does nothing unless a
        // subclass overrides it.
        onSingleTap(locationInView, mToken);
    }

    protected void onSingleTap(PointF locationInView, int token) {
    }

    public void setIcon(int iconId) {
        // Calls made before loadTexture are dropped and are not applied once it loads.
        if (!mLoaded) {
            return;
        }
        mIcon.setResource(iconId);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The event is mapped into this texture's local space. The copy is recycled after the
        // touch behaviour handles it, and the caller's original event is left untouched.
        MotionEvent undoneTouchEvent = undoMotionEventTransforms(event);

        boolean result = mTouchBehavior.onTouch(undoneTouchEvent);
        undoneTouchEvent.recycle();
        return result;
    }

    private Rect getAbsoluteRect() {

        // The rectangle is a square with a side equal to the view height, centred on mCenterPoint,
        // with the half side truncated. A height of 96 and a centre of (200, 50) give (152, 2,
        // 248, 98).
        final int avg = (int) (mViewSize.height / 2F);
        return new Rect((int) mCenterPoint.x - avg, (int) mCenterPoint.y - avg,
                (int) mCenterPoint.x + avg, (int) mCenterPoint.y + avg);
    }

    public void setSelected(boolean isSelected) {

        // Selecting always posts the grow runnable, even when the button is already selected.
        // Deselecting posts the shrink only if the button was selected.
        if (isSelected) {
            mRenderer.runOnGlThread(mShowCircleRunnable);
        } else {
            if (mIsSelected) {
                mRenderer.runOnGlThread(mShrinkCircleRunnable);
            }
        }

        // The flag changes immediately on the calling thread, while the animation starts later on
        // the GL thread. onDraw can therefore see the selection before the circle starts growing.
        mIsSelected = isSelected;
    }

    public void clearSelected() {
        // This drops the selection at once, without a shrink animation.
        mIsAnimating = false;
        mIsSelected = false;
        mAnimationTracker.cancelAnimation(CIRCLE_ANIMATION_NUM);
        mBackgroundCircleTexture.setVisibility(false);
    }

    public void setCenterPoint(float x, float y) {
        // This replaces the point without changing mCutRect. Call updatePoint afterwards to move
        // the clip region.
        mCenterPoint = new PointF(x, y);
    }

    public void updatePoint() {
        mCutRect = getAbsoluteRect();
    }

}
