/*
 * Sets up the device, grants the permissions, builds the Camera activity from a launcher intent,
 * and creates its preview surface at the laid-out size, all without PhoneSession. It runs frames
 * with PhoneHost.run until the FSM, read by reflection from the activity's controller, reaches
 * FIRST_USE. It then taps the help screens' button until the state leaves FIRST_USE, and ends by
 * checking that the state is IDLE and the first-time-use tutorial setting is false.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.Camera;
import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.PhoneHost;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A new user sees the first-use help and taps through it to the viewfinder. */
@RunWith(RobolectricTestRunner.class)
public class FirstUseHelpJobTest {

    @Test
    public void newUserTapsThroughFirstUseHelpToIdle() throws InterruptedException {
        // A new user: nothing seen yet; the permissions asked for are granted.
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.setUpDevice(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera activity = Robolectric.buildActivity(Camera.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Camera.class))
                .setup().get();
        PreviewSurfaceView surface = activity.findViewById(R.id.preview_surface);
        // The surface is created at the size the view was laid out with, and the touch mapping
        // below uses the same width and height.
        PhoneHost.createSurface(surface, surface.getWidth(), surface.getHeight());
        CameraFSM fsm = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mController"), "mCameraFsm");
        // Up to 1000 frames with 5 ms sleeps give about 5 s of wall time; the assert after the
        // loop fails the test if FIRST_USE was not reached.
        for (int i = 0; i < 1000 && state(fsm) != States.FIRST_USE; i++) {
            PhoneHost.run(surface, 1);
            Thread.sleep(5);
        }
        assertEquals(States.FIRST_USE, state(fsm));

        // "Next" on each help screen, then "OK" on the last.
        HelpScreens help = (HelpScreens) surface.getTextureManager().getComponent(TextureManager.DrawOrder.HELP_SCREENS);
        // The button texture is fetched once, but its rect is read again every round, so a button
        // that moved between screens is still hit.
        Texture button = ReflectionHelpers.getField(help, "mButtonTex");
        // At most five taps are made; the loop ends early once a tap leaves FIRST_USE.
        for (int i = 0; i < 5 && state(fsm) == States.FIRST_USE; i++) {
            // GL to screen: x is added to the centre and y is subtracted, because screen y grows
            // downward.
            float x = surface.getWidth() / 2f + button.getRect().centerX();
            float y = surface.getHeight() / 2f - button.getRect().centerY();
            long down = SystemClock.uptimeMillis();
            // The down and the up share one down time, and the up's event time is 66 ms later,
            // with two frames run in between.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            PhoneHost.run(surface, 2);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 66, MotionEvent.ACTION_UP, x, y, 0));
            // Thirty frames let the screen change before the next round reads the button again.
            PhoneHost.run(surface, 30);
        }

        assertEquals(States.IDLE, state(fsm));
        // Finishing the help leaves the first-time-use tutorial setting false.
        assertFalse(CameraApp.getInstance().getSettings().getFirstTimeUseTutorialSetting().getValue());
    }

    /**
     * getCurrentState is called by name through reflection, so renaming it breaks this helper.
     */
    private static States state(CameraFSM fsm) {
        return ReflectionHelpers.callInstanceMethod(fsm, "getCurrentState");
    }
}
