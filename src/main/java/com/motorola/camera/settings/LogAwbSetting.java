/*
 * Debug setting that hands FeatureSetting its support resource, its default-support boolean
 * resource, a parameter key with a matching values key, and "on"/"off" literals. The default comes
 * from getOffValue, so this logging stays off unless someone changes it.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;

public class LogAwbSetting extends FeatureSetting {
    private static final String PARAM_DEBUG_LOG_AWB        = "dbg-log-awb";
    private static final String PARAM_DEBUG_LOG_AWB_VALUES = "dbg-log-awb-values";

    public LogAwbSetting() {
        super(AppSettings.SETTING.DBG_LOG_AWB);
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_debug_log_awb_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return R.bool.pref_camera_feature_debug_log_awb_support_default;
    }

    @Override
    protected String getParamKey() {
        return PARAM_DEBUG_LOG_AWB;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_DEBUG_LOG_AWB_VALUES;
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
