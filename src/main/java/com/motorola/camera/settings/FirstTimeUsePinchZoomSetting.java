/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_USE_PINCH_ZOOM. It is persisted by
 * PersistBooleanBehavior and limited to sBooleanArray.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeUsePinchZoomSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeUsePinchZoomSetting() {
        super(AppSettings.SETTING.FIRST_TIME_USE_PINCH_ZOOM);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Fixed at true in code, unlike similar settings whose defaults come from resources.
        return true;
    }

}
