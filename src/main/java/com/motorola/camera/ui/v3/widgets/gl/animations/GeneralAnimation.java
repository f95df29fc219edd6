/*
 * Turns progress into a plain float for a GeneralAnimationCallback and changes no texture itself.
 * TimedAnimation computes the progress on each frame and calls apply, which maps it linearly
 * between from and to. The superclass is given a null AnimationCallback, so each notify method is
 * overridden to send life-cycle events to mCallback instead. Step events therefore reach no one.
 * With a null callback the animation still runs, but reports nothing.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

/**
 * Animates a float from a start to an end value and hands each value to its callback, which
 * applies it as it likes. The textures it is started with are not touched.
 */
public class GeneralAnimation extends TimedAnimation {

    /**
     * Receives the values and the life cycle of a {@link GeneralAnimation}; every method does
     * nothing until overridden.
     */
    public abstract static class GeneralAnimationCallback {
        public void applyValue(Animation animation, float value) {
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationCancel(Animation animation) {
        }
    }

    private final GeneralAnimationCallback mCallback;

    private final float mFrom;

    private final float mTo;

    public GeneralAnimation(GeneralAnimationCallback callback, long duration, float from, float to,
            RepeatMode repeatMode, int repeatCount) {
        // Null is passed here because GeneralAnimationCallback does not implement
        // AnimationCallback; the overrides below send events to mCallback.
        super(null, duration, repeatMode, repeatCount);
        mCallback = callback;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        if (mCallback != null) {
            // For example, from 0 to 255 at progress 0.5 gives 127.5. During a REVERSE pass,
            // progress runs from 1 back to 0, so the values fall again.
            mCallback.applyValue(this, lerp(mFrom, mTo, progress));
        }
    }

    @Override
    protected void notifyStart() {
        if (mCallback != null) {
            mCallback.onAnimationStart(this);
        }
    }

    @Override
    protected void notifyEnd() {
        if (mCallback != null) {
            mCallback.onAnimationEnd(this);
        }
    }

    @Override
    protected void notifyRepeat() {
        if (mCallback != null) {
            mCallback.onAnimationRepeat(this);
        }
    }

    @Override
    protected void notifyCancel() {
        if (mCallback != null) {
            mCallback.onAnimationCancel(this);
        }
    }
}
