package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;

import java.util.List;

/**
 * SettingSwitchPreference customizes the SwitchPreference type to track a camera setting.
 */
public class SettingSwitchPreference extends SwitchPreference {

    /**
     * Null when the XML gives no setting name; the switch then never reads or writes a shared
     * setting.
     */
    private AppSettings.SETTING mSetting;
    private String mDefaultValue;
    private String mOnValue;
    private String mOffValue;

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SettingSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseCustomAttributes(context, attrs);
    }

    public SettingSwitchPreference(Context context, AttributeSet attrs) {
        // Falls back to the framework switch preference style so theme styling still applies.
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SettingSwitchPreference(Context context) {
        this(context, null);
    }

    /**
     * Retrieves the associated camera setting. Not all camera settings have a switch associated
     * with them, so a setting may be null.
     * @return The setting associated with this switch, or null if no such setting exists
     */
    public AppSettings.SETTING getSetting() {
        return mSetting;
    }

    /**
     * Sets the initial value of the switch from the setting. Also provides enabling if required.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue and defaultValue are ignored. The switch starts checked only when the
        // shared value equals mOnValue, and is enabled only if mOnValue is a supported value.
        boolean mDefaultSwitchValue = false;
        if (mSetting != null) {
            ISetting sharedSetting = CameraApp.getInstance().getSettings().get(mSetting);
            setEnabled(sharedSetting.getSupportedValues().contains(mOnValue));

            if ((mOnValue != null) && mOnValue.equals(sharedSetting.getValue())) {
                mDefaultSwitchValue = true;
            }
        }
        // Passing false makes the framework apply mDefaultSwitchValue instead of any stored
        // preference state.
        super.onSetInitialValue(false, mDefaultSwitchValue);
    }

    /**
     * Sets the underlying setting with the appropriate value.
     */
    @Override
    public void setChecked(boolean checked) {
        if (mSetting != null) {
            // Writes only on a real state change. The on or off value is pushed only if supported,
            // but super still updates the switch either way.
            if (isChecked() != checked) {
                ISetting sharedSetting = CameraApp.getInstance().getSettings().get(mSetting);
                List<?> supportedValues =
                        sharedSetting.getSupportedValues();

                String valueToSet = (checked) ? mOnValue : mOffValue;
                if (supportedValues.contains(valueToSet)) {
                    sharedSetting.setValueFromUI(valueToSet);
                }
            }
        }
        super.setChecked(checked);
    }

    /**
     * Outputs information about this menu option
     */
    @Override
    public String toString() {
        return getKey() + ":" + isChecked() +
                " SETTING:" + mSetting +
                " settingDefaultValue:" + mDefaultValue +
                " settingOnValue:" + mOnValue +
                " settingOffValue:" + mOffValue;
    }

    /**
     * Performs loading of the setting, onSetInitialValue is protected, so invoke it through
     * this method.
     */
    public void loadSetting() {
        // Lets callers re-read the shared setting, e.g. after it changed elsewhere.
        onSetInitialValue(false, false);
    }

    /**
     * Parses custom attributes for the preference option. This includes the name of the setting
     * to track, which may or may not be present.
     */
    private void parseCustomAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.CameraSwitchPreference, 0, 0);

            String settingName = a.getString(0);

            // Find the associated setting, if any.
            if (settingName != null) {
                mSetting = AppSettings.SETTING.getSetting(settingName);
            }

            // Attribute indices as read here: 0 setting name, 1 default value, 2 off value, 3 on
            // value.
            mOnValue = a.getString(3);
            mOffValue = a.getString(2);
            mDefaultValue = a.getString(1);

            a.recycle();
        }
    }
}
