/*
 * Keeps the geotagging consent as a boolean across launches through PersistBooleanBehavior,
 * limited to the shared boolean choices. The default comes from a boolean resource read on every
 * call.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted flag, true once the user has agreed to geotagging.
 */
public class LocationEulaSetting extends Setting<Boolean> {

    public LocationEulaSetting() {
        super(AppSettings.SETTING.GEO_LOCATION_EULA);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_location_eula_default);
    }
}
