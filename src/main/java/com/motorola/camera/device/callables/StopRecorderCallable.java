/*
 * Stops video recording and reports the stop time. Shutter sound is switched off first, and the
 * recorder is stopped if one exists. The shared recorder is then reset on every path, after a
 * failure as well as after success, before the timestamp or the exception is handed back.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.RecorderCallbackListener;

/** Callable stop recording. */
public class StopRecorderCallable extends CameraCallable<Long> {
    private static final String TAG = "StopRecorderCallable";

    public StopRecorderCallable(RecorderCallbackListener listener) {
        super(listener);
    }

    @Override
    public CallableReturn<Long> call() {
        if (Util.DEBUG) Log.d(TAG, "stopping recorder");

        long stopTimeStamp = -1;
        MediaRecorder recorder = getCameraData().mRecorder;
        getCameraData().mCamera.enableShutterSound(false);

        if (recorder != null) {
            try {
                // Read before stop() is called, so it marks when stopping began rather than when
                // the recorder finished.
                stopTimeStamp = SystemClock.elapsedRealtime();
                CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_STOP);
                recorder.stop();
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_STOP);
            } catch (IllegalStateException e) {
                if (Util.DEBUG) Log.d(TAG, "stop recorder failure: " + e);
                return new CallableReturn<Long>(e);
            } catch (RuntimeException e) {
                if (Util.DEBUG) Log.d(TAG, "stop recorder failure: " + e);
                return new CallableReturn<Long>(e);
            } finally {// call reset if error or not
                // Runs even when a catch block returns, so the reset happens before the exception
                // result leaves call().
                CloseCameraCallable.resetRecorder(getCameraData(), true);
            }
        } else {// no recorder, still reset
            CloseCameraCallable.resetRecorder(getCameraData(), true);
        }
        if (Util.DEBUG) Log.d(TAG, "recorder stopped");

        // When there was no recorder, the value is still -1 and is returned as a normal result,
        // not as an error.
        return new CallableReturn<Long>(stopTimeStamp);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
