/*
 * Keeps a one-time dialog flag across launches through PersistBooleanBehavior, limited to the
 * shared boolean choices. Once other code sets it false, it stays false.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted flag, true while the quick-draw dialog has not been shown.
 */
public class QuickDrawDialogSetting extends Setting<Boolean> {

    public QuickDrawDialogSetting() {
        super(AppSettings.SETTING.QUICK_DRAW_DIALOG);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        // The quick-draw dialog is shown once.
        return true;
    }
}
