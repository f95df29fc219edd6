/*
 * Host stand-in: the phone's OpenGL ES 2.0 driver strings. Robolectric answers GLES20 calls without drawing, but
 * glGetString gives null; this gives the version and extension strings of a GLES 2.0 driver with external
 * (camera) textures.
 */
package com.motorola.camera.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowPhoneGles extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_EGL_image_external GL_OES_EGL_image";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            // GL_VENDOR and GL_RENDERER give an empty string here, not the driver's names.
            default:
                return "";
        }
    }
}
