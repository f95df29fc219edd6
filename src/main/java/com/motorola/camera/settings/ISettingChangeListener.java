/*
 * onChange passes the setting itself, so listeners read the new value from it.
 */
package com.motorola.camera.settings;

/**
 * Told each time a setting's value is set, even when the value does not change.
 */
public interface ISettingChangeListener<T> {

    public void onChange(ISetting<T> setting);
}
