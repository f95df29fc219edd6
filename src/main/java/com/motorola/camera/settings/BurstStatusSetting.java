/*
 * Supplies FeatureSetting with the burst-status parameter keys and the on/off strings for that
 * parameter, defaulting to off. Both feature resource ids are 0, and the feature value is fixed at
 * false.
 */
package com.motorola.camera.settings;

public class BurstStatusSetting extends FeatureSetting {
    private static final String PARAM_NAME = "burst-status";
    private static final String PARAM_VALUES = "burst-status-values";

    /**
     * Constructor for feature setting.
     */
    public BurstStatusSetting() {
        super(AppSettings.SETTING.BURST_STATUS);
    }

    @Override
    public String getDefaultValue() {
        return "off";
    }

    @Override
    protected int getFeatureDefaultRes() {
        return 0;
    }

    @Override
    protected int getFeatureRes() {
        return 0;
    }

    @Override
    public boolean getFeatureValue() {
        // Always false, independent of the device or the parameters.
        return false;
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
    protected String getParamKey() {
        return PARAM_NAME;
    }

    @Override
    protected String getParamValuesKey() {
        return PARAM_VALUES;
    }

}
