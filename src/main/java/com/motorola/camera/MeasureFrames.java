/*
 * Estimates a frame rate by counting measure calls and logging count divided by elapsed time
 * whenever at least INTERVAL_MS has passed, then opening a new window.
 */
package com.motorola.camera;

import android.os.SystemClock;
import android.util.Log;

/**
 * Counts frames and logs the frame rate once per interval.
 */
public class MeasureFrames {
    private static final long INTERVAL_MS = 1000;

    private long mStartTime = -1;
    private int mFrameCount;

    /**
     * Counts one frame; once an interval has passed the rate is logged under the tag.
     */
    public void measure(String tag) {
        long now = SystemClock.elapsedRealtime();
        // The first call only opens the window and is not counted as a frame.
        if (mStartTime < 0) {
            mStartTime = now;
            mFrameCount = 0;
            return;
        }
        mFrameCount++;
        long elapsed = now - mStartTime;
        if (elapsed >= INTERVAL_MS) {
            // Example: 45 frames over 1500 ms logs 30.0; the float multiply keeps the fraction.
            if (Util.DEBUG) Log.d(tag, "fps: " + (mFrameCount * 1000f / elapsed));
            mStartTime = now;
            mFrameCount = 0;
        }
    }
}
