package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class for camera initialization related exceptions.
 */
public class InitException extends Exception {

    /**
     * Method to generated the number camera initialization related exceptions.
     */
    public InitException() {
        // No message and no cause; getMessage() returns null.
        super();
    }

    /**
     * Method to generated the number camera initialization related exceptions.
     * @param    message    An error message to be associated with the exception.
     */
    public InitException(String message) {
        // Carries only a message; getCause() stays null.
        super(message);
    }

}
