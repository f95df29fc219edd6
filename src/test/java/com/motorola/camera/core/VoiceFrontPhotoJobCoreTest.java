/*
 * Checks that a voice photo taken on the front camera leaves the camera setting on the front
 * sensor. The switch is tapped before the voice request so the camera is already on front. The
 * request arrives as a new intent to the running activity. Another tap on the switch must then
 * open the back camera, which only happens if front was still selected.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.CameraSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** A voice photo on the front camera leaves its setting on the front camera: the switch goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceHost.RootClient.class, VoiceHost.Interactor.class})
public class VoiceFrontPhotoJobCoreTest {

    @Test
    public void afterAVoicePhotoOnTheFrontCameraTheSwitchOpensTheBackOne() {
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);
        // Switches to the front camera before the voice request arrives.
        phone.tap(CameraSwitch.class);
        phone.run(60);

        // The forwarded voice intent reaches the running activity as a new intent.
        phone.controller.newIntent(VoiceHost.launch(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)));
        phone.run(120);   // the 3 s timer, then the capture
        assertEquals(1, new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".jpg")).length);

        phone.tap(CameraSwitch.class);
        phone.run(60);
        // The last opened id being the back camera shows the second tap started from the front
        // camera.
        assertEquals(CameraApp.getInstance().getBackCameraId(), ShadowCamera.getLastOpenedCameraId());
        assertEquals(States.IDLE, phone.state());
    }
}
