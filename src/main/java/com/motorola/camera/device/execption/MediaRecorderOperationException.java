/*
 * Checked wrapper whose cause is the failing throwable and whose message is that throwable's
 * toString, as Exception(Throwable) sets it.
 */
package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class for a failed MediaRecorder extension operation.
 */
public class MediaRecorderOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param    throwable    A throwable containing the original exception
     */
    public MediaRecorderOperationException(Throwable throwable) {
        super(throwable);
    }
}
