/*
 * Entry callback that writes the settings to the camera through CameraService and listens for the
 * result. The mode is fixed at construction, and the three-argument constructor leaves writeOnly
 * false. The callbacks post WRITE_PARAMS_COMPLETE, or ERROR with the state, to the FSM, which
 * stays in the state until then.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Writes the current settings to the camera parameters on entry. WRITE_PARAMS_COMPLETE follows
 * when the write is done, ERROR when it fails.
 */
public class UpdateParametersOnEntry extends CameraStateOnEntryCallback implements CameraListener {
    protected final BaseActions mBaseActions;
    /**
     * Passed unchanged to CameraService.updateParameters on every entry.
     */
    private final boolean mWriteOnly;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     */
    public UpdateParametersOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions) {
        // Defaults to a write followed by the read-back, the meaning of writeOnly false.
        this(cameraFSM, state, baseActions, false);
    }

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     * @param writeOnly true to only write the parameters, without reading them back
     */
    public UpdateParametersOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions, final boolean writeOnly) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
        mWriteOnly = writeOnly;
    }

    @Override
    public void performAction() {
        super.performAction();
        CameraService.updateParameters(this, mWriteOnly);
    }

    @Override
    public void onComplete(final Void data) {
        mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
    }

    @Override
    public void onError(final Exception ex) {
        // Same ERROR form as the other entry callbacks: the failing state goes along, the
        // exception does not.
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }
}
