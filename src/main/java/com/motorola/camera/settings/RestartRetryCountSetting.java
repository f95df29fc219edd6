package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;

/**
 * Persisted integer that is 3 unless a stored value exists; nothing here changes it.
 */
public class RestartRetryCountSetting extends Setting<Integer> {

    private static final int RETRY_LIMIT_DEFAULT = 3;

    public RestartRetryCountSetting() {
        super(AppSettings.SETTING.RESTART_RETY_COUNT);
        setPersistBehavior(new PersistIntegerBehavior());
        // Restarts count down from 3 and stop before 0, so a stored 1 to 3 is restored.
        setSupportedValues(Arrays.asList(1, 2, 3));
    }

    @Override
    public Integer getDefaultValue() {
        return RETRY_LIMIT_DEFAULT;
    }

}
