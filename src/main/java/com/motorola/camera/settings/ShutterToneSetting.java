/*
 * A boolean shutter-sound setting that can be locked on. The constructor computes mSoundForced
 * once, from a device property and from the back and front camera infos. When sound is forced, the
 * supported and allowed values are null and no persist behavior is installed. In that case
 * setValue and getDefaultValue both yield true whatever the input.
 */
package com.motorola.camera.settings;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class ShutterToneSetting extends Setting<Boolean> {

    private final boolean mSoundForced;

    public ShutterToneSetting() {
        super(SETTING.SHUTTER_TONE);

        // This must run before getDefaultValue below, because getDefaultValue reads mSoundForced.
        mSoundForced = isCameraSoundForced();

        if (mSoundForced) {
            setSupportedValues(null);
            setAllowedValues(null);
        } else {
            setSupportedValues(sBooleanArray);
            setAllowedValues(sBooleanArray);
            setPersistBehavior(new PersistBooleanBehavior());
        }
        
        // initialize the setting to prevent NPEs elsewhere
        // getValue() will always be true in a force-sound case
        setValuePriv(getDefaultValue());
        setSettingName(R.string.setting_shutter_tone);
        addValueToResourceEntry(true, R.string.setting_true);
        addValueToResourceEntry(false, R.string.setting_false);
        addValueToIconEntry(true, 127);
        addValueToIconEntry(false, 127);
        setDefaultIcon(127);
    }

    @Override
    public void setValue(Boolean value) {
        // OR-ing with mSoundForced turns any request into true when sound is forced; for example,
        // setValue(false) stores true.
        super.setValue(mSoundForced || value);
    }

    @Override
    public Boolean getDefaultValue() {
        return mSoundForced ||
               CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_shutter_tone_default);
    }

    /**
     * Report whether the camera shutter sound is forced.
     *
     * @return true if the shutter sound is forced.
     */
    private boolean isCameraSoundForced() {
        boolean forcedByProperty = DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.SOUND_FORCED) == 1;
        if (Util.DEBUG && forcedByProperty) {
            Log.d(TAG, "camera sound forced ON through build property");
        }

        CameraApp app = CameraApp.getInstance();
        // This is true only when neither the back nor the front camera can disable the shutter
        // sound; if either one can, it is false.
        boolean forcedByCameraInfo = !app.getCameraInfo(app.getBackCameraId()).canDisableShutterSound
                && !app.getCameraInfo(app.getFrontCameraId()).canDisableShutterSound;
        if (Util.DEBUG && forcedByCameraInfo) {
            Log.d(TAG, "camera sound forced ON through CameraInfo");
        }

        // Either source on its own forces the sound on.
        return forcedByProperty || forcedByCameraInfo;
    }

}
