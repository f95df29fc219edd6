/*
 * Drives one camera session through flip-cover broadcasts and checks that the state machine and
 * the folio setting follow the cover's moves. A permission and a system package that owns it are
 * registered in the shadow package manager before any broadcast is sent. The closed-cover intent
 * is sticky and sent before the session starts, so the camera starts straight into IDLE_FOLIO.
 * Opening the cover then brings it to IDLE and turns the setting off. Closing it again over the
 * running camera turns the setting back on and finishes the activity.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Rect;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.FolioSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Under the closed flip cover (folio) the camera runs in the cover's window; the cover's moves switch it. */
@RunWith(RobolectricTestRunner.class)
public class FolioJobCoreTest {
    /**
     * Broadcast action for every cover intent below: FOLIO_STATE false means closed, true means
     * open.
     */
    private static final String ACTION = "com.motorola.intent.ACTION_FOLIO_STATE_CHANGED";

    @Test
    public void folioBroadcastsSwitchBetweenFolioAndNormalViewfinder() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's folio service: a system app that owns the folio broadcast permission.
        PermissionInfo permission = new PermissionInfo();
        permission.name = "com.motorola.permission.SEND_FOLIO_STATE_CHANGED";
        permission.packageName = "com.motorola.folio";
        // Registers the permission by name so lookups find it along with its owning package.
        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        PackageInfo folio = new PackageInfo();
        folio.packageName = permission.packageName;
        folio.applicationInfo = new ApplicationInfo();
        folio.applicationInfo.packageName = permission.packageName;
        // FLAG_SYSTEM makes the owning package a system app.
        folio.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        folio.permissions = new PermissionInfo[] {permission};
        shadowOf(app.getPackageManager()).installPackage(folio);

        // The cover was closed over an earlier camera session of this process, which left (see the end) the
        // folio setting on; the folio service's broadcast of that state is sticky.
        FolioSetting setting = CameraApp.getInstance().getSettings().getFolioSetting();
        setting.setValue(true);
        // The rect matches the broadcast extras: left 40, top 60, width 1040 − 40 = 1000, height
        // 810 − 60 = 750.
        setting.setFolioSize(new Rect(40, 60, 1040, 810));
        Intent closed = new Intent(ACTION).putExtra("FOLIO_STATE", false).putExtra("FOLIO_LEFT_POSITION", 40)
                .putExtra("FOLIO_TOP_POSITION", 60).putExtra("FOLIO_WIDTH", 1000).putExtra("FOLIO_HEIGHT", 750);
        // A sticky broadcast is kept after sending, so a receiver the camera registers later
        // during start gets this closed state at once.
        app.sendStickyBroadcast(closed);
        // Waits for IDLE_FOLIO rather than IDLE, since the sticky closed state should route the
        // start to the cover window.
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE_FOLIO);
        assertEquals("the camera in the cover's window", States.IDLE_FOLIO, phone.state());

        // The open intent replaces the sticky closed one and carries no position or size extras.
        app.sendStickyBroadcast(new Intent(ACTION).putExtra("FOLIO_STATE", true));
        phone.run(30);
        assertFalse(setting.getValue());
        assertEquals(States.IDLE, phone.state());

        // Closing the cover over the running camera leaves the app.
        app.sendStickyBroadcast(closed);
        phone.run(30);
        // The setting is on again, which is the state the test assumed at its start.
        assertTrue(setting.getValue());
        assertTrue(phone.activity.isFinishing());
    }
}
