/*
 * Manages the tap-to-focus on/off choice. At initial camera setup both values are offered only
 * when the parameters report metering or focus areas and the 360 mod is off. Turning it on through
 * the UI centres the metering and focus areas on the raw image and may move HDR from on to auto.
 * Turning it off clears both area settings. Its update type asks for both the parameters and the
 * region of interest to be refreshed.
 */
package com.motorola.camera.settings;

import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.List;

public class TouchToFocusSetting extends Setting<Boolean> {

    public TouchToFocusSetting() {
        super(AppSettings.SETTING.TOUCH_TO_FOCUS);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters p, int cameraId) {
                // Stays null unless both checks pass, so an unsupported camera gets its supported
                // list cleared instead of keeping the constructor's boolean list.
                List<Boolean> availableValues = null;
                // Without meter or focus areas touch-to-focus is not supported
                if (p.getMaxNumMeteringAreas() > 0 || p.getMaxNumFocusAreas() > 0) {
                    // Disable Touch-to-Focus for 360 mode.
                    if (!ModSettings.is360()) {
                        availableValues = sBooleanArray;
                    }
                }
                setSupportedValues(availableValues);
            }
        });
        setUiInteractionBehavior(new UiInteractionBehavior<Boolean>() {
            @Override
            public void performWrite(ISetting<Boolean> setting,
                        Boolean val) {
                if (val) {
                    // Create center point
                    Point imgSize = CameraApp.getInstance().getRawSize();
                    // Integer division halves each side before widening to float, so a 4000x3000
                    // raw size gives the point (2000, 1500), and an odd width of 4001 also gives
                    // 2000.
                    PointF centerPoint = new PointF(imgSize.x / 2, imgSize.y / 2);

                    // Update touch area settings
                    MeteringAreasSetting maSetting = getMeterAreasSetting();
                    maSetting.setAreaFromTouch(centerPoint);
                    FocusAreasSetting faSetting = getFocusAreasSetting();
                    faSetting.setAreaFromTouch(centerPoint);

                    // HDR
                    HdrSetting hdrSetting = CameraApp.getInstance().getSettings().getHdrSetting();
                    // HDR drops from on to auto only when supportsDtfe() reports false and auto is
                    // among HDR's supported values; in every other case HDR keeps its value.
                    if ("on".equals(hdrSetting.getValue())
                            && !hdrSetting.supportsDtfe()
                            && hdrSetting.getSupportedValues().contains("auto")) {
                        hdrSetting.setValue("auto");
                    }
                } else {
                    // Clear the touch areas
                    FocusAreasSetting faSetting = getFocusAreasSetting();
                    // Setting the areas without behavior nulls them without running their own
                    // camera or UI behaviors.
                    faSetting.setValueWithoutBehavior(null);
                    MeteringAreasSetting maSetting = getMeterAreasSetting();
                    maSetting.setValueWithoutBehavior(null);
                }
            }
        });

        // These lists hold until performInitialSetup replaces the supported list; the allowed list
        // stays both booleans.
        setSupportedValues(sBooleanArray);
        setAllowedValues(sBooleanArray);

        addValueToResourceEntry(true, R.string.setting_focus_tap);
        addValueToResourceEntry(false, R.string.setting_focus_automatic);

        // Both states share one icon, which is also the default icon.
        addValueToIconEntry(true, 47);
        addValueToIconEntry(false, 47);

        setDefaultIcon(47);
    }

    @Override
    public Boolean getDefaultValue() {
        // The default comes from a boolean resource rather than a constant, so it can differ per
        // resource configuration.
        return CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_touch_to_focus_default);
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        return ISetting.UpdateType.PARAM_AND_ROI;
    }

    private MeteringAreasSetting getMeterAreasSetting() {
        return CameraApp.getInstance().getSettings().getMeteringAreasSetting();
    }

    private FocusAreasSetting getFocusAreasSetting() {
        return CameraApp.getInstance().getSettings().getFocusAreasSetting();
    }
}
