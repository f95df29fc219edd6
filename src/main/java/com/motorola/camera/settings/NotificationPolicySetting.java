package com.motorola.camera.settings;

import android.app.NotificationManager;

/**
 * Describes the current Do-Not-Disturb policy. This setting is not set up with behaviors.
 */
public class NotificationPolicySetting extends Setting<NotificationManager.Policy> {

    public NotificationPolicySetting() {
        super(AppSettings.SETTING.NOTIFICATION_POLICY);
    }

    /**
     * The default is null, so readers must cope with having no policy.
     */
    @Override
    public NotificationManager.Policy getDefaultValue() {
        return null;
    }
}
