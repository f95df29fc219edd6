/*
 * Draws a clickable effect button as one GL texture built from three children: a colored frame
 * background, an icon and a text label, all drawn through this texture's matrix. setViewSize must
 * come before loadTexture, which throws without it, and unloadTexture clears the size, so it must
 * be set again before the next load. setPressed and setAlpha restyle the children and notify the
 * optional observer so its owner can redraw. A single tap calls onClick, which does nothing here
 * and can be overridden.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class EffectButtonTexture extends Texture {

    private static final int BUTTON_BACKGROUND_HEIGHT = 59;

    private static final float TEXT_SIZE_SP = 12;

    private static final int TEXT_BOTTOM_PADDING = 1;

    public static final int COLOR_ACCENT = 
            CameraApp.getInstance().getColor(R.color.app_accent);

    public static final int[] PRESSED_BG_COLOR = {COLOR_ACCENT, COLOR_ACCENT, COLOR_ACCENT, 
            COLOR_ACCENT};

    public static final int[] NORMAL_BG_COLOR = {0, 0, 0, 0};

    private FrameTexture mBackground;

    private ResourceTexture mIcon;

    private TextTexture mText;

    private PreviewSize mViewSize;

    private ListAdapter.DataSetObserver mObserver;

    private int mIconPressedRes;

    private int mIconRes;

    private boolean mShowBackground;

    public EffectButtonTexture(iRenderer renderer, int iconRes, int iconPressedRes, String text,
            boolean showBackground) {
        super(renderer);
        mBackground = new FrameTexture(mRenderer, NORMAL_BG_COLOR, false);
        mIcon = new ResourceTexture(mRenderer, iconRes);
        mIconRes = iconRes;
        mIconPressedRes = iconPressedRes;
        mShowBackground = showBackground;
        mText = new TextTexture(mRenderer, text, TEXT_SIZE_SP, Color.WHITE, 0);
    }

    @Override
    public void loadTexture() {
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        // Half the background height in pixels, used as the frame's scale; for example a density
        // of 3 gives 59 * 3 / 2 = 88.5.
        float scaleFactor = BUTTON_BACKGROUND_HEIGHT * mRenderer.getSurfaceDensity() / 2;
        // Density is truncated to an int before multiplying, so a density of 2.625 gives a padding
        // of 2 pixels.
        int textBottomPadding = ((int) mRenderer.getSurfaceDensity() * TEXT_BOTTOM_PADDING);
        
        mBackground.loadTexture();
        mBackground.setPostScale(scaleFactor, scaleFactor, 1);
        mBackground.setVisibility(true);
        mBackground.setPostTranslation(0, 0, 0);

        mIcon.loadTexture();
        mIcon.setVisibility(true);
        // Copies the background's zero translation so the icon sits centered on the button.
        mIcon.setPostTranslation(mBackground.getPostTranslation());

        mText.setTypeface(TextTexture.SANS_SERIF);
        mText.loadTexture();
        mText.setVisibility(true);
        // Moves the label down by half the button height and back up by half the label height plus
        // padding, so its bottom edge sits just above the button's bottom; for a height of 100, a
        // label 20 high and a padding of 2 this gives -50 + 10 + 2 = -38.
        mText.setPostTranslation(0, 
                -getLayoutSize().y / 2 + mText.getLayoutSize().y / 2 + textBottomPadding, 0);
        
        // Text containing right-to-left characters is switched to left alignment.
        if (mText.containsRtlChar(mText.getText())) {
            mText.setTextAlign(Paint.Align.LEFT);
        }

        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mIcon.unloadTexture();
        mText.unloadTexture();
        mViewSize = null;
    }

    @Override
    protected void onDraw(float[] mvpMatrix, float[] mStMatrix) {
        // Combines this button's model matrix with the parent matrix. The children draw in this
        // order, so the icon and text land on top of the background.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);
        mBackground.draw(mMvpMatrix, mStMatrix);
        mIcon.draw(mMvpMatrix, mStMatrix);
        mText.draw(mMvpMatrix, mStMatrix);
    }

    @Override
    public void setDisplayOrientation(int angle) {
        super.setDisplayOrientation(angle);
    }

    @Override
    public PointF getLayoutSize() {
        // Needs setViewSize to have been called, since it reads the stored size directly.
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfX = getLayoutSize().x / 2;
        float halfY = getLayoutSize().y / 2;
        // A rectangle centered on the origin, with the top edge at +halfY.
        return new RectWrapper(-halfX, halfY, halfX, -halfY);
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        
        int textBottomPadding = ((int) mRenderer.getSurfaceDensity() * TEXT_BOTTOM_PADDING);
        
        // Leaves one padding on each side; wrapping is set only when the measured text is wider.
        // For example, a width of 120 at density 2 gives a limit of 116.
        int maxWidth = mViewSize.width - textBottomPadding * 2;
        if (mText.getTextSize(mText.getText()).x > maxWidth) {
            mText.setWordWrapWidth(maxWidth);
        }
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible())
            return false;
        
        // Hit testing runs on a copy mapped back into this texture's local space, and the copy is
        // recycled once the event is handled.
        MotionEvent undoAll = undoMotionEventTransforms(event);
        boolean handled = super.onUiEvent(undoAll);
        undoAll.recycle();
        return handled;
    }

    public void setPressed(boolean pressed) {
        if (pressed) {
            // Only the pressed tint depends on showBackground; releasing always resets the frame
            // to transparent.
            if (mShowBackground) {
                mBackground.setColors(PRESSED_BG_COLOR);
            }
            mIcon.setResource(mIconPressedRes);
            mText.setTextColor(COLOR_ACCENT);
        } else {
            mBackground.setColors(NORMAL_BG_COLOR);
            mIcon.setResource(mIconRes);
            mText.setTextColor(Color.WHITE);
        }
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    protected void onSingleTap(PointF focusPoint, long firstId, long secondId) {
        onClick();
    }

    public void onClick() {
        // no-op
    }
    
    /**
     * Changes only the current icon; the next setPressed call puts back a resource passed to the
     * constructor.
     */
    public void setResource(int iconRes) {
        mIcon.setResource(iconRes);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Passes the same alpha to every child so the whole button fades together.
        super.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        mText.setAlpha(alpha);
        
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

}
