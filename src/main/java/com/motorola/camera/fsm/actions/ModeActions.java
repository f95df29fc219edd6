/*
 * Registers plain entry callbacks for MODE_DRAG_KEY and MODE_UI and no exit callbacks, so entering
 * either state runs only the base entry action.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.States;

public class ModeActions extends BaseActions {
    private static final String TAG = ModeActions.class.getSimpleName();

    public ModeActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.MODE_DRAG_KEY, new CameraStateOnEntryCallback(
                mCameraFSM, States.MODE_DRAG_KEY), null);

        mCameraFSM.addStateCallbacks(States.MODE_UI, new CameraStateOnEntryCallback(mCameraFSM,
                States.MODE_UI), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Its performAction only calls the base action, so it behaves the same as the plain callbacks
     * registered above.
     */
    private class ModedRragEntry extends CameraStateOnEntryCallback {

        public ModedRragEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
        }
    }
}
