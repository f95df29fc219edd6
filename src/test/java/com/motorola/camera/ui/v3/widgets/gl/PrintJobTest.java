/*
 * Makes unresolved launches throw, attaches the instant-printer Mod, and takes three photos. After
 * the first, Print sends an ACTION_SEND to the printer app and the review closes. After the
 * second, the printer activity is removed, so Print shows the activity-not-found toast instead. A
 * last shutter tap must still save one more photo, counted with PhotoTest.photos().
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.PhotoTest;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.host.PhoneHost;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the instant-printer Mod attached, the review of a photo offers Print, which hands the photo to the printer app. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    @Test
    public void printSendsThePhotoToThePrinterAppAndTheReviewLeaves() throws Exception {
        // As on a phone, a launch that no activity resolves throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        PhoneHost.attachMod(phone.activity, ModHelper.PRODUCT_INSTA_PRINTER);
        // The review component and its print button are fetched once and reused for both reviews.
        PostCaptureReview review = GlTouch.component(phone, TextureManager.DrawOrder.PICTURE_REVIEW);
        Texture print = GlTouch.field(review, "mPrintBtn");

        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.SS_REVIEW);
        assertTrue("print offered", print.isVisible());
        // The centre of the print rect is tapped as a GL world point.
        GlTouch.tap(phone, print.getRect().centerX(), print.getRect().centerY());
        GlTouch.runUntil(phone, States.IDLE);

        Intent send = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PhoneHost.PRINTER_APP.getPackageName(), send.getPackage());
        assertFalse("review left", GlTouch.<Texture>field(review, "mFrameTexture").isVisible());

        // The printer app goes away while the next photo is reviewed.
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.SS_REVIEW);
        // Removing the printer activity leaves the next launch unresolved, which
        // checkActivities(true) turns into an ActivityNotFoundException.
        shadowOf(phone.activity.getPackageManager()).removeActivity(PhoneHost.PRINTER_APP);
        GlTouch.tap(phone, print.getRect().centerX(), print.getRect().centerY());
        GlTouch.runUntil(phone, States.IDLE);
        TextView toast = (TextView) phone.activity.findViewById(R.id.toast_message);
        assertEquals(phone.activity.getString(R.string.dialog_activity_not_found), toast.getText().toString());

        // The photos are counted first, and exactly one more is expected after the next shot.
        int saved = PhotoTest.photos().length;
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.IDLE);
        assertEquals("the next shutter tap takes a photo", saved + 1, PhotoTest.photos().length);
    }
}
