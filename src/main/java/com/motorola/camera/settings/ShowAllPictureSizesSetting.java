/*
 * An on/off string setting, persisted as a string. Its only UI reaction is to clear the cached
 * values of the picture-size and video-size UI settings so that they rebuild their lists.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

public class ShowAllPictureSizesSetting extends Setting<String> {

    public ShowAllPictureSizesSetting() {
        super(SETTING.SHOW_ALL_PICTURE_SIZES);

        setAllowedValues(sOnOffArray);
        setSupportedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
        setUiInteractionBehavior(new UiInteractionBehavior<String>() {
            @Override
            public void performWrite(ISetting<String> setting, String newValue) {
                // newValue is ignored: every write through the UI clears both caches, picture size
                // first and then video size.
                CameraApp.getInstance().getSettings().getPictureSizeSetting().clearCachedValues();
                CameraApp.getInstance().getSettings().getVideoSizeUiSetting().clearCachedValues();
            }
        });
    }

    /**
     * @see com.motorola.camera.settings.Setting#getDefaultValue()
     */
    @Override
    public String getDefaultValue() {
        return "off";
    }

}
