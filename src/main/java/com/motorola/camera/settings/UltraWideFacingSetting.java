/*
 * Holds which direction, back or front, the ultra-wide view faces, with both directions supported
 * and allowed. The value is persisted per camera: the persist key appends the current camera id to
 * the class's canonical name, so each camera id keeps its own saved facing. toggle flips between
 * the two values, and clearCachedValue puts back the default of back.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UltraWideFacingSetting extends Setting<Integer> {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private static final List<Integer> sDirections;
    static {
        List<Integer> directions = new ArrayList<Integer>();
        directions.add(FACING_BACK);
        directions.add(FACING_FRONT);
        sDirections = Collections.unmodifiableList(directions);
    }

    public UltraWideFacingSetting() {
        super(AppSettings.SETTING.ULTRA_WIDE_FACING);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(final Camera.Parameters p, int cameraId) {
                // Each read re-applies the full list, undoing any narrowing of the allowed values
                // made elsewhere.
                setAllowedValues(sDirections);
            }
        });

        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public String getKey(ISetting<Integer> setting) {
                // The camera id is looked up at each persist access, so the key follows the
                // current camera; for example, id 1 gives the canonical class name followed by
                // ".1".
                int cameraId = CameraApp.getInstance().getSettings().getCameraIdSetting().getValue();
                return getPersistKey(cameraId);
            }
        });

        setSupportedValues(sDirections);
        setAllowedValues(sDirections);
    }

    public void toggle() {
        // Any value other than back becomes back, so the value always lands on one of the two
        // directions.
        setValue(getValue() == FACING_BACK ? FACING_FRONT : FACING_BACK);
    }

    public void clearCachedValue() {
        setValue(getDefaultValue());
    }

    private String getPersistKey(int cameraId) {
        return UltraWideFacingSetting.class.getCanonicalName() + "." + String.valueOf(cameraId);
    }

    @Override
    public Integer getDefaultValue() {
        return FACING_BACK;
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        // NONE means that changing the facing asks for no camera update.
        return ISetting.UpdateType.NONE;
    }
}
