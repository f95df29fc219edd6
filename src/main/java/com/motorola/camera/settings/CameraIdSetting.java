/*
 * Holds the id of the active camera among the back, front and external ids reported by the app,
 * where -1 marks an absent camera. The constructor lists the present ids as supported values, and
 * the default picks one by a fixed priority. getNextCamera and attemptSwitch let callers step
 * through the cameras while refusing ids outside the supported list.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.behavior.ShallowPersistBehavior;

import java.util.ArrayList;
import java.util.List;

public class CameraIdSetting extends Setting<Integer> {

    public CameraIdSetting() {
        super(AppSettings.SETTING.CAMERA_ID);
        setPersistBehavior(new ShallowPersistBehavior<Integer>());

        List<Integer> cameraIds = new ArrayList<>();
        int backCameraId = CameraApp.getInstance().getBackCameraId();
        int frontCameraId = CameraApp.getInstance().getFrontCameraId();
        int externalCameraId = CameraApp.getInstance().getExternalCameraId();

        // The order is back, front, external. Ids equal to -1 are left out, so the list may be
        // empty.
        if (backCameraId != -1) {
            cameraIds.add(backCameraId);
        }
        if (frontCameraId != -1) {
            cameraIds.add(frontCameraId);
        }
        if (externalCameraId != -1) {
            cameraIds.add(externalCameraId);
        }

        setSupportedValues(cameraIds);
    }

    @Override
    public Integer getDefaultValue() {
        int backCameraId = CameraApp.getInstance().getBackCameraId();
        int frontCameraId = CameraApp.getInstance().getFrontCameraId();
        // When ModHelper.isMotoAlexaMod() holds and a front camera exists, front wins. Otherwise
        // the choice is external, then back, then front, and -1 if none exists.
        if (ModHelper.isMotoAlexaMod() && frontCameraId != -1) {
            return frontCameraId;
        }
        int externalCameraId = CameraApp.getInstance().getExternalCameraId();
        if (externalCameraId != -1) {
            return externalCameraId;
        } else if (backCameraId != -1) {
            return backCameraId;
        } else if (frontCameraId != -1) {
            return frontCameraId;
        } else {
            return -1;
        }
    }

    public void reset() {
        setValue(getDefaultValue());
    }

    public boolean isBackCamera() {
        int backCameraId = CameraApp.getInstance().getBackCameraId();
        return backCameraId == getValue();
    }

    public boolean isFrontCamera() {
        int frontCameraId = CameraApp.getInstance().getFrontCameraId();
        return frontCameraId == getValue();
    }

    public boolean isExternalCamera() {
        int externalCameraId = CameraApp.getInstance().getExternalCameraId();
        return externalCameraId == getValue();
    }

    public int getNextCamera() {
        int backCameraId = CameraApp.getInstance().getBackCameraId();
        int frontCameraId = CameraApp.getInstance().getFrontCameraId();
        int externalCameraId = CameraApp.getInstance().getExternalCameraId();

        // -1 means no camera to switch to
        int nextCameraId = -1;

        // With all three present the cycle is back to front, front to external, external to back.
        // A missing camera is skipped, so with only back and front it alternates between them. If
        // the current id matches none of the three, -1 is returned.
        if (isExternalCamera()) {
            if (backCameraId != -1) {
                nextCameraId = backCameraId;
            } else if (frontCameraId != -1) {
                nextCameraId = frontCameraId;
            }
        } else if (isFrontCamera()) {
            if (externalCameraId != -1) {
                nextCameraId = externalCameraId;
            } else if (backCameraId != -1) {
                nextCameraId = backCameraId;
            }
        } else if (isBackCamera()) {
            if (frontCameraId != -1) {
                nextCameraId = frontCameraId;
            } else if (externalCameraId != -1) {
                nextCameraId = externalCameraId;
            }
        }

        return nextCameraId;
    }

    public boolean attemptSwitch(int targetCameraId) {
        // Ids not in the supported list, including -1, leave the value unchanged and return false.
        if (getSupportedValues().contains(targetCameraId)) {
            setValue(targetCameraId);
            return true;
        }
        return false;
    }
}
