/*
 * A persisted boolean whose supported and allowed values are both the shared boolean set. Its
 * default comes from a boolean app resource, so it can be changed in resources without touching
 * code.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class AssistiveGridSetting extends Setting<Boolean> {

    public AssistiveGridSetting() {
        super(AppSettings.SETTING.ASSISTIVE_GRID);
        setSupportedValues(sBooleanArray);
        setAllowedValues(sBooleanArray);
        setPersistBehavior(new PersistBooleanBehavior());
    }

    @Override
    public Boolean getDefaultValue() {
        return CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_assistive_grid_default);
    }
}
