/*
 * Gathers the app's core camera setting objects into one group keyed by the SETTING enum. Each
 * group-wide operation runs first on those core settings, through the SettingsGroup superclass,
 * and then on a separate ModSettings group. A key lookup checks the core map and falls back to the
 * mod group; checking, pulling, reading, setup, writing, post-mode-change and cache clearing
 * likewise go core before mod. The constructor fills the inherited mSettings map and then upgrades
 * stored SharedPreferences by deleting keys older preference versions used, before stamping the
 * current version. Typed getters and public final fields hand out the individual setting objects
 * directly.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Top-level group for Camera app settings.
 */
public class AppSettings extends SettingsGroup {
    /**
     * Simple class name, "AppSettings", used as the log tag in this class and returned by getTag.
     */
    private static final String TAG = AppSettings.class.getSimpleName();
    /**
     * Identifies each setting across both the core map and the mod group. Declaring a constant
     * registers nothing: get only finds keys that the constructor puts into mSettings or that
     * ModSettings serves.
     */
    public enum SETTING {
        /**
         * Declaration order matters because getSetting(int) resolves by ordinal.
         * ACTIONS_QD_TUTORIAL, declared first, is code 0, and inserting or reordering constants
         * shifts the code of every constant after the change.
         */
        ACTIONS_QD_TUTORIAL,
        AF_SETTING,
        ALTM,
        ALTM_STRENGTH,
        ALWAYS_AWARE,
        ALWAYS_AWARE_SUPPORTED,
        ANTIBANDING,
        ASSISTIVE_GRID,
        AUDIO_PERMISSION_FIRST_REQUEST,
        AUTO_EXPOSURE_LOCK,
        AUTO_WHITE_BALANCE_LOCK,
        AWB_SETTING,
        BACKGROUND_PROCESSING,
        BRIGHTNESS_ALLOWED,
        BURST_STATUS,
        CAMERA_FACING,
        CAMERA_ID,
        CAMERA_STOP_COUNT,
        CAPTURE_ACTION,
        CAPTURE_INTENT,
        COLOR_EFFECT,
        COMPOSITION_GUIDE,
        DBG_LOG_AEC,
        DBG_LOG_AF,
        DBG_LOG_AWB,
        DC_OFFSET_AUTO,
        DC_OFFSET_MANUAL,
        DTFE_ROI_LOCK,
        EXITED_APP_COUNT,
        EXPOSURE_COMPENSATION,
        EXPOSURE_TIME,
        EXPOSURE_WEIGHT,
        FACE_BEAUTY,
        FACE_BEAUTY_LEVEL,
        FACE_DETECT,
        FIRST_TIME_PANORAMA_USE,
        FIRST_TIME_SET_PURE_RAW,
        FIRST_TIME_USE,
        FIRST_TIME_USE_TUTORIAL,
        FIRST_TIME_USE_ANYWHERE,
        FIRST_TIME_USE_EXITED_SUB_MODE,
        FIRST_TIME_USE_PRO_MODE,
        FIRST_TIME_USE_PINCH_ZOOM,
        FIRST_TIME_OPTION_PERMISSION,
        FIRST_TIME_SUB_MODE,
        FIRST_TIME_EXIT_SUB_MODE,
        FIRST_TIME_EXIT_APP_AFTER_SUB_MODE,
        FIRST_CAPTURE,
        FIRST_LAUNCH_GALLERY,
        FIRST_USE_SETTINGS_LIST,
        FLASH,
        FLASH_HW,
        FLASH_SW,
        FOCUS,
        FOCUS_AREAS,
        FOLIO,
        FRONT_MIRROR,
        GEO_LOCATION,
        GEO_LOCATION_EULA,
        GOOGLE_LENS,
        HASSELBLAD,
        HDR,
        HDR_FRAMES,
        HORIZ_VIEW_ANGLE,
        INSTANT_ON,
        INTERRUPTION_FILTER,
        ISO,
        JUST_SHOOT_AUDIO,
        JUST_SHOOT_REPLACE,
        JUST_SHOOT_VIDEO,
        LENS_SHADING,
        LOCATION_PERMSION_FIRST_REQUEST,
        LUMA_ADAPTATION,
        LUX,
        MANUAL_FOCUS,
        MAX_FACE_DETECTION,
        MAX_STILL_FPS,
        MCE,
        MEMORY_STATS,
        METERING_AREAS,
        MODE,
        MODE_MENU,
        MODE_SLIDER,
        MOD_CAP_CAMERA_KEY,
        MOD_CAP_EXT_ZOOM_CTRL,
        MOD_CAP_FOCUS_KEY,
        MOD_CAP_MAX_OPTICAL_ZOOM,
        MOD_CAP_MAX_ZOOM,
        MOD_CAP_PWR_KEY,
        MOD_CAP_ZOOM_IN_KEY,
        MOD_CAP_ZOOM_OUT_KEY,
        MOD_CURRENT_ZOOM,
        MOD_FILE_FORMAT,
        MOD_MODEL_NAME,
        MOD_MOD_CAMERA,
        MOD_RAW_BUFFER_SIZE,
        MOD_RAW_SUPPORT,
        MOD_USE_DIGITAL_ZOOM,
        MOD_VERSION,
        MOD_ZOOM_1X,
        MORPHO_DENOISE,
        MOT_3A,
        MOT_AF_PRESNAP_MODE,
        MOT_ENV_MODE,
        MOT_IHDR,
        MOT_SW_FLASH,
        MULTI_SHOT_RATE,
        NIGHT_MODE_THRESHOLD,
        NOTIFICATION_POLICY,
        PICTURE_SIZE,
        POST_CAPTURE_REVIEW,
        PREVIEW_FORMAT,
        PREVIEW_FPS_RANGE,
        PREVIEW_HIST,
        PREVIEW_SIZE,
        QC_CDS,
        QC_TINTLESS,
        QC_TNR,
        QC_VIDEO_TNR,
        QC_ZSL,
        QUICK_DRAW,
        QUICK_DRAW_DIALOG,
        QUICK_DRAW_IMPL,
        RECORDING_HINT,
        REC_MULTI_SHOT_MODE,
        RESTART_RETY_COUNT,
        RINGER_MODE,
        ROTATION,
        SCENE_MODE,
        SETTING_LIST,
        SHOW_ALL_PICTURE_SIZES,
        SHUTTER_TONE,
        SLOW_MOTION_UI_SIZE,
        STORAGE,
        SURFACE_SIZE,
        TEMPORAL_NOISE,
        THUMBNAIL_SIZE,
        TIMER,
        TAP_ANYWHERE,
        TOOLTIP,
        TOPBAR_PRO,
        TOUCH_TO_FOCUS,
        ULTRA_WIDE_FACING,
        VERT_VIEW_ANGLE,
        VFW_CONFIG,
        VIEWFINDER,
        VIDEO_FLIP,
        VIDEO_HFR,
        VIDEO_HSR,
        VIDEO_PROFILE,
        VIDEO_SIZE,
        VIDEO_SIZE_UI,
        VIDEO_SNAPSHOT,
        VIDEO_STABILIZATION,
        VIDEO_UHD_DIALOG,
        VISIONFW,
        WHITE_BALANCE,
        WNR,
        ZOOM,
        ZSL_MARKER;

        /**
         * Ordinal-to-constant index, filled once in the static block below. In Java an enum's
         * static fields are initialised after its constants, so values() is already complete when
         * the block runs.
         */
        private static final Map<Integer,SETTING> mLookup
            = new HashMap<Integer,SETTING>();
        /**
         * Name-to-constant index keyed by toString(). This enum does not override toString, so the
         * key is the declared constant name.
         */
        private static final Map<String,SETTING> mStringLookup
            = new HashMap<String,SETTING>();
        static {
            // values() yields every constant in declaration order. Ordinals and names are both
            // unique, so each constant gets exactly one entry in each map and nothing is
            // overwritten.
            for (SETTING s : SETTING.values()) {
                mLookup.put(s.ordinal(), s);
                mStringLookup.put(s.toString(), s);
            }
        }
        /**
         * Returns the constant whose ordinal equals keyCode. Any code outside 0 to values().length
         * - 1, for example -1, finds no entry and yields null.
         */
        public static SETTING getSetting(final int keyCode) {
            return mLookup.get(keyCode);
        }
        /**
         * Exact, case-sensitive match on the constant name: getSetting("ZOOM") returns ZOOM, while
         * "zoom" or an unknown string returns null. A null argument also returns null, because the
         * map never stores a null key.
         */
        public static SETTING getSetting(final String keyString) {
            return mStringLookup.get(keyString);
        }
    }
    /**
     * SharedPreferences key holding the int version that validatePrefsVersion compares with
     * CURRENT_PREFS_VERSION.
     */
    public static final String KEY_PREFS_VERSION =
            "com.motorola.camera.settings.version";
    /**
     * Number stamped after the preference upgrade; a stored value equal to it skips all cleanup. A
     * cleanup block in validatePrefsVersion reaches an install only if the block's threshold is
     * greater than that install's stored number.
     */
    public static final int CURRENT_PREFS_VERSION = 8;
    /**
     * Secondary group for keys the core map does not hold. get falls back to it, getSettingKeys
     * subtracts its keys, and each group-wide method here calls it after the core settings. It is
     * built during field initialisation, before the constructor body runs.
     */
    private final ModSettings mModSettings = new ModSettings();

    //===================================
    //  Core settings
    //===================================
    public final CameraIdSetting                mCameraIdSetting
        = new CameraIdSetting();
    /**
     * Like every setting field below, public and final, so callers can reach the object through
     * the field, its getter, or get(key) once the constructor has registered it.
     */
    public final CameraStopCountSetting         mCameraStopCountSetting
        = new CameraStopCountSetting();
    public final CaptureIntentSetting           mCaptureIntentSetting
        = new CaptureIntentSetting();
    public final CompositionGuideSetting        mCompositionGuideSetting
        = new CompositionGuideSetting();
    public final DcOffsetAutoSetting            mDcOffsetAutoSetting
        = new DcOffsetAutoSetting();
    public final DcOffsetManualSetting          mDcOffsetManualSetting
        = new DcOffsetManualSetting();
    public final ExitedAppCountSetting          mExitedAppCountSetting
        = new ExitedAppCountSetting();
    /**
     * Only the video cached value of this setting is dropped by onClearCachedSettings; its other
     * state is left alone.
     */
    public final FlashSetting                   mFlashSetting
        = new FlashSetting();
    public final FocusModeSetting               mFocusModeSetting
        = new FocusModeSetting();
    public final FolioSetting                   mFolioSetting
        = new FolioSetting();
    public final LocationSetting                mLocationSetting
        = new LocationSetting();
    public final LocationEulaSetting            mLocationEulaSetting
        = new LocationEulaSetting();
    public final LumaAdaptationSetting          mLumaAdaptationSetting
        = new LumaAdaptationSetting();
    /**
     * Its cached value is cleared by onClearCachedSettings.
     */
    public final HdrSetting                     mHdrSetting
        = new HdrSetting();
    public final ShutterToneSetting             mShutterToneSetting
        = new ShutterToneSetting();
    public final AssistiveGridSetting           mAssistiveGridSetting
        = new AssistiveGridSetting();
    public final TapAnywhereSetting             mTapAnywhereSetting
        = new TapAnywhereSetting();
    public final SlowMotionUiSetting            mSlowMotionUiSetting
        = new SlowMotionUiSetting();
    public final StorageSetting                 mStorageSetting
        = new StorageSetting();
    public final TemporalNoiseSetting           mTemporalNoiseSetting
        = new TemporalNoiseSetting();
    public final ZoomSetting                    mZoomSetting
        = new ZoomSetting();
    public final RotationSetting                mRotationSetting
        = new RotationSetting();
    public final VideoProfileSetting            mVideoProfileSetting
        = new VideoProfileSetting();
    /**
     * validatePrefsVersion deletes four older PictureSizeSetting keys for installs with no
     * recorded preference version.
     */
    public final PictureSizeSetting             mPictureSizeSetting
        = new PictureSizeSetting();
    /**
     * Older PreviewSizeSetting keys are removed both when the stored version is below 0 and when
     * it is below 3, so an install at version 1 or 2 still loses them.
     */
    public final PreviewSizeSetting             mPreviewSizeSetting
        = new PreviewSizeSetting();
    public final ThumbnailSizeSetting           mThumbnailSizeSetting
        = new ThumbnailSizeSetting();
    public final VideoSnapshotSetting           mVideoSnapshotSetting
        = new VideoSnapshotSetting();
    public final RecordingHintSetting           mRecordingHintSetting
        = new RecordingHintSetting();
    public final PreviewFpsRangeSetting         mPreviewFpsRangeSetting
        = new PreviewFpsRangeSetting();
    public final ZslMarkerSetting               mZslMarkerSetting
        = new ZslMarkerSetting();
    public final AutoWhiteBalanceLockSetting    mAutoWhiteBalanceLockSetting
        = new AutoWhiteBalanceLockSetting();
    public final AutoExposureLockSetting        mAutoExposureLockSetting
        = new AutoExposureLockSetting();
    public final Mot3ASetting                   mMot3ASetting
        = new Mot3ASetting();
    public final MotEnvModeSetting              mMotEnvModeSetting
        = new MotEnvModeSetting();

    // First-use flags
    public final FirstUseSettingsListSetting    mFirstUseSettingsListSetting
        = new FirstUseSettingsListSetting();
    /**
     * First-use flags are registered in mSettings like the other settings, so they take part in
     * group-wide reads, writes and checks.
     */
    public final FirstCaptureSetting            mFirstCaptureSetting
        = new FirstCaptureSetting();
    public final FirstLaunchGallerySetting      mFirstLaunchGallerySetting
        = new FirstLaunchGallerySetting();
    public final FirstTimeUseTutorialSetting    mFirstTimeUseTutorialSetting
        = new FirstTimeUseTutorialSetting();
    public final FirstTimeOptionPermissionSetting mFirstTimeOptionPermissionSetting
        = new FirstTimeOptionPermissionSetting();
    public final FirstTimeUseTapAnywhereSetting mFirstTimeUseTapAnywhereSetting
        = new FirstTimeUseTapAnywhereSetting();
    public final FirstTimeSetPureRawSetting     mFirstTimeSetPureRawSetting
        = new FirstTimeSetPureRawSetting();
    public final FirstTimeSubModeSetting        mFirstTimeSubModeSetting
        = new FirstTimeSubModeSetting();
    public final FirstTimeExitAppAfterSubModeSetting mFirstTimeExitAppAfterSubModeSetting
        = new FirstTimeExitAppAfterSubModeSetting();
    public final FirstTimeUseProModeSetting     mFirstTimeUseProModeSetting
        = new FirstTimeUseProModeSetting();
    public final FirstTimeUsePinchZoomSetting   mFirstTimeUsePinchZoomSetting
        = new FirstTimeUsePinchZoomSetting();

    public final InstantOnSetting               mInstantOnSetting
        = new InstantOnSetting();
    public final PreviewFormatSetting           mPreviewFormatSetting
        = new PreviewFormatSetting();
    public final HorizViewAngleSetting          mHorizViewAngleSetting
        = new HorizViewAngleSetting();
    public final VertViewAngleSetting           mVertViewAngleSetting
        = new VertViewAngleSetting();
    public final TouchToFocusSetting            mTouchToFocusSetting
        = new TouchToFocusSetting();
    public final MaxFaceDetectionSetting        mMaxFaceDetectionSetting
        = new MaxFaceDetectionSetting();
    public final FocusAreasSetting              mFocusAreasSetting
        = new FocusAreasSetting();
    public final MeteringAreasSetting           mMeteringAreasSetting
        = new MeteringAreasSetting();
    public final QuickDrawDialogSetting         mQuickDrawDialogSetting
        = new QuickDrawDialogSetting();
    public final QuickDrawSetting               mQuickDrawSetting
        = new QuickDrawSetting();
    public final QuickDrawImplSetting           mQuickDrawImplSetting
        = new QuickDrawImplSetting();
    public final VideoStabilizationSetting      mVideoStabilizationSetting
        = new VideoStabilizationSetting();
    public final WnrSetting                     mWnrSetting
        = new WnrSetting();
    public final PreviewHistSetting             mPreviewHistSetting
        = new PreviewHistSetting();
    public final MotAfPreSnapModeSetting        mMotAfPreSnapModeSetting
        = new MotAfPreSnapModeSetting();
    public final LogAecSetting                  mLogAecSetting
        = new LogAecSetting();
    public final LogAfSetting                   mLogAfSetting
        = new LogAfSetting();
    public final LogAwbSetting                  mLogAwbSetting
        = new LogAwbSetting();
    public final QcZslSetting                   mQcZslSetting
        = new QcZslSetting();
    public final RecMultiShotModeSetting        mRecMultiShotModeSetting
        = new RecMultiShotModeSetting();
    /**
     * Its cached value is cleared by onClearCachedSettings.
     */
    public final SceneModeSetting               mSceneModeSetting
        = new SceneModeSetting();
    public final SettingListSetting             mSettingListSetting
        = new SettingListSetting();
    public final MotIHdrSetting                 mMotIHdrSetting
        = new MotIHdrSetting();
    public final MorphoDenoiseSetting           mMorphoDenoiseSetting
        = new MorphoDenoiseSetting();
    public final QcTintlessSetting              mQcTintlessSetting
        = new QcTintlessSetting();
    public final ExposureCompSetting            mExposureCompSetting
        = new ExposureCompSetting();
    public final WhiteBalanceSetting            mWhiteBalanceSetting
        = new WhiteBalanceSetting();
    public final AltmSetting                    mAltmSetting
        = new AltmSetting();
    public final AltmStrengthSetting            mAltmStrengthSetting
        = new AltmStrengthSetting();
    public final VideoFlipSetting               mVideoFlipSetting
        = new VideoFlipSetting();
    public final VideoHfrSetting                mVideoHfrSetting
        = new VideoHfrSetting();
    public final VideoHsrSetting                mVideoHsrSetting
        = new VideoHsrSetting();
    public final VideoSizeSetting               mVideoSizeSetting
        = new VideoSizeSetting();
    public final VideoSizeUiSetting             mVideoSizeUiSetting
        = new VideoSizeUiSetting();
    public final VideoUhdDialogSetting          mVideoUhdDialogSetting
        = new VideoUhdDialogSetting();
    public final VisionFwSetting                mVisionFwSetting
        = new VisionFwSetting();
    public final BurstStatusSetting             mBurstStatusSetting
        = new BurstStatusSetting();
    public final BackgroundProcessingSetting    mBgProcessSetting
        = new BackgroundProcessingSetting();
    public final MultiShotRateSetting           mMultiShotRateSetting
        = new MultiShotRateSetting();
    /**
     * The field name differs from its getter, getAlwaysAwareSupported. Stored keys ending in
     * AlwaysAwareSupported.0 and .1 are deleted for installs whose version is below 7.
     */
    public final AlwaysAwareSupported           mAwareSupported
        = new AlwaysAwareSupported();
    public final AlwaysAwareSetting             mAlwaysAwareSetting
        = new AlwaysAwareSetting();
    public final ExposureWeightSetting          mExposureWeightSetting
        = new ExposureWeightSetting();
    public final MceSetting                     mMceSetting
        = new MceSetting();
    public final JustShootReplaceSetting        mJSReplaceSetting
        = new JustShootReplaceSetting();
    public final JustShootVideoSetting          mJSVideoSetting
        = new JustShootVideoSetting();
    public final JustShootAudioSetting          mJSAudioSetting
        = new JustShootAudioSetting();
    public final AwbSetting                     mAwbSetting
        = new AwbSetting();
    public final AfSetting                      mAfSetting
        = new AfSetting();
    public final LensShading                    mLensShading
        = new LensShading();
    public final ActionsQdTutorialSetting       mActionsQdTutorialSetting
        = new ActionsQdTutorialSetting();
    /**
     * Its cached value is cleared by onClearCachedSettings.
     */
    public final TimerSetting                   mTimerSetting
        = new TimerSetting();
    public final RingerModeSetting              mRingerModeSetting
        = new RingerModeSetting();
    public final FlashHwSetting                 mFlashHwSetting
        = new FlashHwSetting();
    public final FlashSwSetting                 mFlashSwSetting
        = new FlashSwSetting();
    public final VfwConfigSetting               mVfwConfigSetting
        = new VfwConfigSetting();
    public final HdrFramesSetting               mHdrFramesSetting
        = new HdrFramesSetting();
    public final QCCDSModeSetting               mQCCDSModeSetting
        = new QCCDSModeSetting();
    public final MotSwFlashSetting              mMotSwFlashSetting
        = new MotSwFlashSetting();
    public final MemoryStatsSetting             mMemoryStatsSetting
        = new MemoryStatsSetting();
    public final QcTnrSetting                   mQcTnrSetting
        = new QcTnrSetting();
    public final QcVideoTnrSetting              mQcVideoTnrSetting
        = new QcVideoTnrSetting();
    public final SurfaceSizeSetting             mSurfaceSizeSetting
        = new SurfaceSizeSetting();
    public final BrightnessAllowedSetting       mBrightnessAllowedSetting
        = new BrightnessAllowedSetting();
    /**
     * The preference stored under this class's canonical name is deleted for versions below 5.
     * Renaming or moving the class therefore changes which key that step removes.
     */
    public final FaceBeautySetting              mFaceBeautySetting
        = new FaceBeautySetting();
    public final FaceBeautyLevelSetting         mFaceBeautyLevelSetting
        = new FaceBeautyLevelSetting();
    public final FaceDetectSetting              mFaceDetectSetting
        = new FaceDetectSetting();
    public final IsoSetting                     mIsoSetting
        = new IsoSetting();
    public final RoiLockSetting                 mRoiLockSetting
        = new RoiLockSetting();
    public final LuxValueSetting                mLuxValueSetting
        = new LuxValueSetting();
    /**
     * The preference stored under this class's canonical name is deleted for versions below 4, so
     * the key follows the class name.
     */
    public final FrontMirrorSetting             mFrontMirrorSetting
        = new FrontMirrorSetting();
    public final FirstTimePanoramaUseSetting    mFirstTimePanoramaUseSetting
        = new FirstTimePanoramaUseSetting();
    public final MaxStillFpsSetting             mMaxStillFpsSetting
        = new MaxStillFpsSetting();
    /**
     * Set back to 0 whenever onClearCachedSettings runs.
     */
    public final ModeSetting                    mModeSetting
        = new ModeSetting();
    public final TopbarPromodeSetting           mTopbarPromodeSetting
        = new TopbarPromodeSetting();
    public final ModeMenuSetting                mModeMenuSetting
        = new ModeMenuSetting();
    public final ModeSliderSetting              mModeSliderSetting
        = new ModeSliderSetting();
    public final QcManualFocusSetting           mQcManualFocusSetting
        = new QcManualFocusSetting();
    public final QcExposureTimeSetting          mQcExposureTimeSetting
        = new QcExposureTimeSetting();
    public final ShowAllPictureSizesSetting     mShowAllPictureSizesSetting
        = new ShowAllPictureSizesSetting();
    public final AntibandingSetting             mAntibandingSetting
        = new AntibandingSetting();
    public final NightModeThresholdSetting      mNightModeThresholdSetting
        = new NightModeThresholdSetting();
    public final AudioPermissionFirstRequestSetting mAudioPermissionFirstRequestSetting
        = new AudioPermissionFirstRequestSetting();
    public final LocationPermissionFirstRequestSetting mLocationPermissionFirstRequestSetting
        = new LocationPermissionFirstRequestSetting();
    public final PostCaptureReviewSetting       mPostCaptureReviewSetting
        = new PostCaptureReviewSetting();
    public final RestartRetryCountSetting       mRestartRetryCountSetting
        = new RestartRetryCountSetting();
    public final HasselbladSetting              mHasselbladSetting
        = new HasselbladSetting();
    public final ColorEffectSetting             mColorEffectSetting
        = new ColorEffectSetting();
    public final ViewfinderSetting              mViewfinderSetting
        = new ViewfinderSetting();
    public final TooltipSetting                 mTooltipSetting
        = new TooltipSetting();
    /**
     * Its cached value is cleared by onClearCachedSettings.
     */
    public final UltraWideFacingSetting         mUltraWideFacingSetting
        = new UltraWideFacingSetting();
    public final GoogleLensSetting              mGoogleLensSetting
        = new GoogleLensSetting();
    public final InterruptionFilterSetting      mInterruptionFilterSetting
        = new InterruptionFilterSetting();
    public final NotificationPolicySetting      mNotificationPolicySetting
            = new NotificationPolicySetting();

    /**
     * By the time this body runs, field initialisers have built every setting object and
     * mModSettings, so each put registers a non-null instance. Only the keys put here are found in
     * the core map; any other SETTING constant resolves, if at all, through ModSettings.
     */
    public AppSettings() {
        // Put order does not affect lookup. setupForMode, however, walks mSettings.values(), so
        // the order in which its callbacks reach settings is whatever order the inherited map
        // yields.
        mSettings.put(SETTING.ALTM, mAltmSetting);
        mSettings.put(SETTING.ALTM_STRENGTH, mAltmStrengthSetting);
        mSettings.put(SETTING.AUDIO_PERMISSION_FIRST_REQUEST, mAudioPermissionFirstRequestSetting);
        mSettings.put(SETTING.LOCATION_PERMSION_FIRST_REQUEST, mLocationPermissionFirstRequestSetting);
        mSettings.put(SETTING.ASSISTIVE_GRID, mAssistiveGridSetting);
        mSettings.put(SETTING.CAMERA_ID, mCameraIdSetting);
        mSettings.put(SETTING.CAMERA_STOP_COUNT, mCameraStopCountSetting);
        mSettings.put(SETTING.CAPTURE_INTENT, mCaptureIntentSetting);
        mSettings.put(SETTING.DC_OFFSET_AUTO, mDcOffsetAutoSetting);
        mSettings.put(SETTING.DC_OFFSET_MANUAL, mDcOffsetManualSetting);
        mSettings.put(SETTING.EXITED_APP_COUNT, mExitedAppCountSetting);
        mSettings.put(SETTING.FLASH_HW, mFlashHwSetting);
        mSettings.put(SETTING.FLASH_SW, mFlashSwSetting);
        mSettings.put(SETTING.FLASH, mFlashSetting);
        mSettings.put(SETTING.FOCUS, mFocusModeSetting);
        mSettings.put(SETTING.FOLIO, mFolioSetting);
        mSettings.put(SETTING.GEO_LOCATION, mLocationSetting);
        mSettings.put(SETTING.GEO_LOCATION_EULA, mLocationEulaSetting);
        mSettings.put(SETTING.GOOGLE_LENS, mGoogleLensSetting);
        mSettings.put(SETTING.LUMA_ADAPTATION, mLumaAdaptationSetting);
        mSettings.put(SETTING.MORPHO_DENOISE, mMorphoDenoiseSetting);
        mSettings.put(SETTING.MCE, mMceSetting);
        mSettings.put(SETTING.SHUTTER_TONE, mShutterToneSetting);
        mSettings.put(SETTING.SLOW_MOTION_UI_SIZE, mSlowMotionUiSetting);
        mSettings.put(SETTING.STORAGE, mStorageSetting);
        mSettings.put(SETTING.TAP_ANYWHERE, mTapAnywhereSetting);
        mSettings.put(SETTING.TEMPORAL_NOISE, mTemporalNoiseSetting);
        mSettings.put(SETTING.ZOOM, mZoomSetting);
        mSettings.put(SETTING.ROTATION, mRotationSetting);
        mSettings.put(SETTING.VIDEO_FLIP, mVideoFlipSetting);
        mSettings.put(SETTING.VIDEO_HFR, mVideoHfrSetting);
        mSettings.put(SETTING.VIDEO_HSR, mVideoHsrSetting);
        mSettings.put(SETTING.VIDEO_PROFILE, mVideoProfileSetting);
        mSettings.put(SETTING.VIDEO_SIZE, mVideoSizeSetting);
        mSettings.put(SETTING.VIDEO_SIZE_UI, mVideoSizeUiSetting);
        mSettings.put(SETTING.VIDEO_SNAPSHOT, mVideoSnapshotSetting);
        mSettings.put(SETTING.VIDEO_UHD_DIALOG, mVideoUhdDialogSetting);
        mSettings.put(SETTING.PICTURE_SIZE, mPictureSizeSetting);
        mSettings.put(SETTING.THUMBNAIL_SIZE, mThumbnailSizeSetting);
        mSettings.put(SETTING.PREVIEW_SIZE, mPreviewSizeSetting);
        mSettings.put(SETTING.RECORDING_HINT, mRecordingHintSetting);
        mSettings.put(SETTING.PREVIEW_FPS_RANGE, mPreviewFpsRangeSetting);
        mSettings.put(SETTING.ZSL_MARKER, mZslMarkerSetting);
        mSettings.put(SETTING.AUTO_WHITE_BALANCE_LOCK, mAutoWhiteBalanceLockSetting);
        mSettings.put(SETTING.AUTO_EXPOSURE_LOCK, mAutoExposureLockSetting);
        mSettings.put(SETTING.MOT_ENV_MODE, mMotEnvModeSetting);
        mSettings.put(SETTING.FIRST_TIME_USE_TUTORIAL, mFirstTimeUseTutorialSetting);
        mSettings.put(SETTING.FIRST_TIME_USE_ANYWHERE, mFirstTimeUseTapAnywhereSetting);
        mSettings.put(SETTING.FIRST_TIME_USE_PRO_MODE, mFirstTimeUseProModeSetting);
        mSettings.put(SETTING.FIRST_TIME_USE_PINCH_ZOOM, mFirstTimeUsePinchZoomSetting);
        mSettings.put(SETTING.FIRST_TIME_SET_PURE_RAW, mFirstTimeSetPureRawSetting);
        mSettings.put(SETTING.FIRST_USE_SETTINGS_LIST, mFirstUseSettingsListSetting);
        mSettings.put(SETTING.FIRST_CAPTURE, mFirstCaptureSetting);
        mSettings.put(SETTING.FIRST_LAUNCH_GALLERY, mFirstLaunchGallerySetting);
        mSettings.put(SETTING.FIRST_TIME_OPTION_PERMISSION, mFirstTimeOptionPermissionSetting);
        mSettings.put(SETTING.FIRST_TIME_SUB_MODE, mFirstTimeSubModeSetting);
        mSettings.put(SETTING.FIRST_TIME_EXIT_APP_AFTER_SUB_MODE, mFirstTimeExitAppAfterSubModeSetting);
        mSettings.put(SETTING.ALWAYS_AWARE_SUPPORTED, mAwareSupported);
        mSettings.put(SETTING.ALWAYS_AWARE, mAlwaysAwareSetting);
        mSettings.put(SETTING.INSTANT_ON, mInstantOnSetting);
        mSettings.put(SETTING.PREVIEW_FORMAT, mPreviewFormatSetting);
        mSettings.put(SETTING.HORIZ_VIEW_ANGLE, mHorizViewAngleSetting);
        mSettings.put(SETTING.VERT_VIEW_ANGLE, mVertViewAngleSetting);
        mSettings.put(SETTING.MOT_3A, mMot3ASetting);
        mSettings.put(SETTING.TOUCH_TO_FOCUS, mTouchToFocusSetting);
        mSettings.put(SETTING.MAX_FACE_DETECTION, mMaxFaceDetectionSetting);
        mSettings.put(SETTING.FOCUS_AREAS, mFocusAreasSetting);
        mSettings.put(SETTING.METERING_AREAS, mMeteringAreasSetting);
        mSettings.put(SETTING.QUICK_DRAW_DIALOG, mQuickDrawDialogSetting);
        mSettings.put(SETTING.QUICK_DRAW, mQuickDrawSetting);
        mSettings.put(SETTING.QUICK_DRAW_IMPL, mQuickDrawImplSetting);
        mSettings.put(SETTING.VIDEO_STABILIZATION, mVideoStabilizationSetting);
        mSettings.put(SETTING.WNR, mWnrSetting);
        mSettings.put(SETTING.PREVIEW_HIST, mPreviewHistSetting);
        mSettings.put(SETTING.MOT_AF_PRESNAP_MODE, mMotAfPreSnapModeSetting);
        mSettings.put(SETTING.DBG_LOG_AEC, mLogAecSetting);
        mSettings.put(SETTING.DBG_LOG_AF, mLogAfSetting);
        mSettings.put(SETTING.DBG_LOG_AWB, mLogAwbSetting);
        mSettings.put(SETTING.QC_ZSL, mQcZslSetting);
        mSettings.put(SETTING.REC_MULTI_SHOT_MODE, mRecMultiShotModeSetting);
        mSettings.put(SETTING.SCENE_MODE, mSceneModeSetting);
        mSettings.put(SETTING.MOT_IHDR, mMotIHdrSetting);
        mSettings.put(SETTING.QC_TINTLESS, mQcTintlessSetting);
        mSettings.put(SETTING.VISIONFW, mVisionFwSetting);
        mSettings.put(SETTING.BURST_STATUS, mBurstStatusSetting);
        mSettings.put(SETTING.BACKGROUND_PROCESSING, mBgProcessSetting);
        mSettings.put(SETTING.MULTI_SHOT_RATE, mMultiShotRateSetting);
        mSettings.put(SETTING.EXPOSURE_WEIGHT, mExposureWeightSetting);
        mSettings.put(SETTING.JUST_SHOOT_REPLACE, mJSReplaceSetting);
        mSettings.put(SETTING.JUST_SHOOT_VIDEO, mJSVideoSetting);
        mSettings.put(SETTING.JUST_SHOOT_AUDIO, mJSAudioSetting);
        mSettings.put(SETTING.QC_TNR, mQcTnrSetting);
        mSettings.put(SETTING.QC_VIDEO_TNR, mQcVideoTnrSetting);
        mSettings.put(SETTING.COMPOSITION_GUIDE, mCompositionGuideSetting);
        mSettings.put(SETTING.LUX, mLuxValueSetting);
        mSettings.put(SETTING.FRONT_MIRROR, mFrontMirrorSetting);
        mSettings.put(SETTING.FIRST_TIME_PANORAMA_USE, mFirstTimePanoramaUseSetting);
        mSettings.put(SETTING.ISO, mIsoSetting);
        mSettings.put(SETTING.WHITE_BALANCE, mWhiteBalanceSetting);
        mSettings.put(SETTING.EXPOSURE_COMPENSATION, mExposureCompSetting);
        mSettings.put(SETTING.ACTIONS_QD_TUTORIAL, mActionsQdTutorialSetting);
        mSettings.put(SETTING.FACE_BEAUTY, mFaceBeautySetting);
        mSettings.put(SETTING.RESTART_RETY_COUNT, mRestartRetryCountSetting);
        mSettings.put(SETTING.HDR, mHdrSetting);
        mSettings.put(SETTING.AWB_SETTING, mAwbSetting);
        mSettings.put(SETTING.AF_SETTING, mAfSetting);
        mSettings.put(SETTING.LENS_SHADING, mLensShading);
        mSettings.put(SETTING.TIMER, mTimerSetting);
        mSettings.put(SETTING.RINGER_MODE, mRingerModeSetting);
        mSettings.put(SETTING.VFW_CONFIG, mVfwConfigSetting);
        mSettings.put(SETTING.HDR_FRAMES, mHdrFramesSetting);
        mSettings.put(SETTING.QC_CDS, mQCCDSModeSetting);
        mSettings.put(SETTING.MOT_SW_FLASH, mMotSwFlashSetting);
        mSettings.put(SETTING.MEMORY_STATS, mMemoryStatsSetting);
        // put under an existing key replaces the earlier entry. QC_TNR and QC_VIDEO_TNR were
        // already registered above with these same objects, so the map still holds one entry for
        // each.
        mSettings.put(SETTING.QC_TNR, mQcTnrSetting);
        mSettings.put(SETTING.QC_VIDEO_TNR, mQcVideoTnrSetting);
        mSettings.put(SETTING.SURFACE_SIZE, mSurfaceSizeSetting);
        mSettings.put(SETTING.BRIGHTNESS_ALLOWED, mBrightnessAllowedSetting);
        mSettings.put(SETTING.FACE_BEAUTY_LEVEL, mFaceBeautyLevelSetting);
        mSettings.put(SETTING.FACE_DETECT, mFaceDetectSetting);
        mSettings.put(SETTING.DTFE_ROI_LOCK, mRoiLockSetting);
        mSettings.put(SETTING.MODE, mModeSetting);
        mSettings.put(SETTING.MODE_MENU, mModeMenuSetting);
        mSettings.put(SETTING.MODE_SLIDER, mModeSliderSetting);
        mSettings.put(SETTING.TOPBAR_PRO, mTopbarPromodeSetting);
        mSettings.put(SETTING.MANUAL_FOCUS, mQcManualFocusSetting);
        mSettings.put(SETTING.EXPOSURE_TIME, mQcExposureTimeSetting);
        mSettings.put(SETTING.MAX_STILL_FPS, mMaxStillFpsSetting);
        mSettings.put(SETTING.SHOW_ALL_PICTURE_SIZES, mShowAllPictureSizesSetting);
        mSettings.put(SETTING.ANTIBANDING, mAntibandingSetting);
        mSettings.put(SETTING.NIGHT_MODE_THRESHOLD, mNightModeThresholdSetting);
        mSettings.put(SETTING.POST_CAPTURE_REVIEW, mPostCaptureReviewSetting);
        mSettings.put(SETTING.SETTING_LIST, mSettingListSetting);
        mSettings.put(SETTING.HASSELBLAD, mHasselbladSetting);
        mSettings.put(SETTING.COLOR_EFFECT, mColorEffectSetting);
        mSettings.put(SETTING.VIEWFINDER, mViewfinderSetting);
        mSettings.put(SETTING.TOOLTIP, mTooltipSetting);
        mSettings.put(SETTING.ULTRA_WIDE_FACING, mUltraWideFacingSetting);
        mSettings.put(SETTING.INTERRUPTION_FILTER, mInterruptionFilterSetting);
        mSettings.put(SETTING.NOTIFICATION_POLICY, mNotificationPolicySetting);
        // Runs only after the map is filled. It reads app-wide preferences through CameraApp, so
        // building this group reads SharedPreferences and, unless the stored version is current,
        // queues a write.
        validatePrefsVersion();
    }

    /**
     * Supplies this group's log tag to the superclass.
     */
    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Returns the requested setting, or null if it doesn't exist
     *
     * @param key The identifier of the desired setting
     * @return The desired setting, or null
     */
    @Override
    synchronized public ISetting get(final SETTING key) {
        // Core settings take precedence: a key held by both mSettings and ModSettings returns the
        // core object.
        ISetting setting = mSettings.get(key);
        if (setting == null) {
            // Reached only for keys absent from the core map. For a key unknown to both groups,
            // the result is whatever ModSettings.get returns, which the method contract above
            // states as null.
            setting = mModSettings.get(key);
        }
        return setting;
    }

    @Override
    public Collection<SETTING> getSettingKeys() {
        // Starts from every SETTING constant, whether or not any group registers it.
        final Set<SETTING> keys = EnumSet.allOf(SETTING.class);
        // Removes the keys the mod group reports. What remains is the core keys plus any constant
        // neither group lists; for those, get falls through to ModSettings.
        keys.removeAll(mModSettings.getSettingKeys());
        // EnumSet iterates in declaration order, so callers see the keys ordered like the enum.
        return keys;
    }

    /**
     * Check the settings against the expected values
     *
     * @return The settings whose values differ from the expected ones
     */
    @Override
    synchronized public Set<SETTING> checkSettings(
            final Map<SETTING, String> expectedValues) {
        // The superclass must return a mutable set, because the mod mismatches are added straight
        // into it.
        final Set<SETTING> errors = super.checkSettings(expectedValues);
        // Mod mismatches are merged in; a key flagged by both groups appears once, since the
        // result is a Set.
        errors.addAll(mModSettings.checkSettings(expectedValues));
        return errors;
    }

    @Override
    synchronized public Map<SETTING, String> pullSettingsForCheck() {
        // Core expected values come first; the superclass must return a mutable map for the merge
        // below.
        final Map<SETTING, String> expectedValues = super.pullSettingsForCheck();
        final Map<SETTING, String> modValues = mModSettings.pullSettingsForCheck();
        // putAll lets a mod value replace a core value stored under the same key.
        expectedValues.putAll(modValues);
        return expectedValues;
    }

    /**
     * Read the current Camera Parameters and store the values internally
     *
     * @param parameters The camera parameters to read
     */
    @Override
    synchronized public void readParametersIntoSettings(
            final Camera.Parameters parameters, final int cameraId)
                    throws IllegalAccessException {
        // Core settings read the parameters before the mod group. If the superclass throws
        // IllegalAccessException, the exception leaves this method and the mod group is not read
        // for this call.
        super.readParametersIntoSettings(parameters, cameraId);
        mModSettings.readParametersIntoSettings(parameters, cameraId);
    }

    /**
     * Read all persisted settings (preferences) and use them to setup stored
     * values
     */
    @Override
    synchronized public void readPersistedSettings() {
        // Core preferences load first, then the mod group's. The synchronized modifier keeps other
        // synchronized calls on this instance from running between the two.
        super.readPersistedSettings();
        mModSettings.readPersistedSettings();
    }

    /**
     * Use a copy of supported values from the current Camera Parameters to setup
     * internal choices
     *
     * @param parameters The camera parameters to read
     */
    @Override
    synchronized public void setupForCamera(
            final Camera.Parameters parameters, final int cameraId)
                    throws IllegalAccessException {
        // Same order and exception behaviour as readParametersIntoSettings. A failure in the core
        // setup skips mod setup for this camera.
        super.setupForCamera(parameters, cameraId);
        mModSettings.setupForCamera(parameters, cameraId);
    }

    /**
     * Write the stored values into the current Camera Parameters
     *
     * @param parameters The camera parameters to write
     */
    @Override
    synchronized public void writeSettingsIntoParameters(
            final Camera.Parameters parameters, final int cameraId)
                    throws IllegalAccessException {
        // Core values are written first and mod values second. Where both write the same key in
        // Camera.Parameters, the later set call wins, so the mod value remains.
        super.writeSettingsIntoParameters(parameters, cameraId);
        mModSettings.writeSettingsIntoParameters(parameters, cameraId);
    }

    /**
     * Upgrades stored preferences when the recorded version differs from CURRENT_PREFS_VERSION. In
     * the shown code it is called only from the constructor.
     */
    synchronized private void validatePrefsVersion() {
        final SharedPreferences prefs = CameraApp.getInstance().getPreferences();
        // -1 means no version is recorded; it also stays -1 when reading fails.
        int version = -1;
        try {
            // getInt returns the default -1 when the key is absent. It throws ClassCastException
            // when the key holds a non-int, which the catch also turns into -1, so every cleanup
            // block then runs.
            version = prefs.getInt(KEY_PREFS_VERSION, -1);
        } catch (Exception ex) {
            // The failure is logged only in debug builds and is otherwise silent.
            if (Util.DEBUG) {
                Log.e(TAG, "unable to acquire local preference version"
                        + ex);
            }
        }
        // Debug-only trace of the version that decides which cleanup blocks run.
        if (Util.DEBUG) {
            Log.d(TAG, "preference version: " + version);
        }

        // A current install returns before any editor is created, so the usual launch writes
        // nothing.
        if (version == CURRENT_PREFS_VERSION) {
            return;
        }
        // All removals and the new version stamp go into this one editor and are saved together by
        // the single apply at the end.
        SharedPreferences.Editor editor = prefs.edit();
        // Any cleanup related to changes in stored preferences should be added
        // below in ascending order
        if (version < 0) {
            editor.remove("com.motorola.camera.settings.PictureSizeSetting.0.standard");
            editor.remove("com.motorola.camera.settings.PictureSizeSetting.0.widescreen");
            editor.remove("com.motorola.camera.settings.PictureSizeSetting.1.standard");
            editor.remove("com.motorola.camera.settings.PictureSizeSetting.1.widescreen");

            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.0.standard");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.0.widescreen");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.1.standard");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.1.widescreen");
        }
        // An install recorded at version 0 starts here and continues through every later block.
        if (version < 1) {
            editor.remove("com.motorola.camera.settings.AwareSetting");
        }
        // These are the same four preview keys removed in the first block. Removing a key that no
        // longer exists changes nothing, so for version -1 the repeat has no further effect.
        if (version < 3) {
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.0.standard");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.0.widescreen");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.1.standard");
            editor.remove("com.motorola.camera.settings.PreviewSizeSetting.1.widescreen");
        }
        // The key comes from the class name rather than a string literal, so it follows that
        // class.
        if (version < 4) {
            editor.remove(FrontMirrorSetting.class.getCanonicalName());
        }
        if (version < 5) {
            editor.remove(FaceBeautySetting.class.getCanonicalName());
        }
        // Six keys are removed for installs below version 6, each named by a literal string rather
        // than a class.
        if (version < 6) {
            editor.remove("com.motorola.camera.settings.FlashVideoFrontSetting");
            editor.remove("com.motorola.camera.settings.FlashVideoSetting");
            editor.remove("com.motorola.camera.settings.FlashPhotoFrontSetting");
            editor.remove("com.motorola.camera.settings.FlashPhotoBackSetting");
            editor.remove("com.motorola.camera.settings.HdrPhotoSetting");
            editor.remove("com.motorola.camera.settings.HdrVideoSetting");
        }
        // Two per-index keys are removed for installs below version 7.
        if (version < 7) {
            editor.remove("com.motorola.camera.settings.AlwaysAwareSupported.0");
            editor.remove("com.motorola.camera.settings.AlwaysAwareSupported.1");
        }
        // The version is stamped whatever the stored number was, so the next construction returns
        // early at the equality check.
        editor.putInt(KEY_PREFS_VERSION, CURRENT_PREFS_VERSION);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting whether the write succeeded.
        editor.apply();
    }

    /**
     * Pre-change hook over the core settings only; unlike postModeChange, the mod group is not
     * notified here. Each setting receives the new mode, the previous mode and the current camera
     * id.
     */
    public void setupForMode(final int mode, final int preMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "setupForMode mode:" + mode + " preMode:" + preMode);
        }
        // values() is a live view of mSettings, so the loop sees every registered setting, each
        // once per distinct key.
        final Collection<ISetting> settings = mSettings.values();
        for (ISetting s : settings) {
            // The camera id is read again on every pass. A setting that changes the camera id
            // inside its callback changes the id that later settings in the loop receive.
            s.onPreModeChange(mode, preMode, getCameraIdSetting().getValue());
        }
    }

    /**
     * Post-change hook: this group's own onPostModeChange first, then the mod group's, each given
     * the camera id at the moment of its call.
     */
    public void postModeChange(final int mode, final int preMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "postModeChange mode:" + mode + " preMode:" + preMode);
        }
        // onPostModeChange is inherited from SettingsGroup and handles the core settings.
        onPostModeChange(mode, preMode, getCameraIdSetting().getValue());
        // The camera id is read again here, so if the core post-change step changed it, the mod
        // group sees the new value.
        mModSettings.onPostModeChange(mode, preMode, getCameraIdSetting().getValue());
    }

    /**
     * Public entry point for dropping cached values: the core reset first through
     * onClearCachedSettings, then the mod group's own reset.
     */
    public void clearCachedSettings() {
        onClearCachedSettings();
        mModSettings.onClearCachedSettings();
    }

    /**
     * Selective reset: only the seven settings below are touched; every other setting keeps its
     * value and cache.
     */
    @Override
    protected void onClearCachedSettings() {
        // Mode goes back to 0 before the camera id is reset.
        mModeSetting.setValue(0);
        // reset() is used here rather than clearing a cache, so the camera id setting returns to
        // its own initial state.
        mCameraIdSetting.reset();
        mTimerSetting.clearCachedValue();
        // Only the video-side cache of the flash setting is cleared here.
        mFlashSetting.clearVideoCachedValue();
        mHdrSetting.clearCachedValue();
        mSceneModeSetting.clearCachedValue();
        // Ultra-wide facing loses its cached value along with timer, HDR and scene mode.
        mUltraWideFacingSetting.clearCachedValue();
    }

    /**
     * Typed accessors return the same final instances registered in mSettings, so get(key) and the
     * matching getter give the same object.
     */
    public AutoExposureLockSetting getAutoExposureLockSetting() {
        return mAutoExposureLockSetting;
    }
    public AutoWhiteBalanceLockSetting getAutoWhiteBalanceLockSetting() {
        return mAutoWhiteBalanceLockSetting;
    }
    public ActionsQdTutorialSetting getActionsQdTutorialSetting() {
        return mActionsQdTutorialSetting;
    }
    public AltmSetting getAltmSetting() {
        return mAltmSetting;
    }
    public AltmStrengthSetting getAltmStrengthSetting() {
        return mAltmStrengthSetting;
    }
    /**
     * setupForMode and postModeChange use this accessor to get the camera id passed to every
     * mode-change callback.
     */
    public CameraIdSetting getCameraIdSetting() {
        return mCameraIdSetting;
    }
    public CameraStopCountSetting getCameraStopCountSetting() {
        return mCameraStopCountSetting;
    }
    public CaptureIntentSetting getCaptureIntentSetting() {
        return mCaptureIntentSetting;
    }
    public CompositionGuideSetting getCompositionGuideSetting() {
        return mCompositionGuideSetting;
    }
    public DcOffsetAutoSetting getDcOffsetAutoSetting() {
        return mDcOffsetAutoSetting;
    }
    public DcOffsetManualSetting getDcOffsetManualSetting() {
        return mDcOffsetManualSetting;
    }
    /**
     * Its video cache is the part reset by onClearCachedSettings.
     */
    public FlashSetting getFlashSetting() {
        return mFlashSetting;
    }
    /**
     * Package-private, unlike most getters here, so only classes in com.motorola.camera.settings
     * can call it; the field itself is still public.
     */
    FlashHwSetting getFlashHwSetting() {
        return mFlashHwSetting;
    }
    /**
     * Package-private like getFlashHwSetting, although the field is public.
     */
    FlashSwSetting getFlashSwSetting() {
        return mFlashSwSetting;
    }
    public FolioSetting getFolioSetting() {
        return mFolioSetting;
    }
    public FocusModeSetting getFocusModeSetting() {
        return mFocusModeSetting;
    }
    /**
     * Its cached value is cleared on every clearCachedSettings call.
     */
    public HdrSetting getHdrSetting() {
        return mHdrSetting;
    }
    public LocationSetting getLocationSetting() {
        return mLocationSetting;
    }
    public LocationEulaSetting getLocationEulaSetting() {
        return mLocationEulaSetting;
    }
    public LumaAdaptationSetting getLumaAdaptationSetting() {
        return mLumaAdaptationSetting;
    }
    public MceSetting getMceSetting() {
        return mMceSetting;
    }
    public MorphoDenoiseSetting getMorphoDenoiseSetting() {
        return mMorphoDenoiseSetting;
    }
    public AlwaysAwareSetting getAlwaysAwareSetting() {
        return mAlwaysAwareSetting;
    }
    /**
     * The accessor name differs from the field it returns, mAwareSupported.
     */
    public AlwaysAwareSupported getAlwaysAwareSupported() {
        return mAwareSupported;
    }
    public PictureSizeSetting getPictureSizeSetting() {
        return mPictureSizeSetting;
    }
    public PreviewFpsRangeSetting getPreviewFpsRangeSetting() {
        return mPreviewFpsRangeSetting;
    }
    public PreviewSizeSetting getPreviewSizeSetting() {
        return mPreviewSizeSetting;
    }
    public QuickDrawDialogSetting getQuickDrawDialogSetting() {
        return mQuickDrawDialogSetting;
    }
    public QuickDrawSetting getQuickDrawSetting() {
        return mQuickDrawSetting;
    }
    public QuickDrawImplSetting getQuickDrawImplSetting() {
        return mQuickDrawImplSetting;
    }
    public RecordingHintSetting getRecordingHintSetting() {
        return mRecordingHintSetting;
    }
    public RotationSetting getRotationSetting() {
        return mRotationSetting;
    }
    public ShutterToneSetting getShutterToneSetting() {
        return mShutterToneSetting;
    }
    public AssistiveGridSetting getAssistiveGridSetting() {
        return mAssistiveGridSetting;
    }
    public SlowMotionUiSetting getSlowMotionUiSetting() {
        return mSlowMotionUiSetting;
    }
    public StorageSetting getStorageSetting() {
        return mStorageSetting;
    }
    public TemporalNoiseSetting getTemporalNoiseSetting() {
        return mTemporalNoiseSetting;
    }
    public VideoFlipSetting getVideoFlipSetting() {
        return mVideoFlipSetting;
    }
    public MotIHdrSetting getMotIHdrSetting() {
        return mMotIHdrSetting;
    }
    public VideoHfrSetting getVideoHfrSetting() {
        return mVideoHfrSetting;
    }
    public VideoHsrSetting getVideoHsrSetting() {
        return mVideoHsrSetting;
    }
    public VideoProfileSetting getVideoProfileSetting() {
        return mVideoProfileSetting;
    }
    public VideoSizeSetting getVideoSizeSetting() {
        return mVideoSizeSetting;
    }
    public VideoSizeUiSetting getVideoSizeUiSetting() {
        return mVideoSizeUiSetting;
    }
    public VideoSnapshotSetting getVideoSnapshotSetting() {
        return mVideoSnapshotSetting;
    }
    public VideoUhdDialogSetting getVideoUhdDialogSetting() {
        return mVideoUhdDialogSetting;
    }
    public ZoomSetting getZoomSetting() {
        return mZoomSetting;
    }
    public ZslMarkerSetting getZslMarkerSetting() {
        return mZslMarkerSetting;
    }
    public Mot3ASetting getMot3ASetting() {
        return mMot3ASetting;
    }
    public MotEnvModeSetting getMotEnvModeSetting() {
        return mMotEnvModeSetting;
    }
    public FirstTimeUseTutorialSetting getFirstTimeUseTutorialSetting() {
        return mFirstTimeUseTutorialSetting;
    }
    public FirstTimeOptionPermissionSetting getFirstTimeOptionPermissionSetting() {
        return mFirstTimeOptionPermissionSetting;
    }
    public ExitedAppCountSetting getExitedAppCountSetting() {
        return mExitedAppCountSetting;
    }
    public FirstTimeUseTapAnywhereSetting getFirstTimeUseTapAnywhereSetting() {
        return mFirstTimeUseTapAnywhereSetting;
    }
    public FirstTimeSetPureRawSetting getFirstTimeSetPureRawSetting() {
        return mFirstTimeSetPureRawSetting;
    }
    public FirstUseSettingsListSetting getFirstUseSettingsListSetting() {
        return mFirstUseSettingsListSetting;
    }
    public FirstCaptureSetting getFirstCaptureSetting() {
        return mFirstCaptureSetting;
    }
    public FirstLaunchGallerySetting getFirstLaunchGallerySetting() {
        return mFirstLaunchGallerySetting;
    }
    public FirstTimeSubModeSetting getFirstTimeSubModeSetting() {
        return mFirstTimeSubModeSetting;
    }
    public FirstTimeExitAppAfterSubModeSetting getFirstTimeExitAppAfterSubModeSetting() {
        return mFirstTimeExitAppAfterSubModeSetting;
    }
    public FirstTimeUseProModeSetting getFirstTimeUseProModeSetting() {
        return mFirstTimeUseProModeSetting;
    }
    public FirstTimeUsePinchZoomSetting getFirstTimeUsePinchZoomSetting() {
        return mFirstTimeUsePinchZoomSetting;
    }
    public InstantOnSetting getInstantOnSetting() {
        return mInstantOnSetting;
    }
    public PreviewFormatSetting getPreviewFormatSetting() {
        return mPreviewFormatSetting;
    }
    public HorizViewAngleSetting getHorizViewAngleSetting() {
        return mHorizViewAngleSetting;
    }
    public VertViewAngleSetting getVertViewAngleSetting() {
        return mVertViewAngleSetting;
    }
    public TouchToFocusSetting getTouchToFocusSetting() {
        return mTouchToFocusSetting;
    }
    public MaxFaceDetectionSetting getMaxFaceDetectionSetting() {
        return mMaxFaceDetectionSetting;
    }
    public FocusAreasSetting getFocusAreasSetting() {
        return mFocusAreasSetting;
    }
    public MeteringAreasSetting getMeteringAreasSetting() {
        return mMeteringAreasSetting;
    }
    public VideoStabilizationSetting getVideoStabilizationSetting() {
        return mVideoStabilizationSetting;
    }
    public WnrSetting getWnrSetting() {
        return mWnrSetting;
    }
    public PreviewHistSetting getPreviewHistSetting() {
        return mPreviewHistSetting;
    }
    public MotAfPreSnapModeSetting getMotAfPreSnapModeSetting() {
        return mMotAfPreSnapModeSetting;
    }
    public LogAecSetting getLogAecSetting() {
        return mLogAecSetting;
    }
    public LogAfSetting getLogAfSetting() {
        return mLogAfSetting;
    }
    public LogAwbSetting getLogAwbSetting() {
        return mLogAwbSetting;
    }
    public QcZslSetting getQcZslSetting() {
        return mQcZslSetting;
    }
    public RecMultiShotModeSetting getRecMultiShotModeSetting() {
        return mRecMultiShotModeSetting;
    }
    public SceneModeSetting getSceneModeSetting() {
        return mSceneModeSetting;
    }
    public QcTintlessSetting getQcTintlessSetting() {
        return mQcTintlessSetting;
    }
    public ExposureCompSetting getExposureCompSetting() {
        return mExposureCompSetting;
    }
    public VisionFwSetting getVisionFwSetting() {
        return mVisionFwSetting;
    }
    public BurstStatusSetting getBurstStatusSetting() {
        return mBurstStatusSetting;
    }
    public WhiteBalanceSetting getWhiteBalanceSetting() {
        return mWhiteBalanceSetting;
    }
    /**
     * Returns mBgProcessSetting; the accessor uses the full name.
     */
    public BackgroundProcessingSetting getBackgroundProcessingSetting() {
        return mBgProcessSetting;
    }
    public MultiShotRateSetting getMultiShotRateSetting() {
        return mMultiShotRateSetting;
    }
    public ExposureWeightSetting getExposureWeightSetting() {
        return mExposureWeightSetting;
    }
    /**
     * The three just-shoot accessors return the shortened mJS* fields.
     */
    public JustShootReplaceSetting getJustShootReplaceSetting() {
        return mJSReplaceSetting;
    }
    public JustShootVideoSetting getJustShootVideoSetting() {
        return mJSVideoSetting;
    }
    public JustShootAudioSetting getJustShootAudioSetting() {
        return mJSAudioSetting;
    }
    public AwbSetting getAwbSetting() {
        return mAwbSetting;
    }
    public AfSetting getAfSetting() {
        return mAfSetting;
    }
    /**
     * Returns mLensShading, registered under LENS_SHADING.
     */
    public LensShading getLensShadingSetting() {
        return mLensShading;
    }
    /**
     * Its cached value is cleared on every clearCachedSettings call.
     */
    public TimerSetting getTimerSetting() {
        return mTimerSetting;
    }
    public ThumbnailSizeSetting getThumbnailSizeSetting() {
        return mThumbnailSizeSetting;
    }
    public RingerModeSetting getRingerModeSetting() {
        return mRingerModeSetting;
    }
    public VfwConfigSetting getVfwConfigSetting() {
        return mVfwConfigSetting;
    }
    public HdrFramesSetting getHdrFramesSetting() {
        return mHdrFramesSetting;
    }
    public QCCDSModeSetting getQCCDSModeSetting() {
        return mQCCDSModeSetting;
    }
    public MotSwFlashSetting getMotSwFlashSetting() {
        return mMotSwFlashSetting;
    }
    public MemoryStatsSetting getMemoryStatsSetting() {
        return mMemoryStatsSetting;
    }
    public QcTnrSetting getQcTnrSetting() {
        return mQcTnrSetting;
    }
    public QcVideoTnrSetting getQcVideoTnrSetting() {
        return mQcVideoTnrSetting;
    }
    public SurfaceSizeSetting getSurfaceSizeSetting() {
        return mSurfaceSizeSetting;
    }
    public BrightnessAllowedSetting getBrightnessAllowedSetting() {
        return mBrightnessAllowedSetting;
    }
    public FaceBeautySetting getFaceBeautySetting() {
        return mFaceBeautySetting;
    }
    /**
     * The accessor name leaves out "Face": getBeautyLevelSetting returns mFaceBeautyLevelSetting,
     * registered as FACE_BEAUTY_LEVEL.
     */
    public FaceBeautyLevelSetting getBeautyLevelSetting() {
        return mFaceBeautyLevelSetting;
    }
    public FaceDetectSetting getFaceDetectSetting() {
        return mFaceDetectSetting;
    }
    /**
     * Its value is set to 0 by onClearCachedSettings, ahead of the camera id reset.
     */
    public ModeSetting getModeSetting() {
        return mModeSetting;
    }
    public TopbarPromodeSetting getTopbarPromodeSetting() {
        return mTopbarPromodeSetting;
    }
    public ModeMenuSetting getModeMenuSetting() {
        return mModeMenuSetting;
    }
    public ModeSliderSetting getModeSliderSetting() {
        return mModeSliderSetting;
    }
    public IsoSetting getIsoSetting() {
        return mIsoSetting;
    }
    public RoiLockSetting getRoiLockSetting() {
        return mRoiLockSetting;
    }
    public LuxValueSetting getLuxValueSetting() {
        return mLuxValueSetting;
    }
    public FrontMirrorSetting getFrontMirrorSetting() {
           return mFrontMirrorSetting;
    }
    public TapAnywhereSetting getTapAnywhereSetting() {
        return mTapAnywhereSetting;
    }
    public FirstTimePanoramaUseSetting getFirstTimePanoramaUseSetting() {
        return mFirstTimePanoramaUseSetting;
    }
    public MaxStillFpsSetting getMaxStillFpsSetting() {
        return mMaxStillFpsSetting;
    }
    public QcManualFocusSetting getQcManualFocusSetting() {
        return mQcManualFocusSetting;
    }
    public QcExposureTimeSetting getQcExposureTimeSetting() {
        return mQcExposureTimeSetting;
    }
    public ShowAllPictureSizesSetting getShowAllPictureSizesSetting() {
        return mShowAllPictureSizesSetting;
    }
    public AntibandingSetting getAntibandingSetting() {
        return mAntibandingSetting;
    }
    public NightModeThresholdSetting getNightModeThresholdSetting() {
        return mNightModeThresholdSetting;
    }
    public AudioPermissionFirstRequestSetting getAudioPermissionFirstRequestSetting() {
        return mAudioPermissionFirstRequestSetting;
    }
    public LocationPermissionFirstRequestSetting getLocationPermissionFirstRequestSetting() {
        return mLocationPermissionFirstRequestSetting;
    }
    public PostCaptureReviewSetting getPostCaptureReviewSetting() {
        return mPostCaptureReviewSetting;
    }
    public RestartRetryCountSetting getRestartRetryCountSetting() {
        return mRestartRetryCountSetting;
    }
    public ColorEffectSetting getColorEffectSetting() {
        return mColorEffectSetting;
    }
    public ViewfinderSetting getViewfinderSetting() {
        return mViewfinderSetting;
    }
    public TooltipSetting getTooltipSetting() {
        return mTooltipSetting;
    }
    /**
     * Its cached value is among those cleared by onClearCachedSettings.
     */
    public UltraWideFacingSetting getUltraWideFacingSetting() {
        return mUltraWideFacingSetting;
    }
    public GoogleLensSetting getGoogleLensSetting() {
        return mGoogleLensSetting;
    }
    public InterruptionFilterSetting getInterruptionFilterSetting() {
        return mInterruptionFilterSetting;
    }
    /**
     * Returns the setting registered last in the constructor, under NOTIFICATION_POLICY.
     */
    public NotificationPolicySetting getNotificationPolicySetting() {
        return mNotificationPolicySetting;
    }
}
