/*
 * Registers the entry and exit callbacks for the camera-switch states, reusing the open and
 * start-preview callbacks from InitActions. The close state starts a toggle KPI record and waits
 * for the capture queue to empty. It then resets panorama or ultra-wide mode according to the
 * camera id in settings, closes the device, and clears the preview, focus and face data. The open
 * state switches the camera-id setting to the requested or next camera before opening. The
 * start-preview state posts PREVIEW_COMPLETE on completion and ends the KPI record on exit.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.BgProcessConnectOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CameraIdSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.ViewfinderSetting;

public class SwitchCameraActions extends InitActions {

    private static final String TAG = SwitchCameraActions.class.getSimpleName();

    public SwitchCameraActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void loadActions() {
        CameraFSM fsm = mCameraFSM;

        /**
         * Replace Camera Select UI
         */
        fsm.addStateCallbacks(
                States.CAMERA_SELECT_UI,
                new CameraStateOnEntryCallback(fsm, States.CAMERA_SELECT_UI),
                null);

        fsm.addStateCallbacks(
                States.SWITCH_CAMERA_CLOSE,
                new CloseOnEntry(fsm, States.SWITCH_CAMERA_CLOSE),
                null);

        fsm.addStateCallbacks(
                States.SWITCH_CAMERA_OPEN,
                new SwitchOpenCameraOnEntryCallback(fsm, States.SWITCH_CAMERA_OPEN),
                null);

        fsm.addStateCallbacks(
                States.SWITCH_ENABLE_BG_PROC,
                new BgProcessConnectOnEntry(fsm, States.SWITCH_ENABLE_BG_PROC, true, this),
                null);

        // Start preview pairs an entry that reports PREVIEW_COMPLETE with an exit that ends the
        // KPI record CloseOnEntry began; the other states here register no exit callback.
        fsm.addStateCallbacks(
                States.SWITCH_START_PREVIEW,
                new SwitchStartPreviewOnEntry(fsm, States.SWITCH_START_PREVIEW, this),
                new StartPreviewOnExit(fsm, States.SWITCH_START_PREVIEW));

        fsm.addStateCallbacks(
                States.SWITCH_VIEWFINDER_CLOSE,
                new SwitchViewfinderCloseOnEntry(fsm, States.SWITCH_VIEWFINDER_CLOSE),
                null);
    }

    /**
     * Entry for SWITCH_VIEWFINDER_CLOSE applies an optional viewfinder value carried in the state
     * data, then reports CLOSE_COMPLETE at once without any device work.
     */
    class SwitchViewfinderCloseOnEntry extends CameraStateOnEntryCallback {
        public SwitchViewfinderCloseOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            super.performAction();

            Bundle extras = (Bundle) mState.getStateData();
            ViewfinderSetting viewfinderSetting = CameraApp
                    .getInstance()
                    .getSettings()
                    .getViewfinderSetting();

            // The extras are optional; without a "viewfinder" key the current viewfinder setting
            // is left unchanged.
            if (extras != null && extras.containsKey("viewfinder")) {
                viewfinderSetting.setValue(extras
                        .getInt("viewfinder"));
            }

            SwitchCameraActions.this.sendMessage(IState.EVENTS.CLOSE_COMPLETE);
        }
    }

    /**
     * Inherits the preview start from InitStartPreviewOnEntry but overrides onComplete to only
     * post PREVIEW_COMPLETE; the StartPreviewData is ignored.
     */
    class SwitchStartPreviewOnEntry extends InitStartPreviewOnEntry {
        public SwitchStartPreviewOnEntry(CameraFSM fsm, States state, BaseActions actions) {
            super(fsm, state, actions);
        }

        @Override
        public void onComplete(StartPreviewListener.StartPreviewData data) {
            mBaseActions.sendMessage(IState.EVENTS.PREVIEW_COMPLETE);
        }
    }

    static class StartPreviewOnExit extends CameraStateOnExitCallback {
        public StartPreviewOnExit(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            super.performAction();

            // Ends the TOGGLE_CAMERA_O record started in CloseOnEntry, so the measurement spans
            // close through preview start; it runs only when KPI logging is on.
            if (Util.KPI) {
                CameraApp
                        .getInstance()
                        .getCameraKpi()
                        .endKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
            }
        }
    }

    /**
     * attemptSwitch runs before super.performAction, and the inherited open is skipped entirely
     * when the switch is refused.
     */
    class SwitchOpenCameraOnEntryCallback extends OpenCameraOnEntryCallback {
        public SwitchOpenCameraOnEntryCallback(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            CameraIdSetting cameraIdSetting = CameraApp.getInstance().getSettings()
                    .getCameraIdSetting();

            Bundle extras = (Bundle) mState.getStateData();
            // -1 means no id was requested; it is also the default when the bundle lacks
            // "camera_id". For example, null extras keep -1, so attemptSwitch(getNextCamera())
            // picks the target.
            int cameraId = -1;
            if (extras != null) {
                cameraId = extras.getInt("camera_id", -1);
            }

            if (!cameraIdSetting
                    .attemptSwitch(cameraId == -1 ? cameraIdSetting.getNextCamera() : cameraId)) {
                // A refused switch raises ERROR tagged with SWITCH_CAMERA_OPEN and no open is
                // attempted.
                SwitchCameraActions.this.sendMessage(IState.EVENTS.ERROR, States.SWITCH_CAMERA_OPEN);
            } else {
                super.performAction();
            }
        }
    }

    /**
     * Also acts as the close listener and the capture-queue listener, so the close can be deferred
     * until pending captures drain and its result comes back to this object.
     */
    class CloseOnEntry extends CameraStateOnEntryCallback implements
            CameraListener,
            CameraFSM.CaptureQueueListener {

        public CloseOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            super.performAction();

            if (Util.KPI) {
                CameraApp.getInstance()
                        .getCameraKpi()
                        .startKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
            }

            CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
            // Passes itself to the queue check; with captures still pending nothing is closed here
            // and onEmpty performs the close later.
            if (fsmData.isCaptureQueueEmpty(this)) {
                closeCamera();
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Queue isn't empty waiting...");
                }
            }
        }

        private void closeCamera() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            ModeSetting modeSetting = settings.getModeSetting();
            int cameraId = settings.getCameraIdSetting().getValue();
            // Uses the camera id in settings at close time: panorama mode is set to 0 for the back
            // camera and ultra-wide mode for the external camera; other ids and modes are left as
            // they are.
            if (cameraId == CameraApp.getInstance().getBackCameraId()) {
                if (modeSetting.isPanoramaMode()) {
                    modeSetting.setValue(0);
                }
            } else if (cameraId == CameraApp.getInstance().getExternalCameraId()) {
                if (modeSetting.isUltraWideMode()) {
                    modeSetting.setValue(0);
                }
            }

            // Passing this routes the close result to onComplete (CLOSE_COMPLETE) or onError
            // (ERROR); the flags below are cleared right after the call is issued, without waiting
            // for completion.
            CameraService.closeCamera(mCameraFSM, null, this);

            CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
            fsmData.setPreviewStarted(false);
            fsmData.setFocusLocked(false);
            fsmData.setFaceData(null);
        }

        @Override
        public void onEmpty() {
            closeCamera();
        }

        @Override
        public void onError(Exception e) {
            SwitchCameraActions.this.sendMessage(IState.EVENTS.ERROR, States.SWITCH_CAMERA_CLOSE);
        }

        @Override
        public void onComplete(Void result) {
            SwitchCameraActions.this.sendMessage(IState.EVENTS.CLOSE_COMPLETE);
        }
    }
}
