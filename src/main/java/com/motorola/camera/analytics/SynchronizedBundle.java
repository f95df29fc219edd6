/*
 * Wraps a private Bundle so that threads can read and write check-in data at the same time; each
 * method is synchronized on this object and forwards to the matching Bundle call. Each single call
 * is atomic, but a sequence such as containsKey then getLong is not, so a caller that needs one
 * must synchronize on this object itself.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A Bundle that can be shared between threads: every access is synchronized on this object.
 */
public class SynchronizedBundle {
    private final Bundle mBundle = new Bundle();

    public SynchronizedBundle() {
    }

    public synchronized void clear() {
        mBundle.clear();
    }

    public synchronized boolean containsKey(String key) {
        return mBundle.containsKey(key);
    }

    public synchronized void remove(String key) {
        mBundle.remove(key);
    }

    /**
     * Copies the given bundle's entries in under this object's lock and replaces values whose keys
     * already exist; the argument itself is not locked.
     */
    public synchronized void putAll(Bundle bundle) {
        mBundle.putAll(bundle);
    }

    public synchronized boolean getBoolean(String key) {
        // Without a default a missing key reads as false; getLong(key) likewise reads as 0 and
        // getString(key) as null.
        return mBundle.getBoolean(key);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        return mBundle.getBoolean(key, defaultValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    /**
     * getInt and getDouble offer only the defaulted form; a key stored with another type reads as
     * the default.
     */
    public synchronized int getInt(String key, int defaultValue) {
        return mBundle.getInt(key, defaultValue);
    }

    public synchronized void putInt(String key, int value) {
        mBundle.putInt(key, value);
    }

    public synchronized long getLong(String key) {
        return mBundle.getLong(key);
    }

    public synchronized long getLong(String key, long defaultValue) {
        return mBundle.getLong(key, defaultValue);
    }

    public synchronized void putLong(String key, long value) {
        mBundle.putLong(key, value);
    }

    public synchronized double getDouble(String key, double defaultValue) {
        return mBundle.getDouble(key, defaultValue);
    }

    public synchronized String getString(String key) {
        return mBundle.getString(key);
    }

    public synchronized String getString(String key, String defaultValue) {
        return mBundle.getString(key, defaultValue);
    }

    public synchronized void putString(String key, String value) {
        mBundle.putString(key, value);
    }

    public synchronized Serializable getSerializable(String key) {
        return mBundle.getSerializable(key);
    }

    public synchronized void putSerializable(String key, Serializable value) {
        mBundle.putSerializable(key, value);
    }
}
