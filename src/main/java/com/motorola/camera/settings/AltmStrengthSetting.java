/*
 * Registers under its SETTING key with no persist behavior or value lists, and reports null as its
 * default.
 */
package com.motorola.camera.settings;

/**
 * Strength of the adaptive local tone mapping. The camera parameter for it is not known, so the
 * value is kept in memory only and not written to the camera.
 */
public class AltmStrengthSetting extends Setting<String> {

    public AltmStrengthSetting() {
        super(AppSettings.SETTING.ALTM_STRENGTH);
    }

    @Override
    public String getDefaultValue() {
        return null;
    }
}
