/*
 * In-memory string with no behaviors and a null default, so readers get null until other code sets
 * a name.
 */
package com.motorola.camera.settings;

/**
 * Names the quick-draw implementation in use. Kept in memory only, with no default.
 */
public class QuickDrawImplSetting extends Setting<String> {

    public QuickDrawImplSetting() {
        super(AppSettings.SETTING.QUICK_DRAW_IMPL);
    }

    @Override
    public String getDefaultValue() {
        return null;
    }
}
