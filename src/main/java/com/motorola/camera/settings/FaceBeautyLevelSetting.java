/*
 * Holds the face beauty level as one of the strings "1" to "7", defaulting to "4". The camera
 * behavior takes the supported values from the beauty values parameter list and writes a non-null
 * level to the beauty level parameter. It reads the level from persisted storage rather than from
 * the camera. Max and min are fixed at "7" and "1" instead of coming from the camera, and they are
 * strings, so callers compare them as text unless they parse them.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The face beauty level setting of camera app.
 *
 */
public class FaceBeautyLevelSetting extends Setting<String> {

    public static final String BEAUTY_LEVEL1 = "1";
    public static final String BEAUTY_LEVEL2 = "2";
    public static final String BEAUTY_LEVEL3 = "3";
    public static final String BEAUTY_LEVEL4 = "4";
    public static final String BEAUTY_LEVEL5 = "5";
    public static final String BEAUTY_LEVEL6 = "6";
    public static final String BEAUTY_LEVEL7 = "7";

    private static final List<String> sBeautyLevelList;

    static {
        List<String> beautyLevel = new ArrayList<String>();
        beautyLevel.add(BEAUTY_LEVEL1);
        beautyLevel.add(BEAUTY_LEVEL2);
        beautyLevel.add(BEAUTY_LEVEL3);
        beautyLevel.add(BEAUTY_LEVEL4);
        beautyLevel.add(BEAUTY_LEVEL5);
        beautyLevel.add(BEAUTY_LEVEL6);
        beautyLevel.add(BEAUTY_LEVEL7);
        sBeautyLevelList = Collections.unmodifiableList(beautyLevel);
    }

    private static final String MOT_BEAUTY_LEVEL_PARAM_KEY = "mot-beauty-level";
    /**
     * The same supported-values key that FaceBeautySetting reads to check for auto and manual.
     */
    private static final String MOT_BEAUTY_SUPPORT_PARAM_KEY = "mot-beauty-values";

    public FaceBeautyLevelSetting() {
        super(AppSettings.SETTING.FACE_BEAUTY_LEVEL);

        setPersistBehavior(new PersistStringBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                setSupportedValues(parseParameters(params, MOT_BEAUTY_SUPPORT_PARAM_KEY));
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // The camera's current level is not consulted. The persisted level is loaded on
                // each read, so the level chosen earlier is the one written back on the next
                // write.
                setValueWithoutBehavior(getPersistBehavior().getPersistedValue());
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                if (getValue() != null) {
                    params.set(MOT_BEAUTY_LEVEL_PARAM_KEY, getValue());
                }
            }
        });
    }

    @Override
    public String getDefaultValue() {
        return BEAUTY_LEVEL4;
    }

    @Override
    public String getMaxValue() {
        return BEAUTY_LEVEL7;
    }

    @Override
    public String getMinValue() {
        return BEAUTY_LEVEL1;
    }
}
