/*
 * Base activity that reports its lifecycle callbacks (create, start, resume, pause, stop and
 * destroy) to the CameraApp singleton. Each callback runs the superclass method first, then logs
 * when Util.DEBUG is set, then notifies the app.
 */
package com.motorola.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ActivityBase extends Activity {
    protected static final String TAG = "ActivityBase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, as Android requires, so the app is notified only after
        // the activity's own lifecycle step has run.
        super.onCreate(savedInstanceState);

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + " onCreate");
        }

        CameraApp.getInstance().onActivityCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + " onDestroy");
        }

        CameraApp.getInstance().onActivityDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + "   onPause");
        }

        CameraApp.getInstance().onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + "   onResume");
        }

        CameraApp.getInstance().onActivityResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + "  onStart");
        }

        CameraApp.getInstance().onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Util.DEBUG) {
            Log.d(ActivityBase.TAG, this + "  onStop");
        }

        CameraApp.getInstance().onActivityStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public String toString() {
        // Prints only the hash code in braces, so the lifecycle log lines read like "{<hash>}
        // onCreate".
        return "{" + hashCode() + "}";
    }
}
