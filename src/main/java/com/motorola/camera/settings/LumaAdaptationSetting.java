/*
 * String feature setting with "on"/"off" values that defaults to on, reports a parameter update
 * type, and supplies its parameter key and values key to FeatureSetting.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

public class LumaAdaptationSetting extends FeatureSetting {
    private static final String PARAM_NAME = "luma_adaptation";
    private static final String PARAM_VALUES = "luma_adaptation-values";

    public LumaAdaptationSetting() {
        super(AppSettings.SETTING.LUMA_ADAPTATION);
    }

    @Override
    public UpdateType getUpdateType() {
        return UpdateType.PARAM;
    }

    @Override
    public boolean getFeatureValue() {
        // The current value only supplies the fallback passed to FeatureConfig. Calling equals on
        // the constant means a null value gives false instead of throwing.
        return FeatureConfig.getBoolean(getFeatureRes(), getOnValue().equals(getValue()));
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_luma_adaptation_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        // Returns 0 where the other hooks return a resource id.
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
        return "off";
    }

    @Override
    public String getOnValue() {
        return "on";
    }

    @Override
    public String getDefaultValue() {
        return getOnValue();
    }
}
