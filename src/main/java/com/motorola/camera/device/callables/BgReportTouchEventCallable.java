/*
 * Forwards a touch event code and its timestamp to the background processing library for the open
 * camera. call() runs the same checks as the other background callables (camera open, instance
 * present, library supported). When debugging it logs the event by name, then reports it, turning
 * a RuntimeException into a failed result.
 */
package com.motorola.camera.device.callables;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.device.listeners.CameraListener;

/*
 * Used to report touch events to Background Processing library
 */
public class BgReportTouchEventCallable extends CameraCallable<Void> {

    /** TAG */
    private static final String TAG = BgReportTouchEventCallable.class.getSimpleName();

    /**
     * Names indexed by the event code for the debug log: 0 is cancel, 1 is down, 2 is up.
     */
    private final static String[] TOUCH_STRINGS = {"cancel", "down", "up"};

    private final int mTouchEvent;
    private final long mTimeStamp;

    public BgReportTouchEventCallable(int touchEvent, long timeStamp, CameraListener listener)
    {
        super(listener);
        mTouchEvent = touchEvent;
        mTimeStamp = timeStamp;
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

        // With Util.DEBUG on, the event code must be 0, 1 or 2, since it indexes TOUCH_STRINGS
        // here before the try block.
        if (Util.DEBUG) Log.d(TAG, "reportTouchEvent -> event:" + TOUCH_STRINGS[mTouchEvent] + " timestamp:" + mTimeStamp);
        try {
            cameraBgProcess.reportTouchEvent(mTouchEvent, mTimeStamp);
        } catch (RuntimeException ex) {
            return new CallableReturn<Void>(ex);
        }
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldLog() {
        return false;
    }
}
