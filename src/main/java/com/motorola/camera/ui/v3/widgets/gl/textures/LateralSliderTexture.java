/*
 * Draws a vertical slider with one hash mark per integer value in a range, a background frame that
 * serves as the touch area, an icon below the marks and a value label above them. It turns
 * vertical drags into clamped value changes. Subclasses supply the label format, the value step,
 * per-mark widths and the touch hooks. Touch down or up refreshes the state through setValue,
 * flips every mark's active state and animates the label size. Each drag accumulates motion until
 * a whole step is reached, then sets the new value and calls dragUpdate. Placement depends on
 * display orientation and alignment and is recomputed by loadTexture and applyRotation.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.util.Range;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public abstract class LateralSliderTexture extends Texture {
    // TODO: Clean up unused constants
    private static final int ACTIVE_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private final static int INACTIVE_COLOR = Color.WHITE;
    private static final int SHADOW_COLOR = CameraApp.getInstance().getColor(R.color.primary_shadow);
    private static final float DEFAULT_INPUT_SENSITIVITY = 0.05f;
    private static final float ICON_MARGIN = 13.0f;
    private static final float ICON_PADDING = 12.0f;
    private static final float ICON_SIZE = 28.0f;
    private static final float TEXT_MARGIN = 14.0f;
    private static final float TEXT_PADDING = 14.0f;
    private static final float BACKGROUND_HEIGHT = 160.0f;
    private static final float BACKGROUND_WIDTH = 55.0f;
    private static final float TEXT_SIZE = 14.0f;
    private static final float TEXT_SIZE_ACTIVE = 24.0f;
    private static final float TEXT_SHADOW_RADIUS =  1.0f;
    private static final float TEXT_SHADOW_SIZE = 3.0f;
    private static final float HASH_MARK_X_OFFSET = 14.0f;
    private static final float HASH_MARK_HEIGHT = 1.0f;
    private static final long ANIMATION_DURATION = 100;
    private static final int TEXT_ANIMATION_INDEX = 100;
    private static final int HASH_ANIMATION_START_INDEX = 101;
    private static final String EMPTY_STRING = "";
    /**
     * Number of hash marks, one per integer in the inclusive range; [-2, 3] gives 3 - (-2) + 1 =
     * 6.
     */
    private int mLevelCount;
    private FrameTexture mBackground;
    private PreviewSize mViewSize;
    private int mIconRes;
    private int mIconActiveRes;
    private ResourceTexture mIcon;
    private TextTexture mText;
    /**
     * Index 0 gets the largest y offset and stands for the range's upper value; index i stands for
     * upper - i.
     */
    private LateralSliderHashMarkTexture[] mTextures;
    private AnimationTracker mAnimationTracker;
    private iGlComponent mComponent;
    private float mDensity;
    /**
     * Drag motion not yet turned into a value change, measured in value units after sensitivity
     * scaling; it is reset on touch down and keeps its remainder between steps.
     */
    private float mTouchAcc = 0.0f;
    private Range<Integer> mValueRange;
    private float mInputSensitivity;
    private int mCurrentValue;
    private float mSliderWidth;
    private float mSliderMargin;
    private Alignment mAlignment;

    /**
     * The value is used as a sign that multiplies horizontal offsets, so -1 mirrors the slider,
     * marks, label and icon to the left side and 1 keeps them on the right.
     */
    enum Alignment{
        LEFT(-1)
        ,RIGHT(1);

        private int mValue;

        Alignment(int i) {
            mValue = i;
        }

        int getValue(){
            return mValue;
        }
    }

    LateralSliderTexture(iRenderer renderer,
            iGlComponent component, AnimationTracker animationTracker,
            PreviewSize viewSize, Range<Integer> valueRange, int iconRes, int iconResPressed,
            float markMarginH, float mainMarkSizeDelta, float width, float margin,
            Alignment alignment) {

        super(renderer);
        mComponent = component;
        mAnimationTracker = animationTracker;
        mViewSize = viewSize;

        int[] paddingLight = { 0, 0, 0, 0 };
        mDensity = renderer.getSurfaceDensity();
        mValueRange = valueRange;
        mLevelCount = valueRange.getUpper() - valueRange.getLower() + 1;
        mBackground = new FrameTexture(mRenderer, paddingLight, false);

        mIconRes = iconRes;
        mIconActiveRes = iconResPressed;
        // The icon's actual resource is assigned by setValue when it is called with force.
        mIcon = new ResourceTexture(renderer, -1);

        mText = new TextTexture(
                renderer, EMPTY_STRING, TEXT_SIZE, INACTIVE_COLOR, 0,
                Typeface.SANS_SERIF, TEXT_SHADOW_RADIUS,
                TEXT_SHADOW_SIZE, TEXT_SHADOW_SIZE, SHADOW_COLOR);

        final int snapIndex = getZeroIndex();

        // Create the hash marks
        mTextures = new LateralSliderHashMarkTexture[mLevelCount];
        for (int i = 0; i < mLevelCount; i++) {
            // Marks are spaced (markMarginH + 1) density units apart around the centre. snapDelta
            // then lowers the zero mark by one mainMarkSizeDelta and every later mark by two,
            // leaving a gap on each side of the zero mark. Example with zero index 3: marks 0 to 2
            // shift by 0, mark 3 by one delta, and marks 4 and up by two deltas.
            float snapDelta = mDensity * ((i == snapIndex)
                    ? mainMarkSizeDelta
                    : (i > snapIndex)
                            ? mainMarkSizeDelta * 2
                            : 0);
            // Each mark gets its own tracker index, counting up from HASH_ANIMATION_START_INDEX
            // and distinct from TEXT_ANIMATION_INDEX.
            int animationIndex = HASH_ANIMATION_START_INDEX + i;
            mTextures[i] = new LateralSliderHashMarkTexture(renderer,
                    mDensity * getHashMarkWidth(i),
                    mDensity * getHashMarkActiveDelta(i),
                    mDensity * getHashMarkSelectedDelta(i),
                    mDensity * HASH_MARK_X_OFFSET,
                    (mLevelCount / 2.0f - i) * mDensity * (markMarginH + 1) - snapDelta,
                    mDensity * HASH_MARK_HEIGHT,
                    ACTIVE_COLOR,
                    INACTIVE_COLOR,
                    animationTracker,
                    animationIndex,
                    alignment
            );
        }

        mText.setTextSize(TEXT_SIZE);
        mText.setWordWrapWidth(mViewSize.width);

        mInputSensitivity = DEFAULT_INPUT_SENSITIVITY;
        mSliderWidth = width;
        mSliderMargin = margin;
        mAlignment = alignment;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized void setVisibility(boolean visibility) {
        // the slider is hidden if manual mode is on
        boolean proModeCurrentlyOn = CameraApp.getInstance().getSettings().
                getModeSetting().isProMode();
        // Pro mode overrides any request to show the slider; a request to hide always goes
        // through.
        visibility = !proModeCurrentlyOn && visibility;
        super.setVisibility(visibility);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        // Default the Pre/Post translations for all children
        setPreTranslation(0.0f, 0.0f, 0.0f);

        // Load textures
        for (LateralSliderHashMarkTexture tex : mTextures) {
            tex.loadTexture();
        }
        mBackground.loadTexture();
        // The background sets the slider's hit area, because getRect and both scaled sizes report
        // the background.
        mBackground.setPostScale(
                mDensity * BACKGROUND_WIDTH,
                mDensity * BACKGROUND_HEIGHT,
                0.0F);
        mBackground.setClickable(true);
        mBackground.setDraggable(true);
        mBackground.setLongClickable(true);
        // This needs the hash marks already built, because the icon position is read from the last
        // mark's post translation.
        updateTranslations(mDisplayOrientation);
        mIcon.loadTexture();
        mText.loadTexture();

        // Set touch properties
        setDraggable(true);
        setClickable(true);
        setLongClickable(true);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        // Unload textures
        for (LateralSliderHashMarkTexture tex : mTextures) {
            tex.unloadTexture();
        }
        mBackground.unloadTexture();
        mIcon.unloadTexture();
        mText.unloadTexture();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // clear out our matrix
        Matrix.setIdentityM(mMvpMatrix, 0);

        // multiply components
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // Render components
        for (LateralSliderHashMarkTexture tex : mTextures) {
            // Every child is drawn with this slider's combined matrix, so the marks, background,
            // icon and label move and rotate together.
            tex.draw(mMvpMatrix, projectionMatrix);
        }
        mBackground.draw(mMvpMatrix, projectionMatrix);
        mIcon.draw(mMvpMatrix, projectionMatrix);
        mText.draw(mMvpMatrix, projectionMatrix);
    }

    public void updateTranslations(int angle){
        // Vertical midpoint between the modes slider top and the view center
        float yTranslate = (ModesSliderTexture.getModesSliderTopYPosition(mDensity,
                mViewSize.height) + (mViewSize.height / 2.0f)) / 2;

        float verSliderCenter;
        // Half the slider width plus its margin, in units that are multiplied by mDensity wherever
        // they are used.
        float horSliderCenter = mSliderWidth/2 + mSliderMargin;
        int factor = mAlignment.getValue();

        // Only 0, 90, 180 and 270 are handled; any other angle leaves the previous post
        // translation in place, although the icon is still repositioned below.
        switch (angle){
            case 0:
                // At 0 degrees the slider centre sits horSliderCenter density units in from the
                // aligned edge at height yTranslate; at 180 degrees the sign of x is reversed.
                setPostTranslation((mViewSize.width / 2.0f - mDensity * horSliderCenter) * factor,
                        yTranslate, 0.0F);
                break;
            case 90:
                // At 90 degrees a right-aligned slider is centred horizontally and placed 48 plus
                // horSliderCenter density units below the vertical centre. A left-aligned one sits
                // horSliderCenter above the modes slider top. The 270 case mirrors this with the
                // alignments swapped.
                if (mAlignment == Alignment.RIGHT) {
                    verSliderCenter = mViewSize.height / 2.0f;

                    float horSliderMargin = 48.0f + horSliderCenter;
                    setPostTranslation(0, verSliderCenter - mDensity * horSliderMargin, 0.0F);
                } else {
                    verSliderCenter =
                            ModesSliderTexture.getModesSliderTopYPosition(mDensity, mViewSize.height)
                            + mDensity * horSliderCenter;
                    setPostTranslation(0, verSliderCenter, 0.0F);
                }
                break;
            case 180:
                setPostTranslation(
                        (-mViewSize.width/2.0f + mDensity * horSliderCenter) * factor,
                        yTranslate, 0.0F);
                break;
            case 270:
                if (mAlignment == Alignment.LEFT) {
                    verSliderCenter = mViewSize.height / 2.0f;

                    float horSliderMargin = 48.0f + horSliderCenter;
                    setPostTranslation(0, verSliderCenter - mDensity * horSliderMargin, 0.0F);
                } else {
                    verSliderCenter =
                            ModesSliderTexture.getModesSliderTopYPosition(mDensity, mViewSize.height)
                            + mDensity * horSliderCenter;
                    setPostTranslation(0, verSliderCenter, 0.0F);
                }
                break;
        }

        // add a little space between the icon and the hash marks
        mIcon.setPostTranslation(factor * -mDensity * (ICON_MARGIN - horSliderCenter + TEXT_MARGIN),
                mTextures[mLevelCount - 1].getPostTranslation().y - mDensity * 26.0f,0.0f);
    }

    /**
     * Query if the current value is active.
     * @return {@code true} if the current value is active.
     */
    public boolean isActive() {
        // Zero counts as inactive; any other value, positive or negative, counts as active.
        return mCurrentValue != 0;
    }

    /**
     * Set the next value to consider.
     * @param value The next value.
     * @param force If {@code true} ignore pre-existing state and force a refresh.
     */
    public void setValue(int value, boolean force) {
        // Clamp the value to the given range
        mCurrentValue = mValueRange.clamp(value);

        // Without force only the value is stored, and the icon, label and marks keep their old
        // look until a forced call.
        if (force) {
            // Update the icon and text
            mIcon.setResource(isActive() ? mIconActiveRes : mIconRes);
            mText.setTextColor(isActive() ? ACTIVE_COLOR : INACTIVE_COLOR);

            // Set the text
            String text = formatValue(mCurrentValue);
            // Dividing by mDensity, the same conversion animateTextSize uses, keeps the label at
            // its current size, even midway through an animation.
            float currentTextSize = mText.mTextPaint.getTextSize() / mDensity;
            updateText(text, currentTextSize);

            // Update the hash marks
            for (int i = 0; i < mLevelCount; i++) {
                // The marks from the zero mark to the current value, both ends included, are
                // selected.
                mTextures[i].setSelected(isSelected(i));
            }
        }
    }

    /**
     * Return the current value of the Slider
     * @return Current value.
     */
    public int getValue() {
        return mCurrentValue;
    }

    /**
     * Return the number of levels present in the slider
     * @return Number of levels.
     */
    int getLevelCount() {
        return mLevelCount;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized RectWrapper getRect() {
        return mBackground.getRect();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public float getScaledWidth() {
        return mBackground.getScaledWidth();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public float getScaledHeight() {
        return mBackground.getScaledHeight();
    }

    /*
     * Check if this hash mark index should be "selected" based on current value.
     */
    private boolean isSelected(int index) {
        int snapIndex = getZeroIndex();
        // Example with range [-2, 3], so zero index 3: value 2 selects indices 1 to 3, value -2
        // selects 3 to 5, and value 0 selects none.
        return (mCurrentValue > 0
                    && index <= snapIndex
                    && index >= snapIndex - mCurrentValue)
                    || (mCurrentValue < 0
                            && index >= snapIndex
                            && index <= snapIndex - mCurrentValue);
    }

    /*
     * Return the index of the hash mark that aligns to 0.
     */
    private int getZeroIndex() {
        // This equals the range's upper bound, since mLevelCount - 1 = upper - lower. For [0, 5]
        // the zero mark is index 5, the last one.
        return mLevelCount - 1 + mValueRange.getLower();
    }

    abstract protected String formatValue(int value);

    protected abstract void dragUpdate();

    protected abstract float getValueStep();

    abstract protected void touchDown();

    abstract protected void touchUp();

    abstract protected float getHashMarkWidth(int hashIndex);

    abstract protected float getHashMarkActiveDelta(int hashIndex);

    abstract protected float getHashMarkSelectedDelta(int hashIndex);

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onTouchDown(PointF location, long startTime) {
        touchDown();
        // The reset stops motion left over from an earlier gesture from carrying into this one.
        mTouchAcc = 0.0f;

        // Notify listener
        setValue(mCurrentValue, true);

        // Update active state
        for (LateralSliderHashMarkTexture tex : mTextures) {
            tex.setActive(true);
        }

        // grow text size
        animateTextSize(TEXT_SIZE_ACTIVE);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onTouchUp(PointF location, long startTime, long endTime) {
        touchUp();

        // Notify listener
        setValue(mCurrentValue, true);

        // Update active state
        for (LateralSliderHashMarkTexture tex : mTextures) {
            tex.setActive(false);
        }

        // animate the text size back down
        animateTextSize(TEXT_SIZE);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onDrag(boolean fromUIInput, PointF start, PointF delta, Vector3F velocity,
                          long startTime, long endTime) {
        if (start == null || delta == null) {
            return;
        }

        // Drag will only update once a full value step is accumulated
        int valueStep = (int)getValueStep();
        if (valueStep <= 0) {
            valueStep = 1;
        }

        // Update changes
        // Flipped y sign so up is positive motion
        mTouchAcc -= delta.y * mInputSensitivity;

        // Check if we met the step requirements
        if (Math.abs(mTouchAcc) >= valueStep) {
            // Get the next value before updating acc
            double increment = (mCurrentValue + mTouchAcc) / valueStep;

            // Always round away from the accDirection
            if (mTouchAcc > 0) {
                increment = Math.floor(increment);
            } else {
                increment = Math.ceil(increment);
            }

            // Update state
            int nextVal = (int)increment * valueStep;
            // setValue clamps, so at an end of the range the value stays put while the remainder
            // is still kept.
            setValue(nextVal, true);

            // Preserve remainder of motion to next update
            mTouchAcc = mTouchAcc % valueStep;

            // Call derived update
            dragUpdate();
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        mText.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        for (LateralSliderHashMarkTexture tex : mTextures) {
            tex.setAlpha(alpha);
        }
    }

    private void animateTextSize(final float textSize) {
        // Make sure we don't kill any other animations except others
        // of the same type.
        mAnimationTracker.cancelAnimation(TEXT_ANIMATION_INDEX);
        // The current size is read on the GL thread, so a new animation starts from wherever a
        // cancelled one stopped.
        mRenderer.runOnGlThread(() -> {
            final float currentTextSize = mText.mTextPaint.getTextSize() / mDensity;
            GeneralAnimation an = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Only need to render continuously while animation is running
                            mRenderer.requestRenderContinuesly(mComponent);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Rendering returns to on-demand mode once the animation finishes.
                            mRenderer.requestRenderWhenDirty(mComponent);
                        }

                        @Override
                        public void applyValue(Animation animation, float value) {
                            String text = mText.getText();
                            // Each frame re-lays out the label at the interpolated size, so its
                            // position follows its changing extent.
                            updateText(text,value);
                        }
                    },
                    ANIMATION_DURATION, currentTextSize, textSize,
                    Animation.RepeatMode.RESTART, 0);
            an.startAnimation(LateralSliderTexture.this, mDisplayOrientation);
            mAnimationTracker.addAnimation(an, TEXT_ANIMATION_INDEX);
        });
    };

    public void applyRotation(){
        // Rotates about the z axis by the display orientation, then redoes the placement for that
        // angle.
        setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        updateTranslations(mDisplayOrientation);
    }

    @Override
    public boolean onUiEvent(MotionEvent motionEvent) {
        // The event first goes through undoMotionEventTransforms and is then handled by the base
        // class.
        return super.onUiEvent(undoMotionEventTransforms(motionEvent));
    }

    private void updateText(String text, float textSize) {
        mText.setTextSize(textSize);
        mText.setText(text);

        // Get the new text and size
        Point textRect = mText.getTextSize(text);

        // Place the text correctly
        mText.setPostTranslation(mAlignment.getValue() * (mDensity * TEXT_MARGIN - textRect.x / 2.0f),
                mTextures[0].getPostTranslation().y + mDensity * TEXT_PADDING + textRect.y / 2.0f,
                0.0f);
    }

    /**
     * Set the sensitivity for changes in input.
     * @param sensitivity The new sensitivity.
     */
    protected void setInputSensitivity(float sensitivity) {
        // The sensitivity multiplies each drag delta before it is accumulated, so a smaller value
        // needs more motion per step.
        mInputSensitivity = sensitivity;
    }
}
