/*
 * Hands one caller-owned byte array to the open camera's buffer queue, on the camera thread.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.device.listeners.CameraListener;

/**
 * Queues a buffer for preview frames delivered with setPreviewCallbackWithBuffer.
 */
public class AddCallbackBufferCallable extends CameraCallable<Void> {
    private static final String TAG = AddCallbackBufferCallable.class.getSimpleName();

    private final byte[] mBuffer;

    public AddCallbackBufferCallable(byte[] buffer, CameraListener listener) {
        super(listener);
        mBuffer = buffer;
    }

    @Override
    public CallableReturn<Void> call() {
        // With no camera open, the buffer is not queued and the listener gets onError.
        Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        // A later frame fills the array, which comes back through the callback that
        // SetPreviewCallbackCallable installs with oneshot.
        camera.addCallbackBuffer(mBuffer);
        return new CallableReturn<>((Void) null);
    }

    /** Runs once per frame, so it is not logged. */
    @Override
    protected boolean shouldLog() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
