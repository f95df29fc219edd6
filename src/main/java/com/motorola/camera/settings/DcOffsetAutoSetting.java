/*
 * Exposes the auto DC offset camera parameter as an on/off feature setting. The inherited camera
 * behavior reads and writes that parameter and its list of supported values, and the value
 * defaults to off.
 */
package com.motorola.camera.settings;

import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;

/**
 * The dc offset auto setting of camera app.
 *
 */
public class DcOffsetAutoSetting extends FeatureSetting {

    private static final String PARAM_VALUES = "auto-dc-offset-mode-values";
    private static final String PARAM_NAME = "auto-dc-offset-mode";

    public DcOffsetAutoSetting() {
        super(AppSettings.SETTING.DC_OFFSET_AUTO);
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
        return "on";
    }

    @Override
    public String getOffValue() {
        return "off";
    }

    @Override
    public String getDefaultValue() {
        return getOffValue();
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_dc_offset_auto_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
    }

    @Override
    public boolean getFeatureValue() {
        // Unlike the base class, the second argument passed to FeatureConfig is whether the
        // current value equals "on", not getFeatureDefaultRes(). The 0 returned above is therefore
        // not used here.
        return FeatureConfig.getBoolean(getFeatureRes(), getOnValue().equals(getValue()));
    }
}
