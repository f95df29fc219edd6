/*
 * Taps the viewfinder to show the exposure slider of the TOUCH_TO_EXPOSE component, drags upward
 * over the slider, and checks that the camera parameters' exposure compensation became positive.
 * Once the app settles back to IDLE, the slider's own exposure must equal the value set on the
 * camera.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.ExposureSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a tap on the viewfinder, the exposure slider beside the focus ring brightens as the finger goes up. */
@RunWith(RobolectricTestRunner.class)
public class ExposureSliderJobTest {

    @Test
    public void dragUpOnTheSliderRaisesTheExposure() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        // (-240, 360) is a GL world point left of and above the view centre.
        GlTouch.tap(phone, -240, 360);
        Texture slider = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.TOUCH_TO_EXPOSE),
                "mExposureTexture");
        assertTrue(slider.isVisible());

        RectWrapper rect = slider.getRect();
        // The rect is relative to the slider's post-translation, so adding the two gives the
        // slider's centre in the world.
        float x = slider.getPostTranslation().x + rect.centerX();
        float y = slider.getPostTranslation().y + rect.centerY();
        // The finger moves 300 units up, in 12 steps of 25.
        GlTouch.drag(phone, x, y, x, y + 300, 12);

        // The value is read straight after the drag, before waiting for IDLE, and compared with
        // the slider after the wait.
        int exposure = CameraHandlerThread.getCameraData().mCamera.getParameters().getExposureCompensation();
        assertTrue("exposure raised: " + exposure, exposure > 0);
        GlTouch.runUntil(phone, States.IDLE);
        assertEquals(exposure, ((ExposureSliderTexture) slider).getExposure());
    }
}
