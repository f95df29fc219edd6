/*
 * Tests burst shooting. Holding the shutter button through Touch.hold for 30 steps must save
 * several JPEGs with "_BURST" in their names to Storage.DIRECTORY, each with a MediaStore row, and
 * end back in IDLE. A second hold that ends in ACTION_CANCEL must stop the burst too: the file
 * count must stay the same over a further stretch of running.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Burst: holding the shutter button takes pictures until it is released or the hold is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class BurstTest {

    @Test
    public void holdingShutterSavesBurstOfJpegs() {
        PhoneSession phone = PhoneSession.start();

        Touch.hold(phone, ShutterButton.class, 30);
        phone.run(40);

        // Only .jpg names are counted here.
        String[] shots = new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".jpg"));
        assertTrue("several shots: " + shots.length, shots.length > 1);
        for (String shot : shots) {
            assertTrue(shot, shot.contains("_BURST"));
        }
        try (Cursor c = phone.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[] {"image/jpeg"}, null)) {
            // The query selects image/jpeg rows, and there must be one for each file.
            assertEquals(shots.length, c.getCount());
        }
        assertEquals(States.IDLE, phone.state());

        // A hold that the system cancels ends its burst too.
        Touch.hold(phone, ShutterButton.class, 30, MotionEvent.ACTION_CANCEL);
        phone.run(40);
        // This count covers every file in the directory. Another 40 steps must add none, showing
        // that the cancelled burst took no further shots.
        int saved = new File(Storage.DIRECTORY).list().length;
        phone.run(40);

        assertEquals(saved, new File(Storage.DIRECTORY).list().length);
        assertEquals(States.IDLE, phone.state());
    }
}
