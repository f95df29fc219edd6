/*
 * Holds one 4x4 float matrix per Type, each starting as identity. get hands out the stored array
 * itself, so callers fill it in place with android.opengl.Matrix calls, and every later get sees
 * the change.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.Matrix;

import java.util.EnumMap;

/**
 * The set of projection matrices: camera and HUD, each perspective and orthographic.
 */
public class Matrices {

    public enum Type {
        CAMERA_PERSPECTIVE, CAMERA_ORTHO, HUD_PERSPECTIVE, HUD_ORTHO
    }

    private final EnumMap<Type, float[]> mMatrices = new EnumMap<Type, float[]>(Type.class);

    /**
     * Every matrix starts as identity.
     */
    public Matrices() {
        for (Type type : Type.values()) {
            final float[] m = new float[16];
            Matrix.setIdentityM(m, 0);
            mMatrices.put(type, m);
        }
    }

    /**
     * @return the live matrix; writing into it changes this set
     */
    public float[] get(Type type) {
        return mMatrices.get(type);
    }
}
