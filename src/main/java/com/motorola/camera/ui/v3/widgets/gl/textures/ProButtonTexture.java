/*
 * Builds a GL button out of child textures: an icon on top and, below it, either a single label
 * or, in double-icon mode, a second icon or label chosen by mHasText. loadTexture must run before
 * the setters, updateLayout and setAlpha take effect, since each returns early while mLoaded is
 * false. updateLayout stacks the two children vertically around the button's centre. onDraw
 * composes the model matrix with the view-projection matrix and draws the children. Touches go
 * through mTouchBehavior, and a single tap is passed on with the token given at construction.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class ProButtonTexture extends Texture {
    private static final String TAG = "ProButtonTexture";

    /**
     * Text size in sp.
     */
    private static final float DEFAULT_SZ = 10;
    /**
     * Button width and height in dp.
     */
    private static final float ICON_SIZE = 36;
    /**
     * Padding in dp between the icon and the item below it; mPadding holds it in pixels, e.g. 2 dp
     * at density 3 gives 6 px.
     */
    private static final int PADDING = 2;
    private float mPadding;

    private ResourceTexture mIcon;
    private TextTexture mLabel;

    private ResourceTexture mIconBelow;
    private TextTexture mLabelBelow;

    /**
     * Fixed by the constructor. Only the children for the chosen mode are created: mIconBelow and
     * mLabelBelow when true, mLabel when false. The others stay null, and every method branches on
     * this flag to reach them.
     */
    private boolean mIsDoubleIcon = false;
    /**
     * Used only in double-icon mode, where it picks the label below (true) or the icon below
     * (false) for drawing, sizing, layout, alpha, text size and colour.
     */
    private boolean mHasText = true;
    private static final int TEXT_BG_COLOR = Color.TRANSPARENT;
    private static final int WHITE = Color.WHITE;

    /**
     * Set by loadTexture and cleared by unloadTexture; setter calls made while it is false are
     * dropped, not queued.
     */
    private boolean mLoaded;

    /**
     * Opaque value handed to onSingleTap(PointF, int) so a listener can tell buttons apart.
     */
    private int mToken;

    public ProButtonTexture(iRenderer broker, int token, boolean isDoubleIcon) {
        super(broker);

        mPadding = PADDING * mRenderer.getSurfaceDensity();

        mIcon = new ResourceTexture(mRenderer);
        mIsDoubleIcon = isDoubleIcon;
        if (mIsDoubleIcon) {
            mIconBelow = new ResourceTexture(mRenderer);
            // The lower label starts with the string resource pro_side_bar_auto instead of an
            // empty text.
            mLabelBelow = new TextTexture(mRenderer, CameraApp.getInstance().getString(
                    R.string.pro_side_bar_auto), DEFAULT_SZ, WHITE, TEXT_BG_COLOR);
        } else {
            mLabel = new TextTexture(mRenderer, "", DEFAULT_SZ, WHITE, TEXT_BG_COLOR);
        }

        mToken = token;
    }

    public boolean isDoubleIcon() {
        return mIsDoubleIcon;
    }

    public boolean hasText() {
        return mHasText;
    }

    public void setHasText(boolean hasText) {
        mHasText = hasText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        mIcon.loadTexture();
        mIcon.setVisibility(true);

        if (mIsDoubleIcon) {
            mIconBelow.loadTexture();
            // The lower icon starts hidden and the lower label shown, matching the default
            // mHasText of true.
            mIconBelow.setVisibility(false);

            mLabelBelow.loadTexture();
            mLabelBelow.setVisibility(true);
            mLabelBelow.setShadowLayer(1, 1, 1, Color.BLACK);
        } else {
            mLabel.loadTexture();
            mLabel.setVisibility(true);
            mLabel.setShadowLayer(1, 1, 1, Color.BLACK);
        }

        // Links the touch helper to this texture so that onUiEvent can pass events to it.
        mTouchBehavior.setTexture(this);
        mTouchBehavior.setClickable(true);

        mLoaded = true;

        // Make whole view clickable
        setClickable(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        mIcon.unloadTexture();
        if (mIsDoubleIcon) {
            mIconBelow.unloadTexture();
            mLabelBelow.unloadTexture();
        } else {
            mLabel.unloadTexture();
        }

        mLoaded = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(float[] vpMatrix, float[] coords) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // The top icon is always drawn; exactly one second child is drawn after it, picked by the
        // same flags as in getLayoutSize.
        mIcon.draw(mMvpMatrix, coords);

        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.draw(mMvpMatrix, coords);
            } else {
                mIconBelow.draw(mMvpMatrix, coords);
            }
        } else {
            mLabel.draw(mMvpMatrix, coords);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF getLayoutSize() {
        PointF sz = mIcon.getScaledSize();
        PointF val;
        if (mIsDoubleIcon) {
            if (mHasText) {
                val = mLabelBelow.getScaledSize();
            } else {
                val = mIconBelow.getScaledSize();
            }
        } else {
            val = mLabel.getScaledSize();
        }
        // The height is the taller of the icon and the second child.
        return new PointF(sz.x + val.y + mPadding, Math.max(sz.y, val.y));
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rectangle is centred on the origin with y pointing up, so top is positive and bottom
        // negative.
        Point sz = getSourceSize();

        return new RectWrapper((-sz.x / 2f), // left
                (sz.y / 2f), // top
                (sz.x / 2f), // right
                (-sz.y / 2f)); // bottom
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha set before loading is ignored entirely, including the base class value.
        if (!mLoaded) {
            return;
        }

        super.setAlpha(alpha);

        mIcon.setAlpha(alpha);
        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.setAlpha(alpha);
            } else {
                mIconBelow.setAlpha(alpha);
            }
        } else {
            mLabel.setAlpha(alpha);
        }
    }

    /**
     * Updates the button's icon.
     *
     * @param iconId Resource id of the image to set
     */
    public void setIcon(int iconId) {
        if (!mLoaded) {
            return;
        }

        mIcon.setResource(iconId);
    }

    /**
     * Updates the button's text.
     *
     * @param text String text
     */
    public void setText(String text) {
        if (!mLoaded) {
            return;
        }

        // mLabel exists only for single-icon buttons.
        mLabel.setText(text);
    }

    /**
     * Double-icon buttons only.
     */
    public void setTextBelow(String text) {
        if (!mLoaded) {
            return;
        }

        // Only visibility changes here; mHasText is not touched, so drawing and layout still
        // follow mHasText.
        mIconBelow.setVisibility(false);
        mLabelBelow.setVisibility(true);
        mLabelBelow.setText(text);
    }

    /**
     * Double-icon buttons only.
     */
    public void setTextIconBelow(int iconId) {
        if (!mLoaded) {
            return;
        }

        mLabelBelow.setVisibility(false);
        mIconBelow.setVisibility(true);
        mIconBelow.setResource(iconId);
    }

    public void setTextSize(float size) {
        if (!mLoaded) {
            return;
        }

        // In double-icon mode with an icon below, there is no text to resize, so the call has no
        // effect.
        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.setTextSize(size);
            }
        } else {
            mLabel.setTextSize(size);
        }
    }

    public void setColor(int textColor, int bgColor) {
        if (!mLoaded) {
            return;
        }

        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.setTextColor(textColor);
                mLabelBelow.setBackgroundColor(bgColor);
            }
        } else {
            mLabel.setTextColor(textColor);
            mLabel.setBackgroundColor(bgColor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The event is reversed into this texture's local space on a copy. The copy is recycled
        // after use, and the caller's event is left unchanged.
        MotionEvent clone = undoMotionEventTransforms(event);

        boolean retVal = mTouchBehavior.onTouch(clone);

        clone.recycle();
        return retVal;
    }

    public void updateLayout() {
        if (!mLoaded) {
            return;
        }

        // The icon slot is ICON_SIZE dp square in pixels, e.g. 36 dp at density 3 gives 108 px.
        int size = (int) (ICON_SIZE * mRenderer.getSurfaceDensity());
        Point iconSize = new Point(size, size);
        Point sz;
        if (mIsDoubleIcon) {
            if (mHasText) {
                sz = mLabelBelow.getSourceSize();
            } else {
                sz = mIconBelow.getSourceSize();
            }
        } else {
            sz = mLabel.getSourceSize();
        }

        float offset;
        // An orientation other than 0, 90, 180 or 270 matches no case and leaves the current
        // translations as they are.
        switch (mDisplayOrientation) {
            case 0:
            case 180:
                // The stack height is icon + padding + second child. With icon 108, padding 6 and
                // a label 30 high, offset is 144. The label centre sits at -72 + 15 = -57 and the
                // icon centre at 72 - 54 = 18. That leaves a 6 px gap between them, with the whole
                // stack centred on the origin.
                offset = iconSize.y + mPadding + sz.y;
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                }
                mIcon.setPostTranslation(0, (offset / 2f) - (iconSize.y / 2f), 0);
                break;
            case 90:
                // At 90 the stack is sized from heights, and the translation runs along y, as at
                // 270.
                offset = iconSize.y + mPadding + sz.y;
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                }
                mIcon.setPostTranslation(0, (offset / 2f) - (iconSize.y / 2f), 0);
                break;
            case 270:
                offset = iconSize.y + mPadding + sz.y;
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (-offset / 2f) + (sz.y / 2f), 0);
                }
                mIcon.setPostTranslation(0, (offset / 2f) - (iconSize.y / 2f), 0);
                break;
        }
    }

    @Override
    protected void onSingleTap(PointF point, long startTimeMs, long endTimeMs) {
        // The base class tap callback is forwarded with mToken; subclasses override the
        // two-argument form, which does nothing here.
        onSingleTap(point, mToken);
    }

    /**
     * Called when this gets tapped.
     *
     * @param point Tap point
     * @param token Token
     */
    protected void onSingleTap(PointF point, int token) {
    }
}
