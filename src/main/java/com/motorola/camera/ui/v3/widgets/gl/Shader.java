/*
 * Builds one GL program from GLSL vertex and fragment sources and caches the locations of the
 * attributes and uniforms it was given. A draw goes: use to make the program current,
 * setUniformValue for each uniform, ProgramAttribute.set through getProgramAttribute,
 * pushAttributes, then the draw call. Keys outside the constructor lists are never looked up:
 * getProgramAttribute returns null for them, and setUniformValue logs a warning and does nothing.
 * delete frees the GL program and zeroes the id.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.util.EnumMap;

/**
 * A compiled and linked GL program with its attributes and uniforms.
 */
public class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    private final String mName;

    private int mProgram;

    private final EnumMap<ProgramAttribute.AttributeKey, ProgramAttribute> mAttributes =
            new EnumMap<ProgramAttribute.AttributeKey, ProgramAttribute>(
                    ProgramAttribute.AttributeKey.class);

    private final EnumMap<ProgramUniform.UniformKey, ProgramUniform> mUniforms =
            new EnumMap<ProgramUniform.UniformKey, ProgramUniform>(ProgramUniform.UniformKey.class);

    /**
     * Compiles and links the program. Must run on the GL thread.
     *
     * @param name name used in logs
     * @param vertexSource GLSL vertex shader
     * @param fragmentSource GLSL fragment shader
     * @param attributes the attributes the vertex shader declares
     * @param uniforms the uniforms the program declares
     */
    public Shader(String name, String vertexSource, String fragmentSource,
            ProgramAttribute.AttributeKey[] attributes, ProgramUniform.UniformKey[] uniforms) {
        // Assigned first because createProgram and loadShader put mName into their log lines.
        mName = name;
        mProgram = createProgram(vertexSource, fragmentSource);
        for (ProgramAttribute.AttributeKey key : attributes) {
            mAttributes.put(key, new ProgramAttribute(mProgram, key));
        }
        for (ProgramUniform.UniformKey key : uniforms) {
            mUniforms.put(key, new ProgramUniform(mProgram, key));
        }
        // One check after all lookups, so a location error is reported under this program's name.
        GlToolBox.checkGlError(mName + " locations");
    }

    public int getProgram() {
        return mProgram;
    }

    public void use() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * @return the attribute, or null if the program does not declare it
     */
    public ProgramAttribute getProgramAttribute(ProgramAttribute.AttributeKey key) {
        return mAttributes.get(key);
    }

    /**
     * Enables and points every attribute that was set since the last push.
     */
    public void pushAttributes() {
        // EnumMap iterates in key order, so attributes are pushed in AttributeKey order.
        for (ProgramAttribute attribute : mAttributes.values()) {
            attribute.push();
        }
    }

    /**
     * Sets a sampler unit, or an int value of a float uniform.
     */
    public void setUniformValue(ProgramUniform.UniformKey key, int value) {
        // The value goes to whichever program is current, so use() must already have been called
        // for this one.
        final ProgramUniform uniform = getUniform(key);
        if (uniform != null) {
            uniform.set(value);
        }
    }

    public void setUniformValue(ProgramUniform.UniformKey key, float value) {
        final ProgramUniform uniform = getUniform(key);
        if (uniform != null) {
            uniform.set(value);
        }
    }

    /**
     * Sets a vector or matrix uniform; see {@link ProgramUniform#set(float[])}.
     */
    public void setUniformValue(ProgramUniform.UniformKey key, float[] value) {
        final ProgramUniform uniform = getUniform(key);
        if (uniform != null) {
            uniform.set(value);
        }
    }

    private ProgramUniform getUniform(ProgramUniform.UniformKey key) {
        final ProgramUniform uniform = mUniforms.get(key);
        // Logged on every call, so a key missing from the constructor list shows up each time it
        // is set.
        if (uniform == null) {
            Log.w(TAG, mName + " has no uniform " + key);
        }
        return uniform;
    }

    /**
     * Deletes the program. Must run on the GL thread.
     */
    public void delete() {
        // A second call finds 0 and does nothing. The cached attribute and uniform locations stay
        // in the maps but no longer belong to a program.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        // Compile failures are only logged in loadShader, so the shader ids are attached whether
        // or not they compiled, and linking then fails.
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The program info log carries the linker's messages; the program id is returned in both
        // cases.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, mName + ": could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // The program keeps the shaders it needs; the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        GlToolBox.checkGlError(mName + " createProgram");
        return program;
    }

    private int loadShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // 0 is GL_FALSE; the shader info log holds the compiler's messages.
        if (compiled[0] == 0) {
            Log.e(TAG, mName + ": could not compile shader " + type + ": "
                    + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public String toString() {
        return "Shader(" + mName + ", program " + mProgram + ")";
    }
}
