/*
 * Computes a bit mask of detectors at the camera's initial setup and answers per-detector queries
 * against it. Only the back camera gets any bits. Each bit also depends on an app feature flag,
 * and bit 2 further requires that the country ISO code from CountryDetector is not in a fixed
 * list.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This setting is only written and read. It is never set by the user.
 * It is useful for telling on which Always Aware detectors can be enabled.
 */
public class AlwaysAwareSupported extends Setting<Integer> {

    /**
     * Country codes for which bit 2 is withheld. The list is wrapped unmodifiable, so it cannot
     * change after class initialisation.
     */
    private static final List<String> MITAVIK_DISABLED_COUNTRIES;
    static {
        List<String> list = new ArrayList<>();
        list.add("cn");
        list.add("hk");
        list.add("mo");
        list.add("tw");
        MITAVIK_DISABLED_COUNTRIES = Collections.unmodifiableList(list);
    }

    public AlwaysAwareSupported() {
        super(AppSettings.SETTING.ALWAYS_AWARE_SUPPORTED);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int mode) {
                setValue(getDetectorList());
            }
        });
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }

    public boolean isSupported(int detector) {
        // This is true only when every bit of detector is set. For a mask of 3, isSupported(2) is
        // true, while a mask of 1 gives false for 2; a detector of 0 always passes.
        return (getValue() & detector) == detector;
    }

    private int getDetectorList() {
        int bits = (int) getDefaultValue();
        CameraApp camera = CameraApp.getInstance();
        if (camera.getSettings().getCameraIdSetting().getValue() !=
                CameraApp.getInstance().getBackCameraId()) {
            return bits;
        }
        if (camera.getAppFeatures().supports(AppFeatures.Feature.ALWAYS_AWARE_BARCODE_QR)) {
            // barcode / QR detector bit
            bits |= 1;
        }
        if (camera.getAppFeatures().supports(AppFeatures.Feature.ALWAYS_AWARE_BCR)
                && countrySupportsMITAVIK()) {
            // business card recognition detector bit
            bits |= 2;
        }
        return bits;
    }

    private boolean countrySupportsMITAVIK() {
        String countryIso = CountryDetector.getCountryIso(CameraApp.getInstance());
        return !MITAVIK_DISABLED_COUNTRIES.contains(countryIso);
    }

}
