/*
 * Checks two rules of CameraFSM. A fresh machine starts in RESET and refuses a transition its
 * table does not declare, keeping its state. The declaration order of States must still put each
 * state at the ordinal that switch cases in other classes rely on.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the camera state machine that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class StatesRulesTest {

    @Test
    public void transitionToUndeclaredStateIsRefused() {
        CameraFSM fsm = new CameraFSM();
        // RESET to IDLE is not a declared edge, so transition must throw IllegalStateException
        // rather than move the machine.
        try {
            fsm.transition(States.IDLE);
            fail("RESET -> IDLE is not declared");
        } catch (IllegalStateException expected) {
            // refused
        }
        // The refused call leaves the current state untouched.
        assertEquals(States.RESET, fsm.getCurrentState());
    }

    /** Eight classes switch on States ordinals; each case must be the state its branch is written for. */
    @Test
    public void ordinalCasesLandOnTheirStates() {
        // values() returns the constants in declaration order, so states[n] is the constant with
        // ordinal n. Adding, removing or moving a constant ahead of one of these indices shifts it
        // and fails here, and the comment above each check names the class whose case must be
        // renumbered.
        States[] states = States.values();
        // Controller: finish on leaving ERROR / EXIT, not idle on leaving IDLE / VID_IDLE.
        assertEquals(States.ERROR, states[105]);
        assertEquals(States.EXIT, states[107]);
        assertEquals(States.IDLE, states[18]);
        assertEquals(States.VID_IDLE, states[73]);
        // GlCameraPreviewComponent: size and preview started after INIT_START_PREVIEW.
        assertEquals(States.INIT_START_PREVIEW, states[7]);
        // SettingsList: the list shows again after the help screens.
        assertEquals(States.SETTINGS_OPENED_HELP, states[111]);
        // ProSideBar: side item refreshed after the touch area is cleared.
        assertEquals(States.DTFE_DISABLE_ROI_CLEAR_AREAS, states[182]);
        // ZoomComponent: zoom label animation at the end of a zoom.
        assertEquals(States.ZOOM_END, states[26]);
        // TouchRoiComponent: the lock icon after a long-press lock.
        assertEquals(States.DTFE_LOCK_ROI, states[184]);
        // CameraPreview: the video post-capture frame (state data is a Bundle) after stopping a recording.
        assertEquals(States.VID_STOP_CAPTURE, states[94]);
        // ProSettingWheelUI: the wheel hides when its state is left.
        assertEquals(States.SETTINGS_PRO_WHEEL_OPENED, states[164]);
    }
}
