/*
 * Draws one entry of the mode list as a GL texture built from a text label, a foreground icon and
 * three backgrounds: normal, pressed, and a pressed overlay that animates on touch. loadTexture
 * must run before getLayoutSize returns anything but null, and layout and getRect depend on that
 * size. Rotation sets the label's visibility (hidden at 90 and 270), lays out the children again
 * and rotates the icon, animated when a tracker is given. A touch-down starts the overlay scale
 * animation. A single tap switches to this item's mode either at once or, if that animation is
 * still running, through the handler when it ends.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.ModesComponent;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.concurrent.atomic.AtomicBoolean;

public class ModeItemTexture extends Texture {

    /**
     * Text to be displayed.
     */
    private final String mText;

    /**
     * Resource id for the foreground icon.
     */
    private final int mFgResId;

    /**
     * Resource id for the background in normal state.
     */
    private final int mBgResId;

    /**
     * Resource id for the background in focused state
     */
    private final int mBgPressedResId;
    /**
     * Overlay resource shown only while the touch scale animation runs.
     */
    private final int mBgPressedAlphaResId;

    /**
     * Text label.
     */
    private TextTexture mTextTexture;

    /**
     * Foreground icon.
     */
    private ResourceTexture mFgTexture;

    /**
     * Background in normal state.
     */
    private ResourceTexture mBgTexture;

    /**
     * Background in focused state.
     */
    private ResourceTexture mBgPressedTexture;
    /**
     * Overlay texture; hidden after loading and made visible only for the run of
     * applyScaleAnimation.
     */
    private ResourceTexture mBgAlphaPressedTexture;

    /**
     * true = item is selected
     */
    private boolean mIsSelected = false;
    /**
     * Pressed look set through updatePressedState by touch or by selection; like mIsSelected, it
     * makes onDraw use the pressed background.
     */
    private boolean mTempSelection = false;

    /**
     * Multiplied by (childPosition + 1) and passed as the animation's time argument in
     * animateScale.
     */
    private static final int LIST_ANIM_DURATION = 35;
    /**
     * Length of the touch overlay animation, in milliseconds; also the window in which a second
     * touch-down is ignored and a tap leaves its mode switch to the animation end.
     */
    private static final int LIST_MASK_ANIM_DURATION = 300;

    /**
     * General colors.
     */
    private static final int NORMAL_ICON_COLOR = CameraApp.getInstance().getResources()
            .getColor(R.color.mode_list_normal_icon_color);
    private static final int FOCUS_TEXT_COLOR = CameraApp.getInstance().getResources().getColor(
            R.color.app_accent);
    private static final int FOCUS_ICON_COLOR = 0xFFFFFFFF;

    /**
     * General values
     */
    private static final float TEXT_ICON_PADDING = 16f;
    private static final int NORMAL_TEXT_COLOR = 0xFFFFFFFF;
    private static final float TEXT_SIZE_SP = 14;

    /**
     * Boolean to indicate if this ModeItemTexture has been initialized already. Should be set to
     * true in the loadTexture function.
     */
    AtomicBoolean mInitialized = new AtomicBoolean(false);

    private final ModesComponent mComponent;
    /**
     * Message that makes the handler call switchMode with this item's mode.
     */
    private static final int MSG_SWITCH_MODE = 1;

    /**
     * Touch slop in density-independent units; the constructor multiplies it by surface density.
     */
    private static final int TOUCH_SLOP = 12;

    private final int mMode;
    private int mDegree;

    /**
     * Handler on the creating thread's looper, so the mode switch from the animation end runs as a
     * posted message.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (MSG_SWITCH_MODE == msg.what) {
                mComponent.switchMode(mMode);
            }
            return true;
        }
    });
    private final AnimationTracker mTracker;
    /**
     * Static, so every item shares the time of the last accepted touch-down: a touch on any item
     * within LIST_MASK_ANIM_DURATION of it is ignored.
     */
    private static long mPressTime;
    /**
     * Set by onSingleTap and cleared on each touch-down; read when the overlay animation ends to
     * decide whether to switch mode.
     */
    private boolean mSingleTap;
    private final iRenderer mRenderer;

    private static final long ROTATE_ANIM_DURATION = 300L;

    public ModeItemTexture(ModesComponent component, iRenderer renderer, String text,
            int foregroundResId, int backgroundResId, int backgroundPressedResId,
            int backgroundPressedAlphaResId, int mode, AnimationTracker tracker) {
        super(renderer);
        mComponent = component;
        mRenderer = renderer;
        mText = text;
        mFgResId = foregroundResId;
        mBgResId = backgroundResId;
        mBgPressedResId = backgroundPressedResId;
        mBgPressedAlphaResId = backgroundPressedAlphaResId;
        // Child textures are created here but get their resources only in loadTexture.
        mFgTexture = new ResourceTexture(mRenderer);
        mBgTexture = new ResourceTexture(mRenderer);
        mBgAlphaPressedTexture = new ResourceTexture(mRenderer);
        mBgPressedTexture = new ResourceTexture(mRenderer);
        mTextTexture = new TextTexture(mRenderer, mText, TEXT_SIZE_SP, NORMAL_ICON_COLOR, 0);
        mMode = mode;
        mTracker = tracker;
        setClickable(true);
        // Slop scales with screen density; at density 3.0, 12 * 3.0 = 36 pixels.
        setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity() );


    }

    @Override
    public void loadTexture() {
        mFgTexture.setResource(mFgResId);
        mBgTexture.setResource(mBgResId);
        mBgPressedTexture.setResource(mBgPressedResId);
        mBgAlphaPressedTexture.setResource(mBgPressedAlphaResId);
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);

        mFgTexture.loadTexture();
        mBgTexture.loadTexture();
        mBgPressedTexture.loadTexture();
        mBgAlphaPressedTexture.loadTexture();
        // The overlay stays hidden until a touch-down starts its animation.
        mBgAlphaPressedTexture.setVisibility(false);
        mTextTexture.loadTexture();

        // Set last, so getLayoutSize measures only once every child is loaded.
        mInitialized.set(true);
    }

    @Override
    protected void onDraw(float[] viewProjectionMatrix, float[] projMatrix) {

        Matrix.setIdentityM(mMvpMatrix, 0);
        // Combines this item's model matrix with the view-projection, so the children draw
        // relative to the item.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);

        // Selection or a touch press picks the pressed background; the overlay, icon and label are
        // drawn after it, in that order.
        if (mIsSelected || mTempSelection) {
            mBgPressedTexture.draw(mMvpMatrix, projMatrix);
        } else {
            mBgTexture.draw(mMvpMatrix, projMatrix);
        }
        mBgAlphaPressedTexture.draw(mMvpMatrix, projMatrix);
        mFgTexture.draw(mMvpMatrix, projMatrix);
        if (mTextTexture.isVisible()) {
            mTextTexture.draw(mMvpMatrix, projMatrix);
        }
    }

    @Override
    public PointF getLayoutSize() {
        // If this ModeItemTexture has not yet been initialized, return null
        if (!mInitialized.get()) {
            return null;
        }

        // Width is padding plus the wider of icon and background plus the label width; at density
        // 2 with a 48 px icon and a 100 px label, 32 + 48 + 100 = 180. Height is the tallest of
        // label, icon and background, and the label height counts even when the label is hidden.
        float layoutSizeXPixel = TEXT_ICON_PADDING * mRenderer.getSurfaceDensity();
        float layoutSizeYPixel;

        float iconWidth = Math.max(mBgTexture.getLayoutSize().x, mFgTexture.getLayoutSize().x);

        layoutSizeYPixel = mTextTexture.getLayoutSize().y;

        if (layoutSizeYPixel < mFgTexture.getLayoutSize().y) {
            layoutSizeYPixel = mFgTexture.getLayoutSize().y;
        }

        if (layoutSizeYPixel < mBgTexture.getLayoutSize().y) {
            layoutSizeYPixel = mBgTexture.getLayoutSize().y;
        }

        if (mTextTexture.isVisible()) {
            layoutSizeXPixel += iconWidth + mTextTexture.getLayoutSize().x;

            return new PointF(layoutSizeXPixel, layoutSizeYPixel);
        } else {
            // With the label hidden, the width is the icon alone, with no padding.
            return new PointF(iconWidth, layoutSizeYPixel);
        }
    }

    @Override
    public float getScaledWidth() {
        // Size is reported through getLayoutSize instead; callers of these two methods get an
        // exception.
        throw new UnsupportedOperationException("Please override getScaledWidth in your texture");
    }

    @Override
    public float getScaledHeight() {
        throw new UnsupportedOperationException("Please override getScaledHeight in your texture");
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rect is centred on the origin; getLayoutSize is null before loadTexture, so this
        // must not be called earlier.
        float width = getLayoutSize().x / 2;
        float height = getLayoutSize().y / 2;

        return new RectWrapper(-width, height, width, -height);
    }

    /**
     * Selection goes through updatePressedState, so the pressed look stays while selected;
     * updateDrawableState leaves a selected item alone.
     */
    public synchronized void setSelection(boolean selected) {
        mIsSelected = selected;
        updatePressedState(mIsSelected);
    }

    @Override
    public void unloadTexture() {
        mBgTexture.unloadTexture();
        mBgPressedTexture.unloadTexture();
        mBgAlphaPressedTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mFgTexture.unloadTexture();
    }

    /**
     * Change the color of the icon and the text based on state (pressed).
     * 
     * @param pressed Flag indicating state
     */
    private void updatePressedState(boolean pressed) {

        mTempSelection = pressed;
        mFgTexture.setMask(true);
        mFgTexture.setColorChange(true);

        if (pressed) {
            mFgTexture.setBackgroundColor(FOCUS_ICON_COLOR);
            mTextTexture.setTextColor(FOCUS_TEXT_COLOR);
        } else {
            mFgTexture.setBackgroundColor(NORMAL_ICON_COLOR);
            mTextTexture.setTextColor(NORMAL_TEXT_COLOR);
        }
    }

    private void initRotation(int degree) {
        // Translations are cleared before layout computes them again for the new orientation.
        mBgTexture.clearTranslation();
        mBgPressedTexture.clearTranslation();
        mFgTexture.clearTranslation();
        mTextTexture.clearTranslation();
        mBgAlphaPressedTexture.clearTranslation();

        setVisibility(degree);
        // Only the upright orientations pre-rotate the label; at 90 and 270 it is hidden.
        if (degree == 0 || degree == 180) {
            mTextTexture.setPreRotation(degree, 0, 0, 1);
        }
        
        // layout depends on the label visibility just set.
        layout();

    }

    @Override
    public synchronized void setAlpha(float alpha) {
        mAlpha = alpha;
        if (mBgTexture != null) {
            mBgTexture.setAlpha(mAlpha);
        }

        if (mBgPressedTexture != null) {
            mBgPressedTexture.setAlpha(mAlpha);
        }

        if (mFgTexture != null) {
            mFgTexture.setAlpha(mAlpha);
        }

        if (mTextTexture != null) {
            mTextTexture.setAlpha(mAlpha);
        }
    }

    /**
     * Set visibility on the TextTexture based on the z-rotation
     * 
     * @param zRotation rotation in degrees; the text is hidden at 90 and 270
     */
    private void setVisibility(int zRotation) {
        if (zRotation == 90 || zRotation == 270) {
            mTextTexture.setVisibility(false);
        } else {
            mTextTexture.setVisibility(true);
        }
    }

    /**
     * Z-Rotate the icons to the given angle
     * 
     * @param degree angle to rotate the icons to
     */
    public void onRotate(int degree, AnimationTracker tracker) {
        // Stored so later touch animations use the same angle.
        mDegree = degree;
        initRotation(degree);

        // Without a tracker the icon snaps to the angle; otherwise it animates to it.
        if (tracker == null) {
            mFgTexture.setPreRotation(degree, 0, 0, 1);
        } else {
            applyRotationAnimation(tracker, degree);
        }
    }

    public void layout() {
       
        // Label on the left, icons on the right: with total width 180, label 100, padding 32 and
        // icon 48, the label centre is -90 + 50 = -40 (spanning -90 to 10) and the icons sit at 50
        // + 16 = 66 (spanning 42 to 90), leaving exactly the padding between them.
        if (mTextTexture.isVisible()) {

            // Get the padding from the text icon
            float layoutSizeXPixel = TEXT_ICON_PADDING * mRenderer.getSurfaceDensity();

            mTextTexture.setPostTranslation(-getLayoutSize().x / 2 + mTextTexture
                    .getLayoutSize().x / 2, 0, 0);

            mFgTexture.setPostTranslation((mTextTexture.getLayoutSize().x / 2) + layoutSizeXPixel
                    / 2, 0, 0);
            mBgTexture.setPostTranslation((mTextTexture.getLayoutSize().x / 2) + layoutSizeXPixel
                    / 2, 0, 0);
            mBgAlphaPressedTexture.setPostTranslation((mTextTexture.getLayoutSize().x / 2)
                    + layoutSizeXPixel / 2, 0, 0);
            mBgPressedTexture.setPostTranslation(mTextTexture.getLayoutSize().x / 2
                    + layoutSizeXPixel / 2, 0, 0);
        } else {
            // With the label hidden, the icon layers sit at the item centre.
            mFgTexture.setPostTranslation(0, 0, 0);
            mBgTexture.setPostTranslation(0, 0, 0);
            mBgPressedTexture.setPostTranslation(0, 0, 0);
            mBgAlphaPressedTexture.setPostTranslation(0, 0, 0);

        }
      
    }

    private void applyRotationAnimation(AnimationTracker tracker, final int degree) {
        // The change is brought into the range (-180, 180] so the icon turns the short way; from
        // 270 to target 0 the change -270 becomes 90, so the end angle is 360.
        float currentRotation = mFgTexture.getPreRotation().mRot;

        // Rotate along the shortest path
        float interpolatedZRot = degree - currentRotation;
        if (!(interpolatedZRot >= 0)) {
            interpolatedZRot += 360;
        }
        if (interpolatedZRot > 180) {
            interpolatedZRot -= 360;
        }
        interpolatedZRot = currentRotation + interpolatedZRot;
        RotateAnimation rotateAnimation = new RotateAnimation(new AnimationCallbackAdapter() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                // Renders continuously only while the animation runs, then goes back to rendering
                // on demand.
                mRenderer.requestRenderContinuesly(mComponent);
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mComponent);
                // Snaps to the exact target angle at the end, replacing an end value such as 360.
                mFgTexture.setPreRotation(degree, 0, 0, 1);

            }
        }, ROTATE_ANIM_DURATION, currentRotation, interpolatedZRot, Animation.RepeatMode.RESTART,
                0);
        rotateAnimation.startAnimation(mFgTexture, degree);

        // Keyed by the icon's hash code, which applyRotationAnimation uses for every rotation of
        // this icon.
        tracker.addAnimation(rotateAnimation, mFgTexture.hashCode());
    }

    private void applyScaleAnimation(AnimationTracker tracker, final int degree) {

        // Cancels any running overlay animation first, since it uses the same key.
        tracker.cancelAnimation(mBgAlphaPressedTexture.hashCode());

        // The overlay scales from 0 to 1 over LIST_MASK_ANIM_DURATION with a linear interpolator.
        ScaleAnimation scaleSeq = new ScaleAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBgAlphaPressedTexture.setVisibility(true);
                mRenderer.requestRenderContinuesly(mComponent);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               
                mBgAlphaPressedTexture.setVisibility(false);
                
                // A tap came while the animation ran, so the switch is sent now; removing a
                // pending message keeps at most one queued.
                if (mSingleTap) {
                    if (mHandler.hasMessages(MSG_SWITCH_MODE)) {
                        mHandler.removeMessages(MSG_SWITCH_MODE);
                    }
                    mHandler.sendEmptyMessage(MSG_SWITCH_MODE);
                }
                mRenderer.requestRenderWhenDirty(mComponent);

            }

        }, LIST_MASK_ANIM_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        scaleSeq.startAnimation(mBgAlphaPressedTexture, degree);
        scaleSeq.setInterpolator(new LinearInterpolator());
        tracker.addAnimation(scaleSeq, mBgAlphaPressedTexture.hashCode());
    }

    public void animateScale(AnimationTracker tracker, final int degree, int childPosition,
            int itemCount) {

        // The key itemCount + childPosition is distinct for each item in a list of that size; an
        // earlier animation under the same key is cancelled.
        tracker.cancelAnimation(itemCount + childPosition);

        // The start scale shrinks as the count grows and as the item nears the start; with 4
        // items, child 1 starts at 1 / 8 / 3 ≈ 0.042 and child 3 starts at 1/8.
        float scalingFactor = 1.0f / (2.0f * itemCount) / (itemCount - childPosition);

        // With child 1 this gives 2 * 35 = 70.
        final int startDelay = (childPosition + 1) * LIST_ANIM_DURATION;

        ScaleAnimation scaleAnimation = new ScaleAnimation(new AnimationCallbackAdapter() {

        }, startDelay, scalingFactor, 1.0f, Animation.RepeatMode.RESTART, 0);

        // The label and overlay are not scaled here.
        Texture[] textures = new Texture[] {
                mFgTexture, mBgTexture, mBgPressedTexture
        };
        scaleAnimation.startAnimation(textures, degree);
        tracker.addAnimation(scaleAnimation, itemCount + childPosition);
    }

    @Override
    protected void onSingleTap(PointF touchPoint, long timeUp, long timeDown) {
        mSingleTap = true;
        // If the press animation has already ended, switch now; otherwise its end handler
        // switches, because mSingleTap is now true.
        if (System.currentTimeMillis() - mPressTime > LIST_MASK_ANIM_DURATION) {
            mComponent.switchMode(mMode);
        }

    }

    @Override
    protected void onTouchDown(PointF touchPoint, long now) {
        mSingleTap = false;
        // A touch-down within LIST_MASK_ANIM_DURATION of the last accepted one starts nothing and
        // leaves mPressTime unchanged.
        if (System.currentTimeMillis() - mPressTime < LIST_MASK_ANIM_DURATION) {
            return;
        }
        mPressTime = System.currentTimeMillis();
        applyScaleAnimation(mTracker, mDegree);

    }

    @Override
    protected void updateDrawableState() {
        // Selected items keep the pressed look whatever the touch state.
        if (!mIsSelected) {
            if (isPressedNotUp()) {
                updatePressedState(true);
            } else {
                updatePressedState(false);
            }

        }
    }

    private boolean isPressedNotUp() {
        // A press counts only after a single tap, so a plain touch-down does not change the
        // colors.
        return isPressed() ? mSingleTap : false;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        // The touch is mapped back through this texture's transforms before hit-testing, and the
        // mapped event is recycled after use.
        MotionEvent rotatedEvent = undoMotionEventTransforms(event);
        boolean result = super.onUiEvent(rotatedEvent);
        rotatedEvent.recycle();

        return result;
    }
}
