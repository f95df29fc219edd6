/*
 * Integer setting keyed SETTING_LIST that starts at 0, sets a fixed default icon and installs no
 * behaviors.
 */
package com.motorola.camera.settings;

public class SettingListSetting extends Setting<Integer> {
    public SettingListSetting() {
        super(AppSettings.SETTING.SETTING_LIST);

        setDefaultIcon(109);
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
