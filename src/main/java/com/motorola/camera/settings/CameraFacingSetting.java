package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.ShallowPersistBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * The facing used by the camera. Its supported values come from whichever cameras the device
 * reports, checked once when the setting is built.
 */
public class CameraFacingSetting extends Setting<Integer> {

    public CameraFacingSetting() {
        super(AppSettings.SETTING.CAMERA_FACING);
        setPersistBehavior(new ShallowPersistBehavior<Integer>());

        // Only facings whose camera id is not -1 are listed, back first. With no camera the list
        // is empty.
        final List<Integer> versals = new ArrayList<Integer>();
        if (CameraApp.getInstance().getBackCameraId() != -1) {
            versals.add(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        if (CameraApp.getInstance().getFrontCameraId() != -1) {
            versals.add(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        setSupportedValues(versals);
    }

    /**
     * Get the default value.
     *
     * @return The default value. Returns -1 (invalid) if the camera is not present.
     */
    @Override
    public Integer getDefaultValue() {
        // Back wins over front when both exist. The -1 fallback is never among the supported
        // values.
        if (CameraApp.getInstance().getBackCameraId() != -1) {
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        if (CameraApp.getInstance().getFrontCameraId() != -1) {
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return -1;
    }

    /**
     * Toggle the setting. This operation is only valid when there are two cameras.
     *
     * @return True if the current setting can be toggled, false otherwise.
     */
    public boolean toggle() {
        // Needs both facings. Any value other than back, including -1, flips to back.
        if (getSupportedValues().size() > 1) {
            int currentFacing = getValue();
            currentFacing = currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK ?
            Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            setValue(currentFacing);
            return true;
        } else {
            return false;
        }
    }

    public void reset() {
        setValue(getDefaultValue());
    }

    /**
    * @return true if current facing is back camera
    */
    public boolean isBackCamera() {
        return getValue() == Camera.CameraInfo.CAMERA_FACING_BACK;
    }
}
