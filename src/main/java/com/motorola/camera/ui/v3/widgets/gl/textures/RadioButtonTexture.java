package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A radio button texture is a variation of a {@link SelectedButtonTexture} to format the button in a
 * very particular way (and to some extent, an entire LinearLayout layout).
 *
 * Specifically, the 2 styles provided for the radio button are
 * 1) {@link Style#NORMAL} -> The layout in which the button lies horizontally with its text and the label and
 *  is positioned within a group of {@link RadioButtonTexture}'s. This may also be used for a vertical LinearLayout
 *  so long as the vertical scale of each RadioButtonTexture within the group is identical.
 * 2) {@link Style#CENTER} -> A vertical layout where the Text is rendered under the button <br>
 *
 * When a radio button group is created, please make sure to set each button within that group properly via
 * {@link #setRadioGroup(RadioButtonTexture)} to ensure that the correct size, rendering properties and click
 * handling is correct within the group. <b>You should NOT call updateTranslations, setSize,setScale or any
 * other relevant method to alter RadioButtonTexture although you may alter the checked state, visibility,
 * and anything else applicable for an entire MVP/view 3d object as you see fit.</b> <br>
 * Failing to setRadioGroup each button and then altering certain attributes such as scale and size will result
 * in non well defined rendering.
 *
 */
public class RadioButtonTexture extends SelectedButtonTexture {

    private static final String TAG = "RadioButtonTexture";
    public static final int NO_RES = -1;
    protected Style mStyle = Style.NORMAL;
    protected int mResId = NO_RES;
    protected ResourceTexture mResTex;
    protected int mSelectedColor;
    /**
     * Only one partner is held, and setRadioGroup sets it on both buttons. It is used to uncheck
     * the other button on a tap and to copy its size and resource offset.
     */
    protected RadioButtonTexture mPartner;

    // The vertical offset between the check icon and the resource texture, taken from the partner.
    protected float mOffsetY = -1;
    /**
     * When non-null, updateViewSize copies this size instead of measuring, so both buttons of a
     * group share one layout size.
     */
    protected PreviewSize mGroupSize;

    // Styles of the button.
    public static enum Style {
        NORMAL,
        CENTER
    }

    /**
     * Constructor for RadioButtonTexture.
     *
     * @param renderer - the Renderer associated with this iNode
     */
    public RadioButtonTexture(iRenderer renderer, Style style, boolean checked) {
        super(renderer);
        mStyle = style;
        // The radio variant of the check icon never unchecks itself on a tap, and it recolors the
        // text whenever the checked state changes.
        mCheckIcon = new RadioCheckTexture(mRenderer, checked);
        mResTex = new ResourceTexture(mRenderer);

        if (style == Style.CENTER) {
            mText.setTextAlign(Paint.Align.CENTER);
        }
        mSelectedColor = CameraApp.getInstance().getColor(R.color.radio_btn_default_selected_color);
    }

    public RadioButtonTexture(iRenderer renderer, Style style, boolean checked, int resId) {
        this(renderer, style, checked);
        // Only the id is stored here; the resource texture picks it up in loadOtherTextures.
        if (resId != NO_RES) {
            mResId = resId;
        }
    }

    /**
     * Sets up the aggregation of radio buttons so that each button made
     * aware of the other for a radio button group.
     *
     * @param partner the other button (or group) to pair together
     */
    public void setRadioGroup(RadioButtonTexture partner) {
         // The link is made in both directions, so calling this on either button is enough.
         setPartner(partner);
         partner.setPartner(this);
    }

    /**
     * Update the attributes of the associated {@link RadioButtonTexture}'s texture
     * so it aligned with its partner.
     *
     */
    public void updateGroupAttributes() {
        if (mPartner != null) {
            // This copies the partner's current layout size, truncated to int, so the partner must
            // be laid out first. An offset of -1 from a partner without a resource leaves the
            // default placement in updateTranslations.
            mGroupSize = new PreviewSize((int) mPartner.getLayoutSize().x, (int) mPartner.getLayoutSize().y);
            mOffsetY = mPartner.getOffsetY();
            if (Util.DEBUG) Log.d(TAG, "the group size: " + mGroupSize.toString());
        }
    }

    /**
     * Set the associated RadioButtonTexture with its partner.
     * @param partner
     */
    public void setPartner(RadioButtonTexture partner) {
        mPartner = partner;
    }

    /**
     * Adds a resource to be used as part of the RadioButtonTexture.
     * For now, this only supported vertically (i.e. the resource will take up the entire horizontal
     * area of the button and will be shifted downward if {@link Style#NORMAL} is used or upward if
     * {@link Style#CENTER}).
     *
     * The position will automatically be adjusted based on the other sizes etc.
     *
     * @param resId
     */
    public void setResource(int resId) {
        if (resId != NO_RES) {
            mResId = resId;
            mResTex.setResource(resId);
            mResTex.setVisibility(true);
            updateTranslations();
        }
    }

    /**
     * Sets the color of the text when selected
     * @param color
     */
    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    // Helper to see if this button has a resource attached
    private boolean hasResource() {
        return mResId != NO_RES;
    }

    @Override
    protected void loadOtherTextures() {
        // Visibility is reset before the check, so a button without a resource never shows a
        // previously loaded one.
        mResTex.loadTexture();
        mResTex.setVisibility(false);
        if (hasResource()) {
            mResTex.setResource(mResId);
            mResTex.setVisibility(true);
        }
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mResTex.unloadTexture();
    }

    @Override
    protected void onDraw(float[] spriteShader, float[] glUnused) {
        super.onDraw(spriteShader, glUnused);
        if (hasResource()) {
            mResTex.draw(mMvpMatrix, glUnused);
        }
    }

    @Override
    public RectWrapper getRect() {
        RectWrapper rect = null;

        Vector3F coords = getPostTranslation();
        // At 90 or 270 degrees the width and height swap. For example, a 200x80 layout at 90
        // degrees gives a rect 80 wide and 200 tall around the post-translation point.
        final boolean isLandscape =
                getRotation().mRot == 0 || getRotation().mRot == 180;

        float right = coords.x + (isLandscape ? getLayoutSize().x : getLayoutSize().y) / 2;
        float left  = coords.x - (isLandscape ? getLayoutSize().x : getLayoutSize().y) / 2;
        float top   = coords.y + (isLandscape ? getLayoutSize().y : getLayoutSize().x ) / 2;
        float bot   = coords.y - (isLandscape ? getLayoutSize().y : getLayoutSize().x ) / 2;

        rect = new RectWrapper(left, top, right, bot);

        return rect;
    }

    @Override
    protected void onSingleTap(PointF point, long pressTime, long releaseTime) {
        // Tapping an already checked button does nothing, so a tap can never leave the group with
        // nothing checked.
        if (!mCheckIcon.isChecked()) {
            super.onSingleTap(point, pressTime, releaseTime);
            // Uncheck the partner button.
            if (mPartner != null) mPartner.setChecked(false);
        }
    }

    /**
     * Get the offsetY between the midpointY of the resource texture and
     * the checked icon.
     *
     * @return offsetY
     */
    public float getOffsetY() {
        // -1 means there is no resource. An abs() result is never negative, so updateTranslations
        // can safely test mOffsetY against -1.
        float offsetY = -1;

        if (hasResource()) {
            offsetY = Math.abs(mCheckIcon.getPostTranslation().y - mResTex.getPostTranslation().y);
        }

        return offsetY;
    }

    public float getResPositionY() {
        // 0 when there is no resource.
        float resPositionY = 0;

        if (hasResource()) {
            resPositionY = mResTex.getPostTranslation().y;
        }

        return resPositionY;
    }

    /**
     * Overridden to update the specific size of our implementation
     */
    @Override
    protected void updateViewSize() {
        // A group size overrides all measuring below; the early return skips the style and
        // resource sizing.
        if (mGroupSize != null) {
            if (!mViewSize.equals(mGroupSize)) {
                mViewSize.set(mGroupSize);
            }
            return;
        }

        float width = mViewSize.width;
        float height = mViewSize.height;

        switch (mStyle) {
            case NORMAL:
                // Icon, 16 dp gap and text sit in one row. For example, at density 2 with a 48 px
                // icon and 100 px text, the width is 48 + 32 + 100 = 180.
                width = mCheckIcon.getLayoutSize().x + 16 * mDensity + mText.getScaledWidth();
                height = Math.max(mCheckIcon.getLayoutSize().y, mText.getScaledHeight());
                break;
            case CENTER:
                width = mText.getScaledWidth();
                height = mCheckIcon.getLayoutSize().y + mText.getScaledHeight();
                break;
        }

        // The resource is stacked vertically, so it adds height but only widens the button if it
        // is wider than the content.
        if (hasResource()) {
            width = Math.max(width, mResTex.getLayoutSize().x);
            height += mResTex.getLayoutSize().y;

            // Add some space if needed
            if (mStyle == Style.CENTER) {
                height += 16 * mDensity;
            }
        }

        // The size is truncated to whole pixels.
        mViewSize.width = (int) width;
        mViewSize.height = (int) height;
    }

    @Override
    protected void updateTranslations() {
        // The size must be current before any position below is derived from it.
        updateViewSize();
        switch (mStyle) {
            case NORMAL: {
                // The origin is the view center; the icon goes in the top-left corner and the text
                // is centered on the icon's row.
                mCheckIcon.setPostTranslation(-mViewSize.width / 2.0f
                        + mCheckIcon.getLayoutSize().x / 2,
                        mViewSize.height / 2.0f
                        - mCheckIcon.getLayoutSize().y / 2, 0);
                mText.setPostTranslation(-mViewSize.width / 2.0f
                        + mCheckIcon.getLayoutSize().x
                        + 16 * mDensity
                        + mText.getScaledWidth() / 2,
                        mViewSize.height / 2.0f
                        - mCheckIcon.getLayoutSize().y / 2, 0);

                if (hasResource()) {
                    float y = 0;
                    // Without a partner offset, the resource sits directly under the icon.
                    // Otherwise it keeps the partner's icon-to-resource distance, so both
                    // resources line up.
                    if (mOffsetY == -1) {
                         y= mViewSize.height / 2.0f
                                - mCheckIcon.getLayoutSize().y
                                - mResTex.getLayoutSize().y / 2;
                    } else {
                        y= mViewSize.height / 2.0f
                                - mCheckIcon.getLayoutSize().y / 2
                                - mOffsetY;
                    }
                    mResTex.setPostTranslation(0, y, 0);
                }
                break;
            }

            case CENTER: {

                if (hasResource()) {
                    if (mOffsetY == -1) {
                        mResTex.setPostTranslation(0,
                                mViewSize.height / 2.0f
                                - mResTex.getLayoutSize().y / 2,
                                0);
                        mCheckIcon.setPostTranslation(0,
                                mViewSize.height / 2.0f
                                - mResTex.getLayoutSize().y
                                - mCheckIcon.getLayoutSize().y / 2
                                - 16 * mDensity, 0);
                    } else {
                        // mOffsetY differs from -1 only after updateGroupAttributes found a
                        // partner, so mPartner is non-null here. The partner must be positioned
                        // first for its resource y to be meaningful.
                        float y = mPartner.getResPositionY();
                        mResTex.setPostTranslation(0, y, 0);
                        mCheckIcon.setPostTranslation(0, y - mOffsetY, 0);
                    }
                } else {
                    mCheckIcon.setPostTranslation(0,
                            mViewSize.height / 2.0f
                            - mCheckIcon.getLayoutSize().y / 2, 0);
                }

                // The text center is 3/4 of an icon height below the icon center plus half the
                // text height. This leaves a gap of a quarter icon height below the icon's bottom
                // edge.
                mText.setPostTranslation(0,
                        mCheckIcon.getPostTranslation().y
                        - mCheckIcon.getLayoutSize().y * 3 / 4
                        - mText.getLayoutSize().y / 2, 0);
                break;
            }
        }
    }

    @Override
    public PointF getLayoutSize() {
        // A new PointF is returned on each call, so callers changing it do not alter mViewSize.
        return new PointF(mViewSize.width, mViewSize.height);
    }

    /**
     * A subclass of {@link CheckTexture} which attempts to properly make sure that the pairings of checked
     * objects works properly.
     *
     */
    private class RadioCheckTexture extends CheckTexture {

        public RadioCheckTexture(iRenderer renderer, boolean checked) {
            super(renderer, checked);
        }

        @Override
        protected void setupCheckRes() {
            // Sprite ids of the checked and unchecked icons in the texture atlas
            mCheckOnRes = 95;
            mCheckOffRes = 94;
        }

        @Override
        protected void onSingleTap(PointF point, long pressTime, long releaseTime) {
            // A tap can only check the icon; unchecking happens only through the partner.
            if (!mChecked) {
                setChecked(true);
            }
        }

        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            // Checked text uses mSelectedColor and unchecked text is white; nothing is recolored
            // while mText is null.
            if (RadioButtonTexture.this.mText != null) {
                RadioButtonTexture.this.mText.setTextColor(
                        mChecked ? RadioButtonTexture.this.mSelectedColor : Color.WHITE);
            }
        }
    }
}
