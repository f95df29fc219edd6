/*
 * Stores an IBinder in an Intent's extras. It first tries the hidden putExtra overload found by
 * reflection; if that lookup or call fails, the binder goes in through a Bundle merged into the
 * extras.
 */
package com.motorola.camera.env;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflected version of the hidden Intent.putExtra(String, IBinder).
 */
public class IntentReflection {

    private static final String TAG = IntentReflection.class.getSimpleName();

    private IntentReflection() {
    }

    /**
     * Puts a binder extra into the intent; where the hidden method is missing the binder goes in
     * through a Bundle.
     */
    public static void putExtra(Intent intent, String name, IBinder value) {
        try {
            // getMethod finds only public methods, and the lookup is repeated on every call.
            Method putExtra = Intent.class.getMethod("putExtra", String.class, IBinder.class);
            putExtra.invoke(intent, name, value);
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (Util.DEBUG) Log.d(TAG, "Intent.putExtra(String, IBinder) not available", e);
        }
        // Bundle.putBinder is public API, and putExtras copies the bundle's entries into the
        // intent.
        Bundle bundle = new Bundle();
        bundle.putBinder(name, value);
        intent.putExtras(bundle);
    }
}
