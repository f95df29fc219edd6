/*
 * Steps an atlas sprite through a list of frame keys over time. setup, which the second
 * constructor also calls, copies the frames and durations and shows the first frame.
 * startAnimation stamps the start time. Each onPreDraw then sums the durations into one cycle,
 * splits the elapsed time into a pass number and an offset, and sets the matching frame as the
 * resource. Every method that touches this state is synchronized on the instance.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.os.SystemClock;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.Arrays;

/**
 * An atlas sprite that plays a sequence of sprites, each for its own duration. The frame is
 * picked in {@link #onPreDraw(float[], float[])} from the time since {@link #startAnimation()}.
 */
public class AnimatedBitmapTexture extends ResourceTexture {
    private static final String TAG = AnimatedBitmapTexture.class.getSimpleName();

    /** A repeat count that never ends. */
    private static final int INFINITE = -1;

    /**
     * What happens at the end of the sequence: start again, or play it backwards.
     */
    public enum RepeatMode {
        RESTART, REVERSE
    }

    /**
     * Atlas keys in play order; it starts empty, so startAnimation does nothing before setup.
     */
    private int[] mFrames = new int[0];

    /**
     * Frame lengths in ms, read index by index alongside mFrames.
     */
    private long[] mDurations = new long[0];

    private RepeatMode mRepeatMode = RepeatMode.RESTART;

    /**
     * Passes after the first one; INFINITE plays for ever, and 0 plays the sequence once.
     */
    private int mRepeatCount;

    private boolean mAnimating;

    /**
     * Uptime in ms at startAnimation; the pass number and the frame are both derived from it.
     */
    private long mStartTime;

    public AnimatedBitmapTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * @param frames the atlas keys of the frames
     * @param frameDuration how long each frame shows, in ms
     * @param repeatCount times the sequence repeats, -1 for ever
     */
    public AnimatedBitmapTexture(iRenderer renderer, int[] frames, long frameDuration,
            RepeatMode repeatMode, int repeatCount) {
        super(renderer);
        final long[] durations = new long[frames.length];
        Arrays.fill(durations, frameDuration);
        setup(frames, durations, repeatMode, repeatCount);
    }

    /**
     * @param frames the atlas keys of the frames
     * @param durations how long each frame shows, in ms
     * @param repeatCount times the sequence repeats, -1 for ever
     */
    public synchronized void setup(int[] frames, long[] durations, RepeatMode repeatMode,
            int repeatCount) {
        // Copies are kept, so later changes to the caller's arrays do not alter the animation.
        mFrames = frames.clone();
        mDurations = durations.clone();
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        // A new sequence waits for startAnimation before it plays.
        mAnimating = false;
        if (mFrames.length > 0) {
            setResource(mFrames[0]);
        }
    }

    public synchronized void startAnimation() {
        if (mFrames.length == 0) {
            return;
        }
        mStartTime = SystemClock.uptimeMillis();
        mAnimating = true;
        setResource(mFrames[0]);
    }

    /**
     * Stops on the first frame.
     */
    public synchronized void stopAnimation() {
        mAnimating = false;
        if (mFrames.length > 0) {
            setResource(mFrames[0]);
        }
    }

    @Override
    public synchronized void onPreDraw(float[] view, float[] proj) {
        if (!mAnimating) {
            return;
        }
        long cycle = 0;
        for (long duration : mDurations) {
            cycle += duration;
        }
        // A zero or negative total gives no time base and would divide by zero below, so the
        // current frame stays.
        if (cycle <= 0) {
            return;
        }
        final long elapsed = SystemClock.uptimeMillis() - mStartTime;
        final long pass = elapsed / cycle;
        // Example: cycle 300 ms and repeatCount 1 give passes 0 and 1; at elapsed 650 the pass is
        // 2, which is above 1, so the animation stops.
        if (mRepeatCount != INFINITE && pass > mRepeatCount) {
            // The last pass ended: stay on its last frame.
            mAnimating = false;
            // With REVERSE, odd passes run backwards, so a last pass with an odd number ends on
            // the first frame.
            final boolean reversed = mRepeatMode == RepeatMode.REVERSE && mRepeatCount % 2 == 1;
            setResource(reversed ? mFrames[0] : mFrames[mFrames.length - 1]);
            return;
        }
        final boolean backwards = mRepeatMode == RepeatMode.REVERSE && pass % 2 == 1;
        long time = elapsed % cycle;
        int index = 0;
        // The loop stops at the last index, so that frame takes any leftover time. When running
        // backwards it reads the durations from the end. Example: durations {100, 200, 100} and
        // time 50 backwards: 50 is below the last duration, so the index stays 0 and maps to frame
        // 2.
        while (index < mDurations.length - 1
                && time >= mDurations[backwards ? mDurations.length - 1 - index : index]) {
            time -= mDurations[backwards ? mDurations.length - 1 - index : index];
            index++;
        }
        if (backwards) {
            index = mFrames.length - 1 - index;
        }
        setResource(mFrames[index]);
    }
}
