/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_EXIT_APP_AFTER_SUB_MODE. It is
 * persisted by PersistBooleanBehavior and limited to sBooleanArray.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeExitAppAfterSubModeSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeExitAppAfterSubModeSetting() {
        super(AppSettings.SETTING.FIRST_TIME_EXIT_APP_AFTER_SUB_MODE);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Fixed in code rather than read from resources, so overlays cannot change this starting
        // value.
        return false;
    }

}
