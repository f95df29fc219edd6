/*
 * Host stand-in: the phone that runs the app under Robolectric. It gives the device profile (the system
 * feature the app checks for; the cameras are ShadowPhoneCamera's) and plays the GL thread, which Robolectric
 * never starts because no GL surface is ever created: it calls the view's renderer on the calling thread.
 */
package com.motorola.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.opengl.GLSurfaceView;

import org.robolectric.util.ReflectionHelpers;

public final class PhoneHost {
    private PhoneHost() {
    }

    /** The device profile: the system feature by which the app knows this phone. */
    public static void setUpDevice(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(app.getPackageName(), true);
        ShadowPhoneCamera.sPicturesTaken = 0;
    }

    /** Plays the GL thread's start for a surface of the given size: surface created, changed, one frame. */
    public static void createSurface(GLSurfaceView view, int width, int height) {
        GLSurfaceView.Renderer renderer = renderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
    }

    /** Plays one frame of the GL thread. */
    public static void drawFrame(GLSurfaceView view) {
        renderer(view).onDrawFrame(null);
    }

    private static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        return ReflectionHelpers.getField(view, "mRenderer");
    }
}
