/*
 * Opens a camera on the camera thread and records it in the shared CameraData. It first honours
 * the device policy, then reuses or releases any camera already open, opens the new id, fills
 * CameraData, and finally installs an error callback that forwards errors to the UI thread. Each
 * failure is returned as the result's exception, not thrown.
 */
package com.motorola.camera.device.callables;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraDump;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.execption.CameraDisabledException;
import com.motorola.camera.device.execption.CameraHardwareException;
import com.motorola.camera.device.framework.CameraMotExt;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.ErrorCallbackListener;

/**
 * Opens the camera with the given id and fills the shared camera data. Camera errors reported
 * later reach the error listener on the UI thread, with the camera error code as the event.
 */
public class OpenCameraCallable extends CameraCallable<Void> {
    private static final String TAG = OpenCameraCallable.class.getSimpleName();

    private final int mCameraId;
    private final ErrorCallbackListener mErrorCallbackListener;

    public OpenCameraCallable(int cameraId, ErrorCallbackListener errorCallbackListener,
            CameraListener listener) {
        super(listener);
        mCameraId = cameraId;
        mErrorCallbackListener = errorCallbackListener;
    }

    @Override
    public CallableReturn<Void> call() {
        DevicePolicyManager dpm = (DevicePolicyManager) CameraApp.getInstance()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks whether any device admin has disabled the camera; if one has, the
        // current camera is left as it is.
        if (dpm != null && dpm.getCameraDisabled(null)) {
            return new CallableReturn<>(new CameraDisabledException("Camera disabled by policy"));
        }

        CameraHandlerThread.CameraData cameraData = getCameraData();
        if (cameraData.mCamera != null) {
            // Opening the same id again is a no-op success, and the error callback and listener
            // from the first open stay in place.
            if (cameraData.mCameraId == mCameraId) {
                if (Util.DEBUG) Log.d(TAG, "camera " + mCameraId + " already open");
                return new CallableReturn<>((Void) null);
            }
            // Another camera is still open; it must be released before this one can open.
            CloseCameraCallable.resetRecorder(cameraData, true);
            CloseCameraCallable.resetPlayer(cameraData, true);
            cameraData.mCamera.release();
            cameraData.mCamera = null;
            // The fields are reset to the no-camera state, so a failed open below leaves
            // CameraData with mCameraId -1 and no camera.
            cameraData.mLastFacing = cameraData.mFacing;
            cameraData.mCameraId = -1;
            cameraData.mParameters = null;
        }

        Camera camera;
        try {
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.HAL_OPEN);
            }
            camera = Camera.open(mCameraId);
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.HAL_OPEN);
            }
            // Turned into an exception so that a missing camera takes the same failure path as an
            // open that throws.
            if (camera == null) {
                throw new RuntimeException("No camera with id " + mCameraId);
            }
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to open camera " + mCameraId, re);
            // Process information is gathered, and its app name is attached to the hardware
            // exception.
            CameraDump dump = new CameraDump();
            dump.evaluateProcessInfo();
            return new CallableReturn<>(new CameraHardwareException(re, dump.getAppName()));
        }

        cameraData.mFacing = CameraApp.getInstance().getCameraInfo(mCameraId).facing;
        cameraData.mParameters = camera.getParameters();
        // mCamera is volatile and is written after facing and parameters, so a thread that sees
        // the new camera also sees those values.
        cameraData.mCamera = camera;
        cameraData.mCameraId = mCameraId;
        // Built only after a successful open, around the camera just opened.
        cameraData.mMotCameraExt = new CameraMotExt(camera);

        // The callback captures these copies rather than the callable itself.
        final ErrorCallbackListener errorListener = mErrorCallbackListener;
        final int cameraId = mCameraId;
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(final int error, Camera camera) {
                Log.e(TAG, "camera error " + error + " on camera " + cameraId);
                // The error is logged even when no listener was given.
                if (errorListener == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onEventCallback(error, cameraId);
                    }
                });
            }
        });

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
