/*
 * Integer setting whose persisted value sits under a key built from the current camera id, giving
 * each camera a separate stored entry. Allowed values come from the mode setting's shared list,
 * both at construction and again on every camera parameter read. getMenuMode reads through the
 * persist behavior rather than returning the value held in memory.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

/* Persists the camera mode shown in the mode menu, keyed by camera id. */
public class ModeMenuSetting extends Setting<Integer> {

    public ModeMenuSetting() {
        super(AppSettings.SETTING.MODE_MENU);
        setSupportedValues(ModeSetting.sAllowedList);
        setAllowedValues(ModeSetting.sAllowedList);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters param, int flags) {
                // Refreshes the allowed list on each read, which picks up any change made to the
                // mode setting's shared list.
                setAllowedValues(ModeSetting.sAllowedList);
            }
        });
        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public String getKey(ISetting<Integer> setting) {
                // The key is resolved on every persist call, so changing the camera id changes
                // which stored entry is read and written.
                return getPersistKey(CameraApp.getInstance().getSettings().getCameraIdSetting()
                        .getValue());
            }
        });
    }

    private String getPersistKey(int cameraId) {
        // For example, camera id 1 gives the key com.motorola.camera.settings.ModeMenuSetting.1.
        return ModeMenuSetting.class.getCanonicalName() + "." + String.valueOf(cameraId);
    }

    public int getMenuMode() {
        // Returns the stored entry for the current camera id, which can differ from the in-memory
        // value.
        return getPersistBehavior().getPersistedValue();
    }

    @Override
    public Integer getDefaultValue() {
        return 1000;
    }
}
