/*
 * Stores the instant-on switch as a string through PersistStringBehavior. The supported values
 * depend on CameraApp.isInstantOnSupported(), checked once in the constructor. The allowed values
 * are always on and off, because the two lists are set independently.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * Persisted "on"/"off" switch for instant-on. It has no supported values unless the app supports
 * instant-on.
 */
public class InstantOnSetting extends Setting<String> {

    public InstantOnSetting() {
        super(AppSettings.SETTING.INSTANT_ON);
        setSupportedValues(CameraApp.getInstance().isInstantOnSupported() ? sOnOffArray : null);
        setAllowedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public String getDefaultValue() {
        return CameraApp.getInstance().getResources().getString(
                R.string.pref_camera_instant_on_default);
    }
}
