/*
 * Connects white balance to three things: the saved preference through PersistStringBehavior, the
 * camera parameters through CameraParamBehavior, and the pro wheel media table. The camera's
 * reported list becomes the supported values. The fixed five-value list is the allowed values. The
 * media map gives each allowed value its wheel images. A read copies the camera's current mode in,
 * a write sends the value out, and a mode change may reset the value to auto under the rule in
 * onPostModeChange.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device white balance, written to the "whitebalance" camera parameter.
 */
public class WhiteBalanceSetting extends Setting<String> {

    /**
     * Fixed order of the wheel: auto, then from warm to cold light.
     */
    private static final List<String> sAllowedList;
    static {
        // Built in a mutable list and then wrapped, so later code only ever sees the read-only
        // view.
        List<String> list = new ArrayList<String>();
        list.add(Camera.Parameters.WHITE_BALANCE_AUTO);
        list.add(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
        list.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        list.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        list.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
        sAllowedList = Collections.unmodifiableList(list);
    }

    /**
     * Wheel mark, flag and side bar icon (texture atlas index) for each allowed value.
     */
    private static final Map<String, SettingMedia> sMedia = new HashMap<String, SettingMedia>();
    static {
        // Keys match sAllowedList one for one. A value added to that list needs an entry here too,
        // or getSettingMedia returns null for it.
        sMedia.put(Camera.Parameters.WHITE_BALANCE_AUTO, new SettingMedia(
                R.drawable.camera_prosetting__auto_floag,
                R.drawable.camera_pro_setting_flag_auto, 176));
        sMedia.put(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, new SettingMedia(
                R.drawable.camera_setting_big_wheel_incandescent,
                R.drawable.camera_prosetting_wb_incandescent, 178));
        sMedia.put(Camera.Parameters.WHITE_BALANCE_FLUORESCENT, new SettingMedia(
                R.drawable.camera_setting_big_wheel_fluorescent,
                R.drawable.camera_prosetting_wb_fluorescent, 179));
        sMedia.put(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, new SettingMedia(
                R.drawable.camera_setting_big_wheel_daylight,
                R.drawable.camera_prosetting_wb_daylight, 180));
        sMedia.put(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, new SettingMedia(
                R.drawable.camera_setting_big_wheel_cloudy,
                R.drawable.camera_prosetting_wb_cloudy, 177));
    }

    public WhiteBalanceSetting() {
        super(AppSettings.SETTING.WHITE_BALANCE);

        // Allowed values are fixed here, before any camera is read; supported values come later
        // from the camera.
        setAllowedValues(sAllowedList);
        setPersistBehavior(new PersistStringBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
                // Null when the camera reports no list, which leaves no supported values.
                setSupportedValues(parameters.getSupportedWhiteBalance());
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // Null when the camera does not report the parameter.
                setValueWithoutBehavior(parameters.getWhiteBalance());
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // A null value is never written, so the camera keeps its own white balance.
                if (getValue() != null) {
                    parameters.setWhiteBalance(getValue());
                }
            }
        });
    }

    /**
     * The images and icon for a white balance value, or null for a value that is not allowed.
     */
    public static SettingMedia getSettingMedia(String whiteBalance) {
        // A plain HashMap lookup, so a value the camera supports but the wheel does not list also
        // gives null.
        return sMedia.get(whiteBalance);
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int camId) {
        // As for ISO: keep the current value when entering mode 4 without a previous mode,
        // otherwise reset to auto if the camera supports it.
        if (4 != newMode || oldMode != -1) {
            // Example: newMode 4 with oldMode -1 skips this block, and the value stays. newMode 4
            // with oldMode 2, or any other newMode, resets to auto when auto is in the supported
            // list.
            if (getSupportedValues().contains(getDefaultValue())) {
                setValue(getDefaultValue());
            }
        }
    }

    @Override
    public String getDefaultValue() {
        return Camera.Parameters.WHITE_BALANCE_AUTO;
    }
}
