package com.motorola.camera.fsm.actions;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.settings.AppSettings;

/**
 * A base class for scenarios related to capturing pictures.
 */
public abstract class CaptureActions extends BaseActions {
  public CaptureActions(CameraFSM cameraFSM) {
    super(cameraFSM);
  }

  /**
   * Notify whether this shot was a raw capture
   */
  public boolean isRawCapture() {
    // Defaults to false; subclasses that take raw shots override it.
    return false;
  }

  /**
   * Notify what shot type this capture was.
   */
  abstract public ShotType getShotType();


  /**
   * Whether a metering or focus region of interest is set in AppSettings
   */
  protected boolean hasRoiBeenSet() {
    AppSettings settings = CameraApp.getInstance().getSettings();
    // Either area counts. Any non-null value counts as set, even an empty list.
    return (settings.getMeteringAreasSetting().getValue() != null || settings
            .getFocusAreasSetting().getValue() != null);
  }

  /**
   * Whether a non-zero exposure compensation is set in AppSettings
   */
  protected boolean hasExposureCompensationBeenSet() {
    AppSettings settings = CameraApp.getInstance().getSettings();
    int exposureCompensation = settings.getExposureCompSetting().getValue();
    // Any nonzero value counts, negative or positive.
    return (exposureCompensation != 0);
  }


}
