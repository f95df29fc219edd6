package com.motorola.camera.settings;

/**
 * This class holds the threshold value used for night mode.
 */
public class NightModeThresholdSetting extends Setting<Integer> {

    public NightModeThresholdSetting() {
        super(AppSettings.SETTING.NIGHT_MODE_THRESHOLD);
        //Logging is disabled for this setting
        mLogging = false;
    }

    /**
     * The threshold starts at 0 until something sets it.
     */
    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
