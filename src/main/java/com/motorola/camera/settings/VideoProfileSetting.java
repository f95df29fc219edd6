/*
 * Holds a CamcorderProfile object in memory with no persist or camera behavior. It changes only
 * when other code sets it.
 */
package com.motorola.camera.settings;

import android.media.CamcorderProfile;

/**
 * The camcorder profile of the current video recording setup.
 */
public class VideoProfileSetting extends Setting<CamcorderProfile> {

    public VideoProfileSetting() {
        super(AppSettings.SETTING.VIDEO_PROFILE);
    }

    /**
     * Null until video recording is set up, so readers must cope with having no profile.
     */
    @Override
    public CamcorderProfile getDefaultValue() {
        return null;
    }
}
