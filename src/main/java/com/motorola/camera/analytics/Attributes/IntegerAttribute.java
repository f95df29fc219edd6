/*
 * Records an int check-in field into an event Bundle. The one-argument constructor makes the field
 * mandatory with a default of 0, so any non-null value, 0 included, is written; the two-argument
 * one writes only values other than its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

/**
 * Attributes built with only a name are mandatory and written whenever they have a value. Those
 * built with a default are written only when they differ from that default.
 */
public class IntegerAttribute implements iAttribute<Integer> {
    private final String mName;
    private final int mDefault;
    private final boolean mMandatory;

    public IntegerAttribute(String name) {
        this(name, 0, true);
    }

    public IntegerAttribute(String name, int def) {
        this(name, def, false);
    }

    private IntegerAttribute(String name, int def, boolean mandatory) {
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    public boolean isValid(Integer value) {
        return value != null;
    }

    @Override
    public boolean isDefault(Integer value) {
        return value != null && value == mDefault;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Integer value) {
        // Mandatory fields skip the default test: with new IntegerAttribute("n") a 0 is written,
        // with new IntegerAttribute("n", 0) it is dropped.
        if (isValid(value) && (mMandatory || !isDefault(value))) {
            b.putInt(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle data) {
        // For a mandatory field a key missing from data reads as 0 and is still written.
        record(b, data.getInt(mName, mDefault));
    }
}
