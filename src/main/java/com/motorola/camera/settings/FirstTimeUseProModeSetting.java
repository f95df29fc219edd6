/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_USE_PRO_MODE. It is persisted by
 * PersistBooleanBehavior and limited to sBooleanArray.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeUseProModeSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeUseProModeSetting() {
        super(AppSettings.SETTING.FIRST_TIME_USE_PRO_MODE);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Fixed at true in code rather than taken from a resource.
        return true;
    }

}
