/*
 * Starts the Camera activity with a video capture intent, records a clip with two shutter taps,
 * and waits for the review state. It checks the size of the review frame. Tapping play must start
 * a VIEW intent for an mp4 content URI. Tapping accept must set RESULT_OK, return a URI whose DATA
 * column names a non-empty .mp4 file, and finish the activity. The review buttons and bitmap are
 * read from the PICTURE_REVIEW component's fields.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.provider.MediaStore;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.BitmapTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Another app asks for a video; the user records it, sees its frame for review, plays it and accepts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReviewJobTest {

    @Test
    public void videoCaptureIntentReviewsPlaysAndReturnsTheVideo() {
        // setClass makes the intent explicit, so it starts Camera directly.
        PhoneSession phone = PhoneSession.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .setClass(RuntimeEnvironment.getApplication(), Camera.class));
        GlTouch.runUntil(phone, States.VID_IDLE);

        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.VID_CAPTURING);
        // The session runs between the two shutter taps, so the clip has time to record.
        phone.run(30);
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.VID_REVIEW);
        phone.run(30);
        PostCaptureReview review = GlTouch.component(phone, TextureManager.DrawOrder.PICTURE_REVIEW);
        // The review bitmap must keep the 1920 by 1080 source size of the frame.
        assertEquals("the video's frame", new Point(1920, 1080),
                GlTouch.<BitmapTexture>field(review, "mBitmapTexture").getSourceSize());

        Texture play = GlTouch.field(review, "mPlayBtn");
        // The tap goes to the centre of the button's rect, with no container translation added.
        GlTouch.tap(phone, play.getRect().centerX(), play.getRect().centerY());
        // Robolectric returns null here if the tap started nothing, and the next line would then
        // fail with a NullPointerException.
        Intent player = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(ContentResolver.SCHEME_CONTENT, player.getData().getScheme());
        assertEquals("video/mp4", player.getType());

        Texture accept = GlTouch.field(review, "mAcceptBtn");
        GlTouch.tap(phone, accept.getRect().centerX(), accept.getRect().centerY());
        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity).getResultCode());
        // try-with-resources closes the cursor even when an assertion inside throws.
        try (Cursor c = phone.activity.getContentResolver().query(shadowOf(phone.activity).getResultIntent().getData(),
                new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue("the video's row", c.moveToFirst());
            // The returned row must point at a real file that is non-empty.
            assertTrue(c.getString(0).endsWith(".mp4") && new File(c.getString(0)).length() > 0);
        }
        assertTrue(phone.activity.isFinishing());
    }
}
