package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.Collections;
import java.util.List;

/**
 * Flash software setting.
 * <p>
 * Offers auto, on and off only for the front camera while the Moto software
 * flash setting is enabled; otherwise only off.
 * <p>
 * {@link FlashSetting} decides whether this setting or {@link FlashHwSetting}
 * is in use.
 */
public class FlashSwSetting extends Setting<String> {

    /**
     * Constructor
     */
    public FlashSwSetting() {
        super(AppSettings.SETTING.FLASH_SW);
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters param, int cameraId) {
                CameraApp app = CameraApp.getInstance();
                // The front camera with the Moto software flash setting on gets auto, on and off.
                // Every other case gets off only.
                List<String> sAutoOffArrayForFrontMosSwiOn = sAutoOnOffArray;
                List<String> sOffArray = Collections.singletonList(Camera.Parameters.FLASH_MODE_OFF);

                // Supported values are recomputed on every camera read, so a change to the
                // software flash setting takes effect at the next read.
                setSupportedValues(app.getFrontCameraId() == cameraId
                        && app.getSettings().getMotSwFlashSetting().getValue()
                        ? sAutoOffArrayForFrontMosSwiOn
                        : sOffArray);

            }
        });
        /*
         * The performRead() method determines what this setting actually
         * supports, and ultimately FlashSetting will hide this from other
         * parts of the app.
         */
        setAllowedValues(sAutoOnOffArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultValue() {
        // The default is auto even when only off is supported. FlashSetting.propagateValue falls
        // back to off for values this setting doesn't support.
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

}
