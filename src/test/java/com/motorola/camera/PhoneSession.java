/*
 * start prepares the host device, grants the permissions, turns off the first-use settings, and
 * builds and sets up the activity. It then creates the GL surface and runs frames until the state
 * machine leaves its INIT states. run advances the host by frames, the tap methods send a down and
 * up to the main view, and fsm and state reach the controller's state machine by reflection.
 */
package com.motorola.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.PhoneHost;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a returning user starts it on the host phone: permissions granted, first-use help seen, the
 * Camera activity launched with the given intent, the GL surface created, and the phone run until it settles.
 */
public final class PhoneSession {
    /**
     * Size of the created GL surface, also used to turn component positions into touch
     * coordinates.
     */
    public static final int SURFACE_WIDTH = 1080;
    public static final int SURFACE_HEIGHT = 1920;

    public final ActivityController<Camera> controller;
    public final Camera activity;
    public final PreviewSurfaceView surface;

    private PhoneSession(ActivityController<Camera> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.surface = (PreviewSurfaceView) activity.findViewById(R.id.preview_surface);
    }

    /** Starts the app from the launcher. */
    public static PhoneSession start() {
        Application app = RuntimeEnvironment.getApplication();
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Camera.class));
    }

    public static PhoneSession start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the settings are read or the activity is built.
        PhoneHost.setUpDevice(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppSettings settings = CameraApp.getInstance().getSettings();
        // Both first-use help settings are off, so no help screen takes over the start.
        settings.getFirstTimeUseTutorialSetting().setValue(false);
        settings.getFirstTimeUsePinchZoomSetting().setValue(false);
        PhoneSession session = new PhoneSession(Robolectric.buildActivity(Camera.class, intent).setup());
        PhoneHost.createSurface(session.surface, SURFACE_WIDTH, SURFACE_HEIGHT);
        // Thirty frames first, then polling below.
        session.run(30);
        // The texture atlas loads on a thread of its own: the start goes on until the launch chain is done.
        for (int i = 0; i < 2000 && session.state().name().startsWith("INIT"); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure.
                throw new AssertionError(e);
            }
            session.run(1);
        }
        return session;
    }

    /** Lets the phone run for the given number of frames. */
    public void run(int frames) {
        PhoneHost.run(surface, frames);
    }

    /** A tap of the user's finger at the given point of the screen, as the app's main view receives it. */
    public void tap(float x, float y) {
        View main = activity.findViewById(R.id.main);
        // Down and up share the down time; the up comes 66 ms later, with two frames run in
        // between.
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(2);
        main.dispatchTouchEvent(MotionEvent.obtain(down, down + 66, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the GL component of the given class, at the centre of its position. */
    public void tap(Class<? extends iGlComponent> componentClass) {
        // Reads the texture manager's components by reflection and taps the first instance of the
        // class.
        iGlComponent[] components = ReflectionHelpers.getField(surface.getTextureManager(), "mComponents");
        for (iGlComponent component : components) {
            if (componentClass.isInstance(component)) {
                // The component's GL position becomes a screen point for the surface size.
                PointF point = GlToolBox.convertToTouchCoords(component.getPosition(),
                        new PreviewSize(SURFACE_WIDTH, SURFACE_HEIGHT));
                tap(point.x, point.y);
                return;
            }
        }
        throw new AssertionError(componentClass.getSimpleName() + " is not loaded");
    }

    public CameraFSM fsm() {
        // The controller and its state machine are private fields, reached by reflection.
        Controller controller = ReflectionHelpers.getField(activity, "mController");
        return ReflectionHelpers.getField(controller, "mCameraFsm");
    }

    public States state() {
        return ReflectionHelpers.callInstanceMethod(fsm(), "getCurrentState");
    }
}
