/*
 * Debug string setting that gives FeatureSetting its hooks: a string resource and a boolean
 * resource for feature support, the parameter key and its supported-values key, and the literal on
 * and off values. The default is the off value, so this logging stays off unless it is changed.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;

public class LogAecSetting extends FeatureSetting {
    private static final String PARAM_DEBUG_LOG_AEC        = "dbg-log-aec";
    private static final String PARAM_DEBUG_LOG_AEC_VALUES = "dbg-log-aec-values";

    public LogAecSetting() {
        super(AppSettings.SETTING.DBG_LOG_AEC);
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_debug_log_aec_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return R.bool.pref_camera_feature_debug_log_aec_support_default;
    }

    @Override
    protected String getParamKey() {
        return PARAM_DEBUG_LOG_AEC;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_DEBUG_LOG_AEC_VALUES;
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
        return getOffValue();
    }
}
