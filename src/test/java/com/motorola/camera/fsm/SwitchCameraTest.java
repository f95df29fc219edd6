/*
 * Taps the camera switch on a started session, lets 60 frames run, and checks the result in four
 * places. These are the machine back in IDLE, the camera id Robolectric's shadow camera last saw
 * opened, the camera id setting, and the preview flag of the shadow attached to the opened camera.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.host.ShadowPhoneCamera;
import com.motorola.camera.ui.v3.widgets.gl.CameraSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** Switch camera: the switch button opens the front camera, which previews in the viewfinder. */
@RunWith(RobolectricTestRunner.class)
public class SwitchCameraTest {

    @Test
    public void switchButtonOpensFrontCamera() {
        PhoneSession phone = PhoneSession.start();

        phone.tap(CameraSwitch.class);
        phone.run(60);

        CameraApp app = CameraApp.getInstance();
        assertEquals(States.IDLE, phone.state());
        assertEquals(app.getFrontCameraId(), ShadowCamera.getLastOpenedCameraId());
        assertFalse(app.getSettings().getCameraIdSetting().isBackCamera());
        // Shadow.extract returns the shadow object attached to the camera that CameraHandlerThread
        // holds, and that shadow reports whether preview was started.
        ShadowPhoneCamera camera = Shadow.extract(CameraHandlerThread.getCameraData().mCamera);
        assertTrue("front camera previewing", camera.isPreviewing());
    }
}
