/*
 * Groups every mod-related setting and keys each one by its SETTING value in mSettings. Most are
 * read-only mirrors of vendor camera parameters; the others cover zoom, file format and raw buffer
 * size. Each lifecycle override first checks that a mod camera is present, and otherwise does
 * nothing or returns an empty result. Camera-parameter calls test the mot-mod-camera parameter,
 * and the rest test the mirrored MOD_MOD_CAMERA value. The static helpers read those mirrored
 * values, so they only return true after a parameter read has filled them in.
 */
package com.motorola.camera.settings.mods;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ModSettings extends SettingsGroup {
    private static final String TAG = "ModSettings";

    private static final String MOT_MOD_CAMERA = "mot-mod-camera";
    private static final String MOT_MOD_NAME = "mot-mod-name";
    private static final String MOT_MOD_VERSION = "mot-mod-version";
    private static final String MOT_MOD_POWER_KEY = "mot-mod-supplemental-power-key";
    private static final String MOT_MOD_ZOOM_IN_KEY = "mot-mod-supplemental-zoom-in-key";
    private static final String MOT_MOD_ZOOM_OUT_KEY = "mot-mod-supplemental-zoom-out-key";
    private static final String MOT_MOD_ZOOM_EXT_CTRL
            = "mot-mod-supplemental-zoom-external-control";
    private static final String MOT_MOD_FOCUS_KEY = "mot-mod-supplemental-focus-key";
    private static final String MOT_MOD_CAMERA_KEY = "mot-mod-supplemental-camera-key";
    private static final String MOT_MOD_OPTICAL_ZOOM_MAX = "mot-mod-optical-zoom-max";
    private static final String MOT_MOD_ZOOM_MAX = "mot-mod-zoom-max";
    private static final String MOT_MOD_RAW_SUPPORT = "mot-mod-supported-raw";

    public static final String MOD_360_MODEL_NAME = "MD100S";
    public static final String MOD_360_MODEL_NAME_ALT = "CAMERA MV360";
    public static final String HASSELBLAD_MODEL_NAME = "HB4116";

    /**
     * True only when the mod-camera value parses as true and the model name equals HB4116 exactly;
     * a null AppSettings gives false.
     */
    public static boolean isHasselblad() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        return settings != null
                && Boolean.valueOf((String) settings.get(SETTING.MOD_MOD_CAMERA).getValue())
                && HASSELBLAD_MODEL_NAME.equals(
                        settings.get(SETTING.MOD_MODEL_NAME).getValue());
    }

    /**
     * Matches either of the two 360 model names; putting the constant first in equals keeps a null
     * model name from throwing.
     */
    public static boolean is360() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        return settings != null
                && Boolean.valueOf((String) settings.get(SETTING.MOD_MOD_CAMERA).getValue())
                && (MOD_360_MODEL_NAME.equals(
                settings.get(SETTING.MOD_MODEL_NAME).getValue())
                || MOD_360_MODEL_NAME_ALT.equals(
                settings.get(SETTING.MOD_MODEL_NAME).getValue()));
    }

    /**
     * Capability settings get "true" and "false" as their on and off strings; the read still
     * copies whatever string the parameter holds.
     */
    public final ModReadOnlySetting mModCapPwrKey = new ModReadOnlySetting(
            SETTING.MOD_CAP_PWR_KEY, MOT_MOD_POWER_KEY, "true", "false");

    public final ModReadOnlySetting mModCapZoomInKey =
            new ModReadOnlySetting(SETTING.MOD_CAP_ZOOM_IN_KEY, MOT_MOD_ZOOM_IN_KEY, "true", "false");

    public final ModReadOnlySetting mModCapZoomOutKey = new ModReadOnlySetting(
            SETTING.MOD_CAP_ZOOM_OUT_KEY, MOT_MOD_ZOOM_OUT_KEY, "true", "false");

    public final ModReadOnlySetting mModCapExtZoomCtrl = new ModReadOnlySetting(
            SETTING.MOD_CAP_EXT_ZOOM_CTRL, MOT_MOD_ZOOM_EXT_CTRL, "true", "false");

    public final ModReadOnlySetting mModCapFocusKey = new ModReadOnlySetting(
            SETTING.MOD_CAP_FOCUS_KEY, MOT_MOD_FOCUS_KEY, "true", "false");

    public final ModReadOnlySetting mModCapCameraKey = new ModReadOnlySetting(
            SETTING.MOD_CAP_CAMERA_KEY, MOT_MOD_CAMERA_KEY, "true", "false");

    public final ModReadOnlySetting mModCapMaxOpticalZoom = new ModReadOnlySetting(
            SETTING.MOD_CAP_MAX_OPTICAL_ZOOM, MOT_MOD_OPTICAL_ZOOM_MAX, "true", "false");

    public final ModReadOnlySetting mModCapMaxZoom = new ModReadOnlySetting(
            SETTING.MOD_CAP_MAX_ZOOM, MOT_MOD_ZOOM_MAX, "true", "false");

    /**
     * Its value is the presence test used by the overrides below; null means no mod camera was
     * reported.
     */
    public final ModReadOnlySetting mModModCamera = new ModReadOnlySetting(
            SETTING.MOD_MOD_CAMERA, MOT_MOD_CAMERA, null, null);

    public final ModReadOnlySetting mModModName = new ModReadOnlySetting(
            SETTING.MOD_MODEL_NAME, MOT_MOD_NAME, null, null);

    public final ModReadOnlySetting mModModVersion = new ModReadOnlySetting(
            SETTING.MOD_VERSION, MOT_MOD_VERSION, null, null);

    public final ModZoomLock1xSetting mModZoom1xSetting = new ModZoomLock1xSetting();

    public final ModUseDigitalZoomSetting mModUseDigitalZoomSetting = new ModUseDigitalZoomSetting();

    /**
     * Current zoom gets no camera or persist behavior in this class, and its default is 0.
     */
    public final Setting<Integer> mModCurrentZoomSetting =
            new Setting<Integer>(SETTING.MOD_CURRENT_ZOOM) {
                @Override
                public Integer getDefaultValue() {
                    return 0;
                }
            };

    public final ModFileFormatSetting mModFileFormatSetting = new ModFileFormatSetting();

    /**
     * On and off are both "true", so comparing with either string gives the same answer.
     */
    public final ModReadOnlySetting mModRawSupport = new ModReadOnlySetting(
            SETTING.MOD_RAW_SUPPORT, MOT_MOD_RAW_SUPPORT, "true", "true");

    public final ModRawBufferSizeSetting mModRawBufferSize = new ModRawBufferSizeSetting();

    /**
     * Each field is put under the same SETTING key it was built with; a setting left out of
     * mSettings would be missed by the null-reset loop below and by getSettingKeys.
     */
    public ModSettings() {
        mSettings.put(SETTING.MOD_CAP_PWR_KEY, mModCapPwrKey);
        mSettings.put(SETTING.MOD_CAP_ZOOM_IN_KEY, mModCapZoomInKey);
        mSettings.put(SETTING.MOD_CAP_ZOOM_OUT_KEY, mModCapZoomOutKey);
        mSettings.put(SETTING.MOD_CAP_EXT_ZOOM_CTRL, mModCapExtZoomCtrl);
        mSettings.put(SETTING.MOD_CAP_FOCUS_KEY, mModCapFocusKey);
        mSettings.put(SETTING.MOD_CAP_CAMERA_KEY, mModCapCameraKey);
        mSettings.put(SETTING.MOD_CAP_MAX_OPTICAL_ZOOM, mModCapMaxOpticalZoom);
        mSettings.put(SETTING.MOD_CAP_MAX_ZOOM, mModCapMaxZoom);
        mSettings.put(SETTING.MOD_MOD_CAMERA, mModModCamera);
        mSettings.put(SETTING.MOD_MODEL_NAME, mModModName);
        mSettings.put(SETTING.MOD_VERSION, mModModVersion);
        mSettings.put(SETTING.MOD_ZOOM_1X, mModZoom1xSetting);
        mSettings.put(SETTING.MOD_USE_DIGITAL_ZOOM, mModUseDigitalZoomSetting);
        mSettings.put(SETTING.MOD_CURRENT_ZOOM, mModCurrentZoomSetting);
        mSettings.put(SETTING.MOD_FILE_FORMAT, mModFileFormatSetting);
        mSettings.put(SETTING.MOD_RAW_SUPPORT, mModRawSupport);
        mSettings.put(SETTING.MOD_RAW_BUFFER_SIZE, mModRawBufferSize);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Collection<SETTING> getSettingKeys() {
        // This is the live key view of mSettings, so later changes to the map show through it.
        return mSettings.keySet();
    }

    @Override
    public synchronized void readParametersIntoSettings(Camera.Parameters parameters, int cameraId)
            throws IllegalAccessException {

        // Without the mot-mod-camera parameter every mod setting, MOD_MOD_CAMERA included, is
        // cleared to null, which makes the later presence checks fail; returning then skips the
        // per-setting camera reads.
        if (parameters.get(MOT_MOD_CAMERA) == null) {
            for (ISetting<?> s : mSettings.values()) {
                s.setValueWithoutBehavior(null);
            }
            return;
        }
        super.readParametersIntoSettings(parameters, cameraId);
    }

    @Override
    public synchronized void writeSettingsIntoParameters(Camera.Parameters parameters, int cameraId)
            throws IllegalAccessException {
        // No mod camera is reported, so no mod parameter is written.
        if (parameters.get(MOT_MOD_CAMERA) == null) {
            return;
        }
        super.writeSettingsIntoParameters(parameters, cameraId);
    }

    @Override
    public synchronized void setupForCamera(Camera.Parameters parameters, int cameraId)
            throws IllegalAccessException {
        // Setup is skipped as a whole when the device reports no mod camera.
        if (parameters.get(MOT_MOD_CAMERA) == null) {
            return;
        }
        super.setupForCamera(parameters, cameraId);
    }

    @Override
    public synchronized Map<SETTING, String> pullSettingsForCheck() {
        // With no mod camera value, an immutable empty map is returned instead of the group's
        // settings.
        if (mModModCamera.getValue() == null) {
            return Collections.emptyMap();
        }
        return super.pullSettingsForCheck();
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int cameraID) {
        // With no mod camera value, mode changes are ignored for the whole group, so
        // ModFileFormatSetting's reset or reread is skipped as well.
        if (mModModCamera.getValue() == null) {
            return;
        }
        super.onPostModeChange(newMode, oldMode, cameraID);
    }

    @Override
    public synchronized Set<SETTING> checkSettings(Map<SETTING, String> oldSettings) {
        // An immutable empty set is returned when no mod camera value is present.
        if (mModModCamera.getValue() == null) {
            return Collections.emptySet();
        }
        return super.checkSettings(oldSettings);
    }

    @Override
    public synchronized void readPersistedSettings() {
        // Stored mod preferences are not read until a parameter read has set the mod camera value.
        if (mModModCamera.getValue() == null) {
            return;
        }
        super.readPersistedSettings();
    }
}
