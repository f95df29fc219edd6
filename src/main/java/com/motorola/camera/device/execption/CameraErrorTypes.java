/*
 * Enumerates camera failure kinds, each with a fixed string label that getName returns instead of
 * the constant's own name().
 */
package com.motorola.camera.device.execption;

public enum CameraErrorTypes {
    CAMERA_OPEN_ERROR ("CAMERA_OPEN"),
    CAMERA_DISABLED_ERROR ("CAMERA_DISABLED"),
    CAMERA_ERROR_UNKNOWN ("UNKNOWN"),
    CAMERA_ERROR_SERVER_DIED ("CAMERA_SERVER_DIED"),
    VID_REC_START_ERR ("VID_REC_START_ERR");

    private final String mName;

    CameraErrorTypes(String name) {
      mName = name;
    }

    public String getName() {
      return mName;
    }
}
