/*
 * Registers AutoAdvanceOnEntry, given this actions object, as the entry callback of
 * INACTIVE_TIMEOUT, with no exit callback.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;

public class InactivityTimeoutActions extends BaseActions {

    private static final String TAG = InactivityTimeoutActions.class.getSimpleName();

    public InactivityTimeoutActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.INACTIVE_TIMEOUT, new AutoAdvanceOnEntry(mCameraFSM,
                States.INACTIVE_TIMEOUT, this), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
