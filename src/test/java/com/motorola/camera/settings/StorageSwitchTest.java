/*
 * Runs the storage row end to end. insertSdCard registers a mounted removable directory with
 * filesystem stats and gives its path to Storage before the app starts; the test then opens the
 * settings list, taps the storage row and picks each location from its popup, checking the stored
 * preference, the resolved directory and the live setting after each choice.
 */
package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * With an SD card in the phone the user picks it, then the phone's memory again, as the storage
 * location in the settings list; each choice is stored for the next launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StorageSwitchTest {

    /** The phone's shared storage and a removable card, both mounted; the app found the card at its path. */
    private static File insertSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // The card gets 1000 blocks, 500 of them free and available, so size queries on it return
        // figures.
        ShadowStatFs.registerStats(card, 1000, 500, 500);
        // The path the app's scan of /storage finds; the host has no /storage, so it is given here.
        Storage.mExternalAltStorageDirectory = card.getPath();
        return card;
    }

    @Test
    public void userSwitchesStorageToSdCardAndBack() {
        // The card is in place before PhoneSession.start, so it already exists when the app comes
        // up.
        File card = insertSdCard();
        PhoneSession phone = PhoneSession.start();
        StorageSetting storage = CameraApp.getInstance().getSettings().getStorageSetting();
        String key = StorageSetting.class.getCanonicalName();
        assertEquals(Storage.INTERNAL, storage.getValue());

        SettingsListUi.open(phone);
        SettingsListUi.tapSetting(phone, AppSettings.SETTING.STORAGE);
        // choose returns false when the popup lacks the entry, so this fails if the card is not
        // offered.
        assertTrue("SD card offered", SettingsListUi.choose(phone, Storage.EXTERNAL));
        assertEquals(Storage.EXTERNAL, CameraApp.getInstance().getPreferences().getString(key, null));
        // The external choice resolves to the DCIM/Camera folder under the card's path.
        assertEquals(new File(card, "DCIM/Camera").getPath(),
                new Storage().getDirectory(storage.getValue()).getPath());

        // Back to the phone's memory: the stored preference and the live setting must both follow.
        SettingsListUi.tapSetting(phone, AppSettings.SETTING.STORAGE);
        assertTrue(SettingsListUi.choose(phone, Storage.INTERNAL));
        assertEquals(Storage.INTERNAL, CameraApp.getInstance().getPreferences().getString(key, null));
        assertEquals(Storage.INTERNAL, storage.getValue());
    }
}
