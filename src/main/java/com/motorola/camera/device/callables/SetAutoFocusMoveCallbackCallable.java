/*
 * Registers a continuous-autofocus movement callback on the open camera. The callback forwards
 * each start or stop of focus movement to a listener that is held only weakly. If the listener is
 * already gone when this runs, the camera's callback is cleared instead.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;

import java.lang.ref.WeakReference;

public class SetAutoFocusMoveCallbackCallable extends CameraCallable<Void> {

    private static final String TAG = SetAutoFocusMoveCallbackCallable.class.getSimpleName();

    /**
     * Weak, so the camera callback does not keep the listener alive.
     */
    private final WeakReference<CAFMovementCallbackListener> mCAFMovementCallbackListener;

    public SetAutoFocusMoveCallbackCallable(CAFMovementCallbackListener cafCallback,
            CameraListener listener) {
        super(listener);

        mCAFMovementCallbackListener = new WeakReference<>(cafCallback);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;

        if (camera == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Skip: Camera isn't opened");
            }
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        CAFMovementCallbackListener listener = mCAFMovementCallbackListener.get();

        // The listener is looked up again on every event, so events after it has been collected
        // are dropped. Each event is sent with event id 0 and the focusing flag.
        camera.setAutoFocusMoveCallback(listener == null ? null : new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean isFocusing, Camera camera) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "onAutoFocusMoving: " + isFocusing);
                }
                CAFMovementCallbackListener listener = mCAFMovementCallbackListener.get();

                if (listener != null) {
                    listener.onEventCallback(0, isFocusing);
                }
            }
        });

        return new CallableReturn<Void>((Void) null);
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }
}
