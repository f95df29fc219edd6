/*
 * Drives the app to the idle viewfinder, opens the settings list with UserInput and taps its
 * GEO_LOCATION row, then checks the popup laid over the main view and what its positive button
 * does. The test relies on location tagging starting off. It also relies on the FSM sitting in
 * SETTINGS_OPENED_DIALOG while the popup is up and returning to SETTINGS_OPENED once the popup
 * closes.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A system popup (AlertPopup, posted through Notifier to DialogPopup) shows its title and
 * message over the camera, and its positive button runs its listener and closes it. The popup here
 * is the geotag question the settings list asks when location tagging is switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPopupTest {

    @Test
    public void geotagPopupShowsTextAndPositiveButtonTurnsLocationOn() {
        PhoneSession phone = PhoneSession.start();
        UserInput.runUntil(phone, States.IDLE);
        AppSettings settings = CameraApp.getInstance().getSettings();
        assertFalse(settings.getLocationSetting().getValue());
        UserInput.openSettingsList(phone);

        UserInput.tapSettingsRow(phone, "GEO_LOCATION");

        assertEquals(States.SETTINGS_OPENED_DIALOG, phone.state());
        View popup = phone.activity.findViewById(R.id.alert_popup_root);
        // The popup's root must be a direct child of the main layout, not of some deeper
        // container.
        assertEquals(phone.activity.findViewById(R.id.main), popup.getParent());
        assertEquals("Save photo locations?", text(phone, R.id.alertTitle));
        assertEquals("Turn on location services to add locations to photos and videos.",
                text(phone, R.id.message));
        // For this popup the dismiss checkbox is GONE, so only the two buttons are offered.
        assertEquals(View.GONE, phone.activity.findViewById(R.id.dialog_dismiss_checkbox)
                .getVisibility());
        assertEquals("I'm in", text(phone, R.id.button1));
        assertEquals("Not now", text(phone, R.id.button2));

        phone.activity.findViewById(R.id.button1).performClick();
        // The click's effects reach the settings and the view tree only after the phone runs
        // frames.
        phone.run(20);

        // Accepting sets both the location EULA setting and the location setting to true, not just
        // the latter.
        assertTrue(settings.getLocationEulaSetting().getValue());
        assertTrue(settings.getLocationSetting().getValue());
        // A null lookup shows the popup's root was removed from the activity's view tree.
        assertNull(phone.activity.findViewById(R.id.alert_popup_root));
        assertEquals(States.SETTINGS_OPENED, phone.state());
    }

    /**
     * Reads a view's text as a String; if the id names a view that is not a TextView, the cast
     * throws ClassCastException.
     */
    private static String text(PhoneSession phone, int id) {
        return ((TextView) phone.activity.findViewById(id)).getText().toString();
    }
}
