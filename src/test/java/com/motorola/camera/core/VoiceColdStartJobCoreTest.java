/*
 * Checks that a voice photo request, with no camera running, launches the camera and takes one
 * photo. VoiceHost.launch runs the voice activity and returns the intent it forwards, and that
 * intent starts the session directly. After running, the test counts JPEGs in storage and expects
 * the camera to be back in IDLE.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** "Take a photo" said to the assistant while the camera is not running starts it and takes the photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceHost.RootClient.class, VoiceHost.Interactor.class})
public class VoiceColdStartJobCoreTest {

    @Test
    public void voicePhotoRequestStartsTheCameraAndTakesThePhoto() {
        // The session is not settled first, because the forwarded request itself drives the start,
        // timer and capture.
        PhoneSession phone = PhoneSession.start(
                VoiceHost.launch(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)));
        phone.run(120);   // the 3 s timer, then the capture
        // Exactly one .jpg in the storage directory means one capture.
        assertEquals(1, new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(States.IDLE, phone.state());
    }
}
