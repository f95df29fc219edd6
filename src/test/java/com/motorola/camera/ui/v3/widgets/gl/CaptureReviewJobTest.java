/*
 * Starts the camera with an ACTION_IMAGE_CAPTURE intent, takes a photo with the shutter and waits
 * for SS_REVIEW. It checks that the review frame and the accept button are visible, then taps
 * accept through GlTouch. Finally it checks that the activity returns RESULT_OK with a "data"
 * extra and is finishing.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app asks for a photo; the user takes it, sees it for review and accepts it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureReviewJobTest {

    @Test
    public void imageCaptureIntentShowsReviewAndAcceptReturnsThePhoto() {
        PhoneSession phone = PhoneSession.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setClass(RuntimeEnvironment.getApplication(), Camera.class));
        GlTouch.runUntil(phone, States.IDLE);

        // For this intent the shot leads to SS_REVIEW, which the next line waits on and asserts.
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.SS_REVIEW);
        PostCaptureReview review = GlTouch.component(phone, TextureManager.DrawOrder.PICTURE_REVIEW);
        Texture accept = GlTouch.field(review, "mAcceptBtn");
        assertTrue("review shown", GlTouch.<Texture>field(review, "mFrameTexture").isVisible());
        assertTrue("accept shown", accept.isVisible());

        // The accept rect is used as GL world coordinates with no translation added, so its centre
        // is the point tapped.
        GlTouch.tap(phone, accept.getRect().centerX(), accept.getRect().centerY());

        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity).getResultCode());
        Intent result = shadowOf(phone.activity).getResultIntent();
        // A non-null "data" extra means the photo came back inside the result intent itself.
        assertNotNull("the photo, inline", result.getParcelableExtra("data"));
        assertTrue(phone.activity.isFinishing());
    }
}
