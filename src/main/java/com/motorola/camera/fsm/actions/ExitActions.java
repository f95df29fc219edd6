/*
 * Registers an entry callback for EXIT that sends CLOSE_APP right after the base entry action, so
 * reaching EXIT always asks the machine to close the app. No exit callback is registered.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;

public class ExitActions extends BaseActions {
    private static final String TAG = ExitActions.class.getSimpleName();

    public ExitActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.EXIT, new CameraStateOnEntryCallback(mCameraFSM,
                States.EXIT) {
            @Override
            public void performAction() {
                super.performAction();
                ExitActions.this.sendMessage(IState.EVENTS.CLOSE_APP);
            }
        }, null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
