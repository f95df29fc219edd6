/*
 * Issues an autofocus or cancel request on the camera thread. The movement callback is optionally
 * registered again first. Then either autoFocus is called, with a callback that closes the KPI
 * record and posts the outcome to the focus listener, or cancelAutoFocus is called. Any
 * RuntimeException from these calls becomes the operation's error instead.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.FocusResultListener;

/**
 * Starts an autofocus run, or cancels one. The focus result reaches the focus listener on the UI
 * thread as event 0; the operation's own result only says that the request was made.
 */
public class AutoFocusCallable extends CameraCallable<Void> {
    private static final String TAG = AutoFocusCallable.class.getSimpleName();

    /** Event id of the focus result. */
    private static final int FOCUS_RESULT_EVENT = 0;

    private final boolean mEnable;
    private final FocusResultListener mFocusResultListener;
    private final CAFMovementCallbackListener mCAFMovementListener;

    /**
     * @param enable true to focus, false to cancel focusing
     * @param focusResultListener receives the focus result
     * @param listener the operation's result listener
     * @param cafMovementListener receives the lens movement during the focus run
     */
    public AutoFocusCallable(boolean enable, FocusResultListener focusResultListener,
            CameraListener listener, CAFMovementCallbackListener cafMovementListener) {
        super(listener);
        mEnable = enable;
        mFocusResultListener = focusResultListener;
        mCAFMovementListener = cafMovementListener;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;
        // Without an open camera, nothing is registered and the listener gets onError.
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }

        try {
            // The movement callback is installed again so that it reports the moves of this run.
            if (mCAFMovementListener != null) {
                camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera camera) {
                        if (Util.VERBOSE) Log.v(TAG, "onAutoFocusMoving: " + start);
                        // Movement is reported with event id 0 directly on the camera's callback
                        // thread; unlike the focus result, it is not posted to the UI thread.
                        mCAFMovementListener.onEventCallback(0, start);
                    }
                });
            }

            if (mEnable) {
                // The HAL_FOCUS_CALLBACK record starts here and ends in onAutoFocus, so it times
                // the span from the request to the camera's answer.
                if (Util.KPI) {
                    CameraApp.getInstance().getCameraKpi()
                            .startKpiRecord(CameraKpi.KPI.HAL_FOCUS_CALLBACK);
                }
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(final boolean success, Camera camera) {
                        if (Util.KPI) {
                            CameraApp.getInstance().getCameraKpi()
                                    .endKpiRecord(CameraKpi.KPI.HAL_FOCUS_CALLBACK);
                        }
                        if (Util.DEBUG) Log.d(TAG, "onAutoFocus: " + success);
                        // The KPI record is closed before this check, so the timing is kept even
                        // when nobody wants the result.
                        if (mFocusResultListener == null) return;
                        // success is final so that the posted Runnable can carry it to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFocusResultListener.onEventCallback(FOCUS_RESULT_EVENT, success);
                            }
                        });
                    }
                });
            } else {
                // Cancelling posts no focus result, and the movement callback set above stays
                // installed.
                camera.cancelAutoFocus();
            }
        } catch (RuntimeException e) {
            // A camera in a bad state can throw from these calls; the exception is returned so
            // that callback() routes it to onError.
            return new CallableReturn<>(e);
        }

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
