/*
 * Stores a string switch with PersistStringBehavior. Supported and allowed values are both the
 * shared on/off list, and the default is off.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * Persisted "on"/"off" debug switch for memory statistics.
 */
public class MemoryStatsSetting extends Setting<String> {

    public MemoryStatsSetting() {
        super(AppSettings.SETTING.MEMORY_STATS);
        setSupportedValues(sOnOffArray);
        setAllowedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public String getDefaultValue() {
        return PARAM_OFF_VALUE;
    }
}
