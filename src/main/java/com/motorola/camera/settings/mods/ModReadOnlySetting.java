/*
 * Mirrors one camera parameter string into a setting: each parameter read copies the value under
 * the given key into it. Only the read is overridden, so nothing is written back, and the on and
 * off strings are just kept for callers to compare against.
 */
package com.motorola.camera.settings.mods;

import android.hardware.Camera;

import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

public final class ModReadOnlySetting extends Setting<String> {

    private final String mParamKey;
    private final String mOffValue;
    private final String mOnValue;

    /**
     * Creates an instance of setting with the specified enum key.
     *
     * @param key
     */
    public ModReadOnlySetting(AppSettings.SETTING key, final String paramKey,
            final String onValue, final String offValue) {
        super(key);
        mParamKey = paramKey;
        mOffValue = offValue;
        mOnValue = onValue;
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // Camera.Parameters.get returns null for a key the device does not report, so the
                // setting becomes null instead of keeping an old value.
                setValueWithoutBehavior(parameters.get(mParamKey));
            }
        });
    }

    public String getOnValue() {
        return mOnValue;
    }

    @Override
    public String getDefaultValue() {
        return null; // No default
    }

    public String getOffValue() {
        return mOffValue;
    }

}
