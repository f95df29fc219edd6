/*
 * Holds a persisted on/off preference that starts at the resource default and can be switched
 * between offering both boolean values and offering none.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class GoogleLensSetting extends Setting<Boolean> {
  public GoogleLensSetting() {
    super(AppSettings.SETTING.GOOGLE_LENS);

    setSupportedValues(sBooleanArray);
    setAllowedValues(sBooleanArray);

    setPersistBehavior(new PersistBooleanBehavior());
    setValuePriv(getDefaultValue());
  }

  @Override
  public Boolean getDefaultValue() {
    return CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_google_lens_default);
  }

  public void updateAllowedSupported(Boolean enabled) {
    // Null supported and allowed lists mark the setting as unavailable, while true restores both
    // choices.
    if (enabled) {
      setSupportedValues(sBooleanArray);
      setAllowedValues(sBooleanArray);
    } else {
      setSupportedValues(null);
      setAllowedValues(null);
    }
  }
}
