package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimerSetting extends Setting<Integer> {
    /**
     * Durations offered, matching the off, 3 and 10 second resource entries below.
     */
    private static final List<Integer> sTimerDurations;
    static {
        List<Integer> list = new ArrayList<Integer>();
        list.add(0);
        list.add(3);
        list.add(10);
        sTimerDurations = Collections.unmodifiableList(list);
    }

    /**
     * Default constructor
     */
    public TimerSetting() {
        super(SETTING.TIMER);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraID) {
                // Allowed values are reset to all three durations on every camera read.
                setAllowedValues(sTimerDurations);
            }
        });

        // The key is built on each call, so the persisted duration follows whichever camera id is
        // current.
        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public String getKey(ISetting<Integer> iSetting) {
                // We want to know if the camid changes but not the other modes. So we use the current camera's id,
                // rather than the setting prefix, to generate the persist key.
                return getPersistKey(CameraApp.getInstance().getSettings().getCameraIdSetting().getValue());
            }
        });

        setMaxValue(getDefaultValue());

        setSettingDialogTitle(R.string.setting_timer_dialog_title);
        setDefaultIcon(170);
        setSupportedValues(sTimerDurations);
        setAllowedValues(sTimerDurations);
        addValueToIconEntry(0, 170);
        addValueToIconEntry(3, 166);
        addValueToIconEntry(10, 168);
        addValueToSelectedIconEntry(0, 171);
        addValueToSelectedIconEntry(3, 167);
        addValueToSelectedIconEntry(10, 169);
        addValueToResourceEntry(0, R.string.setting_topbar_timer_off);
        addValueToResourceEntry(3, R.string.second_3);
        addValueToResourceEntry(10, R.string.second_10);
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }
    
    @Override
    public ISetting.UpdateType getUpdateType() {
        // this setting doesn't require an UI updates
        return ISetting.UpdateType.NONE;
    }

    /**
     * Removes the persisted timer values of the back, front and external cameras.
     */
    public void clearCachedValue() {
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();

        // Removes the stored duration for the back, front and external camera ids in one edit;
        // apply() writes it asynchronously.
        editor.remove(getPersistKey(CameraApp.getInstance().getBackCameraId()))
                .remove(getPersistKey(CameraApp.getInstance().getFrontCameraId()))
                .remove(getPersistKey(CameraApp.getInstance().getExternalCameraId()));

        editor.apply();
    }

    /**
     * Hardcodes the persist key and allows retrieval of old timer settings on a per camera ID basis
     * <p>
     * Example:
     * {@code com.motorola.camera.settings.TimerSetting.0 = 3}
     */
    private String getPersistKey(int cameraID) {
        // For camera 1 this yields "com.motorola.camera.settings.TimerSetting.1"; the key ignores
        // mode, so one duration is kept per camera.
        return TimerSetting.class.getCanonicalName() + "." + String.valueOf(cameraID);
    }

}
