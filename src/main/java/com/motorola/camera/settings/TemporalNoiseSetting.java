/*
 * A feature setting for temporal noise reduction: an "on"/"off" string that defaults to "off". It
 * supplies its parameter keys for the value list and the current value, plus its feature resource.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings.SETTING;

public class TemporalNoiseSetting extends FeatureSetting {
    private static final String PARAM_VALUES = "tnr-values";
    private static final String PARAM_KEY = "tnr";

    public TemporalNoiseSetting() {
        super(SETTING.TEMPORAL_NOISE);
    }

    @Override
    public boolean getFeatureValue() {
        // The current value equal to "on" is passed to FeatureConfig together with the feature
        // resource; FeatureConfig decides the result from those two inputs.
        return FeatureConfig.getBoolean(getFeatureRes(), getOnValue().equals(getValue()));
    }

    @Override
    public String getOnValue() {
        return "on";
    }

    @Override
    public String getOffValue() {
        return "off";
    }

    @Override
    public String getDefaultValue() {
        return "off";
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_VALUES;
    }

    @Override
    protected String getParamKey() {
        return PARAM_KEY;
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_temporal_noise_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
    }

}
