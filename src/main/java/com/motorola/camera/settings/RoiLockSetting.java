/*
 * In-memory boolean with no behaviors. It starts false and changes only when other code sets it.
 */
package com.motorola.camera.settings;

/**
 * True while the touch region of interest is locked. Kept in memory only.
 */
public class RoiLockSetting extends Setting<Boolean> {

    public RoiLockSetting() {
        super(AppSettings.SETTING.DTFE_ROI_LOCK);
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }
}
