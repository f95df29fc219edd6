/*
 * Pinches out on the viewfinder with Touch.pinch, spreading from 200 to 800 pixels in 10 steps
 * around (300, 800), and runs 30 frames. It then checks that the camera's zoom parameter rose
 * above zero, that the zoom setting holds the same value, and that the machine is back in IDLE.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zoom: spreading two fingers on the viewfinder zooms the camera in; the zoom flow ends when they lift. */
@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    @Test
    public void pinchOutZoomsIn() {
        PhoneSession phone = PhoneSession.start();

        Touch.pinch(phone, 300, 800, 200, 800, 10);
        phone.run(30);

        int zoom = CameraHandlerThread.getCameraData().mCamera.getParameters().getZoom();
        assertTrue("camera zoom " + zoom, zoom > 0);
        assertEquals(zoom, CameraApp.getInstance().getSettings().getZoomSetting().getValue().intValue());
        assertEquals(States.IDLE, phone.state());
    }
}
