/*
 * Registers the entry callbacks for the mode-switch states of the camera state machine and chains
 * asynchronous camera steps so that a mode change tears down and rebuilds the preview. On
 * MODE_CHANGING_TEARDOWN the chain may first switch a mod-camera focus mode from infinity to auto
 * and push parameters, then cancels autofocus, stops face detection, stops preview and sends
 * MODE_TEARDOWN_COMPLETE. On MODE_CHANGING_SETUP the inherited mode setup runs, then preview
 * starts, face detection starts and MODE_SETUP_COMPLETE is sent. Each step's completion hook
 * starts the next, so the step order is fixed by these overrides rather than by separate states.
 * MODE_SETUP takes the target mode from its own state bundle and waits for an empty capture queue
 * before completing.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.ModeSetupOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.UpdateParametersOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusModeSetting;

public class ModeUiActions extends BaseActions {

    private static final String TAG = "ModeUiActions";

    public ModeUiActions(CameraFSM landCameraFSM) {
        super(landCameraFSM);
    }

    @Override
    public void loadActions() {
        // Every state here gets only an entry callback; the null third argument registers no exit
        // callback.
        mCameraFSM.addStateCallbacks(States.MODE_UI,
                new CameraStateOnEntryCallback(mCameraFSM, States.MODE_UI), null);

        mCameraFSM.addStateCallbacks(States.MODE_SETUP,
                new ModeSetupOnEntryCallback(mCameraFSM, States.MODE_SETUP), null);

        mCameraFSM.addStateCallbacks(States.MODE_CHANGING_START,
                        new AutoAdvanceOnEntry(mCameraFSM, States.MODE_CHANGING_START, this), null);
        mCameraFSM.addStateCallbacks(States.MODE_HIDE_UI,
                new ModeUiActions.HistoryStatesCallback(mCameraFSM, States.MODE_HIDE_UI, this), null);

        mCameraFSM.addStateCallbacks(States.MODE_CHANGING_TEARDOWN,
                new ModeChangingTeardownOnEntry(mCameraFSM, States.MODE_CHANGING_TEARDOWN), null);

        mCameraFSM.addStateCallbacks(States.MODE_CHANGING_SETUP,
                new ModeChangingSetupOnEntry(mCameraFSM, States.MODE_CHANGING_SETUP), null);

        mCameraFSM.addStateCallbacks(States.MODE_CHANGING_END,
                new AutoAdvanceOnEntry(mCameraFSM, States.MODE_CHANGING_END, this), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Holds four sub-steps bound to the same state; each overrides its completion hook to start
     * the next, giving optional parameter update, then autofocus cancel, then face detection stop,
     * then preview stop, then MODE_TEARDOWN_COMPLETE.
     */
    private class ModeChangingTeardownOnEntry extends CameraStateOnEntryCallback {
        FocusOnEntry mCancelAutoFocus;
        FaceDetectionOnEntry mCancelFaceDetect;
        UpdateParametersOnEntry mModFixFocusUpdateParams;
        StopPreviewOnEntry mStopPreview;

        public ModeChangingTeardownOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);

            // The hook reads mCancelFaceDetect through the outer instance when it fires, so the
            // field being assigned later in this constructor is fine as long as no step runs
            // during construction.
            mCancelAutoFocus = new FocusOnEntry(fsm, state, false, ModeUiActions.this, false) {
                @Override
                protected void sendFocusCompleteMessage() {
                    ModeChangingTeardownOnEntry.this.mCancelFaceDetect.performAction();
                }
            };

            mCancelFaceDetect = new FaceDetectionOnEntry(fsm, state, false, ModeUiActions.this,
                    false) {
                @Override
                protected void sendFaceDetectComplete() {
                    ModeChangingTeardownOnEntry.this.mStopPreview.performAction();
                }
            };

            mModFixFocusUpdateParams = new UpdateParametersOnEntry(fsm, state, ModeUiActions.this,
                    true) {
                @Override
                public void onComplete(Void v) {
                    // Continuing to the autofocus cancel only from this hook means the cancel is
                    // sent after the new focus mode has been applied.
                    ModeChangingTeardownOnEntry.this.mCancelAutoFocus.performAction();
                }
            };

            mStopPreview = new StopPreviewOnEntry(fsm, state, ModeUiActions.this, false, false) {
                @Override
                protected void sendStopPreviewComplete() {
                    ModeUiActions.this.sendMessage(IState.EVENTS.MODE_TEARDOWN_COMPLETE);
                }
            };
        }

        @Override
        public void performAction() {
            super.performAction();
            AppSettings settings = CameraApp.getInstance().getSettings();
            FocusModeSetting focusSetting = settings.getFocusModeSetting();

            // The setting stores its value as a String; Boolean.valueOf gives false for anything
            // other than "true" in any letter case, including null.
            boolean isModCameraEnabled = Boolean.valueOf(
                    (String) settings.get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue());
            // Example: mod camera enabled, focus "infinity", and "auto" in the supported list
            // leads to the parameter-update branch; if focus is already "auto" or "auto" is
            // unsupported, teardown goes straight to the autofocus cancel.
            if (isModCameraEnabled && "infinity".equals(
                    focusSetting.getValue()) && focusSetting.getSupportedValues().contains(
                            "auto")) {
                focusSetting.setValue("auto");
                // update the focus mode to auto before cancelling auto focus
                mModFixFocusUpdateParams.performAction();
            } else {
                mCancelAutoFocus.performAction();
            }
        }
    }

    /**
     * Reuses the inherited mode-setup flow but skips its settings step; success starts preview,
     * then face detection, then sends MODE_SETUP_COMPLETE, while failure sends ERROR.
     */
    private class ModeChangingSetupOnEntry extends ModeSetupOnEntry {
        private StartPreviewOnEntry mStartPreview;
        private FaceDetectionOnEntry mStartFaceDetect;

        public ModeChangingSetupOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);

            mStartPreview = new StartPreviewOnEntry(fsm, state, ModeUiActions.this, false) {
                @Override
                protected void sendStartPreviewComplete() {
                    ModeChangingSetupOnEntry.this.mStartFaceDetect.performAction();
                }
            };

            mStartFaceDetect = new FaceDetectionOnEntry(fsm, state, true, ModeUiActions.this,
                    false) {
                @Override
                protected void sendFaceDetectComplete() {
                    ModeUiActions.this.sendMessage(IState.EVENTS.MODE_SETUP_COMPLETE);
                }
            };
        }

        @Override
        protected void onSetupSettings() {
            // don't need this
        }

        @Override
        protected void onSetupComplete() {
            mStartPreview.performAction();
        }

        @Override
        protected void onSetupError() {
            // ERROR carries this state so the handler can tell which step failed.
            ModeUiActions.this.sendMessage(IState.EVENTS.ERROR, mState);
        }

        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            // The previous mode is read from MODE_SETUP's state data, not from this state's, under
            // "premode"; it is -1 when there is no bundle or no such key.
            Bundle settingBundle = (Bundle) States.MODE_SETUP.getStateData();
            int previousMode = -1;
            if (settingBundle != null) {
                previousMode = settingBundle.getInt("premode", -1);
            }

            int currentMode = settings.getModeSetting().getValue();
            // setModes runs before super.performAction, so both modes are recorded before the
            // inherited setup starts.
            setModes(currentMode, previousMode);

            super.performAction();
        }
    }

    /**
     * Completes MODE_SETUP at once when the capture queue is empty; otherwise it passes itself as
     * the queue listener, and onEmpty sends the same completion event later.
     */
    protected class ModeSetupOnEntryCallback extends CameraStateOnEntryCallback implements
            CameraFSM.CaptureQueueListener {

        public ModeSetupOnEntryCallback(CameraFSM landCameraFSM, States state) {
            super(landCameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            if (mCameraFSM.getFsmData().isCaptureQueueEmpty(this)) {
                ModeUiActions.this.sendMessage(IState.EVENTS.MODE_SETUP_COMPLETE);
            } else {
                if (Util.DEBUG) {
                    Log.d(ModeUiActions.TAG, "Queue isn't empty waiting...");
                }

            }
        }

        @Override
        public void onEmpty() {
            ModeUiActions.this.sendMessage(IState.EVENTS.MODE_SETUP_COMPLETE);
        }

        @Override
        protected void notifyEntry() {
            // The new mode comes from the "curmode" key of MODE_SETUP's bundle and falls back to 0
            // when the bundle or key is missing; it is written to the mode setting before the
            // inherited entry notification runs.
            Bundle settingBundle = (Bundle) States.MODE_SETUP.getStateData();
            int currentMode = 0;
            if (settingBundle != null) {
                currentMode = settingBundle.getInt("curmode", 0);
            }

            CameraApp.getInstance().getSettings().getModeSetting().setValue(currentMode);
            super.notifyEntry();
        }
    }

    /**
     * Used for MODE_HIDE_UI; its performAction only runs the inherited entry behaviour.
     */
    protected class HistoryStatesCallback extends CameraStateOnEntryCallback {

        private final BaseActions mBaseActions;
        private final States mState;

        public HistoryStatesCallback(CameraFSM landCameraFSM, States state, BaseActions baseActions) {
            super(landCameraFSM, state);
            mBaseActions = baseActions;
            mState = state;
        }

        @Override
        public void performAction() {
            super.performAction();
        }
    }
}
