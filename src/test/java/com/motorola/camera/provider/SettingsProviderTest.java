/*
 * Reads and writes the camera's settings provider as an outside settings screen would. Each query
 * must return one row with the requested columns as strings, and each update sends one boolean
 * column and returns the number of rows changed. Geo-tag is turned on and off and read back, with
 * the location agreement preference checked after it is turned on. Quick capture is turned off and
 * on, with the double-tap-power secure setting checked after the write.
 */
package com.motorola.camera.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.QuickDraw;
import com.motorola.camera.settings.LocationEulaSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The system Settings app reads and writes the camera's geo-tag and quick-capture switches through
 * content://com.motorola.cameraone/settings (the provider the manifest declares).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private static final Uri SETTINGS = Uri.parse("content://com.motorola.cameraone/settings");

    /**
     * JUnit creates a new instance for each test, so each test takes the resolver as it starts.
     */
    private final ContentResolver mResolver = CameraApp.getInstance().getContentResolver();

    private String[] query(String... columns) {
        Cursor c = mResolver.query(SETTINGS, columns, null, null, null);
        try {
            // The provider must answer with exactly one row; any other count fails here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Boolean settings come back through getString as "true" or "false"; a column
                // missing from the cursor throws.
                row[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
            }
            return row;
        } finally {
            c.close();
        }
    }

    private int update(String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the provider's count of changed rows; a write to a known column must report 1.
        return mResolver.update(SETTINGS, values, null, null);
    }

    @Test
    public void geoTagIsReadAndWritten() {
        // Geo-tag reads off at the start of the session.
        assertEquals("false", query("geo_tag")[0]);

        assertEquals(1, update("geo_tag", true));
        assertEquals("true", query("geo_tag")[0]);
        // Turning geo-tagging on from outside also accepts the location agreement.
        assertEquals(true, CameraApp.getInstance().getPreferences()
                .getBoolean(LocationEulaSetting.class.getCanonicalName(), false));

        assertEquals(1, update("geo_tag", false));
        assertEquals("false", query("geo_tag")[0]);
        // Unknown columns are dropped; none left gives no cursor.
        assertNull(mResolver.query(SETTINGS, new String[] {"flash"}, null, null, null));
    }

    @Test
    public void quickCaptureIsReadAndWritten() {
        // This phone launches the camera by a double tap on power; the system keeps that switch.
        CameraApp app = CameraApp.getInstance();
        // With no Android gesture available, quick_capture starts as "true".
        assertFalse(QuickDraw.isAndroidGestureAvailable(app));
        assertEquals("true", query("quick_capture")[0]);

        assertEquals(1, update("quick_capture", false));
        // Writing false stores 1 in the double-tap-power secure setting, so that value is the
        // inverse of quick_capture.
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(),
                QuickDraw.SETTING_CAMERA_DOUBLE_TAP_PWR, 0));
        // Two columns asked at once come back in one row, in the order asked.
        String[] row = query("quick_capture", "geo_tag");
        assertEquals("false", row[0]);
        assertEquals("false", row[1]);

        // Turning it back on reads "true" again.
        assertEquals(1, update("quick_capture", true));
        assertEquals("true", query("quick_capture")[0]);
    }
}
