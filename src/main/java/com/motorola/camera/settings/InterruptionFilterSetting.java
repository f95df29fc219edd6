/*
 * Stores an integer across launches with PersistIntegerBehavior. It is limited to -1 or one of the
 * NotificationManager filter constants. The same list serves as both supported and allowed values,
 * so code that saves a filter and later restores it deals only with these six numbers.
 */
package com.motorola.camera.settings;

import android.app.NotificationManager;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Do-Not-Disturb interruption filter saved while video recording mutes notifications, so it
 * can be restored afterwards. -1 means nothing is saved.
 */
public class InterruptionFilterSetting extends Setting<Integer> {

    /**
     * -1 lies outside the NotificationManager filter constants, so it cannot be mistaken for a
     * saved filter, not even for INTERRUPTION_FILTER_UNKNOWN.
     */
    private static final Integer DEFAULT_VALUE = -1;

    /**
     * Unmodifiable, so neither list reference passed to the base class can be changed through it.
     */
    private static final List<Integer> sSupportedValues = Collections.unmodifiableList(
            Arrays.asList(DEFAULT_VALUE,
                    NotificationManager.INTERRUPTION_FILTER_UNKNOWN,
                    NotificationManager.INTERRUPTION_FILTER_ALL,
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                    NotificationManager.INTERRUPTION_FILTER_NONE,
                    NotificationManager.INTERRUPTION_FILTER_ALARMS));

    public InterruptionFilterSetting() {
        super(AppSettings.SETTING.INTERRUPTION_FILTER);
        setPersistBehavior(new PersistIntegerBehavior());
        setSupportedValues(sSupportedValues);
        setAllowedValues(sSupportedValues);
    }

    @Override
    public Integer getDefaultValue() {
        return DEFAULT_VALUE;
    }
}
