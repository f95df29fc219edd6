package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

/**
 * Setting used to store how many times the user has exited the app.
 *
 */
public class ExitedAppCountSetting extends Setting<Integer> {

    /**
     * Counts from 0 and is stored as an integer through the persist behavior.
     */
    public ExitedAppCountSetting() {
        super(AppSettings.SETTING.EXITED_APP_COUNT);
        setPersistBehavior(new PersistIntegerBehavior());
    }
    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
