/*
 * Unchecked, as an IllegalArgumentException, for check-in data that holds a value the event can't
 * map.
 */
package com.motorola.camera.analytics;

/**
 * Thrown (in debug builds only) when data meant for a check-in has a value the event can't map.
 */
public class UnexpectedAnalyticDataException extends IllegalArgumentException {
    public UnexpectedAnalyticDataException(String message) {
        super(message);
    }
}
