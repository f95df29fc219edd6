/*
 * Records a boolean check-in field into an event Bundle only when the value is non-null and
 * differs from the default. When read from a SynchronizedBundle, a missing key yields the default
 * and so writes nothing.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

/**
 * Written only when the value differs from the default.
 */
public class BooleanAttribute implements iAttribute<Boolean> {
    private final String mName;
    private final boolean mDefault;

    public BooleanAttribute(String name, boolean def) {
        mName = name;
        mDefault = def;
    }

    public boolean isValid(Boolean value) {
        return value != null;
    }

    @Override
    public boolean isDefault(Boolean value) {
        return value != null && value == mDefault;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Boolean value) {
        if (isValid(value) && !isDefault(value)) {
            b.putBoolean(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle data) {
        // A key absent from data reads as mDefault, which the record call above then skips.
        record(b, data.getBoolean(mName, mDefault));
    }
}
