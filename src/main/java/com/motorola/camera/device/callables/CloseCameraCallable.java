/*
 * Closes the open camera and frees the media objects held in the shared camera data. Any recorder
 * and player are reset and released first. The camera is then reconnected, released and its fields
 * cleared. After that the latch is counted down so that a waiting thread can go on. A failed
 * reconnect does not stop the release, and its error is returned only after the cleanup. The
 * static reset helpers also serve other callables, such as the tone player, that need to drop a
 * player or recorder without closing the camera.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.listeners.CameraListener;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class CloseCameraCallable extends CameraCallable<Void> {
    private static final String TAG = "CloseCameraCallable";
    /**
     * Counted down only after the camera is released and the data cleared, and only when a camera
     * was open; null means no thread is waiting.
     */
    private CountDownLatch mLatch;

    public CloseCameraCallable(CountDownLatch latch, CameraListener exceptionCallback) {
        super(exceptionCallback);
        mLatch = latch;
    }

    @Override
    public CallableReturn<Void> call() {
        CameraHandlerThread.CameraData cameraData = getCameraData();

        // Both are reset and released before the open check, so the media objects are dropped even
        // when the camera itself is not open.
        resetRecorder(cameraData, true);
        resetPlayer(cameraData, true);

        Camera camera = cameraData.mCamera;
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }

        IOException reconnectError = null;
        try {
            // If reconnect fails, the camera is still released and the camera data cleared, and
            // the error is returned afterwards.
            camera.reconnect();
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "reconnect failed.");
            }
            reconnectError = e;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "releasing camera");
        }

        // When Util.KPI is on, the release call alone is bracketed for timing.
        if (Util.KPI){
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.HAL_RELEASE);
        }
        camera.release();
        if (Util.KPI){
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.HAL_RELEASE);
        }

        // Nulling mCamera is what the other callables test for an open camera; mLastFacing keeps
        // the facing of the camera just closed, and -1 leaves no camera id held.
        cameraData.mCamera = null;
        cameraData.mLastFacing = cameraData.mFacing;
        cameraData.mCameraId = -1;
        cameraData.mParameters = null;

        if (mLatch != null) {
            mLatch.countDown();
        }

        // Callers see the reconnect error only after the camera is gone and the latch has fired.
        if (reconnectError != null) {
            return new CallableReturn<>(reconnectError);
        }

        return new CallableReturn<>((Void) null);
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Reset stops any running recording. With release true, the recorder is also released and the
     * field nulled; with false, the object stays in the data in its reset state for reuse.
     * Afterwards the camera is reconnected to regain control from the recorder, and an IOException
     * there is only printed in debug builds. Nothing happens when no recorder is held.
     */
    public static void resetRecorder(CameraHandlerThread.CameraData cameraData, boolean release) {
        if (cameraData.mRecorder != null) {
            // in case we close while recording
            cameraData.mRecorder.reset();
            // Safe guard against calls during release
            cameraData.mRecorder.setOnInfoListener(null);
            cameraData.mRecorder.setOnErrorListener(null);
            if (release) {
                if (Util.KPI){
                    CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_RELEASE);
                }
                cameraData.mRecorder.release();
                cameraData.mRecorder = null;
                if (Util.KPI){
                    CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_RELEASE);
                }
            }
            try {
                // reconnect the camera as the recorder may have used it
                cameraData.mCamera.reconnect();
            } catch (IOException e) {
                if (Util.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as resetRecorder, without a camera reconnect: reset stops playback, and release
     * true also frees the player and nulls the field, while false keeps it. A null player is a
     * no-op.
     */
    public static void resetPlayer(CameraHandlerThread.CameraData cameraData, boolean release) {
        if (cameraData.mPlayer != null) {
            cameraData.mPlayer.reset();
            // Safe guard against calls during release
            cameraData.mPlayer.setOnCompletionListener(null);
            if (release) {
                cameraData.mPlayer.release();
                cameraData.mPlayer = null;
            }
        }
    }
}
