/*
 * Chooses which Camera preview callback mode to install from a null listener and the oneshot flag.
 * The listener is wrapped so that every frame is tagged with the camera id read from CameraData at
 * install time.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.device.listeners.ByteBufferCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;

import java.nio.ByteBuffer;

/**
 * Installs or removes the preview frame callback. With oneshot the frames go into the buffers
 * queued with addCallbackBuffer, one frame per buffer, and the listener re-queues each buffer it
 * is done with; otherwise the camera allocates a buffer for every frame. Frames are delivered on
 * the camera's callback thread, each wrapping the camera's own array.
 */
public class SetPreviewCallbackCallable extends CameraCallable<Void> {
    private static final String TAG = SetPreviewCallbackCallable.class.getSimpleName();

    private final ByteBufferCallbackListener mPreviewCallback;
    /**
     * Chooses setPreviewCallbackWithBuffer over setPreviewCallback; it is ignored when the
     * listener is null.
     */
    private final boolean mOneShot;

    /**
     * @param previewCallback the frame listener; null removes the callback
     * @param isVideo not used
     * @param oneshot true to use the queued callback buffers
     * @param listener the operation's result listener
     */
    public SetPreviewCallbackCallable(ByteBufferCallbackListener previewCallback, boolean isVideo,
            boolean oneshot, CameraListener listener) {
        super(listener);
        mPreviewCallback = previewCallback;
        mOneShot = oneshot;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;
        // Without an open camera, the callback is left unchanged and the listener gets onError.
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }

        if (mPreviewCallback == null) {
            // A null listener is cleared through the buffer variant, which in the Camera API also
            // empties the queued buffer list.
            camera.setPreviewCallbackWithBuffer(null);
        } else if (mOneShot) {
            // In this mode, frames arrive only while buffers are queued through
            // AddCallbackBufferCallable.
            camera.setPreviewCallbackWithBuffer(
                    new PreviewCallbackWrapper(mPreviewCallback, getCameraData().mCameraId));
        } else {
            camera.setPreviewCallback(
                    new PreviewCallbackWrapper(mPreviewCallback, getCameraData().mCameraId));
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Adapts Camera.PreviewCallback to the listener, sending the camera id as the event id and the
     * frame as a ByteBuffer.
     */
    private static class PreviewCallbackWrapper implements Camera.PreviewCallback {
        private final ByteBufferCallbackListener mListener;
        private final int mCameraId;

        private PreviewCallbackWrapper(ByteBufferCallbackListener listener, int cameraId) {
            mListener = listener;
            // Fixed at install time, so frames keep this id even if CameraData changes later.
            mCameraId = cameraId;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The same array is wrapped, so listeners can hand it back to addCallbackBuffer.
            mListener.onEventCallback(mCameraId, ByteBuffer.wrap(data));
        }
    }
}
