/*
 * Makes unresolved launches throw, takes a photo, then taps the gallery thumbnail while no app can
 * show the photo. After the camera returns to IDLE, it checks that the thumbnail's drawn texture
 * is centred on the component's position within 1 unit and is 40 dp across, scaled by the display
 * density.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone with no app to show a photo: after a tap on the gallery thumbnail the camera is back at its viewfinder, with
 * the thumbnail at its place.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryLaunchFailsTest {

    @Test
    public void thumbnailTapWithNoGalleryAppReturnsToViewfinder() {
        // As on a phone, a launch that no activity resolves throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        // The photo gives the thumbnail something to open.
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.IDLE);

        GalleryThumbnail thumbnail = GlTouch.component(phone, TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        GlTouch.tap(phone, thumbnail.getPosition().x, thumbnail.getPosition().y);

        GlTouch.runUntil(phone, States.IDLE);
        // Two more frames run after IDLE so the thumbnail is drawn at its resting place before its
        // rect is read.
        phone.run(2);
        // The thumbnail that grew to fill the view is back beside the shutter, at its size.
        RectWrapper drawn = GlTouch.<Texture>field(thumbnail, "mThumbnailTexture").getRect();
        assertEquals(thumbnail.getPosition().x, drawn.centerX(), 1f);
        assertEquals(thumbnail.getPosition().y, drawn.centerY(), 1f);
        // The larger of the width and the absolute height is compared, and the height is taken as
        // absolute because a y-up rect can hold it as a negative value; at density 2.0 the
        // expected size is 80.
        assertEquals(40f * phone.activity.getResources().getDisplayMetrics().density,
                Math.max(drawn.width(), Math.abs(drawn.height())), 1f);
    }
}
