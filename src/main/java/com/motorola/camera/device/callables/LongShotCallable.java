/*
 * Starts or stops long shot through the CameraMotExt extension of the open camera. With no camera
 * it returns an error. When the extension is null or CameraMotExt.isValid() is false, it does
 * nothing and still reports success.
 */
package com.motorola.camera.device.callables;

import com.motorola.camera.device.framework.CameraMotExt;
import com.motorola.camera.device.listeners.CameraListener;

public class LongShotCallable extends CameraCallable<Void> {
    private static final String TAG = "LongShotCallable";

    private final boolean mStart;

    public LongShotCallable(boolean start, CameraListener exceptionCallback) {
        super(exceptionCallback);
        mStart = start;
    }

    @Override
    public CallableReturn<Void> call() {
        if (getCameraData().mCamera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        CameraMotExt cameraExt = getCameraData().mMotCameraExt;
        if ((cameraExt != null) && CameraMotExt.isValid()) {
            if (mStart) {
                cameraExt.startLongShot();
            } else {
                cameraExt.stopLongShot();
            }
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
