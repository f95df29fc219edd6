package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** Location tagging: with location on and a position known, the photo's EXIF carries that position. */
@RunWith(RobolectricTestRunner.class)
public class LocationExifTest {

    @Test
    public void photoExifHasThePositionOfTheLocationManager() throws IOException {
        CameraApp.getInstance().getSettings().getLocationSetting().setValue(true);
        PhoneSession phone = PhoneSession.start();
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(48.8584);
        position.setLongitude(2.2945);
        position.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(position);
        phone.run(2);

        phone.tap(ShutterButton.class);
        phone.run(40);

        File[] photos = PhotoTest.photos();
        assertEquals(1, photos.length);
        float[] latLong = new float[2];
        assertTrue("GPS tags", new ExifInterface(photos[0].getPath()).getLatLong(latLong));
        assertEquals(48.8584, latLong[0], 1e-4);
        assertEquals(2.2945, latLong[1], 1e-4);
    }
}
