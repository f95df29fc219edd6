/*
 * Boolean setting that persists through the boolean persist behavior, accepts only the shared
 * boolean value array, and defaults to true.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class LocationPermissionFirstRequestSetting extends Setting<Boolean> {
    public LocationPermissionFirstRequestSetting() {
        super(AppSettings.SETTING.LOCATION_PERMSION_FIRST_REQUEST);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        return true;
    }
}
