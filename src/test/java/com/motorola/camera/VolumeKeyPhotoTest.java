/*
 * Sends a volume-down press and release straight to the activity's key handlers and expects the
 * same result as a shutter tap: one JPEG, its MediaStore row, and the camera back in IDLE.
 */
package com.motorola.camera;

import static com.motorola.camera.PhotoTest.assertMediaStoreRow;
import static com.motorola.camera.PhotoTest.photos;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The volume key takes a photo, as the shutter button does. */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeyPhotoTest {

    @Test
    public void volumeKeyTakesPhoto() {
        PhoneSession phone = PhoneSession.start();
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the release comes 50 ms after it. The activity sees
        // a complete press whichever of the two handlers starts the capture.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        phone.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        phone.run(40);

        File[] photos = photos();
        assertEquals(1, photos.length);
        assertMediaStoreRow(phone, photos[0]);
        assertEquals(States.IDLE, phone.state());
    }
}
