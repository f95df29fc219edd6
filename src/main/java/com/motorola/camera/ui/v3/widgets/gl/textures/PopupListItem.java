package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A popup list view item.
 *
 */
public class PopupListItem extends Texture {
    /**
     * Constants.
     */
    public static final float WIDTH = 280, HEIGHT = 56;
    private static final float TEXT_SIZE_SP = 16, TEXT_PADDING = 16;
    private static final int TEXT_COLOR = Color.WHITE;
    /**
     * Read once when the class loads, so the application instance must already exist before the
     * first PopupListItem is created.
     */
    private static final int SELECTED_COLOR = CameraApp.getInstance().getColor(R.color.button_active_color);
    private static final int DEFAULT_BG_COLOR = CameraApp.getInstance().getColor(R.color.cw_boundary_color);
    private float mDensity;

    private final FrameTexture mBgTexture;
    private final TextTexture mTextTexture;
    private final iRenderer mRenderer;

    private Object mValue;
    private ListAdapter.DataSetObserver mObserver;
    private boolean mIsLoaded = false;
    private PreviewSize mViewSize;
    private int mSelectedColor = SELECTED_COLOR;
    private int mBackgroundColor = DEFAULT_BG_COLOR;
    private boolean mIsRTL = false;

    /**
     * Constructs an empty PopupListItem.
     *
     * @param broker The renderer.
     */
    public PopupListItem(iRenderer broker) {
        super(broker);
        mRenderer = broker;
        // Starts with the default background on all four corners until setSelected picks a color.
        mBgTexture = new FrameTexture(mRenderer, new int[] {DEFAULT_BG_COLOR, DEFAULT_BG_COLOR, DEFAULT_BG_COLOR,
                DEFAULT_BG_COLOR}, false);

        // Text is empty until setValueAndText supplies a label.
        mTextTexture = new TextTexture(mRenderer, "", TEXT_SIZE_SP, TEXT_COLOR, Color.TRANSPARENT);

        // Layout direction is read only here, so a later direction change does not reach an
        // existing item.
        mIsRTL = CameraApp.getInstance().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the observer.
     *
     * @param observer The observer.
     */
    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public synchronized void loadTexture() {
        mBgTexture.loadTexture();
        mTextTexture.loadTexture();

        mDensity = mRenderer.getSurfaceDensity();
        // Size is in pixels from the dp constants; at density 2 this gives 560 x 112.
        mViewSize = new PreviewSize((int) (WIDTH * mDensity), (int) (HEIGHT * mDensity));

        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        // Wrap width leaves one padding; at density 2 it is 560 - 32 = 528.
        float wrapWidth = mViewSize.width - TEXT_PADDING * mDensity;
        mTextTexture.setWordWrapWidth((int) wrapWidth);
        mTextTexture.setTextAlign(Paint.Align.LEFT);

        // layout() reads mViewSize and mDensity, so it has to run after both are set.
        layout();

        mIsLoaded = true;
    }

    /**
     * Sets the size of this view.
     *
     * @param viewSize The size in pixels.
     */
    public void setViewSize(PreviewSize viewSize) {
        // Until loadTexture or this call sets mViewSize it is null, and layout, getLayoutSize,
        // getRect and setValueAndText would throw.
        mViewSize = viewSize;
        layout();
    }

    /**
     * Returns if the texture loaded.
     *
     * @return Boolean indicating if this is loaded.
     */
    public synchronized boolean isLoaded() {
        return mIsLoaded;
    }

    private void layout() {
        // Scales by half the width and height; 560 x 112 gives 280 and 56.
        mBgTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1);
        if (mIsRTL) {
            // Keeps the text's right edge one padding in from the right edge. With width 560,
            // padding 32 and text 200: 280 - 32 - 100 = 148.
            mTextTexture.setPostTranslation((mViewSize.width / 2f) - (TEXT_PADDING * mDensity)
                - (mTextTexture.getLayoutSize().x / 2f), 0, 0);
        } else {
            // Keeps the text's left edge one padding in from the left edge; the same numbers give
            // -280 + 32 + 100 = -148.
            mTextTexture.setPostTranslation((-(mViewSize.width / 2f)) + (TEXT_PADDING * mDensity)
                    + (mTextTexture.getLayoutSize().x / 2f), 0, 0);
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * Gets the value of this item.
     *
     * @return The value.
     */
    public Object getValue() {
        return mValue;
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] coords) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // The background is drawn first so the text lands on top of it.
        mBgTexture.draw(mMvpMatrix, coords);
        mTextTexture.draw(mMvpMatrix, coords);
    }

    @Override
    public void unloadTexture() {
        // Unload sub texture
        mTextTexture.unloadTexture();
        mBgTexture.unloadTexture();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        return false;
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float right = getLayoutSize().x / 2f;
        float bottom = getLayoutSize().y / 2f;
        // Centered on the origin with top as positive y; 560 x 112 gives (-280, 56, 280, -56).
        return new RectWrapper(-right, bottom, right, -bottom);
    }

    /**
     * Sets the value and the text of this list item.
     *
     * @param value The value
     * @param key The label
     */
    public void setValueAndText(Object value, String key) {
        mValue = value;
        mTextTexture.setText(key);
        // The new label changes the text width, so the item is laid out again, in its own
        // direction.
        layout();
    }

    /**
     * Sets this item's colors.
     *
     * @param selectedColor The selected color.
     * @param backgroundColor The background color when not selected.
     */
    public void setColors(int selectedColor, int backgroundColor) {
        // Only stored here; the colors show on the next setSelected call.
        mSelectedColor = selectedColor;
        mBackgroundColor = backgroundColor;
    }

    /**
     * Selects this item as the current option.
     *
     * @param selected If this should be rendered as selected.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            mBgTexture.setColors(new int[] {mSelectedColor, mSelectedColor, mSelectedColor,
                    mSelectedColor});
        } else {
            mBgTexture.setColors(new int[] {mBackgroundColor, mBackgroundColor,
                    mBackgroundColor, mBackgroundColor});
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }
}
