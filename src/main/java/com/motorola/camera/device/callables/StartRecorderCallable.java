/*
 * Starts the already prepared MediaRecorder held in the shared camera data and reports when it
 * started. Before starting, call() registers one wrapper as both the info and error listener, so
 * recorder events reach the status listener. The call's own result goes to the callback listener
 * handed to the base class. On success the result carries the elapsed-realtime timestamp; on a
 * runtime failure the recorder is reset and the exception is returned instead.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.listeners.RecorderCallbackListener;
import com.motorola.camera.device.listeners.RecorderStatusListener;

/** Callable to start the recorder. */
public class StartRecorderCallable extends CameraCallable<Long> {
    private static final String TAG = "StartRecorderCallable";

    /**
     * Receives recorder info and error events through RecorderStatusWrapper; if it is null, those
     * events are dropped.
     */
    private RecorderStatusListener mStatusListener;

    /** Interface to set the listener while constructing the video recorder. */
    public StartRecorderCallable(RecorderStatusListener statusListener,
                                 RecorderCallbackListener callbackListener) {
        super(callbackListener);
        mStatusListener = statusListener;
    }

    @Override
    public CallableReturn<Long> call() {
        CameraHandlerThread.CameraData data = getCameraData();
        if (Util.DEBUG) Log.d(TAG, "starting video capture");

        MediaRecorder recorder = data.mRecorder;
        RecorderStatusWrapper listenerWrapper = new RecorderStatusWrapper(mStatusListener);

        // Registered before start() so that events raised while the recorder is starting already
        // have a receiver.
        recorder.setOnInfoListener(listenerWrapper);
        recorder.setOnErrorListener(listenerWrapper);

        long startTimeStamp = -1;
        try {
            if (Util.KPI) CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_START);
            recorder.start();
            if (Util.KPI) CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_START);
            // Taken after start() returns, in milliseconds since boot including deep sleep, so it
            // is on the same clock as the stop timestamp from StopRecorderCallable.
            startTimeStamp = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            if (Util.DEBUG) Log.d(TAG, "start recorder failure", e);
            // The recorder is reset before the error result is built, so the caller gets the
            // exception only after this cleanup has run.
            CloseCameraCallable.resetRecorder(getCameraData(), true); // call reset if error
            return new CallableReturn<Long>(e);
        }

        return new CallableReturn<Long>(startTimeStamp);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /** Wrapper class for recorder events. */
    private class RecorderStatusWrapper implements MediaRecorder.OnInfoListener,
            MediaRecorder.OnErrorListener {
        private final RecorderStatusListener mListener;

        /**
         * The wrapper class for info and error callbacks
         * @param listener Callback
         */
        public RecorderStatusWrapper(RecorderStatusListener listener) {
            mListener = listener;
        }

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (mListener == null) return;
            // The event type is sent as the ordinal of the INFO or ERROR constant, and the raw
            // what/extra codes pass through unchanged.
            mListener.onEventCallback(RecorderStatusListener.RecorderStatus.TYPE.INFO.ordinal(),
                    new RecorderStatusListener.RecorderStatus(what, extra));
        }

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (mListener == null) return;
            mListener.onEventCallback(RecorderStatusListener.RecorderStatus.TYPE.ERROR.ordinal(),
                    new RecorderStatusListener.RecorderStatus(what, extra));
        }
    } // RecorderStatusWrapper
}
