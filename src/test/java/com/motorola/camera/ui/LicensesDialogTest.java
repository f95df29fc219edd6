/*
 * Opens the settings list through PhoneSession and UserInput, checks there is no debug row, taps
 * the licenses row and inspects the latest dialog: its title, the asset URL its WebView loaded and
 * that the asset holds HTML; OK then returns to settings.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings → "Open source licenses" shows the licences page from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class LicensesDialogTest {

    @Test
    public void licensesRowShowsAssetPageAndOkReturnsToSettings() throws Exception {
        PhoneSession phone = PhoneSession.start();
        UserInput.runUntil(phone, States.IDLE);
        UserInput.openSettingsList(phone);
        // A user without developer clearance is not offered the debug menu.
        assertFalse(UserInput.hasSettingsRow(phone, "DEBUG"));

        UserInput.tapSettingsRow(phone, "LICENSES");

        assertEquals(States.SETTINGS_LICENSES, phone.state());
        // Robolectric records the most recent dialog shown, which is the one the row opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open source licenses", shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/open_source_licenses.html", url);
        // The URL alone would pass even if the asset were missing, so the file is opened and
        // checked for an html tag.
        try (InputStream in = phone.activity.getAssets().open("open_source_licenses.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten frames let the FSM leave the licenses state before it is checked.
        phone.run(10);
        assertFalse(dialog.isShowing());
        assertEquals(States.SETTINGS_OPENED, phone.state());
    }
}
