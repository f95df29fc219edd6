/*
 * Starts the app from the launcher on the host phone, then checks that it settles in IDLE with GL
 * loading complete and the back camera opened and previewing.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraStartTest {

    @Test
    public void launcherStartReachesViewfinderWithBackCameraPreviewing() {
        PhoneSession phone = PhoneSession.start();
        System.out.println("Camera started: state " + phone.state() + ", camera "
                + ShadowCamera.getLastOpenedCameraId());

        assertEquals(States.IDLE, phone.state());
        assertTrue("GL components loaded", phone.fsm().getFsmData().isLoadingComplete());
        assertEquals(CameraApp.getInstance().getBackCameraId(), ShadowCamera.getLastOpenedCameraId());
        // The opened camera is read from the camera handler thread's data, and its shadow reports
        // the preview state.
        Camera camera = CameraHandlerThread.getCameraData().mCamera;
        ShadowPhoneCamera shadow = Shadow.extract(camera);
        assertTrue("back camera previewing", shadow.isPreviewing());
    }
}
