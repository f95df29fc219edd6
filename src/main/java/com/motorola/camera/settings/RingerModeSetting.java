/*
 * Describes an integer setting whose choices are fixed once, at class load. When both
 * settings-write permissions are granted and SettingsGlobal reports zen mode, the choices are the
 * three zen-mode values; otherwise they are the three AudioManager ringer modes. In both cases -1
 * comes first as the default. Values are stored through the integer persist behavior, and one
 * unmodifiable list serves as both the supported and the allowed values.
 */
package com.motorola.camera.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RingerModeSetting extends Setting<Integer> {

    /**
     * Evaluated once when the class loads, so a permission granted later does not change it until
     * the process restarts.
     */
    public static final boolean ZEN_MODE_AVAILABLE = CameraApp.getInstance().
            checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
                            PackageManager.PERMISSION_GRANTED &&
                            CameraApp.getInstance().checkCallingOrSelfPermission(
                            Manifest.permission.WRITE_SETTINGS) ==
                            PackageManager.PERMISSION_GRANTED &&
                            SettingsGlobal.zenModeAvailable;

    public static final Integer DEFAULT_VALUE = -1;

    private static final List<Integer> sSupportedValues;
    static {
        List<Integer> supportedValues = new ArrayList<Integer>();
        supportedValues.add(DEFAULT_VALUE);

        if (ZEN_MODE_AVAILABLE ) {
            supportedValues.add(SettingsGlobal.ZEN_MODE_OFF);
            supportedValues.add(SettingsGlobal.ZEN_MODE_IMPORTANT_INTERRUPTIONS);
            supportedValues.add(SettingsGlobal.ZEN_MODE_NO_INTERRUPTIONS);
        } else {
            supportedValues.add(AudioManager.RINGER_MODE_NORMAL);
            supportedValues.add(AudioManager.RINGER_MODE_VIBRATE);
            supportedValues.add(AudioManager.RINGER_MODE_SILENT);
        }

        // Set the values as unmodifiable.
        sSupportedValues = Collections.unmodifiableList(supportedValues);
    }

    public RingerModeSetting() {
        super(AppSettings.SETTING.RINGER_MODE);
        setPersistBehavior(new PersistIntegerBehavior());
        // Supported and allowed share one list, so getAllowedSupportedValues returns all four
        // entries in this order.
        setSupportedValues(sSupportedValues);
        setAllowedValues(sSupportedValues);
    }

    @Override
    public Integer getDefaultValue() {
        return DEFAULT_VALUE;
    }
}
