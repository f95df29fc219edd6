/*
 * Records a double check-in field into an event Bundle, skipping null and any value exactly equal
 * to the default. A key missing from the SynchronizedBundle reads as the default and is skipped
 * too.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

/**
 * Written only when the value differs from the default.
 */
public class DoubleAttribute implements iAttribute<Double> {
    private final String mName;
    private final double mDefault;

    public DoubleAttribute(String name, double def) {
        mName = name;
        mDefault = def;
    }

    public boolean isValid(Double value) {
        return value != null;
    }

    @Override
    public boolean isDefault(Double value) {
        // Unboxes and compares with ==, so a NaN value never equals a NaN default and is always
        // written.
        return value != null && value == mDefault;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Double value) {
        if (isValid(value) && !isDefault(value)) {
            b.putDouble(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle data) {
        record(b, data.getDouble(mName, mDefault));
    }
}
