/*
 * Picks the EGL config for a GLSurfaceView. It first asks for an RGBA 8888, 16 bit depth, GLES 2
 * config with 4 samples, then for the same config without sample buffers, and throws if neither
 * exists. chooseConfig records which case won, and usesMultisampling reports that afterwards.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA8888 GLES 2 config with a 16 bit depth buffer and 4x multisampling, or without
 * multisampling if the display offers none.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final String TAG = MultisampleConfigChooser.class.getSimpleName();

    /**
     * EGL_OPENGL_ES2_BIT from EGL 1.4, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static final int SAMPLES = 4;

    private boolean mUsesMultisampling;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, new int[] {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, SAMPLES,
                EGL10.EGL_NONE
        });
        // Set before the fallback, so false means the plain config was taken.
        mUsesMultisampling = config != null;
        if (config == null) {
            Log.w(TAG, "No multisampling config, using a plain one");
            config = choose(egl, display, new int[] {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            });
        }
        if (config == null) {
            // Reached only when the display offers no GLES 2 RGBA config with a depth buffer at
            // all.
            throw new IllegalArgumentException("No EGL config found");
        }
        return config;
    }

    public boolean usesMultisampling() {
        return mUsesMultisampling;
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int[] attributes) {
        final int[] count = new int[1];
        final EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config and returns null when the call fails or nothing matches;
        // chooseConfig relies on that null to fall back.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] <= 0) {
            return null;
        }
        return configs[0];
    }
}
