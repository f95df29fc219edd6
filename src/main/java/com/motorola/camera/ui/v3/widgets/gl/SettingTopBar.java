/*
 * Draws and drives the camera's top settings bar, a row of setting buttons over a gradient
 * background, rendered with OpenGL. Camera state entry and exit callbacks choose which TopBarState
 * applies, updateSettingContent builds the parallel icon and setting arrays for it, and
 * getUpdatedIcons and getUpdatedLabels push their current looks into the SettingTopBarTexture.
 * Taps come back through onSingleTap to toggleSetting, which dispatches list open and close events
 * and tracks the selected entry in mIndex. Fade animations go through one AnimationTracker, and
 * notifier callbacks for flash, HDR and flash readiness swap icons, except while a mode switch is
 * in progress.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FaceBeautySetting;
import com.motorola.camera.settings.FlashSetting;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarButtonTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns two textures: mTexture holds the buttons and mBackgroundTex the gradient strip behind them;
 * both are loaded and unloaded together in loadTexturesDeferred and unloadTextures.
 */
public class SettingTopBar extends iGlComponent {

    private static final String TAG = "SettingTopBar";

    /**
     * Fade animations in this class use FADE_DURATION instead.
     */
    public static final long TRANSLATE_DURATION = 260L;
    /* Indicates why the list is being opened, which is a continuation of the user action
     * to switch open lists, or a new or continuation of the user opening the settings via the main
     * settings button. */
    public static final String TAG_OPEN_LIST_CONTINUOUS = "open_list_continuous";
    /* Indicates the total flash, hdr and settings controls visible on the top bar. */
    public static final String TOTAL_CONTROLS = "total-controls";
    /* Indicates the current flash, hdr and settings control for which their respective settings
     * list is opened. */
    public static final String CURRENT_CONTROL = "current-control";
    /* Top bar dimension constants */
    public static final int BG_HEIGHT = 48;
    /**
     * Not read by the code in this class.
     */
    public static final float HEIGHT_DECREE = 9.5f;
    /**
     * Multiplied by surface density in getPosition to push the bar down on large screens; at
     * density 3 this is 96 units.
     */
    public static final int MARGIN_TOP_18V9_NONAV = 32;

    private static final long FADE_DURATION = 200;

    /**
     * Keys for the AnimationTracker, so animateShow can ask whether a fade-out is running and
     * animateHide whether a fade-in is running.
     */
    private static final int ANIM_FADE_IN = 1;

    private static final int ANIM_FADE_OUT = 2;

    /**
     * Duration of one pulse of the flash button while flash charging is shown, passed to
     * animatePulse in animateFlashCharging.
     */
    private static final long PULSE_ANIM_DUR = 300;

    /* Top bar colors */
    public static final int BACKGROUND_COLOR_TO = CameraApp.getInstance().getColor(
            android.R.color.transparent);
    /**
     * The background gradient runs between this color and the transparent one, with two of its
     * four colors set to each.
     */
    public static final int BACKGROUND_COLOR_FROM = CameraApp.getInstance().getColor(
            R.color.primary_gradient_background);

    /**
     * Marks that no button is selected in mIndex; also compared against before any setSelected or
     * clearSelected call that undoes a selection.
     */
    private static final int DEFAULT_ID = -1;

    /**
     * Each value chooses one button layout in updateSettingContent. UNKNOWN matches no case there,
     * so assigning it to mViewState only forces the next updateSetting call to rebuild the bar.
     */
    private enum TopBarState {
        UNKNOWN, REAR_PHOTO_TOP_BAR, REAR_ULTRAWIDE_TOP_BAR, REAR_PHOTO_PRO_TOP_BAR, REAR_VIDEO_TOP_BAR,
        REAR_SLOW_MOTION_VIDEO_TOP_BAR, REAR_PANORAMA_TOP_BAR,
        FRONT_PHOTO_TOP_BAR, FRONT_PHOTO_PRO_TOP_BAR, FRONT_VIDEO_TOP_BAR, FRONT_SLOW_MOTION_VIDEO_TOP_BAR
    }

    private SettingTopBarTexture mTexture;

    private FrameTexture mBackgroundTex;

    /**
     * Orthographic projection built once in the constructor from the maximal surface size.
     */
    private float[] mOffScreenPrj;

    /**
     * Layout last built by updateSetting; starts null, so the first updateSetting after loading
     * always rebuilds.
     */
    private TopBarState mViewState;

    /**
     * Number of buttons; always equals mSettingTypes.length after updateSettingContent runs a
     * known case.
     */
    private int mSettingSize;

    /**
     * Parallel to mSettingIcons: index i in both arrays and in mTexture refers to the same button.
     */
    private AppSettings.SETTING[] mSettingTypes;

    private int[] mSettingIcons;

    /**
     * Highest alpha the bar may fade in to; lowered by the collision policy and reset to 1 when
     * leaving CLOSE.
     */
    private float mMaxAlpha = 1.0f;

    /**
     * Set in onSurfaceChanged from the preview size setting and read by getPosition to pick the
     * top margin.
     */
    private boolean mIs18To9Preview;
    
    /**
     * Last state passed to onCameraStateEntry; toggleSetting reads it to decide whether a list is
     * open.
     */
    private States mCurrentState;

    /* animation tracker */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Index of the selected button, or DEFAULT_ID when none is selected.
     */
    private int mIndex = DEFAULT_ID;

    /**
     * True when the flash is set to auto and the notifier reports flash is needed; getUpdatedIcons
     * then picks the alternate flash icon.
     */
    private boolean mAutoFlashIndication = false;
    
    private boolean mAutoHDRIndication = false;

    /**
     * Last readiness value from ENV_XENON_FLASH_READY; while false, the flash button pulses if
     * charging may be shown.
     */
    private boolean mXenonFlashReady = false;

    /**
     * True only while in IDLE; set on entry and cleared on exit, each followed by
     * animateFlashCharging.
     */
    private boolean mShowFlashCharging = false;

    /**
     * True from PANO_INIT or VID_PREPARE_CAPTURE until PANO_STOP_PREVIEW or VID_STOP_CAPTURE
     * exits; disables the SETTING_LIST button label meanwhile.
     */
    private boolean mShooting = false;

    /**
     * True while preview is starting or a mode is changing; notifier updates skip icon refreshes
     * until IDLE or VID_IDLE clears it.
     */
    private boolean mSwitchingMode = false;

    /* Icons used for various setting classes. */
    private ArrayList<Integer> PHOTO_ICONS = new ArrayList<Integer>();
    /**
     * Scratch lists cleared and refilled by each updateSettingContent call before being copied
     * into the arrays.
     */
    private ArrayList<AppSettings.SETTING> PHOTO_SETTINGS = new ArrayList<AppSettings.SETTING>();

    /**
     * Lets the collision policy fade the bar: the alpha it applies also becomes mMaxAlpha, so
     * later animateShow calls fade to that lower value instead of full opacity.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected void applyAlpha(float alpha) {
            mMaxAlpha = alpha;
            mTexture.setAlpha(alpha);
        }

        @Override
        protected Texture getTexture() {
            return mTexture;
        }

        @Override
        protected void setClickEnable(boolean enable) {
            mTexture.setClickable(enable);
        }
    };

    /**
     * updateSettingContent runs before the texture is built because the texture constructor needs
     * mSettingSize; the tap handler ignores any index at or past mSettingSize so a stale tap
     * cannot index past mSettingTypes.
     */
    public SettingTopBar(iTextureManager texManager, iRenderer renderer) {
        super(texManager, renderer);
        updateSettingContent(TopBarState.REAR_PHOTO_TOP_BAR);
        // setting icon
        mTexture = new SettingTopBarTexture(mRenderer, this, mSettingSize) {
            @Override
            protected void onSingleTap(PointF point, int index) {
                if (index < mSettingSize) {
                    toggleSetting(index);
                }
            }
        };

        // background gradient texture
        mBackgroundTex = new FrameTexture(mRenderer,
                new int[] {
                        BACKGROUND_COLOR_TO, BACKGROUND_COLOR_TO, BACKGROUND_COLOR_FROM,
                        BACKGROUND_COLOR_FROM,
                },
                false);

        /*
         * Setup an orthogonal projection covering the maximal surface size.
         */
        Point maxTextureSize = mRenderer.getMaxSurfaceSize();
        // Half extents give a symmetric box centered on the origin; a 1080 by 2340 surface yields
        // x from -540 to 540 and y from -1170 to 1170, with depth 10 to 20.
        float width = maxTextureSize.x / 2.0f;
        float height = maxTextureSize.y / 2.0f;
        mOffScreenPrj = new float[16];
        Matrix.setIdentityM(mOffScreenPrj, 0);
        Matrix.orthoM(mOffScreenPrj, 0, -width, width, -height, height, 10.0f, 20.0f);

        // From here on the fade policy controls alpha and clickability through the overrides
        // above.
        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Resets the four gradient colors to the same values used in the constructor.
     */
    private void setBackgroundColor() {
        mBackgroundTex.setColors(new int[] {
                BACKGROUND_COLOR_TO, BACKGROUND_COLOR_TO, BACKGROUND_COLOR_FROM,
                BACKGROUND_COLOR_FROM,
        });
    }

    /**
     * Runs once GL resources can be created: sizes and places the background, loads both textures,
     * and registers the three notifier listeners that unloadTextures removes. The button texture
     * starts hidden; a later animateShow makes it visible.
     */
    @Override
    protected boolean loadTexturesDeferred() {
        mTexture.setViewSize(mViewSize);
        mTexture.loadTexture();
        mBackgroundTex.loadTexture();
        // The y scale is half the bar height times density, so at density 3 it is 72.
        mBackgroundTex.setPostScale(
                mViewSize.width / 2.0f,
                mRenderer.getSurfaceDensity() * (BG_HEIGHT / 2.0f),
                1.0f);
        mBackgroundTex.setPostTranslation(getPosition());
        setBackgroundColor();
        mBackgroundTex.setVisibility(true);
        mTexture.setIcons(getUpdatedIcons());
        mTexture.setVisibility(false);
        mTexture.setDisplayOrientation(mOrientation);
        // Indicator flags are cleared so icons from a previous session don't show before fresh
        // notifier updates arrive.
        mAutoFlashIndication = false;
        mAutoHDRIndication = false;
        mXenonFlashReady = false;
        mShowFlashCharging = false;
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_FLASH_NEEDED,
                mNotifierListener);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_HDR, mNotifierListener);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_XENON_FLASH_READY, mNotifierListener);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Listeners are only registered once textures load, so an uninitialized component has
        // nothing to remove.
        if (!isTexInitialized()) {
            return;
        }
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_FLASH_NEEDED,
                mNotifierListener);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_HDR, mNotifierListener);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_XENON_FLASH_READY, mNotifierListener);
        mTexture.unloadTexture();
        mBackgroundTex.unloadTexture();
    }

    /*
     * Draws the top bar with the various settings to a texture. This method will store all the
     * default post transformations of the settings. The default transformations used to draw to the
     * screen will then be subsequently restored.
     */
    private void drawPreviewToOffscreen(float[] view, float[] projection) {
        // remove all translation and rotation as it is drawn to an orthogonal projection
        Vector3F transBkg = mTexture.getPostTranslation();
        // Draws at the projection origin, then restores the saved translation; the texture is left
        // visible afterwards.
        mTexture.setPostTranslation(0.0f, 0.0f, 0.0f);
        mTexture.setVisibility(true);
        mTexture.draw(view, projection);
        // restore the texture transformations relative to the orthogonal projection
        mTexture.setPostTranslation(transBkg);
    }

    /**
     * Reacts to each camera state by rebuilding, refreshing, showing or hiding the bar, and
     * records the state in mCurrentState at the end so toggleSetting sees the latest one.
     */
    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case PANO_INIT:
                // Clears any selection before capture so no button stays highlighted while
                // shooting.
                if (mIndex != DEFAULT_ID) {
                    mTexture.setSelected(mIndex, false);
                    mIndex = DEFAULT_ID;
                }
                mShooting = true;
                mTexture.setLabels(getUpdatedLabels(), false, mMaxAlpha);
                preShowAnimation(state);
                break;
            // Re-enables HDR and stabilization, which VID_PREPARE_CAPTURE turns off in plain video
            // mode, then rebuilds for the front or rear video or slow motion layout.
            case VID_IDLE: {
                mSwitchingMode = false;
                AppSettings settings = CameraApp.getInstance().getSettings();
                if (settings.getModeSetting().getValue().intValue() == ModeSetting.MODE_VIDEO) {
                    settings.mHdrSetting.setHdrAllowed(true);
                    settings.getVideoStabilizationSetting().toggle(true);
                }

                updateSetting(getVideoTopBarState(), true);
                preShowAnimation(state);
                break;
            }
            case VID_CAPTURING:
            case VID_PAUSED:
                if (mIndex != DEFAULT_ID) {
                    mTexture.setSelected(mIndex, false);
                    mIndex = DEFAULT_ID;
                }
                preShowAnimation(state);
                break;
            case VID_PREPARE_CAPTURE: {
                AppSettings settings = CameraApp.getInstance().getSettings();
                // HDR and stabilization are turned off only in MODE_VIDEO, matching the condition
                // under which VID_IDLE turns them back on.
                if (settings.getModeSetting().getValue().intValue() == ModeSetting.MODE_VIDEO) {
                    settings.mHdrSetting.setHdrAllowed(false);
                    settings.getVideoStabilizationSetting().toggle(false);
                }
                if (mIndex != DEFAULT_ID) {
                    mTexture.setSelected(mIndex, false);
                    mIndex = DEFAULT_ID;
                }
                mShooting = true;
                mTexture.setLabels(getUpdatedLabels(), false, mMaxAlpha);
                preShowAnimation(state);
                break;
            }
            // Clicks are turned off while the hide starts, then set back to whatever the collision
            // policy allows.
            case CAMERA_SELECT_UI:
            case MODE_UI:
                mTexture.setClickable(false);
                animateHide(0.0f);
                mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                break;
            case MODE_HIDE_UI:
                mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                break;
            case FIRST_USE:
            case SETTINGS_OPENED_HELP:
                // Only acts when the state carries no data.
                if (state.getStateData() == null) {
                    AppSettings settings = CameraApp.getInstance().getSettings();
                    preUpdateSettings(settings);
                    preShowAnimation(state);
                }
                break;
            case MS_CHECK_PRECONDITIONS:
            case BOUNCE_SETTING_TAB:
            case FIRST_USE_ANYWHERE_HELP:
            case SETTINGS_OPENED:
            case SETTINGS_PRO_WHEEL_OPENED:
            case SWITCH_CAMERA_CLOSE:
                animateHide(0.0f);
                break;
            // Forgetting the layout forces the next updateSetting to rebuild even if the camera
            // comes back to the same bar.
            case SWITCH_START_PREVIEW:
                mViewState = TopBarState.UNKNOWN;
                // fall through
            case INIT_START_PREVIEW:
            case MODE_CHANGING_SETUP:
            case VID_POST_START_PREVIEW:
            case VID_PRE_START_PREVIEW:
                // Icon refreshes from notifier updates pause until IDLE or VID_IDLE clears this
                // flag, and stale auto indications are dropped.
                mSwitchingMode = true;
                mAutoFlashIndication = false;
                mAutoHDRIndication = false;
                break;
            case EXPOSURE_CANCEL_EXPOSURE_LOCK:
                mAutoFlashIndication = false;
                break;
            case SS_PRE_KPI:
                // Fades to half alpha rather than hiding; preShowAnimation recognizes exactly 0.5
                // and restores mMaxAlpha.
                animateHide(0.5f);
                break;
            case VID_REVIEW:
                animateHide(0.0f);
                break;
            case IDLE:
                mSwitchingMode = false;
                AppSettings settings = CameraApp.getInstance().getSettings();
                // In code service mode the bar is hidden and mViewState reset, so leaving that
                // mode later rebuilds the layout.
                if (!settings.getCaptureIntentSetting().isCodeServiceMode()) {
                    preUpdateSettings(settings);
                    preShowAnimation(state);
                    // Flash charging may pulse only while in IDLE; onCameraStateExit turns it off
                    // again.
                    mShowFlashCharging = true;
                    animateFlashCharging();
                } else {
                    mViewState = TopBarState.UNKNOWN;
                    animateHide(0.0f);
                }
                break;
            case CAPTURE_TIMER: {
                animateHide(0.0f);
                break;
            }
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING: {
                // Hides at once, skipping the fade used elsewhere.
                hide();
                break;
            }
            case BOUNCE_GALLERY_TAB:
                animateHide(0.0f);
                break;
            case SETTINGS_OPENING:
                hide();
                break;
            case SETTING_BAR_LIST_OPENED:
                // Publishes the button count and the selected index in the state's bundle, reusing
                // an existing bundle so other keys, such as the continuous flag, survive.
                Bundle data = (state.getStateData() != null) ? (Bundle) (state.getStateData())
                        : new Bundle();
                data.putInt(TOTAL_CONTROLS, mSettingSize);
                data.putInt(CURRENT_CONTROL, mIndex);
                state.setStateData(data);
                mTexture.setLabels(getUpdatedLabels(), true, mMaxAlpha);
                break;
            case EFFECTS_SETTING_OPENED:
                mTexture.setLabels(getUpdatedLabels(), true, mMaxAlpha);
                break;
            case SPECIAL_UPDATE_PARAMETERS:
                mTexture.setIcons(getUpdatedIcons());
                break;
            case CLOSE:
                // Touch feedback is reset only when textures exist; the case then continues into
                // default.
                if (isTexInitialized()) {
                    mTexture.resetTouchFeedback();
                }
            default:
                break;
        }
        mCurrentState = state;
    }

    /**
     * Slow motion mode maps to the slow motion layout and any other mode to the regular video
     * layout, then the camera facing picks front or rear.
     */
    private TopBarState getVideoTopBarState() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        TopBarState tbStateRear = settings.getModeSetting().getValue().intValue() == ModeSetting.MODE_SLOW_MOTION ? TopBarState.REAR_SLOW_MOTION_VIDEO_TOP_BAR : TopBarState.REAR_VIDEO_TOP_BAR;
        TopBarState tbStateFront = settings.getModeSetting().getValue().intValue() == ModeSetting.MODE_SLOW_MOTION ? TopBarState.FRONT_SLOW_MOTION_VIDEO_TOP_BAR : TopBarState.FRONT_VIDEO_TOP_BAR;
        return settings.getCameraIdSetting().isFrontCamera() ? tbStateFront
                : tbStateRear;
    }

    /**
     * Exiting IDLE stops flash charging and then continues into the video cases, so it too clears
     * the continuous flag.
     */
    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case IDLE:
                mShowFlashCharging = false;
                animateFlashCharging();
            case VID_IDLE:
            case VID_PREPARE_CAPTURE:
            case VID_CAPTURING:
            case VID_PAUSED:
                // clear the open continuous state data as this will indicate
                // whether an the subsequent open list was due to the user
                // opening the via the setting button (continuous) or via
                // opening a settings list using another setting.
                if (state != null && state.getStateData() != null) {
                    ((Bundle) state.getStateData()).putBoolean(
                            TAG_OPEN_LIST_CONTINUOUS, false);
                }
                break;
            case PANO_STOP_PREVIEW:
            case VID_STOP_CAPTURE:
                // Ends the shooting period begun in PANO_INIT or VID_PREPARE_CAPTURE, so the
                // SETTING_LIST label is enabled on the next label update.
                mShooting = false;
                break;
            case CLOSE:
                // Drops any alpha cap left by the collision policy before the camera opens again.
                mMaxAlpha = 1.0f;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDraw(float[] view, float[] model, float[] projection) {
        // Background first so the buttons are drawn over it.
        mBackgroundTex.draw(view, projection);
        mTexture.draw(view, projection);
    }

    @Override
    public void onDrawFbo(float[] view, float[] model, float[] projection) {
        super.onDrawFbo(view, model, projection);
    }

    /**
     * Advances the fade animations on every frame; returning the button texture's visibility
     * decides whether the bar draws at all.
     */
    @Override
    public boolean onPreDraw(float[] view, float[] model, float[] projection) {
        mTexture.onPreDraw(view, projection);

        // update the animation tracker on each draw call
        mAnimationTracker.animationUpdate(view);

        return mTexture.isVisible();
    }

    /**
     * Skips until textures exist, since both translations depend on loaded sizes.
     */
    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        if (!isTexInitialized()) {
            return;
        }
        PreviewSize previewSizeSet = CameraApp.getInstance().getSettings()
                .getPreviewSizeSetting().getValue();
        mIs18To9Preview = PreviewSize
                .isAspectRatio(previewSizeSet, PreviewSize.AspectRatio.EQUIRECTANGULAR);
        // Pins the buttons to the top edge: a preview height of 2000 with a layout height of 144
        // gives y = 1000 - 72 = 928.
        mTexture.setPostTranslation(0.0f, previewSize.height / 2.0f
                - mTexture.getLayoutSize().y / 2.0f, 0.0f);
        mBackgroundTex.setPostTranslation(getPosition());
    }

    @Override
    public boolean onKeyEvent(int keycode, KeyEvent event) {
        // Only in IDLE is a key press taken as a reason to drop any pressed-button feedback.
        if((mCurrentState == States.IDLE) && (isTexInitialized())){
            mTexture.resetTouchFeedback();
        }
        return super.onKeyEvent(keycode, event);
    }

    /**
     * Touches outside the bar reset its press feedback and are not consumed so other components
     * can take them.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean eventHandled;
        if(!mTexture.getRect().contains(new PointF(event.getX(), event.getY()))){
            mTexture.resetTouchFeedback();
            eventHandled =  false;
        }else{
            // Check for events with zero x,y co-ordinates
            if ((event.getRawX() == 0) && (event.getRawY() == 0)) {
                eventHandled = false;
            } else {
                eventHandled = mTexture.onUiEvent(event);
            }
        }
        return eventHandled;
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setDisplayOrientation(orientation);
    }

    /**
     * Puts the background at the top of the view, centered in x. Example: view height 2000 and a
     * scaled background height of 144 give y = 928; with the large-screen margin at density 3, y
     * becomes 928 - 96 = 832. Returns the origin until both the background and the view size
     * exist.
     */
    @Override
    public Vector3F getPosition() {
        Vector3F translation = new Vector3F();
        if (((mBackgroundTex == null) || (mViewSize == null))) {
            return translation;
        }
        float y = mViewSize.height / 2.0f - mBackgroundTex.getScaledHeight() / 2.0f;
        // The margin applies only on a large screen without a soft status bar and when the preview
        // isn't the EQUIRECTANGULAR aspect ratio.
        if (CameraApp.getInstance().isLargeScreen() && !mIs18To9Preview && !CameraApp.getInstance().hasSoftTSB()) {
            // If its a 18:9 device NON-18 on screen preview then adjust the top bar position down
            float marginTop = mRenderer.getSurfaceDensity() * MARGIN_TOP_18V9_NONAV;
            translation.set(0, y - marginTop, 0.0f);
        } else {
            translation.set(0, y, 0.0f);
        }
        return translation;
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }
    
    /**
     * Picks the photo layout: on the rear camera pro beats panorama, panorama beats ultrawide, and
     * anything else gets the plain photo bar; the front camera has only pro and plain. Rebuilds
     * without the video path's flag.
     */
    private void preUpdateSettings(AppSettings settings) {
        // Update the settings bar
        TopBarState stateRear = settings.getModeSetting().isProMode() ? TopBarState.REAR_PHOTO_PRO_TOP_BAR
                : settings.getModeSetting().isPanoramaMode() ? TopBarState.REAR_PANORAMA_TOP_BAR
                : settings.getModeSetting().isUltraWideMode() ? TopBarState.REAR_ULTRAWIDE_TOP_BAR
                : TopBarState.REAR_PHOTO_TOP_BAR;
        TopBarState stateFront = settings.getModeSetting().isProMode() ? TopBarState.FRONT_PHOTO_PRO_TOP_BAR
                : TopBarState.FRONT_PHOTO_TOP_BAR;
        TopBarState tbState = settings.getCameraIdSetting().isFrontCamera() ?
                stateFront : stateRear;
        updateSetting(tbState, false);
    }
    
    /**
     * Decides how to bring the bar back: fade in if hidden, restore full alpha at once if it was
     * left at half by SS_PRE_KPI, keep it as is when a list is being switched continuously, and
     * otherwise fade in.
     */
    private void preShowAnimation(States state) {
        if (!mTexture.isVisible()) {
            // We need to show the setting bar
            animateShow();
        }
        else if (mTexture.getAlpha() == 0.5f) {
            // bar is at half transparency; restore the maximum alpha
            // to stay valid with the collision policy
            mTexture.setAlpha(mMaxAlpha);
            mTexture.setClickable(mCollisionPolicy.isClickEnabled());
        }
        else if (state.getStateData() != null
                && ((Bundle)state.getStateData()).getBoolean(TAG_OPEN_LIST_CONTINUOUS)) {
            // in transitioning from succeeding setting list, don't fade in since bar already visible.
        }
        else {
            // fade in the settings bar to convey camera preview active.
            animateShow();
        }
    }

    /**
     * Fades the bar from its current alpha to mMaxAlpha over FADE_DURATION. Callers from several
     * threads are serialized by the instance lock, which the hide end runnable also takes.
     */
    public synchronized void animateShow() {
        if (!isTexInitialized()) {
            // don't animate if views not initialized
            return;
        }

        // Returns early only when the bar is fully opaque and not fading out; a bar held below 1
        // by the collision policy still restarts the fade.
        if (mTexture.isVisible()
                && (Math.abs(mTexture.getAlpha() - 1) < EPSILON)
                && !mAnimationTracker.hasAnimation(ANIM_FADE_OUT)) {
            // texture is already fully visible and not fading out
            return;
        }
        // A y of zero means onSurfaceChanged has not placed the buttons yet, so they are put at
        // the top of the view here.
        if (mTexture.getPostTranslation().y == 0.0f) {
            mTexture.setPostTranslation(0.0f, mViewSize.height / 2.0f
                    - mTexture.getLayoutSize().y / 2.0f, 0.0f);
        }

        // Cancelling first keeps at most one fade running, so a show always overrides a pending
        // hide.
        mAnimationTracker.cancelAnimations();
        GeneralAnimation anim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    public void onAnimationStart(final Animation animation) {
                        mTexture.setVisibility(true);
                        mTexture.setDisplayOrientation(mOrientation);
                        mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                        // Renders continuously for the fade, then goes back to rendering only when
                        // dirty at the end.
                        mRenderer.requestRenderContinuesly(SettingTopBar.this);
                    }

                    public void onAnimationEnd(final Animation animation) {
                        mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                    }

                    public void applyValue(final Animation animation, final float value) {
                        mTexture.setAlpha(value);
                    }
                }, FADE_DURATION,
                mTexture.getAlpha(), mMaxAlpha,
                Animation.RepeatMode.RESTART, 0);
        anim.startAnimation(mTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, ANIM_FADE_IN);
    }

    private void hide() {
        mTexture.setVisibility(false);
    }

    /**
     * Fades to the given alpha; 0 ends hidden and 0.5 ends half transparent but visible. Clicks
     * are off while it runs and restored from the collision policy at the end.
     */
    private synchronized void animateHide(float alpha) {
        if (!isTexInitialized()) {
            // don't animate if views not initialized
            return;
        }

        // Skips only when already hidden and no fade-in is running; a running fade-in is cancelled
        // below.
        if (!mTexture.isVisible() && !mAnimationTracker.hasAnimation(ANIM_FADE_IN)) {
            // already hidden and not fading in
            return;
        }

        // cancel if any animation is in progress
        mAnimationTracker.cancelAnimations();
        GeneralAnimation anim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    public void onAnimationStart(final Animation animation) {
                        mTexture.setClickable(false);
                        mRenderer.requestRenderContinuesly(SettingTopBar.this);
                    }

                    public void onAnimationEnd(final Animation animation) {
                        // The final alpha is applied only when not cancelled, so an animateShow
                        // that cancels this fade is not undone. It is posted to the handler and
                        // done under the instance lock, which keeps it from interleaving with
                        // animateShow.
                        if (!animation.isCanceled()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (SettingTopBar.this) {
                                        mTexture.setAlpha(alpha);
                                        if (alpha == 0.0f) {
                                            mTexture.setVisibility(false);
                                        }
                                    }

                                }
                            });
                        }
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                        mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                    }

                    public void applyValue(final Animation animation, final float value) {
                        mTexture.setAlpha(value);
                    }
                }, FADE_DURATION,
                mTexture.getAlpha(), alpha,
                Animation.RepeatMode.RESTART, 0);
        anim.startAnimation(mTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, ANIM_FADE_OUT);
    }

    /**
     * Pulses the flash button while charging may be shown, the flash isn't ready and flash is auto
     * or on; any other mix passes false to animatePulse. Does nothing unless the MOD_MOD_CAMERA
     * setting value is the string true, as Boolean.valueOf returns false for any other string or
     * null.
     */
    private void animateFlashCharging() {

        if (Util.DEBUG) {
            Log.d(TAG, "animateFlashCharging canShow:"
                    + mShowFlashCharging
                    + " xenonReady:" + mXenonFlashReady);
        }
        if (!Boolean.valueOf((String) CameraApp.getInstance().getSettings().get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue())) {
            return;
        }

        FlashSetting flashSetting = CameraApp.getInstance().getSettings().getFlashSetting();
        boolean isFlashActive = "auto".equals(flashSetting.getValue()) || "on".equals(flashSetting.getValue());
        // Only the first FLASH entry is pulsed; its index matches the button index in mTexture.
        for (int i = 0; i < mSettingTypes.length; i++) {
             if (AppSettings.SETTING.FLASH == mSettingTypes[i]) {
                 mTexture.animatePulse(mShowFlashCharging
                         && !mXenonFlashReady && isFlashActive, i, 0.0f, 1.0f, PULSE_ANIM_DUR);
                 break;
             }
        }
    }

    /**
     * Rebuilds the bar when textures are loaded and the layout changed, resizing the texture only
     * if the button count differs; otherwise it just deselects and refreshes icons and labels. The
     * two paths pass different flags to setLabels.
     */
    private void updateSetting(TopBarState state, boolean withAnimation) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateSetting state:"
                    + state + " videoCapture:" + withAnimation);
        }
        if (isTexInitialized() && mViewState != state) {
            // unselect the tapped item if any
            if (mIndex != DEFAULT_ID) {
                mTexture.clearSelected(mIndex);
                mIndex = DEFAULT_ID;
            }

            mViewState = state;
            // The old size is kept because updateSettingContent overwrites mSettingSize; a rear
            // photo bar of 4 buttons going to a panorama bar of 1 triggers updateSettingSize.
            final int oldSettingSize = mSettingSize;
            updateSettingContent(state);
            if (oldSettingSize != mSettingSize) {
                mTexture.updateSettingSize(mSettingSize, mOrientation);
            }
            mTexture.setIcons(getUpdatedIcons());
            mTexture.setLabels(getUpdatedLabels(), true, mMaxAlpha);
        } else {

            // unselect the tapped item if any
            if (mIndex != DEFAULT_ID) {
                mTexture.setSelected(mIndex, false);
                mIndex = DEFAULT_ID;
            }

            // no ui change simply update the label icons and texts
            mTexture.setIcons(getUpdatedIcons());
            mTexture.setLabels(getUpdatedLabels(), false, mMaxAlpha);
        }
    }

    /**
     * Writes into mSettingIcons in place and returns that same array, so the icons from
     * updateSettingContent are replaced on each call. FLASH picks an alternate icon in auto mode
     * while the indication is on, and a fixed alternate when off in video mode; HDR picks an
     * alternate only in auto mode with face beauty off and the indication on.
     */
    private int[] getUpdatedIcons() {

        if (Util.DEBUG) {
            Log.d(TAG, "getUpdatedIcons");
        }
        AppSettings settings = CameraApp.getInstance().getSettings();
        ModeSetting modeSetting = settings.getModeSetting();
        FaceBeautySetting faceBeautySetting = settings.getFaceBeautySetting();
        ISetting setting;
        for (int i = 0; i < mSettingTypes.length; i++) {

            setting = settings.get(mSettingTypes[i]);
            if (mSettingTypes[i] == AppSettings.SETTING.FLASH) {
                if ("auto".equals(setting.getValue())) {
                    mSettingIcons[i] = mAutoFlashIndication ? 151 : setting.getDefaultIcon();
                } else if ("off".equals(setting.getValue()) && modeSetting.isVideoMode()) {
                    mSettingIcons[i] = 172;
                } else {
                    mSettingIcons[i] = setting.getDefaultIcon();
                }
            } else if (mSettingTypes[i] == AppSettings.SETTING.HDR
                    && "auto".equals(setting.getValue())
                    && "off".equals(faceBeautySetting.getValue())) {
                mSettingIcons[i] = mAutoHDRIndication ? 158 : setting.getDefaultIcon();
            } else
                mSettingIcons[i] = setting.getDefaultIcon();
        }
        return mSettingIcons;
    }

    /**
     * Builds a fresh holder per button. In pro mode HDR is both disabled and invisible; the
     * SETTING_LIST button is disabled only while shooting; other settings are disabled when they
     * allow fewer than two values. While a button is selected, every other button is marked dark.
     */
    private SettingTopBarTexture.LabelHolder[] getUpdatedLabels() {

        if (Util.DEBUG) {
            Log.d(TAG, "getUpdatedLabels");
        }
        SettingTopBarTexture.LabelHolder[] labelsHolder =
                new SettingTopBarTexture.LabelHolder[mSettingSize];

        List<?> supportedValues = null;
        for (int i = 0; i < mSettingTypes.length; i++) {

            supportedValues = CameraApp.getInstance().getSettings()
                    .get(mSettingTypes[i]).getAllowedSupportedValues();
            labelsHolder[i] = new SettingTopBarTexture.LabelHolder();
            if ((CameraApp.getInstance().getSettings().getModeSetting().isProMode())
                    && (mSettingTypes[i].equals(AppSettings.SETTING.HDR))) {
                labelsHolder[i].mDisable = true;
                labelsHolder[i].mInvisible = true;
            } else if (mSettingTypes[i].equals(AppSettings.SETTING.HASSELBLAD)) {
                labelsHolder[i].mDisable = false;
            } else if (mSettingTypes[i].equals(AppSettings.SETTING.SETTING_LIST)) {
                labelsHolder[i].mDisable = mShooting;
            } else {
                // A setting with a single allowed value, such as one fixed timer value, has
                // nothing to switch to.
                labelsHolder[i].mDisable = supportedValues.size() < 2;
            }
            if ((mIndex != DEFAULT_ID) && (mIndex != i)) {
                labelsHolder[i].mDark = true;
            }
        }
        return labelsHolder;
    }

    /**
     * When the setting icons of this class are tapped, this call will be made.
     * It updates the selection and dispatches the event that opens the
     * corresponding setting screen.
     *
     * @param tappedItemIndex The setting index tapped.
     */
    private void toggleSetting(int tappedItemIndex) {

        if (Util.DEBUG) {
            Log.d(TAG, "toggleSetting:" + tappedItemIndex);
        }
        AppSettings.SETTING tappedSetting = mSettingTypes[tappedItemIndex];
        Bundle bundle = new Bundle();
        bundle.putInt("setting", tappedSetting.ordinal());

        boolean sameIconTapped = mIndex == tappedItemIndex;
        // The SETTING_LIST button opens the settings list every time, even when tapped twice.
        if (tappedSetting.equals(AppSettings.SETTING.SETTING_LIST)) {
            mTexture.setSelected(mIndex, false);
            mIndex = tappedItemIndex;
            mRenderer.dispatchEvent(new Event(
                    Event.ACTION.SETTINGS_LIST_OPENED, bundle));
        } else {
            // highlight selected option if not already selected
            if (sameIconTapped) {
                // unselect the existing selection
                mTexture.setSelected(mIndex, false);
            } else {
                mTexture.setSelected(mIndex, false);
                mTexture.setSelected(tappedItemIndex, true);
            }

            // This entry opens the effects setting every time and records the selection, whether
            // or not it was already selected.
            if (tappedSetting.equals(AppSettings.SETTING.HASSELBLAD)) {
                mIndex = tappedItemIndex;
                mRenderer.dispatchEvent(new Event(
                        Event.ACTION.SETTING_BAR_OPEN_EFFECTS_SETTING,
                        bundle));
            } else if (!sameIconTapped) {
                /*
                 * The user is opening a setting list while another list is
                 * open; close the open list first, marking the open as
                 * continuous.
                 */
                if (mCurrentState.equals(States.SETTING_BAR_LIST_OPENED) ||
                        mCurrentState.equals(States.EFFECTS_SETTING_OPENED)) {
                    bundle.putBoolean(TAG_OPEN_LIST_CONTINUOUS, true);
                    mRenderer.dispatchEvent(new Event(
                            Event.ACTION.SETTING_BAR_LIST_CLOSE_ACTION, bundle));
                }
                mIndex = tappedItemIndex;
                mRenderer.dispatchEvent(new Event(
                        Event.ACTION.SETTING_BAR_LIST_OPEN_ACTION, bundle));
            } else {
                // A second tap on the open button only closes the list. mIndex keeps its value
                // here, and the next state entry that clears selection resets it.
                if (mCurrentState.equals(States.SETTING_BAR_LIST_OPENED)) {
                    mRenderer.dispatchEvent(new Event(
                            Event.ACTION.SETTING_BAR_LIST_CLOSE_ACTION));

                }
            }
        }
    }

    /**
     * Clears the scratch lists and refills them in display order for the layout: each optional
     * button is added only if its setting has enough supported values, and the SETTING_LIST button
     * always comes last. Example: rear photo with HDR supported, three flash values, a timer, no
     * extra entry and one pro value gives HDR, FLASH, TIMER and SETTING_LIST, four buttons.
     */
    private void updateSettingContent(TopBarState index) {
        PHOTO_ICONS.clear();
        PHOTO_SETTINGS.clear();
        AppSettings settings = CameraApp.getInstance().getSettings();
        boolean isHasselblad = ModSettings.isHasselblad();
        ModSettings.is360();
        settings.getCaptureIntentSetting().isServiceMode().booleanValue();
        switch(index)
        {
            case REAR_PHOTO_TOP_BAR: {
                if (settings.getHdrSetting().getSupportedValues().size() != 0) { // hdr
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 160); // index 0
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HDR);
                }
                // Flash needs more than one supported value here, whereas the front layouts add it
                // when any value is supported.
                if (settings.getFlashSetting().getSupportedValues().size() > 1) {  // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                if (settings.getTimerSetting().getSupportedValues().size() != 0) {// timer
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 170);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TIMER);
                }
                if (isHasselblad) {// Hasselblad
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 49);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HASSELBLAD);
                }
                if (settings.get(AppSettings.SETTING.TOPBAR_PRO).getSupportedValues().size() > 1) { // pro mode
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 70);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TOPBAR_PRO);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case REAR_PHOTO_PRO_TOP_BAR: {
                if (settings.getFlashSetting().getSupportedValues().size() > 1) {  // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                if (settings.getTimerSetting().getSupportedValues().size() != 0) {// timer
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 170);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TIMER);
                }
                if (isHasselblad) {// Hasselblad
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 49);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HASSELBLAD);
                }
                if (settings.get(AppSettings.SETTING.TOPBAR_PRO).getSupportedValues().size() > 1) { // pro mode
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 70);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TOPBAR_PRO);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case REAR_ULTRAWIDE_TOP_BAR: {
                if (settings.getTimerSetting().getSupportedValues().size() != 0) {// timer
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 170);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TIMER);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case REAR_VIDEO_TOP_BAR: {
                if (settings.getVideoStabilizationSetting().getSupportedValues().size() != 0) {// EIS
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 140);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.VIDEO_STABILIZATION);
                }
                if (settings.getHdrSetting().getSupportedValues().size() != 0) {// HDR
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 160);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HDR);
                }
                // Unlike the other layouts, the rear video bar checks the flash's allowed values
                // instead of its supported values.
                if (settings.getFlashSetting().getAllowedSupportedValues().size() > 1) { // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case REAR_SLOW_MOTION_VIDEO_TOP_BAR:
            case FRONT_SLOW_MOTION_VIDEO_TOP_BAR:{
                // Slow motion uses a different flash icon from the photo layouts; the same list
                // serves both cameras.
                if (settings.getFlashSetting().getSupportedValues().size() != 0) { // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 172);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case FRONT_PHOTO_TOP_BAR: {
                if (settings.getHdrSetting().getSupportedValues().size() != 0) { // hdr
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 160);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HDR);
                }
                if (settings.getFlashSetting().getSupportedValues().size() != 0) { // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                if (settings.getFaceBeautySetting().getAllowedSupportedValues().size() > 1) { // beauty
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 144);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FACE_BEAUTY);
                }
                if (settings.getTimerSetting().getSupportedValues().size() != 0) { // timer
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 170);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TIMER);
                }
                if (settings.get(AppSettings.SETTING.TOPBAR_PRO).getSupportedValues().size() > 1) { // pro mode
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 70);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TOPBAR_PRO);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case FRONT_PHOTO_PRO_TOP_BAR: {
                if (settings.getFlashSetting().getSupportedValues().size() != 0) { // flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                if (settings.getTimerSetting().getSupportedValues().size() != 0) { // timer
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 170);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TIMER);
                }
                if (settings.get(AppSettings.SETTING.TOPBAR_PRO).getSupportedValues().size() > 1) { // pro mode
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 70);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.TOPBAR_PRO);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            case FRONT_VIDEO_TOP_BAR : {
                if (settings.getVideoStabilizationSetting().getSupportedValues().size() != 0) { // EIS
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 140);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.VIDEO_STABILIZATION);
                }
                if (settings.getHdrSetting().getSupportedValues().size() != 0) { // HDR
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 160);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.HDR);
                }
                if (settings.getFlashSetting().getSupportedValues().size() != 0) {// flash
                    PHOTO_ICONS.add(PHOTO_ICONS.size(), 153);
                    PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.FLASH);
                }
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            // Panorama offers only the SETTING_LIST button, so mSettingSize becomes 1.
            case REAR_PANORAMA_TOP_BAR : {
                PHOTO_ICONS.add(PHOTO_ICONS.size(), 109);
                PHOTO_SETTINGS.add(PHOTO_SETTINGS.size(), AppSettings.SETTING.SETTING_LIST);

                mSettingIcons = new int[PHOTO_ICONS.size()];
                mSettingTypes = new AppSettings.SETTING[PHOTO_SETTINGS.size()];
                for (int i = 0; i < PHOTO_ICONS.size(); i++) {
                    mSettingIcons[i] = PHOTO_ICONS.get(i);
                    mSettingTypes[i] = PHOTO_SETTINGS.get(i);
                }
                mSettingSize = mSettingTypes.length;
            } break;
            // UNKNOWN leaves the arrays and mSettingSize as they were, but the scratch lists were
            // already cleared above.
            default: {
            } break;
        }
    }

    public boolean isVisible() {
        return mTexture.isVisible();
    }

    /**
     * Returns the button's translation offset by the background's y, or the origin when in code
     * service mode, when the setting is not on the bar, or when its button is hidden. If a setting
     * appears more than once, the last match is used.
     */
    public Vector3F getSettingItemPosition(AppSettings.SETTING setting) {
        Vector3F position = new Vector3F();
        AppSettings settings = CameraApp.getInstance().getSettings();
        if(settings.getCaptureIntentSetting().isCodeServiceMode()){
            return position;
        }
        SettingTopBarButtonTexture buttonTexture = null;

        for (int i = 0; i < mSettingTypes.length; i++) {
            if (setting == mSettingTypes[i]) {
                buttonTexture = mTexture.getItemTexture(i);
            }
        }
        if(buttonTexture == null || (!buttonTexture.isVisible())){
            return position;
        }
        position = buttonTexture.getPostTranslation();
        position.add(0,mBackgroundTex.getPostTranslation().y,0);
        return position;
    }

    /**
     * The y where the background's bottom edge sits when the bar is at the top; for density 3 and
     * view height 2000 it is 1000 - 144 = 856.
     */
    public static float getBottomYPosition(float density, float viewHeight){
        return viewHeight / 2.0f - density * BG_HEIGHT;
    }

    /**
     * Receives environment updates registered in loadTexturesDeferred. Each payload is cast to
     * Boolean, and icon updates wait while a mode switch is in progress. An indication is stored
     * only if the matching setting is currently auto; otherwise it is cleared so the default icon
     * returns.
     */
    Notifier.Listener mNotifierListener = new Notifier.Listener() {

        @Override
        public void onUpdate(final Notifier.TYPE type, final Object data) {
            AppSettings settings = CameraApp.getInstance().getSettings();
            if (Notifier.TYPE.ENV_FLASH_NEEDED == type) {
                ISetting flashSetting = settings.get(AppSettings.SETTING.FLASH);
                if (flashSetting != null) {
                    if ("auto".equals(flashSetting.getValue())) {
                        mAutoFlashIndication = ((Boolean) data).booleanValue();
                        if (!mSwitchingMode) {
                            mTexture.setIcons(getUpdatedIcons());
                        }
                    } else {
                        mAutoFlashIndication = false;
                    }
                }
            }
            else if (Notifier.TYPE.ENV_HDR == type) {
                ISetting hdrSetting = settings.get(AppSettings.SETTING.HDR);
                if (hdrSetting != null) {
                    if ("auto".equals(hdrSetting.getValue())) {
                        mAutoHDRIndication = ((Boolean) data).booleanValue();
                        if (!mSwitchingMode) {
                            mTexture.setIcons(getUpdatedIcons());
                        }
                    } else {
                        mAutoHDRIndication = false;
                    }
                }
            } else if (Notifier.TYPE.ENV_XENON_FLASH_READY == type) {
                // Readiness is stored whatever the flash mode; animateFlashCharging then starts or
                // stops the pulse from the new value.
                mXenonFlashReady = ((Boolean) data).booleanValue();
                animateFlashCharging();
                if (!mSwitchingMode) {
                    mTexture.setIcons(getUpdatedIcons());
                }
            }
        }
    };
}
