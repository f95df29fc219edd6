package com.motorola.camera.detector.runnables;

import android.os.SystemClock;

import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.nio.ByteBuffer;

/**
 * Abstract Runnable for asynchronous detection tasks
 */
public abstract class DetectorRunnable<T> implements Runnable {

    protected final ByteBuffer mFrame;
    protected final ScanningEngine.FrameInfo mFrameInfo;
    protected final int mFramePosition;
    protected final Detector.OnDetectionCompleteCallback mCallback;
    protected long mScanStartTime;
    protected long mScanEndTime;

    private boolean mIsCanceled;

    public DetectorRunnable(int position, ByteBuffer frame, ScanningEngine.FrameInfo info,
            Detector.OnDetectionCompleteCallback cb) {
        mFramePosition = position;
        mFrame = frame;
        mFrameInfo = new ScanningEngine.FrameInfo(info);
        mCallback = cb;
        mScanStartTime = 0;
        mScanEndTime = 0;
    }

    /**
     * @return whether the detection task has been canceled
     */
    protected final boolean isCanceled() {
        // Thread.interrupted() clears the interrupt flag, so it is set again for other code on
        // this thread. The cancellation is also latched so later checks stay true.
        if (!mIsCanceled && Thread.interrupted()) {
            mIsCanceled = true;
            Thread.currentThread().interrupt();
        }
        return mIsCanceled;
    }

    /**
     * Set the time the scan started
     */
    protected final void setScanStartTime() {
        mScanStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Set the time the scan ended
     */
    protected final void setScanEndTime() {
        mScanEndTime = SystemClock.uptimeMillis();
    }

    /**
     * make edits to tidbit when ready to send to processing step
     * tidbit may be modified from onParse's result
     */
    protected void updateCheckinData(Tidbit tidbit, @AlwaysAwareData.SCAN_RESULT int result) {
        if (tidbit == null) {
            // no tidbit to send to processing step
            return;
        }
        // Scan time is recorded only when both timestamps were set. It uses uptimeMillis, a
        // different clock from mDetectionTime.
        if (mScanStartTime != 0 && mScanEndTime != 0) {
            tidbit.mAlwaysAwareData.mScanTime =
                    mScanEndTime - mScanStartTime;
        }
        tidbit.mAlwaysAwareData.setCameraUsed(mFrameInfo);
        tidbit.mAlwaysAwareData.mScanSuccess = result;
        tidbit.mAlwaysAwareData.mDetectionTime =
                SystemClock.elapsedRealtime();
    }

    /**
     * Perform the asynchronous detection task by:
     * Scanning: Deriving data of interest from an image
     * Merging: Combining a new scan result with the previous result
     * Parsing: Transforming the raw scan result into a tidbit
     */
    @Override
    public final void run() {
        // Each stage is skipped once cancelled, and later stages then receive null.
        T scanResult = null;
        T mergedResult = null;
        Tidbit tidbitResult = null;
        if (!isCanceled()) {
            setScanStartTime();
            scanResult = onScan();
            setScanEndTime();
        }
        if (!isCanceled()) {
            mergedResult = onMerge(scanResult);
        }
        if (!isCanceled()) {
            tidbitResult = onParse(mergedResult);
        }
        // The callback is always invoked, even after cancellation, with a null tidbit if nothing
        // was produced.
        if (mCallback != null) {
            mCallback.onDetectionComplete(mFramePosition, tidbitResult);
        }
    }

    public abstract T onScan();
    public abstract Tidbit onParse(T mergedResult);
    public abstract String getTag();

    public abstract T onMerge(T scanResult);
}
