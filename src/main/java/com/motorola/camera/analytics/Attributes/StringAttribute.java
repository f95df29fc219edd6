/*
 * Describes one named string field of an analytics event and writes a value into an output Bundle
 * only when it should be logged. A mandatory attribute (one-argument constructor) writes every
 * value, while an attribute with a default writes only non-empty values that differ from that
 * default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.camera.analytics.SynchronizedBundle;

public class StringAttribute implements iAttribute<String> {
    private final String mName;
    private final String mDefault;
    private final boolean mMandatory;

    public StringAttribute(String name) {
        this(name, null, true);
    }

    public StringAttribute(String name, String def) {
        this(name, def, false);
    }

    private StringAttribute(String name, String def, boolean mandatory) {
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    public boolean isValid(String value) {
        return !TextUtils.isEmpty(value);
    }

    @Override
    public boolean isDefault(String value) {
        return mDefault != null && mDefault.equals(value);
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, String value) {
        // && binds before ||, so a mandatory attribute writes even null or empty values;
        // otherwise, with default "MISC", "MISC" is skipped and "BACK" is written.
        if (mMandatory || isValid(value) && !isDefault(value)) {
            b.putString(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle data) {
        String value = data.getString(mName);
        record(b, value);
    }
}
