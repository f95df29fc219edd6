package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.SmoothZoomListener;

/** Callable class to issue zoom operation to the camera service. */
public class SmoothZoomCallable extends CameraCallable<Void> {
    /**
     * Tag is reported by getTag() for this callable.
     */
    private static final String TAG = "SmoothZoomCallable";

    private final boolean mEnable;
    private final int mZoomValue;
    private final SmoothZoomListener mSmoothZoomListener;

    /**
     * Callable class constructor
     * @param enable Start or stop zoom
     * @param zoomValue The value to which to zoom
     * @param smoothZoomListener Listener on the smooth zoom event
     * @param cameraListener Vanilla camera operation listener
     */
    public SmoothZoomCallable(boolean enable,
                              int zoomValue,
                              SmoothZoomListener smoothZoomListener,
                              CameraListener cameraListener) {
        super(cameraListener);
        mSmoothZoomListener = smoothZoomListener;
        mEnable = enable;
        mZoomValue = zoomValue;
    }

    @Override
    public CallableReturn<Void> call() {
        // A closed camera yields an error result rather than an exception thrown from call().
        Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        // Wire the listener to the camera if application is interested in this callback
        if (mSmoothZoomListener != null) {
            // The listener is only replaced when one is given; a null listener leaves any earlier
            // zoom listener registered.
            camera.setZoomChangeListener(new OnZoomChangeListenerWrapper(mSmoothZoomListener));
        }

        if (mEnable) {
            // mZoomValue is used only when starting; stopping ignores it.
            camera.startSmoothZoom(mZoomValue);
        } else {
            camera.stopSmoothZoom();
        }

        // Don't return anything from the call()
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /** Wrapper class for listener notification during smooth zoom. */
    private class OnZoomChangeListenerWrapper implements Camera.OnZoomChangeListener {
        private final SmoothZoomListener mSmoothZoomListener;

        public OnZoomChangeListenerWrapper(SmoothZoomListener listener) {
            mSmoothZoomListener = listener;
        }

        @Override
        public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
            if (Util.DEBUG) Log.d(TAG, "Rx onZoomChange: " + zoomValue + ", " + stopped);
            // The event type is always 0; the zoom value and the stopped flag travel in ZoomData.
            mSmoothZoomListener.onEventCallback( 0, new SmoothZoomListener.ZoomData(zoomValue, stopped));
        }
    } // OnZoomChangeListenerWrapper
} // SmoothZoomCallable
