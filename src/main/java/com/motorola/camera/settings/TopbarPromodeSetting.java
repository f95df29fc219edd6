/*
 * Keeps a two-value auto/manual choice for the top bar and ties it to the mode setting. Each
 * camera parameter read rebuilds the supported and allowed lists from the modes the mode setting
 * allows. Each parameter write pushes the choice back into the mode setting while the current mode
 * is a middle-page mode. A mode change away from mode 0 resets the choice to auto.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.ArrayList;
import java.util.List;

public class TopbarPromodeSetting extends Setting<Integer> {

    public static final int MODE_AUTO = 1;
    public static final int MODE_MANUAL = 2;

    public TopbarPromodeSetting() {
        super(AppSettings.SETTING.TOPBAR_PRO);

        addValueToResourceEntry(MODE_AUTO, R.string.setting_topbar_auto_mode);
        addValueToResourceEntry(MODE_MANUAL, R.string.setting_topbar_manual_mode);

        addValueToIconEntry(MODE_AUTO, 142);
        addValueToIconEntry(MODE_MANUAL, 164);

        addValueToSelectedIconEntry(MODE_AUTO, 143);
        addValueToSelectedIconEntry(MODE_MANUAL, 165);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters p, int cameraId) {
                super.performRead(p, cameraId);
                // Rebuilding after the superclass read makes the offered values follow the mode
                // setting's allowed list at every read, so manual disappears as soon as mode 4
                // stops being allowed.
                setSupportedValues();
            }

            @Override
            protected void performWrite(Camera.Parameters p, int cameraId) {
                super.performWrite(p, cameraId);

                Setting<Integer> setting = CameraApp.getInstance().getSettings().getModeSetting();
                // Only middle-page modes are overwritten; in any other mode the write leaves the
                // mode setting as it is.
                if (ModeSetting.isMiddlePageMode(setting.getValue())) {
                    // Auto maps to camera mode 0, manual to camera mode 4
                    if (TopbarPromodeSetting.this.getValue().equals(MODE_AUTO)) {
                        setting.setValue(0);
                    } else if (TopbarPromodeSetting.this.getValue().equals(MODE_MANUAL)) {
                        setting.setValue(4);
                    }
                }
            }
        });
    }

    @Override
    public Integer getDefaultValue() {
        return MODE_AUTO;
    }

    /**
     * The list always starts with auto, so auto stays offered even when mode 4 is not allowed;
     * supported and allowed values receive the same list.
     */
    private void setSupportedValues() {
        List<Integer> supportedValues = new ArrayList<Integer>();
        supportedValues.add(MODE_AUTO);
        ModeSetting modeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        // Manual is only offered when camera mode 4 is allowed
        if (modeSetting.getAllowedSupportedValues().contains(4)) {
            supportedValues.add(MODE_MANUAL);
        }
        setSupportedValues(supportedValues);
        setAllowedValues(supportedValues);
    }

    @Override
    public void onPostModeChange(int oldMode, int newMode, int reason) {
        // Only the previous mode matters here: leaving mode 0, the mode auto maps to, forces auto
        // whatever the new mode is.
        if (oldMode == 0) {
            setValue(MODE_AUTO);
        }
    }
}
