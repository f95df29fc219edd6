/*
 * Checks that a location fix given to the running camera ends up in the next photo's EXIF GPS tags
 * and in its MediaStore row. Location tagging is turned on before the session starts. A GPS fix is
 * then fed through the shadow location manager once the camera is IDLE, and the shutter is tapped.
 * Finally, the first stored photo's EXIF and the first MediaStore image row are compared with the
 * fix.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.PhotoTest;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** With location tagging on, the phone's position reaches the photo's EXIF and its MediaStore row. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobCoreTest {

    @Test
    public void gpsFixIsTaggedOnTheNextPhoto() throws IOException {
        // Set before start, as a setting saved by an earlier session would be.
        CameraApp.getInstance().getSettings().getLocationSetting().setValue(true);   // turned on earlier
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5505);
        fix.setLongitude(-46.6333);
        // The fix is timestamped with the current time so it is recent when the camera reads it.
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated after the camera reaches IDLE, so any location listener it
        // registered during start receives it.
        shadowOf((LocationManager) phone.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the fix be delivered before the shutter tap.
        phone.run(2);
        phone.tap(ShutterButton.class);
        phone.run(40);

        float[] latLong = new float[2];
        // getLatLong returns false when the file has no GPS tags, which fails this check with the
        // given message.
        assertTrue("GPS tags", new ExifInterface(PhotoTest.photos()[0].getPath()).getLatLong(latLong));
        // The tolerance is 1e-4 because EXIF stores degrees, minutes and seconds as rationals and
        // the values come back as floats.
        assertEquals(-23.5505, latLong[0], 1e-4);
        assertEquals(-46.6333, latLong[1], 1e-4);
        // The query has no selection, so it returns every image row, and the test reads the first
        // one.
        try (Cursor c = phone.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE}, null, null, null)) {
            assertTrue("the photo's row", c.moveToFirst());
            // The columns are read as doubles, so a tighter tolerance of 1e-6 applies.
            assertEquals(-23.5505, c.getDouble(0), 1e-6);
            assertEquals(-46.6333, c.getDouble(1), 1e-6);
        }
    }
}
