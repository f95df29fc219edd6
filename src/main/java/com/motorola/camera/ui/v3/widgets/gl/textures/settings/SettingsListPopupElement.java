/*
 * List row for a setting with several allowed values, where a subtitle under the title shows the
 * summary string of the setting's current value. initializeSetting rebuilds an ordered map from
 * each allowed value to its summary, then calls refreshValue. refreshValue reads the current
 * value, sets the subtitle text and colours, and lays out the row through updateTranslations.
 * setListValue writes a chosen value back to the setting and dispatches an update event. With
 * fewer than two allowed values the row uses the disabled colour and gives no touch feedback.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.graphics.Paint;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsListPopupElement extends SettingsListElement
{
    private TextTexture mSubTitle;

    // linked because we don't want to shuffle settings when rendering
    // (insertion order aka allowedValue list order)
    private Map<Object, String> mValueStrings;

    public SettingsListPopupElement(iRenderer renderer, String title,
            AppSettings.SETTING setting,
            boolean drawSeparator, int iconResource) {
        super(renderer, title, drawSeparator, iconResource, setting);

        // Starts as a single space and is replaced by refreshValue once the setting's value is
        // known.
        mSubTitle = new TextTexture(mRenderer, SPACE, FONT_SIZE_SUBTITLE, SUBTITLE_TEXT_COLOR, 0);
    }

    @Override
    public void loadTexture() {
        // call parent and let it take care of everything
        super.loadTexture();

        // Loaded after super.loadTexture, whose initializeSetting call has already set the
        // subtitle text and wrap width.
        mSubTitle.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mSubTitle.unloadTexture();
        super.unloadTexture();
    }

    @Override
    protected void onDraw(float[] vPMatrix, float[] pMatrix) {
        super.onDraw(vPMatrix, pMatrix);
        // Draws with mMvpMatrix as super.onDraw left it.
        mSubTitle.draw(mMvpMatrix, pMatrix);
    }

    @Override
    protected void updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        // Height is 36 density units plus both text heights; at density 2 with a 40-pixel title
        // and a 30-pixel subtitle the row becomes 142 pixels.
        mViewSize.height = (int) (mDensity * 36f + mTitle.getScaledHeight()
                + mSubTitle.getScaledHeight());

        if (!mIsRTL) {
            // The title's top edge sits PADDING below the row's top: in that example its centre y
            // is 71 - 32 - 20 = 19, and its x is left-aligned after the icon column.
            mTitle.setPostTranslation(-mViewSize.width / 2f +
                    (PADDING_LEFT_ITEM * mDensity) + mTitle.getScaledWidth() / 2f,
                    mViewSize.height / 2f - (PADDING * mDensity)
                    - mTitle.getScaledHeight() / 2f, 0f);

            // The subtitle begins LINE_SPACING below the title, giving y = 71 - 40 - 40 - 15 = -24
            // in the same example.
            mSubTitle
            .setPostTranslation(-mViewSize.width / 2f + (PADDING_LEFT_ITEM * mDensity)
                    + mSubTitle.getScaledWidth() / 2f, mViewSize.height / 2f
                    - ((PADDING + LINE_SPACING) * mDensity) - mTitle.getScaledHeight()
                    - mSubTitle.getScaledHeight() / 2f, 0f);

            mIconTex.setPostTranslation(-mViewSize.width / 2f +
                    ((PADDING_LEFT_ITEM * mDensity) / 2f), 0f, 0f);
        } else {
            mTitle.setPostTranslation(mViewSize.width / 2f -
                    (PADDING_LEFT_ITEM * mDensity) - mTitle.getScaledWidth() / 2f,
                    mViewSize.height / 2f - (PADDING * mDensity)
                    - mTitle.getScaledHeight() / 2f, 0f);

            mSubTitle
            .setPostTranslation(mViewSize.width / 2f - (PADDING_LEFT_ITEM * mDensity)
                    - mSubTitle.getScaledWidth() / 2f, mViewSize.height / 2f
                    - ((PADDING + LINE_SPACING) * mDensity) - mTitle.getScaledHeight()
                    - mSubTitle.getScaledHeight() / 2f, 0f);

            mIconTex.setPostTranslation(mViewSize.width / 2f -
                    (PADDING_LEFT_ITEM * mDensity) / 2f, 0f, 0f);
        }

        mTouchTex.setViewSize(mViewSize);
    }

    @Override
    public void onDown() {
        // mValueStrings is built by initializeSetting, which must have run before any touch
        // arrives.
        if (mValueStrings.size() > 1) {
            mTouchTex.onDown();
        }
    }

    @Override
    public void onUp() {
        if (mValueStrings.size() > 1) {
            mTouchTex.onUp();
        }
    }

    public void setListValue(Object value) {
        mValue = value;
        // set new setting value
        ISetting s = CameraApp.getInstance().getSettings().get(mSetting);
        ISetting.UpdateType updateType = ISetting.UpdateType.NONE;
        // The setting is written only when the value differs; otherwise the event goes out with
        // UpdateType.NONE, so choosing the same value again still dispatches an event.
        if (!s.getValue().equals(mValue)) {
            s.setValue(mValue);
            updateType = s.getUpdateType();
        }

        Event e = new Event(
                Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION, updateType);

        dispatchViaHandler(e);
    }

    @Override
    public void refreshValue() {
        // make sure viewSize is set before calling this method, the subTitle
        // word wrap width depends on it
        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }

            return;
        }

        // The subtitle wraps within the row width minus the left padding, for example 1080 - 112 =
        // 968 pixels at density 2.
        float maxWidth = mViewSize.width - (PADDING_LEFT_ITEM * mDensity);
        mSubTitle.setWordWrapWidth((int) maxWidth);

        mSubTitle.setTextAlign(Paint.Align.LEFT);

        mValue = CameraApp.getInstance().getSettings().get(mSetting).getValue();
        String subTitle = mValueStrings.get(mValue);
        // A current value that is missing from the allowed list gets a blank subtitle instead of
        // null text.
        mSubTitle.setText((subTitle == null) ? SPACE : subTitle);

        if (mValueStrings.size() < 2) {
            mTitle.setTextColor(DISABLED_TEXT_COLOR);
        } else {
            mTitle.setTextColor(TITLE_TEXT_COLOR);
        }
        mSubTitle.setTextColor((mValueStrings.size() < 2) ? DISABLED_TEXT_COLOR
                : SUBTITLE_TEXT_COLOR);

        updateTranslations();
        mTouchTex.setViewSize(mViewSize);
    }

    public void initializeSetting(boolean refreshVal) {
        ISetting s = CameraApp.getInstance().getSettings().get(mSetting);
        List vals = s.getAllowedSupportedValues();

        // use linked hash to maintain the order of allowed values, and hence
        // strings
        mValueStrings = new LinkedHashMap<Object, String>(vals.size());

        final List subTitles = s.getAllowedSupportedSummaryStrings();

        // Values and summary strings are paired by index, so the summary list needs at least as
        // many entries as the value list; a duplicate value keeps its first position but takes the
        // later string.
        for (int i = 0; i < vals.size(); i++) {
            ((Map) mValueStrings).put(vals.get(i), subTitles.get(i));
        }

        if (refreshVal) {
            refreshValue();
        }
    }

    public Map<Object,String> getValueStrings() {
        // A new map is built on each initializeSetting call, so a reference returned here goes
        // stale after the next rebuild.
        return mValueStrings;
    }
}
