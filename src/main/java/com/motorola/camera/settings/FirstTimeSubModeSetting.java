/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_SUB_MODE. It is persisted by
 * PersistBooleanBehavior and limited to sBooleanArray.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeSubModeSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeSubModeSetting() {
        super(AppSettings.SETTING.FIRST_TIME_SUB_MODE);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Fixed at true in code, so resource overlays cannot change it.
        return true;
    }

}
