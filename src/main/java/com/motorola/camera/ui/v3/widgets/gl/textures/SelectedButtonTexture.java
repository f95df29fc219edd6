package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * Base class for a texture that can be selected and displays a text.
 */
public abstract class SelectedButtonTexture extends Texture {
    protected static final float TEXT_LINE_SPACING = 1.5f;
    protected static final float PADDING = 16F;
    protected static final float DEFAULT_HEIGHT = 56.0f;
    protected static final float DEFAULT_WIDTH = 240.0f;

    /** Region which the element covers in display. */
    protected PreviewSize mViewSize;

    /**
     * setupCheckRes runs inside this constructor, after mChecked is set. Subclass field
     * initializers have not run yet at that point.
     */
    protected abstract static class CheckTexture extends ResourceTexture {
        protected int mCheckOnRes;
        protected int mCheckOffRes;
        protected boolean mChecked;

        public CheckTexture(iRenderer renderer, boolean checked) {
            super(renderer);
            setClickable(true);
            mChecked = checked;
            setupCheckRes();
        }

        /**
         * @return the checked
         */
        public boolean isChecked() {
            return mChecked;
        }

        /**
         * @param checked the checked to set
         */
        public void setChecked(boolean checked) {
            mChecked = checked;
            // The shown resource always follows the flag.
            setResource(mChecked ? mCheckOnRes : mCheckOffRes);
        }

        protected abstract void setupCheckRes();
    }

    protected CheckTexture mCheckIcon;

    protected TextTexture mText;

    /** Density factor of the surface. */
    protected float mDensity;

    public SelectedButtonTexture(iRenderer renderer) {
        super(renderer);

        // The text starts empty, at size 15, in opaque white.
        mText = new TextTexture(renderer, "", 15.0F, 0xffffffff, 0);
        mText.setLineSpacingMultiplier(TEXT_LINE_SPACING);
        mText.setTextAlign(Paint.Align.LEFT);

        setClickable(true);
    }

    public void setViewSize(PreviewSize size) {
        // Only the width comes from the argument. The height is always DEFAULT_HEIGHT times the
        // surface density, for example 112 px at density 2.
        mViewSize = new PreviewSize(size.width, (int) (DEFAULT_HEIGHT * mRenderer
                .getSurfaceDensity()));
    }
    
    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        // Without an earlier setViewSize, the default is 240x56 scaled by density, for example
        // 720x168 at density 3.
        if (mViewSize == null) {
            mViewSize = new PreviewSize(
                    (int) (DEFAULT_WIDTH * mDensity),
                    (int) (DEFAULT_HEIGHT * mDensity));
        }

        // Subclasses must assign mCheckIcon before this call. Loading, unloading, drawing, hit
        // testing and taps all go through it.
        mCheckIcon.loadTexture();
        // Reapplying the current state sets the on or off resource now that the icon is loaded.
        mCheckIcon.setChecked(mCheckIcon.isChecked());
        mText.loadTexture();
        loadOtherTextures();

        // Runs last, so positions are computed from the loaded text and icon sizes.
        updateTranslations();
    }

    protected abstract void updateViewSize();

    protected abstract void updateTranslations();

    protected void loadOtherTextures() {
    }

    @Override
    public void unloadTexture() {
        mCheckIcon.unloadTexture();
        mText.unloadTexture();
    }

    @Override
    protected void onDraw(float[] view, float[] vp) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mCheckIcon.draw(mMvpMatrix, vp);
        mText.draw(mMvpMatrix, vp);
    }

    @Override
    public RectWrapper getRect() {
        // Hit testing covers only the check icon, not the text.
        return mCheckIcon.getRect();
    }

    @Override
    protected void onSingleTap(PointF locationInView, long msTouch, long msTimeout) {
        mCheckIcon.onSingleTap(locationInView, msTouch, msTimeout);
    }

    public void setChecked(boolean checked) {
        mCheckIcon.setChecked(checked);
    }

    /**
     * Sets the text of the button.
     *
     * @param text The new text of the button.
     */
    public void setText(String text) {
        mText.setText(text);
        updateTranslations();
    }
    
    /**
     * Sets the maximum width of the text before line-breaks
     * 
     * @param textWidth Float representing the maximum width (in screen pixels) 
     * at which text will line-break.
     */
    public void setTextWidth(float textWidth) {
        // Only attempt to wordwrap if the width is < the text's length
        if (mText != null
                && mText.getTextSize(mText.getText()).x > textWidth) {
            // A later call with a width larger than the text leaves the earlier wrap width in
            // place.
            mText.setWordWrapWidth((int) textWidth);
            updateTranslations();
        }
    }

    public boolean isChecked() {
        return mCheckIcon.isChecked();
    }

}
