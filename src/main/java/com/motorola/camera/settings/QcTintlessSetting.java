/*
 * Declares the tintless feature for the shared FeatureSetting logic: the parameter keys, the
 * feature resource and the "on"/"off" strings, with off as the default.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

public class QcTintlessSetting extends FeatureSetting {

    private static final String PARAM_NAME = "tintless";
    private static final String PARAM_VALUES = "tintless-values";

    public QcTintlessSetting() {
        super(AppSettings.SETTING.QC_TINTLESS);
    }

    @Override
    public boolean getFeatureValue() {
        // The second argument is whether the current value equals "on"; calling equals on the
        // constant means a null value gives false.
        return FeatureConfig.getBoolean(getFeatureRes(), getOnValue().equals(getValue()));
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
    protected int getFeatureRes() {
        return R.string.feature_qc_tintless_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
    }

    @Override
    public String getDefaultValue() {
        return "off";
    }

    @Override
    public String getOnValue() {
        return "on";
    }

    @Override
    public String getOffValue() {
        return "off";
    }

}
