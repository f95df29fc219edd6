/*
 * Sends boot, SIM-state and package-replaced broadcasts to the app and watches whether the
 * SimStateReceiver component is enabled. Boot enables it. A loaded SIM makes it store the network
 * country and disable itself. A later package update leaves it disabled, and the last broadcast
 * sent goes to the audio monitor.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.camera.CountryDetector;
import com.motorola.camera.SimStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Boot and package update start the SIM watch (country for region features) and tell the audio monitor. */
@RunWith(RobolectricTestRunner.class)
public class BootJobCoreTest {

    @Test
    public void bootEnablesSimWatchWhichStoresTheCountryOnceTheSimLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName sim = new ComponentName(app, SimStateReceiver.class);
        // The receiver is disabled first, so finding it enabled can only be the boot broadcast's
        // doing.
        pm.setComponentEnabledSetting(sim, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The network country "br" is the value CountryDetector must end up storing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("br");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(sim));

        // The action is given as a plain string, and the SIM state as the "ss" extra with the
        // value "LOADED".
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup finishes on another thread, so the test polls up to 250 times at 20 ms, about
        // 5 seconds. It then asserts whether or not the state changed in that time.
        for (int i = 0; i < 250 && pm.getComponentEnabledSetting(sim) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; i++) {
            Thread.sleep(20);   // the lookup runs on its own thread
        }
        assertEquals("br", CountryDetector.getCountryIso(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sim));

        // A later update keeps the stored country (no SIM watch) and tells the audio monitor.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sim));
        // Only the last broadcast sent is checked, so the audio monitor update must come after any
        // other broadcast the update sends.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.toString(), "com.motorola.audiomonitor.action.VOICE_COMMAND_UPDATE"
                .equals(sent.get(sent.size() - 1).getAction()));
    }
}
