package com.motorola.camera.panorama;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

import java.nio.ByteBuffer;

/**
 * Class that handles all background tasks during panorama.
 */
public class PanoramaService {
    private static final String TAG = PanoramaService.class.getSimpleName();

    /**
     * Every message uses this one type; the callable in msg.obj selects the work.
     */
    private static final int DEFAULT_MSG_TYPE = 1;

    /**
     * Holder idiom: the service and its thread are created on first use, and class initialization
     * makes that thread-safe.
     */
    private static PanoramaService getInstance() {
        return LazyLoader.INSTANCE;
    }

    private volatile Handler mServiceHandler;

    private PanoramaService() {
        // getLooper() blocks until the started thread has prepared its looper.
        HandlerThread panoramaThread = new PanoHandlerThread(TAG);
        panoramaThread.start();
        Looper serviceLooper = panoramaThread.getLooper();
        // Every queued callable runs on the panorama handler thread.
        mServiceHandler = new Handler(serviceLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // One looper thread runs callables one at a time in FIFO order, so they never
                // overlap. PanoSaveCallable relies on running on this thread.
                PanoCallable<?> callable = (PanoCallable<?>)msg.obj;

                callable.run();
                return true;
            }
        });
    }

    /**
     * Schedule an initialization command on the panorama handler thread.
     */
    public static void init(PreviewSize previewSize,
                int sizeFlag,
                PanoListener listener) {
        getInstance().addCallable(new PanoInitCallable(previewSize, sizeFlag, listener));
    }

    /**
     * Schedule a capture command on the panorama handler thread.
     */
    public static void capture(PreviewSize previewSize,
            int direction,
            float angleStart,
            float angleEnd,
            int sizeFlag,
            PanoCaptureListener listener) {
        getInstance().addCallable(new PanoCaptureCallable(previewSize, direction, angleStart, angleEnd, sizeFlag, listener));
    }

    /**
     * Schedule a cleanup command on the panorama handler thread.
     *
     * @param listener the listener to be notified.
     */
    public static void cleanup(PanoListener listener) {
        getInstance().addCallable(new PanoCleanupCallable(listener));
    }

    /**
     * Schedule a preview request on the panorama handler thread.
     *
     * @param listener the listener to notify when the preview is ready
     */
    public static void getPreview(PanoGetPreviewListener listener) {
        getInstance().addCallable(new PanoGetPreviewCallable(listener));
    }

    /**
     * Schedule the saving of a panorama image on the panorama handler thread.
     *
     * @param listener the listener to notify of save progress
     */
    public static void saveImage(CaptureRecord captureRecord, PanoSaveListener listener) {
        getInstance().addCallable(new PanoSaveCallable(captureRecord, listener));
    }

    /**
     * Cancel the current capture. This method does *not* execute on the handler
     * thread, so active panorama tasks see the cancel right away.
     */
    public static void cancel() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancel");
        }
        // Runs on the caller's thread and reaches the handler thread's state only through mLock.
        PanoHandlerThread panoThread = (PanoHandlerThread)getInstance()
                .mServiceHandler.getLooper().getThread();
        synchronized (panoThread.mLock) {
            // Only ever set to true in this class.
            panoThread.mCancelCapture = true;
            if (panoThread.mReportProgressTask != null) {
                // Does not interrupt; the task stops at its next poll.
                panoThread.mReportProgressTask.cancel(false);
            }
        }
    }

    /**
     * Schedule processing of a preview frame on the panorama handler thread.
     *
     * @param frame the previewFrame.
     */
    static void processFrame(ByteBuffer frame, PanoListener listener) {
        getInstance().addCallable(new PanoProcessFramesCallable(frame, listener));
    }

    private void addCallable(PanoCallable<?> callable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, callable));
    }

    /**
     * Holds the lazily created singleton instance.
     */
    private static final class LazyLoader {
        private static final PanoramaService INSTANCE = new PanoramaService();
    }

    /**
     * mCancelCapture and mReportProgressTask are shared with cancel() callers and are accessed
     * under mLock.
     */
    static final class PanoHandlerThread extends HandlerThread{
        public PanoHandlerThread(String tag){
            super(tag);
        }

        boolean mCancelCapture = false;
        PanoSaveCallable.ReportProgressTask mReportProgressTask;

        final Object mLock = new Object();
    }
}
