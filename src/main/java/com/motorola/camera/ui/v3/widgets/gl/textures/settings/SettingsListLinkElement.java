/*
 * List row that fires a fixed Event.ACTION on click instead of changing a setting, so it passes no
 * setting to the base class. Its height is recomputed from the title, and the title and icon are
 * placed on the left, or mirrored to the right in RTL layouts.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.util.Log;

import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class SettingsListLinkElement extends SettingsListElement
{
    private Event.ACTION mAction;

    public SettingsListLinkElement(iRenderer renderer, String title,
            Event.ACTION action, boolean drawSeparator, int iconResource) {
        super(renderer, title, drawSeparator, iconResource, null);
        mAction = action;
    }

    @Override
    public void loadTexture() {
        // call parent and let it take care of everything
        super.loadTexture();
    }

    public void initializeSetting(boolean refreshVal) {
        if (refreshVal) {
            refreshValue();
        }
    }

    @Override
    public void refreshValue() {
        // make sure viewSize is set before calling this method
        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }

            return;
        }

        // Height is 32 density units plus the title height; at density 2 with a 40-pixel title the
        // row becomes 104 pixels.
        mViewSize.height = (int) (mDensity * 32f + mTitle.getScaledHeight());

        updateTranslations();
        mTouchTex.setViewSize(mViewSize);
    }

    @Override
    protected void updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        if (!mIsRTL) {
            // Positions are measured from the row centre: with width 1080, density 2 and a
            // 200-pixel title, the title centre lands at -540 + 112 + 100 = -328, just past the
            // 112-pixel icon column.
            mTitle.setPostTranslation(-mViewSize.width / 2 +
                    (PADDING_LEFT_ITEM * mDensity) + mTitle.getScaledWidth() / 2f,
                    0f, 0f);
            // The icon sits in the middle of that column, at -540 + 56 = -484 in the same example.
            mIconTex.setPostTranslation(-mViewSize.width / 2f +
                    ((PADDING_LEFT_ITEM * mDensity) / 2f), 0f, 0f);
        } else {
            mTitle.setPostTranslation(mViewSize.width / 2 -
                    ((PADDING_LEFT_ITEM * mDensity)) - mTitle.getScaledWidth() / 2f,
                    0f, 0f);
            mIconTex.setPostTranslation(mViewSize.width / 2f -
                    (PADDING_LEFT_ITEM * mDensity) / 2f, 0f, 0f);
        }
    }

    public void setAction(Event.ACTION action) {
        mAction = action;
    }

    @Override
    public void onDown() {
        mTouchTex.onDown();
    }

    @Override
    public void onUp() {
        mTouchTex.onUp();
    }

    public void onClick() {
        // The event carries only the action, which setAction may have replaced since construction.
        Event ev = new Event(mAction);
        dispatchViaHandler(ev);
    }
}
