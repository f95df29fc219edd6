/*
 * Lists, in the Shaders enum, every GL program the widgets draw with, as raw resource ids for the
 * GLSL sources plus the attribute and uniform keys each program declares. The built Shader objects
 * are kept in one static map. loadShaders reads each pair of sources as UTF-8 text and builds one
 * Shader per entry, a single time, until clearShaders deletes them all. getShader returns null
 * outside that window. The synchronized methods share the class lock, and the volatile sLoaded
 * lets isLoaded be read without it. loadShaders and clearShaders both make GL calls and need the
 * GL thread with its context current.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Resources;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute.AttributeKey;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform.UniformKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

/**
 * Builds and holds the GL programs. The GLSL sources live in res/raw.
 */
public class ShaderFactory {
    private static final String TAG = ShaderFactory.class.getSimpleName();

    /**
     * The programs with their sources, attributes and uniforms.
     */
    public enum Shaders {
        /** camera preview from a SurfaceTexture (samplerExternalOES) */
        CAMERA_PREVIEW(R.raw.camera_preview_glvs, R.raw.camera_preview_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.ST_MATRIX, UniformKey.ALPHA,
                        UniformKey.TEXTURE)),
        /** camera preview whose texture coordinates wrap around horizontally (360 content) */
        CAMERA_PREVIEW_WRAP(R.raw.camera_preview_wrap_glvs, R.raw.camera_preview_wrap_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.ST_MATRIX, UniformKey.ALPHA,
                        UniformKey.TEXTURE)),
        /** camera preview mapped onto a sphere */
        CAMERA_PREVIEW_SPHERE(R.raw.camera_preview_sphere_glvs, R.raw.camera_preview_sphere_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.SPHERE_MVP_MATRIX,
                        UniformKey.ST_MATRIX, UniformKey.ALPHA, UniformKey.TEXTURE)),
        /** shape of one uniform colour */
        FRAME_1(R.raw.frame_1_glvs, R.raw.frame_glfs,
                attributes(AttributeKey.POSITION),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.COLOR, UniformKey.OPACITY)),
        /** shape with one colour per vertex */
        FRAME_2(R.raw.frame_2_glvs, R.raw.frame_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.COLOR),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY)),
        /** unit quad with per vertex colours, clipped to a rounded rectangle (SIZE) */
        ROUNDED_RECT(R.raw.shape_glvs, R.raw.rounded_rect_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.COLOR),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY, UniformKey.SIZE)),
        /** bitmap with mask, colour change, background colour and a rounded clip */
        ROUNDED_RECT_BITMAP(R.raw.bitmap_glvs, R.raw.rounded_rect_bitmap_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY, UniformKey.TEXTURE,
                        UniformKey.MASK, UniformKey.COLOR_CHANGE, UniformKey.SHAPE_CHANGE,
                        UniformKey.COLOR_BG)),
        /** bitmap with mask, colour change and background colour */
        BITMAP(R.raw.bitmap_glvs, R.raw.bitmap_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY, UniformKey.TEXTURE,
                        UniformKey.MASK, UniformKey.COLOR_CHANGE, UniformKey.COLOR_BG)),
        /** NV21 Y and UV planes converted to RGB */
        YUV(R.raw.yuv_rgb_glvs, R.raw.yuv_rgb_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.TEXTURE_COORD),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.Y_TEXTURE, UniformKey.UV_TEXTURE)),
        /** unit quad with per vertex colours, clipped to a disc or to a sector (ANGLES) */
        CIRCLE(R.raw.shape_glvs, R.raw.circle_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.COLOR),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY, UniformKey.ANGLES)),
        /**
         * unit quad bent into an arc: x runs along the arc (ANGLES start and sweep), y across it
         * (RADII inner and outer); the part beyond PROGRESS is not drawn
         */
        CURVED_PROGRESS(R.raw.curved_progress_glvs, R.raw.curved_progress_glfs,
                attributes(AttributeKey.POSITION, AttributeKey.COLOR),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.OPACITY, UniformKey.ANGLES,
                        UniformKey.RADII, UniformKey.PROGRESS)),
        /** unit quad of one colour whose alpha rises from 0 at x = -1 to 1 at x = 1 */
        GRADIENT(R.raw.gradient_glvs, R.raw.gradient_glfs,
                attributes(AttributeKey.POSITION),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.COLOR, UniformKey.OPACITY)),
        /** unit quad of one colour whose alpha runs from GRADIENT.x at y = -1 to GRADIENT.y at y = 1 */
        SECONDARY_GRADIENT(R.raw.secondary_gradient_glvs, R.raw.secondary_gradient_glfs,
                attributes(AttributeKey.POSITION),
                uniforms(UniformKey.MVP_MATRIX, UniformKey.COLOR, UniformKey.OPACITY,
                        UniformKey.GRADIENT));

        /**
         * Sources can be shared: ROUNDED_RECT and CIRCLE both use shape_glvs and differ only in
         * their fragment source, and FRAME_1 and FRAME_2 both use frame_glfs.
         */
        final int mVertexRes;

        final int mFragmentRes;

        /**
         * These must match what the GLSL declares. A listed name the program lacks gets location
         * -1, so its set calls have no effect; a key left off the uniform list is warned about and
         * skipped by Shader.setUniformValue.
         */
        final AttributeKey[] mAttributes;

        final UniformKey[] mUniforms;

        Shaders(int vertexRes, int fragmentRes, AttributeKey[] attributes, UniformKey[] uniforms) {
            mVertexRes = vertexRes;
            mFragmentRes = fragmentRes;
            mAttributes = attributes;
            mUniforms = uniforms;
        }

        /**
         * Varargs helpers that return their arguments as an array, so each entry reads as a plain
         * list of keys.
         */
        private static AttributeKey[] attributes(AttributeKey... keys) {
            return keys;
        }

        private static UniformKey[] uniforms(UniformKey... keys) {
            return keys;
        }
    }

    /**
     * Read and written only under the class lock, inside the synchronized methods below.
     */
    private static final EnumMap<Shaders, Shader> sShaders = new EnumMap<Shaders, Shader>(
            Shaders.class);

    /**
     * Declared volatile so that isLoaded, which takes no lock, sees the latest value written by
     * loadShaders or clearShaders.
     */
    private static volatile boolean sLoaded;

    private ShaderFactory() {
    }

    /**
     * Compiles every program. Must run on the GL thread.
     */
    public static synchronized void loadShaders() {
        // Later calls return at once; clearShaders has to run before the programs can be built
        // again.
        if (sLoaded) {
            return;
        }
        final Resources res = CameraApp.getInstance().getResources();
        // Every entry is built in one pass, in enum order, with readSource called for the vertex
        // and the fragment resource of each.
        for (Shaders s : Shaders.values()) {
            sShaders.put(s, new Shader(s.name(), readSource(res, s.mVertexRes),
                    readSource(res, s.mFragmentRes), s.mAttributes, s.mUniforms));
        }
        // Set only after the loop, so when isLoaded returns true every entry has its Shader.
        sLoaded = true;
        if (Util.DEBUG) Log.d(TAG, "loadShaders: " + sShaders.size() + " programs");
    }

    /**
     * Deletes every program. Must run on the GL thread.
     */
    public static synchronized void clearShaders() {
        // Cleared before the deletes, so a reader of isLoaded sees false while the programs are
        // being deleted.
        sLoaded = false;
        for (Shader shader : sShaders.values()) {
            shader.delete();
        }
        // Emptying the map makes getShader return null until the next loadShaders.
        sShaders.clear();
    }

    public static boolean isLoaded() {
        return sLoaded;
    }

    public static synchronized Shader getShader(Shaders shader) {
        // Returns null before loadShaders and after clearShaders.
        return sShaders.get(shader);
    }

    private static String readSource(Resources res, int id) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the raw resource stream even when reading fails.
        try (InputStream in = res.openRawResource(id)) {
            final byte[] buffer = new byte[1024];
            int read;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // On a read error, the bytes read so far are still decoded and returned, and the
            // Shader is built from them.
            Log.e(TAG, "Unable to read shader source " + id, e);
        }
        // The text is decoded as UTF-8 and reaches glShaderSource unchanged through the Shader
        // constructor.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
