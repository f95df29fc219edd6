/*
 * Base class for frame detectors that scan camera frames on a background executor. The constructor
 * builds a fixed thread pool whose threads take the subclass's thread name and priority 2.
 * initialize() runs the subclass setup once and starts the scan-rate clock. processFrame() then
 * gates each frame on initialization and the subclass's shouldProcessFrame(), checks a buffer out
 * of the DetectorFrameHolder, stamps the scan time and submits the subclass's runnable. cleanup()
 * cancels the latest job, runs the subclass teardown and shuts the executor down. Merged results
 * come back through onMergedResult() and are kept in mlastResult for the subclass.
 */
package com.motorola.camera.detector;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.runnables.DetectorRunnable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public abstract class Detector implements OnMergeCallback {
    protected static final int AVOID_BIGCORE_PRIORITY = 2;
    public static final int TYPE_ALL = -1;
    public static final int TYPE_BARCODE_QR_ZXING = 1;
    public static final int TYPE_BCR_MITAVIK = 2;
    /**
     * Built once in the static block from the two concrete type ids and made unmodifiable;
     * TYPE_ALL is not part of it.
     */
    public static final List<Integer> mDetectorTypeList;
    /**
     * Only the most recently submitted job is tracked, so cancelProcessing() can interrupt that
     * one alone even if getPoolSize() allows more threads.
     */
    protected Future mCurrentJob;
    protected final int mDetectorId;
    protected ExecutorService mExecutor;
    protected boolean mInitialized;
    protected long mLastScanTime;
    /**
     * Default schedule: during the first 20 seconds after initialize(), scans need at least 800 ms
     * between them; after that they need 5000 ms.
     */
    protected int[][] mScanRateMap;
    protected long mStartTime;
    /**
     * Written under this object's lock by onMergedResult(); subclasses hand it to their runnables.
     */
    protected MergedResult mlastResult;

    public interface OnDetectionCompleteCallback {
        void onDetectionComplete(int i, Tidbit tidbit);
    }

    public Detector(Handler cameraHandler, int detectorId) {
        this.mScanRateMap = new int[][]{new int[]{0, 800}, new int[]{20, 5000}};
        // getPoolSize() runs during super construction, before subclass fields are assigned, so an
        // override must not depend on them; getThreadName() is only called later, when the pool
        // creates a thread.
        this.mExecutor = Executors.newFixedThreadPool(getPoolSize(), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, Detector.this.getThreadName());
                t.setPriority(2);
                return t;
            }
        });
        this.mDetectorId = detectorId;
        this.mInitialized = false;
    }

    static {
        List<Integer> typeList = new ArrayList();
        typeList.add(Integer.valueOf(TYPE_BARCODE_QR_ZXING));
        typeList.add(Integer.valueOf(TYPE_BCR_MITAVIK));
        mDetectorTypeList = Collections.unmodifiableList(typeList);
    }

    public synchronized void onMergedResult(MergedResult result) {
        this.mlastResult = result;
    }

    public int getDetectorId() {
        return this.mDetectorId;
    }

    /**
     * The start and last-scan times are reset on every call, even when already initialized, so the
     * scan-rate schedule restarts. When a subclass supplies an initialization runnable, it runs
     * synchronously on the calling thread after doInitialization(), and the detector counts as
     * initialized whatever doInitialization() returned.
     */
    public final void initialize() {
        this.mStartTime = SystemClock.uptimeMillis();
        this.mLastScanTime = this.mStartTime;
        long startTime = Util.VERBOSE ? SystemClock.uptimeMillis() : 0;
        if (!this.mInitialized) {
            boolean initialized = doInitialization();
            Runnable r = getInitializationRunnable();
            if (r != null) {
                r.run();
                this.mInitialized = true;
            } else {
                this.mInitialized = initialized;
            }
        }
        if (Util.VERBOSE) {
            Log.v(getTag(), "init complete: " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
    }

    /**
     * Only acts when initialized. The running job is cancelled with interruption before
     * doCleanup() releases subclass resources, and shutdown() stops new submissions, so later
     * processFrame() calls are rejected.
     */
    public final void cleanup() {
        long startTime = Util.VERBOSE ? SystemClock.uptimeMillis() : 0;
        if (this.mInitialized) {
            cancelProcessing();
            doCleanup();
            this.mExecutor.shutdown();
            this.mInitialized = false;
        }
        if (Util.VERBOSE) {
            Log.v(getTag(), "cleanup complete: " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
    }

    /**
     * With this default, and no initialization runnable, the detector never becomes initialized
     * and processFrame() always returns false.
     */
    protected boolean doInitialization() {
        return false;
    }

    protected void doCleanup() {
    }

    protected int getPoolSize() {
        return 1;
    }

    public Runnable getInitializationRunnable() {
        return null;
    }

    public void cancelProcessing() {
        if (this.mCurrentJob != null) {
            this.mCurrentJob.cancel(true);
        }
    }

    // Each entry is {seconds since start, minimum milliseconds between scans}
    protected boolean scanRateOk(int[][] scanRateMap) {
        // Walks the map from the last entry backwards and applies the first entry whose start
        // second is strictly passed. With the default map, at 12 s: 12000 > 20000 fails, 12000 > 0
        // holds, so 800 ms since the last scan is needed; at 30 s, 5000 ms is needed. Right at
        // start (diff 0) no entry matches and the result is false.
        long now = SystemClock.uptimeMillis();
        long diff = now - this.mStartTime;
        long timeSinceLastScan = now - this.mLastScanTime;
        for (int i = scanRateMap.length - 1; i >= 0; i--) {
            if (diff > ((long) (scanRateMap[i][0] * 1000))) {
                return timeSinceLastScan >= ((long) scanRateMap[i][1]);
            }
        }
        return false;
    }

    /**
     * Returns true only when a job was submitted; the checked-out buffer then stays checked out
     * for the runnable.
     */
    public final boolean processFrame(DetectorFrameHolder detectorHandler, int position, ScanningEngine.FrameInfo info, OnDetectionCompleteCallback callback) {
        if (!this.mInitialized) {
            if (Util.DEBUG) {
                Log.d(getTag(), "not initialized");
            }
            return false;
        } else if (!shouldProcessFrame()) {
            return false;
        } else {
            ByteBuffer overlay = detectorHandler.checkout(position);
            // Stamped before submission, so a rejected attempt still counts as a scan for rate
            // limiting.
            this.mLastScanTime = SystemClock.uptimeMillis();
            try {
                this.mCurrentJob = this.mExecutor.submit(getDetectorRunnable(position, overlay, info, callback));
                return true;
            } catch (RejectedExecutionException e) {
                if (Util.DEBUG) {
                    Log.d(getTag(), "Executor not allowing any more.", e);
                }
                // Undoes the checkout above so the holder's count for this position is balanced
                // again.
                detectorHandler.checkIn(position);
                return false;
            }
        }
    }

    protected abstract DetectorRunnable getDetectorRunnable(int i, ByteBuffer byteBuffer, ScanningEngine.FrameInfo frameInfo, OnDetectionCompleteCallback onDetectionCompleteCallback);

    protected abstract String getTag();

    protected abstract String getThreadName();

    protected abstract boolean shouldProcessFrame();
}
