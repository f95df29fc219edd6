/*
 * Draws one coloured hash mark of a lateral slider as a FrameTexture whose pre-scale sets its size
 * and whose post-translation places it. The alignment factor of -1 or 1 mirrors the mark to the
 * left or right side. setActive and setSelected each record a flag and, when their width delta is
 * positive, grow or shrink the mark by that delta. The change is animated on the GL thread and
 * registered with the shared AnimationTracker under this mark's index. setSelected also swaps the
 * colour at once.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class LateralSliderHashMarkTexture extends FrameTexture {
    private final static long ANIMATION_DURATION = 100;
    private float mWidth;
    private float mActiveDelta = 0.0f;
    private float mSelectedDelta = 0.0f;
    private int mSelectedColor;
    private int mColor;
    private boolean mActive = false;
    private boolean mSelected = false;
    private AnimationTracker mAnimationTracker;
    private int mAnimationIndex;
    private float mXOffset;
    private float mYOffset;
    private int mAlignFactor;
    private float mHeight;

    public LateralSliderHashMarkTexture(iRenderer renderer, float width, float activeWidthDelta,
            float selectedWidthDelta, float widthOffset, float heightOffset, float height,
            int selectedColor, int color, AnimationTracker animationTracker,
            int animationIndex, LateralSliderTexture.Alignment alignment) {
        super(renderer, color, true);
        mWidth = width;
        mActiveDelta = activeWidthDelta;
        mSelectedDelta = selectedWidthDelta;
        mXOffset = widthOffset;
        mYOffset = heightOffset;
        mHeight = height;
        mSelectedColor = selectedColor;
        mColor = color;
        mAnimationTracker = animationTracker;
        mAnimationIndex = animationIndex;
        mAlignFactor = alignment.getValue();
        setColor(color);

        // Initial transformations
        setPreScale(mWidth / 2f, mHeight / 2f, 0f);
        // Pre-scale holds half the width, so subtracting that half-width from mXOffset, here and
        // in animateWidth, keeps the same end of the mark anchored while its width changes.
        setPostTranslation(mAlignFactor * (mXOffset - mWidth / 2), mYOffset, 0.0F);
    }

    public void setActive(boolean isActive) {
        // A repeated call with the current state returns early, so the same delta is not animated
        // twice.
        if (isActive == mActive) {
            return;
        }

        mActive = isActive;
        if (mActiveDelta > 0) {
            animateWidth(mActive ? mActiveDelta : -mActiveDelta);
        }
    }

    public void setSelected(boolean isSelected) {
        if (isSelected == mSelected) {
            return;
        }

        mSelected = isSelected;
        setColor(mSelected ? mSelectedColor : mColor);
        if (mSelectedDelta > 0) {
            animateWidth(mSelected ? mSelectedDelta : -mSelectedDelta);
        }
    }

    private void animateWidth(final float delta) {
        mRenderer.runOnGlThread(new Runnable(){
            @Override
            public void run() {
                // Grow the hash mark
                final Vector3F scale = getPreScale();
                // The flags are already updated when this runs, so subtracting delta recovers the
                // half-width from before the change, which is where the animation starts. Example:
                // width 10, active delta 4, selected delta 0. Activating gives 5 + 4 - 4 = 5,
                // animated up to 9; deactivating gives 5 + 0 + 4 = 9, animated back down to 5.
                scale.x = mWidth / 2
                                + (mActive ? mActiveDelta : 0)
                                + (mSelected ? mSelectedDelta : 0) - delta;
                GeneralAnimation an = new GeneralAnimation(
                        new GeneralAnimation.GeneralAnimationCallback() {
                            @Override
                            public void applyValue(Animation animation, float value) {
                                // value runs from 0 to delta, so the last frame reaches the
                                // half-width that matches the current flags.
                                setPreScale(scale.x + value, scale.y, 0.0f);
                                setPostTranslation(
                                        mAlignFactor
                                                * (mXOffset - (scale.x + value)),
                                                mYOffset,
                                        0f);
                            }
                        }, ANIMATION_DURATION, 0, delta, Animation.RepeatMode.RESTART, 0);
                an.startAnimation(LateralSliderHashMarkTexture.this, mDisplayOrientation);
                mAnimationTracker.addAnimation(an, mAnimationIndex);
            }
        });
    }
}
