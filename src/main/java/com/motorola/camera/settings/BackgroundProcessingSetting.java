/*
 * Decides the background-proc value from the camera parameters, the persisted choice and app
 * state. Initial setup records whether the parameter exists, its raw text and an on/off framework
 * default. updateSetting then either offers on/off and applies the persisted value or that
 * default, or, when processing is not allowed, clears both lists and forces off.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class BackgroundProcessingSetting extends Setting<String> {
    private static final String BACKGROUND_PROC = "background-proc";
    private String mFrameworkDefault;
    private String mCheckValue;
    private boolean mIsBgProcSupported;

    public BackgroundProcessingSetting() {
        super(AppSettings.SETTING.BACKGROUND_PROCESSING);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int mode) {
                mIsBgProcSupported = (parameters.get(BACKGROUND_PROC) != null);
                mCheckValue = (mIsBgProcSupported)?parameters.get(BACKGROUND_PROC):null;
                // "TRUE" gives on because Boolean.valueOf ignores case, and exactly "on" also
                // gives on. Values such as "1", "yes" or a missing parameter give off.
                boolean fwDefault = (Boolean.valueOf(mCheckValue) || "on".equals(mCheckValue));
                mFrameworkDefault = (fwDefault)?"on":"off";
            }
        });
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
    }

    public String getFrameworkDefaultValue() {
        return mFrameworkDefault;
    }

    public void updateSetting() {
        if (isBgProcessingAllowed()) {
            setSupportedValues(sOnOffArray);
            setAllowedValues(sOnOffArray);
            // This branch is only reached after initial setup saw the parameter, because
            // isBgProcessingAllowed needs that flag, so mFrameworkDefault is already set here.
            String value = getPersistBehavior().getPersistedValue();
            if(null != value) {
                setValueWithoutBehavior(value);
            } else {
                setValueWithoutBehavior(mFrameworkDefault);
            }
        } else {
            setAllowedValues(null);
            setSupportedValues(null);
            setValueWithoutBehavior("off");
        }
    }

    private boolean isBgProcessingAllowed() {
        // All three must hold: CameraBgProcess.isValid() is true, the parameter existed at setup,
        // and the capture intent is not service mode.
        return CameraBgProcess.isValid() && (mIsBgProcSupported) &&
                !CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode();
    }

    @Override
    public String getCheckValue() {
        return mCheckValue;
    }

    @Override
    public String toString() {
        return super.toString() + " isSupported:" + mIsBgProcSupported + " checkValue:" + mCheckValue
                + " fwDefault:" + mFrameworkDefault + " persistedValue:" + getPersistBehavior().getPersistedValue();
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

}
