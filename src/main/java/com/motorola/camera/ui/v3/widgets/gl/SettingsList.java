/*
 * Builds and runs the camera's settings screen, drawn with GL textures: a background, a header
 * bar, a scrollable list of setting rows and a popup list of values for the selected row. A worker
 * thread creates the row elements. loadTexturesDeferred waits for that thread, loads textures and
 * lays out the screen. Camera state callbacks then decide which rows are shown
 * (setMainListSettings), and run the slide-and-fade show and hide animations. Touch, key and
 * drag-spin input moves through onUiEvent, onKeyEvent and handleDragToScroll to the two list
 * textures. The click listeners fill and position the popup and write the chosen value back to its
 * row. Most work that changes the lists or sends events is posted to mHandler.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Event.DragDirection;
import com.motorola.camera.LocationManager;
import com.motorola.camera.Notifier;
import com.motorola.camera.Notifier.Listener;
import com.motorola.camera.Notifier.TYPE;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.QuickDraw;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.Util.ActivityLaunchRequestInfo;
import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;
import com.motorola.camera.fsm.States;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.ISetting.UpdateType;
import com.motorola.camera.settings.ISettingChangeListener;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.AlertPopup;
import com.motorola.camera.ui.v3.widgets.AlertPopup.OnClickListener;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.LaunchPrinterTask;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.PopupListItem;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ToolbarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingListElementTitle;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListCategoryElement;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListElement;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListLinkElement;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListPopupElement;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListToggleElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * GL component that owns every texture of the settings screen and draws it in four passes:
 * background, header, main list, popup. onPreDraw, onDrawFbo and onDraw use that same order, so
 * the popup is drawn last and sits on top.
 */
public class SettingsList extends iGlComponent {
    private static final String TAG = "SettingsList";
    /**
     * Duration passed to both the list show animation and the list hide animation.
     */
    private static final long ANIM_DURATION = 260;
    /**
     * Touch slop in MotionEvent coordinates (pixels). A move closer than this to the down point is
     * not treated as a pan. For example, down at (100, 200) and move to (105, 208) gives a largest
     * axis delta of 8, which is below 10, so onUiEvent swallows the move.
     */
    private static final float DRAG_LATENCY = 10.0f;

    private static final int HEADER_BACKGROUND_COLOR =
            CameraApp.getInstance().getColor(R.color.settings_header_background);
    private static final int LIST_BACKGROUND_COLOR =
            CameraApp.getInstance().getColor(R.color.settings_list_background);

    /**
     * Keys used to register animations with mAnimationTracker, so that onRotate can cancel them
     * and the popup fade can cancel its own entry.
     */
    private static final int ANIM_LIST_SHOW = 0;
    private static final int ANIM_LIST_HIDE = 1;
    private static final int ANIM_POPUP = 2;

    private float mDensity;
    private int mTsbOffset; // Bottom of the scissor region.
    private Vector3F mSlideDelta; // How far the list slides (values are multiplied by 0.0-1.0)
    /**
     * Resting ("on") translations for background, header and list. setListPositionInitial
     * recomputes them. The show and hide animations offset them by a fraction of mSlideDelta.
     */
    private Vector3F mBackgroundOnPos = new Vector3F();
    private Vector3F mHeaderOnPos = new Vector3F();
    private Vector3F mListOnPos = new Vector3F();

    private boolean mIsInverted;
    private boolean mIsPortrait;
    /**
     * True only while a DOWN event was consumed by one of the lists and no pan has begun since. It
     * gates forwarding of the matching UP, and the drag check on MOVE.
     */
    private boolean mOnDownHandled = false;
    /**
     * Coordinates of the last forwarded DOWN or UP. On MOVE they are read only when mOnDownHandled
     * is true, and that flag is set in the same branch that assigns them, so they are never read
     * while still null.
     */
    private PointF mOnDownCoords;
    /**
     * Row whose popup is open or being opened. It is cleared when the popup closes, when a
     * non-popup row is clicked and when the storage setting changes. Popup placement and the popup
     * click handler both read it.
     */
    private SettingsListElement mSelectedElement;

    // All preferences that belong to this list
    private enum SettingKey {
        CAMERA_CAT,
        PHOTO_SIZE,
        VIDEO_SIZE,
        SLOW_MOTION_SIZE,
        FRONT_MIRROR,

        SAVE_SETTINGS_CAT,
        STORAGE,
        GEO_LOCATION,

        CAPTURE_SETTINGS_CAT,
        QUICK_CAPTURE,
        TAP_ANYWHERE,
        SHUTTER_SOUND,
        ASSISTIVE_GRID,
        CAPTURE_REVIEW,
        DIGITAL_ZOOM,

        GOOGLE_LENS_CAT,
        GOOGLE_LENS,

        HELP_CAT,
        QUICK_TUTORIAL,
        DEBUG,
        LICENSES,
    }

    /**
     * Every row element, keyed by SettingKey. Insertion order follows initializeButtonList, which
     * matches the enum order, and addAll copies that order into the adapter, so it is the
     * on-screen order. The capacity is sized to the enum so the map does not need to grow.
     */
    private LinkedHashMap<SettingKey, SettingsListElement> mSettingListMap =
            new LinkedHashMap<SettingKey, SettingsListElement>(SettingKey.values().length);

    /**
     * Reusable pool of popup rows. It is grown by addMorePopupListItems to the largest value count
     * of any row, and emptied only by unloadTextures. The popup shows at most this many values.
     */
    private List<PopupListItem> mPopupElementList = new ArrayList<PopupListItem>();
    /**
     * Set on the handler thread after new popup rows are added. onPreDraw reads it and loads any
     * unloaded rows there, because texture loading has to happen on the renderer thread. volatile
     * makes the write visible across threads.
     */
    private volatile boolean mLoadNewTextures = false;

    /**
     * Set from the SETTINGS_OPENING bundle. It is consumed at SETTINGS_OPENED, so the location
     * dialog appears only after the list has finished expanding.
     */
    private boolean mShowSysLocDialog = false;

    /**
     * Tracks the running list and popup animations under the ANIM_* ids.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    // Controls//////////////////////////////////////////////////////////////////////////
    private FrameTexture mBackgroundTexture = new FrameTexture(mRenderer, 0xFF000000, false);
    private ToolbarTexture mHeaderTexture = new ToolbarTexture(mRenderer,
            CameraApp.getInstance().getString(R.string.dialog_menu_setting), Color.WHITE, HEADER_BACKGROUND_COLOR);

    /**
     * Popup list of values for the selected row. Its rows come from mPopupElementList through
     * mSettingsPopupListAdapter.
     */
    private ScrollableListTexture mSettingsPopupListTexture =
            new ScrollableListTexture(this, mTextureManager, mRenderer);
    private ListAdapter mSettingsPopupListAdapter = new ListAdapter();

    /**
     * Main scrollable list. Its visibility is used across the class to decide whether the settings
     * screen is showing at all.
     */
    private final ScrollableListTexture mSettingsListTexture =
            new ScrollableListTexture(this, mTextureManager, mRenderer);
    private ListAdapter mSettingsListAdapter = new ListAdapter();
    ////////////////////////////////////////////////////////////////////////////////////

    public SettingsList(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        // Creating and initializing elements can take some time
        // so we do it asynchronously; loadTexturesDeferred waits for it.
        mInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initializeButtonList();
            }
        });
        mInitThread.start();
    }

    /**
     * Worker thread started by the constructor that fills mSettingListMap. loadTexturesDeferred
     * joins it before reading the map.
     */
    private final Thread mInitThread;

    /**
     * Runs on mInitThread. It builds one element per SettingKey, in enum order: category headers,
     * popup rows (multi-value settings), toggle rows and link rows that fire an Event action. Each
     * element is bound to its AppSettings SETTING. The icon id is set just before each constructor
     * call.
     */
    private void initializeButtonList() {
        CameraApp app = CameraApp.getInstance();

        // Decides both the summary text and the icon of the QUICK_CAPTURE row further down.
        final boolean isGestureAvailable = QuickDraw.isGestureAvailable(app);

        String title = null;
        String summary = null;

        int iconId = -1;

        final boolean isCategoryElement = true;
        final boolean isLinkElement = false;

        // Stays false for every element built here, so no row starts force-disabled.
        boolean isForceDisabled = false;

        // iconId is -1 here and is reset to -1 before each later category and before the link
        // rows, which reuse that value.
        mSettingListMap.put(SettingKey.CAMERA_CAT, new SettingsListCategoryElement(mRenderer,
                app.getString(R.string.main_setting_category_rear), isCategoryElement, iconId));

        iconId = 118;
        mSettingListMap.put(SettingKey.PHOTO_SIZE, new SettingsListPopupElement(mRenderer,
                app.getString(R.string.main_setting_image_ratio), SETTING.PICTURE_SIZE,
                isForceDisabled, iconId));

        iconId = 120;
        mSettingListMap.put(SettingKey.VIDEO_SIZE, new SettingsListPopupElement(mRenderer,
                app.getString(R.string.main_setting_video_size), SETTING.VIDEO_SIZE_UI,
                isForceDisabled, iconId));

        iconId = 119;
        mSettingListMap.put(SettingKey.SLOW_MOTION_SIZE, new SettingsListPopupElement(mRenderer,
                app.getString(R.string.main_setting_slow_motion_size),
                SETTING.SLOW_MOTION_UI_SIZE, isForceDisabled, iconId));

        iconId = 117;
        mSettingListMap.put(SettingKey.FRONT_MIRROR, new SettingsListToggleElement(mRenderer,
                app.getString(R.string.main_setting_front_mirror), SETTING.FRONT_MIRROR,
                isForceDisabled, iconId));

        iconId = -1;
        mSettingListMap.put(SettingKey.SAVE_SETTINGS_CAT, new SettingsListCategoryElement(mRenderer,
                app.getString(R.string.main_setting_category_save_settings), isCategoryElement,
                iconId));

        iconId = 122;
        mSettingListMap.put(SettingKey.STORAGE, new SettingsListPopupElement(mRenderer,
                app.getString(R.string.main_setting_storage), SETTING.STORAGE, isForceDisabled,
                iconId));

        iconId = 114;
        mSettingListMap.put(SettingKey.GEO_LOCATION, new SettingsListToggleElement(mRenderer,
                app.getString(R.string.main_setting_geo_location), SETTING.GEO_LOCATION,
                isForceDisabled, iconId));

        iconId = -1;
        mSettingListMap.put(SettingKey.CAPTURE_SETTINGS_CAT, new SettingsListCategoryElement(
                mRenderer, app.getString(R.string.main_setting_category_capture_settings),
                isCategoryElement, iconId));

        title = app.getString(R.string.main_setting_quick_launch);
        summary = isGestureAvailable ?
                app.getString(R.string.main_setting_quick_launch_summary) :
                app.getString(R.string.main_setting_quick_launch_double_tap_pwr_summary);

        // Same gesture check as the summary: one icon id when the gesture is available, another
        // for the double-tap power variant.
        iconId = isGestureAvailable ? 124 : 116;
        mSettingListMap.put(SettingKey.QUICK_CAPTURE, new SettingsListToggleElement(mRenderer,
                title, summary, SETTING.QUICK_DRAW, isForceDisabled, iconId));

        title = app.getString(R.string.main_setting_tap_anywhere);
        summary = app.getString(R.string.main_setting_tap_anywhere_summary);

        iconId = 123;
        mSettingListMap.put(SettingKey.TAP_ANYWHERE, new SettingsListToggleElement(mRenderer,
                title, summary, SETTING.TAP_ANYWHERE, isForceDisabled, iconId, true));

        iconId = 121;
        mSettingListMap.put(SettingKey.SHUTTER_SOUND, new SettingsListToggleElement(mRenderer,
                app.getString(R.string.main_setting_sound_effect), SETTING.SHUTTER_TONE,
                isForceDisabled, iconId));

        iconId = 112;
        mSettingListMap.put(SettingKey.ASSISTIVE_GRID, new SettingsListToggleElement(mRenderer,
                app.getString(R.string.main_setting_assistive_grid), SETTING.ASSISTIVE_GRID,
                isForceDisabled, iconId));

        iconId = 115;
        mSettingListMap.put(SettingKey.CAPTURE_REVIEW, new SettingsListPopupElement(mRenderer,
                app.getString(R.string.main_setting_post_capture_review),
                SETTING.POST_CAPTURE_REVIEW, isForceDisabled, iconId));

        iconId = 125;
        mSettingListMap.put(SettingKey.DIGITAL_ZOOM, new SettingsListToggleElement(mRenderer,
                app.getString(R.string.main_setting_digital_zoom), SETTING.MOD_USE_DIGITAL_ZOOM,
                isForceDisabled, iconId));

        iconId = -1;
        // Built with a null title. setMainListSettings removes it together with GOOGLE_LENS when
        // that setting has no supported values.
        mSettingListMap.put(SettingKey.GOOGLE_LENS_CAT, new SettingsListCategoryElement(mRenderer,
                null, isCategoryElement, iconId));

        iconId = 111;
        mSettingListMap.put(SettingKey.GOOGLE_LENS, new SettingsListToggleElement(
                mRenderer, app.getString(R.string.main_setting_google_lens),
                null, SETTING.GOOGLE_LENS, isForceDisabled, iconId, true));

        iconId = -1;
        mSettingListMap.put(SettingKey.HELP_CAT, new SettingsListCategoryElement(mRenderer,
                app.getString(R.string.main_setting_category_help), isCategoryElement, iconId));

        // Starts with HELP as its action. setMainListSettings switches it to HELP_360 when a 360
        // mod is attached.
        mSettingListMap.put(SettingKey.QUICK_TUTORIAL, new SettingsListLinkElement(mRenderer,
                app.getString(R.string.main_setting_help_ui), Event.ACTION.HELP, isForceDisabled,
                iconId));

        mSettingListMap.put(SettingKey.DEBUG, new SettingsListLinkElement(mRenderer,
                app.getString(R.string.main_setting_debug_ui), Event.ACTION.DEBUG_MENU,
                isForceDisabled, iconId));

        mSettingListMap.put(SettingKey.LICENSES, new SettingsListLinkElement(mRenderer,
                app.getString(R.string.main_setting_licenses), Event.ACTION.LICENSES,
                isForceDisabled, iconId));
    }

    /**
     * Grows the popup row pool so it can hold the values of any row. The target is the largest
     * getValueStrings() size across all elements, where a null map counts as 0. The pool never
     * shrinks here. For example, with 3 pooled rows and a largest map of 5 entries, 2 rows are
     * added.
     */
    private void addMorePopupListItems() {
        int maxNumberOfValues = 0;
        for (SettingsListElement element: mSettingListMap.values()) {
            Map<Object, String> valueMap = element.getValueStrings();
            maxNumberOfValues = Math.max(maxNumberOfValues, valueMap == null ? 0 : valueMap.size());
        }

        int currentSize = mPopupElementList.size();

        // itemsToAdd is worked out now but applied later on the handler thread. If two calls come
        // before the first runnable runs, both can post additions from the same starting size.
        if (maxNumberOfValues > currentSize) {
            final int itemsToAdd = maxNumberOfValues - currentSize;
            // The list is changed on the handler thread. Only the flag reaches the renderer, which
            // loads the new rows' textures in onPreDraw.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < itemsToAdd; i++) {
                        PopupListItem newItem = new PopupListItem(mRenderer);
                            newItem.setObserver(mSettingsPopupListTexture);
                            mPopupElementList.add(newItem);
                    }
                    // Texture loading must be done in the renderer thread.
                    mLoadNewTextures = true;
                }
            });
        }
    }

    /**
     * Rebuilds the visible rows from scratch. It first reinitialises every element against the
     * current settings, then adds all of them in key order, then removes the rows that do not
     * apply to the current camera, mod and device. It runs on camera init, on preview switch, on
     * certain state exits and when the mod state changes.
     */
    private void setMainListSettings() {
        CameraApp app = CameraApp.getInstance();
        AppSettings settings = app.getSettings();

        // Boolean.valueOf(String) is true only for "true" in any letter case. Any other string, or
        // null, reads as not modding.
        boolean supportsModding =
                Boolean.valueOf((String)settings.get(SETTING.MOD_MOD_CAMERA).getValue());
        boolean isHasselblad = ModSettings.isHasselblad();
        boolean is360mod = ModSettings.is360();
        boolean isInstaPrinter = ModHelper.isInstaPrinter();

        // The adapter is cleared first, so repeated calls never stack duplicate rows.
        mSettingsListAdapter.clear();
        for (SettingsListElement e : mSettingListMap.values()) {
            // Elements are reinitialised before addMorePopupListItems so that the value maps it
            // measures reflect the current settings.
            e.initializeSetting(true /* force update settings */);
        }

        addMorePopupListItems();

        mSettingsListAdapter.addAll(mSettingListMap.values());

        // The category title and camera type follow the active camera: back, external (mod) or
        // front. FRONT_MIRROR stays only for the front camera.
        if (settings.getCameraIdSetting().isBackCamera()) {
            mSettingListMap.get(SettingKey.CAMERA_CAT).setTitle(
                    app.getString(R.string.main_setting_category_rear));

            if (supportsModding) {
                mSettingListMap.get(SettingKey.CAMERA_CAT).setTitleCameraType(
                        isHasselblad
                                ? SettingListElementTitle.CameraType.HASSELBLAD : SettingListElementTitle.CameraType.MOD);
            } else {
                mSettingListMap.get(SettingKey.CAMERA_CAT).setTitleCameraType(
                        SettingListElementTitle.CameraType.NONE);
            }

            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.FRONT_MIRROR));
        } else if (settings.getCameraIdSetting().isExternalCamera()) {
            mSettingListMap.get(SettingKey.CAMERA_CAT).setTitle(
                    app.getString(R.string.main_setting_category_external));

            mSettingListMap.get(SettingKey.CAMERA_CAT).setTitleCameraType(
                    is360mod
                            ? SettingListElementTitle.CameraType.MOD_360 : SettingListElementTitle.CameraType.MOD);

            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.FRONT_MIRROR));
        } else {
            mSettingListMap.get(SettingKey.CAMERA_CAT).setTitle(
                    app.getString(R.string.main_setting_category_front));

            mSettingListMap.get(SettingKey.CAMERA_CAT).setTitleCameraType(
                    SettingListElementTitle.CameraType.NONE);
        }

        ((SettingsListLinkElement)mSettingListMap.get(SettingKey.QUICK_TUTORIAL)).setAction(
                ModSettings.is360() ? Event.ACTION.HELP_360 : Event.ACTION.HELP);

        // A slow-motion size row is useful only when there are at least two sizes to choose from.
        // With 0 or 1 allowed values it is removed.
        if (settings.getSlowMotionUiSetting().getAllowedSupportedValues().size() <= 1) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.SLOW_MOTION_SIZE));
        }

        // QUICK_CAPTURE stays if either quick-launch method is available. The element's summary
        // and icon were already chosen for the gesture case in initializeButtonList.
        if (!(QuickDraw.isGestureAvailable(app) || QuickDraw.isDoubleTapPwrAvailable(app))) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.QUICK_CAPTURE));
        }

        if (!DeveloperMenu.isMenuEnabled()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.DEBUG));
        }

        ISetting digitalZoomSetting = settings.get(SETTING.MOD_USE_DIGITAL_ZOOM);
        // DIGITAL_ZOOM is kept only when isHasselblad is true and the setting has at least one
        // allowed value.
        if (!isHasselblad || digitalZoomSetting.getAllowedSupportedValues().size() < 1) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.DIGITAL_ZOOM));
        }

        // An attached 360 mod drops the assistive grid and tap-anywhere rows.
        if (is360mod) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.ASSISTIVE_GRID));
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.TAP_ANYWHERE));
        }

        // CAPTURE_REVIEW is kept when isHasselblad is true, or when an instant-printer mod is
        // attached and LaunchPrinterTask can handle the print option. Otherwise it is removed.
        if (!isHasselblad && !(isInstaPrinter && LaunchPrinterTask.canHandlePrintOpt(app))) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.CAPTURE_REVIEW));
        }

        // With no supported values, both the GOOGLE_LENS category header and its row are removed,
        // so no empty category remains.
        if (settings.getGoogleLensSetting().getAllowedSupportedValues().size() < 1) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.GOOGLE_LENS_CAT));
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.GOOGLE_LENS));
        }

        // There should be no separator before the first category element.
        for (int i = 0; i < mSettingsListAdapter.size(); i++) {
            // Only index 0 is ever changed. After the removals above, the first row is normally
            // CAMERA_CAT, and its separator is hidden.
            SettingsListElement el = (SettingsListElement)mSettingsListAdapter.get(i);
            if (i == 0 &&
                    mSettingsListAdapter.get(i) instanceof SettingsListCategoryElement) {
                el.showSeparator(false);
            }
        }
    }

    /**
     * Re-lays out the screen for a new orientation. It keeps the list open or closed as it was,
     * and keeps an open popup next to its row.
     */
    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        // Read before mIsPortrait is updated: the old axis must be compared against the old
        // mListOnPos. Reading it after the update would compare the wrong axis.
        final boolean isListShowing = isTexInitialized() &&
                (mIsPortrait ?
                        mSettingsListTexture.getPostTranslation().x == mListOnPos.x :
                        mSettingsListTexture.getPostTranslation().y == mListOnPos.y);
        // Orientations 0 and 180 count as portrait. 90 and 180 count as inverted, which flips the
        // sign of the layout offsets.
        mIsPortrait = mOrientation == 0 || mOrientation == 180;
        mIsInverted = mOrientation == 90 || mOrientation == 180;

        if (!isTexInitialized()) {
            return;
        }

        // Running show, hide or popup animations are cancelled so they do not go on writing
        // translations computed for the old orientation.
        mAnimationTracker.cancelAnimations();

        updateLayoutBounds();
        // setListPositionInitial already places every texture at its on-position. The branch below
        // then fixes up scroll and popup state.
        setListPositionInitial();

        // If the list was showing, the on-positions are reapplied and the scroll position is kept
        // on the selected row, with the popup moved next to it. Otherwise the list is reset to
        // scroll position 0.
        if (isListShowing) {
            mBackgroundTexture.setPostTranslation(mBackgroundOnPos);
            mHeaderTexture.setPostTranslation(mHeaderOnPos);
            mSettingsListTexture.setPostTranslation(mListOnPos);

            if (mSelectedElement != null) {
                updateScrollPosition();
                updatePopupListTranslation();
            }
        } else {
            mSettingsListTexture.scrollTo(0);
        }
    }

    /**
     * Set the initial position for the list, in relation to its orientation.
     */
    private void setListPositionInitial() {
        // Every texture is pre-rotated by the current orientation around Z, so the layout below is
        // computed in screen-aligned coordinates.
        mBackgroundTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mHeaderTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mSettingsListTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mSettingsPopupListTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

        // These bounds must already have been set by updateLayoutBounds, which onRotate and
        // onSurfaceChanged both call before this method.
        final LayoutBounds bounds = mSettingsListTexture.getLayoutBounds();

        final Vector3F topLeftCornerPos = getTopLeftCornerPos();

        // The background must come first. The header and list both depend on topLeftCornerPos,
        // which is computed once and shared.
        setupBackgroundPos();
        setupHeaderPos(topLeftCornerPos);
        setupListPos(topLeftCornerPos, bounds);

        // On-positions are applied straight away. animateShow later offsets them by mSlideDelta
        // while it fades in.
        mBackgroundTexture.setPostTranslation(mBackgroundOnPos);
        mHeaderTexture.setPostTranslation(mHeaderOnPos);
        mSettingsListTexture.setPostTranslation(mListOnPos);
    }

    /**
     * Returns the screen's top-left corner in centred world coordinates for the current
     * orientation, with the status-bar (tsb) offset applied when inverted. For example, a
     * 1080x1920 view in portrait at 0° gives (-540, 960). At 180° it gives (540, -960 + tsb).
     */
    private Vector3F getTopLeftCornerPos() {
        final float tsbOffset = mRenderer.getTsbOffsetBasedOnOrientation().y;
        // Display size in portrait orientation.
        final Vector3F sizeP = mIsPortrait ?
                new Vector3F(-mViewSize.width / 2.0f, mViewSize.height / 2.0f, 0.0f) :
                new Vector3F(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 0.0f);

        // Orientations 90 and 180 mirror the corner through the origin, then push Y back by the
        // tsb height so the layout clears the status-bar area.
        if (mIsInverted) {
            // Mirror over the X and Y axis and shift the Y axis by the tsb height.
            sizeP.multiply(new Vector3F(-1.0f, -1.0f, 1.0f));
            sizeP.y += tsbOffset;
        }

        // The returned vector is a new object on each call, so callers may change it.
        return sizeP;
    }

    /**
     * Centres the list half its size in from the corner, and moves it a further 64 dp down past
     * the header. For example, in portrait with density 3, corner (-540, 960) and 1080x1656
     * bounds: x = -540 + 540 = 0, y = 960 - (828 + 192) = -60.
     */
    private void setupListPos(Vector3F topLeftCornerPos, LayoutBounds bounds) {
        final float dir = mIsInverted ? -1.0f : 1.0f;
        if (mIsPortrait) {
            mListOnPos.x = topLeftCornerPos.x + (bounds.getWidth() * dir / 2.0f);
            mListOnPos.y = topLeftCornerPos.y - dir * (bounds.getHeight() / 2.0f +
                mDensity * 64.0f);
        } else {
            // In landscape the list's width and height swap axes. Its height runs along world X
            // and its width along world Y, with dir flipping both when inverted.
            mListOnPos.x = topLeftCornerPos.x - dir * (bounds.getHeight() / 2.0f +
                    mDensity * 64.0f);
            mListOnPos.y = topLeftCornerPos.y - (dir * bounds.getWidth() / 2.0f);
        }
    }

    /**
     * Centres the header half its layout size in from the corner. For example, in portrait at 0°
     * with corner (-540, 960) and a header 1080x192: x = 0, y = 960 - 96 = 864. In landscape the
     * two size components swap axes.
     */
    private void setupHeaderPos(Vector3F topLeftCornerPos) {
        final float dir = mIsInverted ? -1.0f : 1.0f;
        if (mIsPortrait) {
            mHeaderOnPos.x = topLeftCornerPos.x + (mHeaderTexture.getLayoutSize().x * dir / 2.0f);
            mHeaderOnPos.y = topLeftCornerPos.y - dir * (mHeaderTexture.getLayoutSize().y / 2.0f);
        } else {
            mHeaderOnPos.x = topLeftCornerPos.x - (mHeaderTexture.getLayoutSize().y * dir / 2.0f);
            mHeaderOnPos.y = topLeftCornerPos.y - (dir * mHeaderTexture.getLayoutSize().x / 2.0f);
        }
    }

    /**
     * Every branch sets zero, so the background's on-position is the world origin in all
     * orientations.
     */
    private void setupBackgroundPos() {
        final boolean isFlipped = mIsInverted;

        if (mIsPortrait) {
            mBackgroundOnPos.x = isFlipped ? 0 : 0;
            mBackgroundOnPos.y = isFlipped ? 0 : 0;
        } else {
            mBackgroundOnPos.x = isFlipped ? 0 : 0;
            mBackgroundOnPos.y = isFlipped ? 0 : 0;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Runs the one-time load. It reads density and tsb offset, waits for the row elements, loads
     * every texture, wires adapters and listeners, lays out for the current orientation, registers
     * for storage and mod-state changes, and queues a value refresh.
     */
    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        // Density and the tsb offset are read here. mTsbOffset is not recomputed on rotation;
        // onDraw uses it for the scissor.
        mDensity = mRenderer.getSurfaceDensity();
        mTsbOffset = (int)mRenderer.getTsbOffsetBasedOnOrientation().y;

        // Slide distance for show and hide: 36 dp along world Y. With density 3 that is 108 units,
        // scaled by (1 - value) during the animation.
        mSlideDelta = new Vector3F(0,  mDensity * 36, 0);

        // The map is filled on mInitThread, so it must be joined before the loop below reads it.
        // If interrupted, the interrupt flag is restored and loading goes on without waiting
        // further.
        try {
            mInitThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Each row gets the full view size and loads its texture. Its touch texture reports to the
        // main list, so touch feedback redraws the list.
        for (SettingsListElement e : mSettingListMap.values()) {
            e.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
            e.loadTexture();
            e.getTouchTex().setObserver(mSettingsListTexture);
        }

        // The frame's post-scale is half the view size, which fits a quad that extends one unit
        // either side of the origin.
        mBackgroundTexture.setPostScale(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 1);
        mBackgroundTexture.loadTexture();

        mHeaderTexture.setViewSize(mViewSize);
        mHeaderTexture.setVisibility(true);
        mHeaderTexture.loadTexture();

        // The list starts hidden and becomes visible only when animateShow starts.
        mSettingsListTexture.setOnItemClickListener(mMainListener);
        mSettingsListTexture.setAdapter(mSettingsListAdapter);
        mSettingsListTexture.setVisibility(false);
        mSettingsListTexture.loadTexture();
        mSettingsListTexture.setBackgroundColor(LIST_BACKGROUND_COLOR, true);

        // Any popup rows already pooled are loaded now. Rows added later are loaded in onPreDraw
        // through mLoadNewTextures.
        for (PopupListItem c : mPopupElementList) {
            c.loadTexture();
            c.setObserver(mSettingsPopupListTexture);
        }

        mSettingsPopupListTexture.setOnItemClickListener(mPopupListener);
        mSettingsPopupListTexture.setAdapter(mSettingsPopupListAdapter);
        mSettingsPopupListTexture.setVisibility(false);
        mSettingsPopupListTexture.loadTexture();

        // Lays out all textures for the current orientation now that their sizes are known.
        onRotate(mOrientation);

        // Storage changes reinitialise the STORAGE row (see mSettingChangeListener). Both this
        // listener and the Notifier listener are removed again in unloadTextures.
        CameraApp.getInstance().getSettings().getStorageSetting()
                .registerChangeListener(mSettingChangeListener);

        Notifier.getInstance().addListener(TYPE.MOD_STATE_CHANGE, mNotifierListener);

        // Queues a refresh of the displayed values on the handler thread.
        updateSettings();
        return true;
    }

    /**
     * Undoes loadTexturesDeferred. It returns early if nothing was loaded, so listeners are never
     * removed without having been added.
     */
    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        // Listeners are removed before textures are freed, so a late callback does not touch
        // unloaded textures.
        Notifier.getInstance().removeListener(TYPE.MOD_STATE_CHANGE, mNotifierListener);
        CameraApp.getInstance().getSettings().getStorageSetting()
                .unregisterChangeListener(mSettingChangeListener);

        mBackgroundTexture.unloadTexture();
        mHeaderTexture.unloadTexture();
        mSettingsListTexture.unloadTexture();
        mSettingsPopupListTexture.unloadTexture();

        // Both adapters and the popup pool are emptied. The next setMainListSettings refills the
        // main adapter and grows the pool again from zero.
        mSettingsPopupListAdapter.clear();
        mSettingsListAdapter.clear();

        for (SettingsListElement e : mSettingListMap.values()) {
            e.unloadTexture();
        }

        for (PopupListItem c : mPopupElementList) {
            c.unloadTexture();
        }
        mPopupElementList.clear();
    }

    /**
     * Drives the screen from camera state entry: teardown, rebuilding rows, opening, closing, drag
     * scrolling and the help, debug and licenses screens.
     */
    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case CLOSE:
            case ERROR:
                // remove() hides the lists at once. Clearing the handler then drops pending posts
                // (row rebuilds, value refreshes, event dispatches) so they do not run against a
                // closed camera.
                remove();
                mHandler.removeCallbacksAndMessages(null);
                break;
            case INIT_END:
            case SWITCH_START_PREVIEW:
                // Rows depend on the active camera and attached mod, so they are rebuilt once the
                // camera is initialised or the preview switches.
                setMainListSettings();
                break;
            case SETTINGS_OPENING:
                // The bundle is optional. Without it mShowSysLocDialog keeps its previous value,
                // which is false after any SETTINGS_OPENED.
                Bundle bundle = (Bundle) state.getStateData();
                if (bundle != null) {
                    mShowSysLocDialog = bundle.getBoolean("show_set_gps_dialog");
                }

                // Positions are reset before the show animation, so it slides from the current
                // orientation's on-positions.
                setListPositionInitial();
                animateShow();
                break;
            case SETTINGS_OPENED:
                // Ask user to enable location in settings only after list is fully expanded.
                if (mShowSysLocDialog) {
                    mShowSysLocDialog = false;
                    showSetLocationDialogIfNeed();
                }
                break;
            case SETTINGS_DRAG_SPIN:
                // The state data bundle is expected to carry the "enable", "delta_value" and
                // "origin" keys read by handleDragToScroll.
                handleDragToScroll((Bundle) state.getStateData());
                break;
            case SETTINGS_OPENED_HELP:
            case DEBUG_UI:
                // Entering help or debug hides the list at once with no animation and resets its
                // scroll to the top.
                setListPositionInitial();
                mSettingsListTexture.scrollTo(0);
                mSettingsListTexture.setVisibility(false);
                break;
            case SETTINGS_CHANGING_UPDATE_BUTTONS:
                // Settings changed elsewhere, so the values shown on the rows are refreshed.
                updateSettings();
                break;
            case SETTINGS_CLOSED:
                // Hide popup list immediately
                mSettingsPopupListTexture.setVisibility(false);
                // The popup is hidden before the hide animation starts, because the animation
                // fades and slides only the background, header and list.
                animateHide();
                break;
            case SETTINGS_LICENSES:
                mRenderer.displayLicensesDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to leaving certain states, matched by their ordinal: one case rebuilds the rows, one
     * replays the show animation, and one does both.
     */
    @Override
    public void onCameraStateExit(States state) {
        // Matching uses ordinal(), so these cases depend on the order of the States constants.
        switch (state.ordinal()) {
            case 17:
                setMainListSettings();
                break;
            case 111:
                animateShow();
                break;
            case 154:
                setMainListSettings();
                animateShow();
                break;
            default:
                break;
        }
    }

    /**
     * Steps animations before the textures compute their matrices, so each frame draws the values
     * set for it. The return value tells the renderer whether this component needs drawing.
     */
    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        // Animations write alpha and translation through their callbacks here, before the
        // onPreDraw calls below.
        mAnimationTracker.animationUpdate(viewMatrix);

        mBackgroundTexture.onPreDraw(viewMatrix, projectionMatrix);
        mHeaderTexture.onPreDraw(viewMatrix, projectionMatrix);
        mSettingsListTexture.onPreDraw(viewMatrix, projectionMatrix);
        mSettingsPopupListTexture.onPreDraw(viewMatrix, projectionMatrix);

        // Picks up popup rows added on the handler thread by addMorePopupListItems. Only rows not
        // yet loaded are loaded, so repeated flags do no extra work.
        if (mLoadNewTextures) {
            for (PopupListItem c : mPopupElementList) {
                if (!c.isLoaded()) {
                    c.loadTexture();
                }
            }
            mLoadNewTextures = false;
        }

        // Visibility of the main list decides whether the whole component is drawn. The header and
        // background become visible and hidden together with it in the animations.
        return mSettingsListTexture.mVisible;
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        mBackgroundTexture.drawFbo(viewMatrix, projectionMatrix);
        mHeaderTexture.drawFbo(viewMatrix, projectionMatrix);
        mSettingsListTexture.drawFbo(viewMatrix, projectionMatrix);
        mSettingsPopupListTexture.drawFbo(viewMatrix, projectionMatrix);
    }

    /**
     * The background is drawn without clipping. Header, list and popup are clipped so nothing is
     * drawn over the status-bar strip at the bottom of the window.
     */
    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {

        mBackgroundTexture.draw(viewMatrix, projectionMatrix);

        // Setup a scissor region that prevents anything from being drawn
        // outside the bounds of the settings list bounds:
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // glScissor uses window coordinates from the bottom-left. Starting at y = mTsbOffset and
        // spanning height - mTsbOffset leaves out the bottom tsb rows. For example, with a height
        // of 1920 and a tsb of 72, rows 72 to 1919 are drawn.
        GLES20.glScissor(0, mTsbOffset, mViewSize.width, mViewSize.height - mTsbOffset);

        mHeaderTexture.draw(viewMatrix, projectionMatrix);
        mSettingsListTexture.draw(viewMatrix, projectionMatrix);
        mSettingsPopupListTexture.draw(viewMatrix, projectionMatrix);

        // Disable scissors
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * A new surface can change density and size, so bounds and positions are recomputed.
     * mTsbOffset and mSlideDelta stay as loadTexturesDeferred set them.
     */
    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        mDensity = mRenderer.getSurfaceDensity();
        updateLayoutBounds();
        setListPositionInitial();
    }

    /**
     * Updates list layout bounds as the orientation changes
     */
    private void updateLayoutBounds() {
        // The list fills the area below the header (64 dp) and outside the tsb strip. For example,
        // with a 1080x1920 view, tsb 72 and density 3: portrait gives 1080x1656 (1920 - 72 - 192);
        // landscape gives a width of 1848 (1920 - 72) and a height of 888 (1080 - 192), since the
        // list is rotated.
        PointF tsbOffesetP = mRenderer.getTsbOffsetBasedOnOrientation();

        // Make sure settings scroll view fills the screen below TSB
        int height = mIsPortrait
                ? mViewSize.height - (int) tsbOffesetP.y - (int) (mDensity * 64)
                : mViewSize.width - (int) (mDensity * 64);

        // In landscape, the list's width is measured along the view's height, which is where the
        // tsb strip lies.
        int width = mIsPortrait
                ? mViewSize.width
                : mViewSize.height - (int) tsbOffesetP.y;

        PreviewSize listTextSize = new PreviewSize(width, height);
        mHeaderTexture.setViewSize(listTextSize);

        for (SettingsListElement e: mSettingListMap.values()) {
            e.setViewSize(listTextSize);
        }

        // Header, rows and list all get the same size, so they line up. setListPositionInitial
        // reads these bounds back.
        mSettingsListTexture.setLayoutBounds(new LayoutBounds(width, height));
    }

    /**
     * Back closes the popup first and the list second. Volume keys only close an open popup. Any
     * other case is left to other handlers.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Only ACTION_UP acts, so a single back press is not handled twice on down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mSettingsPopupListTexture.isVisible()) {
                mSettingsPopupListTexture.setVisibility(false);
                return true;
            } else if (mSettingsListTexture.isVisible()) {
                dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && mSettingsListTexture.isVisible()
                && mSettingsPopupListTexture.isVisible()) {
            // Volume is consumed only while both lists are visible, so volume keys keep their
            // normal use otherwise.
            mSettingsPopupListTexture.setVisibility(false);
            return true;
        }
        return false;
    }

    /**
     * Sends touches to the popup, header or main list, and treats movement past DRAG_LATENCY as a
     * pan that cancels press feedback. DOWN is always forwarded. UP is forwarded only when its
     * DOWN was consumed.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        // If the settings list is removed, it means that we are in between
        // operations. In that case, we have to ignore UI events.
        if (mSettingsListTexture == null || !mSettingsListTexture.isVisible()) {
            return false;
        }

        // Stays false for MOVE and for an UP whose DOWN was not consumed, so those events are
        // reported as not consumed, unless the early return for small moves applies.
        boolean eventOwned = false;
        // A MOVE does nothing unless a consumed DOWN came first. The first one beyond the slop
        // cancels press state once, then clears mOnDownHandled so the later UP is not treated as a
        // click.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mOnDownHandled) {
                // Chebyshev distance: the larger of the X and Y offsets from the down point.
                float maxDelta = Math.max(Math.abs(mOnDownCoords.x - event.getX()),
                        Math.abs(mOnDownCoords.y - event.getY()));

                // Small jitter is reported as consumed and leaves the press state as it is.
                if (maxDelta < DRAG_LATENCY) {
                    return true;
                }

                // The settings list scroll view is panning, so we deselect all selected elements (if any)
                if (mSettingsPopupListTexture.isVisible()) {
                    // With a popup open for a row, the highlight is reset to the row's current
                    // value, dropping the highlight from the pressed item. The loop stops at the
                    // pool size, like the loop that filled the popup.
                    if (mSelectedElement != null) {
                        int j = 0;
                        for (Entry<Object, String> e : mSelectedElement.getValueStrings().entrySet()) {
                            if (j == mPopupElementList.size()) {
                                break;
                            }
                            mPopupElementList.get(j).setSelected(e.getKey().equals(mSelectedElement.getValue()));
                            j++;
                        }
                    } else {
                        mSettingsPopupListTexture.setVisibility(false);
                    }
                } else {
                    // With no popup, the press feedback is cleared on every row shown.
                    for (Texture e : mSettingsListAdapter) {
                        ((SettingsListElement)e).resetTouchFeedback();
                    }
                }

                mSettingsListTexture.setDirty();
                // The later UP is no longer forwarded, so a pan never ends in a click.
                mOnDownHandled = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN ||
                (mOnDownHandled && event.getAction() == MotionEvent.ACTION_UP)) {
            // While the popup is open, it gets the event first. A touch it does not consume closes
            // it and clears the selected row.
            if (mSettingsPopupListTexture.isVisible()) {
                eventOwned = mSettingsPopupListTexture.onUiEvent(event);
                // if the click was out of the popup dialog bounds, then
                // close the popup.
                if (!eventOwned) {
                    mSettingsPopupListTexture.setVisibility(false);
                    mSelectedElement = null;
                }
            } else {
                // A touch that the header consumes closes the settings the same way the back key
                // does. Other touches go to the main list.
                eventOwned = mHeaderTexture.onUiEvent(event);
                if (eventOwned) {
                    dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
                } else {
                    eventOwned = mSettingsListTexture.onUiEvent(event);
                }
            }

            // Set only by a consumed DOWN. A forwarded UP always clears it.
            mOnDownHandled = event.getAction() == MotionEvent.ACTION_DOWN && eventOwned;
            mOnDownCoords = new PointF(event.getX(), event.getY());
        } else {
            // Any other action, such as CANCEL or an UP with no consumed DOWN, ends the gesture.
            mOnDownHandled = false;
        }

        return eventOwned;
    }

    /**
     * Refreshes row values on the handler thread, then signals that the list was redrawn. Only
     * rows now in the adapter are refreshed, not removed ones.
     */
    private void updateSettings() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Texture t : mSettingsListAdapter) {
                    ((SettingsListElement)t).refreshValue();
                }

                mSettingsListTexture.setDirty();
                // Sent straight to the renderer, because this runnable already runs in handler
                // context.
                mRenderer.dispatchEvent(new Event(Event.ACTION.SETTINGS_LIST_DRAW_FINISHED_ACTION));
            }
        });
    }

    /**
     * Updates popup list bounds and translation
     */
    private void updatePopupListTranslation() {
        // Places the popup beside the selected row and clamps it to the screen. The row's
        // post-translation vector is changed in place and used as scratch space; its final value
        // becomes the popup translation.
        Vector3F selectedElementPos = mSelectedElement.getPostTranslation();
        Vector3F settingsListPos = mSettingsListTexture.getPostTranslation();
        // The list's scroll offset is added to the row position, so the popup follows the row's
        // on-screen place, not its place in the unscrolled content.
        Vector3F settingsListOffset = mSettingsListTexture.getViewMatrixOffset();

        float halfHeight = mViewSize.height / 2.0f;
        float halfWidth = mViewSize.width / 2.0f;

        final float tsbOffset = mRenderer.getTsbOffsetBasedOnOrientation().y;
        // The number of 56 dp rows that fit on one screen of the list's long axis. For example, at
        // density 3 in portrait with a height of 1920 and tsb 72: floor(1848 / 168) = 11.
        final int sizePopupPage = mIsPortrait
                ? (int)Math.floor((mViewSize.height - tsbOffset) / (mDensity * 56.0f))
                : (int)Math.floor(mViewSize.width / (mDensity * 56.0f));

        // The popup is no taller than one page. For example, 4 values at density 3 gives 4 * 168 =
        // 672 units of height. More values than fit are reached by scrolling.
        final int sizeList = Math.min(mSettingsPopupListAdapter.size(), sizePopupPage);

        // The popup keeps its current width; only the height is set from the row count.
        mSettingsPopupListTexture.setLayoutBounds(new LayoutBounds(
                (int)mSettingsPopupListTexture.getLayoutSize().x,
                (int)(sizeList * 56.0f * mDensity)));

        // Clamping below uses the size actually on screen, which can be smaller than the layout
        // height when the content scrolls.
        float onScreenHeight = mSettingsPopupListTexture.getOnScreenSize().y;

        // Portrait: X is inset from the list's far edge by 56 dp plus half the popup width, and Y
        // follows the row, mirrored when inverted. Landscape does the same with the axes swapped.
        if (mIsPortrait) {
            selectedElementPos.x = settingsListPos.x -
                (mSettingsListTexture.getLayoutBounds().getWidth() / 2.0f -
                 mRenderer.getSurfaceDensity() * 56 -
                 mSettingsPopupListTexture.getLayoutSize().x / 2)
                 * (mIsInverted ? -1 : 1);

            selectedElementPos.y = (selectedElementPos.y + settingsListOffset.y)
                    * (mIsInverted ? -1 : 1) + settingsListPos.y;

            float popupMaxY = selectedElementPos.y + onScreenHeight / 2;
            float popupMinY = selectedElementPos.y - onScreenHeight / 2;

            //the y based calculation
            if (popupMaxY > halfHeight) {
                // Shifts the popup down by its overflow past the top. For example, with the row at
                // y 800, a popup 672 tall and halfHeight 960: max 1136 gives a shift of 176, so y
                // becomes 624.
                float deltaY = popupMaxY - halfHeight;
                selectedElementPos.y -= deltaY;
            }

            // The bottom limit sits above the tsb strip. For example, with halfHeight 960 and tsb
            // 72, the limit is -888; a min of -950 gives a shift of |950 - 888| = 62, so the
            // bottom edge rests at -888.
            if (popupMinY < -halfHeight + tsbOffset) {
                float deltaY = Math.abs(-popupMinY - (halfHeight - tsbOffset));
                selectedElementPos.y += deltaY;
            }
        } else {
            // In landscape the list scrolls along world X, so the row's Y plus the list's scroll
            // offset becomes the popup's X.
            selectedElementPos.x = (selectedElementPos.y + settingsListOffset.y)
                    * (mIsInverted ? -1 : 1) + settingsListPos.x;

            selectedElementPos.y = settingsListPos.y +
                (mSettingsListTexture.getLayoutBounds().getWidth() / 2.0f -
                 mRenderer.getSurfaceDensity() * 56 -
                 mSettingsPopupListTexture.getLayoutSize().x / 2)
                 * (mIsInverted ? -1 : 1);

            // onScreenHeight is measured along world X here, since the popup is rotated in
            // landscape.
            float popupMaxX = selectedElementPos.x + onScreenHeight / 2;
            float popupMinX = selectedElementPos.x - onScreenHeight / 2;

            //the x based calculation
            if (popupMaxX > halfWidth) {
                float deltaX = popupMaxX - halfWidth;
                selectedElementPos.x -= deltaX;
            }

            // Unlike the portrait case, the landscape lower limit does not include the tsb offset.
            if (popupMinX < -halfWidth) {
                float deltaX = Math.abs(popupMinX + halfWidth);
                selectedElementPos.x += deltaX;
            }
        }

        mSettingsPopupListTexture.setPostTranslation(selectedElementPos.x, selectedElementPos.y, 0);

        // Enable scroll bar if popup has at least one element out of the screen.
        if (onScreenHeight < mSettingsPopupListTexture.getLayoutSize().y) {
            // The scroll bar is only ever switched on here. Nothing in this method turns it off
            // when the popup later fits.
            mSettingsPopupListTexture.showScrollBar(true);
        }
    }

    /**
     * Scrolls the main list so the selected row stays in view after rotation. The ratio is the
     * row's offset from the top as a share of the list height. For example, with a height of 1656
     * and the row at y 400: (828 - 400) / 1656 ≈ 0.258.
     */
    private void updateScrollPosition() {
        Vector3F selectedElementPos = mSelectedElement.getPostTranslation();
        PointF settingsListSize = mSettingsListTexture.getLayoutSize();

        float scrollPos = settingsListSize.y / 2 - selectedElementPos.y;
        float scrollRatio = scrollPos / settingsListSize.y;
        mSettingsListTexture.scrollTo(scrollRatio);
    }

    /**
     * Hides the lists at once with no animation. It is synchronized like onRotate, animateShow and
     * animateHide, which also change list state.
     */
    private synchronized void remove() {
        if (mSettingsListTexture != null && mSettingsListTexture.isVisible()) {
            mSettingsListTexture.showScrollBar(false);
            mSettingsListTexture.setVisibility(false);
        }

        if (mSettingsPopupListTexture != null && mSettingsPopupListTexture.isVisible()) {
            mSettingsPopupListTexture.setVisibility(false);
        }
    }

    /**
     * Fades and slides the background, header and list into place, from on-position plus
     * mSlideDelta to on-position, over ANIM_DURATION with deceleration.
     */
    private synchronized void animateShow() {
        if (Util.DEBUG) Log.d(TAG, "animateShow");
        if (mSettingsListTexture == null) {
            return;
        }
        // The list's current translation on one axis (Y in portrait, X in landscape) becomes its
        // target, so the list ends where it now is on that axis.
        if (mIsPortrait) {
            mListOnPos.y = mSettingsListTexture.getPostTranslation().y;
        } else {
            mListOnPos.x = mSettingsListTexture.getPostTranslation().x;
        }
        // Each frame, translation = on-position + mSlideDelta * (1 - value). For example, with
        // density 3, value 0.25 gives 0.75 * 108 = 81 units of offset on Y. Alpha equals value.
        GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            final Vector3F mBackgroundPos = new Vector3F();
            final Vector3F mHeaderPos = new Vector3F();
            final Vector3F mListPos = new Vector3F();

            @Override
            public void applyValue(Animation animation, float value) {
                mBackgroundTexture.setAlpha(value);
                mHeaderTexture.setAlpha(value);
                mSettingsListTexture.setAlpha(value);

                mBackgroundPos.set(mSlideDelta);
                mHeaderPos.set(mSlideDelta);
                mListPos.set(mSlideDelta);

                mBackgroundPos.multiply((1.0f - value));
                mHeaderPos.multiply((1.0f - value));
                mListPos.multiply((1.0f - value));

                mBackgroundPos.add(mBackgroundOnPos);
                mHeaderPos.add(mHeaderOnPos);
                mListPos.add(mListOnPos);

                mBackgroundTexture.setPostTranslation(mBackgroundPos);
                mHeaderTexture.setPostTranslation(mHeaderPos);
                mSettingsListTexture.setPostTranslation(mListPos);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Continuous rendering is asked for only while the animation runs. onAnimationEnd
                // returns to render-when-dirty.
                mRenderer.requestRenderContinuesly(SettingsList.this);
                mBackgroundTexture.setVisibility(true);
                mHeaderTexture.setVisibility(true);
                mSettingsListTexture.setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSettingsListTexture.showScrollBar(true);
                mRenderer.requestRenderWhenDirty(SettingsList.this);
            }
        }, ANIM_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(mSettingsListTexture, mOrientation);

        mAnimationTracker.addAnimation(anim, ANIM_LIST_SHOW);

        // Posted when the animation starts, not when it ends, so the open-finished event comes
        // before the list has settled.
        dispatchViaHandler(new Event(Event.ACTION.SETTINGS_OPENED_FINISHED_ACTION));
    }

    /**
     * The reverse of animateShow: value goes from 1 to 0, so the textures fade out and slide by up
     * to mSlideDelta, then are hidden at the end.
     */
    private synchronized void animateHide() {
        if (mSettingsListTexture == null) {
            return;
        }

        // Same translation formula as in animateShow, with value falling, so the offset grows from
        // 0 to the full slide distance.
        GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            final Vector3F mBackgroundPos = new Vector3F();
            final Vector3F mHeaderPos = new Vector3F();
            final Vector3F mListPos = new Vector3F();

            @Override
            public void applyValue(Animation animation, float value) {
                mBackgroundTexture.setAlpha(value);
                mHeaderTexture.setAlpha(value);
                mSettingsListTexture.setAlpha(value);

                mBackgroundPos.set(mSlideDelta);
                mHeaderPos.set(mSlideDelta);
                mListPos.set(mSlideDelta);

                mBackgroundPos.multiply((1.0f - value));
                mHeaderPos.multiply((1.0f - value));
                mListPos.multiply((1.0f - value));

                mBackgroundPos.add(mBackgroundOnPos);
                mHeaderPos.add(mHeaderOnPos);
                mListPos.add(mListOnPos);

                mBackgroundTexture.setPostTranslation(mBackgroundPos);
                mHeaderTexture.setPostTranslation(mHeaderPos);
                mSettingsListTexture.setPostTranslation(mListPos);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackgroundTexture.setVisibility(false);
                mHeaderTexture.setVisibility(false);
                mSettingsListTexture.setVisibility(false);
                mRenderer.requestRenderWhenDirty(SettingsList.this);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mBackgroundTexture.setVisibility(true);
                mHeaderTexture.setVisibility(true);
                mSettingsListTexture.setVisibility(true);
                // The scroll bar is hidden at the start, so it does not fade with the list.
                mSettingsListTexture.showScrollBar(false);
                mRenderer.requestRenderContinuesly(SettingsList.this);
            }
        }, ANIM_DURATION, 1.0f, 0.0f, Animation.RepeatMode.RESTART, 0);
        anim.setInterpolator(new DecelerateInterpolator());

        anim.startAnimation(mSettingsListTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, ANIM_LIST_HIDE);


        // Posted when the hide starts. The bundle carries an UP drag direction under
        // "MODE_DIRECTION".
        final Bundle bundle = new Bundle();
        bundle.putSerializable("MODE_DIRECTION", DragDirection.UP);
        dispatchViaHandler(new Event(Event.ACTION.SETTINGS_CLOSED_FINISHED_ACTION, bundle));
    }

    /**
     * Turns a drag-spin step into list scrolling. The popup scrolls if it is open, otherwise the
     * main list. While a drag is still active, DRAG_SPIN_COMPLETE is held back. Otherwise it is
     * always sent, including when the target list fits on screen and cannot scroll.
     */
    private void handleDragToScroll(Bundle data) {
        final boolean isEnabled;

        if (mSettingsPopupListTexture.isVisible()) {
            // Scrolling is possible only when the content (layout size) is larger than what is on
            // screen.
            if (mSettingsPopupListTexture.getOnScreenSize().y < mSettingsPopupListTexture.getLayoutSize().y) {
                isEnabled = data.getBoolean("enable");
                float deltaValue = data.getFloat("delta_value");
                PointF origin = data.getParcelable("origin");
                if (isEnabled) {
                    // The drag origin is converted to world coordinates and tested against the
                    // popup rect shifted by the popup's translation. A drag that starts outside
                    // the popup ends at once.
                    PointF pt1 = GlToolBox.convertToWorldCoords(new Vector3F(origin.x, origin.y, 0), mViewSize);
                    RectWrapper rect = mSettingsPopupListTexture.getRect();
                    rect.offset(mSettingsPopupListTexture.getPostTranslation().x,
                            mSettingsPopupListTexture.getPostTranslation().y);
                    if (!rect.contains(pt1)) {
                        dispatchViaHandler(new Event(Event.ACTION.DRAG_SPIN_COMPLETE));
                        return;
                    }
                }

                // At 180 and 270 degrees the screen axis points the other way, so the delta is
                // negated.
                deltaValue = (mOrientation == 180 || mOrientation == 270) ? -deltaValue : deltaValue;
                mSettingsPopupListTexture.doDrag((PointF) data.getParcelable("origin"), deltaValue, isEnabled);
                // While enabled, the drag goes on and no completion is sent. A disabled step, the
                // final one, falls through to DRAG_SPIN_COMPLETE.
                if (isEnabled) {
                    return;
                }
            }

        } else {
            // Same flow for the main list, without the origin hit test.
            if (mSettingsListTexture.getOnScreenSize().y < mSettingsListTexture.getLayoutSize().y) {
                isEnabled = data.getBoolean("enable");
                float deltaValue = data.getFloat("delta_value");

                deltaValue = (mOrientation == 180 || mOrientation == 270) ? -deltaValue : deltaValue;
                mSettingsListTexture.doDrag((PointF) data.getParcelable("origin"), deltaValue, isEnabled);
                if (isEnabled) {
                    return;
                }
            }
        }

        // Reached when the target list cannot scroll, or when the drag has been disabled.
        dispatchViaHandler(new Event(Event.ACTION.DRAG_SPIN_COMPLETE));
    }

    /**
     * Dispatch event from handler context.
     * @param event to be dispatched
     */
    private void dispatchViaHandler(final Event event) {
        // Posting defers the dispatch to the handler's thread, so callers do not send events
        // mid-draw or mid-touch.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(event);
            }
        });
    }

    /**
     * Click handling for main list rows. Popup rows open or close the value popup, and every row
     * gets onClick and press feedback.
     */
    ListTexture.OnItemClickListener mMainListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {

        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture texture, int i) {
            // The clicked row is kept as selected in every case. The non-popup branch and the
            // single-value case clear it again.
            mSelectedElement = (SettingsListElement) texture;
            mSelectedElement.onClick();

            // A second click while the popup is open closes it instead of reopening it.
            if (mSelectedElement instanceof SettingsListPopupElement) {
                if (mSettingsPopupListTexture.isVisible()) {
                    mSettingsPopupListTexture.setVisibility(false);
                    mSelectedElement = null;
                } else {
                    // The popup opens only when there are two or more values. A row with one value
                    // or none just clears the selection.
                    if (mSelectedElement.getValueStrings().size() > 1) {
                        mSettingsPopupListAdapter.clear();

                        int j = 0;
                        for (Entry<Object, String> e : mSelectedElement.getValueStrings().entrySet()) {
                            // The popup holds at most as many values as the pool has rows. Values
                            // past the pool size are not shown.
                            if (j == mPopupElementList.size()) {
                                break;
                            }

                            PopupListItem element = mPopupElementList.get(j);
                            element.setValueAndText(e.getKey(), e.getValue());
                            element.setSelected(e.getKey().equals(mSelectedElement.getValue()));

                            mSettingsPopupListAdapter.add(element);
                            j++;
                        }

                        // The popup is positioned now, while still hidden. The fade-in starts 200
                        // ms later and sets alpha to 0 before making the popup visible, so it does
                        // not flash at full opacity.
                        updatePopupListTranslation();

                        // Animate the popup field here
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The fade cancels its own tracker entry when it ends. A
                                    // rotation mid-fade cancels it through cancelAnimations.
                                    FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            super.onAnimationStart(animation);
                                            mSettingsPopupListTexture.setAlpha(0.0f);
                                            mSettingsPopupListTexture.setVisibility(true);
                                            mSettingsListTexture.requestRenderContinuously(mSettingsListTexture);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            super.onAnimationEnd(animation);
                                            mAnimationTracker.cancelAnimation(ANIM_POPUP);
                                            mSettingsPopupListTexture.setAlpha(1.0f);
                                            mSettingsListTexture.requestRenderWhenDirty(mSettingsListTexture);
                                        }
                                    },
                                            200L, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
                                    animation.startAnimation(mSettingsPopupListTexture, mOrientation);
                                    mAnimationTracker.addAnimation(animation, ANIM_POPUP);
                                }
                            }, 200L);
                    } else {
                        mSelectedElement = null;
                    }

                    // Sent whenever a popup row is clicked while the popup was closed, including
                    // rows that had too few values to open it.
                    dispatchViaHandler(
                            new Event(Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                            UpdateType.NONE));
                }
            } else {
                // Non-popup rows (toggles, links, categories) do their work in onClick and keep no
                // selection.
                mSelectedElement = null;
            }
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture texture, int i) {
            ((SettingsListElement) texture).onDown();
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture texture, int i) {
            ((SettingsListElement) texture).onUp();
        }
    };

    /**
     * Click handling for popup rows: highlight follows the pressed row, and a click writes the
     * value to the selected row and closes the popup.
     */
    ListTexture.OnItemClickListener mPopupListener =
            new ListTexture.OnItemClickListener() {
        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {

        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture texture, int i) {
            // Exactly one row, the tapped index, stays highlighted.
            for (int j = 0; j < mSettingsPopupListAdapter.size(); j++) {
                ((PopupListItem) mSettingsPopupListAdapter.get(j)).setSelected(i == j);
            }

            // The cast assumes the selection is a popup row. The main listener sets the selection
            // only for popup rows before showing the popup, and the null check below covers a
            // cleared selection.
            SettingsListPopupElement se = (SettingsListPopupElement) mSelectedElement;
            mSettingsPopupListTexture.setVisibility(false);

            if (se != null) {
                PopupListItem popupListItem = ((PopupListItem) texture);
                // The value is the key that onItemClick stored with setValueAndText from the row's
                // value map.
                se.setListValue(popupListItem.getValue());
            }

            mSelectedElement = null;
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture texture, int i) {
            // Press feedback: the pressed row is highlighted and every other row is cleared.
            for (int j = 0; j < mSettingsPopupListAdapter.size(); j++) {
                ((PopupListItem) mSettingsPopupListAdapter.get(j)).setSelected(i == j);
            }
        }

        // Release clears the highlight. On a click, onItemClick then highlights the chosen row
        // again.
        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture texture, int i) {
            ((PopupListItem) texture).setSelected(false);
        }
    };

    /**
     * On a storage setting change, any open popup closes, since its values may be stale. Then only
     * the STORAGE row is reinitialised.
     */
    ISettingChangeListener mSettingChangeListener = new ISettingChangeListener() {
        @Override
        public void onChange(ISetting setting) {
            // The selection is cleared along with the popup, so later touches do not act on a row
            // whose values changed.
            if (mSettingsPopupListTexture.isVisible()) {
                mSettingsPopupListTexture.setVisibility(false);
                mSelectedElement = null;
            }

            mSettingListMap.get(SettingKey.STORAGE).
                    initializeSetting(true);
        }
    };

    /**
     *  Upon receiving MOD_STATE_CHANGE from notifier
     *  menu items need to be re-built from scratch to hide/show "modded camera" related
     *  entries as appropriate.
     */
    Notifier.Listener mNotifierListener = new Listener() {
        @Override
        public void onUpdate(TYPE event, Object data) {
            // Only MOD_STATE_CHANGE is handled. The rebuild is posted to mHandler so it runs on
            // the handler thread, not on the notifier's caller.
            if (TYPE.MOD_STATE_CHANGE == event) {
                if (Util.DEBUG) Log.d(TAG, "MOD_STATE_CHANGE");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMainListSettings();
                    }
                });
            }
        }
    };

    /**
     * Shows a system popup asking the user to turn on location, only when fine location permission
     * is granted but no location provider is enabled.
     */
    private void showSetLocationDialogIfNeed() {
        PermissionsManager pm = PermissionsManager.getInstance();

        // Without the permission nothing is shown. The dialog is about the system location switch,
        // not about permissions.
        if (pm.getPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!LocationManager.isLocationProviderEnabled()) {
                final ISetting setting =
                        CameraApp.getInstance().getSettings().getLocationSetting();

                AlertPopup.AlertPopupData popupData = new AlertPopup.AlertPopupData();
                popupData.title = R.string.dialog_geotag_title_3;
                popupData.message = R.string.dialog_geotag_message_3;
                popupData.setPositiveButton(R.string.dialog_menu_setting, new
                        OnClickListener() {
                    @Override
                    public void onClick(AlertPopup alertPopup) {
                            // Confirming turns the location setting on and opens the system
                            // location settings screen, with no result expected.
                            setting.setValueFromUI(true);
                            final Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ActivityLaunchRequestInfo info =
                                    new ActivityLaunchRequestInfo(intent, null,
                                            LAUNCH_REQUEST_CODE.NONE, 0);
                            mRenderer.startActivity(info);
                    }
                });
                // Declining shows a toast and cancels the dialog. The location setting is not
                // changed.
                popupData.setNegativeButton(R.string.dialog_not_now, new OnClickListener() {
                        @Override
                        public void onClick(AlertPopup popup) {
                            // Show a toast describing how to re-enable location.
                            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                                    R.string.toast_geotag_message_2);
                            // Dismiss the dialog.
                            mRenderer.dispatchEvent(new Event(Event.ACTION.DIALOG_CANCEL));
                        }
                });
                // The popup is sent through the Notifier, then SETTINGS_SHOW_DIALOG is posted so
                // the state machine knows a dialog is up.
                Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, popupData);
                dispatchViaHandler(new Event(Event.ACTION.SETTINGS_SHOW_DIALOG));
            }
        }
    }
}
