/*
 * Draws a gradient band along the bottom of the GL view, sized from the surface density and the
 * screen class. The FrameTexture takes four corner colors in bottom-left, bottom-right, top-right,
 * top-left order. Idle states put BACKGROUND_COLOR_TO at the bottom, and VID_PREPARE_CAPTURE flips
 * the gradient. The band height from getProperlyHeight sets both the vertical scale and the
 * translation, and is recomputed on load and on every surface change.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;

public class NavBarBackground extends iGlComponent implements CameraStateListener {

    /**
     * When the view counts as low density, this value times the density is subtracted from the
     * band height.
     */
    public static final int LOW_DENSITY_DPI = 13;
    protected FrameTexture mTexture;
    private static final String TAG = NavBarBackground.class.getSimpleName();
    private static final int NAV_BG_HEIGHT_NAV = 192;
    private static final int NAV_BG_HEIGHT_NONAV = 160;
    /**
     * Surface density, read once in the constructor; every band height is scaled by it.
     */
    private final float mDensity;

    protected NavBarBackground(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
        mTexture = new FrameTexture(mRenderer, new int[] {
                /*bottomLeft*/SettingTopBar.BACKGROUND_COLOR_TO,
                /*bottomRight*/SettingTopBar.BACKGROUND_COLOR_TO,
                /*topRight*/SettingTopBar.BACKGROUND_COLOR_FROM,
                /*topLeft*/SettingTopBar.BACKGROUND_COLOR_FROM}
        , false);

        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;

    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case VID_IDLE:
            case IDLE:
                mTexture.setColors(new int[] {
                    /*bottomLeft*/SettingTopBar.BACKGROUND_COLOR_TO,
                    /*bottomRight*/SettingTopBar.BACKGROUND_COLOR_TO,
                    /*topRight*/SettingTopBar.BACKGROUND_COLOR_FROM,
                    /*topLeft*/SettingTopBar.BACKGROUND_COLOR_FROM
                });
                break;
            case VID_PREPARE_CAPTURE:
                mTexture.setColors(new int[] {
                        /*bottomLeft*/SettingTopBar.BACKGROUND_COLOR_FROM,
                        /*bottomRight*/SettingTopBar.BACKGROUND_COLOR_FROM,
                        /*topRight*/SettingTopBar.BACKGROUND_COLOR_TO,
                        /*topLeft*/SettingTopBar.BACKGROUND_COLOR_TO
                });
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        float properlyHeight = getProperlyHeight();
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPreRotation(0,0,0,1);
        // Width fills the view and height is properlyHeight. Example: a view height of 1920 with
        // properlyHeight 240 gives a y translation of -960 + 240 = -720, at z = -1.
        mTexture.setPreScale(mViewSize.width,properlyHeight,1);
        mTexture.setPreTranslation(0,
                -mViewSize.height / 2.0f + properlyHeight,
                -1);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] matrix, float[] surfaceMatrix, float[] projMatrix) {
        // Reports the texture's visible flag, which loadTexturesDeferred sets to true.
        return this.mTexture.mVisible;
    }

    @Override
    public void onCameraStateExit(States state) {
    }

    @Override
    public void onSurfaceChanged(PreviewSize newSize) {
        // Repeats the load-time scale and translation so the band follows the new view size;
        // orientation is not reapplied here.
        float properlyHeight = getProperlyHeight();
        mTexture.setPreScale(mViewSize.width,
                properlyHeight,1);
        mTexture.setPreTranslation(0,
                -mViewSize.height / 2.0f + properlyHeight,
                -1);
    }

    @Override
    public synchronized void onDraw(float[] matrix, float[] surfaceMatrix, float[] projMatrix) {
        // Draws with the preview's origin view matrix and the projection matrix; the first matrix
        // argument is not used.
        mTexture.draw(CameraPreview.getViewMatrixOrigin(), projMatrix);
    }

    /**
     * Half of a base height, scaled by density: 192 for a large screen with hasSoftTSB, otherwise
     * 160. Example: density 3 on a small screen gives 160*3/2 = 240, and a low-density view then
     * gets 240 - 13*3 = 201.
     */
    private float getProperlyHeight() {
        boolean mLowDensity = CameraApp.getInstance().isLowDensity(mViewSize, mDensity);
        float properlyHeight;
        if (CameraApp.getInstance().isLargeScreen()) {
            if (CameraApp.getInstance().hasSoftTSB()) {
                properlyHeight = NAV_BG_HEIGHT_NAV * mDensity / 2;
            } else {
                properlyHeight = NAV_BG_HEIGHT_NONAV * mDensity / 2;
            }
        } else {
            properlyHeight = NAV_BG_HEIGHT_NONAV * mDensity / 2;
        }
        return mLowDensity ? properlyHeight - (LOW_DENSITY_DPI * mDensity) : properlyHeight;
    }
}
