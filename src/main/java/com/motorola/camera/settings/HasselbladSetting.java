/*
 * An integer setting with no behaviors that defaults to 0 and sets a fixed default icon.
 */
package com.motorola.camera.settings;

public class HasselbladSetting extends Setting<Integer> {

  public HasselbladSetting() {
    super(AppSettings.SETTING.HASSELBLAD);
    setDefaultIcon(49);
  }

  @Override
  public Integer getDefaultValue() {
    return 0;
  }
}
