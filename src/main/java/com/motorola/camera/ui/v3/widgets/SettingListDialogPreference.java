package com.motorola.camera.ui.v3.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;

import java.util.List;

/**
 * Generates a list dialog in the Settings menu.
 */
public class SettingListDialogPreference extends ListPreference {

    /**
     * Null when the XML gives no setting name; the shared setting is then not consulted when the
     * dialog or view is built.
     */
    private AppSettings.SETTING mSetting;

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public SettingListDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseCustomAttributes(context, attrs);
    }

    /**
     * Prepares the actual dialog in preparation for showing. This is to reset the data in case
     * the underlying adapter changes the supported values.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (mSetting != null) {
            ISetting sharedSetting = CameraApp.getInstance().getSettings().get(mSetting);
            List<?> supportedValues = sharedSetting.getSupportedValues();
            int length = supportedValues.size();

            if (length > 0) {
                String[] mSupportedValues = new String[length];

                for (int i = 0; i < length; i++) {
                    mSupportedValues[i] = supportedValues.get(i).toString();
                }
                setEntries(mSupportedValues);
                setEntryValues(mSupportedValues);

                // Update the dialog box with the shared camera setting value
                setValue(sharedSetting.getValue().toString());
                setSummary(sharedSetting.getValue().toString());
            }
        }
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The summary shows the shared value, and the row is disabled when the list of supported
        // values is null or empty.
        if (mSetting != null) {
            ISetting sharedSetting = CameraApp.getInstance().getSettings().get(mSetting);
            List<?> supportedValues = sharedSetting.getSupportedValues();
            // Update the summary with the shared camera setting value
            Object value = sharedSetting.getValue();
            if (value != null) {
                setSummary(value.toString());
            }
            setEnabled((supportedValues != null) && (supportedValues.size() > 0));
        }
        return super.onCreateView(parent);
    }

    /**
     * Handles the dialog closing, in particular, when an entry is actually selected in the list.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Runs on cancel too; getValue() then returns the unchanged value, which is still pushed
        // to the shared setting.
        super.onDialogClosed(positiveResult);

        String new_value = getValue();
        if (mSetting != null) {
            ISetting sharedSetting = CameraApp.getInstance().getSettings().get(mSetting);
            sharedSetting.getSupportedValues().contains(new_value);
            sharedSetting.setValueFromUI(new_value);
        }
        setSummary(new_value);
    }

    /**
     * Parses custom attributes for the preference option. This includes the name of the setting
     * to track.
     */
    private void parseCustomAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Load the custom attributes.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SettingListDialogPreference, 0, 0);
            if (a == null) {
                return;
            }

            // Retrieve the preference name and determine if there is an associated setting.
            String settingName = a.getString(0);
            if (settingName != null) {
                mSetting = AppSettings.SETTING.getSetting(settingName);
            }

            // The array is returned to the framework here and must not be read afterwards.
            a.recycle();
        }
    }
}
