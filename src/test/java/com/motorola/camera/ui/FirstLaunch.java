/*
 * Starts the activity without granting runtime permissions, so tests can watch the FSM ask for
 * them. start sets up the device, sets both first-use settings to false, builds the activity from
 * a launcher intent, creates the GL surface and runs frames. answerLastRequest replays the answer
 * to the last request into the activity the way Android delivers it, and state reads the FSM's
 * current state by reflection.
 */
package com.motorola.camera.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.camera.Camera;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Controller;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.PhoneHost;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.PreviewSurfaceView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app started from the launcher by a user who has not granted its runtime permissions yet
 * (PhoneSession's start without the grants).
 */
final class FirstLaunch {
    /**
     * Kept so tests can drive lifecycle steps, pause and resume, after start.
     */
    final ActivityController<Camera> controller;
    final Camera activity;
    final PreviewSurfaceView surface;

    private FirstLaunch(ActivityController<Camera> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // The GL preview view from the inflated layout; frames are run through it.
        this.surface = (PreviewSurfaceView) activity.findViewById(R.id.preview_surface);
    }

    static FirstLaunch start() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.setUpDevice(app);
        AppSettings settings = CameraApp.getInstance().getSettings();
        settings.getFirstTimeUseTutorialSetting().setValue(false);
        settings.getFirstTimeUsePinchZoomSetting().setValue(false);
        FirstLaunch launch = new FirstLaunch(Robolectric.buildActivity(Camera.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, Camera.class)).setup());
        PhoneHost.createSurface(launch.surface, PhoneSession.SURFACE_WIDTH,
                PhoneSession.SURFACE_HEIGHT);
        // Thirty frames let start-up get under way before tests look at the state.
        launch.run(30);
        return launch;
    }

    void run(int frames) {
        PhoneHost.run(surface, frames);
    }

    /** Lets the phone run until the FSM is in the given state (at most 200 frames). */
    void runUntil(States state) {
        // Returns quietly after 200 frames; callers assert the state afterwards.
        for (int i = 0; i < 200 && state() != state; i++) {
            run(1);
        }
    }

    States state() {
        Controller controller = ReflectionHelpers.getField(activity, "mController");
        Object fsm = ReflectionHelpers.getField(controller, "mCameraFsm");
        // Private fields and getCurrentState are reached by reflection, so a renamed member breaks
        // this at run time rather than at compile time.
        return ReflectionHelpers.callInstanceMethod(fsm, "getCurrentState");
    }

    ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * The user answers the system permission dialog, which covers the app while it is up: the app
     * pauses, gets the dialog's result as Android delivers it, and resumes.
     */
    void answerLastRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = lastRequest();
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        controller.pause();
        if (grant) {
            // Granting in the shadow application too makes later permission checks agree with the
            // result delivered below.
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The "@android:requestPermissions:" who string is the route Activity uses to hand a
        // permission result to onRequestPermissionsResult; it reads the names and results from
        // these two extras.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permissions"));
        controller.resume();
        // As the GL thread on resume: the surface comes back.
        PhoneHost.createSurface(surface, PhoneSession.SURFACE_WIDTH, PhoneSession.SURFACE_HEIGHT);
        run(30);
    }
}
