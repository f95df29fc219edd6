/*
 * Renders one top bar entry as a tinted background, an icon and a text label, and sends touches on
 * it to the owning component by list position. setViewSize must run before loadTexture, because
 * loadTexture calls layout, which reads the view size. loadTexture also reads the density used for
 * gaps and margins. layout places the icon at an offset from the left edge and puts the label on
 * the side of the icon that faces the bar's center. getExcessWidth then reports how far that label
 * runs past the bar, and a caller can lay out again with setIconPosition using isShort true.
 * setSelected swaps the icon and colors, and onDraw draws background, icon, then text with one
 * shared matrix.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.TopBarControlsComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.concurrent.atomic.AtomicBoolean;

public class TopBarControlsTexture extends Texture {
    private static final String TAG = "TopBarControlsTexture";
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int SELECTED_COLOR;
    private static final int TRANSPARENT_BG;
    private static final String EMPTY = "";
    private static final float ITEM_GAP = 12.0f;
    private static final float ITEM_GAP_EXCESS = 9.5f;
    private static final float TEXT_SIZE_SP = 12.0f;
    private static final float TEXT_SIZE_EXCESS = 11.3f;
    private static final int INVALID_POSITION = -1;
    public static final int INVALID_RES = -1;
    private static final float TOP_BAR_MIN_MARGIN = 24f;

    private final TopBarControlsComponent mComponent;
    private float mDensity;
    private TextTexture mTextTexture;
    private ResourceTexture mIconTexture;
    private FrameTexture mBgTexture;
    private AtomicBoolean mInitialized = new AtomicBoolean(false);
    private PreviewSize mViewSize;
    private boolean mLoaded = false;
    /**
     * List index passed to the component on touch; it stays INVALID_POSITION until setPosition is
     * called.
     */
    private int mPosition = INVALID_POSITION;

    /**
     * Icon center measured from the view's left edge; setViewSize defaults it to a quarter of the
     * width and setIconPosition replaces it.
     */
    private float mIconXPosition;
    /**
     * Normal and selected icon ids are read only by setSelected; INVALID_RES there leaves the
     * current icon unchanged.
     */
    private int mIconId = INVALID_RES;
    private int mSelectedIconId = INVALID_RES;
    private final iRenderer mRenderer;

    static {
        // Both colors are read from app resources when the class is first loaded, so the app
        // instance must exist by then.
        SELECTED_COLOR = CameraApp.getInstance().getColor(R.color.topbar_list_active_color);
        TRANSPARENT_BG = CameraApp.getInstance().getColor(R.color.topbar_list_background);
    }

    public TopBarControlsTexture(iRenderer renderer, TopBarControlsComponent component,
            int labelRes, int iconRes) {
        super(renderer);
        // An INVALID_RES label gives an empty string, while iconRes is handed to ResourceTexture
        // unchanged.
        String text = labelRes != INVALID_RES ? CameraApp.getInstance().getResources().getString(
                labelRes) : EMPTY;
        mRenderer = renderer;
        mComponent = component;

        // Draw a semi-transparent background
        mBgTexture = new FrameTexture(mRenderer, GlToolBox.Color.TRANSPARENT_40_BLACK, false);
        mTextTexture = new TextTexture(mRenderer, text, TEXT_SIZE_SP, TEXT_COLOR, 0);
        mIconTexture = new ResourceTexture(mRenderer, iconRes);
        setClickable(true);
    }

    public TopBarControlsTexture(iRenderer renderer, TopBarControlsComponent component) {
        this(renderer, component, INVALID_RES, INVALID_RES);
    }

    @Override
    public void loadTexture() {
        // Read first because layout and getExcessWidth scale their gaps and margins by it.
        mDensity = mRenderer.getSurfaceDensity();

        mBgTexture.loadTexture();
        // Set once the background is loaded, because getLayoutSize reports the background's scaled
        // size and returns null until this flag is true.
        mInitialized.set(true);
        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mIconTexture.loadTexture();
        // From here setTopBarControlsLayout is no longer ignored; the first layout uses the normal
        // text size.
        mLoaded = true;
        layout(false);
    }

    public void setText(int res) {
        String rStr = res != INVALID_RES ? CameraApp.getInstance().getResources().getString(
                res) : EMPTY;
        mTextTexture.setText(rStr);
    }

    public void setText(String str) {
        mTextTexture.setText(str);
    }

    public void setIcon(int res, int selectedIcon) {
        mIconId = res;
        mSelectedIconId = selectedIcon;
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        mIconXPosition = mViewSize.width / 4.0f;
    }

    private void layout(boolean isShort) {
        // A zero source width means the icon has not been read yet, and the text offset below
        // needs its width.
        if (mIconTexture.getSourceSize().x == 0) {
            mIconTexture.loadResource();
        }
        // Center the background
        mBgTexture.setPreScale(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 1);

        // Center the icon
        float iconX = -mViewSize.width / 2.0f + mIconXPosition;
        mIconTexture.setPostTranslation(iconX, 0, 0);

        // Use a smaller text size if isShort
        if (isShort) {
            mTextTexture.setTextSize(TEXT_SIZE_EXCESS);
        } else {
            mTextTexture.setTextSize(TEXT_SIZE_SP);
        }
        // Center the Text
        float gap = isShort ? ITEM_GAP_EXCESS * mDensity : ITEM_GAP * mDensity;
        // Distance from icon center to text center is half the icon plus the gap plus half the
        // text. With view width 400, icon offset 100, icon width 48, gap 24 and text width 80:
        // iconX = -100, distance = 24 + 24 + 40 = 88, textX = -12. With offset 300, iconX = 100
        // and textX = 12.
        float textX = mIconTexture.getSourceSize().x / 2.0f + gap
                + mTextTexture.getLayoutSize().x / 2.0f;

        // Flip the text to the left if it's on the right side and vice-versa
        textX = iconX > 0 ? iconX - textX : iconX + textX;
        mTextTexture.setPostTranslation(textX, 0, 0);
    }

    /**
     * Returns how far the label plus a density-scaled margin passes either half-width border, or 0
     * if it fits. The right side is checked first. Example: width 400, text center 150, text width
     * 100, density 2 gives a right edge of 150 + 50 + 48 = 248 against a border of 200, so the
     * result is 48.
     */
    public float getExcessWidth() {
        float textRightPosition = mTextTexture.getPostTranslation().x
                + mTextTexture.getLayoutSize().x / 2.0f + TOP_BAR_MIN_MARGIN * mDensity;
        float rightBarBorder = mViewSize.width / 2.0f;
        float textLeftPosition = mTextTexture.getPostTranslation().x
                - mTextTexture.getLayoutSize().x / 2.0f - TOP_BAR_MIN_MARGIN * mDensity;
        float leftBarBorder = -mViewSize.width / 2.0f;

        float excessWidth = 0;
        if (textRightPosition > rightBarBorder) {
            excessWidth = textRightPosition - rightBarBorder;
        } else if (textLeftPosition < leftBarBorder) {
            excessWidth = leftBarBorder - textLeftPosition;
        }

        if (Util.DEBUG && excessWidth > 0) {
            Log.d(TAG, mTextTexture.getText() + " exceeds by " + excessWidth);
        }

        return excessWidth;
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] mvp) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mBgTexture.draw(mMvpMatrix, mvp);
        mIconTexture.draw(mMvpMatrix, mvp);
        mTextTexture.draw(mMvpMatrix, mvp);
    }

    @Override
    public void unloadTexture() {
        mTextTexture.unloadTexture();
        mIconTexture.unloadTexture();
        mBgTexture.unloadTexture();
    }

    @Override
    public PointF getLayoutSize() {
        if (!mInitialized.get()) {
            return null;
        }
        return new PointF(mBgTexture.getScaledWidth(), mBgTexture.getScaledHeight());
    }

    @Override
    public synchronized RectWrapper getRect() {
        float x = getLayoutSize().x / 2.0f;
        float y = getLayoutSize().y / 2.0f;
        return new RectWrapper(-x, y, x, -y);
    }

    /**
     * Selected: black text, SELECTED_COLOR fill and the selected icon. Otherwise: white text,
     * TRANSPARENT_BG fill and the normal icon. Each icon is used only if setIcon gave an id other
     * than INVALID_RES.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            if (mSelectedIconId != INVALID_RES) {
                mIconTexture.setResource(mSelectedIconId);
            }
            mTextTexture.setTextColor(Color.BLACK);
            mBgTexture.setColors(new int[] { SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR,
                    SELECTED_COLOR});
        } else {
            if (mIconId != INVALID_RES) {
                mIconTexture.setResource(mIconId);
            }
            mTextTexture.setTextColor(TEXT_COLOR);
            mBgTexture.setColors(new int[] { TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG,
                    TRANSPARENT_BG});
        }
    }

    /**
     * Does nothing before loadTexture and always lays out in normal mode.
     */
    public void setTopBarControlsLayout() {
        if (!isLoaded()) {
            return;
        }
        layout(false);
    }

    public void setIconPosition(float offset, boolean isShort) {
        // Lays out at once without checking the loaded flag, so the view size must already be set.
        mIconXPosition = offset;
        layout(isShort);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }

        // Maps the event into this texture's local coordinates before the base class detects down
        // and tap; the mapped event is recycled afterwards and must not be kept.
        MotionEvent ev = undoMotionEventTransforms(event);
        boolean result = super.onUiEvent(ev);
        ev.recycle();
        return result;
    }

    @Override
    protected void onTouchDown(PointF p, long timeMillis) {
        super.onTouchDown(p, timeMillis);
        // Reports the down even when no position is set, passing INVALID_POSITION (-1).
        mComponent.onItemDown(mPosition);
    }

    @Override
    protected void onSingleTap(PointF p, long downMillis, long tapMillis) {
        // A click needs a position from setPosition; without one the tap is only logged.
        if (mPosition != INVALID_POSITION) {
            mComponent.onItemClick(mPosition);
        } else {
            Log.e(TAG, "onSingleTap called without position set!");
        }
    }

    public void setPosition(int position) {
        this.mPosition = position;

    }

    private boolean isLoaded() {
        return mLoaded;
    }

}
