/*
 * Describes an on/off preview histogram feature that is sent as a camera parameter string. The
 * overrides give the parameter key, the key for its supported values, the on and off strings, and
 * the resources for feature support and its default. The value persists as a string and defaults
 * to off, and every change asks for a parameter write plus a preview restart.
 */
package com.motorola.camera.settings;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class PreviewHistSetting extends FeatureSetting {

    public static final String PARAM_PREVIEW_HIST_ON_VALUE = "preview-hist-on";
    public static final String PARAM_PREVIEW_HIST_OFF_VALUE = "preview-hist-off";

    private final static String PARAM_NAME = "preview-hist";
    private final static String PARAM_VALUES = "preview-hist-values";

    public PreviewHistSetting() {
        super(AppSettings.SETTING.PREVIEW_HIST);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        return ISetting.UpdateType.PARAM_AND_RESTART;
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
        return PARAM_PREVIEW_HIST_ON_VALUE;
    }

    @Override
    public String getOffValue() {
        return PARAM_PREVIEW_HIST_OFF_VALUE;
    }

    @Override
    protected int getFeatureRes() {
        return R.string.feature_preview_hist_support;
    }

    @Override
    protected int getFeatureDefaultRes() {
        return R.bool.pref_camera_feature_preview_hist_support_default;
    }

    @Override
    public String getDefaultValue() {
        return PARAM_PREVIEW_HIST_OFF_VALUE;
    }
}
