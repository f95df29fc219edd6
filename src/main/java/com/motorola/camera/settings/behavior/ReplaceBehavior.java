/*
 * Setting behavior whose read and write do nothing, so a setting using it is neither loaded nor
 * saved; getKey returns the setting's canonical class name.
 */
package com.motorola.camera.settings.behavior;

import com.motorola.camera.settings.ISetting;

public class ReplaceBehavior<T> implements ISettingBehavior<T> {

    public ReplaceBehavior() {
    }

    @Override
    public void performRead(ISetting<T> setting) {
    }

    @Override
    public void performWrite(ISetting<T> setting, T value) {
    }

    @Override
    public String getKey(ISetting<T> setting) {
        return setting.getClass().getCanonicalName();
    }

}
