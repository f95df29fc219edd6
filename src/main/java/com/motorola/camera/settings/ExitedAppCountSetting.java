package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;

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
        // The count stops at 3 (CloseActions), so a stored 0 to 3 is restored.
        setSupportedValues(Arrays.asList(0, 1, 2, 3));
    }
    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
