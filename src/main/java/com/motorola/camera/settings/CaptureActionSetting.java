/*
 * Holds the string setting for which user action takes a picture, with two choices normally and a
 * third, camera-button-only, when two mod settings both read true. The supported and allowed lists
 * start at the two-value list and are swapped during the camera behavior's initial setup, based on
 * the check in supportsCameraKey. The default comes from a string resource chosen by the same
 * check. The persisted key gets the mod model name appended, so each model keeps its own choice.
 */
package com.motorola.camera.settings;

import android.content.res.Resources;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls which action triggers a capture, e.g. tapping anywhere,
 * the shutter button, etc.
 */
public class CaptureActionSetting extends Setting<String> {

    public static final String TAP_ANYWHERE_VALUE = "tap_anywhere";
    public static final String SHUTTER_BUTTON_VALUE = "shutter_button";
    public static final String CAMERA_BUTTON_ONLY_VALUE = "camera_button_only";

    /**
     * Unmodifiable lists built once in the static block; the mod list is the normal list plus
     * CAMERA_BUTTON_ONLY_VALUE, in the same order.
     */
    protected static final List<String> sSupportedList;
    protected static final List<String> sModSupportedList;
    static {
        List<String> supported = new ArrayList<String>();
        supported.add(TAP_ANYWHERE_VALUE);
        supported.add(SHUTTER_BUTTON_VALUE);
        sSupportedList = Collections.unmodifiableList(supported);

        List<String> supportedMod = new ArrayList<String>();
        supportedMod.add(TAP_ANYWHERE_VALUE);
        supportedMod.add(SHUTTER_BUTTON_VALUE);
        supportedMod.add(CAMERA_BUTTON_ONLY_VALUE);
        sModSupportedList = Collections.unmodifiableList(supportedMod);
    }


    public CaptureActionSetting() {
        super(AppSettings.SETTING.CAPTURE_ACTION);
        // Start with the two-value list; performInitialSetup may widen it once camera parameters
        // are set up.
        setAllowedValues(sSupportedList);
        setSupportedValues(sSupportedList);

        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performInitialSetup(Camera.Parameters params, int id) {
                // Both lists are set in each branch, so a later setup can also narrow them back
                // when the check turns false.
                if (supportsCameraKey()) {
                    setSupportedValues(sModSupportedList);
                    setAllowedValues(sModSupportedList);
                } else {
                    setAllowedValues(sSupportedList);
                    setSupportedValues(sSupportedList);
                }
            }
        });

        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public String getKey(ISetting<String> setting) {
                // The key is suffixed with the mod model name when one is known
                String model = (String) CameraApp.getInstance().getSettings().get(
                        AppSettings.SETTING.MOD_MODEL_NAME).getValue();

                // With no model name the key is the base key; otherwise it is the base key plus
                // "." plus the model, so each model stores a separate value.
                return model == null ? super.getKey(setting) :
                    super.getKey(setting) + "." + model;
            }
        });
    }

    @Override
    public String getDefaultValue() {
        // The default follows the same check as the value lists, so it is chosen from the list
        // that is in effect.
        if (supportsCameraKey()){
            return CameraApp.getInstance().getResources()
                    .getString(R.string.pref_camera_capture_action_default_mod);
        } else {
            return CameraApp.getInstance().getResources()
                    .getString(R.string.pref_camera_capture_action_default);
        }
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<String> summary = new ArrayList<String>();
        Resources r = CameraApp.getInstance().getResources();
        // Only allowed and supported values get a label, in their order; a value matching none of
        // the three constants is skipped, so the summary can be shorter than the value list.
        for (String value: getAllowedSupportedValues()) {
            if (value.equals(TAP_ANYWHERE_VALUE)) {
                summary.add(r.getString(R.string.main_setting_sub_item_tap_anywhere));
            } else if (value.equals(SHUTTER_BUTTON_VALUE)) {
                summary.add(r.getString(R.string.main_setting_sub_item_shutter_button));
            } else if (value.equals(CAMERA_BUTTON_ONLY_VALUE)) {
                summary.add(r.getString(R.string.main_setting_sub_item_mod_camera_button_only));
            }
        }

        return summary;
    }

    public boolean isTapAnywhere() {
        return TAP_ANYWHERE_VALUE.equals(getValue());
    }

    public boolean isCameraButtonOnly() {
        return CAMERA_BUTTON_ONLY_VALUE.equals(getValue());
    }

    private boolean supportsCameraKey() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        // With no settings object yet, there is no camera key support.
        if (settings != null) {
            // both conditions must be true at the same time
            boolean modMod = Boolean.valueOf((String) settings.get(AppSettings.SETTING.MOD_MOD_CAMERA)
                    .getValue());

            // Boolean.valueOf accepts "true" in any case and gives false for null, while this
            // check needs exactly "true".
            boolean capCamKey = "true".equals((String) settings.get(AppSettings.SETTING.MOD_CAP_CAMERA_KEY)
                    .getValue());

            // True only when both flags are true.
            return modMod ? capCamKey : false;
        }

        return false;
    }

}
