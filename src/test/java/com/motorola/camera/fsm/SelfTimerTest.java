/*
 * Runs the self timer from a started session: the timer is set to 3 before the shutter tap. After
 * 60 frames (2 s) the machine must still be counting down with no .jpg saved. After 60 more it
 * must have saved exactly one picture and be back in IDLE.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Self timer: with the 3 s timer set, the shutter takes the picture when the countdown ends. */
@RunWith(RobolectricTestRunner.class)
public class SelfTimerTest {

    @Test
    public void shutterWithThreeSecondTimerCapturesAfterCountdown() {
        PhoneSession phone = PhoneSession.start();
        CameraApp.getInstance().getSettings().getTimerSetting().setValue(3);

        phone.tap(ShutterButton.class);
        phone.run(60); // 2 s
        assertEquals(States.CAPTURE_TIMER, phone.state());
        assertEquals(0, photos());

        // 4 s in total, past the 3 s countdown, so the picture has been saved and the flow has
        // ended.
        phone.run(60);
        assertEquals(1, photos());
        assertEquals(States.IDLE, phone.state());
    }

    private static int photos() {
        // File.list returns null when the directory does not exist yet, which counts as zero
        // photos.
        String[] photos = new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".jpg"));
        return photos == null ? 0 : photos.length;
    }
}
