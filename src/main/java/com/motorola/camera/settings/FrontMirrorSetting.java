/*
 * Keeps a persisted boolean for mirroring front-camera snapshots and maps it to and from a vendor
 * picture-flip camera parameter. On read, the front camera's parameter decides the value, while
 * other cameras fall back to the persisted value. On write, only the front camera gets the
 * parameter, and the flip axis follows the current rotation setting.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * This controls the front mirror setting, which is written to the front camera through the
 * snapshot picture flip parameter.
 * <p/>
 * For other cameras the persisted value is read instead.
 */
public class FrontMirrorSetting extends Setting<Boolean> {

  private static final String MIRROR_KEY = "snapshot-picture-flip";
  private static final String QCOM_FLIP_H = "flip-h";
  private static final String QCOM_FLIP_V = "flip-v";
  private static final String QCOM_FLIP_VH = "flip-vh";

  public FrontMirrorSetting() {
    super(AppSettings.SETTING.FRONT_MIRROR);
    setCameraBehavior(new CameraParamBehavior() {
      @Override
      protected void performRead(Camera.Parameters params, int cameraId) {
        setSupportedValues(sBooleanArray);
        readCameraValue(params, cameraId);
      }

      @Override
      protected void performWrite(Camera.Parameters params, int cameraId) {
        writeCameraValue(params, cameraId);
      }
    });
    setAllowedValues(sBooleanArray);
    setPersistBehavior(new PersistBooleanBehavior());
  }

  @Override
  public Boolean getDefaultValue() {
    return CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_front_mirror_default);
  }

  private void readCameraValue(Camera.Parameters params, int cameraId) {
    if(CameraApp.getInstance().getFrontCameraId() == cameraId) {
      String value = params.get(MIRROR_KEY);
      if(value != null) {
        // Any value other than the flash-mode off constant, including either flip value, counts as
        // mirrored.
        if (value.equals(Camera.Parameters.FLASH_MODE_OFF)) {
          setValuePriv(false);
        } else {
          setValuePriv(true);
        }
      }
    } else {
      // Other cameras have no flip parameter to read, so the stored preference supplies the value.
      getPersistBehavior().performRead(this);
    }
  }

  private void writeCameraValue(Camera.Parameters params, int cameraId) {
    if (CameraApp.getInstance().getFrontCameraId() == cameraId) {
      // A null value leaves the parameter untouched, and non-front cameras are never written.
      if (getValue() != null) {
        if (getValue()) {
          int rotation = CameraApp.getInstance().getSettings().getRotationSetting().getValue();
          // Rotation 90 or 270 selects the vertical flip value, and any other rotation, such as 0
          // or 180, selects the horizontal one.
          if(90 == rotation
              || 270 == rotation) {
            params.set(MIRROR_KEY, QCOM_FLIP_V);
          } else {
            params.set(MIRROR_KEY, QCOM_FLIP_H);
          }
        } else {
          params.set(MIRROR_KEY, Camera.Parameters.FLASH_MODE_OFF);
        }
      }
    }
  }
}
