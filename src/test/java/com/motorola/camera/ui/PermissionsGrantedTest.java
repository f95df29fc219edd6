/*
 * Follows the whole first-launch permission flow through FirstLaunch: the start-up request's code
 * and permissions are checked and granted, then the optional location request is granted, after
 * which the FSM must reach IDLE with location on, no alert popup and the camera previewing.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * On the first launch the app asks for camera and storage; once the user grants them
 * (and answers the location question that follows), the viewfinder comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsGrantedTest {

    @Test
    public void grantingTheStartUpRequestLeadsToIdle() {
        FirstLaunch launch = FirstLaunch.start();

        launch.runUntil(States.PERMISSIONS);
        assertEquals(States.PERMISSIONS, launch.state());
        ShadowActivity.PermissionsRequest request = launch.lastRequest();
        // The request code and the exact order, camera then storage, are both checked, so any
        // change to the request shows here.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        launch.answerLastRequest(true);

        // Location, optional, is asked for next, once.
        launch.runUntil(States.PERMISSIONS_OPTION);
        assertEquals(States.PERMISSIONS_OPTION, launch.state());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                launch.lastRequest().requestedPermissions);
        launch.answerLastRequest(true);

        launch.runUntil(States.IDLE);
        assertEquals(States.IDLE, launch.state());
        // Granted location turns location tagging on.
        assertTrue(CameraApp.getInstance().getSettings().getLocationSetting().getValue());
        // No view under the alert popup root means no permission popup is left on screen.
        assertNull(launch.activity.findViewById(R.id.alert_popup_root));
        // The camera's shadow, taken from the object CameraHandlerThread holds, reports whether
        // preview started.
        ShadowPhoneCamera camera = Shadow.extract(CameraHandlerThread.getCameraData().mCamera);
        assertTrue("camera previewing", camera.isPreviewing());
    }
}
