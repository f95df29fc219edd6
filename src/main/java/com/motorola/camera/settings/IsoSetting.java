/*
 * Exposes ISO as a string setting tied to the camera's iso parameter. The supported list comes
 * from the iso-values parameter during initial setup, the current value is read straight from iso,
 * and a non-null value is written back on each write. The allowed list is fixed to auto plus
 * ISO100 through ISO3200, values are persisted as strings, and every change needs only a parameter
 * update.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IsoSetting extends Setting<String> {
    /** Parameter key for the ISO setting */
    private static final String PARAM_KEY = "iso";
    /** Parameter values */
    private static final String PARAM_VALUES = "iso-values";

    public static final String EMPTY = "";
    public static final String PREFIX = "ISO";
    public static final String ISO_AUTO = "auto";
    public static final String ISO_100 = PREFIX + "100";
    public static final String ISO_200 = PREFIX + "200";
    public static final String ISO_400 = PREFIX + "400";
    public static final String ISO_800 = PREFIX + "800";
    public static final String ISO_1600 = PREFIX + "1600";
    public static final String ISO_3200 = PREFIX + "3200";

    /**
     * Built once in the static block and wrapped unmodifiable, so callers cannot change the shared
     * list.
     */
    private static final List<String> mAllowedList;

    static {
        List<String> list = new ArrayList<String>();
        list.add(ISO_AUTO);
        list.add(ISO_100);
        list.add(ISO_200);
        list.add(ISO_400);
        list.add(ISO_800);
        list.add(ISO_1600);
        list.add(ISO_3200);

        mAllowedList = Collections.unmodifiableList(list);
    }

    public IsoSetting() {
        super(AppSettings.SETTING.ISO);

        setAllowedValues(mAllowedList);
        setPersistBehavior(new PersistStringBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
                // Supported values are taken only at initial setup; later reads refresh just the
                // value.
                setSupportedValues(parseParameters(parameters, PARAM_VALUES));
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // Takes the raw parameter string, which is null when the camera has no iso key.
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // A null value leaves the parameter unchanged instead of clearing it.
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });
        setSettingDialogTitle(R.string.setting_iso_dialog_title);
        addValueToResourceEntry(ISO_AUTO, R.string.pro_side_bar_auto);
        addValueToResourceEntry(ISO_100, R.string.setting_ISO_100);
        addValueToResourceEntry(ISO_200, R.string.setting_ISO_200);
        addValueToResourceEntry(ISO_400, R.string.setting_ISO_400);
        addValueToResourceEntry(ISO_800, R.string.setting_ISO_800);
        addValueToResourceEntry(ISO_1600, R.string.setting_ISO_1600);
        addValueToResourceEntry(ISO_3200, R.string.setting_ISO_3200);

        setDefaultIcon(51);
    }

    @Override
    public UpdateType getUpdateType() {
        return UpdateType.PARAM;
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int camId) {
        // Keep the current value when entering mode 4 without a previous mode,
        // otherwise reset to the default value
        if ((4 != newMode ||
                oldMode != -1)) {
            // The reset happens only if auto is supported; otherwise the current value is kept.
            if (getSupportedValues().contains(getDefaultValue())) {
                setValue(getDefaultValue());
            }
        }
    }

    /**
     * Strips the ISO prefix and parses the rest: ISO800 gives 800, null gives -1, and auto throws
     * NumberFormatException because no number remains.
     */
    public static int convertToInt(String value) throws NumberFormatException {
        if (value == null) return -1;

        return Integer.valueOf(value.replace(PREFIX, EMPTY));
    }

    @Override
    public String getDefaultValue() {
        return ISO_AUTO;
    }
}
