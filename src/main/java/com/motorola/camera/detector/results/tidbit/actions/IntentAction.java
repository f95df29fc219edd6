/*
 * Fixes the type to INTENT and carries the caller's resource together with the Intent to start.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;

/**
 * An action performed by starting the activity of its intent.
 */
public class IntentAction extends TidbitAction<Intent> {
    public IntentAction(Resource resource, Intent intent) {
        super(Type.INTENT, resource, intent);
    }
}
