/*
 * Checks that a voice photo request carrying the front-camera extra makes a running back camera
 * switch to front and take one photo. The request goes through VoiceHost.launch and reaches the
 * running camera as a new intent. The session then runs long enough for the switch, the timer and
 * the capture. Afterward, the opened camera id, the JPEG count and the IDLE state are checked.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** "Take a selfie" said to the assistant switches the running back camera to the front one and shoots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceHost.RootClient.class, VoiceHost.Interactor.class})
public class VoiceSelfieJobCoreTest {

    @Test
    public void voiceSelfieRequestShootsWithTheFrontCamera() {
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);

        phone.controller.newIntent(VoiceHost.launch(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)));
        // A longer run than a plain voice photo, because the camera switch comes first.
        phone.run(160);   // the switch, then the 3 s timer and the capture
        // The front id as the last one opened shows the switch took place.
        assertEquals(CameraApp.getInstance().getFrontCameraId(), ShadowCamera.getLastOpenedCameraId());
        File[] photos = new File(Storage.DIRECTORY).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        assertEquals(States.IDLE, phone.state());
    }
}
