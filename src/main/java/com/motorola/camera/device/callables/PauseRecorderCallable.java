/*
 * Pauses or resumes the active recorder. On API 24 and above it uses the platform pause and
 * resume; below that it goes through a MediaRecorderMotExt wrapper. On success it returns the
 * elapsedRealtime timestamp taken right after the switch; on failure it returns the exception.
 */
package com.motorola.camera.device.callables;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.execption.MediaRecorderOperationException;
import com.motorola.camera.device.framework.MediaRecorderMotExt;
import com.motorola.camera.device.listeners.RecorderCallbackListener;

public class PauseRecorderCallable extends CameraCallable<Long> {
    private static final String TAG = "PauseRecorderCallable";

    private boolean mPause;

    public PauseRecorderCallable(boolean pause, RecorderCallbackListener errorCallback) {
        super(errorCallback);
        mPause = pause;
    }

    @Override
    public CallableReturn<Long> call() {
        if (Util.DEBUG) {
            Log.d(TAG, (mPause ? "pausing" : "resuming") + " video capture");
        }

        // Placeholder only: each failure path returns the exception, so -1 never reaches the
        // caller.
        Long pauseTime = -1L;

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                pauseRecording(mPause);
            } else {
                pauseRecordingLegacy(mPause);
            }

            // Milliseconds since boot, counting deep sleep, so it is unaffected by wall-clock
            // changes.
            pauseTime = SystemClock.elapsedRealtime();
        } catch (MediaRecorderOperationException | IllegalStateException e) {
            return new CallableReturn<>(e);
        } catch (RuntimeException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "pause recorder failure: ", e);
            }
            return new CallableReturn<>(e);
        }

        return new CallableReturn<Long>(pauseTime);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void pauseRecording(boolean shouldPause) throws IllegalStateException {
        if (shouldPause) {
            getCameraData().mRecorder.pause();
        } else {
            getCameraData().mRecorder.resume();
        }

    }

    private void pauseRecordingLegacy(boolean shouldPause) throws
            MediaRecorderOperationException, RuntimeException {
        // A new wrapper is built around the current recorder on each call, so no wrapper state
        // carries over between pause and resume.
        MediaRecorderMotExt mediaRecorder = new MediaRecorderMotExt(getCameraData().mRecorder);
        mediaRecorder.setPauseRecording(shouldPause);
    }
}
