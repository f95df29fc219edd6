/*
 * Base of every camera operation. run() times call(), wraps an escaping runtime exception into a
 * CallableReturn and posts callback() to the UI thread, which then picks onError or onComplete.
 * mBegin is shared by both halves, so the logs report the time from start to delivery.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.listeners.CallableListener;

import java.lang.ref.WeakReference;

/**
 * A camera operation. call() runs on the camera thread; its result is posted to the UI thread and
 * handed to callback(), which reports it to the listener. A runtime exception thrown by call() is
 * reported as the result's exception, so it reaches onError and the camera thread lives on.
 *
 * <p>The listener is held strongly only until the result is delivered; after that, as for events
 * that arrive later, it is held weakly and a listener that is gone drops the event.
 */
public abstract class CameraCallable<T> {

    protected final WeakReference<CallableListener> mCameraListener;

    /** Keeps the listener alive while the operation is pending. */
    private CallableListener mPendingListener;

    /**
     * Start time in elapsedRealtime milliseconds, set in run() and read again in callback() for
     * the durations logged there.
     */
    private long mBegin;

    /**
     * A null listener gives a reference that always returns null, and results are then dropped.
     */
    public CameraCallable(CallableListener listener) {
        mCameraListener = new WeakReference<>(listener);
        mPendingListener = listener;
    }

    public void run() {
        if (Util.DEBUG && shouldLog()) Log.d(getTag(), "Begin");
        mBegin = SystemClock.elapsedRealtime();

        CallableReturn<T> result;
        try {
            result = call();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here, since call() declares no checked exceptions.
            result = new CallableReturn<>(e);
        }

        if (Util.DEBUG && shouldLog()) {
            Log.d(getTag(), "End (dur:" + (SystemClock.elapsedRealtime() - mBegin) + ")");
        }

        // result is assigned in two branches, so this final copy is what the anonymous Runnable
        // can capture.
        final CallableReturn<T> cr = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback(cr);
                } finally {
                    // Cleared in finally so that the strong hold ends even when callback() throws;
                    // later events then rely on the weak reference alone.
                    mPendingListener = null;
                }
            }
        });
    }

    public abstract CallableReturn<T> call();

    public abstract String getTag();

    /**
     * Runs on the UI thread. A null listener drops the result.
     */
    @SuppressWarnings("unchecked")
    public void callback(CallableReturn<T> cr) {
        // While mPendingListener is set, this finds the listener alive; otherwise a collected
        // listener means the result is only logged.
        final CallableListener listener = mCameraListener.get();

        if (cr.exception != null) {
            // Exceptions are logged whatever the debug flag says, unless a subclass turns
            // shouldLogExceptions off.
            if (shouldLogExceptions()) {
                Log.w(getTag(), "Exception in result (dur:"
                        + (SystemClock.elapsedRealtime() - mBegin) + ")", cr.exception);
            }
            if (listener != null) {
                listener.onError(cr.exception);
            }
        } else {
            if (Util.DEBUG && shouldLog()) {
                Log.d(getTag(), "Result success (dur:" + (SystemClock.elapsedRealtime() - mBegin) + ")");
            }
            if (listener != null) {
                listener.onComplete(cr.value);
            }
        }
    }

    protected boolean shouldLog() {
        return true;
    }

    protected boolean shouldLogExceptions() {
        return true;
    }

    /**
     * The shared camera state; safe to call from any thread.
     */
    protected CameraHandlerThread.CameraData getCameraData() {
        return CameraHandlerThread.getCameraData();
    }

    protected Camera.Parameters getCameraParameters() {
        return getCameraData().mParameters;
    }

    protected static void runOnUiThread(Runnable r) {
        CameraApp.getInstance().postRunnable(r);
    }
}
