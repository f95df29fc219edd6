package com.motorola.camera.settings;

import android.hardware.Camera;
import android.text.TextUtils;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * A class that represents the focus modes supported by the camera.
 */
public class FocusModeSetting extends Setting<String> {

  public static final String FOCUS_MODE_MANUAL = "manual";

  /**
   * Sets up the persist and camera behaviors of the focus mode.
   */
  public FocusModeSetting() {
    super(AppSettings.SETTING.FOCUS);
    setPersistBehavior(new PersistStringBehavior());
    setCameraBehavior(new CameraParamBehavior() {

      @Override
      protected void performInitialSetup(Camera.Parameters params, int cameraId) {
        // Later mode changes pick focus modes only from this list.
        setSupportedValues(params.getSupportedFocusModes());
      }

      @Override
      protected void performRead(Camera.Parameters params, int cameraId) {
        setValuePriv(params.getFocusMode());
      }

      @Override
      protected void performWrite(Camera.Parameters params, int cameraId) {
        params.setFocusMode(getValue());
      }
    });
  }

  @Override
  public String getDefaultValue() {
    return CameraApp.getInstance().getResources().getString(R.string.pref_camera_focus_mode_default);
  }

  /**
   * After a mode change the focus mode is reset, except in the one case excluded below.
   */
  @Override
  public void onPostModeChange(int oldTextureId, int oldTextureIdIndex, int newTextureIdIndex) {
    // Leave the focus mode alone only for mode 4 with index -1.
    if (4 != oldTextureId || oldTextureIdIndex != -1) {
      if(getSupportedValues().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        // Prefer continuous picture focus when the camera supports it.
        setValueWithoutBehavior(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else {
        String defaultFocus = getDefaultValue();
        // If neither continuous picture nor the default is supported, the current mode is kept.
        if(getSupportedValues().contains(defaultFocus)) {
          // Try and revert back to the default focus.
          setValueWithoutBehavior(getDefaultValue());
        }
      }
    }
  }

  /**
   * TextUtils.equals returns false for a null value.
   */
  public boolean isManualFocusMode() {
    return TextUtils.equals(FOCUS_MODE_MANUAL, getValue());
  }
}
