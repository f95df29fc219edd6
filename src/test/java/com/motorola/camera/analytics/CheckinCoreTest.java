/*
 * Checks check-in publishing at two levels. A CheckinEvent published directly throws
 * UnsupportedException when no check-in provider exists. AnalyticsService drops such an event on
 * its own thread and keeps working. Once CheckinRecorder is registered at the check-in authority,
 * the next logged event arrives as one row, and the test checks its value string entry by entry.
 */
package com.motorola.camera.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;

import com.motorola.camera.CameraApp;
import com.motorola.camera.core.CheckinRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Check-in events: refused without the device's check-in service, which AnalyticsService survives. */
@RunWith(RobolectricTestRunner.class)
public class CheckinCoreTest {

    @Test
    public void eventsAreDroppedWithoutACheckinServiceAndPublishedWithOne() {
        try {
            new CheckinEvent("MOT_CAMERA_STATS", "CAMERA_READY", "1", 5L)
                    .publish(CameraApp.getInstance().getContentResolver());
            fail("no check-in provider on this device");
        } catch (UnsupportedException expected) {
        }

        AnalyticsService service = new AnalyticsService();
        Bundle first = new Bundle();
        first.putString("MODE", "photo");
        service.logEvent(AnalyticsService.EventType.CAMERA_READY, "1", first);
        // The service works on a looper of its own, so idle runs every looper except the main one.
        // Without this step the first event might still be pending when the provider is
        // registered.
        idle();   // refused and dropped on the service thread

        // Registering the provider runs its onCreate, which empties ROWS, so only rows from this
        // point on count.
        Robolectric.setupContentProvider(CheckinRecorder.class, CheckinRecorder.AUTHORITY);
        Bundle second = new Bundle();
        second.putString("CAM", "back");
        second.putBoolean("HDR", true);
        second.putInt("ZOOM", 3);
        second.putDouble("LUX", 1.5);
        second.putLong("STARTUP", 900L);
        // As the checks below show, the float extra is left out of the value string. String,
        // boolean, int, double and long extras appear as ";KEY=value".
        second.putFloat("SKIPPED", 1f);
        service.logEvent(AnalyticsService.EventType.POST_CAPTURE, "4", second);
        idle();

        assertEquals(1, CheckinRecorder.ROWS.size());
        ContentValues row = CheckinRecorder.ROWS.get(0);
        assertEquals("MOT_CAMERA_STATS", row.getAsString("tag"));
        String value = row.getAsString("value");
        // The value begins with the event id, then the version given to logEvent, then a time
        // field whose number is not checked.
        assertTrue(value, value.startsWith("ID=POST_CAPTURE;ver=4;time="));
        for (String entry : new String[] {";CAM=back", ";HDR=true", ";ZOOM=3", ";LUX=1.5", ";STARTUP=900"}) {
            assertTrue(value, value.contains(entry));
        }
        assertTrue(value, !value.contains("SKIPPED"));
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
    }
}
