/*
 * Drives the first-use tutorial states. Entry reads a Bundle of tutorial flags and either zooms
 * from a scroll drag or resets zoom to 0, and leaving FIRST_USE clears the app's
 * in-first-mode-tutorial flag. Zoom goes to CameraService in one of two ways. A smooth zoom
 * reports back through SmoothZoomListener to a Handler, which stores the reached value and clears
 * mSmoothZoomActive. Otherwise the setting is changed directly and the parameters are updated.
 * resetZoom reads mSmoothZoomActive to choose between those two ways. Failures of either camera
 * call send ERROR with FIRST_USE as data.
 */
package com.motorola.camera.fsm.actions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.SmoothZoomListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ZoomSetting;

public class FirstUseActions extends BaseActions {
    private static final String TAG = FirstUseActions.class.getSimpleName();
    /**
     * Used in scrollZoom both as a number of inches of drag and as the cap on the zoom fraction.
     */
    private static final float MAX_ZOOM_DRAG_DIST = 1.0f;
    /**
     * Filled once in the constructor from the default display; only ydpi is read.
     */
    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    /**
     * Set once a smooth zoom is issued and cleared when the Handler receives zoom data.
     */
    private boolean mSmoothZoomActive;
    /**
     * Drags whose magnitude is not above this count as no drag and give a zoom fraction of 0.
     */
    private final static float EPSILON = Math.ulp(1.0f);

    /**
     * The Handler is bound to the looper of the thread that builds this object. Every message's
     * obj is treated as ZoomData, whose value is written into ZoomSetting.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message pMsg) {
            final SmoothZoomListener.ZoomData zd = (SmoothZoomListener.ZoomData)pMsg.obj;
            CameraApp.getInstance().getSettings().getZoomSetting().setValue(zd.mValue);
            mSmoothZoomActive = false;
            return true;
        }
    });

    public FirstUseActions(CameraFSM cameraFSM) {
        super(cameraFSM);
        Display display = ((WindowManager)CameraApp.getInstance().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.FIRST_USE, new FirstUseOnEntry(mCameraFSM,
                States.FIRST_USE, true), new FirstUseOnExit(mCameraFSM, States.FIRST_USE));
        mCameraFSM.addStateCallbacks(States.FIRST_USE_ANYWHERE_HELP, new FirstUseOnEntry(mCameraFSM,
                States.FIRST_USE_ANYWHERE_HELP, false), new FirstAnywhereExit(mCameraFSM,
                States.FIRST_USE_ANYWHERE_HELP));
        mCameraFSM.addStateCallbacks(States.FIRST_USE_PANORAMA_HELP, null, null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Takes a fraction of the maximum zoom and returns false only when neither plain nor smooth
     * zoom is supported. If the target equals the current value, it sends ZOOM_COMPLETE itself
     * instead of calling the camera.
     */
    private boolean zoom(float value) {
        final ZoomSetting zs = CameraApp.getInstance().getSettings().getZoomSetting();
        final boolean supported = isZoomSupported();
        if (!supported) {
            return false;
        }

        final int current = zs.getValue();
        final int max = zs.getMaxValue();

        // The cast truncates: with max 30, 0.55 gives 16.5, which becomes 16. A negative fraction
        // such as -0.3 gives -9, which is clamped to 0.
        int newValue = (int)(max * value);
        newValue = Math.min(newValue, max);
        newValue = Math.max(newValue, 0);

        if (Util.VERBOSE)
            Log.v(TAG, "zoom current:" + current + ", newValue: " + newValue + ", max:" + max
                    + ", supported:" + supported);

        if (current != newValue) {
            if (zs.isSmoothZoomSupported()) {
                smoothZoom(newValue, true);
            } else {
                zs.setValue(newValue);
                updateParameters();
            }
        } else {
            sendMessage(IState.EVENTS.ZOOM_COMPLETE);
        }
        return true;
    }

    /**
     * Pushes the current settings to the camera; a failure sends ERROR through
     * mUpdateCameraListener.
     */
    protected void updateParameters() {
        CameraService.updateParameters(mUpdateCameraListener, true);
    }

    protected void smoothZoom(int value, boolean smooth) {
        if (Util.DEBUG)
            Log.d(TAG, "smoothZoom " + value + " " + smooth);

        CameraService.smoothZoom(smooth, value, mSmoothZoomListener, mSmoothZoomCameraListener);
        // The flag is set only after the request is issued and stays set until the Handler sees a
        // result.
        mSmoothZoomActive = true;
    }

    // Scrolling zooms against the drag direction; a drag of MAX_ZOOM_DRAG_DIST
    // inches (by ydpi) reaches full zoom.
    private boolean scrollZoom(float value) {
        final float maxDiff = MAX_ZOOM_DRAG_DIST * mDisplayMetrics.ydpi;
        float zoom = (float)0.0;
        // Worked case with ydpi 400, so maxDiff is 400. A value of -200 gives 0.5, half zoom. A
        // value of -800 is capped at 400 and gives 1.0. A value of 200 gives -0.5, which zoom
        // clamps to 0.
        if (Math.abs(value) > EPSILON) {
            zoom = -((value / Math.abs(value)) * (Math.min(Math.abs(value), maxDiff))) / maxDiff;
        }
        Log.d(TAG, "value: " + value + "  zoom: " + zoom);
        return zoom(Math.min(zoom, MAX_ZOOM_DRAG_DIST));
    }

    private boolean isZoomSupported() {
        final ZoomSetting zs = CameraApp.getInstance().getSettings().getZoomSetting();
        // Either kind of support is enough for zoom to act.
        final boolean supported = zs.isZoomSupported() || zs.isSmoothZoomSupported();
        return supported;
    }

    /**
     * While a smooth zoom is in flight, a non-smooth request to 0 reuses mSmoothZoomListener, so
     * the Handler still records the result and clears the flag. Otherwise 0 is set directly and
     * pushed.
     */
    private void resetZoom() {
        if (mSmoothZoomActive) {
            CameraService.smoothZoom(false, 0, mSmoothZoomListener,
                    null);
        } else {
            CameraApp.getInstance().getSettings().getZoomSetting().setValue(0);
            updateParameters();
        }
    }

    /**
     * Reports failures as ERROR with FIRST_USE even when the call came from
     * FIRST_USE_ANYWHERE_HELP; completion is ignored.
     */
    private CameraListener mUpdateCameraListener = new CameraListener() {
        @Override
        public void onError(Exception pException) {
            FirstUseActions.this.sendMessage(IState.EVENTS.ERROR, States.FIRST_USE);
        }

        @Override
        public void onComplete(Void pResult) {
        }
    };

    private CameraListener mSmoothZoomCameraListener = new CameraListener() {
        @Override
        public void onError(Exception pException) {
            FirstUseActions.this.sendMessage(IState.EVENTS.ERROR, States.FIRST_USE);
        }

        @Override
        public void onComplete(Void pResult) {
        }
    };

    private SmoothZoomListener mSmoothZoomListener = new SmoothZoomListener() {
    
        @Override
        public void onEventCallback(int eventId, SmoothZoomListener.ZoomData pData) {
            // Every callback is forwarded with what 0, whatever its eventId, so the Handler treats
            // each one as a final zoom value.
            FirstUseActions.this.mHandler.sendMessage(FirstUseActions.this.mHandler.obtainMessage(
                    0, pData));
        }
    };

    /**
     * Resets zoom on leaving anywhere-help only when the state's Bundle has exit_tutorial set to
     * true.
     */
    protected class FirstAnywhereExit extends CameraStateOnExitCallback {

        public FirstAnywhereExit(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            final Object stateData = mState.getStateData();
            if (stateData != null && stateData instanceof Bundle) {
                final Bundle data = (Bundle)stateData;
                if (data != null && data.getBoolean("exit_tutorial")) {
                    resetZoom();
                }
            }
        }
    }

    protected class FirstUseOnEntry extends CameraStateOnEntryCallback {
        /**
         * True only for the FIRST_USE registration, which limits setting the first-mode-tutorial
         * flag to that state.
         */
        private boolean mFirstTutorial;

        public FirstUseOnEntry(CameraFSM cameraFSM, States state, boolean firstTutorial) {
            super(cameraFSM, state);
            mFirstTutorial = firstTutorial;
        }

        @Override
        public void performAction() {
            super.performAction();

            final Object stateData = mState.getStateData();
            if (stateData != null && stateData instanceof Bundle) {
                final Bundle data = (Bundle)mState.getStateData();
                final boolean zoomResetTutorial = data
                        .getBoolean("zoom_reset_tutorial");
                final boolean zoomActive = data.getBoolean("zooming_tutorial");
                // zooming_tutorial wins over zoom_reset_tutorial. Keys that are absent read as
                // false or 0, and drags other than SCROLL are ignored.
                if (zoomActive) {
                    final int type = data.getInt("type");
                    if (Event.DragType.SCROLL.ordinal() != type) {
                        return;
                    }
                    final float value = data.getFloat("value");
                    scrollZoom(value);
                } else if (zoomResetTutorial) {
                    resetZoom();

                    // The flag set here is cleared by FirstUseOnExit when FIRST_USE is left.
                    if (mFirstTutorial
                            && data.getBoolean("in_mode_tutorial", false)) {
                        CameraApp.getInstance().setInFirstModeTutorial(true);
                    }
                }
            }
        }
    }

    protected class FirstUseOnExit extends CameraStateOnExitCallback {

        public FirstUseOnExit(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            // Turn off first mode tutorial flag
            CameraApp.getInstance().setInFirstModeTutorial(false);
        }
    }
}
