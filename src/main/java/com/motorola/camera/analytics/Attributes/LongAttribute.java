/*
 * Records a long check-in field into an event Bundle. The one-argument constructor makes the field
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
public class LongAttribute implements iAttribute<Long> {
    private final String mName;
    private final long mDefault;
    private final boolean mMandatory;

    public LongAttribute(String name) {
        this(name, 0L, true);
    }

    public LongAttribute(String name, long def) {
        this(name, def, false);
    }

    private LongAttribute(String name, long def, boolean mandatory) {
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    public boolean isValid(Long value) {
        return value != null;
    }

    @Override
    public boolean isDefault(Long value) {
        return value != null && value == mDefault;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Long value) {
        // Mandatory fields skip the default test: with new LongAttribute("t") a 0 is written, with
        // new LongAttribute("t", 0L) it is dropped.
        if (isValid(value) && (mMandatory || !isDefault(value))) {
            b.putLong(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle data) {
        // For a mandatory field a key missing from data reads as 0 and is still written.
        record(b, data.getLong(mName, mDefault));
    }
}
