/*
 * Checked exception that OpenCameraCallable returns, not throws, when policy blocks the camera,
 * before any camera call is made.
 */
package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class for a camera disabled by the device policy.
 */
public class CameraDisabledException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param    message    An error message to be associated with the exception.
     */
    public CameraDisabledException(String message) {
        super(message);
    }
}
