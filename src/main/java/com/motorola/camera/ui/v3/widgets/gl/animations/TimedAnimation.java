/*
 * Provides the timing that the concrete animations share. A start resets the counters and takes
 * the textures and the start time. Each animationUpdate call turns the elapsed uptime into a
 * fraction of the duration, runs it through the interpolator, and hands the resulting progress to
 * the subclass's apply. When a pass overruns, the count advances, and then either the animation
 * ends at its final value or the clock restarts for the next pass, flipping direction in REVERSE
 * mode. The result of animationUpdate tells the caller whether to keep ticking.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Drives a value from its start to its end over a duration, with the repeat rules of
 * {@link FadeAnimation}: a repeat count of -1 ({@link #INFINITE}) never ends, a count of 0 runs
 * one pass. A REVERSE repeat runs the next pass from end back to start.
 * <p>A cancelled animation stops where it is and reports
 * {@link AnimationCallback#onAnimationCancel}; a finished one applies its final value and reports
 * {@link AnimationCallback#onAnimationEnd}. Every drawn step reports
 * {@link AnimationCallback#onAnimationStep} with the offset degree it was started with.</p>
 */
abstract class TimedAnimation extends Animation<Texture> {

    /**
     * Decides whether mDuration is fixed at construction or recomputed from getDistance on every
     * start.
     */
    private final Type mType;

    /**
     * The speed in units per millisecond, read only by VELOCITY animations.
     */
    private final float mVelocity;

    private final RepeatMode mRepeatMode;

    private final int mRepeatCount;

    /**
     * This is not final because a VELOCITY animation recomputes it on each start.
     */
    private long mDuration;

    /**
     * The uptime at which the current pass began; it is reset at every repeat.
     */
    private long mStartTime;

    /**
     * Counts the passes completed so far; the animation ends once this exceeds mRepeatCount.
     */
    private int mCurrentCount;

    /**
     * True during a REVERSE pass, when apply receives 1 minus the progress.
     */
    private boolean mReverseUpdate;

    /**
     * Once this is set, updates return false until the next start.
     */
    private boolean mFinished;

    /** the offset degree the animation was started with */
    protected int mOffsetDegree;

    /**
     * An animation of fixed duration.
     */
    TimedAnimation(AnimationCallback callback, long duration, RepeatMode repeatMode,
            int repeatCount) {
        super(callback);
        mType = Type.DURATION;
        mVelocity = 0;
        mDuration = duration;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        // A linear interpolator passes the fraction through unchanged, so progress equals the
        // elapsed share of the pass.
        setInterpolator(new LinearInterpolator());
    }

    /**
     * A single pass whose duration is {@link #getDistance()} divided by the velocity, in units per
     * millisecond.
     */
    TimedAnimation(AnimationCallback callback, float velocity) {
        super(callback);
        mType = Type.VELOCITY;
        mVelocity = velocity;
        // A velocity animation always runs exactly one pass.
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public void startAnimation(Texture texture, int offsetDegree) {
        startAnimation(new Texture[] {
            texture
        }, offsetDegree);
    }

    @Override
    public void startAnimation(Texture[] textures, int offsetDegree) {
        // A restart animates only the textures of this start.
        mTextures.clear();
        setTextures(textures);
        mOffsetDegree = offsetDegree;
        mCurrentCount = 0;
        mReverseUpdate = false;
        // Clearing the flag here stops a cancel made before this start from ending the new run.
        mCanceled = false;
        mFinished = false;
        // onStart runs after the new textures are set, so subclasses can read them, as
        // TranslateAnimation does to record start positions.
        onStart();
        if (mType == Type.VELOCITY) {
            // For example, a distance of 300 at 0.5 units per millisecond gives 600 ms. A velocity
            // of zero or less gives 0 ms, which ends the animation on the first update.
            mDuration = mVelocity > 0 ? (long) (getDistance() / mVelocity) : 0;
        }
        mStartTime = SystemClock.uptimeMillis();
        notifyStart();
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        if (mFinished) {
            return false;
        }
        // A cancel takes effect at the next update and sets mFinished, so notifyCancel fires only
        // once.
        if (mCanceled) {
            mFinished = true;
            notifyCancel();
            return false;
        }

        final long currentTime = SystemClock.uptimeMillis();
        // For example, 250 ms into a 1000 ms pass gives 0.25. A zero duration counts as infinitely
        // late, so the pass is over at once.
        float fraction = mDuration > 0 ? (currentTime - mStartTime) / (float) mDuration
                : Float.POSITIVE_INFINITY;
        // Any overshoot past 1 is dropped rather than carried into the next pass, which starts
        // again at 0 from this frame.
        if (fraction > 1f) {
            mCurrentCount++;
            // For example, with a repeat count of 2, the passes ending with counts 1 and 2 repeat
            // and the third ends the animation, so three passes run in all.
            if (mRepeatCount != INFINITE && mCurrentCount > mRepeatCount) {
                // A forward pass ends at the end value, a reverse pass at the start value.
                apply(mReverseUpdate ? 0f : 1f, viewMatrix);
                mFinished = true;
                notifyEnd();
                return false;
            }
            // The next pass is timed from this frame.
            mStartTime = currentTime;
            if (mRepeatMode == RepeatMode.REVERSE) {
                mReverseUpdate = !mReverseUpdate;
            }
            notifyRepeat();
            // The repeating frame draws the start of the new pass, which is the end value when the
            // direction has just flipped to reverse.
            fraction = 0f;
        }

        final float progress = mInterpolator.getInterpolation(fraction);
        apply(mReverseUpdate ? 1f - progress : progress, viewMatrix);
        // The step is reported after apply, so listeners see the value already in place.
        notifyStep();
        return true;
    }

    /**
     * @return true once the animation ended or was cancelled
     */
    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Called when the animation starts, before the duration is computed.
     */
    protected void onStart() {
    }

    /**
     * @return the distance a velocity animation covers
     */
    protected float getDistance() {
        // The default is 0, so a velocity animation that does not override this finishes on its
        // first update.
        return 0;
    }

    /**
     * Applies the value at the given progress.
     *
     * @param progress 0 = start value, 1 = end value
     * @param viewMatrix the view matrix passed to {@link #animationUpdate(float[])}
     */
    protected abstract void apply(float progress, float[] viewMatrix);

    protected void notifyStart() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    protected void notifyEnd() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationEnd(this);
        }
    }

    protected void notifyRepeat() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationRepeat(this);
        }
    }

    protected void notifyCancel() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationCancel(this);
        }
    }

    protected void notifyStep() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStep(this, mOffsetDegree);
        }
    }

    /**
     * Linear interpolation from start to end.
     */
    static float lerp(float start, float end, float progress) {
        // For example, lerp(10, 20, 0.3) gives 13. Progress outside 0 to 1 extrapolates past the
        // ends.
        return start + (end - start) * progress;
    }
}
