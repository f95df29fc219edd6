/*
 * Entry callback for states that need no work of their own: it runs the base entry handling and
 * then posts an event so the FSM leaves the state at once.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Notifies the entry and moves the FSM on at once with AUTO_ADVANCE_COMPLETE.
 */
public class AutoAdvanceOnEntry extends CameraStateOnEntryCallback {
    protected final BaseActions mBaseActions;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     */
    public AutoAdvanceOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        // super runs before the event is sent, so the entry handling is done before the advance.
        super.performAction();
        mBaseActions.sendMessage(IState.EVENTS.AUTO_ADVANCE_COMPLETE);
    }
}
