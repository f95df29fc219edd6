/*
 * Manages the HDR choice of auto, on or off and carries it out through one of two underlying
 * controls, scene-mode HDR or the MotIHdr setting, recorded in mMethod. On a mode change the mode
 * is stored, updateFromDependencies works out which control the hardware offers, narrows the
 * allowed values and restores a persisted or forced value, and then conflicts with flash and face
 * beauty are resolved. Values that reach setValuePriv are by default pushed into the scene mode
 * and MotIHdr settings, while values read back from the camera skip that push. A UI write also
 * adjusts flash, touch to focus and face beauty, and the persisted value is keyed by use case and
 * by the attached mod model name.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

import java.util.Collections;
import java.util.List;

public class HdrSetting extends Setting<String> {

    /**
     * Immutable one-element list used as the allowed or supported list when HDR can only be off,
     * as in modes other than photo and video.
     */
    private static final List<String> OFF_LIST = Collections.singletonList("off");

    /**
     * Read by the UI write path: true exempts flash from being forced, false lets HDR on push a
     * flash of on or torch to auto or off. Returns true only in video mode with MotIHdr as the
     * method.
     */
    public boolean supportsFlash() {
        // Video devices do not support flash and video HDR at the same time
        return isVideoMode() && mMethod == Method.MOT_IHDR;
    }

    /**
     * Checked before touch to focus is switched off under HDR; returning true leaves touch to
     * focus unchanged.
     */
    public boolean supportsDtfe() {
        // We can assume that all devices support DTFE with HDR
        return true;
    }

    public boolean supportsExposureComp() {
        // We can assume that all devices support EC with HDR
        return true;
    }

    /**
     * NONE means no usable HDR control was found, SCENE_MODE drives HDR through scene mode values
     * and MOT_IHDR through the MotIHdr setting; chosen in readSupportedValues.
     */
    public static enum Method {
        NONE, SCENE_MODE, MOT_IHDR
    }

    /**
     * Recomputed on each readSupportedValues call, and it decides getUpdateType, propagateValue
     * and readCameraValue.
     */
    protected Method mMethod = Method.NONE;
    /**
     * Mode id from the last onPostModeChange; 0 counts as photo and 1 as video, so before any mode
     * change the int default of 0 makes the setting act as photo mode.
     */
    private int mMode;

    public HdrSetting() {
        super(AppSettings.SETTING.HDR);

        setupResources();

        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters parameters, int id) {
                // Supported values must be read first because readCameraValue branches on the
                // fresh mMethod and checks the new supported list.
                readSupportedValues();
                readCameraValue();
            }
        });

        setPersistBehavior(new PersistStringBehavior() {

            @Override
            public String getKey(ISetting<String> setting) {
                // Looked up on every key request, so attaching or removing a mod switches which
                // stored value applies.
                String deviceName =
                        (String) CameraApp.getInstance().getSettings()
                                .get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();

                // Example: in photo mode with a mod named X the key is
                // com.motorola.camera.settings.HdrSetting.photo.X; with no mod and a mode that is
                // neither photo nor video it is just the class name.
                return HdrSetting.class.getCanonicalName()
                        + (isPhotoMode() ? ".photo" : isVideoMode() ? ".video" : "")
                        + (deviceName != null ? "." + deviceName : "");
            }
        });

        setUiInteractionBehavior(new UiInteractionBehavior<String>() {

            @Override
            public void performWrite(ISetting<String> setting, String oldValue) {
                AppSettings settings = CameraApp.getInstance().getSettings();

                FlashSetting flash = settings.getFlashSetting();
                // Only an explicit on triggers the adjustments below; auto leaves the other
                // settings alone.
                boolean hdr = "on".equals(HdrSetting.this.getValue());
                // Only mod HDR (UseCase.VIDEO) does forced/blocked Auto Flash behaviors. If
                // HDR is on, the user can't use flash, so set the value to Auto, if available
                if (hdr && !supportsFlash()
                        && ("on".equals(flash.getValue())
                        || "torch".equals(flash.getValue())
                        || "on".equals(flash.getPersistBehavior().getPersistedValue()) ||
                        "torch".equals(flash.getPersistBehavior().getPersistedValue()))) {

                    // The condition above also checks the persisted flash value, so a remembered
                    // on or torch is replaced even when the current value differs. Auto is
                    // preferred over off, and if neither is allowed the flash keeps its value.
                    List<String> supportedValues = flash.getAllowedSupportedValues();
                    if (supportedValues.contains("auto")) {
                        flash.setValue("auto");
                    } else if (supportedValues.contains("off")) {
                        flash.setValue("off");
                    }
                }
                TouchToFocusSetting touchToFocus = settings.getTouchToFocusSetting();
                // Runs only when supportsDtfe reports false, which in this class it never does.
                if (hdr && !supportsDtfe() && touchToFocus.getValue()) {
                    touchToFocus.setValue(false);
                }

                FaceBeautySetting faceBeauty = settings.getFaceBeautySetting();
                // HDR on with the front camera forces face beauty off, but only when off is
                // allowed and face beauty is not already off.
                if (hdr && settings.getCameraIdSetting().isFrontCamera()
                        && faceBeauty.getAllowedSupportedValues().contains("off")
                        && !"off".equals(faceBeauty.getValue())) {
                    faceBeauty.setValue("off");
                }
            }
        });
        // Starts with auto, on and off allowed; mode changes later narrow this through
        // updateFromDependencies.
        setAllowedValues(sAutoOnOffArray);
    }

    public void setHdrAllowed(boolean allowed) {
        // Allowing restores the auto, on and off list; disallowing passes null, the same value
        // readSupportedValues uses when no usable control exists.
        setAllowedValues(allowed ? sAutoOnOffArray : null);
    }

    public Method getMethod() {
        return mMethod;
    }

    @Override
    public String getDefaultValue() {
        // Auto for photo modes, Off for all other modes
        return isPhotoMode() ? "auto" : "off";
    }

    @Override
    public String toString() {
        // Any mode other than 0 or 1 is shown as ? for the use case.
        return super.toString() + " Method: " + mMethod
                + " UseCase: " + (isPhotoMode() ? "photo" : isVideoMode() ? "video" : "?");
    }

    @Override
    public UpdateType getUpdateType() {
        // Example: with MotIHdr a change needs parameters plus a restart, and with scene mode it
        // needs PARAM_AND_ROI; NONE defers to the base class.
        return mMethod == Method.MOT_IHDR
                ? UpdateType.PARAM_AND_RESTART
                : mMethod == Method.SCENE_MODE
                        ? UpdateType.PARAM_AND_ROI
                        : super.getUpdateType();
    }

    @Override
    public void onPostModeChange(int mode, int preMode, int camId) {
        if(Util.DEBUG) Log.d(TAG, "onPostModeChange mode:"+mode+" preMode:"+preMode);
        // Stored first because isPhotoMode and isVideoMode read it during the calls that follow.
        mMode = mode;
        updateFromDependencies();

        // Runs after the value is settled, so the flash and face beauty checks see the final HDR
        // value.
        reconcileHdrSettingConflicts(mode, preMode);
    }

    public void updateFromDependencies() {
        if(Util.DEBUG) Log.d(TAG, "updateFromDependencies");
        // Read supported values and camera's current value, set the allowed per UseCase
        List<String> allowedValues = isPhotoMode() || isVideoMode() ? sAutoOnOffArray : OFF_LIST;
        // Also sets mMethod, which the rest of this call and later propagation rely on.
        readSupportedValues();
        setAllowedValues(allowedValues);

        List<String> supportedValues = getAllowedSupportedValues();

        // Update value using persisted information or camera param support
        if (isPhotoMode() || isVideoMode()) {
            // The && binds before ||. Example: supported [off] or an empty list forces off, while
            // [auto, on, off] lets the persisted value be restored instead.
            if (supportedValues.contains("off")
                    && supportedValues.size() == 1
                    || supportedValues.isEmpty()) {
                setValueWithoutBehavior("off");
            } else {
                getPersistBehavior().performRead(this);
            }
        } else if (supportedValues.contains("off")) {
            // Outside photo and video the value becomes off only if off is supported; otherwise it
            // is left as is.
            setValueWithoutBehavior("off");
        }
    }

    public void clearCachedValue() {
        // clear any temporary cached value from when the settings have been uninitialized
        setAllowedValues(sAutoOnOffArray);
    }

    @Override
    protected void setValuePriv(String value) {
        // Ordinary value changes propagate to scene mode and MotIHdr.
        setValuePriv(value, true);
    }

    protected void setValuePriv(String value, boolean propagate) {
        super.setValuePriv(value);
        // readCameraValue passes false, so a value mirrored from the camera is not written back
        // into the setting it came from.
        if (propagate) propagateValue();
    }

    protected void propagateValue() {
        if(Util.DEBUG) Log.d(TAG, "propagateValue");
        MotIHdrSetting motIHdr = CameraApp.getInstance().getSettings().getMotIHdrSetting();
        SceneModeSetting sceneMode =
                CameraApp.getInstance().getSettings().getSceneModeSetting();

        if (isPhotoMode()) {
            // Scene mode is refreshed for every photo change, whatever the method.
            sceneMode.updateValue();
            if (Method.MOT_IHDR == mMethod) {
                // The HDR value is forwarded only if MotIHdr lists it; otherwise MotIHdr keeps its
                // previous value.
                if (motIHdr.getSupportedValues().contains(getValue())) {
                    motIHdr.setValue(getValue());
                }
                // HDR is disconnected to scene mode. Scene mode value won't be changed
            } else if (motIHdr.getSupportedValues().contains("off")) {
                // if Scene mode is active, set Mot HDR value to off
                motIHdr.setValueWithoutBehavior("off");
            }

        // Video Modes Use only the Mot-iHDR. Scene Mode is unused in video
        } else if (isVideoMode()) {
            // Video puts scene mode back to auto, when supported, so that only MotIHdr carries
            // HDR.
            if (sceneMode.getSupportedValues().contains("auto")) {
                sceneMode.setValueWithoutBehavior("auto");
            }
            if (motIHdr.getSupportedValues().contains(getValue())) {
                motIHdr.setValue(getValue());
            }

        // All other modes reset scene mode to auto and Mot HDR to off
        } else {
            if (sceneMode.getSupportedValues().contains("auto")) {
                sceneMode.setValueWithoutBehavior("auto");
            }
            if (motIHdr.getSupportedValues().contains("off")) {
                motIHdr.setValueWithoutBehavior("off");
            }
        }
    }

    protected void readSupportedValues() {
        // Modes other than photo and video fall through with an off-only list and Method.NONE.
        List<String> allowedValues = OFF_LIST;
        Method method = Method.NONE;
        if (isPhotoMode()) {
            method = Method.NONE;
            List<String> sceneModeSupported =
                    CameraApp.getInstance().getSettings().getSceneModeSetting().getSupportedValues();

            // Scene mode is checked before MotIHdr, so a device offering both uses SCENE_MODE; the
            // two flags are reused for whichever control is chosen.
            boolean hdrSupported = sceneModeSupported.contains("hdr");
            boolean autoHdrSupported = sceneModeSupported.contains("auto_hdr");

            if (hdrSupported || autoHdrSupported) {
                method = Method.SCENE_MODE;
            } else {
                List<String> motHdrSupported =
                        CameraApp.getInstance().getSettings().getMotIHdrSetting()
                                .getSupportedValues();
                hdrSupported = motHdrSupported.contains("on");
                autoHdrSupported = motHdrSupported.contains("auto");

                if (hdrSupported || autoHdrSupported) {
                    method = Method.MOT_IHDR;
                }
            }

            if (method != Method.NONE) {
                // Example: scene mode listing hdr and auto_hdr gives auto, on and off; only hdr
                // gives the on/off list; only auto_hdr gives null, as does no control at all.
                allowedValues =
                        (hdrSupported && autoHdrSupported)
                                ? sAutoOnOffArray
                                : hdrSupported
                                        ? sOnOffArray
                                        : null;
            } else {
                allowedValues = null;
            }

        // Video Mode -> Use Mot HDR
        } else if (isVideoMode()) {
            MotIHdrSetting motIHdr = CameraApp.getInstance().getSettings().getMotIHdrSetting();
            // Video forwards MotIHdr's allowed supported list directly, and any non-empty list
            // selects MOT_IHDR, even one holding only off.
            List<String> supported = motIHdr.getAllowedSupportedValues();

            if (supported.size() > 0) {
                method = Method.MOT_IHDR;
            } else {
                method = Method.NONE;
            }

            // If Mot HDR is available, then we forward available settings
            allowedValues = method == Method.MOT_IHDR ? supported
                    : motIHdr.getSupportedValues().contains("off") ? OFF_LIST : null;
        }

        // mMethod and the supported list are set together so both reflect the same reading.
        mMethod = method;
        setSupportedValues(allowedValues);
    }

    protected boolean isPhotoMode() {
        return mMode == 0;
    }

    protected boolean isVideoMode() {
        return mMode == 1;
    }

    protected void setupResources() {
        // Labels, toasts and icons are keyed by the same auto, on and off strings the setting
        // stores.
        setSettingName(R.string.setting_auto_hdr);
        setSettingDialogTitle(R.string.setting_hdr_dialog_title);

        addValueToResourceEntry("auto", R.string.setting_auto);
        addValueToResourceEntry("off",  R.string.setting_off);
        addValueToResourceEntry("on",  R.string.setting_on);

        addValueToToastResourceEntry("auto",  R.string.setting_auto_hdr_on);
        addValueToToastResourceEntry("off",  R.string.setting_auto_hdr_off);
        addValueToToastResourceEntry("on",  R.string.setting_hdr_on);

        addValueToIconEntry("auto", 157);
        addValueToIconEntry("on", 162);
        addValueToIconEntry("off", 160);

        addValueToSelectedIconEntry("auto", 159);
        addValueToSelectedIconEntry("on", 163);
        addValueToSelectedIconEntry("off", 161);

        setDefaultIcon(160);
    }

    private void readCameraValue() {
        // Copies the active control's current value into this setting without propagating it back.
        switch (mMethod) {
            case SCENE_MODE:
                SceneModeSetting scene = CameraApp.getInstance()
                        .getSettings().getSceneModeSetting();
                String value = scene.getValue();
                if ("night".equals(value)) {
                    // should not modify hdr value if value from getter is night
                    break;
                }
                // Example: scene hdr maps to the on constant, auto_hdr to auto, and any other
                // scene value to off.
                setValuePriv(
                        value.equals("hdr")
                        ? PARAM_ON_VALUE
                        : value.equals("auto_hdr")
                                ? PARAM_AUTO_VALUE
                                : PARAM_OFF_VALUE, false);
                break;
            case MOT_IHDR:
                MotIHdrSetting motIHdr = CameraApp.getInstance()
                        .getSettings().getMotIHdrSetting();
                String camValue = motIHdr.getValue();
                String persistedValue = getPersistBehavior().getPersistedValue();

                // The camera value wins only when it matches the persisted one and is supported;
                // otherwise the persisted value is used if supported, then off, and if none
                // applies the value is untouched.
                if (getSupportedValues().contains(camValue) && camValue.equals(persistedValue)) {
                    setValuePriv(camValue, false);
                } else if (getSupportedValues().contains(persistedValue)) {
                    setValuePriv(persistedValue, false);
                } else if (getSupportedValues().contains("off")) {
                    setValuePriv("off", false);
                }
                break;
            default:
                // With no HDR control the value drops to off when off is supported.
                if (getSupportedValues().contains("off")) {
                    setValuePriv("off", false);
                }
                break;
        }
    }

    private void reconcileHdrSettingConflicts(int mode, int preMode) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        FlashSetting flash = settings.getFlashSetting();
        FaceBeautySetting faceBeauty = settings.getFaceBeautySetting();
        // Only an explicit on counts; a value of auto is never changed here.
        boolean hdr = "on".equals(getValue());

        // hdr on with flash on/torch -> turn hdr to auto when switching between mode 4 and photo
        // mode, or when entering photo mode without a previous mode
        if ((4 == mode && preMode == 0)
                        || (4 == preMode && mode == 0)
                        || (mode == 0 && -1 == preMode)) {
            // Example: going from mode 0 to 4 with flash torch and HDR on moves HDR to auto, or to
            // off if auto is not allowed; other transitions skip this block.
            if (hdr && ("on".equals(flash.getValue())
                            || "torch".equals(flash.getValue())
                            )) {
                List<String> supportedValues = getAllowedSupportedValues();
                if (supportedValues.contains("auto")) {
                    setValue("auto");
                } else if (supportedValues.contains("off")) {
                    setValue("off");
                }
            }
        }

        // hdr on -> blocked face beauty & turn to auto if face beauty enabled
        if (hdr && ("manual".equals(faceBeauty.getValue())
                        || "auto".equals(faceBeauty.getValue()))) {

            // Face beauty manual or auto with HDR on moves HDR, not face beauty, to auto or else
            // off. hdr was read at the top, so this can run even after the flash block changed the
            // value.
            List<String> supportedValues = getAllowedSupportedValues();
            if (supportedValues.contains("auto")) {
                setValue("auto");
            } else if (supportedValues.contains("off")) {
                setValue("off");
            }
        }
    }
}
