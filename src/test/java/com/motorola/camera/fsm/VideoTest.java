/*
 * Taps the VIDEO cell of the mode slider, then taps the shutter to start recording and again to
 * stop it. Mode, state and saving are each checked after frames have run. The end state must be
 * exactly one .mp4 in the storage directory and a video MediaStore row with that path, the
 * video/mp4 type and a positive duration.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Record a video: VIDEO in the mode slider, the shutter starts recording, the shutter stops it; the mp4 is kept
 * with its MediaStore row.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** VIDEO in the mode slider: its cell is at x 144..288, y -60..60 of the slider at (-72, -540) in GL space. */
    private static final float VIDEO_X = PhoneSession.SURFACE_WIDTH / 2f - 72 + 216;
    /**
     * Worked through: the cell's centre is x 216, y 0 within the slider, so GL x is -72 + 216 =
     * 144 and GL y is -540. Screen x adds half the width; screen y is half the height minus GL y
     * because GL y grows upward, giving H / 2 + 540.
     */
    private static final float VIDEO_Y = PhoneSession.SURFACE_HEIGHT / 2f + 540;

    @Test
    public void shutterStartsAndStopsRecordingAndSavesMp4() {
        PhoneSession phone = PhoneSession.start();

        phone.tap(VIDEO_X, VIDEO_Y);
        phone.run(30);
        assertTrue(CameraApp.getInstance().getSettings().getModeSetting().isVideoMode());
        assertEquals(States.VID_IDLE, phone.state());

        phone.tap(ShutterButton.class);
        phone.run(40);
        assertEquals(States.VID_CAPTURING, phone.state());

        phone.tap(ShutterButton.class);
        phone.run(40);
        assertEquals(States.VID_IDLE, phone.state());
        String[] videos = new File(Storage.DIRECTORY).list((dir, name) -> name.endsWith(".mp4"));
        // Exactly one file is expected: a second recording, or any leftover .mp4 in the directory,
        // fails this count.
        assertEquals(1, videos.length);
        // Columns come back in projection order, so index 0 is the path, 1 the MIME type and 2 the
        // duration; try-with-resources closes the cursor.
        try (Cursor c = phone.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DURATION}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The row must point at the very file found on disk, built from the same directory and
            // name.
            assertEquals(new File(Storage.DIRECTORY, videos[0]).getPath(), c.getString(0));
            assertEquals("video/mp4", c.getString(1));
            assertTrue("duration " + c.getLong(2), c.getLong(2) > 0);
        }
    }
}
