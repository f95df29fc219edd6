/*
 * Draws a code-scanning frame over the preview: four corner brackets around a central square, plus
 * an instruction string just outside it on a side chosen from the current orientation. Textures
 * load only when the capture intent is in code service mode. Loading positions the corners once.
 * updateTranslations, run at load and on each accepted rotation, moves and turns only the text.
 * Drawing uses the fixed origin view matrix, and onPreDraw always asks to be drawn.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Color;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

/**
 * Class to show scan barcode overlay.
 */
public class ScanOverlay extends iGlComponent implements CameraStateListener{
    private static final String TAG = "ScanOverlay";

    private static final float SCAN_SQUARE_SIZE = 480;
    private static final float TEXT_SIZE= 16;
    private static final float TEXT_GAP = 32;

    private TextTexture mTextTexture;
    private ResourceTexture mTopLeft;
    private ResourceTexture mTopRight;
    private ResourceTexture mBotRight;
    private ResourceTexture mBotLeft;

    private float mDensity;

    /**
     * Constructor
     * @param textureManager TextureManager that manages the GL texture
     * @param renderer Renderer that manages this {@link iGlComponent} instance
     */
    protected ScanOverlay (iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        mTextTexture = new TextTexture(renderer,
                CameraApp.getInstance().getString(R.string.dialog_scan_code),
                TEXT_SIZE, Color.WHITE, 0);
        mTextTexture.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        // All four corners share resource 202; the rotations set at load turn each copy toward its
        // own corner.
        mTopLeft = new ResourceTexture(mRenderer, 202);
        mTopRight = new ResourceTexture(mRenderer, 202);
        mBotRight = new ResourceTexture(mRenderer, 202);
        mBotLeft = new ResourceTexture(mRenderer, 202);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onRotate(int aOrientation) {
        // Rotations arriving before textures are initialized are ignored entirely, including the
        // base class update.
        if(!isTexInitialized()) return;
        super.onRotate(aOrientation);
        updateTranslations();
    }

    @Override
    synchronized public boolean loadTexturesDeferred() {
        // Outside code service mode nothing is loaded and false is returned.
        if (!CameraApp.getInstance().getSettings().getCaptureIntentSetting().isCodeServiceMode()) {
            return false;
        }

        mDensity = mRenderer.getSurfaceDensity();
        mTextTexture.loadTexture();
        mTopLeft.loadTexture();
        mTopRight.loadTexture();
        mBotLeft.loadTexture();
        mBotRight.loadTexture();

        mTopLeft.setRotation(0, 0, 0, 1);
        mTopRight.setRotation(270, 0, 0, 1);
        mBotRight.setRotation(180, 0, 0, 1);
        mBotLeft.setRotation(90, 0, 0, 1);

        // Each corner sits a quarter of density x 480 from centre, pulled in by half a corner's
        // width. For example, density 3 with a 60 px corner gives 360 - 30 = 330 on each axis, and
        // the signs choose the quadrant.
        float scanOffset = (mDensity * SCAN_SQUARE_SIZE)/4;
        float cornerXOffset = scanOffset - mTopLeft.getScaledWidth()/2;
        float cornerYOffset = cornerXOffset;
        mTopLeft.setPostTranslation(-cornerXOffset, cornerYOffset, 0);
        mTopRight.setPostTranslation(cornerXOffset, cornerYOffset, 0);
        mBotRight.setPostTranslation(cornerXOffset, -cornerYOffset, 0);
        mBotLeft.setPostTranslation(-cornerXOffset, -cornerYOffset, 0);
        updateTranslations();
        return true;
    }

    private void updateTranslations() {
        mTextTexture.setPostRotation(mOrientation, 0f, 0f, 1f);
        float scanYOffset = (mDensity * SCAN_SQUARE_SIZE)/4;
        // The text centre clears the square by the gap plus half the text height. For example,
        // density 3 with 48 px text gives 360 + 96 + 24 = 480 from centre.
        float textXOffset = scanYOffset + mDensity * TEXT_GAP + mTextTexture.getScaledHeight()/2;
        // Orientations other than the four right angles leave the text where it was.
        switch (mOrientation) {
            case 0:
                mTextTexture.setPostTranslation(0, -textXOffset, 0);
                break;
            case 90:
                mTextTexture.setPostTranslation(textXOffset, 0, 0);
                break;
            case 180:
                mTextTexture.setPostTranslation(0, textXOffset, 0);
                break;
            case 270:
                mTextTexture.setPostTranslation(-textXOffset, 0, 0);
                break;
        }
    }


    @Override
    synchronized protected void unloadTextures() {
        if(!isTexInitialized()) return;
        mTopLeft.unloadTexture();
        mTopRight.unloadTexture();
        mBotRight.unloadTexture();
        mBotLeft.unloadTexture();
        mTextTexture.unloadTexture();
    }

    @Override
    synchronized public void onDraw(float[] viewMatrix, float[] projectionMatrix,
            float[] vpMatrix) {
        mTopLeft.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
        mTopRight.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
        mBotRight.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
        mBotLeft.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
        mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
    }

    @Override
    public void onCameraStateEntry(States next) {
    }

    @Override
    public void onCameraStateExit(States current) {
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix,
            float[] projectionMatrixCopy, float[] vpMatrixCopy) {
        // Always returns true, asking for a draw on every frame.
        return true;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
    }
}
