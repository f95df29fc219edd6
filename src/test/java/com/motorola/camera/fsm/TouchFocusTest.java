/*
 * Taps a viewfinder point on a started session and runs 30 frames. It then checks through the
 * camera's parameters that focus-areas has moved off its starting value, that metering-areas got
 * the same value, and that the machine is back in IDLE.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.Camera;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touch to focus: a tap on the viewfinder sets the camera's focus and metering areas there. */
@RunWith(RobolectricTestRunner.class)
public class TouchFocusTest {
    /**
     * The focus-areas value the camera reports before any tap; the test first checks that the
     * session starts with it.
     */
    private static final String NO_AREA = "(0,0,0,0,0)";

    @Test
    public void tapOnViewfinderSetsFocusArea() {
        PhoneSession phone = PhoneSession.start();
        Camera camera = CameraHandlerThread.getCameraData().mCamera;
        assertEquals(NO_AREA, camera.getParameters().get("focus-areas"));

        phone.tap(300, 600);
        phone.run(30);

        Camera.Parameters parameters = camera.getParameters();
        assertNotEquals(NO_AREA, parameters.get("focus-areas"));
        // Focus and metering must both come from the one tap, so their strings are equal.
        assertEquals(parameters.get("focus-areas"), parameters.get("metering-areas"));
        assertEquals(States.IDLE, phone.state());
    }
}
