/*
 * Controls the auto, manual or off face beauty mode and ties it to HDR. On each camera read it
 * offers the three values only when the camera's beauty value list contains both auto and manual.
 * It loads the persisted choice only in photo mode on the front camera without burst, and forces
 * off otherwise. Values reach the camera only on the front camera, and a UI change there can move
 * HDR from on to auto or off. The default is auto for a short list of country codes and off
 * elsewhere.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;
import android.text.TextUtils;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The face beauty setting of camera app.
 *
 */
public class FaceBeautySetting extends Setting<String> {

    public static final String BEAUTY_MANUAL = "manual";

    /**
     * Fixed order of auto, manual, off. It serves as the allowed values and also as the supported
     * values when the camera offers both auto and manual.
     */
    private static final List<String> sBeautyList;
    /**
     * Compared exactly against the code CountryDetector returns, so "cn" gives a default of auto
     * and any code not listed gives off.
     */
    private static final List<String> DEFAULT_AUTO_COUNTRIES;

    static {
        List<String> beauty = new ArrayList<String>();
        beauty.add("auto");
        beauty.add(BEAUTY_MANUAL);
        beauty.add("off");
        sBeautyList = Collections.unmodifiableList(beauty);

        List<String> autoCountries = new ArrayList<String>();
        autoCountries.add("cn");
        autoCountries.add("hk");
        autoCountries.add("mo");
        autoCountries.add("tw");
        DEFAULT_AUTO_COUNTRIES = Collections.unmodifiableList(autoCountries);
    }

    private static final String PARAM_KEY = "mot-beauty";
    /**
     * The same key that FaceBeautyLevelSetting reads for its supported levels.
     */
    private static final String PARAM_VALUES = "mot-beauty-values";

    public FaceBeautySetting() {
        super(AppSettings.SETTING.FACE_BEAUTY);

        setPersistBehavior(new PersistStringBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                List<String> supportedValues = parseParameters(params, PARAM_VALUES);
                if (supportedValues.contains("auto")
                        && supportedValues.contains(BEAUTY_MANUAL)) {
                    setSupportedValues(sBeautyList);
                } else {
                    // If either auto or manual is missing from the camera's list, the supported
                    // values are set to null.
                    setSupportedValues(null);
                }

                // Outside photo mode, on the rear camera, or with burst on, the value becomes off
                // whatever was persisted.
                if (supportFaceBeauty()) {
                    setValueWithoutBehavior(getPersistBehavior().getPersistedValue());
                } else {
                    setValueWithoutBehavior("off");
                }
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                CameraIdSetting cameraIdSetting = CameraApp.getInstance().getSettings().getCameraIdSetting();
                // Rear camera sessions never receive the beauty parameter, and a null value is
                // skipped.
                if (cameraIdSetting.isFrontCamera() && getValue() != null) {
                    params.set(PARAM_KEY, getValue());
                }
            }
        });

        setUiInteractionBehavior(new UiInteractionBehavior<String>() {
            @Override
            public void performWrite(ISetting<String> setting, String value) {
                AppSettings settings = CameraApp.getInstance().getSettings();
                CameraIdSetting cameraIdSetting = settings.getCameraIdSetting();

                // HDR is adjusted only for UI changes made on the front camera.
                if (cameraIdSetting.isFrontCamera()) {
                    setHdrPerBeauty(settings);
                }
            }
        });

        setAllowedValues(sBeautyList);
        // icon indices
        setDefaultIcon(148);
        addValueToResourceEntry("auto", R.string.setting_topbar_face_beauty_auto);
        addValueToResourceEntry(BEAUTY_MANUAL, R.string.setting_face_beauty_manual);
        addValueToResourceEntry("off", R.string.setting_off);
        addValueToIconEntry("auto", 144);
        addValueToIconEntry(BEAUTY_MANUAL, 146);
        addValueToIconEntry("off", 148);
        addValueToSelectedIconEntry("auto", 145);
        addValueToSelectedIconEntry(BEAUTY_MANUAL, 147);
        addValueToSelectedIconEntry("off", 149);
    }

    /**
     * Acts only when HDR is "on" and beauty is auto or manual. HDR then moves to auto if its
     * allowed values include it, else to off, else it stays on. With beauty off, HDR is left
     * alone.
     */
    private void setHdrPerBeauty(AppSettings settings) {
        HdrSetting hdrSetting = settings.getHdrSetting();
        if (!"on".equals(hdrSetting.getValue())) {
            // Do not need to force change HDR state
            return;
        }

        if ("auto".equals(getValue()) || BEAUTY_MANUAL.equals(getValue())) {
            List<String> allowedValues = hdrSetting.getAllowedSupportedValues();

            if (allowedValues.contains("auto")) {
                hdrSetting.setValue("auto");
            } else if (allowedValues.contains("off")) {
                hdrSetting.setValue("off");
            }
        }
    }

    @Override
    public String getDefaultValue() {
        if (shouldDefaultAuto()) {
            return "auto";
        } else {
            return "off";
        }
    }

    /**
     * Evaluated on every getDefaultValue call, so the default follows the current country
     * detection.
     */
    private boolean shouldDefaultAuto() {
        String currentCountry = CountryDetector.getCountryIso(CameraApp.getInstance());
        return DEFAULT_AUTO_COUNTRIES.contains(currentCountry);
    }

    private boolean supportFaceBeauty() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        final boolean isPhoto = settings.getModeSetting().isPhotoMode();
        final boolean isFrontCamera = settings.getCameraIdSetting().isFrontCamera();
        final boolean isBurstCapture = TextUtils.equals("on",
                settings.getBurstStatusSetting().getValue());

        // All three conditions must hold. For example, the front camera in photo mode with burst
        // "on" gives false.
        return isPhoto && isFrontCamera && !isBurstCapture;
    }
}
