/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_LAUNCH_GALLERY. It is persisted by
 * PersistBooleanBehavior and limited to sBooleanArray, and its default comes from a resource
 * rather than from code.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstLaunchGallerySetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstLaunchGallerySetting() {
        super(AppSettings.SETTING.FIRST_LAUNCH_GALLERY);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Looked up through the CameraApp singleton on each call, so it follows the current
        // resource configuration.
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_first_launch_gallery_default);
    }

}
