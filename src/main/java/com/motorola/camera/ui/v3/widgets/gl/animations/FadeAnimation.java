/*
 * Animates texture alpha linearly from a start value to an end value over a fixed duration,
 * optionally repeating. RESTART replays the fade from the start value each pass, while REVERSE
 * alternates forward and backward passes. startAnimation resets the counters and time, and then
 * each animationUpdate computes the fraction of the current pass, handles pass completion and
 * repeat limits, and sets the same alpha on every texture. When the animation finishes, the final
 * alpha is mEnd after a forward pass or mStart after a reverse pass.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Fade animation
 *
 */
public class FadeAnimation extends Animation<Texture> {
    private static final String TAG = FadeAnimation.class.getSimpleName();

    private final RepeatMode mRepeatMode;

    private final int mRepeatCount;

    private final long mDuration;

    private final float mStart;

    private final float mEnd;

    private final float mDelta;

    private long mStartTime;

    private int mCurrentCount;

    private boolean mReverseUpdate;

    /**
     * repeatCount counts extra passes after the first, and -1 means endless. With 0 the animation
     * ends after one pass; with REVERSE and 1 it fades start to end to start and ends at the start
     * alpha.
     */
    public FadeAnimation(AnimationCallback callback, long duration, float start, float end,
            RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mDuration = duration;
        mStart = start;
        mEnd = end;
        mDelta = mEnd - mStart;

        setInterpolator(new LinearInterpolator());
    }

    public void startAnimation(Texture texture, int unused) {
        startAnimation(new Texture[] {
            texture
        }, unused);
    }

    @Override
    public void startAnimation(Texture[] textures, int unused) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        // Counters and flags are reset here, so one instance can be started again.
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        // Canceling jumps straight to the end alpha, even during a reverse pass.
        if (mCanceled) {
            for (Texture texture : getTextures()) {
                texture.setAlpha(mEnd);
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        long currentTime = SystemClock.uptimeMillis();
        long passedTime = currentTime - mStartTime;
        float fraction = passedTime / (float)mDuration;
        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        if (!mReverseUpdate) {
            // A pass ends only once the fraction exceeds 1. With RESTART the alpha set to mEnd
            // below is overwritten in the same call by mStart, because the fraction is then reset
            // to 0.
            if (fraction > 1f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    for (Texture texture : getTextures()) {
                        texture.setAlpha(mEnd);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                // Timing restarts at this frame, so any time past the duration is dropped instead
                // of carried into the next pass.
                mStartTime = currentTime;
                switch (mRepeatMode) {
                    case RESTART:
                        for (Texture texture : getTextures()) {
                            texture.setAlpha(mEnd);
                        }
                        break;
                    case REVERSE:
                        mReverseUpdate = true;
                        break;
                }
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
                fraction = 0f;
            }
        } else {
            // Finishing a reverse pass uses mStart as the final alpha, and unlike the forward
            // branch it does not call onAnimationRepeat.
            if (fraction > 1f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    for (Texture texture : getTextures()) {
                        texture.setAlpha(mStart);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                mStartTime = currentTime;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                    default:
                        break;
                }
                fraction = 0f;
            }
        }

        float opacity;
        if (mReverseUpdate) {
            // Example with start 0 and end 1 at fraction 0.25: a reverse pass gives 1 - 0.25 =
            // 0.75, and a forward pass gives 0.25.
            opacity = mEnd - (mDelta * mInterpolator.getInterpolation(fraction));
        } else {
            opacity = mStart + (mDelta * mInterpolator.getInterpolation(fraction));
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "opacity: " + opacity);
        }
        for (Texture texture : getTextures()) {
            texture.setAlpha(opacity);
        }

        return true;
    }

}
