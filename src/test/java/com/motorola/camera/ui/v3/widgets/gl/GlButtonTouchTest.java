/*
 * Checks the CameraSwitch button's hit area with two taps. One lands 10 units left of its bounds
 * and must leave the back camera open; the other lands 10 units inside its right edge and must
 * open the front camera. ShadowCamera's last opened camera id tells which camera the app opened.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** A GL button takes the touches inside its bounds and only those. */
@RunWith(RobolectricTestRunner.class)
public class GlButtonTouchTest {

    @Test
    public void tapInsideCameraSwitchSwitchesCameraTapJustOutsideDoesNot() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        CameraSwitch cameraSwitch = GlTouch.component(phone, TextureManager.DrawOrder.CAMERA_SWITCH);
        // The bounds are in GL world coordinates, the same space the taps use.
        RectWrapper bounds = GlTouch.<Texture>field(cameraSwitch, "mButtonTexture").getRect();
        int back = CameraApp.getInstance().getBackCameraId();
        assertEquals(back, ShadowCamera.getLastOpenedCameraId());

        // Just left of the button, on the preview.
        GlTouch.tap(phone, bounds.mRectF.left - 10, bounds.centerY());
        // Waiting for IDLE after each tap lets any switch finish before the camera id is checked.
        GlTouch.runUntil(phone, States.IDLE);
        assertEquals(back, ShadowCamera.getLastOpenedCameraId());

        // Inside, near its right edge.
        GlTouch.tap(phone, bounds.mRectF.right - 10, bounds.centerY());
        GlTouch.runUntil(phone, States.IDLE);
        assertEquals(CameraApp.getInstance().getFrontCameraId(), ShadowCamera.getLastOpenedCameraId());
    }
}
