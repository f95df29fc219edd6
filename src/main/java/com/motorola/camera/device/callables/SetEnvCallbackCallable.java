/*
 * Registers an environment-detection callback on the camera's extension object, but only when that
 * object exists and CameraMotExt reports it valid. Each detection event is posted to the UI thread
 * and delivered to the listener there, with its event code and one data value.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.device.framework.CameraMotExt;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.EnvCallbackListener;

public class SetEnvCallbackCallable extends CameraCallable<Void> {

    private static final String TAG = SetEnvCallbackCallable.class.getSimpleName();

    private final EnvCallbackListener mEnvCallbackListener;

    public SetEnvCallbackCallable(EnvCallbackListener envCallbackListener,
            CameraListener listener) {
        super(listener);
        mEnvCallbackListener = envCallbackListener;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<Void> call() {
        // An error is returned only for a closed camera. A missing or invalid extension still
        // returns success, with nothing registered.
        if (getCameraData().mCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        if (getCameraData().mMotCameraExt != null && CameraMotExt.isValid()) {
            getCameraData().mMotCameraExt.setEnvDetectCallback(
                    new EnvDetectCallbackWrapper(mEnvCallbackListener));
        }
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }

    /**
     * Static, so it holds only the listener and not the callable. The listener itself is kept by a
     * strong reference.
     */
    private static class EnvDetectCallbackWrapper implements CameraMotExt.EnvDetectCallback {

        private final EnvCallbackListener mListener;

        private EnvDetectCallbackWrapper(EnvCallbackListener listener) {
            mListener = listener;
        }

        @Override
        public void onEnvDetectEvent(final Integer EnvDetectEvent, final Integer EventData1,
                final Camera camera) {
            // Delivery is posted to the UI thread, so the listener and its null check run there
            // rather than on the thread that raised the event.
            CameraCallable.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onEventCallback(EnvDetectEvent, EventData1);
                    }
                }
            });
        }
    }
}
