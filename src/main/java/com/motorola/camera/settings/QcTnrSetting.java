/*
 * Supplies the "tnr-mode" parameter keys, the feature resource and the "on"/"off" strings that the
 * shared FeatureSetting logic works from, with off as the default.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;

public class QcTnrSetting extends FeatureSetting {

    private static final String PARAM_KEY = "tnr-mode";
    private static final String PARAM_VALUES = "tnr-mode-values";

    public QcTnrSetting() {
        super(AppSettings.SETTING.QC_TNR);
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_qc_tnr_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        // Returns 0 for the default resource id, as the tintless and video TNR settings do.
        return 0;
    }

    @Override
    protected String getParamKey() {
        return PARAM_KEY;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_VALUES;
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
