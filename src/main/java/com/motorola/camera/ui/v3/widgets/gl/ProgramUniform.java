/*
 * Wraps one uniform of a linked program. The constructor looks up its location by the GLSL name in
 * UniformKey, and the set overloads choose the glUniform call from the key's sampler flag or from
 * the array length. glUniform calls write to the program currently in use, so Shader.use must come
 * first. A location of -1, from a name the program lacks, makes GL ignore the call.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.GLES20;

/**
 * One uniform of a linked GL program.
 */
public class ProgramUniform {

    /**
     * The uniforms the shaders declare, with their GLSL names.
     */
    public enum UniformKey {
        /** mat4: model-view-projection */
        MVP_MATRIX("uMVPMatrix"),
        /** mat4: the sphere's own model-view-projection */
        SPHERE_MVP_MATRIX("uSphereMVPMatrix"),
        /** mat4: the SurfaceTexture transform of the camera preview */
        ST_MATRIX("uSTMatrix"),
        /** sampler unit of the texture */
        TEXTURE("sTexture", true),
        /** sampler unit of the Y plane */
        Y_TEXTURE("sYTexture", true),
        /** sampler unit of the interleaved UV plane */
        UV_TEXTURE("sUVTexture", true),
        /** float: alpha of the camera preview */
        ALPHA("uAlpha"),
        /** float: opacity multiplied into the colour */
        OPACITY("uOpacity"),
        /** vec4: RGBA colour */
        COLOR("uColor"),
        /** vec4: RGBA background painted under transparent bitmap pixels; alpha 0 = none */
        COLOR_BG("uColorBg"),
        /** vec4: RGBA colour the bitmap is recoloured to; alpha 0 = off */
        COLOR_CHANGE("uColorChange"),
        /** float: 1 fills the bitmap's alpha with COLOR_BG (mask), 0 = off */
        MASK("uMask"),
        /** vec4: x scale, y scale, x corner radius, y corner radius of the rounded clip */
        SHAPE_CHANGE("uShapeChange"),
        /** vec2: half extents of the inner rectangle of a rounded rectangle */
        SIZE("uSize"),
        /** vec2: start angle and sweep in degrees */
        ANGLES("uAngles"),
        /** vec2: inner and outer radius */
        RADII("uRadii"),
        /** float: progress from 0 to 1 */
        PROGRESS("uProgress"),
        /** vec2: alpha at the start and at the end of a gradient */
        GRADIENT("uGradient");

        public final String mName;

        /** sampler uniforms take an int texture unit */
        public final boolean mSampler;

        /**
         * Keys built this way are not samplers and are set as floats.
         */
        UniformKey(String name) {
            this(name, false);
        }

        UniformKey(String name, boolean sampler) {
            mName = name;
            mSampler = sampler;
        }
    }

    private final UniformKey mKey;

    private final int mLocation;

    public ProgramUniform(int program, UniformKey key) {
        mKey = key;
        mLocation = GLES20.glGetUniformLocation(program, key.mName);
    }

    public UniformKey getKey() {
        return mKey;
    }

    public int getLocation() {
        return mLocation;
    }

    public void set(int value) {
        // Sampler uniforms accept only glUniform1i; the value is a texture unit, such as 0 for
        // GL_TEXTURE0.
        if (mKey.mSampler) {
            GLES20.glUniform1i(mLocation, value);
        } else {
            // Other int values go in as floats, so set(1) on MASK sends 1.0.
            GLES20.glUniform1f(mLocation, value);
        }
    }

    public void set(float value) {
        GLES20.glUniform1f(mLocation, value);
    }

    /**
     * The length picks the GLSL type: 16 mat4, 9 mat3, 4 vec4, 3 vec3, 2 vec2, otherwise float[].
     */
    public void set(float[] value) {
        // Matching is by length only, so a 4 element array is always sent as a vec4 and never as a
        // float[4].
        switch (value.length) {
            case 16:
                // Transpose is false, so the array is read column-major, which is the layout
                // android.opengl.Matrix produces.
                GLES20.glUniformMatrix4fv(mLocation, 1, false, value, 0);
                break;
            case 9:
                GLES20.glUniformMatrix3fv(mLocation, 1, false, value, 0);
                break;
            case 4:
                GLES20.glUniform4fv(mLocation, 1, value, 0);
                break;
            case 3:
                GLES20.glUniform3fv(mLocation, 1, value, 0);
                break;
            case 2:
                GLES20.glUniform2fv(mLocation, 1, value, 0);
                break;
            default:
                // Any other length goes out as a float array of that many elements: length 1 sets
                // a plain float, and length 6 sets a float[6].
                GLES20.glUniform1fv(mLocation, value.length, value, 0);
                break;
        }
    }
}
