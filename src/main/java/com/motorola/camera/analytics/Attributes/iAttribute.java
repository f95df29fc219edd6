/*
 * The shared shape of the typed check-in fields, so a caller can write each one into an event
 * Bundle, either from a value or from a SynchronizedBundle.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

/**
 * A named check-in field: records a value, or the value stored under its name, into an event.
 */
public interface iAttribute<T> {
    String name();

    boolean isDefault(T value);

    void record(Bundle b, T value);

    void record(Bundle b, SynchronizedBundle data);
}
