package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class when the device state is unknown.
 */
public class DriveStateUnknownException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Method to generate an driving mode unknown exception.
     * @param    throwable    A throwable containing the original exception
     */
    public DriveStateUnknownException (Throwable throwable) {
        // The cause becomes getCause(); the message is derived from it, or null when it is null.
        super(throwable);
    }

}
