package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Flash hardware setting.
 * <p>
 * Holds the flash mode of the camera parameters and the flash modes the
 * hardware supports.
 * <p>
 * {@link FlashSetting} decides whether this setting or {@link FlashSwSetting}
 * is in use.
 */
public class FlashHwSetting extends Setting<String> {

    /**
     * Replaces the hardware list when torch is supported. The order auto, on, torch, off is the
     * order in which values are offered.
     */
    public static final List<String> sTorchAutoOnOff = Arrays.asList(Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_TORCH,
            Camera.Parameters.FLASH_MODE_OFF);

    /**
     * Constructor
     */
    public FlashHwSetting() {
        super(AppSettings.SETTING.FLASH_HW);
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters param, int cameraId) {

                // Take the current flash mode from the parameters
                setValuePriv(param.getFlashMode());

                // Supported values are rebuilt on every read from what the hardware reports.
                readSupportedValues(param.getSupportedFlashModes());
            }

            @Override
            protected void performWrite(Camera.Parameters param, int cameraId) {
                // With no value yet, the camera's current flash mode is left as it is rather than
                // cleared.
                if (getValue() == null) {
                    return;
                }
                param.setFlashMode(getValue());
            }
        });
        /*
         * The camera could actually support more than this, so the
         * readSupportedValues() method will determine what this setting
         * actually supports, and ultimately FlashSetting will hide this from
         * other parts of the app.
         */
        setAllowedValues(sAutoOnOffArray);
    }

    /**
     * Sets the supported values from the flash modes reported by the
     * hardware, ordered as auto, on, (torch,) off.
     *
     * @param supportedValues supported values from hardware
     */
    private void readSupportedValues(List<String> supportedValues) {
        // A null hardware list is passed on as null supported values.
        if (supportedValues != null) {
            boolean supportsTorch = supportedValues.contains(Camera.Parameters.FLASH_MODE_TORCH);

            // For example, hardware [off, auto, on, torch, red-eye] becomes [auto, on, torch,
            // off], and modes outside that list are dropped.
            if (supportedValues.containsAll(Setting.sAutoOffArray)) {
                if (supportsTorch) {
                    supportedValues = sTorchAutoOnOff;
                } else {
                    supportedValues = Setting.sAutoOnOffArray;
                }
            } else {
                // Without every value of sAutoOffArray, the hardware list itself is sorted in
                // place by sOnOffAutoComparator.
                Collections.sort(supportedValues, Setting.sOnOffAutoComparator);
            }
        }
        setSupportedValues(supportedValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultValue() {
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

}
