/*
 * Checks that the set of supported capture modes depends on which installed activities answer the
 * live-stream intent. One activity is registered with a filter for the helper's create-live-stream
 * action, and the camera session is started. The mode list built during that start is then read
 * back.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.YouTubeLiveStreamHelper;
import com.motorola.camera.settings.ModeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The rule only: a live-stream mode is offered when an app takes its intent (YouTube installed here),
 * and left out when none does (no Moto live-stream app). Picking the mode in the mode menu is the UI's job.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamJobCoreTest {

    @Test
    public void liveStreamModesFollowTheInstalledStreamingApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Live");
        // Registers the activity so the shadow package manager can resolve intents to it.
        shadowOf(pm).addActivityIfNotPresent(youTube);
        IntentFilter live = new IntentFilter(YouTubeLiveStreamHelper.ACTION_CREATE_LIVE_STREAM);
        // Implicit activity intents only match filters that declare CATEGORY_DEFAULT, so without
        // it the activity would not be found.
        live.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(youTube, live);

        // The mode list is read only after the session has started.
        PhoneSession.start();
        List<Integer> modes = CameraApp.getInstance().getSettings().getModeSetting().getSupportedValues();
        // The list is passed as the failure message so a failed check prints the modes that were
        // offered.
        assertTrue(modes.toString(), modes.contains(ModeSetting.MODE_YOUTUBE_LIVE_STREAMING));
        // No activity is registered for the other live-stream intent, so that mode must be absent.
        assertFalse(modes.toString(), modes.contains(ModeSetting.MODE_LIVE_STREAMING));
    }
}
