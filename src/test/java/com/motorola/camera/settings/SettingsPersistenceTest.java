/*
 * Exercises settings persistence without the UI. Values set on the app's settings are read by a
 * fresh AppSettings over the same preferences; raw values put straight into preferences, under
 * each setting class's canonical name, show how a read treats unsupported data; and
 * ExposureCompSetting is read both before and after the camera parameters give it a range.
 */
package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.os.Environment;

import com.motorola.camera.CameraApp;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules that keep a user's choices across launches: what is written is read back by the next
 * app start, a stored value the device does not support is not applied, and a stored exposure is
 * kept within the camera's range.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

    /** The next launch: a new AppSettings over the same preferences, read as ReadParamsCallable does. */
    private static AppSettings restart() {
        // The read is what loads stored values into the new instance; the app's own settings
        // object is a separate object, so the two can be compared.
        AppSettings settings = new AppSettings();
        settings.readPersistedSettings();
        return settings;
    }

    @Test
    public void valuesWrittenAreReadBackAfterRestart() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        // Location starts off, so a true after the restart can only come from this write.
        assertEquals(Boolean.FALSE, settings.getLocationSetting().getValue());
        settings.getLocationSetting().setValue(true);
        settings.getCompositionGuideSetting().setValue(2);
        settings.get(AppSettings.SETTING.BRIGHTNESS_ALLOWED).setValue("off");

        // Both instances use the same preferences, so the new one sees what the old one wrote.
        AppSettings next = restart();
        assertEquals(Boolean.TRUE, next.getLocationSetting().getValue());
        assertEquals(Integer.valueOf(2), next.getCompositionGuideSetting().getValue());
        assertEquals("off", next.get(AppSettings.SETTING.BRIGHTNESS_ALLOWED).getValue());
    }

    @Test
    public void unsupportedStoredValuesAreNotApplied() {
        // Only the primary storage state is set; no removable directory is added, unlike
        // StorageSwitchTest, so the stored external choice has no card behind it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraApp.getInstance().getPreferences().edit()
                .putInt(CompositionGuideSetting.class.getCanonicalName(), 7)
                .putString(BrightnessAllowedSetting.class.getCanonicalName(), "dim")
                // An SD card was chosen, but no card is in the phone now.
                .putString(StorageSetting.class.getCanonicalName(), Storage.EXTERNAL)
                .commit();

        AppSettings next = restart();
        // Each unsupported value gives way to a default: 0 for the guide, "on" for brightness,
        // internal for storage.
        assertEquals(Integer.valueOf(0), next.getCompositionGuideSetting().getValue());
        assertEquals("on", next.get(AppSettings.SETTING.BRIGHTNESS_ALLOWED).getValue());
        assertEquals(Storage.INTERNAL, next.getStorageSetting().getValue());
    }

    @Test
    public void storedExposureIsClampedToTheCameraRange() {
        String key = ExposureCompSetting.class.getCanonicalName();
        CameraApp.getInstance().getPreferences().edit().putInt(key, 9).commit();
        // A fresh instance, read directly through its persist behaviour, so its range can be set
        // up step by step.
        ExposureCompSetting exposure = new ExposureCompSetting();

        // Before the camera is read its range is unknown, and nothing is applied.
        exposure.getPersistBehavior().performRead(exposure);
        assertEquals(Integer.valueOf(0), exposure.getValue());
        assertNull(exposure.getMaxValue());

        Camera camera = Camera.open(0);
        try {
            Camera.Parameters params = camera.getParameters();
            // Reading the parameters gives the setting its range; camera index 0 matches the
            // camera opened above.
            exposure.getCameraBehavior().performCameraRead(params, 0);
            assertEquals(Integer.valueOf(params.getMaxExposureCompensation()), exposure.getMaxValue());

            // The stored 9 comes back as the camera's maximum; next, -9 becomes the minimum and 1,
            // inside the range, is kept as it is.
            exposure.getPersistBehavior().performRead(exposure);
            assertEquals(Integer.valueOf(params.getMaxExposureCompensation()), exposure.getValue());

            CameraApp.getInstance().getPreferences().edit().putInt(key, -9).commit();
            exposure.getPersistBehavior().performRead(exposure);
            assertEquals(Integer.valueOf(params.getMinExposureCompensation()), exposure.getValue());

            CameraApp.getInstance().getPreferences().edit().putInt(key, 1).commit();
            exposure.getPersistBehavior().performRead(exposure);
            assertEquals(Integer.valueOf(1), exposure.getValue());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } finally {
            // Released in finally so a failed assertion does not leave the camera open for later
            // tests.
            camera.release();
        }
    }
}
