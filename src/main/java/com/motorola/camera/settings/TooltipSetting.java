package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.PersistLongBehavior;

public class TooltipSetting extends Setting<Long> {

    /**
     * Default constructor
     */
    public TooltipSetting() {
        super(SETTING.TOOLTIP);

        setPersistBehavior(new PersistLongBehavior() {
            @Override
            public String getKey(ISetting<Long> iSetting) {
                // We want to know if the camid changes but not the other modes. So we use the current camera's id,
                // rather than the setting prefix, to generate the persist key.
                return getPersistKey(CameraApp.getInstance().getSettings().getCameraIdSetting().getValue());
            }

            @Override
            public void performRead(ISetting<Long> iSetting) {
                super.performRead(iSetting);
                // Applies the persisted value directly, with no allowed-values check, since this
                // setting sets no allowed values.
                iSetting.setValueFromPersist(mPersistedValue);
            }
        } );
    }

    @Override
    public Long getDefaultValue() {
        return 0L;
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        // this setting doesn't require an UI updates
        return ISetting.UpdateType.NONE;
    }

    private String getPersistKey(int cameraID) {
        // Same per-camera key scheme as TimerSetting: camera 0 gives
        // "com.motorola.camera.settings.TooltipSetting.0".
        return TooltipSetting.class.getCanonicalName() + "." + String.valueOf(cameraID);
    }
}
