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

/** Job: switch to pro mode from the top bar and set the exposure on its wheel. */
@RunWith(RobolectricTestRunner.class)
public class ProModeJobTest {

    @Test
    public void topBarSwitchesToManualAndTheExposureWheelSetsTheCamera() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);

        // Top bar: the pro button opens its list; its second row is manual.
        SettingTopBar bar = GlTouch.component(phone, TextureManager.DrawOrder.SETTING_CONTROLS);
        int pro = Arrays.asList(GlTouch.<AppSettings.SETTING[]>field(bar, "mSettingTypes"))
                .indexOf(AppSettings.SETTING.TOPBAR_PRO);
        SettingTopBarTexture barTexture = GlTouch.field(bar, "mTexture");
        GlTouch.tap(phone, barTexture.getPostTranslation().x + barTexture.getItemTexture(pro).getPostTranslation().x,
                barTexture.getPostTranslation().y);
        ListTexture choices = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.TOPBAR_CONTROLS),
                "mControlsList");
        Texture manual = choices.getAdapter().get(1);
        GlTouch.tap(phone, choices.getPostTranslation().x + manual.getPostTranslation().x,
                choices.getPostTranslation().y + manual.getPostTranslation().y);
        GlTouch.runUntil(phone, States.IDLE);
        assertTrue("pro mode", CameraApp.getInstance().getSettings().getModeSetting().isProMode());

        // Side bar: exposure opens its wheel.
        ProSideBarTexture side = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.PRO_SIDE_BAR),
                "mTexture");
        Object[] buttons = GlTouch.field(side, "mSideButtons");
        Texture exposure = GlTouch.field(buttons[ProSideBarTexture.EXP_IDX], "mSideItemTex");
        GlTouch.tap(phone, side.getPostTranslation().x + exposure.getPostTranslation().x,
                side.getPostTranslation().y + exposure.getPostTranslation().y);
        assertEquals(States.SETTINGS_PRO_WHEEL_OPENED, phone.state());

        // The finger turns the wheel along its arc, from its middle 20 degrees to the right.
        assertEquals(0, CameraHandlerThread.getCameraData().mCamera.getParameters().getExposureCompensation());
        BigCircleSeekBarView wheel = phone.activity.findViewById(R.id.cameraSettingBigWheelExposure);
        assertTrue(wheel.isShown());
        int[] origin = new int[2];
        wheel.getLocationInWindow(origin);
        float cx = origin[0] + GlTouch.<Float>field(wheel, "cX");
        float cy = origin[1] + GlTouch.<Float>field(wheel, "cY");
        int radius = GlTouch.field(wheel, "circleR");
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        double[] degrees = {0, 10, 20, 20};
        for (int i = 0; i < actions.length; i++) {
            double a = Math.toRadians(degrees[i]);
            GlTouch.sendScreen(phone, down, actions[i], cx + (float) (radius * Math.sin(a)),
                    cy - (float) (radius * Math.cos(a)));
            phone.run(3);
        }
        phone.run(30);

        Camera.Parameters parameters = CameraHandlerThread.getCameraData().mCamera.getParameters();
        assertTrue("exposure raised: " + parameters.getExposureCompensation(), parameters.getExposureCompensation() > 0);
    }
}
