/*
 * Draws a horizontal bar of setting buttons in OpenGL, with up to six button slots, of which only
 * the first mCurrentSize are drawn, laid out, rotated and given touches. Callers must call
 * setViewSize before loadTexture. setIcons and setLabels only store their values until the bar is
 * loaded, and loadTexture then applies the stored icons. Orientation changes start a rotation
 * animation on each active button and then lay the buttons out again. Touches are mapped into the
 * bar's local space and go to the first enabled button that takes them, which also moves a shared
 * touch-feedback texture onto that button.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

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
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class SettingTopBarTexture extends Texture {

    /**
     * Fixed slot count; every holder array and per-button width is sized from it, whatever
     * mCurrentSize is.
     */
    private static final int TEXTURE_BUTTON_MAX_NUMBER = 6;
    /**
     * Keyed by index: rotation animations use the button index (0 to 5), while the pulse uses
     * ANIM_PULSE_IDX, so the two never share a key.
     */
    protected AnimationTracker mAnimationTracker;
    private static final String TAG = SettingTopBarTexture.class.getSimpleName();

    private PreviewSize mViewSize;
    private TouchFeedbackTexture mTouchTex;
    private SettingHolder[] mSettings;
    /**
     * Number of active buttons; draw, touch, orientation and layout loops stop here, and setIcons
     * and setLabels need arrays of exactly this length.
     */
    private int mCurrentSize;
    /**
     * Set at the end of loadTexture and cleared by unloadTexture; it decides whether icons, label
     * alphas, rotations and placement are applied now or only stored.
     */
    private boolean mLoaded;
    private iGlComponent mSettingBar;

    /**
     * The four alpha levels setLabelPriv picks from, according to a label's flags.
     */
    private float mNotTransparent = 1f;
    private float mDarkSemitransparent = .6f;
    private float mLightSemitransparent = .3f;
    private float mTransparent = 0f;

    /**
     * Kept outside the 0 to 5 button range so it can't collide with a rotation animation key.
     */
    private static final int ANIM_PULSE_IDX = 10;

    /**
     * Given in density-independent units; each use multiplies it by the surface density to get
     * pixels.
     */
    public static final int BG_HEIGHT = 48;
    private static final long ROTATE_ANIM_DURATION = 300L;
    private static final int TOUCH_SLOP = 30;
    /**
     * Marks a slot with no sprite yet, so loadTexture skips setIcon and leaves it out of the
     * widest-icon measure.
     */
    private static final int UNSPECIFIED = -1;

    /**
     * A disabled label is fully transparent if invisible and 0.3 otherwise; an enabled label is
     * 0.6 if dark and fully opaque otherwise.
     */
    public static final class LabelHolder {
        public boolean mDisable;
        public boolean mInvisible = false;
        public boolean mDark = false;

        @Override
        public String toString() {
            return "LabelHolder{" + ", mDisable=" + mDisable + '}';
        }
    }

    /**
     * Per-slot state; mAlpha is the label-derived factor that setAlpha multiplies with the bar's
     * own alpha.
     */
    private static final class SettingHolder {
        boolean mDisable;
        SettingTopBarButtonTexture mSettingTex;
        int mSprite = UNSPECIFIED;
        float mAlpha = 1;
    }

    /**
     * Empty hook that subclasses override; each button's anonymous subclass calls it with that
     * button's index as id.
     */
    protected void onSingleTap(PointF point, int id) {

    }

    public SettingTopBarTexture(iRenderer renderer, iGlComponent settingBar, int currentSize) {
        super(renderer);
        mSettingBar = settingBar;
        mAnimationTracker = new AnimationTracker();
        mTouchTex = new TouchFeedbackTexture(mRenderer);
        mSettings = new SettingHolder[TEXTURE_BUTTON_MAX_NUMBER];
        // Each button gets one sixth of the surface width and the bar height in pixels, e.g. 1080
        // wide at density 3 gives 180 by 144.
        PreviewSize viewSize = new PreviewSize(mRenderer.getSurfaceSize().x
                /TEXTURE_BUTTON_MAX_NUMBER, (int)(BG_HEIGHT * mRenderer.getSurfaceDensity()));
        for (int i = 0; i < TEXTURE_BUTTON_MAX_NUMBER; ++i) {
            mSettings[i] = new SettingHolder();
            mSettings[i].mSettingTex = new SettingTopBarButtonTexture(mRenderer, i, mSettingBar) {
                @Override
                protected void onSingleTap(PointF point, int id) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "onSingleTap idx:" + id);
                    }
                    SettingTopBarTexture.this.onSingleTap(point, id);
                }
            };
            mSettings[i].mSettingTex.setViewSize(viewSize);
        }
        mCurrentSize = currentSize;
    }

    @Override
    public synchronized void loadTexture() {
        // Precondition: setViewSize must come first, including after each unloadTexture, which
        // clears the size.
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        mScaledSize.set(mViewSize.width, BG_HEIGHT * mRenderer.getSurfaceDensity());
        // Widest icon layout width among slots that have a sprite; it sizes the touch feedback.
        float max = 0;
        for (SettingHolder setting : mSettings) {
            setting.mSettingTex.loadTexture();
            // Sets the pre-rotation straight to the current orientation, so icons start upright
            // without animating.
            setting.mSettingTex.setPreRotation(mDisplayOrientation, 0, 0, 1);
            if (setting.mSprite != UNSPECIFIED) {
                setting.mSettingTex.setIcon(setting.mSprite);
                max = Math.max(max, setting.mSettingTex.getLayoutSize().x);
            }
            setting.mSettingTex.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
        }
        // Feedback is the widest icon plus 60 units, e.g. 120px at density 3 gives 300px, and as
        // tall as the bar.
        mTouchTex.setViewSize(new PreviewSize((int)(max + 60 * mRenderer.getSurfaceDensity()),
                (int)getLayoutSize().y));
        mTouchTex.setPreScale(1, 1, 1);
        mTouchTex.loadTexture();
        mTouchTex.setVisibility(true);
        mTouchTex.setInitialAlpha(0.6f);

        setClickable(true);

        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mTouchTex.unloadTexture();
        for (SettingHolder settings : mSettings) {
            settings.mSettingTex.unloadTexture();
        }

        // Forces a new setViewSize before the next loadTexture.
        mViewSize = null;
        mLoaded = false;
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix,
            float[] projectionMatrix){
        // Buttons draw with model times view, so their post-translations are relative to the bar.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        for (int i = 0; i < mCurrentSize; i++) {
            mSettings[i].mSettingTex.draw(mMvpMatrix, projectionMatrix);
        }
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        // The feedback texture is pre-drawn with the plain view matrix, and the animation tracker
        // steps every frame here.
        mTouchTex.onPreDraw(viewMatrix,projectionMatrix);
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    public RectWrapper getRect() {
        Vector3F pos = getPostTranslation();
        PointF size = getLayoutSize();
        // Arguments are left, top, right, bottom with y pointing up, so top is the centre plus
        // half the height.
        return new RectWrapper(pos.x - size.x / 2, pos.y + size.y / 2,
                pos.x + size.x / 2, pos.y - size.y / 2);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        // Before loading, only the base class records the orientation; loadTexture later applies
        // it without animation.
        if (!mLoaded) {
            return;
        }
        for (int i = 0; i < mCurrentSize; i++) {
            mSettings[i].mSettingTex.setDisplayOrientation(orientation);
            applyRotationAnimation(mSettings[i].mSettingTex, i);
        }
        updatePlacement();
    }

    /**
     * Chooses the shorter direction: current 270 to target 0 gives 360, a 90 degree turn; current
     * 0 to target 270 stays 270, which is over 180, so it becomes -90.
     */
    private void applyRotationAnimation(final SettingTopBarButtonTexture iconTexture, int idx) {
        Rotation rot;
        float currentDeg;
        float targetDeg;

        // Reads the rotation under the texture's lock; a null rotation means there is nothing to
        // animate from, so the button is skipped.
        synchronized (iconTexture) {
            rot = iconTexture.getPreRotation();
            if (rot == null) {
                return;
            }
            currentDeg = rot.mRot;
        }
        targetDeg = mDisplayOrientation;

        // Always rotate clock-wise
        if (!(targetDeg - currentDeg >= 0)) {
            targetDeg = targetDeg + 360;
        }

        // Rotate anti-clock-wise if it's shorter
        if(targetDeg - currentDeg > 180) {
            targetDeg = targetDeg - 360;
        }

        RotateAnimation animation =
                new RotateAnimation(new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(mSettingBar);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mSettingBar);
                        // Snaps the pre-rotation to the orientation current at the end, so a
                        // target such as 360 or -90 doesn't linger.
                        iconTexture.setPreRotation(mDisplayOrientation, 0, 0, 1);
                    }
                },
                ROTATE_ANIM_DURATION, currentDeg, targetDeg, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(iconTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, idx);
    }

    /**
     * The slot index i isn't range-checked, so it must be 0 to 5; only one pulse is tracked, under
     * ANIM_PULSE_IDX.
     */
    public void animatePulse(boolean doAnimate, int i, final float from, final float to, long duration) {
        final SettingTopBarButtonTexture texture = mSettings[i].mSettingTex;

        if (doAnimate == true) {
            GeneralAnimation anim =
                    new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation animation, float value) {
                            texture.setAlpha(value);
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuesly(mSettingBar);
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Leaves the button at the target alpha once the animation ends.
                            texture.setAlpha(to);
                            mRenderer.requestRenderWhenDirty(mSettingBar);
                        }
                    }, duration, from, to, Animation.RepeatMode.REVERSE, -1);

            anim.startAnimation(texture, mDisplayOrientation);
            mAnimationTracker.addAnimation(anim, ANIM_PULSE_IDX);
        } else {
            // Stopping cancels whatever pulse is stored under the shared pulse key, whichever
            // button it was started on.
            mAnimationTracker.cancelAnimation(ANIM_PULSE_IDX);
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Covers every slot, active or not; e.g. bar alpha 0.5 with a disabled label factor of 0.3
        // gives 0.15.
        for (SettingHolder setting : mSettings) {
            float alphaFactor = setting.mAlpha * alpha;
            setting.mSettingTex.setAlpha(alphaFactor);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        for (SettingHolder settings: mSettings) {
            settings.mSettingTex.setClickable(clickable);
        }
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    /**
     * Sprites are always stored, so loadTexture can apply them later, and they are set on the
     * buttons at once only when loaded.
     */
    public synchronized void setIcons(int[] iconsSprites) {
        if (iconsSprites.length != mCurrentSize) {
            throw new RuntimeException("Wrong number of array elements");
        }

        for (int i = 0; i < iconsSprites.length; i++) {
            mSettings[i].mSprite = iconsSprites[i];
            if (mLoaded) {
                mSettings[i].mSettingTex.setIcon(iconsSprites[i]);
            }
        }
    }

    /**
     * Alpha is passed on as the transition value that decides whether new label alphas show at
     * once; placement is redone afterwards.
     */
    public synchronized void setLabels(LabelHolder[] labels, boolean forceUpdate, float alpha) {
        if (mCurrentSize != labels.length) {
            throw new RuntimeException("Wrong number of array elements");
        }
        for (int i = 0; i < labels.length; i++) {
            setLabelPriv(i, labels[i], forceUpdate, alpha);
        }
        updatePlacement();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        boolean mLastOnUiEventResult = false;
        // The base class decides whether the event belongs to the bar at all.
        mLastOnUiEventResult = super.onUiEvent(event);
        if (mLastOnUiEventResult) {
            // map the event into this bar's local coordinates
            MotionEvent localEvent = undoMotionEventTransforms(event);
            for (int i = 0; i < mCurrentSize; i++) {
                // Disabled buttons are skipped, and the loop stops at the first button that takes
                // the event.
                if (!mSettings[i].mDisable && mSettings[i].mSettingTex.onUiEvent(localEvent)) {
                    if(localEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // On down, the feedback jumps to the touched button's position before it
                        // shows.
                        mTouchTex.setPostTranslation(mSettings[i].mSettingTex.getPostTranslation());
                        mTouchTex.onDown();
                    }
                    else if (localEvent.getAction() == MotionEvent.ACTION_UP) {
                        mTouchTex.onUp();
                    }
                    break;
                }
            }
            // Frees the mapped copy; once the bar accepted the event it reports true even when no
            // button took it.
            localEvent.recycle();
            return true;
        }
        return mLastOnUiEventResult;
    }

    /**
     * Before loading, only the disabled flag is stored. After loading, the new alpha goes to the
     * button now only if forced or the transition is fully opaque; otherwise it waits in mAlpha
     * for the next setAlpha.
     */
    private void setLabelPriv(int idx, LabelHolder label, boolean forceUpdate, float transition) {
        float alpha;
        mSettings[idx].mDisable = label.mDisable;
        if (mLoaded) {
            if (label.mDisable) {
                alpha = label.mInvisible ? mTransparent : mLightSemitransparent;
            } else {
                alpha = label.mDark ? mDarkSemitransparent : mNotTransparent;
            }

            mSettings[idx].mAlpha = alpha;
            if (forceUpdate || transition == mNotTransparent) {
                mSettings[idx].mSettingTex.setAlpha(alpha);
            }
        }
         if (Util.DEBUG) {
            Log.d(TAG, "setLabel " + idx + " to " + label);
        }

    }

    /**
     * Spreads buttons evenly: width 1080 with four 150 wide buttons leaves 480, so padding is 60
     * per side and centres fall at -405, -135, 135 and 405.
     */
    private synchronized void updatePlacement() {
        if (!mLoaded) {
            return;
        }
        float buttonSize = 0f;
        float minPadding = 0f;
        //here we calculate the button layout size using the max size of each setting button
        for (int i = 0; i < mCurrentSize; i++) {
            buttonSize = Math.max(buttonSize,
                    mSettings[i].mSettingTex.getLayoutSize().x);
        }
        float realLayoutSize = mCurrentSize * buttonSize;
        // spread the remaining width evenly on both sides of each button
        minPadding = (mViewSize.width - realLayoutSize) / (mCurrentSize * 2);
        float centralPos = mViewSize.width * (-0.5f);
        for (int i = 0; i < mCurrentSize; i++) {
            centralPos += minPadding + buttonSize / 2;
            mSettings[i].mSettingTex.setPostTranslation(centralPos, 0, 0);
            // Shifts the centre to a left-origin x and subtracts three quarters of a button, e.g.
            // -405 becomes 22.5, with y at the view height minus the bar height.
            mSettings[i].mSettingTex.setCenterPoint(centralPos - buttonSize / 4 - buttonSize / 2 + mViewSize.width / 2,
                     mViewSize.height - BG_HEIGHT * mRenderer.getSurfaceDensity());
            mSettings[i].mSettingTex.updatePoint();
            centralPos += minPadding + buttonSize / 2;
        }
    }

    /**
     * Changing the count reapplies the orientation, which rotates and re-lays out the new set of
     * buttons, but only when loaded.
     */
    public void updateSettingSize(int size, int mode) {
        mCurrentSize = size;
        setDisplayOrientation(mode);
    }

    /**
     * Clears feedback and cancels touches on the bar and on all six slots, not just active ones.
     */
    public void resetTouchFeedback() {
        mTouchTex.resetFeedback();
        cancelTouch();
        for (SettingHolder h : mSettings) {
            if (h.mSettingTex != null) h.mSettingTex.cancelTouch();
        }
    }

    public void setSelected(int id, boolean forAll) {
        // Out-of-range ids are ignored silently.
        if (id < mSettings.length && id >= 0)
            mSettings[id].mSettingTex.setSelected(forAll);
    }

    public void clearSelected(int id) {
        if (id < mSettings.length && id >= 0)
            mSettings[id].mSettingTex.clearSelected();
    }

    /**
     * Returns null for an id outside the six slots.
     */
    public SettingTopBarButtonTexture getItemTexture(int id) {
        if (id < mSettings.length && id >= 0) {
            return mSettings[id].mSettingTex;
        }
        return null;
    }
}
