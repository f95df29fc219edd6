/*
 * Defines what GL components need from the renderer: running work on the GL thread, haptics,
 * surface size and density, render-mode requests, the texture atlas, nav bar and TSB offsets,
 * screen brightness, the camera surface texture, and the GLES version. The constants fix which
 * texture unit each kind of texture is bound to.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.motorola.camera.EventListener;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;

public interface iRenderer extends EventListener {

    /**
     * Values to compare with getGlesVersion().
     */
    public static final double GLES_20 = 2;
    public static final double GLES_30 = 3;

    /**
     * Each texture kind gets its own unit, GL_TEXTURE0 through GL_TEXTURE5, so binding one kind
     * does not replace another.
     */
    public static final int BITMAP_TEXTURE = GLES20.GL_TEXTURE0;
    public static final int PREVIEW_TEXTURE = GLES20.GL_TEXTURE1;
    public static final int ATLAS_TEXTURE = GLES20.GL_TEXTURE2;
    public static final int YUV_Y_TEXTURE = GLES20.GL_TEXTURE3;
    public static final int YUV_UV_TEXTURE = GLES20.GL_TEXTURE4;
    public static final int OFFSCREEN_TEXTURE = GLES20.GL_TEXTURE5;

    /**
     * GL calls must be made on the thread that owns the GL context, so components post that work
     * through here.
     */
    public void runOnGlThread(Runnable r);

    public void playHaptic(int haptic);

    public Point getSurfaceSize();
    public float getSurfaceDensity();
    public ResourceTexture.DPI getSurfaceDpi();
    public Point getMaxSurfaceSize();

    /**
     * Both render requests take the component asking, so rendering mode is tracked per requesting
     * component.
     */
    public void requestRenderContinuesly(iGlComponent surface);

    public void requestRenderWhenDirty(iGlComponent surface);

    public void requestRenderSurface();

    public iTextureAtlas getTextureAtlas();

    public PointF getNavBarSize();

    public float getTsbOffsetIfNotWideScreen(PreviewSize size);

    public float getTsbOffsetIfNotWideScreen();

    public float getYOffsetIfNotWideScreen();

    public PointF getTsbOffsetBasedOnOrientation();

    public void resetBlendFunc();

    public void setScreenBrightness(float brightness);

    public float getScreenBrightness();

    public void setSurface(SurfaceTexture st);

    public double getGlesVersion();
}
