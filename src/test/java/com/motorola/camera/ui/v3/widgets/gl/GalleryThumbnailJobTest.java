/*
 * Registers a Photos review activity whose filter takes com.android.camera.action.REVIEW on image
 * types, takes a photo, and taps the gallery thumbnail. It checks that the started intent has the
 * REVIEW action and names the Photos package, and that its data URI queries to a MediaStore row,
 * which shows the intent points at the photo just saved.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a photo, a tap on the gallery thumbnail opens the photo for review in the gallery app. */
@RunWith(RobolectricTestRunner.class)
public class GalleryThumbnailJobTest {
    /**
     * The package the review activity is registered under, which the started intent must also
     * name.
     */
    private static final String PHOTOS = "com.google.android.apps.photos";

    @Test
    public void thumbnailTapOpensLastPhotoInGalleryReview() throws Exception {
        // The phone has Google Photos, which reviews camera photos.
        ComponentName review = new ComponentName(PHOTOS, PHOTOS + ".Review");
        IntentFilter filter = new IntentFilter("com.android.camera.action.REVIEW");
        // The DEFAULT category is needed for an implicit intent to resolve to the activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // The activity is registered first, so the filter added next has an activity to attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(review);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(review, filter);
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.IDLE);

        GalleryThumbnail thumbnail = GlTouch.component(phone, TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        GlTouch.tap(phone, thumbnail.getPosition().x, thumbnail.getPosition().y);

        // The thumbnail tap itself starts the activity, so it is read with no further wait.
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", started.getAction());
        assertEquals(PHOTOS, started.getPackage());
        // Try-with-resources closes the cursor; moveToFirst returns false when the URI matches no
        // row.
        try (Cursor row = phone.activity.getContentResolver().query(started.getData(), null, null, null, null)) {
            assertTrue("the photo's MediaStore row", row.moveToFirst());
        }
    }
}
