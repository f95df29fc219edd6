/*
 * Registers the two permission states with plain entry callbacks and adds an exit callback to
 * PERMISSIONS_OPTION. That exit callback sets the first-time option-permission setting to false,
 * so the flag is cleared once that state has been left at least once.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

public class PermissionsActions extends BaseActions {
    private static final String TAG = "PermissionsActions";

    public PermissionsActions(CameraFSM landCameraFSM) {
        super(landCameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.PERMISSIONS,
                new CameraStateOnEntryCallback(mCameraFSM, States.PERMISSIONS), null);
        mCameraFSM.addStateCallbacks(States.PERMISSIONS_OPTION,
                new CameraStateOnEntryCallback(mCameraFSM, States.PERMISSIONS_OPTION),
                new OptionPermissionExit(mCameraFSM, States.PERMISSIONS_OPTION));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    protected class OptionPermissionExit extends CameraStateOnExitCallback {
        public OptionPermissionExit(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        /**
         * Runs on every exit from PERMISSIONS_OPTION; writing false again on later exits leaves
         * the setting unchanged.
         */
        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            settings.getFirstTimeOptionPermissionSetting().setValue(Boolean.valueOf(false));
        }
    }
}
