/*
 * Starts the camera with ACTION_IMAGE_CAPTURE and an EXTRA_OUTPUT file Uri, takes a photo and
 * accepts it on the review screen. It checks that the activity finishes with RESULT_OK after
 * writing a 1600 by 1200 JPEG to the given file.
 */
package com.motorola.camera.core;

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
import com.motorola.camera.ui.v3.widgets.gl.PostCaptureReview;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Another app asks for a photo (IMAGE_CAPTURE with EXTRA_OUTPUT) and gets it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureIntentJobCoreTest {

    @Test
    public void imageCaptureWritesTheOutputFileAndReturnsOk() throws Exception {
        // The output file is in the app's external files directory and is passed as a file Uri.
        File out = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "asked.jpg");
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setClass(RuntimeEnvironment.getApplication(), Camera.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out))), States.IDLE);

        phone.tap(ShutterButton.class);
        phone.run(40);
        assertEquals("the photo is shown for review", States.SS_REVIEW, phone.state());
        // The accept button is a GL texture, so it is tapped at the position where
        // PostCaptureReview placed its mAcceptBtn.
        CoreJobs.tapButton(phone, PostCaptureReview.class, "mAcceptBtn");
        phone.run(40);

        assertTrue("the camera returns to the caller", phone.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity).getResultCode());
        // ImageIO decodes the file on the JVM, apart from Android's decoders. It returns null for
        // data it cannot read, which would fail at getWidth.
        BufferedImage photo = ImageIO.read(out);
        assertEquals(1600, photo.getWidth());
        assertEquals(1200, photo.getHeight());
    }
}
