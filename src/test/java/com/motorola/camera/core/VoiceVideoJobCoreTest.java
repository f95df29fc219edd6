/*
 * Checks that a voice video request sent to a running camera switches it to video mode and starts
 * recording. The request goes through VoiceHost.launch, and the forwarded intent reaches the
 * activity as a new intent. After a short run, the camera must be in VID_CAPTURING with video mode
 * set.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** "Record a video" said to the assistant switches the running camera to video mode and records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceHost.RootClient.class, VoiceHost.Interactor.class})
public class VoiceVideoJobCoreTest {

    @Test
    public void voiceVideoRequestRecordsInVideoMode() {
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);

        phone.controller.newIntent(VoiceHost.launch(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA)));
        // Unlike the photo requests, there is no timer wait before recording is expected.
        phone.run(40);
        assertEquals(States.VID_CAPTURING, phone.state());
        // The mode setting itself has moved to video, not just the capture state.
        assertTrue(CameraApp.getInstance().getSettings().getModeSetting().isVideoMode());
    }
}
