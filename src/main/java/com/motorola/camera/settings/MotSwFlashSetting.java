/*
 * In-memory boolean that starts false and has no behaviors, so it changes only when other code
 * sets it.
 */
package com.motorola.camera.settings;

/**
 * True when the Moto software (screen) flash is available for the front camera. Kept in memory
 * only; nothing in the camera parameters reports it.
 */
public class MotSwFlashSetting extends Setting<Boolean> {

    public MotSwFlashSetting() {
        super(AppSettings.SETTING.MOT_SW_FLASH);
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }
}
