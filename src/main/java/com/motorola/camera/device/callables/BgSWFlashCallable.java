/*
 * Turns the background processing library's software flash on or off for the open camera. call()
 * returns a failed result if no camera is open, if no CameraBgProcess instance is stored
 * (BgProcessConnectCallable creates one on connect), or if background processing is unsupported.
 * Otherwise it calls swflashControl with mEnable and converts a RuntimeException into a failed
 * result.
 */
package com.motorola.camera.device.callables;

import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.device.listeners.CameraListener;

public class BgSWFlashCallable extends CameraCallable<Void> {

    /** TAG */
    private static final String TAG = BgSWFlashCallable.class.getSimpleName();

    /**
     * True enables the software flash and false disables it; the value is passed straight to
     * swflashControl.
     */
    private final boolean mEnable;

    public BgSWFlashCallable(boolean enable, CameraListener cameraListener) {
        super(cameraListener);
        mEnable = enable;
    }

    @Override
    public CallableReturn<Void> call() {
        if (getCameraData().mCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        CameraBgProcess cameraBgProcess = getCameraData().mCameraBgProcess;
        if (cameraBgProcess == null) {
            return new CallableReturn<Void>(new NullPointerException("Background processing instance is null"));
        }

        if (!CameraBgProcess.isValid()) {
            return new CallableReturn<Void>(new Exception("Background processing isn't supported"));
        }

        try {
            cameraBgProcess.swflashControl(mEnable);
        } catch (RuntimeException ex) {
            return new CallableReturn<Void>(ex);
        }

        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
