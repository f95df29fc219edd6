/*
 * Reflects whether the camera can take snapshots during video recording. Initial setup sets the
 * value to the parameters' support flag and offers both booleans only when snapshots are
 * supported, otherwise clearing the supported list. The allowed list stays both booleans, and the
 * default is false.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class VideoSnapshotSetting extends Setting<Boolean> {

    public VideoSnapshotSetting() {
        super(AppSettings.SETTING.VIDEO_SNAPSHOT);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters p, int cameraId) {
                final boolean supported = p.isVideoSnapshotSupported();
                setValuePriv(supported);
                // A null supported list marks the feature as unavailable, while the value set just
                // above still records false.
                setSupportedValues(supported ? sBooleanArray : null);
            }
        });

        setAllowedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }
}
