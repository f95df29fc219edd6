/*
 * Starts through FirstLaunch, waits for the permission state and denies the request, then checks
 * the alert's title, message and button text before pressing the button and reading the intent the
 * activity started.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.motorola.camera.R;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user who denies camera and storage on the first launch gets the permission-required
 * popup, whose button opens the app's page in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsDeniedTest {

    @Test
    public void denyingShowsPermissionRequiredPopupLeadingToAppInfo() {
        FirstLaunch launch = FirstLaunch.start();
        launch.runUntil(States.PERMISSIONS);
        assertEquals(States.PERMISSIONS, launch.state());

        launch.answerLastRequest(false);

        // After the denial the FSM is in PERMISSIONS again; the popup it shows is read by view
        // ids.
        launch.runUntil(States.PERMISSIONS);
        assertEquals(States.PERMISSIONS, launch.state());
        assertEquals("Permissions required", text(launch, R.id.alertTitle));
        assertEquals(launch.activity.getString(R.string.perm_required_alert_msg),
                text(launch, R.id.message));
        assertEquals(launch.activity.getString(R.string.perm_required_alert_button_app_info),
                text(launch, R.id.button1));

        launch.activity.findViewById(R.id.button1).performClick();
        launch.run(5);

        Intent appInfo = shadowOf(launch.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // The data is a package URI for the app, the form the app-details settings screen takes.
        assertEquals("package:com.motorola.camera", appInfo.getDataString());
    }

    /**
     * Reads a TextView's text by id; a missing view or one of another type makes this throw.
     */
    private static String text(FirstLaunch launch, int id) {
        return ((TextView) launch.activity.findViewById(id)).getText().toString();
    }
}
