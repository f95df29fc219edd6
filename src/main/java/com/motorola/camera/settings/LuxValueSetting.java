/*
 * Holds the latest lux reading in memory only, with no persist or camera behavior. Each new report
 * simply replaces the previous one.
 */
package com.motorola.camera.settings;

/**
 * The scene brightness in lux last reported by the environment callback.
 */
public class LuxValueSetting extends Setting<Integer> {

    public LuxValueSetting() {
        super(AppSettings.SETTING.LUX);
        // Set on every environment callback, so logging is disabled for this setting
        mLogging = false;
    }

    /**
     * 0 until the first report. Analytics parse the check value as an integer, so it is never
     * null.
     */
    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
