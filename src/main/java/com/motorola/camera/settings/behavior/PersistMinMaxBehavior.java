/*
 * Reads an integer setting from the shared preferences and applies it clamped to the setting's
 * current bounds. Writing is inherited unchanged from PersistIntegerBehavior.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

/**
 * Persists an integer that must lie between the setting's min and max values. A stored value
 * outside the range is clamped to it. Nothing is applied while min or max is still unknown, i.e.
 * before the camera parameters have been read.
 */
public class PersistMinMaxBehavior extends PersistIntegerBehavior {

    @Override
    public void performRead(ISetting<Integer> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        // mPersistedValue keeps the raw stored value even when it is out of range, so the clamp
        // only changes what the setting receives. The supported-values list is not consulted here.
        mPersistedValue = sp.getInt(getKey(setting), setting.getDefaultValue());

        final Integer minValue = setting.getMinValue();
        final Integer maxValue = setting.getMaxValue();
        if (minValue != null && maxValue != null) {
            // For example, min -6 and max 6 turn a stored 9 into 6.
            setting.setValueFromPersist(Math.max(minValue, Math.min(maxValue, mPersistedValue)));
        }
    }
}
