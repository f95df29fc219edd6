/*
 * Maps a 3A mode toggle onto a camera parameter key and its values-list key, using "on" and "off"
 * as values; updateSetting takes the starting value from feature configuration.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

public class Mot3ASetting extends FeatureSetting {

    public Mot3ASetting() {
        super(AppSettings.SETTING.MOT_3A);
    }

    private static final String PARAM_KEY = "mot-3a-mode";
    private static final String PARAM_VALUES_KEY = "mot-3a-mode-values";

    @Override
    public String getDefaultValue() {
        return "off";
    }

    @Override
    protected String getParamKey() {
        return PARAM_KEY;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_VALUES_KEY;
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_three_a_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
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
    public void updateSetting() {
        // The fallback is the off value, which equals the default. A configured value that the
        // camera does not list as supported is ignored and the current value is kept.
        String value = FeatureConfig.getString(getFeatureRes(), getOffValue());
        if (getSupportedValues().contains(value)) {
            setValue(value);
        }
    }
}
