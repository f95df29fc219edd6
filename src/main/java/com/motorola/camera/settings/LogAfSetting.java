/*
 * String setting that supplies FeatureSetting with a support string resource, a default boolean
 * resource, a parameter key and its values key, and the literals "on" and "off". Its default is
 * the off value, so the logging starts disabled until the value is changed.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;

public class LogAfSetting extends FeatureSetting {
    private static final String PARAM_DEBUG_LOG_AF        = "dbg-log-af";
    private static final String PARAM_DEBUG_LOG_AF_VALUES = "dbg-log-af-values";

    public LogAfSetting() {
        super(AppSettings.SETTING.DBG_LOG_AF);
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_debug_log_af_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return R.bool.pref_camera_feature_debug_log_af_support_default;
    }

    @Override
    protected String getParamKey() {
        return PARAM_DEBUG_LOG_AF;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_DEBUG_LOG_AF_VALUES;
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
