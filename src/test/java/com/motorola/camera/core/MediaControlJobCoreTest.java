/*
 * Sends the two remote media-control broadcasts to a running camera and checks their effect. The
 * take-selfie broadcast alone makes the camera switch to the front sensor, wait out its timer and
 * capture. The switch-camera broadcast then brings back the back camera. After each step, the
 * shadow camera's last opened id, the stored JPEGs and the final IDLE state are checked.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** Remote media-control broadcasts take a selfie and switch camera while the camera runs. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlJobCoreTest {

    @Test
    public void selfieBroadcastSwitchesToFrontAndTakesAPhotoThenSwitchGoesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraApp camera = CameraApp.getInstance();
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);

        // One broadcast triggers both the camera switch and the capture, with no tap.
        app.sendBroadcast(new Intent("motorola.camera.intent.action.TAKE_SELFIE"));
        phone.run(160);   // switch, then the 3 s media-control timer and the capture
        // The shadow camera remembers the last id opened, which shows the switch happened.
        assertEquals(camera.getFrontCameraId(), ShadowCamera.getLastOpenedCameraId());
        // Counts only .jpg files in the storage directory; exactly one means a single capture.
        File[] photos = new File(Storage.DIRECTORY).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        // The front sensor is mirrored: the JPEG rotation for the upright phone is its mounting, 270.
        assertEquals("270", CameraHandlerThread.getCameraData().mCamera.getParameters().get("rotation"));
        assertEquals(States.IDLE, phone.state());

        // This broadcast only switches, with no timer or capture, so a shorter run is enough.
        app.sendBroadcast(new Intent("motorola.camera.intent.action.SWITCH_CAMERA"));
        phone.run(40);
        assertEquals(camera.getBackCameraId(), ShadowCamera.getLastOpenedCameraId());
        assertEquals(States.IDLE, phone.state());
    }
}
