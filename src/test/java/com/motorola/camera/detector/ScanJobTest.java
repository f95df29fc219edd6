/*
 * Runs an end-to-end test on a Robolectric phone session. It registers a browser activity for
 * https VIEW intents, starts the app, points the shadow camera at a QR code, and steps the session
 * until the popup's actions texture turns visible. It then checks the decoded tidbit and its
 * buttons through reflected private fields, taps the WEB button at its computed screen position,
 * and expects the browser intent to be started. tap converts GL world coordinates into the window
 * pixels a touch event carries.
 */
package com.motorola.camera.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.TextureManager;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The user points the camera at a QR code with a web address; the viewfinder shows what it is with its
 * actions, and "Open" opens the address in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 screen, the size of PhoneSession's GL surface
public class ScanJobTest {

    @Test
    public void qrCodeInViewfinderOffersToOpenItsAddress() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        // The activity must exist before an intent filter can be attached to it; together they
        // give https VIEW intents a receiver.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        PhoneSession phone = PhoneSession.start();
        assertEquals(States.IDLE, phone.state());

        // This must follow PhoneSession.start, because pointCameraAt needs the app's preview
        // buffer callback to be installed already.
        QrFrames.pointCameraAt(CameraHandlerThread.getCameraData().mCamera, "https://www.example.com/a");
        iGlComponent popup = phone.surface.getTextureManager().getComponent(TextureManager.DrawOrder.ALWAYS_AWARE);
        Texture actions = ReflectionHelpers.getField(popup, "mActionsTexture");
        // The loop stops as soon as the popup shows, and gives up after at most 300 one-step runs,
        // each followed by a 5 ms real sleep.
        for (int i = 0; i < 300 && !actions.isVisible(); i++) {
            phone.run(1);
            Thread.sleep(5); // the detector decodes on its own thread
        }
        // These extra steps let the popup's animation settle, so the translations read below are
        // its final positions.
        phone.run(15); // the popup grows into place
        assertTrue("popup shown", actions.isVisible());
        Tidbit tidbit = ReflectionHelpers.getField(popup, "mLastResult");
        // The first info line is the tidbit's title.
        assertEquals("Website: https://www.example.com/a", tidbit.mData.getAllActionsInfo().get(0));
        Map<TidbitAction.Resource, TidbitAction> buttons = ReflectionHelpers.getField(actions, "mObjectActions");
        // The string follows the map's iteration order, so WEB must come before COPY.
        assertEquals("[WEB, COPY]", buttons.keySet().toString());

        // The user taps "Open": its button sits in the popup's grid of buttons.
        Map<TidbitAction.Resource, Texture> buttonTextures = ReflectionHelpers.getField(actions, "mButtonTextures");
        Texture grid = ReflectionHelpers.getField(actions, "mGridTexture");
        Texture open = buttonTextures.get(TidbitAction.Resource.WEB);
        // Translations are relative to the parent, so the button's world position is the sum of
        // the popup's, the grid's and the button's own.
        tap(phone, actions.getPostTranslation().x + grid.getPostTranslation().x + open.getPostTranslation().x,
                actions.getPostTranslation().y + grid.getPostTranslation().y + open.getPostTranslation().y);

        // The shadow application records each started intent; this takes the one the tap caused.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/a", started.getDataString());
    }

    /** A tap at a point of the GL world (origin at the surface centre, y up), as the window delivers it. */
    private static void tap(PhoneSession phone, float worldX, float worldY) {
        // World x is measured from the surface centre, so x = 540 + worldX on a 1080-wide surface.
        float x = PhoneSession.SURFACE_WIDTH / 2f + worldX;
        // World y points up and window y points down, so the sign flips: worldY 100 on a 1920-high
        // surface gives y = 960 - 100 = 860.
        float y = PhoneSession.SURFACE_HEIGHT / 2f - worldY;
        long down = SystemClock.uptimeMillis();
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The session runs between down and up so the press is handled, and again after up so its
        // effect has happened before the caller checks.
        phone.run(2);
        phone.activity.dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        phone.run(10);
    }
}
