/*
 * Switches to video by tapping the VIDEO cell and starts recording with the shutter. It then taps
 * the component of class CameraSwitch twice: while recording it acts as pause and resume, moving
 * the machine from VID_CAPTURING to VID_PAUSED and back. Each tap is followed by 40 frames before
 * the state is checked.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.ui.v3.widgets.gl.CameraSwitch;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pause and resume a recording with the shutter tone on (the default), on a phone without the recording tone's
 * sound file: the pause button beside the shutter pauses, then resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPauseTest {
    /** VIDEO in the mode slider, as in VideoTest. */
    private static final float VIDEO_X = PhoneSession.SURFACE_WIDTH / 2f - 72 + 216;
    /**
     * Same point as in VideoTest, whose constants show how these numbers are derived.
     */
    private static final float VIDEO_Y = PhoneSession.SURFACE_HEIGHT / 2f + 540;

    @Test
    public void pauseAndResumeWithShutterTone() {
        PhoneSession phone = PhoneSession.start();
        phone.tap(VIDEO_X, VIDEO_Y);
        phone.run(30);
        phone.tap(ShutterButton.class);
        phone.run(40);
        assertEquals(States.VID_CAPTURING, phone.state());

        phone.tap(CameraSwitch.class);
        phone.run(40);
        assertEquals(States.VID_PAUSED, phone.state());

        phone.tap(CameraSwitch.class);
        phone.run(40);
        assertEquals(States.VID_CAPTURING, phone.state());
    }
}
