/*
 * Draws one row of a GL-rendered settings list and turns taps on it into changes of a boolean app
 * setting. The row holds a title, an optional subtitle, an icon and an on/off widget bitmap.
 * refreshValue reads the stored setting, picks the widget image and sets text wrap widths. It then
 * recomputes the row height before updateTranslations lays out the textures, mirrored for
 * right-to-left layouts. A tap calls setChecked, which writes the setting directly or, when
 * turning geolocation on, first shows location-agreement and enablement popups or asks for the
 * fine-location permission.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.LocationManager;
import com.motorola.camera.Notifier;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.ui.v3.widgets.AlertPopup;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

public class SettingsListToggleElement extends SettingsListElement {
    /**
     * Distances here are in dp and are multiplied by mDensity; at density 3 the toggle sits 72 px
     * in from the row edge.
     */
    private final static float PADDING_RIGHT_TOGGLE = 24f;
    private final static float SUBTITLE_RIGHT_MARGIN = 5f;

    /**
     * Fraction of the row width given to wrapped text; for a 1080 px row at density 3 the wrap
     * width is 1080 * 0.66 - 15 = 697.8, cast to 697.
     */
    private final static float TEXT_WRAP_RATIO = 0.66f;
    private ResourceTexture mWidgetBitmap;

    /**
     * Starts as a single space at size 14 and stays hidden until a constructor supplies a
     * non-empty subtitle.
     */
    private TextTexture mSubTitle = new TextTexture(mRenderer, " ",
        14f, SUBTITLE_TEXT_COLOR, 0);

    /**
     * Read only in refreshValue; it stays false unless the seven-argument constructor is used.
     */
    private boolean mWrapTitle;

    public SettingsListToggleElement(iRenderer renderer,
                                     String title,
                                     AppSettings.SETTING setting,
                                     boolean activated,
                                     int iconRes) {
        super(renderer, title, activated, iconRes, setting);
        // Hidden by default so updateHeight and updateTranslations lay the row out as a single
        // line.
        mSubTitle.setVisibility(false);
        mWidgetBitmap = new ResourceTexture(mRenderer);
    }

    public SettingsListToggleElement(iRenderer renderer,
                                     String title,
                                     String subTitle,
                                     AppSettings.SETTING setting,
                                     boolean activated,
                                     int iconRes) {
        this(renderer, title, setting, activated, iconRes);
        mSubTitle.setText(subTitle);
        // A null or empty subtitle leaves the texture hidden, so it adds no height and the title
        // stays centred.
        mSubTitle.setVisibility(!TextUtils.isEmpty(subTitle));
    }

    public SettingsListToggleElement(iRenderer renderer,
                                     String title,
                                     String subTitle,
                                     AppSettings.SETTING setting,
                                     boolean activated,
                                     int iconRes,
                                     boolean wrapTitle) {
        this(renderer, title, subTitle, setting, activated, iconRes);
        mWrapTitle = wrapTitle;
    }

    @Override
    public void loadTexture() {
        // Unloading runs in the reverse of this order.
        super.loadTexture();
        mSubTitle.loadTexture();
        mWidgetBitmap.loadTexture();
    }

    @Override
    protected void updateTranslations() {
        // Layout needs a usable size; until one is set the textures keep their previous positions.
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }
        float titleTop = 0;
        if (mSubTitle.isVisible()) {
            // Positions are relative to the row centre, so this puts the title's edge 16dp inside
            // the row edge at +height/2; e.g. height 200, density 2, title height 40 gives 100 -
            // 32 - 20 = 48.
            titleTop = (mViewSize.height / 2f) - mDensity * 16f -
                (mTitle.getScaledHeight() / 2);
        }

        // Mirrored layout: each x sign flips, so text is anchored 56dp from the right edge and the
        // toggle 24dp from the left.
        if (mIsRTL) {
            mTitle.setPostTranslation(mViewSize.width / 2f - mDensity * 56f
                - (mTitle.getScaledWidth() / 2), titleTop, 0f);
            // The subtitle's centre is placed half its height plus 4dp below the title's lower
            // edge, so the two lines stay 4dp apart.
            mSubTitle.setPostTranslation(mViewSize.width / 2f - mDensity * 56f
                    - (mSubTitle.getScaledWidth() / 2), mTitle.getPostTranslation().y
                    - (mTitle.getScaledHeight() / 2) - mDensity * 4f
                    - (mSubTitle.getScaledHeight() / 2), 0f);
            // A negative x scale flips the toggle image horizontally to match the mirrored layout.
            mWidgetBitmap.setScale(-1,1,1);
            mWidgetBitmap.setPostTranslation(-mViewSize.width / 2f + mDensity * PADDING_RIGHT_TOGGLE
                    + (mWidgetBitmap.getLayoutSize().x / 2), 0f, 0f);
            // The icon is centred 28dp from the edge, in the middle of the 56dp column that the
            // text is offset past.
            mIconTex.setPostTranslation(mViewSize.width / 2f - mDensity * 28f, 0f, 0f);
        } else {
            // Adding half the scaled width makes 56dp the left edge of the text; width 1080,
            // density 3, title width 300 gives -540 + 168 + 150 = -222.
            mTitle.setPostTranslation(-mViewSize.width / 2f + mDensity * 56f
                    + (mTitle.getScaledWidth() / 2), titleTop, 0f);
            mSubTitle.setPostTranslation(-mViewSize.width / 2f + mDensity * 56f
                    + (mSubTitle.getScaledWidth() / 2), mTitle.getPostTranslation().y
                    - (mTitle.getScaledHeight() / 2) - mDensity * 4f
                    - (mSubTitle.getScaledHeight() / 2), 0f);
            mWidgetBitmap.setPostTranslation(mViewSize.width / 2f - mDensity * PADDING_RIGHT_TOGGLE
                    - (mWidgetBitmap.getLayoutSize().x / 2), 0f, 0f);
            mIconTex.setPostTranslation(-mViewSize.width / 2f + mDensity * 28f, 0f, 0f);
        }
    }

    @Override
    public void unloadTexture() {
        // Reverse of loadTexture, so this class's textures are released before the inherited ones.
        mWidgetBitmap.unloadTexture();
        mSubTitle.unloadTexture();
        super.unloadTexture();
    }

    @Override
    protected void onDraw(float[] view, float[] projMatrix) {
        // The base row is drawn first, so the widget and subtitle draw over it with the same
        // model-view-projection matrix.
        super.onDraw(view, projMatrix);
        mWidgetBitmap.draw(mMvpMatrix, projMatrix);
        mSubTitle.draw(mMvpMatrix, projMatrix);
    }

    @Override
    public void onDown() {
        // Only press feedback changes here; the setting itself changes in onClick.
        mTouchTex.onDown();
    }

    @Override
    public void onUp() {
        mTouchTex.onUp();
    }

    @Override
    public void onClick() {
        // setChecked may only show a popup or request a permission, so refreshValue re-reads the
        // stored value instead of trusting the flipped one.
        setChecked(!(Boolean) mValue);
        refreshValue();
    }

    @Override
    public void refreshValue() {
        // Height, wrap width and layout all depend on the view size, so nothing is refreshed until
        // it is set.
        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }
            return;
        }
        ISetting toggle = CameraApp.getInstance().getSettings().get(mSetting);
        // A null value is treated as off when the widget image is chosen below.
        mValue = toggle.getValue();
        // update the toggle widget (on / off resource)
        mWidgetBitmap.setResource(
            (mValue != null && (Boolean) mValue) ?
                210 : 209
        );
        // Both text textures share this width, e.g. 697 px for a 1080 px row at density 3.
        float wrapWidth = (mViewSize.width * TEXT_WRAP_RATIO) - (mDensity * SUBTITLE_RIGHT_MARGIN);
        // The title wraps only when requested, while the subtitle always wraps and is
        // left-aligned.
        if (mWrapTitle) {
            mTitle.setWordWrapWidth((int) wrapWidth);
            mTitle.setTextAlign(Paint.Align.LEFT);
        }
        mSubTitle.setWordWrapWidth((int) wrapWidth);
        mSubTitle.setTextAlign(Paint.Align.LEFT);

        // Height must be updated first because updateTranslations reads mViewSize.height, and the
        // touch texture then takes the final size.
        updateHeight();
        updateTranslations();
        mTouchTex.setViewSize(mViewSize);
    }

    @Override
    public void initializeSetting(boolean viewSetValue) {
        // With false, nothing is refreshed and the widget keeps its current image.
        if (viewSetValue) {
            refreshValue();
        }
    }

    /**
     * Does nothing when the stored value already equals checked. Turning GEO_LOCATION on depends
     * on whether the location agreement was accepted and the provider is enabled. Every other
     * change, including turning geolocation off, is written directly.
     */
    public void setChecked(boolean checked) {
        final ISetting setting = CameraApp.getInstance().getSettings().get(mSetting);
        if ((mSetting != null)) {
            if(((Boolean) setting.getValue()) != checked) {
                if (mSetting.equals(AppSettings.SETTING.GEO_LOCATION) && checked) {
                    final ISetting locationEula = CameraApp.getInstance()
                            .getSettings().get(AppSettings.SETTING.GEO_LOCATION_EULA);
                    final boolean locationEnabled = LocationManager
                            .isLocationProviderEnabled();
                    // Captured once here; the popup button listeners below use this value when
                    // they run later.
                    final boolean needPermission = ! PermissionsManager.getInstance()
                            .getPermission(Manifest.permission.ACCESS_FINE_LOCATION);

                    // This popup and its "not now" button are shared by the first two cases;
                    // dismissing only dispatches DIALOG_CANCEL and leaves the setting unchanged.
                    AlertPopup.AlertPopupData dialog = new AlertPopup.AlertPopupData();
                    dialog.setNegativeButton(R.string.dialog_not_now,
                            new AlertPopup.OnClickListener() {
                                @Override
                                public void onClick(AlertPopup dialog) {
                                    mRenderer.dispatchEvent(new Event(Event.ACTION.DIALOG_CANCEL));
                                }
                            });

                    // Agreement not accepted and provider off: the popup asks for agreement, then
                    // leads either to the permission request or to the system location settings.
                    if (!(Boolean) locationEula.getValue()
                            && !locationEnabled) {
                        // show permission and device enablement prompts
                        dialog.title = R.string.dialog_geotag_title;
                        dialog.message = R.string.dialog_geotag_message_1;
                        dialog.setPositiveButton(R.string.dialog_im_in,
                                new AlertPopup.OnClickListener() {
                                    @Override
                                    public void onClick(AlertPopup dialog) {
                                        // The agreement is recorded as soon as the user accepts,
                                        // even if the permission request that follows is refused.
                                        locationEula.setValueFromUI(true);
                                        if(needPermission) {
                                            requestPermission();
                                        } else {
                                            // The setting is turned on before the system location
                                            // settings are opened, with the SETTINGS_LOCATION
                                            // request code.
                                            setting.setValueFromUI(true);
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            Util.ActivityLaunchRequestInfo data = new Util.ActivityLaunchRequestInfo(
                                                    intent,
                                                    null,
                                                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.SETTINGS_LOCATION,
                                                    0);
                                            mRenderer.startActivity(data);
                                        }
                                    }
                                });
                        // The popup goes out through the notifier, and SETTINGS_SHOW_DIALOG is
                        // dispatched through the handler so the list can react.
                        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, dialog);
                        dispatchViaHandler(new Event(Event.ACTION.SETTINGS_SHOW_DIALOG));
                    } else if (!(Boolean) locationEula.getValue()
                            && locationEnabled) {
                        // show permission prompt
                        dialog.title = R.string.dialog_geotag_title;
                        // Agreement not accepted but provider on: no trip to system settings is
                        // needed after acceptance.
                        dialog.message = R.string.dialog_geotag_message_2;
                        dialog.setPositiveButton(R.string.dialog_im_in,
                                new AlertPopup.OnClickListener() {
                                    @Override
                                    public void onClick(AlertPopup dialog) {
                                        locationEula.setValueFromUI(true);
                                        if(needPermission) {
                                            requestPermission();
                                        } else {
                                            // With permission already held, the setting is enabled
                                            // and applied at once through the renderer.
                                            setting.setValueFromUI(true);
                                            mRenderer.dispatchEvent(new Event(
                                                    Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                                                    setting.getUpdateType()));
                                        }
                                    }
                                });
                        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, dialog);
                        dispatchViaHandler(new Event(Event.ACTION.SETTINGS_SHOW_DIALOG));
                    } else if ((Boolean) locationEula.getValue()
                            && !locationEnabled) {
                        // show enablement prompt
                        if(needPermission) {
                            // Agreement accepted but provider off: a missing permission is
                            // requested first, and the enablement popup is shown only when the
                            // permission is already held.
                            requestPermission();
                        } else {
                            AlertPopup.AlertPopupData alertPopupData = new AlertPopup.AlertPopupData();

                            alertPopupData.title = R.string.dialog_geotag_title_3;
                            alertPopupData.message = R.string.dialog_geotag_message_3;
                            alertPopupData.setPositiveButton(R.string.dialog_menu_setting,
                                    new AlertPopup.OnClickListener() {
                                        @Override
                                        public void onClick(AlertPopup dialog) {
                                            // Enabled before leaving for system settings, here
                                            // with request code NONE.
                                            setting.setValueFromUI(true);
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            Util.ActivityLaunchRequestInfo data = new Util.ActivityLaunchRequestInfo(
                                                    intent,
                                                    null,
                                                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE,
                                                    0);
                                            mRenderer.startActivity(data);
                                        }
                                    });
                            alertPopupData.setNegativeButton(R.string.dialog_not_now, new AlertPopup.OnClickListener() {
                                        @Override
                                        public void onClick(AlertPopup dialog) {
                                            // Declining shows a toast and cancels the popup,
                                            // leaving geolocation off.
                                            Notifier.getInstance()
                                                    .notify(
                                                            Notifier.TYPE.SHOW_TOAST,
                                                            R.string.toast_geotag_message_2);
                                            mRenderer.dispatchEvent(new Event(Event.ACTION.DIALOG_CANCEL));
                                        }
                                    });
                            Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, alertPopupData);
                            dispatchViaHandler(new Event(Event.ACTION.SETTINGS_SHOW_DIALOG));
                        }
                    } else {
                        // update location
                        if(needPermission) {
                            // Agreement accepted and provider on: only the permission can still
                            // block enabling.
                            requestPermission();
                        } else {
                            setting.setValueFromUI(true);
                            dispatchViaHandler(new Event(
                                    Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                                    setting.getUpdateType()));
                        }
                    }
                } else {
                    // The value is written only when the setting lists it as supported, but the
                    // update event is dispatched either way.
                    if (setting.getSupportedValues().contains(checked)) {
                        setting.setValueFromUI(checked);
                    }
                    dispatchViaHandler(new Event(
                                    Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                                    setting.getUpdateType()));
                }
            }
        }
    }

    /**
     * Height is title plus 32dp, plus subtitle and 4dp when shown, with a floor of 56dp. At
     * density 2 with title 40 and subtitle 30 it is 104 + 38 = 142, above the 112 floor.
     */
    private void updateHeight() {
        float density = mRenderer.getSurfaceDensity();
        float height = mTitle.getScaledHeight() + (32f * density);

        if (mSubTitle.isVisible()) {
            height += (mSubTitle.getScaledHeight() + (4 * density));
        }

        // Overwrites the shared mViewSize height in place, truncating to int.
        mViewSize.height = (int) Math.max(height, 56f * density);
    }

    private void requestPermission() {
        // Posted to mHandler, so the PERMISSION_REQUIRED event is dispatched after setChecked
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // The request code sent with the event differs between the back camera and any
                // other camera.
                int permRequestCode = CameraApp.getInstance().getSettings().getCameraIdSetting().isBackCamera() ? 2 : 3;
                params.putInt("perm_request_code", permRequestCode);
                mRenderer.dispatchEvent(new Event(
                        Event.ACTION.PERMISSION_REQUIRED, params));
            }
        });
    }

}
