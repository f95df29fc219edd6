/*
 * Looks up one declared method by name and parameter types once, at construction, and afterwards
 * calls it by reflection. A missing class, a missing method or a lookup error marks the wrapper
 * invalid, and invoke then only warns.
 */
package com.motorola.camera.device.framework;

import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A method of a vendor extension class, looked up by reflection. When the class or the method is
 * absent the wrapper is invalid and every invoke only logs.
 */
class MethodWrapper {
    private final String mLogTag;
    private final String mMethodName;
    private final Class[] mParamTypes;

    /** Null when the method could not be found. */
    Method mMethod;
    boolean mIsValid;

    /**
     * @param cls the class that declares the method; null when that class is absent
     * @param methodName the method name
     * @param tag the log tag of the owner
     * @param params the parameter types; null means none
     */
    MethodWrapper(Class cls, String methodName, String tag, Class... params) {
        mLogTag = tag;
        mMethodName = methodName;
        // A null array becomes an empty one, so that both the lookup and toString can use it.
        mParamTypes = (params == null) ? new Class[0] : params;
        try {
            if (cls != null) {
                // getDeclaredMethod sees only methods declared on cls itself, not inherited ones;
                // setAccessible allows calling non-public ones.
                mMethod = cls.getDeclaredMethod(methodName, mParamTypes);
                mMethod.setAccessible(true);
                mIsValid = true;
            }
        } catch (NoSuchMethodException | RuntimeException e) {
            // Logging this works because the name and parameter types were assigned before the
            // lookup.
            if (Util.DEBUG) Log.d(mLogTag, this + " not supported", e);
            mMethod = null;
            mIsValid = false;
        }
    }

    /**
     * Calls the method without arguments.
     */
    public void invoke(Object receiver) {
        invoke(receiver, new Object[0]);
    }

    /**
     * Calls the method with the given arguments. Failures inside the method are logged.
     */
    public void invoke(Object receiver, Object... args) {
        if (!mIsValid) {
            Log.w(mLogTag, this + " not supported");
            return;
        }
        try {
            // The return value is discarded; failures inside the method arrive as
            // InvocationTargetException and are only logged, so callers cannot tell they happened.
            mMethod.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(mLogTag, this + " failure", e);
        }
    }

    @Override
    public String toString() {
        return mMethodName + Arrays.toString(mParamTypes);
    }
}
