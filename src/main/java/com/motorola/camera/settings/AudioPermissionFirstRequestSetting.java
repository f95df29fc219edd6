/*
 * A persisted boolean that starts as true. Its supported values are the shared boolean set, and no
 * allowed values are set here.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class AudioPermissionFirstRequestSetting extends Setting<Boolean> {

    public AudioPermissionFirstRequestSetting() {
        super(AppSettings.SETTING.AUDIO_PERMISSION_FIRST_REQUEST);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        return true;
    }
}
