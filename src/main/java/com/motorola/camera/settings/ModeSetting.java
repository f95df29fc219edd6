/*
 * Defines the camera's capture-mode setting: a fixed set of integer mode ids, the subset the
 * current camera can use, and static helpers that sort modes into left, middle and right pages and
 * a photo family. The supported list is rebuilt by updateSetting, which the camera behavior calls
 * on initial setup and after every parameter read. It starts from a rear or front base list,
 * adjusts slow motion, removes unavailable live-streaming modes and, on the rear camera, keeps
 * only one of panorama or ultra wide. onPostModeChange then moves a selected mode that is no
 * longer supported to a fallback. getModeSwitchDirection uses the page helpers to choose the drag
 * direction between two modes.
 */
package com.motorola.camera.settings;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.support.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.MotoLiveStreamHelper;
import com.motorola.camera.R;
import com.motorola.camera.YouTubeLiveStreamHelper;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModeSetting extends Setting<Integer> {
    public static final int MODE_NULL = -1;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_VIDEO = 1;
    public static final int MODE_PANORAMA = 2;
    /**
     * Ids are not in numeric order here and are not contiguous; MODE_NULL and MODE_OTHER are never
     * put in the allowed or supported lists.
     */
    public static final int MODE_ULTRA_WIDE = 7;
    public static final int MODE_SLOW_MOTION = 3;
    public static final int MODE_PRO = 4;
    public static final int MODE_LIVE_STREAMING = 5;
    public static final int MODE_YOUTUBE_LIVE_STREAMING = 6;
    public static final int MODE_OTHER = 1000;

    /**
     * Every mode id this setting accepts, as an unmodifiable list; ModeSliderSetting reuses it as
     * its own allowed set.
     */
    protected static final List<Integer> sAllowedList;
    static {
        List<Integer> list = new ArrayList<>();
        list.add(MODE_NORMAL);
        list.add(MODE_VIDEO);
        list.add(MODE_PANORAMA);
        list.add(MODE_ULTRA_WIDE);
        list.add(MODE_SLOW_MOTION);
        list.add(MODE_PRO);
        list.add(MODE_LIVE_STREAMING);
        list.add(MODE_YOUTUBE_LIVE_STREAMING);
        sAllowedList = Collections.unmodifiableList(list);
    }

    /**
     * Both lists are replaced with new ArrayLists on every setupModeLists call, so removals from
     * an earlier update never carry over.
     */
    private List<Integer> mRearModeList;
    private List<Integer> mFrontModeList;

    public ModeSetting() {
        super(AppSettings.SETTING.MODE);

        // Must run before setSupportedValues below, because the lists are null until built; the
        // rear list serves as the supported set until the first camera read.
        setupModeLists();
        setAllowedValues(sAllowedList);
        setSupportedValues(mRearModeList);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                updateSetting();
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // The base read runs first, then the supported list is recomputed, because the
                // camera id or attached mod may have changed since the last read.
                super.performRead(params, cameraId);
                updateSetting();
            }
        });

        addValueToResourceEntry(MODE_NORMAL, R.string.setting_mode_normal);
        addValueToResourceEntry(MODE_VIDEO, R.string.setting_mode_video);
        addValueToResourceEntry(MODE_PANORAMA, R.string.setting_mode_panorama);
        addValueToResourceEntry(MODE_ULTRA_WIDE, R.string.setting_mode_ultra_wide);
        addValueToResourceEntry(MODE_SLOW_MOTION, R.string.setting_mode_slow_motion);
        addValueToResourceEntry(MODE_PRO, R.string.setting_mode_pro);
        addValueToResourceEntry(MODE_LIVE_STREAMING, R.string.setting_mode_live_streaming);
        addValueToResourceEntry(MODE_YOUTUBE_LIVE_STREAMING, R.string.setting_mode_youtube_live_streaming);

        addValueToIconEntry(MODE_NORMAL, 70);
        addValueToIconEntry(MODE_VIDEO, 70);
        addValueToIconEntry(MODE_PANORAMA, 70);
        addValueToIconEntry(MODE_ULTRA_WIDE, 60);
        addValueToIconEntry(MODE_SLOW_MOTION, 84);
        addValueToIconEntry(MODE_PRO, 70);
        addValueToIconEntry(MODE_LIVE_STREAMING, 62);
        addValueToIconEntry(MODE_YOUTUBE_LIVE_STREAMING, 66);

        addValueToSelectedIconEntry(MODE_NORMAL, 71);
        addValueToSelectedIconEntry(MODE_VIDEO, 71);
        addValueToSelectedIconEntry(MODE_PANORAMA, 71);
        addValueToSelectedIconEntry(MODE_ULTRA_WIDE, 61);
        addValueToSelectedIconEntry(MODE_SLOW_MOTION, 85);
        addValueToSelectedIconEntry(MODE_PRO, 71);
        addValueToSelectedIconEntry(MODE_LIVE_STREAMING, 63);
        addValueToSelectedIconEntry(MODE_YOUTUBE_LIVE_STREAMING, 67);
    }

    /**
     * The three checks run in sequence, each against the value left by the one before. MODE_VIDEO
     * and MODE_NORMAL are in both base lists and updateSetting never removes them, so each
     * fallback is itself supported. For example, an unsupported slow motion becomes video.
     */
    @Override
    public void onPostModeChange(int fromModeId, int toModeId, int cameraId) {
        // If slow motion mode is not supported, fall back to video mode
        if (MODE_SLOW_MOTION == getValue() && !getSupportedValues().contains(MODE_SLOW_MOTION)) {
            setValue(MODE_VIDEO);
        }
        // If pro mode is not supported, set it to normal mode
        if (MODE_PRO == getValue() && !getSupportedValues().contains(MODE_PRO)) {
            setValue(MODE_NORMAL);
        }
        // if ultra mode is not supported, set it to normal mode
        if (MODE_ULTRA_WIDE == getValue() && !getSupportedValues().contains(MODE_ULTRA_WIDE)) {
            setValue(MODE_NORMAL);
        }
    }

    @Override
    public Integer getDefaultValue() {
        return MODE_NORMAL;
    }

    public int getCurrentMode() {
        return getValue();
    }

    public boolean isCurrentMode(int modeId) {
        return getCurrentMode() == modeId;
    }

    /**
     * True for any id that is neither middle nor right: panorama, ultra wide, slow motion, both
     * live-streaming modes, and also MODE_NULL, MODE_OTHER or unknown ids.
     */
    public static boolean isLeftPageMode(int modeId) {
        return !isMiddlePageMode(modeId) && !isRightPageMode(modeId);
    }

    /**
     * Only normal and pro belong to the middle page.
     */
    public static boolean isMiddlePageMode(int modeId) {
        boolean rc = true;
        switch (modeId) {
            case ModeSetting.MODE_NORMAL:
            case ModeSetting.MODE_PRO:
                break;
            default:
                rc = false;
        }
        return rc;
    }

    /**
     * Reads the TOPBAR_PRO setting from the app-wide settings; a value of 2 gives pro, and any
     * other value gives normal. The cast requires that setting to hold an Integer.
     */
    public int getMiddleMode() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        int pageSetting = (Integer) settings.get(AppSettings.SETTING.TOPBAR_PRO).getValue();
        if (pageSetting == 2)
        {
            return MODE_PRO;
        }
        return MODE_NORMAL;
    }

    /**
     * Ultra wide is not in the photo family, although isLeftPageMode places it on the same page as
     * panorama.
     */
    public static boolean isPhotoFamilyMode(int modeId) {
        boolean rc = true;
        switch (modeId) {
        case ModeSetting.MODE_NORMAL:
        case ModeSetting.MODE_PANORAMA:
        case ModeSetting.MODE_PRO:
            break;
        default:
            rc = false;
            break;
        }
        return rc;
    }

    /**
     * Only video is a right-page mode. Slow motion counts as video in isVideoMode but falls on the
     * left page.
     */
    public static boolean isRightPageMode(int modeId) {
        boolean rc = true;
        switch (modeId) {
        case ModeSetting.MODE_VIDEO:
            break;
        default:
            rc = false;
            break;
        }
        return rc;
    }

    public boolean isPhotoMode() {
        return getValue() == MODE_NORMAL;
    }

    public boolean isVideoMode() {
        return MODE_VIDEO == getValue() || MODE_SLOW_MOTION == getValue();
    }

    public boolean isPanoramaMode() {
        return MODE_PANORAMA == getValue();
    }

    public boolean isUltraWideMode() {
        return MODE_ULTRA_WIDE == getValue();
    }

    public boolean isProMode() {
        return MODE_PRO == getValue();
    }

    /**
     * True when at least one activity resolves the intent. A null result is treated the same as an
     * empty one.
     */
    public static boolean isIntentSupported(final Intent intent, final int flags) {
        List<ResolveInfo> list = CameraApp.getInstance().getPackageManager().queryIntentActivities(intent, flags);
        return (list != null) && (!list.isEmpty());
    }

    /**
     * Pro is added only when the app feature is present. The front list never contains panorama or
     * ultra wide.
     */
    private void setupModeLists() {
        mRearModeList = new ArrayList<Integer>();
        mRearModeList.add(MODE_NORMAL);
        mRearModeList.add(MODE_VIDEO);
        mRearModeList.add(MODE_PANORAMA);
        mRearModeList.add(MODE_ULTRA_WIDE);
        mRearModeList.add(MODE_SLOW_MOTION);

        if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE)) {
            mRearModeList.add(MODE_PRO);
        }
        mRearModeList.add(MODE_LIVE_STREAMING);
        mRearModeList.add(MODE_YOUTUBE_LIVE_STREAMING);

        mFrontModeList = new ArrayList<Integer>();
        mFrontModeList.add(MODE_NORMAL);
        mFrontModeList.add(MODE_VIDEO);
        mFrontModeList.add(MODE_SLOW_MOTION);
        if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE)) {
            mFrontModeList.add(MODE_PRO);
        }

        mFrontModeList.add(MODE_LIVE_STREAMING);
        mFrontModeList.add(MODE_YOUTUBE_LIVE_STREAMING);
    }

    /**
     * The camera id setting decides whether the rear or front list is trimmed and published. The
     * lists are rebuilt first, so a mode removed for one camera can return after switching back.
     */
    public void updateSetting() {
        setupModeLists();
        if (!CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera()) {
            checkSlowMotion(mRearModeList);
            checkLiveStreaming(mRearModeList);
            // With a 360 mod attached, panorama is dropped and ultra wide kept; otherwise ultra
            // wide is dropped. The rear list therefore never offers both.
            if (ModSettings.is360()) {
                if (mRearModeList.contains(MODE_PANORAMA)) {
                    // indexOf is used so that the int-index overload of remove is called; passing
                    // the int constant directly would remove by position instead.
                    mRearModeList.remove(mRearModeList.indexOf(MODE_PANORAMA));
                }
            } else {
                if (mRearModeList.contains(MODE_ULTRA_WIDE)) {
                    mRearModeList.remove(mRearModeList.indexOf(MODE_ULTRA_WIDE));
                }
            }
            setSupportedValues(mRearModeList);
        } else {
            checkSlowMotion(mFrontModeList);
            checkLiveStreaming(mFrontModeList);
            setSupportedValues(mFrontModeList);
        }
    }

    // If SlowMotion is NOT available, and it's in our list, remove it
    // If slow motion IS available and missing from the list, append it
    private static void checkSlowMotion(@NonNull List<Integer> modeList) {
        // Slow motion counts as available when the slow-motion UI setting has at least one allowed
        // supported value. The mode is removed or appended so that its presence matches that
        // result.
        boolean slomoAvailable;
        AppSettings appSetting = CameraApp.getInstance().getSettings();
        List supportedVals = appSetting.getSlowMotionUiSetting().
                getAllowedSupportedValues();
        slomoAvailable = supportedVals.size() > 0;
        boolean currentlyEnabled = modeList.contains(MODE_SLOW_MOTION);

        if (currentlyEnabled && !slomoAvailable) {
            modeList.remove(modeList.indexOf(MODE_SLOW_MOTION));
        } else if (!currentlyEnabled && slomoAvailable){
            modeList.add(MODE_SLOW_MOTION);
        }
    }

    /**
     * Each live-streaming mode is removed only if it is present and its helper reports no support.
     * Lists without the mode are left alone.
     */
    private static void checkLiveStreaming(@NonNull List<Integer> modeList) {
        // Exclude MotoLive if not supported
        if (modeList.contains(ModeSetting.MODE_LIVE_STREAMING)) {
            if (!MotoLiveStreamHelper.isMotoLiveIntentSupported()) {
                modeList.remove(modeList.indexOf(ModeSetting.MODE_LIVE_STREAMING));
            }
        }
        // Exclude Youtube Live if not supported
        if (modeList.contains(ModeSetting.MODE_YOUTUBE_LIVE_STREAMING)) {
            if (!YouTubeLiveStreamHelper.isYouTubeLiveSupported()) {
                modeList.remove(modeList.indexOf(ModeSetting.MODE_YOUTUBE_LIVE_STREAMING));
            }
        }
    }

    /**
     * Same page gives DOWN. From video: any other page gives RIGHT. From normal: video gives LEFT
     * and a left-page mode gives RIGHT. From a left-page mode such as panorama: normal or video
     * gives LEFT.
     */
    public Event.DragDirection getModeSwitchDirection(int fromModeId, int toModeId) {
        Event.DragDirection rc;
        if (isRightPageMode(fromModeId)) {
            if (isRightPageMode(toModeId)) {
                rc = Event.DragDirection.DOWN;
            } else {
                rc = Event.DragDirection.RIGHT;
            }
        } else if (isMiddlePageMode(fromModeId)) {
            if (isMiddlePageMode(toModeId)) {
                rc = Event.DragDirection.DOWN;
            } else if (isRightPageMode(toModeId)) {
                rc = Event.DragDirection.LEFT;
            } else {
                rc = Event.DragDirection.RIGHT;
            }
        } else  {
            if (isLeftPageMode(toModeId)) {
                rc = Event.DragDirection.DOWN;
            } else {
                rc = Event.DragDirection.LEFT;
            }
        }
        return rc;
    }
}
