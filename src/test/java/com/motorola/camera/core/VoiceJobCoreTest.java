/*
 * Follows a voice photo request from the assistant to a camera that is already running. The voice
 * activity is built inline rather than through VoiceHost.launch. This way the test can check both
 * the completion request it submits and the intent it forwards. The forwarded intent is handed to
 * the running camera as a new intent. The camera then enters its capture timer and returns to IDLE
 * with one stored JPEG.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.voice.CameraVoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** "Take a photo" said to the assistant reaches the running camera, which takes it after its timer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceHost.RootClient.class, VoiceHost.Interactor.class})
public class VoiceJobCoreTest {

    @Test
    public void voicePhotoRequestTakesAPhotoAfterTheTimer() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);

        // The voice launch is built by hand, with the same voice category and explicit class that
        // VoiceHost.launch uses.
        ActivityController<CameraVoiceActivity> voice = Robolectric.buildActivity(CameraVoiceActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addCategory(Intent.CATEGORY_VOICE)
                        .setClass(app, CameraVoiceActivity.class));
        // The interactor is set up before setup, so the activity finds it when it is created.
        shadowOf(voice.get()).initializeVoiceInteractor();
        voice.setup();
        Intent forwarded = shadowOf(voice.get()).getNextStartedActivity();
        // The first recorded request is a completion request, so the voice activity finishes the
        // dialog itself.
        assertTrue("the voice request is completed", VoiceHost.REQUESTS.get(0)
                instanceof VoiceInteractor.CompleteVoiceRequest);
        assertEquals("com.motorola.camera.LaunchAction", forwarded.getComponent().getClassName());
        // The spoken still-image action is forwarded as the camera's own capture action.
        assertEquals("motorola.camera.intent.action.IMAGE_CAPTURE", forwarded.getAction());

        // The single-task camera gets the request as a new intent.
        phone.controller.newIntent(forwarded);
        // A short run is enough to reach the timer state, before the timer has run out.
        phone.run(10);
        assertEquals(States.CAPTURE_TIMER, phone.state());
        phone.run(120);   // the 3 s timer, then the capture
        File[] photos = new File(Storage.DIRECTORY).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        assertEquals(States.IDLE, phone.state());
    }
}
