/*
 * Keeps a one-time warning flag across launches through PersistBooleanBehavior, limited to the
 * shared boolean choices. Once other code sets it false, it stays false.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted flag, true while the UHD video warning has not been shown.
 */
public class VideoUhdDialogSetting extends Setting<Boolean> {

    public VideoUhdDialogSetting() {
        super(AppSettings.SETTING.VIDEO_UHD_DIALOG);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        // The UHD video warning is shown once.
        return true;
    }
}
