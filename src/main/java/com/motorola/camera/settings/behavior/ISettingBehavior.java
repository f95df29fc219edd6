/*
 * performRead takes only the setting, so a read must put its result into the setting. performWrite
 * is given the value to store explicitly.
 */
package com.motorola.camera.settings.behavior;

import com.motorola.camera.settings.ISetting;

/**
 * A step a setting runs when its value is read or written: persistence, replacement or UI
 * interaction.
 */
public interface ISettingBehavior<T> {

    public void performRead(ISetting<T> setting);

    public void performWrite(ISetting<T> setting, T value);

    /**
     * The key the behavior stores the setting under.
     */
    public String getKey(ISetting<T> setting);
}
