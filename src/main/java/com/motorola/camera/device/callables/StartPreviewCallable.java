package com.motorola.camera.device.callables;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.CallableListener;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.device.listeners.StartPreviewListener.StartPreviewData;

import java.io.IOException;

/** Callable class to start the preview mode. */
public class StartPreviewCallable extends CameraCallable<StartPreviewData> {
    private static final String TAG = "StartPreviewCallable";

    private final SurfaceTexture mSurfaceTexture;
    private final SurfaceHolder mSurfaceHolder;
    /**
     * Captured at construction from the camera id setting at that moment, not when call() runs.
     */
    private final Camera.CameraInfo mCameraInfo; /* Available as long as one the camera
                                                        has been initialized */

    /** Callback for preview streaming. */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (Util.DEBUG) Log.d(TAG, "Start preview callback rx");
            // The listener may be gone by the time the frame arrives, so it is checked for null
            // before use.
            StartPreviewListener listener = (StartPreviewListener)mCameraListener.get();

            StartPreviewData previewData = new StartPreviewData();
            // The camera has been closed, so dropping the async requests
            if (getCameraData().mCameraId == -1) return;
            previewData.mDisplayOrientation = SetDisplayOrientationCallable
                    .getDisplayOrientation(mCameraInfo);
            previewData.mFacing = mCameraInfo.facing;
            if (listener != null) listener.onComplete(previewData);
        }
    };

    /**
     * Initializes an object that starts the preview mode.
     * @param listener Callback
     */
    public StartPreviewCallable(StartPreviewListener listener) {
        super(listener);
        // With neither surface set, call() attaches nothing and the camera keeps whatever preview
        // target it already has.
        mSurfaceTexture = null;
        mSurfaceHolder = null;
        mCameraInfo = getCameraInfo();
    }

    /**
     * Initializes an object that starts the surface texture preview mode.
     * @param listener Callback
     */
    public StartPreviewCallable(SurfaceTexture surfaceTexture,
                                StartPreviewListener listener) {
        super(listener);
        mSurfaceTexture = surfaceTexture;
        mSurfaceHolder = null;
        mCameraInfo = getCameraInfo();
    }

    /**
     * Initializes an object that starts the surface holder preview mode.
     * @param listener Callback
     */
    public StartPreviewCallable(SurfaceHolder surfaceHolder,
                                StartPreviewListener listener) {
        super(listener);
        mSurfaceTexture = null;
        mSurfaceHolder = surfaceHolder;
        mCameraInfo = getCameraInfo();
    }

    @Override
    public CallableReturn<StartPreviewData> call() {
        Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<StartPreviewData>(new Exception("Camera isn't opened"));
        }

        // A failure to attach the surface is only logged; preview is still started.
        try {
            if (mSurfaceTexture != null) {
                camera.setPreviewTexture(mSurfaceTexture);
            } else if (mSurfaceHolder != null) {
                camera.setPreviewDisplay(mSurfaceHolder);
            }
        } catch(IOException e) {
            Log.e(TAG,"setPreviewDisplay failed.");
        }

        try {
            // Start the preview
            startPreview(camera, mPreviewCallback);
        } catch(RuntimeException e) {
            return new CallableReturn<StartPreviewData>(e);
        }

        // Success carries no data here; completion arrives later through mPreviewCallback.
        return new CallableReturn<StartPreviewData>((StartPreviewData)null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void callback(CallableReturn<StartPreviewData> cr) {
        // Propagate the notification to the user if there's an error
        if (cr.exception != null) {
            CallableListener listener = mCameraListener.get();
            if (listener != null) listener.onError(cr.exception);
        }
    }

    /**
     * Initialize the camera preview
     * @param camera
     * @param previewCallback Preview data will be returned with this callback.
     */
    private static void startPreview(Camera camera, Camera.PreviewCallback previewCallback) {
        if (Util.KPI) CameraApp.getInstance().getCameraKpi().
                startKpiRecord(CameraKpi.KPI.START_PREVIEW);
        // Register for Preview notification
        camera.setOneShotPreviewCallback(previewCallback);
        // Start Viewfinder
        camera.startPreview();
        // AWB/AE convergence timing starts where preview start timing ends.
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.START_PREVIEW);
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.AWB_AE_CONVERGENCE);
        }
    }

    /** Initializes the camera info as a variable (no need to fetch it more than once). */
    private Camera.CameraInfo getCameraInfo() {
        CameraApp cameraApp = CameraApp.getInstance();
        return cameraApp.getCameraInfo(cameraApp.getSettings().
                getCameraIdSetting().getValue());
    }
} // StartPreviewCallable
