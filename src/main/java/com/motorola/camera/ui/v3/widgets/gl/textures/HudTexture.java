/*
 * Draws a small text panel over a translucent box. The text joins two sources: a snapshot of the
 * settings taken by updateFromUiSettings, and the latest lens flag. Every update rebuilds the
 * whole string and rescales the background to the measured text plus padding. loadTexture rebuilds
 * the text before loading, so the box matches the current density. Each frame draws the background
 * and then the text with the same matrix.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * The developer heads-up display: a translucent box listing the camera, the mode, the picture
 * and preview sizes from the settings, and whether the lens is moving.
 */
public class HudTexture extends Texture {
    private static final String TAG = HudTexture.class.getSimpleName();

    private static final float TEXT_SIZE = 10f;

    /** Space around the text in dp. */
    private static final float PADDING = 6f;

    /**
     * ARGB: black, partly transparent.
     */
    private static final int BACKGROUND_COLOR = 0x99000000;

    private final FrameTexture mBackground;

    private final TextTexture mText;

    /**
     * Empty until the first settings read, so at first only the lens line is shown.
     */
    private String mSettingsText = "";

    /**
     * Boxed; null is shown as "still", because only Boolean.TRUE counts as moving.
     */
    private Boolean mLensMoving = Boolean.FALSE;

    public HudTexture(iRenderer renderer) {
        super(renderer);
        mBackground = new FrameTexture(renderer, BACKGROUND_COLOR, false);
        // A single space is a placeholder until updateText sets the real lines.
        mText = new TextTexture(renderer, " ", TEXT_SIZE, Color.WHITE, Color.TRANSPARENT);
        // Left alignment gives lines of different lengths a common left edge.
        mText.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Reads the settings shown again, after the debug features changed.
     */
    public void onDebugFeatureChange() {
        updateFromUiSettings();
    }

    /**
     * Reads the settings shown again.
     */
    public synchronized void updateFromUiSettings() {
        // Each setting's current value is joined into the text as given, one group per line.
        final AppSettings settings = CameraApp.getInstance().getSettings();
        mSettingsText = "camera " + settings.getCameraIdSetting().getValue()
                + "  mode " + settings.getModeSetting().getValue()
                + "\npicture " + settings.getPictureSizeSetting().getValue()
                + "\npreview " + settings.getPreviewSizeSetting().getValue();
        updateText();
    }

    /**
     * @param moving whether the lens is moving (continuous auto focus)
     */
    public synchronized void updateLensMovement(Boolean moving) {
        mLensMoving = moving;
        updateText();
    }

    private void updateText() {
        // The lens line is always last, for example "lens moving".
        mText.setText(mSettingsText + "\nlens " + (Boolean.TRUE.equals(mLensMoving)
                ? "moving" : "still"));
        // getLayoutSize measures the text just set, so the box follows the number and length of
        // the lines.
        final PointF size = getLayoutSize();
        mBackground.setPreScale(size.x / 2f, size.y / 2f, 1f);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        // At density 2 the padding is 12 px on each side, so 200x60 px of text gives a 224x84 px
        // box.
        final float padding = PADDING * mRenderer.getSurfaceDensity();
        final PointF text = mText.getScaledSize();
        return new PointF(text.x + 2 * padding, text.y + 2 * padding);
    }

    @Override
    public synchronized void loadTexture() {
        // Rebuilt first, so the box is scaled for the current text and density before the children
        // load.
        updateText();
        mBackground.loadTexture();
        mText.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        mBackground.unloadTexture();
        mText.unloadTexture();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // The children are drawn with their own alpha, so the value is passed on to both.
        super.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        mText.setAlpha(alpha);
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        // The matrix is rebuilt every frame from this texture's model matrix and the view, then
        // shared by both children.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mBackground.draw(mMvpMatrix, proj);
        mText.draw(mMvpMatrix, proj);
    }
}
