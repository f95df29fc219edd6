package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * This class represents the HDR Frames setting. It has custom camera and persistence behaviors.
 */
public class HdrFramesSetting extends Setting<String> {

  private static final String PARAM_KEY = "mot-hdr-frame-count";

  private static final String PARAM_VALUES_KEY = "mot-hdr-frame-count-values";

  /**
   * Creates a new HDR Frames setting.
   */
  public HdrFramesSetting() {
    super(AppSettings.SETTING.HDR_FRAMES);
    setCameraBehavior(new CameraParamBehavior() {

      @Override
      protected void performRead(Camera.Parameters params, int cameraId) {
        // Read before the supported list and not checked against it.
        setValueWithoutBehavior(params.get(PARAM_KEY));
        setSupportedValues(parseParameters(params, PARAM_VALUES_KEY));
      }

      @Override
      protected void performWrite(Camera.Parameters params, int cameraId) {
        // Without a hardware value there is nothing to write, since no default exists.
        if (getValue() != null) {
          params.set(PARAM_KEY, getValue());
        }
      }
    });

    setPersistBehavior(new PersistStringBehavior() {

      @Override
      public void performRead(ISetting<String> setting) {
        // Falls back to the value read from the camera when nothing is stored.
        mPersistedValue = CameraApp.getInstance().getPreferences()
                .getString(getKey(setting), HdrFramesSetting.this.getValue());
        // Applied only if the hardware still lists it, so a stored count the camera no longer
        // supports is ignored.
        if (setting.getSupportedValues().contains(mPersistedValue)) {
          setting.setValueFromPersist(mPersistedValue);
        }
      }
    });
  }

  @Override
  public String getDefaultValue() {
    // There is no default supported value for this setting. It must be read from
    // the hardware.
    return null;
  }
}
