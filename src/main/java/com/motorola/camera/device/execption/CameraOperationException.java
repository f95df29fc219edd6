package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class for camera operation related exceptions.
 */
public class CameraOperationException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Method to generated the camera operation related exceptions.
     * @param    throwable    A throwable containing the original exception
     */
    public CameraOperationException (Throwable throwable) {
        // Only wraps a cause; the message is the cause's toString(), or null when no cause is
        // given.
        super(throwable);
    }
}
