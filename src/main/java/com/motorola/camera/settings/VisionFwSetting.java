/*
 * Adapts the base feature setting for a feature with no camera parameter. Both parameter keys are
 * null, and the camera behavior is the shared void behavior. The on and off strings are the shared
 * constants. The resource ids given to FeatureSetting are a support string and a default boolean.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * The vision framework (JustShoot) feature switch. The camera parameter for it is not known, so
 * the value is kept in memory only, not written to the camera, and has no supported values.
 */
public class VisionFwSetting extends FeatureSetting {

    public VisionFwSetting() {
        super(AppSettings.SETTING.VISIONFW);
        // No parameter: replaces the parameter behavior FeatureSetting installs.
        setCameraBehavior(CameraParamBehavior.VOID_CAMERA_PARAM_BEHAVIOR);
    }

    @Override
    protected String getParamKey() {
        // No key exists to read or write, matching the void behavior set in the constructor.
        return null;
    }

    @Override
    protected String getParamValuesKey() {
        return null;
    }

    @Override
    public String getOnValue() {
        return PARAM_ON_VALUE;
    }

    @Override
    public String getOffValue() {
        return PARAM_OFF_VALUE;
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_just_shoot_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return R.bool.pref_camera_feature_just_shoot_default;
    }

    @Override
    public String getDefaultValue() {
        // Tied to getOffValue, so changing the off string also changes the default.
        return getOffValue();
    }
}
