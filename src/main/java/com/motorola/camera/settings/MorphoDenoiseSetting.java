/*
 * Maps a denoise toggle onto a camera parameter key and its values-list key, with separate
 * enable-all and disable-all strings as the on and off values. updateSetting takes the starting
 * value from feature configuration.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

public class MorphoDenoiseSetting extends FeatureSetting {

    public MorphoDenoiseSetting() {
        super(AppSettings.SETTING.MORPHO_DENOISE);
    }

    private static final String PARAM_NAME = "mot-denoise-features";
    private static final String PARAM_VALUES = "mot-denoise-features-values";
    private static final String PARAM_VALUE_ON = "mot-denoise-enable-all";
    private static final String PARAM_VALUE_OFF = "mot-denoise-disable-all";

    @Override
    public String getDefaultValue() {
        return "off";
    }

    @Override
    protected String getParamKey() {
        return PARAM_NAME;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_VALUES;
    }

    @Override
    public String getOnValue() {
        return PARAM_VALUE_ON;
    }

    @Override
    public String getOffValue() {
        return PARAM_VALUE_OFF;
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_morpho_denoise_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
    }

    @Override
    public void updateSetting() {
        // Looks up the feature resource in FeatureConfig with "off" as the fallback. The result is
        // applied only if it is one of the supported values, so when "off" is not a supported
        // string, a missing entry leaves the current value unchanged.
        String value = FeatureConfig.getString(getFeatureRes(), getDefaultValue());
        if (getSupportedValues().contains(value)) {
            setValue(value);
        }
    }
}
