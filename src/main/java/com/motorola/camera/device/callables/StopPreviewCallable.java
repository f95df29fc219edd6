/*
 * Stops the camera preview on the opened camera, or returns an exception result when no camera is
 * open; the listener receives the outcome through the base class.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.device.listeners.CameraListener;

/** Callable class to stop the preview mode. */
public class StopPreviewCallable extends CameraCallable<Void> {
    private static final String TAG = "StopPreviewCallable";

    public StopPreviewCallable(CameraListener listener) {
        super(listener);
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        // Only the preview stream is halted; the camera itself stays open.
        camera.stopPreview();

        // Don't return anything from the call()
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
} // StopPreviewCallable
