/*
 * Draws a focus and exposure ring as a GL texture and turns touches into ring positions. Each
 * touch or drag builds a rectangle the size of the ring's layout, centred on the touch. It is
 * clamped against the boundary from a weakly held RoiCallback and then reported back through that
 * callback. The ring and a lock icon are two child ResourceTextures drawn with this texture's
 * model matrix. The ring's resource follows the active, lens-moving and in-focus flags. Scale,
 * rotation and show/hide animations sit in one AnimationTracker under fixed slot indexes, and each
 * one switches the renderer to continuous rendering while it runs.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.trig.TrigHelper;

import java.lang.ref.WeakReference;

public class RoiTexture extends Texture {
    private static final String TAG = RoiTexture.class.getSimpleName();
    /**
     * Passed to mTouchBehavior in loadTexture.
     */
    private static final int LONG_PRESS_TIMEOUT = 1000; // milliseconds.

    private boolean mLocked;
    private boolean mRoiActive;
    private boolean mLongPress;
    private boolean mActiveDrag;
    private boolean mLensMoving;
    private boolean mInFocus;

    // Animations
    private static final int ROTATE_ANIM_IDX = 0;
    /**
     * Slot indexes in mAnimationTracker. The show and scale animations cancel their own slot
     * before adding a new animation, so a restart replaces the one that is running. The rotation
     * animation is added without cancelling first.
     */
    private static final int SHOW_ANIM_IDX = 2;
    private static final int FOCUSUI_SCALE_ANIM_IDX = 3;
    private static final long ROTATE_ANIM_DURATION = 300; // milliseconds
    private static final long ENABLE_ANIM_DURATION = 200; // milliseconds
    /**
     * The scale pop lasts as long as the show/hide fade.
     */
    private static final long SCALE_ANIM_DURATION = ENABLE_ANIM_DURATION; // milliseconds
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private iGlComponent mGlComponent;

    /**
     * Held weakly, so every use calls get() and skips the call when it returns null.
     */
    private WeakReference<RoiCallback> mRoiCallback = new WeakReference<RoiCallback>(null);
    protected ResourceTexture mRoiTex;
    protected ResourceTexture mLockTex;
    protected PreviewSize mViewSize;
    /**
     * Same coordinate space as the touch points. It is built with top above bottom (y grows
     * upward), and limitRectToBoundary's vertical checks depend on that.
     */
    protected RectWrapper mRectRoi;

    public RoiTexture(iRenderer renderer, RoiCallback callback, iGlComponent glComponent) {
        super(renderer);
        mRoiCallback = new WeakReference<RoiCallback>(callback);
        mGlComponent = glComponent;
        // Both children are only created here. Their GL resources are loaded in loadTexture.
        mRoiTex = new ResourceTexture(mRenderer, 16);
        mLockTex = new ResourceTexture(mRenderer, 45);
    }

    @Override
    protected void onChangePosition(PointF point) {
        // Centres a layout-sized rectangle on the touch. For example, point (100,200) with a
        // layout of 80x60 gives left 60, top 230, right 140, bottom 170. It is then clamped,
        // becomes the ROI, and the scale pop replays.
        PointF layoutSize = getLayoutSize();
        float halfWidth = layoutSize.x / 2f;
        float halfHeight = layoutSize.y / 2f;
        RectWrapper focusRect = new RectWrapper(
                point.x - halfWidth,
                point.y + halfHeight,
                point.x + halfWidth,
                point.y - halfHeight);
        limitRectToBoundary(focusRect);
        setRoiRect(focusRect);
        applyScaleAnimation();
    }

    @Override
    protected void onTouchDown(PointF point, long downTime){
        RoiCallback callback = mRoiCallback.get();
        if (callback != null) {
            callback.onDown();
        }
    }

    @Override
    protected void onSingleTap(PointF point, long time, long downTime) {
        // A drag in progress suppresses taps, so the gesture is not reported both as a drag and as
        // a tap.
        if (mActiveDrag) {
            return;
        }
        RoiCallback callback = mRoiCallback.get();
        if (callback != null) {
            callback.onSingleTap(point);
        }
    }

    @Override
    protected void onLongPress(boolean started, PointF point, long time, long downTime) {
        if (mActiveDrag) {
            return;
        }
        // Kept so isLongPress reports whether a long press is still held.
        mLongPress = started;
        RoiCallback callback = mRoiCallback.get();
        if (callback != null) {
            callback.onLongPress(started, point);
        }
    }

    @Override
    protected void onDrag(boolean started, PointF origin, PointF position, Vector3F from,
        long time, long downTime) {
        // With tap-anywhere off, a drag is ignored unless the ROI is already active.
        if (!CameraApp.getInstance().getSettings().getTapAnywhereSetting().isTapAnywhere() &&
                !mRoiActive) {
            return;
        }
        // The first drag makes the ROI active.
        if (started && !mActiveDrag && !mRoiActive) {
            setRoiActive(true);
        }
        RectWrapper focusRect = null;
        // Only the start event re-centres the ring, on the 3D point from. Later events report the
        // ring's current centre, which getRect derives from the post translation.
        if (started) {
            PointF layoutSize = getLayoutSize();
            float halfWidth = layoutSize.x / 2f;
            float halfHeight = layoutSize.y / 2f;

            focusRect = new RectWrapper(
                    from.x - halfWidth,
                    from.y + halfHeight,
                    from.x + halfWidth,
                    from.y - halfHeight
            );
            limitRectToBoundary(focusRect);
            setRoiRect(focusRect);
            mActiveDrag = true;
        } else {
            focusRect = getRect();
        }

        // started is true at the beginning and false afterwards. After a begin, one non-start
        // event is reported, and because mActiveDrag then becomes false, any further non-start
        // events are dropped.
        if (started || mActiveDrag) {
            RoiCallback callback = mRoiCallback.get();
            if (callback != null) {
                callback.onDrag(started, new Vector3F(focusRect.centerX(), focusRect.centerY(), 0));
            }

            mActiveDrag = started;
        }
    }

    /**
     * Moves the rectangle so its centre lies inside the boundary. For example, with boundary left
     * 0 and a rect 80 wide whose left is -70 (centre -30), left becomes -40 and the centre becomes
     * 0. The vertical checks do the same for top and bottom, assuming top is larger than bottom.
     * Without a callback or boundary the rect is left unchanged.
     */
    private void limitRectToBoundary (RectWrapper roiRect) {
        RoiCallback callback = mRoiCallback.get();
        if (null == callback) {
            return;
        }

        RectWrapper boundaryRect = callback.getTouchBoundaryRect();
        if (null == boundaryRect) {
            return;
        }

        float left = roiRect.mRectF.left;
        float top = roiRect.mRectF.top;

        if (boundaryRect.mRectF.left - roiRect.width() / 2 > roiRect.mRectF.left) {
            left = boundaryRect.mRectF.left - roiRect.width() / 2;
        } else if (boundaryRect.mRectF.right + roiRect.width() / 2 < roiRect.mRectF.right) {
            left = boundaryRect.mRectF.right - roiRect.width() / 2;
        }

        if (boundaryRect.mRectF.top + roiRect.height() / 2 < roiRect.mRectF.top) {
            top = boundaryRect.mRectF.top + roiRect.height() / 2;
        } else if (boundaryRect.mRectF.bottom - roiRect.height() / 2 > roiRect.mRectF.bottom) {
            top = boundaryRect.mRectF.bottom + roiRect.height() / 2;
        }

        roiRect.offsetTo(left, top);
    }

    /**
     * Synchronized with getRoiRect. It moves the texture to the rectangle's centre and reports
     * that centre with z set to 0.
     */
    synchronized public void setRoiRect(RectWrapper rect) {
        mRectRoi = rect;
        setPostTranslation(mRectRoi.centerX(), mRectRoi.centerY(), 0);
        RoiCallback callback = mRoiCallback.get();
        if (callback != null) {
            callback.onRoiUpdate(new Vector3F(rect.centerX(), rect.centerY(), 0));
        }
    }

    synchronized public RectWrapper getRoiRect() {
        return mRectRoi;
    }

    @Override
    public void loadTexture() {
        mRoiTex.loadTexture();
        mLockTex.loadTexture();

        mLockTex.setVisibility(false);
        // Places the lock at half the layout width from the ring's centre, at angle 225 as
        // computed by TrigHelper. The lock starts hidden until setFocusExposeLocked shows it.
        PointF position = TrigHelper.getPosition(new PointF(0.0f,0.0f),
                getLayoutSize().x / 2.0f, 225);
        mLockTex.setPostTranslation(position.x, position.y, 0);

        // Turns on the drag, tap and long-press gestures that the on* handlers above receive.
        setDraggable(true);
        setClickable(true);
        setLongClickable(true);

        mTouchBehavior.setLongPressTimeout(LONG_PRESS_TIMEOUT);

        // Resets the focus flags. The ring's resource is only re-chosen when setLensMoving or
        // setLensInFocus calls setResources.
        mLensMoving = false;
        mInFocus = false;
    }

    @Override
    public void unloadTexture() {
        if (mRoiTex != null) {
            mRoiTex.unloadTexture();
        }
        if (mLockTex != null) {
            mLockTex.unloadTexture();
        }
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Steps every tracked animation once per frame, before onDraw uses the model matrix.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    /**
     * With a callback, the ROI ring is scissored to the boundary size in window coordinates
     * (origin bottom-left). For HD widescreen and equirectangular previews the scissor extends one
     * ROI height lower. The lock icon is drawn outside the scissor. Without a callback or boundary the ring is
     * drawn unclipped and the lock is not drawn.
     */
    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Both children are drawn with this combined matrix, so they move and rotate with the
        // ring.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        int bottomInset = 0;
        RoiCallback callback = mRoiCallback.get();
        RectWrapper rectBoundary = callback != null ? callback.getTouchBoundaryRect() : null;
        if (rectBoundary != null) {
            Rect screenUsage = CameraApp.getInstance().getTouchKeepOut();
            PreviewSize curPvSize = CameraApp.getInstance().getSettings()
                    .getPreviewSizeSetting().getValue();
            if (PreviewSize.isAspectRatio(curPvSize, PreviewSize.AspectRatio.HD_WIDESCREEN) ||
                    PreviewSize.isAspectRatio(curPvSize, PreviewSize.AspectRatio.EQUIRECTANGULAR)) {
                bottomInset = (int)mRoiTex.getScaledHeight();
            }

            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // The scissor box starts at x 0 and at a bottom edge of the keep-out height minus the
            // inset. Its height grows by that inset, so the box reaches lower by one ring height.
            GLES20.glScissor(0, screenUsage.height() - bottomInset, (int) rectBoundary.mRectF.width(),
                    (int) rectBoundary.height() + bottomInset);
            mRoiTex.draw(mMvpMatrix, projectionMatrix);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            // Re-places the lock from the current layout size while its translation is still
            // exactly zero.
            if (mLockTex.getPostTranslation().length() == 0.0f) {
                PointF position = TrigHelper.getPosition(new PointF(0.0f,0.0f),
                        getLayoutSize().x / 2.0f, 225);
                mLockTex.setPostTranslation(position.x, position.y, 0);
            }
            mLockTex.draw(mMvpMatrix, projectionMatrix);
        } else {
            mRoiTex.draw(mMvpMatrix, projectionMatrix);
        }
    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {
        // No Op
    }

    @Override
    public RectWrapper getRect() {
        // When the pre-rotation is anything other than 0 or 180, the layout width and height are
        // swapped. For example, an 80x60 layout at 90 degrees gives a rect 60 wide and 80 tall
        // around the post translation.
        Vector3F postTranslation = getPostTranslation();
        Rotation preRotation = getPreRotation();
        PointF layoutSize = mRoiTex.getLayoutSize();
        float halfWidth = ((preRotation.mRot == 0 || preRotation.mRot == 180) ? layoutSize.x : layoutSize.y) / 2;
        float halfHeight = ((preRotation.mRot == 0 || preRotation.mRot == 180) ? layoutSize.y : layoutSize.x) / 2;

        return new RectWrapper(
                postTranslation.x - halfWidth,
                postTranslation.y + halfHeight,
                postTranslation.x + halfWidth,
                postTranslation.y - halfHeight
        );
    }

    @Override
    public PointF getLayoutSize() {
        return mRoiTex.getLayoutSize();
    }

    /**
     * Passing alpha to both children lets the show/hide animation fade the ring and the lock
     * together.
     */
    @Override
    synchronized public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mRoiTex.setAlpha(alpha);
        mLockTex.setAlpha(alpha);
    }

    /**
     * Update the view size.
     */
    public void updateScreenSize(PreviewSize position) {
        mViewSize = position;
    }

    /**
     * Positions passed to onDrag and onRoiUpdate are ring centres with z set to 0. A null
     * getTouchBoundaryRect turns off clamping and scissoring and stops the lock from being drawn.
     */
    public interface RoiCallback {
        void onDown();

        void onDrag(boolean started, Vector3F position);

        void onRoiUpdate(Vector3F position);

        void onSingleTap(PointF point);

        void onLongPress(boolean started, PointF point);

        RectWrapper getTouchBoundaryRect();
    }

    @Override
    public void cancelTouch() {
        mLocked = false;
        super.cancelTouch();
    }

    public boolean isLongPress() {
        return mLongPress;
    }

    public boolean isRoiActive() {
        return mRoiActive;
    }

    public void setLensMoving(boolean moving) {
        mLensMoving = moving;
        setResources();
    }

    public void setLensInFocus(boolean inFocus) {
        if (Util.DEBUG) {
            Log.d(TAG, "setLensInFocus: " + inFocus);
        }
        mInFocus = inFocus;
        setResources();
    }

    public void setRoiActive(boolean roiActive) {
        mRoiActive = roiActive;
    }

    /**
     * Chooses one of four ring resources. Whether the ROI is active picks the pair, and within it
     * a moving or unfocused lens picks the first resource and a settled, in-focus lens picks the
     * second.
     */
    private void setResources() {
        if (mRoiActive) {
            mRoiTex.setResource(mLensMoving || !mInFocus
                    ? 14
                    : 15);
        } else {
            mRoiTex.setResource(mLensMoving || !mInFocus
                    ? 16
                    : 17);
        }
    }

    public void setFocusExposeLocked(boolean locked) {
        mLocked = locked;
        // onDraw only draws the lock when a boundary rect exists, so visibility alone may not show
        // it.
        mLockTex.setVisibility(mLocked);
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void applyScaleAnimation() {
        // Replaces any running pop with a scale from 0.5 to 1.0.
        mAnimationTracker.cancelAnimation(FOCUSUI_SCALE_ANIM_IDX);
        ScaleAnimation scaleAnim = new ScaleAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mGlComponent);
            }
        }, SCALE_ANIM_DURATION, 0.5f, 1.0f, Animation.RepeatMode.RESTART, 0);
        scaleAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(scaleAnim, FOCUSUI_SCALE_ANIM_IDX);
    }

    public void applyRotationAnimation() {
        Rotation rot = getPreRotation();

        float curOrientation = rot.mRot;
        // Takes the shorter turn. For example, from 270 to display 0 the diff is -270, which
        // becomes 90, so the target is 360. From 0 to display 270 the diff is 270, which becomes
        // -90. The end callback then sets the pre-rotation to mDisplayOrientation exactly.
        float diff = mDisplayOrientation - curOrientation;

        if (diff < 0) {
            // convert to positive range
            diff += 360;
        }
        // rotate the shorter way round
        float newOrientation = curOrientation + (diff > 180 ? diff - 360 : diff);

        RotateAnimation rotAnim = new RotateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mGlComponent);
                setPreRotation(mDisplayOrientation, 0,0,1);
            }
        }, ROTATE_ANIM_DURATION, curOrientation, newOrientation, Animation.RepeatMode.RESTART, 0);
        rotAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(rotAnim, ROTATE_ANIM_IDX);
    }

    public void animateShowFocus(boolean visible) {
        if (Util.DEBUG) Log.d(TAG, "animateShowFocus:" + visible);
        // Fades from the current alpha to 1 or 0. If it is cancelled, alpha goes back to 1, so a
        // cancelled hide leaves the ring fully visible.
        mAnimationTracker.cancelAnimation(SHOW_ANIM_IDX);
        GeneralAnimation showAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mGlComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                setAlpha(value);
            }

            @Override
            public void onAnimationCancel(Animation animation) {
                setAlpha(1.0f);
            }
        }, ENABLE_ANIM_DURATION, this.getAlpha(), visible ? 1.0f : 0.0f, Animation.RepeatMode.REVERSE, 0);
        showAnim.setInterpolator(new DecelerateInterpolator());
        showAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(showAnim, SHOW_ANIM_IDX);
    }

    public void cancelShowFocus() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelShowFocus");
        }
        mAnimationTracker.cancelAnimation(SHOW_ANIM_IDX);
    }

    public void cancelAnimation() {
        // Clears every slot, the rotation slot included.
        mAnimationTracker.clearAnimations();
    }

    public void tapFocusInPreviewArea(PointF position) {
        // A null position is only logged, and only in debug builds.
        if (position != null) {
            mTouchBehavior.tapFocusInPreviewArea(position);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Focus Frame position is error && location or mRoiTouchBehavior");
            }
        }
    }
}
