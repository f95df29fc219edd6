/*
 * Runs the camera's effects menu: it lists the color effects and scene modes the device supports,
 * shows them through an EffectsTexture, and writes the user's choice back into the app settings.
 * Camera state changes decide when it appears. Entering EFFECTS_SETTING_OPENED with no state data
 * rebuilds the lists and animates the menu in. Leaving that state with no data animates it out,
 * and CLOSE or ERROR hide it at once. show, hide and onRotate do nothing until the texture is
 * loaded. The lists and focus fields are filled by initEffects and read by show and by the
 * selection callbacks.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ColorEffectSetting;
import com.motorola.camera.settings.FirstTimeSetPureRawSetting;
import com.motorola.camera.settings.HdrSetting;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.SceneModeSetting;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.ui.v3.widgets.AlertPopup;
import com.motorola.camera.ui.v3.widgets.gl.textures.EffectsTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * UI component for effects menu on Camera app.
 */
public class EffectsComponent extends iGlComponent implements EffectsTexture.OnEffectActionListener {
    private static final String TAG = "EffectsComponent";

    /**
     * Does the drawing, touch handling and visibility for the menu; every draw, touch and
     * visibility call in this class goes through it.
     */
    private final EffectsTexture mEffectsTexture;
    /**
     * Rebuilt by initEffects; holds only the enum entries whose value the setting reports as
     * supported, in enum declaration order.
     */
    private List<Resource> mEffectList;
    private List<Resource> mSceneList;

    /**
     * Entries shown as selected. initEffects resets them to EFFECT_COLOR and SCENE_AUTO, so those
     * stay when the current setting value matches no entry. The selection callbacks compare
     * against them to ignore a tap on the entry already chosen.
     */
    private Resource mFocusEffect;
    private Resource mFocusScene;

    /**
     * Animation tracker for this component.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Read once at construction; initEffects uses them for current and supported values, while the
     * selection paths look the settings up again from AppSettings.
     */
    private ColorEffectSetting mColorEffectSetting;
    private SceneModeSetting mSceneModeSetting;

    protected EffectsComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mEffectsTexture = new EffectsTexture(textureManager, mRenderer, this, this);
        mColorEffectSetting = CameraApp.getInstance().getSettings().getColorEffectSetting();
        mSceneModeSetting = CameraApp.getInstance().getSettings().getSceneModeSetting();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mEffectsTexture.setViewSize(mViewSize);
        mEffectsTexture.loadTexture();
        mEffectsTexture.setVisibility(false);
        onRotate(mOrientation);
        initEffects();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized())
            return;
        mEffectsTexture.unloadTexture();
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        if (mEffectsTexture.isVisible()) {
            return mEffectsTexture.onUiEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] orientMatrix, float[] projMatrix) {
        mEffectsTexture.onPreDraw(viewMatrix, projMatrix);
        mAnimationTracker.animationUpdate(viewMatrix);

        return mEffectsTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        if (!isTexInitialized()) {
            return;
        }
        onRotate(mOrientation);
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] orientMatrix, float[] projMatrix) {
        mEffectsTexture.drawFbo(viewMatrix, projMatrix);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] orientMatrix, float[] projMatrix) {
        mEffectsTexture.draw(viewMatrix, projMatrix);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {

            case EFFECTS_SETTING_OPENED:
                Bundle bundle = (Bundle)state.getStateData();
                if (bundle != null) {
                    state.setStateData(null);
                } else {
                    initEffects();
                    show(true, true);
                }
                break;

            case CLOSE:
            case ERROR:
                // Locks on this component, the same lock the synchronized draw and texture methods
                // use, so the visibility change does not interleave with them.
                synchronized (this) {
                    if (mEffectsTexture != null) {
                        mEffectsTexture.setVisibility(false);
                        break;
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {

            case EFFECTS_SETTING_OPENED:
                // Mirrors the entry case: the menu is hidden only when the state carries no data
                // at exit time.
                Bundle bundle = (Bundle)state.getStateData();
                if (bundle == null) {
                    hide(true, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Titles, button lists, focus, rotation and position are all pushed before the texture is made
     * visible, so it first appears with current content and layout. If textures are not loaded,
     * nothing happens beyond the debug logging.
     */
    private void show(boolean animation, boolean fade) {
        if (Util.DEBUG) {
            Log.d(TAG, "colorEffectSetting.getSupportedValues() = " + mColorEffectSetting.getSupportedValues());
            Log.d(TAG, "colorEffectSetting.getValue() = " + mColorEffectSetting.getValue());
            Log.d(TAG, "sceneModeSetting.getSupportedValues() = " + mSceneModeSetting.getSupportedValues());
            Log.d(TAG, "sceneModeSetting.getValue() = " + mSceneModeSetting.getValue());
        }

        Resources r = CameraApp.getInstance().getResources();

        synchronized (this) {
            if (isTexInitialized()) {
                mEffectsTexture.setTitle(r.getString(R.string.setting_effects_title),
                        r.getString(R.string.setting_scene_title));
                mEffectsTexture.setButtons(mEffectList, mSceneList);
                mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);
                mEffectsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
                mEffectsTexture.setPostTranslation(getEffectsTexturePosition());
                if (animation) {
                    mEffectsTexture.animateShow(fade);
                } else {
                    mEffectsTexture.setVisibility(true);
                }
            }
        }
    }

    /**
     * If textures are not loaded, the call does nothing. animation selects animateHide(fade) over
     * an immediate visibility change.
     */
    private void hide(boolean animation, boolean fade) {
        synchronized (this) {
            if (isTexInitialized()) {
                if (animation) {
                    mEffectsTexture.animateHide(fade);
                } else {
                    mEffectsTexture.setVisibility(false);
                }
            }
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized() || !mEffectsTexture.isVisible()) {
            return;
        }

        mEffectsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mEffectsTexture.placeTextures(mOrientation, !CameraApp.getInstance().getSettings()
                .getModeSetting().isProMode());
        mEffectsTexture.setPostTranslation(getEffectsTexturePosition());
    }

    /**
     * Returns the menu's centre in coordinates centred on the view. Its top edge sits just under
     * the overlay, which is the larger of the preview's top inset and the visible top bar's
     * height. At 90 or 270 degrees the texture's layout x becomes its vertical extent. For
     * example, at orientation 0 with view height 1920, overlay 200 and layout y 400, y = 960 - 200
     * - 200 = 560.
     */
    private Vector3F getEffectsTexturePosition() {
        // Assumes the SETTING_CONTROLS component is a SettingTopBar; the cast throws otherwise.
        SettingTopBar topBar = (SettingTopBar) mTextureManager
                .getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
        float topBarHeight = topBar.isVisible() ? topBar.getLayoutSize().y : 0;
        float overlayHeight = Math.max(CameraApp.getInstance().getPreviewRect().top,
                topBarHeight);
        float mx = 0;
        Vector3F position = topBar.getSettingItemPosition(AppSettings.SETTING.HASSELBLAD);
        // x stays 0, horizontally centred, unless pro mode is on and the top bar has a HASSELBLAD
        // item; then the menu is aligned to that item, offset by half the overlay height.
        if (CameraApp.getInstance().getSettings().getModeSetting().isProMode() && position != null) {
            if (mOrientation != 0 && mOrientation != 180) {
                mx = position.x - mEffectsTexture.getLayoutSize().y / 2.0f + overlayHeight / 2.0f;
                // At 90 or 270 degrees the menu's left edge is clamped to the view's left edge.
                // For example, with width 1080 and layout y 400, mx = -400 gives 540 - 400 = 140 <
                // 200, so mx becomes -540 + 200 = -340.
                if (mViewSize.width / 2.0f + mx < mEffectsTexture.getLayoutSize().y / 2.0f) {
                    mx = -mViewSize.width / 2.0f + mEffectsTexture.getLayoutSize().y / 2.0f;
                }
            } else {
                mx = position.x + mEffectsTexture.getLayoutSize().x / 2.0f - overlayHeight / 2.0f;
            }
        }
        if (mOrientation != 0 && mOrientation != 180) {
            return new Vector3F(mx, mViewSize.height / 2.0f - overlayHeight
                    - mEffectsTexture.getLayoutSize().x / 2.0f, 0);
        } else {
            return new Vector3F(mx, mViewSize.height / 2.0f - overlayHeight
                    - mEffectsTexture.getLayoutSize().y / 2.0f, 0);
        }
    }

    /**
     * Splits the enum into two groups by ordinal range, which relies on declaration order. Effects
     * run from EFFECT_COLOR through EFFECT_COLOR_RAW and scenes from SCENE_AUTO through
     * SCENE_LANDSCAPE. A constant declared outside these ranges is never listed.
     */
    private void initEffects() {
        // Get the current effects settings values
        String colorEffectValue = mColorEffectSetting.getValue();
        String sceneModeValue = mSceneModeSetting.getValue();
        mFocusScene = Resource.SCENE_AUTO;
        mFocusEffect = Resource.EFFECT_COLOR;
        mEffectList = new ArrayList<Resource>();
        mSceneList = new ArrayList<Resource>();

        for (Resource r : Resource.values()) {
            if (r.ordinal() >= Resource.EFFECT_COLOR.ordinal() &&
                    r.ordinal() <= Resource.EFFECT_COLOR_RAW.ordinal()) {
                if (mColorEffectSetting.getSupportedValues().contains(r.getValue())) {
                    mEffectList.add(r);
                }
                // The focus match does not depend on support, so the focused entry can be one
                // missing from the list. For example, a value of "mono" focuses EFFECT_BLACK_WHITE
                // even if "mono" is unsupported.
                if (r.getValue().equals(colorEffectValue)) {
                    mFocusEffect = r;
                }
            } else if (r.ordinal() >= Resource.SCENE_AUTO.ordinal() &&
                    r.ordinal() <= Resource.SCENE_LANDSCAPE.ordinal()) {
                if (mSceneModeSetting.getSupportedValues().contains(r.getValue())) {
                    mSceneList.add(r);
                }
                if (r.getValue().equals(sceneModeValue)) {
                    mFocusScene = r;
                }
            }
        }
    }

    /**
     * Each entry pairs a string resource, a normal and a pressed icon, the setting value string,
     * and whether a background is drawn. initEffects compares the value strings with the settings,
     * and selection writes them back.
     */
    public enum Resource {
        EFFECT_COLOR(R.string.setting_effect_color,
            196, 196,
            "none", true),

        EFFECT_BLACK_WHITE(R.string.setting_effect_black_and_white,
            195, 195,
            "mono", true),

        EFFECT_COLOR_RAW(R.string.setting_effect_color_raw,
            196, 196,
            "pure", true),

        SCENE_AUTO(R.string.setting_scene_auto,
            26, 27,
            "auto", false),

        SCENE_NIGHT(R.string.setting_scene_sports,
                134,
                135,
                "sports", false),

        SCENE_NIGHT_PORTRAIT(R.string.setting_scene_night_portrait,
                90,
                91,
                "night-portrait", false),

        SCENE_BACKLIGHT_PORTRAIT(R.string.setting_scene_backlight_portrait,
                28,
                29,
                "backlight-portrait", false),

        SCENE_NIGHT_LANDSCAPE(R.string.setting_scene_night_landscape,
                88,
                89,
                "night-landscape", false),

        SCENE_LANDSCAPE(R.string.setting_scene_landscape,
                40,
                41,
                "landscape", false);

        private final int sText;
        private final int sRes;
        private final int sResPressed;
        private final String sValue;
        private final boolean sShowBackground;

        private Resource(int text, int icon, int iconPressed, String value, boolean showBackground) {
            sText = text;
            sRes = icon;
            sResPressed = iconPressed;
            sValue = value;
            sShowBackground = showBackground;
        }

        public int getIcon() {
            return sRes;
        }

        public int getIconPressed() {
            return sResPressed;
        }

        public int getText() {
            return sText;
        }

        public String getValue() {
            return sValue;
        }

        public boolean shouldShowBackground() {
            return sShowBackground;
        }
    }

    @Override
    public void onEffectSelected(Resource e) {
        if (Util.DEBUG) {
            Log.d(TAG, "onEffectSelected: value = " + e.getValue());
        }
        if (mFocusEffect.equals(e)) {
            return;
        }
        mFocusEffect = e;
        setEffectAndFormat(e.getValue(),
            "pure".equals(e.getValue()) ? ModFileFormatSetting.FileFormat.JPEG_RAW
                    : ModFileFormatSetting.FileFormat.JPEG, true);
        mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);

        @SuppressWarnings("unchecked")
        FirstTimeSetPureRawSetting setting = (FirstTimeSetPureRawSetting)
                CameraApp.getInstance().getSettings().get(AppSettings.SETTING.FIRST_TIME_SET_PURE_RAW);
        // The one-time dialog appears only for "pure" while the first-time setting still holds
        // true.
        if ("pure".equals(e.getValue()) && setting.getValue()) {
            showFirstTimeSetPureRawDialog(setting);
        }
    }

    @Override
    public void onSceneSelected(Resource s) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSceneSelected: value = " + s.getValue());
        }
        if (mFocusScene.equals(s)) {
            return;
        }
        mFocusScene = s;
        setScene(s.getValue(), true);
        mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);
    }

    /**
     * Both settings are written, but with dispatch true only a single COLOR_EFFECT event is sent,
     * not a separate one for the file format.
     */
    private void setEffectAndFormat(String effect, ModFileFormatSetting.FileFormat fileFormat, boolean dispatch) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        @SuppressWarnings("unchecked")
        ColorEffectSetting effectSetting =
                (ColorEffectSetting) settings.get(AppSettings.SETTING.COLOR_EFFECT);

        @SuppressWarnings("unchecked")
        ModFileFormatSetting formatSetting =
                (ModFileFormatSetting) settings.get(AppSettings.SETTING.MOD_FILE_FORMAT);

        effectSetting.setValueFromUI(effect);
        formatSetting.setValueFromUI(fileFormat);

        if (dispatch) {
            dispatchEvent(AppSettings.SETTING.COLOR_EFFECT);
        }
    }

    /**
     * When HDR is driven by the scene-mode method and "off" is supported, HDR is switched off
     * before the new scene value is written.
     */
    private void setScene(String value, boolean dispatch) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        HdrSetting hdrSetting = settings.getHdrSetting();
        if (hdrSetting.getSupportedValues().contains("off")
                && hdrSetting.getMethod() == HdrSetting.Method.SCENE_MODE) {
            hdrSetting.setValueFromUI("off");
        }

        @SuppressWarnings("unchecked")
        SceneModeSetting sceneModeSetting =
                (SceneModeSetting) settings.get(AppSettings.SETTING.SCENE_MODE);
        sceneModeSetting.setValueFromUI(value);

        if (dispatch) {
            dispatchEvent(AppSettings.SETTING.SCENE_MODE);
        }
    }

    /**
     * Wraps the changed setting and the SETTING_EFFECT style, as an ordinal, in an
     * ON_SCREEN_SETTING_CHANGE event that is handed to the renderer.
     */
    private void dispatchEvent(AppSettings.SETTING setting) {
        Bundle eventData = new Bundle();
        eventData.putInt("setting_style", Event.SettingStyle.SETTING_EFFECT.ordinal());
        eventData.putSerializable("setting", setting);
        Event settingEvent = new Event(Event.ACTION.ON_SCREEN_SETTING_CHANGE, eventData);
        mRenderer.dispatchEvent(settingEvent);
    }

    /**
     * The given setting is attached as the popup's dismissFutureDialogSetting. The positive
     * button's listener does nothing, and the popup is posted through Notifier as a SYSTEM_POPUP.
     */
    private void showFirstTimeSetPureRawDialog(ISetting<Boolean> dismissFutureDialogSetting) {
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_first_time_set_pure_raw_title;
        data.message = R.string.dialog_first_time_set_pure_raw_message;
        data.dismissFutureDialogSetting = dismissFutureDialogSetting;
        data.setPositiveButton(R.string.dialog_got_it,
                new AlertPopup.OnClickListener() {
                    @Override
                    public void onClick(AlertPopup popup) {
                    }
                });
        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
    }
}
