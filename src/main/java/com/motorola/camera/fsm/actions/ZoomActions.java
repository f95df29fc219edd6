/*
 * Drives camera zoom from pinch and scroll gestures through the ZOOM states. ZoomOnEntry reads the
 * request from the zoom bundle, turns it into a ratio of the maximum, and then into an index
 * clamped to the zoom setting's range. A scroll is measured against the ratio stored by
 * setStartZoomRatio. The index is applied either as a smooth zoom, whose progress events pass
 * through mHandler into the zoom setting and UI notifications, or by setting the value and pushing
 * updated camera parameters. Each path ends by sending ZOOM_COMPLETE, and mSmoothZoomActive tells
 * ZoomCancelOnEntry whether a smooth zoom is in flight.
 */
package com.motorola.camera.fsm.actions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.SmoothZoomListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.UpdateParametersOnEntry;
import com.motorola.camera.settings.ZoomSetting;

public class ZoomActions extends BaseActions {
    private final static String TAG = ZoomActions.class.getSimpleName();

    /**
     * Zoom as a fraction of the maximum, used as the base that scroll deltas are added to.
     */
    private float mScrollZoomStartRatio = 1;
    /**
     * Created without a Looper, so it is bound to the thread that builds ZoomActions and handles
     * smooth-zoom events there in order. Each event writes the new index into the zoom setting and
     * notifies the UI; only a stopped event ends the zoom.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            SmoothZoomListener.ZoomData data = (SmoothZoomListener.ZoomData) msg.obj;
            CameraApp.getInstance()
                    .getSettings()
                    .getZoomSetting()
                    .setValue(data.mValue);

            Notifier.getInstance().notify(Notifier.TYPE.ZOOM, data);

            if (data.mStopped) {
                mSmoothZoomActive = false;
                sendMessage(IState.EVENTS.ZOOM_COMPLETE);
            }

            return true;
        }
    });

    /**
     * Result of the parameter update for a non-smooth zoom; its completion is what ends that zoom
     * with ZOOM_COMPLETE.
     */
    private CameraListener mUpdateCameraListener = new CameraListener() {
        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.ERROR, States.ZOOM);
        }

        @Override
        public void onComplete(Void result) {
            sendMessage(IState.EVENTS.ZOOM_COMPLETE);
        }
    };

    private CameraListener mSmoothZoomCameraListener = new CameraListener() {
        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.ERROR, States.ZOOM);
        }

        @Override
        public void onComplete(Void result) {
            // completion of the smooth zoom is reported through mSmoothZoomListener
        }
    };

    /**
     * Forwards each smooth-zoom event as message 0 with the ZoomData as obj; msgType is not used.
     */
    private SmoothZoomListener mSmoothZoomListener = new SmoothZoomListener() {
        @Override
        public void onEventCallback(int msgType, ZoomData data) {
            mHandler.sendMessage(mHandler.obtainMessage(0, data));
        }
    };

    /**
     * Set after a smooth zoom is issued and cleared by the handler on a stopped event;
     * ZoomCancelOnEntry checks it.
     */
    private boolean mSmoothZoomActive;
    /**
     * Smallest float step above 1.0; scroll distances at or below it count as no movement, which
     * also keeps distance / |distance| from dividing by zero.
     */
    private static final float EPSILON = Math.ulp(1.0f);
    /**
     * In inches: multiplied by the display dpi it gives the drag length in pixels that spans the
     * full zoom range.
     */
    private final static float MAX_ZOOM_DRAG_DIST = 1.0f;

    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    public ZoomActions(CameraFSM fsm) {
        super(fsm);

        // Display metrics are read once here; scrollZoom relies on their xdpi and ydpi.
        WindowManager windowManager = (WindowManager)CameraApp
                .getInstance()
                .getSystemService(
                        Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay()
                .getMetrics(mDisplayMetrics);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(
                States.ZOOM_START,
                new AutoAdvanceOnEntry(mCameraFSM, States.ZOOM_START, this),
                new NoNotifyOnExit(mCameraFSM, States.ZOOM_START));

        mCameraFSM.addStateCallbacks(
                States.ZOOM,
                new ZoomOnEntry(mCameraFSM, States.ZOOM),
                new NoNotifyOnExit(mCameraFSM, States.ZOOM));

        mCameraFSM.addStateCallbacks(
                States.ZOOM_IDLE,
                new ZoomIdleOnEntry(mCameraFSM, States.ZOOM_IDLE),
                new NoNotifyOnExit(mCameraFSM, States.ZOOM_IDLE));

        mCameraFSM.addStateCallbacks(
                States.ZOOM_CANCEL,
                new ZoomCancelOnEntry(mCameraFSM, States.ZOOM_CANCEL),
                new NoNotifyOnExit(mCameraFSM, States.ZOOM_CANCEL));

        mCameraFSM.addStateCallbacks(
                States.ZOOM_END,
                new UpdateParametersOnEntry(mCameraFSM, States.ZOOM_END, this),
                new CameraStateOnExitCallback(mCameraFSM, States.ZOOM_END));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Stores value / max as the scroll base; for example, value 15 of max 60 gives 0.25, while a
     * zero max or zero value gives 0.
     */
    public void setStartZoomRatio() {
        ZoomSetting zoomSetting = CameraApp.getInstance().getSettings().getZoomSetting();

        if (zoomSetting.getMaxValue() != 0 && zoomSetting.getValue() != 0) {
            mScrollZoomStartRatio = ((float)zoomSetting.getValue())
                    / zoomSetting.getMaxValue().floatValue();
        } else {
            mScrollZoomStartRatio = 0;
        }
    }

    protected Bundle getZoomBundle() {
        return (Bundle) States.ZOOM.getStateData();
    }

    protected void updateParameters() {
        CameraService.updateParameters(mUpdateCameraListener, true);
    }

    protected void smoothZoom(int value, boolean smooth) {
        if (Util.DEBUG) {
            Log.d(TAG, "smoothZoom " + value + " " + smooth);
        }

        CameraService.smoothZoom(smooth, value, mSmoothZoomListener,
                mSmoothZoomCameraListener);
        mSmoothZoomActive = true;
    }

    /**
     * Its performAction is empty, so the base exit action does not run when leaving these
     * intermediate zoom states.
     */
    protected static class NoNotifyOnExit extends CameraStateOnExitCallback {
        public NoNotifyOnExit(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
        }
    }

    protected class ZoomOnEntry extends CameraStateOnEntryCallback {
        public ZoomOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            Bundle zoomBundle = getZoomBundle();
            boolean zoomed = false;

            // A disabled request sends both ZOOM_COMPLETE and ZOOM_EXIT and skips any zoom.
            if (!zoomBundle.getBoolean("enable")) {
                sendMessage(IState.EVENTS.ZOOM_COMPLETE);
                sendMessage(IState.EVENTS.ZOOM_EXIT);
                return;
            }

            int type = zoomBundle.getInt("type");
            float value = zoomBundle.getFloat("value");
            // type holds an Event.DragType ordinal; for pinch, value is a ratio of the maximum,
            // for scroll it is a drag distance. Any other type leaves zoomed false.
            if (Event.DragType.PINCH.ordinal() == type) {
                zoomed = zoom(value);
            } else if (Event.DragType.SCROLL.ordinal() == type) {
                zoomed = scrollZoom(value, zoomBundle.getInt("orientation"));
            }

            // false means no zoom was attempted (unsupported or unknown type), so completion is
            // sent here; otherwise zoom() or its listeners send it.
            if (!zoomed) {
                sendMessage(IState.EVENTS.ZOOM_COMPLETE);
            }
        }
    }

    protected class ZoomIdleOnEntry extends CameraStateOnEntryCallback {
        public ZoomIdleOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            // The base entry action runs only when smooth zoom is unsupported.
            if (!isSmoothZoomSupported()) {
                super.performAction();
            }

            // A disabled request in the bundle leaves the zoom flow through ZOOM_EXIT.
            if (!getZoomBundle().getBoolean("enable")) {
                sendMessage(IState.EVENTS.ZOOM_EXIT);
            }
        }
    }

    protected class ZoomCancelOnEntry extends CameraStateOnEntryCallback {
        public ZoomCancelOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            // Acts only while a smooth zoom is in flight; it reuses mSmoothZoomListener, so events
            // from this call still reach the handler, which clears the flag on a stopped event.
            if (mSmoothZoomActive) {
                CameraService.smoothZoom(false, 0, mSmoothZoomListener, null);
            }
        }
    }

    private boolean zoom(float ratio) {
        ZoomSetting zoomSetting = CameraApp.getInstance().getSettings().getZoomSetting();

        final boolean zoomSupported = isZoomSupported();

        if (!zoomSupported) {
            return false;
        }

        int currentValue = zoomSetting.getValue();
        int maxValue = zoomSetting.getMaxValue();
        // Scales the ratio to an index and clamps it to [0, max]; for example, with max 60, ratio
        // 0.5 gives 30, 1.2 gives 60 and -0.1 gives 0.
        int newValue = Math.max(Math.min((int) (maxValue * ratio), maxValue), 0);

        if (Util.VERBOSE) {
            Log.v(TAG, "zoom current:" + currentValue + ", newValue: " + newValue
                    + ", max:" + maxValue + ", supported:" + zoomSupported);
        }

        // An unchanged index completes immediately; otherwise completion comes from the handler
        // (smooth) or from mUpdateCameraListener (parameter update).
        if (currentValue != newValue) {
            if (zoomSetting.isSmoothZoomSupported()) {
                smoothZoom(newValue, true);
            } else {
                zoomSetting.setValue(newValue);
                updateParameters();
            }
        } else {
            sendMessage(IState.EVENTS.ZOOM_COMPLETE);
        }

        return true;
    }

    private boolean scrollZoom(float distance, int orientation) {
        float delta = 0f;
        // The sign of distance sets the direction and its size is capped at one MAX_ZOOM_DRAG_DIST
        // in pixels; orientations 0 and 90 negate it while 180 and 270 keep it, and 0/180 use ydpi
        // while 90/270 use xdpi.
        if (Math.abs(distance) > EPSILON) {
            float maxDist = 0f;
            switch (orientation) {
            case 0:
                delta = -Math.min(Math.abs(distance), MAX_ZOOM_DRAG_DIST *
                        mDisplayMetrics.ydpi) * (distance / Math.abs(distance));
                maxDist = mDisplayMetrics.ydpi * MAX_ZOOM_DRAG_DIST;
                break;
            case 180:
                delta = Math.min(Math.abs(distance), MAX_ZOOM_DRAG_DIST *
                        mDisplayMetrics.ydpi) * (distance / Math.abs(distance));
                maxDist = mDisplayMetrics.ydpi * MAX_ZOOM_DRAG_DIST;
                break;
            case 90:
                delta = -Math.min(Math.abs(distance), MAX_ZOOM_DRAG_DIST *
                        mDisplayMetrics.xdpi) * (distance / Math.abs(distance));
                maxDist = mDisplayMetrics.xdpi * MAX_ZOOM_DRAG_DIST;
                break;
            case 270:
                delta = Math.min(Math.abs(distance), MAX_ZOOM_DRAG_DIST *
                        mDisplayMetrics.xdpi) * (distance / Math.abs(distance));
                maxDist = mDisplayMetrics.xdpi * MAX_ZOOM_DRAG_DIST;
                break;
            }
            // Normalizes to a fraction of the full range in [-1, 1]; for example, ydpi 400,
            // orientation 0 and distance 200 give delta -200 / 400 = -0.5.
            delta /= maxDist;
        }

        // Only the upper bound is applied here, and zoom() clamps a negative result to index 0;
        // with start ratio 0.75 and delta -0.5 the ratio is 0.25.
        float ratio = Math.min(mScrollZoomStartRatio + delta, 1.0f);
        return zoom(ratio);
    }

    private boolean isSmoothZoomSupported() {
        ZoomSetting zoomSetting = CameraApp.getInstance().getSettings().getZoomSetting();

        return zoomSetting.isSmoothZoomSupported();
    }

    private boolean isZoomSupported() {
        ZoomSetting zoomSetting = CameraApp.getInstance().getSettings().getZoomSetting();

        // Either plain or smooth zoom support counts as zoom support.
        return zoomSetting.isZoomSupported() || zoomSetting.isSmoothZoomSupported();
    }
}
