/*
 * Mirrors the camera's auto-white-balance lock. On every camera read it checks support: when
 * present, the lock state and a true/false supported list are taken; when absent, the value
 * becomes false and the supported list is cleared. The support flag also guards writes and the
 * strings offered to callers, and the value returns to false after each mode change.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.Collections;
import java.util.List;

public class AutoWhiteBalanceLockSetting extends Setting<Boolean> {
    private boolean mIsSupported;

    public AutoWhiteBalanceLockSetting() {
        super(AppSettings.SETTING.AUTO_WHITE_BALANCE_LOCK);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int mode) {
                // Recomputed on each read, so support can change between reads and the other
                // members follow the latest answer.
                mIsSupported = parameters.isAutoWhiteBalanceLockSupported();
                if (mIsSupported) {
                    setValuePriv(parameters.getAutoWhiteBalanceLock());
                    setSupportedValues(sBooleanArray);
                } else {
                    setValuePriv(false);
                    setSupportedValues(null);
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int mode) {
                if (mIsSupported && getValue() != null) {
                    parameters.setAutoWhiteBalanceLock(getValue());
                }
            }
        });

        setAllowedValues(sBooleanArray);
        addValueToResourceEntry(true, R.string.setting_true);
        addValueToResourceEntry(false, R.string.setting_false);
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }

    @Override
    public List<Integer> getAllowedSupportedStrings() {
        if(mIsSupported) {
            return super.getAllowedSupportedStrings();
        } else {
            // When unsupported, no entries are offered at all, even though the allowed values stay
            // set.
            return Collections.emptyList();
        }
    }

    @Override
    public void onPostModeChange(int currentMode, int nextMode, int flags) {
        setValueWithoutBehavior(false);
    }

    public boolean isSupported() {
        return mIsSupported;
    }
}
