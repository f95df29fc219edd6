/*
 * A checked exception, so every caller of CheckinEvent.publish must handle a device that can't
 * take the event.
 */
package com.motorola.camera.analytics;

/**
 * Thrown when the device offers no check-in service to publish analytics events to.
 */
public class UnsupportedException extends Exception {
    public UnsupportedException() {
        super();
    }

    public UnsupportedException(String message) {
        super(message);
    }
}
