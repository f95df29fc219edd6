package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Flash setting. Handles selecting the proper Flash setting type between HW flash or SW flash.
 * Sets the value for the corresponding HW or SW flash setting. Provides UI to the rest of
 * the app with the proper types of values for the current state of the camera (back vs. front,
 * photo vs. video). This setting also manages the flash value across cameras and across use-cases.
 */
public class FlashSetting extends Setting<String> {

    /**
     * Hardware flash
     */
    public static final int HW_TYPE = 0;

    public static final String PARAM_TORCH_VALUE = Camera.Parameters.FLASH_MODE_TORCH;

    /**
     * Software flash
     */
    public static final int SW_TYPE = 1;

    /**
     * Matches the video keys written by the persist behavior, e.g.
     * "com.motorola.camera.settings.FlashSetting.video.1", with or without a ".<model>" suffix.
     * Only one-digit camera ids match.
     */
    private static final String VIDEO_PATTERN =
            "com.motorola.camera.settings.FlashSetting.video.\\d(.?\\w*)";

    public static final List<String> ALL_ALLOWED_LIST =
            Collections.unmodifiableList(Arrays
                                            .asList(Camera.Parameters.FLASH_MODE_AUTO,
                                                    Camera.Parameters.FLASH_MODE_ON,
                                                    Camera.Parameters.FLASH_MODE_TORCH,
                                                    Camera.Parameters.FLASH_MODE_OFF));

    public static final List<String> TORCH_OFF_LIST =
            Collections.unmodifiableList(Arrays
                                            .asList(Camera.Parameters.FLASH_MODE_TORCH,
                                                    Camera.Parameters.FLASH_MODE_OFF));

    private static final List<String> OFF_LIST = Collections
            .singletonList(Camera.Parameters.FLASH_MODE_OFF);

    /**
     * Holds the last mode passed to onPostModeChange and drives isPhotoMode, isVideoMode, the
     * default value and the persist key. It stays 0 until the first mode change.
     */
    private int mMode;
    /**
     * Set by the HDR interaction when the HDR change needs a restart. The next getUpdateType call
     * consumes it.
     */
    private boolean mUiInteractionNeedsRestart;
    /**
     * Selects which underlying setting supplies the value. It is chosen in readSupportedValues.
     */
    public int mType = HW_TYPE;

    /**
     * Constructor
     */
    public FlashSetting() {
        super(AppSettings.SETTING.FLASH);

        setupResources();

        setAllowedValues(ALL_ALLOWED_LIST);

        // Picks the HW or SW flash for the camera and takes its value
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters param, int cameraId) {

                // Supported values must be read first, because that call selects the mType that
                // readCameraValue relies on.
                readSupportedValues(cameraId);

                readCameraValue();

            }
        });

        // Turns HDR away from "on" when the chosen flash value can't be used together with it
        setUiInteractionBehavior(new UiInteractionBehavior<String>() {
            @Override
            public void performWrite(ISetting<String> source, String origin) {
                //Handle HDR and Flash Interactions
                AppSettings settings = CameraApp.getInstance().getSettings();
                HdrSetting hs = settings.getHdrSetting();
                List<String> hdrList = hs.getAllowedSupportedValues();

                // For example, if HDR allows only on and off and flash is auto, that counts as a
                // conflict and HDR becomes off. If HDR offers auto, flash auto is no conflict.
                boolean hdrHasAutoMode = hdrList.contains("auto");
                boolean hdrFlashUnsupported =
                        !hs.supportsFlash()
                        && ("on".equals(getValue())
                                || "torch".equals(getValue())
                                || ("auto".equals(getValue())
                                && !hdrHasAutoMode));

                if (hdrFlashUnsupported
                        && "on".equals(hs.getValue())) {
                    if (hdrHasAutoMode) {
                        hs.setValue("auto");
                    } else if (hdrList.contains("off")) {
                        hs.setValue("off");
                    }

                    // Recorded so that the next getUpdateType reports PARAM_AND_RESTART for this
                    // flash change.
                    mUiInteractionNeedsRestart =
                            hs.getUpdateType() == ISetting.UpdateType.PARAM_AND_RESTART;
                }
            }

        });

        // Key: class name, use case, camera id and, when present, the mod model name
        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public String getKey(ISetting<String> source) {
                AppSettings settings = CameraApp.getInstance().getSettings();

                StringBuilder modModelName = new StringBuilder();
                String model = (String) settings.get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
                // Without a mod model name the key has no model suffix, so one value is shared by
                // every accessory on that camera and use case.
                if (null != model) {
                    modModelName.append(".").append(model);
                }
                // For example, photo mode on camera 0 with model X gives
                // "com.motorola.camera.settings.FlashSetting.photo.0.X". Outside photo and video
                // modes the use-case part is omitted.
                return new StringBuilder()
                    .append(FlashSetting.class.getCanonicalName())
                    .append(isPhotoMode() ? ".photo" :
                            isVideoMode() ? ".video" : "")
                    .append(".")
                    .append(String.valueOf(settings.getCameraIdSetting().getValue()))
                    .append(modModelName)
                    .toString();
            }
        });

    }

    public int getType() {
        return mType;
    }

    /**
     * Removes persisted video flash values for every camera and model, then allows all four values
     * again. Nothing is written when no key matches VIDEO_PATTERN.
     */
    public void clearVideoCachedValue() {
        List<String> keys = new ArrayList<String>();
        Pattern videoPattern = Pattern.compile(VIDEO_PATTERN);
        Set<String> all = CameraApp.getInstance().getPreferences().getAll().keySet();
        for (String key : all) {
            if (videoPattern.matcher(key).matches()) {
                keys.add(key);
            }
        }

        if (!keys.isEmpty()) {
            SharedPreferences.Editor prefsEditor =
                CameraApp.getInstance().getPreferences().edit();
            for (String videoKey : keys) {
                prefsEditor.remove(videoKey);
            }
            prefsEditor.apply();
        }

        setAllowedValues(ALL_ALLOWED_LIST);
    }


    @Override
    protected void setValuePriv(String value) {
        super.setValuePriv(value);
        // Every internal value change, including a value read from the camera, is pushed down to
        // the HW and SW settings.
        propagateValue();
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        // Reading the update type consumes the restart flag, so a second call returns the plain
        // update type.
        ISetting.UpdateType superResult = mUiInteractionNeedsRestart
                ? ISetting.UpdateType.PARAM_AND_RESTART : super.getUpdateType();
        mUiInteractionNeedsRestart = false;
        return superResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPostModeChange(int mode, int lastMode, int cameraId) {
        /*
         * This method then dictates the allowed values for the flash setting. However
         * the possible values are coded based on the resources coded for this class,
         * and then restricted based off of these modes.
         */
        mMode = mode;

        List<String> newAllowedValues;

        // Modes 7 and 2 allow only off. A mode not listed leaves the allowed values null.
        if (mode != 7) {
            switch (mode) {
                case 0:
                case 4:
                    // The back camera in modes 0 and 4 gets only auto, on and off. Other cameras
                    // also get torch, labeled setting_torch.
                    if (CameraApp.getInstance().getSettings().getCameraIdSetting().isBackCamera()) {
                        newAllowedValues = sAutoOnOffArray;
                        break;
                    }
                    newAllowedValues = ALL_ALLOWED_LIST;
                    addValueToResourceEntry(
                            Camera.Parameters.FLASH_MODE_TORCH, R.string.setting_torch);
                    break;
                case 1:
                case 3:
                    // Modes 1 and 3 offer torch and off and relabel torch as setting_torch_on. The
                    // label stays until another mode change replaces it.
                    newAllowedValues = TORCH_OFF_LIST;
                    addValueToResourceEntry(
                            Camera.Parameters.FLASH_MODE_TORCH, R.string.setting_torch_on);
                    break;
                case 2:
                    newAllowedValues = OFF_LIST;
                    break;
                default:
                    newAllowedValues = null;
                    break;
            }
        } else {
            newAllowedValues = OFF_LIST;
        }

        /*
         * Use readSupportedValues to identify which HW and SW modes are supported and
         * read in the current state
         */
        readSupportedValues(cameraId);

        // Supported and allowed values both reflect the new mode before the persisted value is
        // read.
        setAllowedValues(newAllowedValues);

        // Reads the persisted value for the current use case and camera
        getPersistBehavior().performRead(this);

        // This runs after the persisted value is loaded, so it checks the flash value restored for
        // the new use case.
        reconcileHdrFlashSetting(mode, lastMode);
    }

    /**
     * {@inheritDoc} The default value for Flash is auto for the photo use
     * cases, off otherwise
     */
    @Override
    public String getDefaultValue() {
        // Modes 0 and 4 are the same modes isPhotoMode treats as photo. Before any mode change,
        // mMode is 0, so the default is auto.
        return (mMode == 0 || mMode == 4)
                ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
    }

    /*
     * Debugging purposes.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append(super.toString())
            .append(" Type: ")
            .append(mType == FlashSetting.SW_TYPE ? "SW_TYPE"
                    : "HW_TYPE")
            .append(" UseCase: ")
            .append(isPhotoMode() ? "photo" : isVideoMode() ? "video" : "?")
            .toString();
    }

    /*
     * Takes the value from the HW or SW flash setting, whichever type was
     * selected in readSupportedValues.
     */
    protected void readCameraValue() {
        // If mType matches neither type, the value is left unchanged.
        if (mType == HW_TYPE) {
            setValuePriv(getHwSetting().getValue());
        } else if (mType == SW_TYPE) {
            setValuePriv(getSwSetting().getValue());
        }
    }

    protected void propagateValue() {
        /*
         * Given the Flash value selected by the user, it has to be propagated to the underlying
         * two settings. Each one gets the value if it supports it, otherwise off.
         */
        String newFlashValue = getValue();
        FlashHwSetting hWSetting = getHwSetting();
        FlashSwSetting sWSetting = getSwSetting();

        List<String> hWSupportedValues = hWSetting.getSupportedValues();
        List<String> sWSupportedValues = sWSetting.getSupportedValues();

        // A sub-setting that supports neither the value nor off is left unchanged. For example,
        // torch with SW supporting [auto, on, off] sets SW to off.
        if (hWSupportedValues.contains(newFlashValue)) {
            hWSetting.setValue(newFlashValue);
        } else if (hWSupportedValues.contains("off")) {
            hWSetting.setValue("off");
        }

        if (sWSupportedValues.contains(newFlashValue)) {
            sWSetting.setValue(newFlashValue);
        } else if (sWSupportedValues.contains("off")) {
            sWSetting.setValue("off");
        }
    }

    protected void reconcileHdrFlashSetting(int mode, int currentMode) {
        // Here currentMode holds the previous mode. A value of -1 while now in a photo mode with
        // HDR on triggers the fallback.
        boolean chgToVideoFromHdrPhoto = "on".equals(
                CameraApp.getInstance().getSettings().getHdrSetting().getValue())
                && (currentMode == -1 && isPhotoMode());

        // Switching from mode 1 or 3 into mode 0 while HDR photo is persisted as on also triggers
        // it.
        boolean chgToPhotoFromVideoPhotoPersisted = (mode == 0
                && (currentMode == 1 || currentMode == 3))
                && "on".equals(getHdrPhotoPersistedValue());

        // With HDR on, flash "on" or "torch" falls back to auto, or off
        if (chgToVideoFromHdrPhoto || chgToPhotoFromVideoPhotoPersisted) {
            if ("on".equals(this.getValue()) || "torch".equals(this.getValue())) {
                List<String> flashList = this.getAllowedSupportedValues();
                if (flashList.contains("auto")) {
                    this.setValue("auto");
                } else if (flashList.contains("off")) {
                    this.setValue("off");
                }
            }
        }
    }

    protected void readSupportedValues(int cameraId) {

        if (Util.DEBUG) {
            Log.d(TAG, "readSupportedValues cameraId:" + cameraId);
        }

        List<String> newSupportedValues = null;
        FlashHwSetting hWSetting = getHwSetting();
        FlashSwSetting sWSetting = getSwSetting();

        /*
         * Photo use cases use the HW flash if it has more than one value or this is the
         * back camera, otherwise the SW flash on the front camera if it has more than one
         * value. Other use cases always use the HW flash.
         */
        if (isPhotoMode()) {
            // In photo modes where neither branch applies, mType keeps its previous value and the
            // supported values become null.
            if (hWSetting.getSupportedValues().size() > 1
                    || CameraApp.getInstance().getBackCameraId() == cameraId) {
                mType = HW_TYPE;
                newSupportedValues = hWSetting.getSupportedValues();
            } else if (sWSetting.getSupportedValues().size() > 1
                    && CameraApp.getInstance().getFrontCameraId() == cameraId) {

                mType = SW_TYPE;
                newSupportedValues = sWSetting.getSupportedValues();
            }
        } else {
            mType = HW_TYPE;
            newSupportedValues = hWSetting.getSupportedValues();
        }

        setSupportedValues(newSupportedValues);
    }

    protected FlashHwSetting getHwSetting() {
        return CameraApp.getInstance().getSettings().getFlashHwSetting();
    }

    protected FlashSwSetting getSwSetting() {
        return CameraApp.getInstance().getSettings().getFlashSwSetting();
    }

    protected void setupResources() {
        setSettingName(R.string.setting_auto_flash);
        setSettingDialogTitle(R.string.setting_flash_dialog_title);

        // Value label string id, toast string id, icon id
        addValueToResourceEntry("auto", R.string.setting_topbar_flash_auto);
        addValueToToastResourceEntry("auto", R.string.setting_auto_flash_on);
        addValueToIconEntry("auto", 150);

        addValueToResourceEntry("off", R.string.setting_off);
        addValueToToastResourceEntry("off", R.string.setting_auto_flash_off);
        addValueToIconEntry("off", 153);

        addValueToResourceEntry("on", R.string.setting_on);
        addValueToToastResourceEntry("on", R.string.setting_flash_on);
        addValueToIconEntry("on", 155);

        addValueToResourceEntry("torch", R.string.setting_torch_on);
        addValueToToastResourceEntry("torch", R.string.setting_flash_torch);
        addValueToIconEntry("torch", 174);

        addValueToSelectedIconEntry("auto", 152);
        addValueToSelectedIconEntry("on", 156);
        addValueToSelectedIconEntry("off", 154);
        addValueToSelectedIconEntry("torch", 175);

        setDefaultIcon(153);

    }

    protected boolean isPhotoMode() {
        return mMode == 0
                || mMode == 4;
    }

    protected boolean isVideoMode() {
        return mMode == 1
                || mMode == 3;
    }
    /**
     * Returns the persisted photo value for HDR setting for the current mod model,
     * auto if none is persisted.
     * @return String value of the persisted data for key.
     */
    public String getHdrPhotoPersistedValue() {
        // Reads preferences directly with the key "com.motorola.camera.settings.HdrSetting.photo",
        // plus ".<model>" when set. No camera id is part of this key.
        StringBuilder key = new StringBuilder();
        SharedPreferences prefs = CameraApp.getInstance().getPreferences();
        String model = (String) CameraApp.getInstance().getSettings()
                .get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
        key.append(HdrSetting.class.getCanonicalName());
        key.append(".").append("photo");
        model = (model != null) ? "." + model : "";
        key.append(model);
        return prefs.getString(key.toString(), "auto");
    }

}
