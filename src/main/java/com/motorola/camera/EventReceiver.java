/*
 * Base for receivers whose subclasses supply register and unregister. registerForEvents and
 * unregisterForEvents wrap those hooks with a flag, so each hook runs only when the registration
 * state actually changes.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * A broadcast receiver that registers itself for its events. Registering twice or unregistering
 * when not registered does nothing.
 */
public abstract class EventReceiver extends BroadcastReceiver {

    /**
     * Guarded by this object's lock through the two synchronized methods, so concurrent calls
     * cannot register twice.
     */
    private boolean mRegistered;

    /** Registers this receiver with the context for its broadcasts. */
    protected abstract void register(Context context);

    /** Unregisters this receiver from the context. */
    protected abstract void unregister(Context context);

    public synchronized void registerForEvents(Context context) {
        if (!mRegistered) {
            register(context);
            // Set only after register returns, so if register throws, the receiver stays marked as
            // unregistered.
            mRegistered = true;
        }
    }

    public synchronized void unregisterForEvents(Context context) {
        if (mRegistered) {
            unregister(context);
            mRegistered = false;
        }
    }
}
