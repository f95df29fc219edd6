/*
 * Connects the settings-related states of the camera state machine to their entry actions. Most
 * states get a plain entry callback or none at all, while each SETTINGS_UPDATE_* state gets a
 * single reusable camera step of its own, covering parameters, ROI, preview and face detection.
 * SPECIAL_UPDATE_PARAMETERS instead runs an internal chain: it reads the changed setting from its
 * state bundle, builds a set of pending jobs, and runs them one at a time. Each completion removes
 * its job and re-enters the dispatcher until none remain, and then WRITE_PARAMS_COMPLETE is sent.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.DtfeUnlockRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.SetRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.UpdateParametersOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;

import java.util.EnumSet;

public class SettingsActions extends BaseActions {
    private static final String TAG = "SettingsActions";

    public SettingsActions(CameraFSM landCameraFSM) {
        super(landCameraFSM);
    }

    @Override
    public void loadActions() {
        // States.SETTINGS_OPENING
        mCameraFSM.addStateCallbacks(States.SETTINGS_OPENING,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTINGS_OPENING), null);

        // States.SETTINGS_OPENED
        mCameraFSM.addStateCallbacks(States.SETTINGS_OPENED,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTINGS_OPENED), null);
        
        // States.SETTINGS_OPENED_DIALOG
        mCameraFSM.addStateCallbacks(States.SETTINGS_OPENED_DIALOG,
                null, null);
        
        // States.SETTINGS_OPENED_HELP
        mCameraFSM.addStateCallbacks(States.SETTINGS_OPENED_HELP,
                null, null);
        
        // States.SETTINGS_LICENSES
        mCameraFSM.addStateCallbacks(States.SETTINGS_LICENSES,
                null, null);

        // States.SETTINGS_OPENED_HELP_360
        mCameraFSM.addStateCallbacks(States.SETTINGS_OPENED_HELP_360,
                new AutoAdvanceOnEntry(mCameraFSM, States.SETTINGS_OPENED_HELP_360, this), null);

        // States.SETTINGS_UPDATE_PARAMS
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_PARAMS,
                new UpdateParametersOnEntry(mCameraFSM, States.SETTINGS_UPDATE_PARAMS,this), null);
        
        // Each SETTINGS_UPDATE_* state below carries exactly one camera step, and none of them
        // registers an exit callback.
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS,
                new DtfeUnlockRoiOnEntry(mCameraFSM, States.SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS, this),
                null);
        
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_STOP_PREVIEW,
                new StopPreviewOnEntry(mCameraFSM, States.SETTINGS_UPDATE_STOP_PREVIEW, this, true), null);
        
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_START_PREVIEW,
                new StartPreviewOnEntry(mCameraFSM, States.SETTINGS_UPDATE_START_PREVIEW, this), null);
        
        // SetRoiOnEntry is used twice; its boolean is false here for the clear-ROI state and true
        // for the set-ROI state.
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_CLEAR_ROI,
                new SetRoiOnEntry(mCameraFSM, States.SETTINGS_UPDATE_CLEAR_ROI, this, false), null);
        
        // The boolean selects stopping (false) or starting (true) face detection, matching the
        // state names.
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_STOP_FACE_DETECT,
                new FaceDetectionOnEntry(mCameraFSM, States.SETTINGS_UPDATE_STOP_FACE_DETECT, false, this), null);
        
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_START_FACE_DETECT,
                new FaceDetectionOnEntry(mCameraFSM, States.SETTINGS_UPDATE_START_FACE_DETECT, true, this), null);
        
        mCameraFSM.addStateCallbacks(States.SETTINGS_UPDATE_SET_ROI,
                new SetRoiOnEntry(mCameraFSM, States.SETTINGS_UPDATE_SET_ROI, this, true), null);
        
        // States.SETTINGS_CHANGING_UPDATE_BUTTONS
        mCameraFSM.addStateCallbacks(States.SETTINGS_CHANGING_UPDATE_BUTTONS,
                new UpdateButtonsOnEntryCallback(mCameraFSM, States.SETTINGS_CHANGING_UPDATE_BUTTONS, this), null);

        // States.SETTINGS_CLOSED
        mCameraFSM.addStateCallbacks(States.SETTINGS_CLOSED,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTINGS_CLOSED), null);

        // States.SETTINGS_DRAG_SPIN
        mCameraFSM.addStateCallbacks(States.SETTINGS_DRAG_SPIN,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTINGS_DRAG_SPIN), null);

        // Like the dialog, help and licenses states above, this state is registered with neither
        // an entry nor an exit callback.
        mCameraFSM.addStateCallbacks(States.BOUNCE_SETTING_TAB,
                null,null);

        // States.SPECIAL_UPDATE_PARAMETERS
        mCameraFSM.addStateCallbacks(States.SPECIAL_UPDATE_PARAMETERS,
                new TopBarSettingUpdateOnEntry(mCameraFSM, States.SPECIAL_UPDATE_PARAMETERS, this),
                null);
        
        // States.SETTING_BAR_LIST_OPENED
        mCameraFSM.addStateCallbacks(States.SETTING_BAR_LIST_OPENED,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTING_BAR_LIST_OPENED), null);
        
        // States.EFFECTS_SETTING_OPENED
        mCameraFSM.addStateCallbacks(States.EFFECTS_SETTING_OPENED,
                new CameraStateOnEntryCallback(mCameraFSM, States.EFFECTS_SETTING_OPENED), null);
        
        // States.SETTINGS_PRO_WHEEL_OPENED
        mCameraFSM.addStateCallbacks(States.SETTINGS_PRO_WHEEL_OPENED,
                new CameraStateOnEntryCallback(mCameraFSM, States.SETTINGS_PRO_WHEEL_OPENED), null);
        
     // States.FRONT_UI_UPDATE
        mCameraFSM.addStateCallbacks(States.FRONT_UI_UPDATE,
                new AutoAdvanceOnEntry(mCameraFSM, States.FRONT_UI_UPDATE, this), null);
        
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Sends SETTINGS_LIST_DRAW_FINISHED right after the inherited entry action; the callback
     * itself does not wait for anything before advancing the state.
     */
    protected static class UpdateButtonsOnEntryCallback extends CameraStateOnEntryCallback {
        private final BaseActions mBaseActions;

        public UpdateButtonsOnEntryCallback(CameraFSM landCameraFSM, States state,
                BaseActions baseActions) {
            super(landCameraFSM, state);
            mBaseActions = baseActions;
        }

        @Override
        public void performAction() {
            super.performAction();
            mBaseActions.sendMessage(IState.EVENTS.SETTINGS_LIST_DRAW_FINISHED);
        }
    }

    protected static class TopBarSettingUpdateOnEntry extends CameraStateOnEntryCallback {

        /**
         * Pending jobs for one settings update; performTask runs them in a fixed priority of
         * FOCUS, then PARAMS, then FACE.
         */
        private enum Flags {
            FACE, FOCUS, PARAMS
        }

        private final BaseActions mBaseActions;
        /**
         * Rebuilt on each performAction and shrunk by the completion callbacks, so an entry that
         * arrives before the chain finishes replaces the pending set.
         */
        private EnumSet<Flags> mFlags;
        private FaceDetectionOnEntry mFaceDetectOn;
        private FaceDetectionOnEntry mFaceDetectOff;
        private FocusOnEntry mAutoFocus;

        public TopBarSettingUpdateOnEntry(CameraFSM landCameraFSM, States state,
                BaseActions baseActions) {
            super(landCameraFSM, state);
            mBaseActions = baseActions;

            // @formatter:off
            mFaceDetectOff = new FaceDetectionOnEntry(landCameraFSM, state, false, baseActions) {
                // The FACE job means restarting face detection: the stop step's completion starts
                // the start step, and FACE is removed only after the start step completes.
                @Override
                public void onComplete(Void v) {
                    TopBarSettingUpdateOnEntry.this.mFaceDetectOn.performAction();
                }
            };

            mFaceDetectOn = new FaceDetectionOnEntry(landCameraFSM, state, true, baseActions) {
                @Override
                public void onComplete(Void v) {
                    TopBarSettingUpdateOnEntry.this.mFlags.remove(Flags.FACE);
                    TopBarSettingUpdateOnEntry.this.performTask();
                }
            };
            // @formatter:on

            mAutoFocus = new FocusOnEntry(landCameraFSM, state, false, mBaseActions) {
                // Focus completion clears FOCUS and resumes the dispatcher, which moves on to
                // PARAMS if it is pending.
                @Override
                protected void sendFocusCompleteMessage() {
                    TopBarSettingUpdateOnEntry.this.mFlags.remove(Flags.FOCUS);
                    TopBarSettingUpdateOnEntry.this.performTask();
                }
            };
        }

        /**
         * Completion listener for the parameter write: success clears PARAMS and continues, while
         * an error sends ERROR with this state and stops the chain with the remaining flags left
         * set.
         */
        private CameraListener mUpdateListener = new CameraListener() {
            @Override
            public void onComplete(Void result) {
                TopBarSettingUpdateOnEntry.this.mFlags.remove(Flags.PARAMS);
                TopBarSettingUpdateOnEntry.this.performTask();
            }

            @Override
            public void onError(Exception e) {
                TopBarSettingUpdateOnEntry.this.mBaseActions.sendMessage(IState.EVENTS.ERROR,
                        TopBarSettingUpdateOnEntry.this.mState);
            }
        };

        @Override
        public void performAction() {
            super.performAction();

            Bundle bundle = (Bundle) mState.getStateData();
            AppSettings settings = CameraApp.getInstance().getSettings();

            // With no bundle there is no changed setting to apply, so the update completes
            // immediately.
            if (bundle == null) {
                sendComplete();
                return;
            }

            // A bundle without a "setting" entry leaves updateType at NONE, which produces an
            // empty job set.
            AppSettings.SETTING setting = (AppSettings.SETTING) bundle.getSerializable("setting");
            
            ISetting.UpdateType updateType = ISetting.UpdateType.NONE;
            
            if (setting != null) {
            	updateType = settings.get(setting).getUpdateType();
            }

            // Beauty mode runs all three jobs in order: focus, parameter write, then face
            // detection restart.
            if (AppSettings.SETTING.FACE_BEAUTY == setting) {
                mFlags = EnumSet.allOf(Flags.class);

                // Clean up settings that are not used in Beautyshot.
                settings.getRoiLockSetting().setValue(false);
                settings.getAutoExposureLockSetting().setValue(false);
                settings.getAutoWhiteBalanceLockSetting().setValue(false);
                settings.getMeteringAreasSetting().setValue(null);
                settings.getFocusAreasSetting().setValue(null);
            } else {
                mFlags = EnumSet.noneOf(Flags.class);
                // Example: PARAM_AND_ROI yields {PARAMS, FACE}, so parameters are written and then
                // face detection is restarted; any other non-NONE type yields only PARAMS, and
                // NONE leaves the set empty so completion is sent at once.
                if (ISetting.UpdateType.NONE != updateType) {
                    mFlags.add(Flags.PARAMS);
                }
                if (ISetting.UpdateType.PARAM_AND_ROI == updateType) {
                    mFlags.add(Flags.FACE);
                }
            }

            if (Util.DEBUG) {
                Log.d(SettingsActions.TAG, "TopBarSettingUpdateOnEntry setting:" + setting + " flags:"
                        + mFlags);
            }

            performTask();
        }

        /**
         * Starts only the highest-priority pending job; the asynchronous completion of that job
         * removes its flag and calls back here, so the method is re-entered until the set is
         * empty. FOCUS is only ever added for FACE_BEAUTY.
         */
        protected void performTask() {
            if (mFlags.contains(Flags.FOCUS)) {
                mAutoFocus.performAction();
            } else if (mFlags.contains(Flags.PARAMS)) {
                CameraService.updateParameters(this.mUpdateListener, false);
            } else if (mFlags.contains(Flags.FACE)) {
                mFaceDetectOff.performAction();
            } else {
                sendComplete();
            }
        }

        /**
         * The same event ends both the no-bundle case and a finished job chain.
         */
        protected void sendComplete() {
            mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
        }
    }

}
