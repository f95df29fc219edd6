/*
 * Drives the camera UI by touch into pro mode and turns one of its big wheels, then checks the
 * camera parameters that result. openWheel taps the pro item of the setting top bar, picks the
 * second row of the list that opens, and taps the pro side bar button at the given index. Each tap
 * point is the container texture's post-translation plus its child's. turn then sends one gesture
 * along the wheel's arc, using the centre and radius read from the wheel's cX, cY and circleR
 * fields. Both tests read the result through CameraHandlerThread.getCameraData() once the gesture
 * has run.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.BigCircleSeekBarView;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ProSideBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Switch to pro mode from the top bar and set the camera on its wheels. */
@RunWith(RobolectricTestRunner.class)
public class ProModeJobTest {

    @Test
    public void topBarSwitchesToManualAndTheExposureWheelSetsTheCamera() {
        PhoneSession phone = PhoneSession.start();
        // EXP_IDX picks the exposure button of the side bar, whose wheel has the id
        // cameraSettingBigWheelExposure.
        openWheel(phone, ProSideBarTexture.EXP_IDX);

        // The finger turns the wheel along its arc, from its middle 20 degrees to the right.
        assertEquals(0, CameraHandlerThread.getCameraData().mCamera.getParameters().getExposureCompensation());
        // Three angles give four events: down at 0, moves at 10 and 20, and up at 20.
        turn(phone, R.id.cameraSettingBigWheelExposure, 0, 10, 20);

        Camera.Parameters parameters = CameraHandlerThread.getCameraData().mCamera.getParameters();
        // Only the sign is checked, so any step size the wheel uses for 20 degrees passes.
        assertTrue("exposure raised: " + parameters.getExposureCompensation(), parameters.getExposureCompensation() > 0);
    }

    /** The white balance wheel, at the screen's bottom, turns to its last value: the finger reaches the arc's end. */
    @Test
    public void theWhiteBalanceWheelTurnsToItsEnd() {
        PhoneSession phone = PhoneSession.start();
        openWheel(phone, ProSideBarTexture.WB_IDX);

        // Five angles give a down at 0, moves at 10 to 40, and an up again at 40.
        turn(phone, R.id.cameraSettingBigWheelWB, 0, 10, 20, 30, 40);

        // The string is compared exactly with the parameter the camera holds after the gesture.
        assertEquals("cloudy-daylight", CameraHandlerThread.getCameraData().mCamera.getParameters().getWhiteBalance());
    }

    /** Switches to pro mode from the top bar and opens the wheel of the side bar's button of the given index. */
    private static void openWheel(PhoneSession phone, int index) {
        // The test waits for the IDLE state before any position is read off the top bar or tapped.
        GlTouch.runUntil(phone, States.IDLE);

        // Top bar: the pro button opens its list; its second row is manual.
        SettingTopBar bar = GlTouch.component(phone, TextureManager.DrawOrder.SETTING_CONTROLS);
        // The index in mSettingTypes is used as the item index of the bar texture. That holds only
        // while both keep the same order.
        int pro = Arrays.asList(GlTouch.<AppSettings.SETTING[]>field(bar, "mSettingTypes"))
                .indexOf(AppSettings.SETTING.TOPBAR_PRO);
        SettingTopBarTexture barTexture = GlTouch.field(bar, "mTexture");
        // Only the bar's own y is used, so the tap lands on the item only while items share the
        // bar's row.
        GlTouch.tap(phone, barTexture.getPostTranslation().x + barTexture.getItemTexture(pro).getPostTranslation().x,
                barTexture.getPostTranslation().y);
        // After the pro tap, the list of choices is read from the TOPBAR_CONTROLS component, not
        // from the bar.
        ListTexture choices = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.TOPBAR_CONTROLS),
                "mControlsList");
        // Adapter index 1 is the list's second row.
        Texture manual = choices.getAdapter().get(1);
        GlTouch.tap(phone, choices.getPostTranslation().x + manual.getPostTranslation().x,
                choices.getPostTranslation().y + manual.getPostTranslation().y);
        // The mode change runs until IDLE again, before isProMode is checked and the side bar is
        // read.
        GlTouch.runUntil(phone, States.IDLE);
        assertTrue("pro mode", CameraApp.getInstance().getSettings().getModeSetting().isProMode());

        ProSideBarTexture side = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.PRO_SIDE_BAR),
                "mTexture");
        // The buttons are read as plain objects, and only their mSideItemTex texture is used, for
        // its position.
        Object[] buttons = GlTouch.field(side, "mSideButtons");
        Texture button = GlTouch.field(buttons[index], "mSideItemTex");
        GlTouch.tap(phone, side.getPostTranslation().x + button.getPostTranslation().x,
                side.getPostTranslation().y + button.getPostTranslation().y);
        // The state is checked right after the tap, with no wait, so the wheel must open within
        // the tap itself.
        assertEquals(States.SETTINGS_PRO_WHEEL_OPENED, phone.state());
    }

    /** A finger down on the wheel's arc at the first angle (degrees right of its top), along it, and up at the last. */
    private static void turn(PhoneSession phone, int wheelId, double... degrees) {
        BigCircleSeekBarView wheel = phone.activity.findViewById(wheelId);
        assertTrue(wheel.isShown());
        int[] origin = new int[2];
        wheel.getLocationInWindow(origin);
        // The location in the window is added to the view-local centre, so cx and cy are in the
        // window coordinates the touch events use.
        float cx = origin[0] + GlTouch.<Float>field(wheel, "cX");
        float cy = origin[1] + GlTouch.<Float>field(wheel, "cY");
        int radius = GlTouch.field(wheel, "circleR");
        // Every event shares this down time, so all of them form one gesture.
        long down = SystemClock.uptimeMillis();
        // The loop runs one step more than there are angles, and that last step repeats the last
        // angle as ACTION_UP.
        for (int i = 0; i <= degrees.length; i++) {
            double a = Math.toRadians(degrees[Math.min(i, degrees.length - 1)]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == degrees.length ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            // On the arc, or where the screen ends below it, at the same angle, but never past the screen's side.
            float y = Math.min(cy - (float) (radius * Math.cos(a)), PhoneSession.SURFACE_HEIGHT - 1);
            // Here x comes from y along the same ray. When y is not clipped, cy - y equals r·cos
            // a, so x = cx + r·sin a, which lies on the circle. At 0 degrees this gives x = cx and
            // y = cy - r, the top of the arc.
            float x = cx + (float) ((cy - y) * Math.tan(a));
            // x is clamped to 0 .. SURFACE_WIDTH - 1, so a steep angle never sends a point off
            // screen.
            GlTouch.sendScreen(phone, down, action, Math.max(0, Math.min(PhoneSession.SURFACE_WIDTH - 1, x)), y);
            phone.run(3);
        }
        // The session runs on after the up, before the caller reads the camera parameters.
        phone.run(30);
    }
}
