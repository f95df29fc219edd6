/*
 * String feature setting whose on and off values are "enable" and "disable", defaulting to enable.
 * It reports a parameter update type and gives FeatureSetting its parameter key and values key.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

public class MceSetting extends FeatureSetting {
    private static final String PARAM_NAME = "mce";
    private static final String PARAM_VALUES = "mce-values";

    private static final String PARAM_ENABLE_VALUE  = "enable";
    private static final String PARAM_DISABLE_VALUE = "disable";

    public MceSetting() {
        super(AppSettings.SETTING.MCE);
    }

    @Override
    public UpdateType getUpdateType() {
        return UpdateType.PARAM;
    }

    @Override
    public boolean getFeatureValue() {
        // The feature flag falls back to whether the current value equals "enable". Calling equals
        // on the constant makes a null value give false.
        return FeatureConfig.getBoolean(getFeatureRes(), getOnValue().equals(getValue()));
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_mce_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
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
    public String getOffValue() {
        // The off value is "disable", not "off", so comparisons must go through getOffValue and
        // getOnValue.
        return PARAM_DISABLE_VALUE;
    }

    @Override
    public String getOnValue() {
        return PARAM_ENABLE_VALUE;
    }

    @Override
    public String getDefaultValue() {
        return getOnValue();
    }
}
