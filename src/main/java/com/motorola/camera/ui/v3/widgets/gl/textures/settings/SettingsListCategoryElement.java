/*
 * Renders a category header row in a settings list. A titled row shows the title in the theme
 * color, an icon before it and a separator. A null title gives a thin blank spacer row with only
 * the separator. refreshValue sets the row height and title style and then calls
 * updateTranslations to position the pieces. Both return without doing anything until a valid view
 * size is set.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

/**
 *  Category header element for use in a SettingsList
 */
public class SettingsListCategoryElement extends SettingsListElement{

    private static final int CATEGORY_TEXT_COLOR
            = CameraApp.getInstance().getColor(R.color.app_theme);

    private boolean mEmptyLine;

    public SettingsListCategoryElement(iRenderer renderer, String title, boolean showDivider,
                                       int iconResourceId) {
        super(renderer, title, showDivider, iconResourceId, null);
        // A null title marks a spacer row, which skips all title and icon placement.
        mEmptyLine = (title == null);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
    }

    @Override
    public void initializeSetting(boolean transition) {
        // Only a transition triggers a refresh here.
        if (transition) {
            refreshValue();
        }
    }

    @Override
    public void refreshValue() {

        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }
            return;
        }

        if (mEmptyLine) {
            // Heights are dp converted to pixels. At density 2, a spacer is 8 high, and a titled
            // row with a title 30 high is 72 + 30 = 102.
            mViewSize.height = (int) (4 * mDensity);
        } else {
            mViewSize.height = (int) (36 * mDensity + mTitle.getScaledHeight());
        }
        mTitle.setTextColor(CATEGORY_TEXT_COLOR);
        mTitle.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        updateTranslations();
    }

    @Override
    protected void updateTranslations() {

        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        if (!mEmptyLine) {
            // Positions are measured from the view centre. The icon centre sits 28dp from the
            // start edge and the title's start edge sits 56dp from it. In RTL the start edge is
            // the right side, so both offsets are mirrored.
            if (mIsRTL) {
                mTitle.setPostTranslation(
                        mViewSize.width / 2.0f - 56 * mDensity - mTitle.getScaledWidth() / 2,
                        0.0f, 0.0f);
                mIconTex.setPostTranslation(
                        mViewSize.width / 2.0f  - 28 * mDensity, 0.0f, 0.0f);
            } else {
                mTitle.setPostTranslation(
                        -mViewSize.width / 2.0f + 56 * mDensity + mTitle.getScaledWidth() / 2,
                        0.0f, 0.0f);
                mIconTex.setPostTranslation(
                        -mViewSize.width / 2.0f  + 28 * mDensity, 0.0f, 0.0f);
            }
        }

        // The separator's x scale is half the view width and its y scale is half of 0.5dp. It is
        // then moved so its centre lies half its own height inside the +height/2 edge.
        mSeparator.setPostScale(mViewSize.width / 2.0f, 0.5f * mDensity / 2, 1.0f);
        mSeparator.setPostTranslation(0.0f, mViewSize.height / 2.0f
                                                - mSeparator.getLayoutSize().y / 2, 0.0f);
    }
}
