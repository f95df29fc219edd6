/*
 * Runs the same video capture intent flow as VideoCaptureReviewJobTest. While recording, it makes
 * Robolectric's ShadowMediaMetadataRetriever throw for the new clip, so no frame can be read for
 * review. Accepting must still give RESULT_OK, and the file must not be empty.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Another app asks for a video whose frame can't be read back: the review still offers it, and accepting returns it. */
@RunWith(RobolectricTestRunner.class)
public class VideoReviewWithoutFrameTest {

    @Test
    public void theVideoIsReviewedAndReturned() {
        PhoneSession phone = PhoneSession.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .setClass(RuntimeEnvironment.getApplication(), Camera.class));
        GlTouch.runUntil(phone, States.VID_IDLE);
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.VID_CAPTURING);
        // This runs after VID_CAPTURING, once the clip file exists. It takes the first .mp4 in
        // Storage.DIRECTORY, so it expects exactly one. If the folder is missing, list gives null
        // and this line throws.
        File video = new File(Storage.DIRECTORY, new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".mp4"))[0]);
        // The exception is registered for both the path and the file URI, so the retriever fails
        // whichever form it is given.
        for (String source : new String[] {video.getPath(), Uri.fromFile(video).toString()}) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException());
        }
        // The exceptions are set before recording stops, so the review sees them when it reads the
        // frame.
        phone.run(30);
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.VID_REVIEW);
        phone.run(30);

        Texture accept = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.PICTURE_REVIEW), "mAcceptBtn");
        GlTouch.tap(phone, accept.getRect().centerX(), accept.getRect().centerY());
        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity).getResultCode());
        // The check is on the file itself, not on a query of the result URI.
        assertTrue(video.length() > 0);
    }
}
