package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Base class for settings that have to do with features enabled or disabled
 * on the UI depending on the capabilities of a camera, or Application context.
 *
 */
public abstract class FeatureSetting extends Setting<String> {

    public FeatureSetting(AppSettings.SETTING settingId) {
        super(settingId);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // The value comes straight from the camera parameter and is null when it is
                // absent. Supported values are parsed only when a values key is given.
                setValueWithoutBehavior(params.get(getParamKey()));
                if (getParamValuesKey() != null) {
                    setSupportedValues(parseParameters(params, getParamValuesKey()));
                }
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                // A null value leaves the parameter untouched.
                if (getValue() != null) {
                    params.set(getParamKey(), getValue());
                }
            }
        });
    }

    protected abstract String getParamKey();

    /**
     * May return null when the camera has no list of supported values.
     */
    protected abstract String getParamValuesKey();

    /**
     * Get the string value of if that is associated with the ON state, so that
     * this value can be tested against in code and set to get the desired state.
     */
    public abstract String getOnValue();

    /**
     * Get the string value of if that is associated with the OFF state, so that
     * this value can be tested against in code and set to get the desired state.
     */
    public abstract String getOffValue();

    protected abstract int getFeatureRes();

    protected abstract int getFeatureDefaultRes();

    public boolean getFeatureValue() {
        // The feature config decides on or off, falling back to the default resource.
        return FeatureConfig.getBoolean(getFeatureRes(), getFeatureDefaultRes());
    }

    /**
     * Sets the ON or OFF value according to the feature config, if that value is supported.
     */
    public void updateSetting() {
        // The value is applied only if it is among the supported values; otherwise the current
        // value stays.
        String value = (getFeatureValue() ? getOnValue() : getOffValue());
        if (getSupportedValues().contains(value)) {
            setValue(value);
        }
    }
}
