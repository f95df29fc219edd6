/*
 * Attaches the open camera's preview output to either a SurfaceTexture or a SurfaceHolder,
 * whichever the constructor was given, and times the call as a KPI. On success it returns the
 * texture it was built with, which is null when the holder constructor was used.
 */
package com.motorola.camera.device.callables;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.CameraListener;

import java.io.IOException;

public class SetPreviewCallable extends CameraCallable<SurfaceTexture> {

    private static final String TAG = SetPreviewCallable.class.getSimpleName();

    /**
     * Each constructor sets exactly one of these two fields and leaves the other null.
     */
    private final SurfaceTexture mSurfaceTexture;

    private final SurfaceHolder mSurfaceHolder;

    public SetPreviewCallable(SurfaceTexture st, CameraListener listener) {
        super(listener);

        mSurfaceTexture = st;
        mSurfaceHolder = null;
    }

    public SetPreviewCallable(SurfaceHolder sh, CameraListener listener) {
        super(listener);

        mSurfaceTexture = null;
        mSurfaceHolder = sh;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<SurfaceTexture> call() {
        Camera currentCamera = getCameraData().mCamera;

        if (currentCamera == null) {
            return new CallableReturn<SurfaceTexture>(
                    new Exception("Camera isn't opened"));
        }

        if (Util.DEBUG) {
            Log.d(TAG, "device: preview display async task: get connect device status");
        }

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.SET_PREVIEW_DISPLAY);
        }

        try {
            // The texture is checked first. If both are null, nothing is attached and the call
            // still succeeds.
            if (mSurfaceTexture != null) {
                currentCamera.setPreviewTexture(mSurfaceTexture);
            } else if (mSurfaceHolder != null) {
                currentCamera.setPreviewDisplay(mSurfaceHolder);
            }
        } catch (IOException e) {
            // An IOException is returned as the failure, and the finally block still closes the
            // KPI record and logs completion.
            return new CallableReturn<SurfaceTexture>(e);
        } finally {
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().
                        endKpiRecord(CameraKpi.KPI.SET_PREVIEW_DISPLAY);
            }
            if (Util.DEBUG) {
                Log.d(TAG, "device: preview display async task: set preview display complete");
            }
        }

        // Holder-based calls return a null value here.
        return new CallableReturn<SurfaceTexture>(mSurfaceTexture);
    }
}
