package com.motorola.camera.ui.v3.widgets.gl;

import static org.robolectric.Shadows.shadowOf;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone with no app to show a photo: after a tap on the gallery thumbnail the camera is back at its viewfinder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryLaunchFailsTest {

    @Test
    public void thumbnailTapWithNoGalleryAppReturnsToViewfinder() {
        // As on a phone, a launch that no activity resolves throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        phone.tap(ShutterButton.class);
        GlTouch.runUntil(phone, States.IDLE);

        GalleryThumbnail thumbnail = GlTouch.component(phone, TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        GlTouch.tap(phone, thumbnail.getPosition().x, thumbnail.getPosition().y);

        GlTouch.runUntil(phone, States.IDLE);
    }
}
