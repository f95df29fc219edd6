/*
 * Same shape as the still TNR setting but bound to the "video-tnr-mode" keys and the video TNR
 * feature resource; it only supplies keys, resource ids and the "on"/"off" strings to
 * FeatureSetting, defaulting to off.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;

public class QcVideoTnrSetting extends FeatureSetting {
    private static final String PARAM_KEY = "video-tnr-mode";
    private static final String PARAM_VALUES = "video-tnr-mode-values";

    public QcVideoTnrSetting() {
        super(AppSettings.SETTING.QC_VIDEO_TNR);
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_qc_video_tnr_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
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
        // Same string as getOffValue.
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
