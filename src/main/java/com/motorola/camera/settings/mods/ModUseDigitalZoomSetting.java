/*
 * Maps a boolean mod setting onto the camera's zoom-limit parameter: true selects the full zoom
 * maximum, false the optical maximum. Initial setup caches both maxima from the camera parameters
 * and offers true and false only when both read as integers. Reads compare the current limit to
 * the cached full maximum, and writes skip cameras that have no limit key. The persisted key is
 * suffixed with the attached mod's model name, so each model keeps its own choice.
 */
package com.motorola.camera.settings.mods;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Controls setting for zooming while mods attached:
 * ModUseDigitalZoomSetting.false use optical zoom range only
 * ModUseDigitalZoomSetting.true  use full digital zoom range
 */
public class ModUseDigitalZoomSetting extends Setting<Boolean> {

    private static final String PARAM_ZOOM_LIMIT_KEY       = "mot-mod-zoom-limit";
    private static final String PARAM_ZOOM_MAX_KEY         = "mot-mod-zoom-max";
    private static final String PARAM_OPTICAL_ZOOM_MAX_KEY = "mot-mod-optical-zoom-max";

    /**
     * Filled in by performInitialSetup and used by performRead and performWrite; both stay 0 until
     * setup has run.
     */
    private int mZoomMax;
    private int mOpticalMax;

    public ModUseDigitalZoomSetting() {
        super(AppSettings.SETTING.MOD_USE_DIGITAL_ZOOM);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
                try {
                    mZoomMax      = parameters.getInt(PARAM_ZOOM_MAX_KEY);
                    mOpticalMax   = parameters.getInt(PARAM_OPTICAL_ZOOM_MAX_KEY);

                    setAllowedValues(sBooleanArray);
                    setSupportedValues(sBooleanArray);
                } catch (NumberFormatException e) {
                    setAllowedValues(null);
                    setSupportedValues(null);
                }
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                try {
                    int zoomLimit = parameters.getInt(PARAM_ZOOM_LIMIT_KEY);
                    // With a full maximum of 60 and an optical maximum of 10, a limit of 60 reads
                    // true and a limit of 10 reads false; any other limit also reads false.
                    setValueWithoutBehavior(zoomLimit == mZoomMax);
                } catch (NumberFormatException e) {
                    // A missing or non-integer limit falls back to the default of false.
                    setValueWithoutBehavior(getDefaultValue());
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // Cameras without the limit key are left unchanged instead of being given a new
                // key.
                if (parameters.get(PARAM_ZOOM_LIMIT_KEY) == null) {
                    return;
                }
                parameters.set(PARAM_ZOOM_LIMIT_KEY,
                        (getValue()) ? mZoomMax : mOpticalMax);
            }
        });

        setPersistBehavior(new PersistBooleanBehavior() {
            @Override
            public String getKey(ISetting<Boolean> setting) {
                // add model name to key
                String model = (String) CameraApp.getInstance().getSettings()
                        .get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
                // With a model name the key becomes the base key plus a dot and that name; with no
                // model name the base key is used alone.
                return super.getKey(setting) + ((model != null) ? "." + model : "");
            }
        });
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }

}
