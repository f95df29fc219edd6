/*
 * Checks that a battery saver change, sent while the camera runs, toggles the feature limiter, and
 * that a stopped camera ignores it. Each change goes through the saver helper, which sets the
 * shadow power manager's mode and then broadcasts the change. After each broadcast the session
 * runs briefly before FeatureLimiter is queried. After pause and stop, turning the saver on again
 * leaves face detection unlimited.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Battery saver, turned on while the camera runs, limits its power-hungry features. */
@RunWith(RobolectricTestRunner.class)
public class PowerSaveJobCoreTest {

    @Test
    public void batterySaverBroadcastLimitsFeaturesWhileCameraRuns() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);
        // Baseline: nothing is limited before the saver is on.
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.FACE_DETECTION));

        saver(app, true);
        phone.run(2);
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.FACE_DETECTION));
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.ALWAYS_AWARE));
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.BRIGHTNESS));
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.MULTI_SHOT_RATE));
        // Only some features are limited, and JUST_SHOOT stays available under the saver.
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.JUST_SHOOT));

        saver(app, false);
        phone.run(2);
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.FACE_DETECTION));

        // A stopped camera no longer listens.
        phone.controller.pause().stop();
        saver(app, true);
        phone.run(2);
        // Still false from the earlier off step, because the stopped camera ignored this
        // broadcast.
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.FACE_DETECTION));
    }

    /**
     * The mode is set before the broadcast because the broadcast carries no extras, so a receiver
     * has to ask PowerManager for the current mode.
     */
    private static void saver(Application app, boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(on);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }
}
