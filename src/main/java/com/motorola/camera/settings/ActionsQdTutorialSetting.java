/*
 * Binds the tutorial flag to its SETTING key, stores it through PersistBooleanBehavior and limits
 * it to the shared boolean values.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted flag, true while the Moto Actions quick-draw tutorial has not been shown.
 */
public class ActionsQdTutorialSetting extends Setting<Boolean> {

    public ActionsQdTutorialSetting() {
        super(AppSettings.SETTING.ACTIONS_QD_TUTORIAL);
        setPersistBehavior(new PersistBooleanBehavior());
        // Only supported values are set here, and no separate allowed list is given.
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        // The Moto Actions quick-draw tutorial is pending until it has been dismissed once.
        return true;
    }
}
