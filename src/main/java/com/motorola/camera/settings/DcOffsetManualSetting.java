/*
 * Registers under its SETTING key with no persist behavior or value lists, so this class defines
 * only the default.
 */
package com.motorola.camera.settings;

/**
 * The manual dc offset setting of camera app. The camera parameter for it is not known, so the
 * value is kept in memory only and not written to the camera.
 */
public class DcOffsetManualSetting extends Setting<String> {

    public DcOffsetManualSetting() {
        super(AppSettings.SETTING.DC_OFFSET_MANUAL);
    }

    /**
     * Off, as for the auto dc offset.
     */
    @Override
    public String getDefaultValue() {
        return PARAM_OFF_VALUE;
    }
}
