/*
 * Draws the camera zoom label and a row of status icons (night mode, processing, scene, raw,
 * flash) on a GL surface, driven by camera state changes and Notifier events. All display state
 * lives in mFlags and mCurrentRatio: state callbacks and notifier updates change those, then call
 * or post updateIcons, which rebuilds the grid's adapter list and calls updateIconTranslations to
 * place the grid beside the zoom label. loadTexturesDeferred must run first: it loads textures,
 * clears the flags and registers the listeners, and unloadTextures reverses each step. Changes to
 * the label's visibility re-place the grid through the overridden setVisibility at the end of the
 * class.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.SmoothZoomListener;
import com.motorola.camera.fsm.BgProcStatusManager;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FlashSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.VisionFwSetting;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedBitmapTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.GridLayoutTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ZoomTexture;
import com.motorola.camera.utility.Flags;

import java.util.ArrayList;
import java.util.List;

public class ZoomComponent extends iGlComponent implements Notifier.Listener {
    private static final String TAG = ZoomComponent.class.getSimpleName();

    /**
     * The zoom label is made visible on state entry only when mCurrentRatio is above this value: a
     * ratio of 100 or 110 keeps it hidden, 120 shows it.
     */
    private static final int ZOOM_RATIO_MIN_VALUE = 110;
    /**
     * Ratio of 100 percent (1x), used as the label's minimum and as the reset value for
     * mCurrentRatio; setZoomMoving keeps the label only when the ratio differs from it.
     */
    private static final int ZOOM_DEFAULT_RATIO = 100;
    /**
     * Passed as the last updateLabelText argument everywhere except setZoom, which passes the
     * parsed optical maximum from settings instead.
     */
    private static final int ZOOM_DEFAULT_MAX_OPT_RATIO = -1;
    /**
     * Assigned to mCurrentRatio on ZOOM updates in panorama mode, in place of updating the label.
     */
    private static final int MOD_MIN_ZOOM_RATIO = 100;

    /**
     * Milliseconds to wait before re-showing the zoom label on idle or video state entry while
     * SHOW_ZOOM_LABEL is set.
     */
    private static final long VISIBILITY_DELAY = 200;

    private static final int NUM_GRID_COLUMNS = 2;

    /**
     * setZoomMoving schedules the delayed hide animation only when the label's alpha is above
     * this, so a label that is already faded is left alone.
     */
    private static final float MIN_ALPHA_FOR_ZOOM_ANIM = 0.1f;

    private static final float PADDING = 10.0f;
    private static final float PADDING_SCENE = 6.0f;

    private static final long NO_DELAY = 0;
    private static final long ROTATION_TIME = 1000;
    private static final long ONE_SEC_DELAY = 1000;

    /**
     * Key under which the processing-icon rotation is stored in mAnimationTracker, so that
     * animateProcessing(false) can cancel that same animation.
     */
    private static final int BG_PROC_ANIM_IDX = 1;

    /**
     * Evaluated once, when the class is initialised, through the CameraApp singleton, so the app
     * instance and its resources must exist before this class is first used.
     */
    private static final float OFFSET_LEFT = CameraApp.getInstance().getResources().
            getDimensionPixelSize(R.dimen.zoom_rect_padding_left);

    /**
     * CAN_SHOW_* flags gate what each camera state allows; the remaining flags mirror notifier
     * events. updateIcons reads their combination to decide which icons appear.
     */
    private enum Flag {
        CAN_SHOW_ICONS,
        CAN_SHOW_ZOOM,
        SHOW_ZOOM_LABEL,
        NIGHT_MODE,
        BG_PROC_RUNNING,
        CAN_SHOW_SCENE,
        XENON_FLASH_READY,
        SHOW_FLASH_STATUS,
        CAN_SHOW_BUSY,
        MULTI_FRAME,
        ENV_FLASH_NEEDED
    }

    /**
     * Frames cycled by mAnimatedFlash, FLASH_ANIM_DUR ms per step, restarting after the last one;
     * the last frame is also the static mFlashIcon image.
     */
    private static final int[] FLASH_ANIM = {
        R.drawable.xenon_anim_0,
        R.drawable.xenon_anim_1,
        R.drawable.xenon_anim_2,
        R.drawable.xenon_anim_3,
    };
    private static final long FLASH_ANIM_DUR = 200;

    private GridLayoutTexture mGridTexture;
    private ListAdapter mListAdapter;
    private ResourceTexture mNightModeIcon;
    private ResourceTexture mProcessingIcon;
    private ResourceTexture mSceneIcon;
    private ResourceTexture mFlashIcon;
    private ResourceTexture mRawIcon;
    private AnimatedBitmapTexture mAnimatedFlash;
    private AnimationTracker mAnimationTracker;

    private Flags<Flag> mFlags;

    /**
     * Ratio the label currently shows, in percent, so 100 means 1x. setZoomRatio stores an entry
     * from the zoom ratio list, while setZoom stores the raw percentage it receives.
     */
    private int mCurrentRatio;
    private float mDensity;
    /**
     * Lux threshold below which NIGHT_MODE is set; it is re-read from settings on several
     * preview-start states so that a changed setting takes effect.
     */
    private int mNightModeThreshold;

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Instance initialisers, including the one that creates mZoomTexture at the end of the class,
     * run after super returns and before this body.
     */
    protected ZoomComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mGridTexture = new GridLayoutTexture(textureManager, renderer, this);

        mListAdapter = new ListAdapter();
        mGridTexture.setAdapter(mListAdapter);
        mNightModeIcon = new ResourceTexture(mRenderer);
        mProcessingIcon = new ResourceTexture(mRenderer);
        mSceneIcon = new ResourceTexture(mRenderer);
        mFlashIcon = new ResourceTexture(mRenderer);
        mRawIcon = new ResourceTexture(mRenderer);
        mAnimatedFlash = new AnimatedBitmapTexture(mRenderer, FLASH_ANIM, FLASH_ANIM_DUR,
                AnimatedBitmapTexture.RepeatMode.RESTART, -1);

        mAnimationTracker = new AnimationTracker();
        mFlags = new Flags<Flag>(Flag.class);
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        // Density must be read before getMaxSize and updateIconTranslations, since both scale
        // paddings and offsets by it.
        mDensity = mRenderer.getSurfaceDensity();
        mZoomTexture.loadTexture();
        mGridTexture.loadTexture();
        // Only a starting value; updateIcons later sets the column count to the number of icons
        // shown.
        mGridTexture.setColumns(NUM_GRID_COLUMNS);
        // The label starts hidden and reads 1x across its whole range until a zoom event arrives.
        mZoomTexture.setVisibility(false);
        mZoomTexture.setDisplayOrientation(mOrientation);
        mZoomTexture.updateLabelText(ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_RATIO,
                ZOOM_DEFAULT_MAX_OPT_RATIO);
        mNightModeIcon.loadTexture();
        mProcessingIcon.loadTexture();
        mSceneIcon.loadTexture();
        mFlashIcon.loadTexture();
        mRawIcon.loadTexture();
        mAnimatedFlash.loadTexture();

        mNightModeIcon.setResource(R.drawable.wt_night_mode);
        mProcessingIcon.setResource(R.drawable.wt_processing);
        mSceneIcon.setResource(R.drawable.wt_scene_mode_overlay);
        mFlashIcon.setResource(R.drawable.xenon_anim_3);
        mRawIcon.setResource(R.drawable.scan_v1_options_bar_raw);

        mNightModeIcon.setVisibility(true);
        mProcessingIcon.setVisibility(true);
        mSceneIcon.setVisibility(true);
        mFlashIcon.setVisibility(true);
        mAnimatedFlash.setVisibility(true);
        mRawIcon.setVisibility(true);

        mNightModeThreshold = CameraApp.getInstance().getSettings()
                .getNightModeThresholdSetting().getValue();

        // Sets the grid element fixed size with the highest width and height of the icons
        PointF maxSize = getMaxSize(new ResourceTexture[] {mNightModeIcon, mProcessingIcon},
                PADDING * mDensity, 0);
        mGridTexture.setElementFixedSize(maxSize.x, maxSize.y);

        // Applies the current orientation to the label; the flags are cleared right after, so no
        // icon state from an earlier load carries over.
        onRotate(mOrientation);
        mFlags.clear();
        // Listeners are registered last, so events only arrive once every texture above is loaded.
        Notifier.getInstance().addListener(Notifier.TYPE.ZOOM, this);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_ZOOM_MOVING, this);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_ZOOM_LEVEL, this);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_FLASH_NEEDED, this);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_LUX, this);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_XENON_FLASH_READY, this);
        Notifier.getInstance().addListener(Notifier.TYPE.BG_PROC_START, this);
        Notifier.getInstance().addListener(Notifier.TYPE.BG_PROC_STATUS, this);
        Notifier.getInstance().addListener(Notifier.TYPE.BG_PROC_DONE, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Returns early when nothing was loaded, so the textures are not unloaded and the
        // listeners not removed a second time.
        if (!isTexInitialized()) {
            return;
        }
        // Animations are cleared before the icons they rotate are unloaded.
        mAnimationTracker.clearAnimations();
        mZoomTexture.unloadTexture();
        mListAdapter.clear();
        mGridTexture.unloadTexture();
        mNightModeIcon.unloadTexture();
        mProcessingIcon.unloadTexture();
        mSceneIcon.unloadTexture();
        mFlashIcon.unloadTexture();
        mRawIcon.unloadTexture();
        mAnimatedFlash.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.ZOOM, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_ZOOM_MOVING, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_ZOOM_LEVEL, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_FLASH_NEEDED, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_LUX, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_XENON_FLASH_READY, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.BG_PROC_START, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.BG_PROC_STATUS, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.BG_PROC_DONE, this);
        mFlags.clear();
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] viewOrthographicMatrix,
            float[] projectionMatrix) {
        mZoomTexture.onPreDraw(viewMatrix, projectionMatrix);
        mGridTexture.onPreDraw(viewMatrix, projectionMatrix);
        mAnimationTracker.animationUpdate(viewMatrix);
        // Returns whether the label or the grid still needs to be drawn this frame.
        return mZoomTexture.mVisible || mGridTexture.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] viewOrthographicMatrix,
            float[] projectionMatrix) {
        mZoomTexture.draw(viewMatrix, projectionMatrix);
        mGridTexture.draw(viewMatrix, projectionMatrix);
    }

    @Override
    public synchronized void onDrawFbo(float[] viewMatrix, float[] viewOrthographicMatrix,
            float[] projectionMatrix) {
        mGridTexture.drawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize) {
        // Resets the label's post-translation to a zero vector before recomputing its position for
        // the new surface; updateIcons then re-places the grid against the new view size.
        mZoomTexture.setPostTranslation(new Vector3F());
        mZoomTexture.updatePosition();
        updateIcons();
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case ZOOM_START:
            case VID_ZOOM_START:
                // Photo zoom keeps the status icons while zooming, whereas video zoom removes
                // them.
                mFlags.addOrRemoveIf(state == States.ZOOM_START, Flag.CAN_SHOW_ICONS);
                animateZoom(true, false, NO_DELAY);
                if (isTexInitialized()) {
                    setZoomRatio(getZoomSettingValue());
                }
                break;
            case VID_ZOOM_END:
                // After a video zoom the label stays only when the zoom setting's index is not 0,
                // that is, when zoom is not at its first ratio.
                mFlags.addOrRemoveIf(getZoomSettingValue() != 0, Flag.SHOW_ZOOM_LABEL);
                animateZoom(false, mFlags.contains(Flag.SHOW_ZOOM_LABEL), NO_DELAY);
                break;
            case MS_CAPTURE_COMPLETE:
                if (isTexInitialized()) {
                    mFlags.add(Flag.CAN_SHOW_BUSY);
                    updateIcons();
                }
                break;
            case IDLE:
            case VID_CAPTURING:
            case VID_PAUSED:
            case VID_IDLE:

                if (isTexInitialized()) {
                    synchronized (ZoomComponent.this) {
                        // IDLE turns icons, scene and busy on, and the three video states turn
                        // them off; all four allow the zoom label.
                        mFlags.addOrRemoveIf(state == States.IDLE, Flag.CAN_SHOW_ICONS);
                        mFlags.addOrRemoveIf(state == States.IDLE, Flag.CAN_SHOW_SCENE);
                        mFlags.addOrRemoveIf(state == States.IDLE, Flag.CAN_SHOW_BUSY);
                        mFlags.add(Flag.CAN_SHOW_ZOOM);
                        // With the label flag set, visibility is applied 200 ms later on mHandler.
                        // Any animateZoom call made before then removes this pending runnable
                        // along with every other callback.
                        if (!mFlags.contains(Flag.SHOW_ZOOM_LABEL)) {
                            mZoomTexture.setVisibility(mCurrentRatio > ZOOM_RATIO_MIN_VALUE);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mZoomTexture.setVisibility(
                                            mCurrentRatio > ZOOM_RATIO_MIN_VALUE);
                                    updateIcons();
                                }
                            }, VISIBILITY_DELAY);
                        }
                        updateIcons();
                    }
                }
                break;
            case EXPOSURE_START:
            case EXPOSURE_COMP_DISABLE_FLASH:
                if (isTexInitialized()) {
                    mZoomTexture.setVisibility(mCurrentRatio > ZOOM_RATIO_MIN_VALUE);
                    updateIcons();
                }

                break;
            case SWITCH_START_PREVIEW:
            case INIT_END:
            case SETTINGS_UPDATE_START_PREVIEW:
            case VID_POST_STOP_PREVIEW:
            case VID_SETUP_START:
                // Re-reads the threshold so that a changed night-mode setting applies to the next
                // lux events.
                mNightModeThreshold = CameraApp.getInstance().getSettings()
                        .getNightModeThresholdSetting().getValue();
                if (isTexInitialized()) {
                    mZoomTexture.updatePosition();
                }
                break;
            case MODE_CHANGING_SETUP:
            case EXPOSURE_CANCEL_EXPOSURE_LOCK:
                // Clears the stored flash-needed event, so canShowNightMode no longer treats flash
                // as needed until a new ENV_FLASH_NEEDED update arrives.
                mFlags.remove(Flag.ENV_FLASH_NEEDED);
                break;
            case SS_AUTO_FOCUS_LOCK:
                if (isTexInitialized()) {
                    mFlags.add(Flag.CAN_SHOW_ZOOM);
                    mZoomTexture.setVisibility(mCurrentRatio > ZOOM_RATIO_MIN_VALUE);
                    mFlags.add(Flag.CAN_SHOW_ICONS);
                    mFlags.add(Flag.CAN_SHOW_SCENE);

                    String flashSetting = getFlashSetting().getValue();
                    // Flash status is shown only for the "auto" and "on" settings. addIf never
                    // removes the flag; it is removed in onCameraStateExit.
                    mFlags.addIf(("auto".equals(flashSetting) ||
                            "on".equals(flashSetting)),
                            Flag.SHOW_FLASH_STATUS);
                    updateIcons();
                }
                break;
            case SS_PRECAPTURE_SETUP:
            case MS_PRECAPTURE_SETUP:
                synchronized (ZoomComponent.this) {
                    // Dropping the label flag before capture means a later VID or idle entry shows
                    // the label at once, without the 200 ms delay.
                    mFlags.remove(Flag.SHOW_ZOOM_LABEL);
                }
                break;
            case INIT_START_PREVIEW:
                if (isTexInitialized()) {
                    mZoomTexture.updateLabelText(ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_RATIO,
                            ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_MAX_OPT_RATIO);
                }
                // The ratio is reset even without textures, so later comparisons against
                // ZOOM_RATIO_MIN_VALUE start from 1x.
                mCurrentRatio = ZOOM_DEFAULT_RATIO;
                break;
            case SWITCH_CAMERA_CLOSE:
                if (isTexInitialized()) {
                    mZoomTexture.updateLabelText(ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_RATIO,
                            ZOOM_DEFAULT_RATIO, ZOOM_DEFAULT_MAX_OPT_RATIO);
                }
                mCurrentRatio = ZOOM_DEFAULT_RATIO;
                mFlags.remove(Flag.BG_PROC_RUNNING);
                break;
            case CLOSE:
            case ERROR:
                synchronized (ZoomComponent.this) {
                    if (isTexInitialized()) {
                        mZoomTexture.setVisibility(false);
                        mGridTexture.setVisibility(false);
                    }
                    mCurrentRatio = ZOOM_DEFAULT_RATIO;
                }
                // Requests a render outside the lock so that the hidden label and grid are
                // repainted.
                mRenderer.requestRenderSurface();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // Cases are States ordinals.
        switch (state.ordinal()) {
            case 26:
                // Same handling as VID_ZOOM_END on entry: the label stays only for a non-zero zoom
                // setting index.
                mFlags.addOrRemoveIf(getZoomSettingValue() != 0, Flag.SHOW_ZOOM_LABEL);
                animateZoom(false, mFlags.contains(Flag.SHOW_ZOOM_LABEL), NO_DELAY);
                break;
            case 36:
                if (isTexInitialized()) {
                    // Removes the CAN_SHOW_ZOOM, CAN_SHOW_ICONS, CAN_SHOW_SCENE and
                    // SHOW_FLASH_STATUS flags, plus the label's visibility, which
                    // SS_AUTO_FOCUS_LOCK sets on entry, and then rebuilds the icon row empty.
                    mFlags.remove(Flag.CAN_SHOW_ZOOM);
                    mZoomTexture.setVisibility(false);
                    mFlags.remove(Flag.CAN_SHOW_ICONS);
                    mFlags.remove(Flag.CAN_SHOW_SCENE);
                    mFlags.remove(Flag.SHOW_FLASH_STATUS);
                    updateIcons();
                }

                break;
            case 18:
            case 80:
            case 89:
            case 73:
                synchronized (ZoomComponent.this) {
                    if (isTexInitialized()) {
                        // Hides both textures directly and clears the gates without calling
                        // updateIcons; the next updateIcons call rebuilds the grid from the
                        // cleared flags.
                        mZoomTexture.setVisibility(false);
                        mGridTexture.setVisibility(false);
                        mFlags.remove(Flag.CAN_SHOW_ICONS);
                        mFlags.remove(Flag.CAN_SHOW_ZOOM);
                        mFlags.remove(Flag.CAN_SHOW_SCENE);
                        mFlags.remove(Flag.CAN_SHOW_BUSY);
                    }
                }
                break;
            case 60:
                if (isTexInitialized()) {
                    // Dropping the busy gate removes the processing icon on the following
                    // updateIcons call.
                    mFlags.remove(Flag.CAN_SHOW_BUSY);
                    updateIcons();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (isTexInitialized()) {
            // The label takes the new orientation before updateIcons, because
            // updateIconTranslations reads the label's size and the grid rotation from
            // mOrientation.
            mZoomTexture.setDisplayOrientation(orientation);
            mZoomTexture.updatePosition();

            updateIcons();
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object obj) {
        switch (type) {
            case ZOOM:
                if (CameraApp.getInstance().getSettings()
                        .getModeSetting().isPanoramaMode()) {
                    mCurrentRatio = MOD_MIN_ZOOM_RATIO;
                    break;
                }
                SmoothZoomListener.ZoomData data = (SmoothZoomListener.ZoomData) obj;
                if (isTexInitialized()) {
                    // data.mValue is an index into the zoom ratio list, which setZoomRatio turns
                    // into a percentage.
                    setZoomRatio(data.mValue);
                }
                break;
            case ENV_ZOOM_MOVING:
                setZoomMoving((boolean) obj);
                break;
            case ENV_ZOOM_LEVEL:
                setZoom((int) obj);
                break;
            case ENV_LUX_INTPART:
                int lux = (int) obj;
                // A lux value of 0 is ignored, so the night flag keeps its previous state.
                if (lux == 0) {
                    break;
                }
                boolean prevNight = mFlags.contains(Flag.NIGHT_MODE);
                mFlags.addOrRemoveIf(lux < mNightModeThreshold,
                        Flag.NIGHT_MODE);
                // Posts an update only when the night flag actually flips, not on every lux
                // reading.
                if (prevNight != mFlags.contains(Flag.NIGHT_MODE)) {
                    // Update the icons on the handler thread.
                    sendUpdateIcons();
                }
                break;
            case ENV_LUX:
                prevNight = mFlags.contains(Flag.NIGHT_MODE);
                // Integer division by 100 happens before the compare: with a threshold of 46, a
                // value of 4599 gives 45 and sets night mode, while 4600 gives 46 and clears it.
                mFlags.addOrRemoveIf(((int) obj / 100) < mNightModeThreshold,
                        Flag.NIGHT_MODE);
                if (prevNight != mFlags.contains(Flag.NIGHT_MODE)) {
                    // Update the icons on the handler thread.
                    sendUpdateIcons();
                }
                break;
            case ENV_FLASH_NEEDED:
                // Flash need also clears the night flag, but no update is posted here, so the icon
                // row changes on the next updateIcons call.
                mFlags.addOrRemoveIf((boolean) obj, Flag.ENV_FLASH_NEEDED);
                mFlags.remove(Flag.NIGHT_MODE);
                break;
            case BG_PROC_STATUS:
                BgProcStatusManager.BgProcHolder holder = (BgProcStatusManager.BgProcHolder) obj;
                // Either use case 2 or use case 4 running sets MULTI_FRAME, which shows the
                // processing icon while busy is allowed.
                boolean isMc = BgProcStatusManager.isUseCaseRunning(2,
                        holder);
                boolean isHdr = BgProcStatusManager.isUseCaseRunning(4,
                        holder);
                mFlags.addOrRemoveIf(isMc || isHdr, Flag.MULTI_FRAME);
                // Update the icons on the handler thread.
                sendUpdateIcons();
                break;
            case BG_PROC_START:
                // Boolean.valueOf is true only for a case-insensitive "true" string and false for
                // null, so the running flag is set only when MOD_MOD_CAMERA holds "true".
                mFlags.addOrRemoveIf(Boolean.valueOf((String) CameraApp.getInstance()
                        .getSettings().get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue()),
                        Flag.BG_PROC_RUNNING);
                // Update the icons on the handler thread.
                sendUpdateIcons();
                break;
            case BG_PROC_DONE:
                // Background processing being done clears both flags that show the processing
                // icon.
                mFlags.remove(Flag.MULTI_FRAME);
                mFlags.remove(Flag.BG_PROC_RUNNING);
                // Update the icons on the handler thread.
                sendUpdateIcons();
                break;
            case ENV_XENON_FLASH_READY:
                // Decides whether the flash slot shows the static icon (ready) or the cycling
                // animation (not ready).
                mFlags.addOrRemoveIf((Boolean) obj, Flag.XENON_FLASH_READY);
                // Update the icons on the handler thread.
                sendUpdateIcons();
                break;
            default:
                break;
        }
    }

    private void sendUpdateIcons() {
        // updateIcons is posted rather than called directly, so notifier updates never touch the
        // grid on the notifier's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateIcons();
            }
        });
    }
    /**
     * Update Zoom component icons.
     */
    private synchronized void updateIcons() {

        if (Util.DEBUG) {
            Log.d(TAG, "updateIcons flags:" + mFlags);
        }

        mGridTexture.setVisibility(false);
        animateProcessing(false);
        animateFlash(false);
        mListAdapter.clear();

        // When icons are not allowed but the busy gate is set, the row can hold only the
        // processing icon, in a single column, and only while processing is running.
        if (!mFlags.contains(Flag.CAN_SHOW_ICONS) &&
                mFlags.contains(Flag.CAN_SHOW_BUSY)) {
            if (mFlags.contains(Flag.BG_PROC_RUNNING)
                    || mFlags.contains(Flag.MULTI_FRAME)) {
                ArrayList<Texture> list = new ArrayList<Texture>();
                list.add(mProcessingIcon);
                animateProcessing(true);
                mGridTexture.setColumns(list.size());
                mListAdapter.addAll(list);
                updateIconTranslations();
                mGridTexture.setVisibility(list.size() > 0);
            }
            return;
        }

        // With neither gate set, the grid stays hidden and empty.
        if (!mFlags.contains(Flag.CAN_SHOW_ICONS)) {
            return;
        }

        AppSettings settings = CameraApp.getInstance().getSettings();
        ModeSetting modSetting = settings.getModeSetting();

        ArrayList<Texture> list = new ArrayList<Texture>();
        if (canShowNightMode()) {
            list.add(mNightModeIcon);
        }

        // Scene and raw icons need both the scene gate and a MOD_MOD_CAMERA value of "true".
        if (mFlags.contains(Flag.CAN_SHOW_SCENE) && Boolean.valueOf((String) CameraApp.getInstance()
                .getSettings().get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue())) {
            String sceneMode = settings.getSceneModeSetting().getValue();
            if (modSetting.isPhotoMode() && !"auto".equals(sceneMode)) {
                List<String> allowedValues = settings.getSceneModeSetting().
                        getAllowedSupportedValues();
                List<Integer> iconList = settings.getSceneModeSetting().
                        getAllowedSupportedIcons();
                // The icon list runs parallel to the allowed values; an unknown scene (index -1)
                // or a null icon entry leaves the scene icon out.
                int idx = allowedValues.indexOf(sceneMode);
                if (idx >= 0) {
                    Integer Icon = iconList.get(idx);
                    if (Icon != null) {
                        mSceneIcon.setResource(Icon, true);
                        list.add(mSceneIcon);
                    }
                }
            }

            // The raw icon appears in photo or pro mode when the file format is JPEG_RAW.
            if ((modSetting.isPhotoMode() || modSetting.isProMode())
                    && (ModFileFormatSetting.FileFormat.JPEG_RAW.equals(settings.
                            get(AppSettings.SETTING.MOD_FILE_FORMAT).getValue()))) {
                list.add(mRawIcon);
            }
        }

        if (mFlags.contains(Flag.CAN_SHOW_BUSY) &&
                (mFlags.contains(Flag.BG_PROC_RUNNING) || mFlags.contains(Flag.MULTI_FRAME))) {
            list.add(mProcessingIcon);
            animateProcessing(true);
        }

        if (mFlags.contains(Flag.SHOW_FLASH_STATUS)) {
            // While the xenon flash is not ready, the animated frames play; once it is ready, the
            // static last frame is shown.
            boolean preFlash = !mFlags.contains(Flag.XENON_FLASH_READY);
            list.add(preFlash ? mAnimatedFlash : mFlashIcon);
            animateFlash(preFlash);
        }

        mGridTexture.setColumns(list.size());
        mListAdapter.addAll(list);
        updateIconTranslations();
        // An empty list leaves the grid hidden, for example in idle with no night, scene, busy or
        // flash condition.
        mGridTexture.setVisibility(list.size() > 0);
    }

    /**
     * Update Zoom component icons translations.
     */
    private void updateIconTranslations() {
        // Positions are offsets of the grid's centre from the view's centre, so the half sizes
        // convert them to edge distances.
        float halfWidth = mViewSize.width / 2.0f;
        float halfHeight = mViewSize.height / 2.0f;

        // Distance of the row from the edge: OFFSET_LEFT plus 48 units scaled by density. For
        // example, OFFSET_LEFT of 20 px at density 2 gives 116 px.
        float gridLeft = OFFSET_LEFT + (mDensity * 48);

        float offset = OFFSET_LEFT;
        float offsetZoomCenter;
        float offsetZoomDim;

        float zoomCenterY = mZoomTexture.getLabelSize().y;

        /*
         * Rotate the grid with the display orientation.
         */
        mGridTexture.setPostRotation(new Rotation(mOrientation, 0, 0, 1));

        // The label's width pushes the grid aside only while the label is visible; otherwise the
        // grid sits right at the offset.
        if (mZoomTexture.isVisible()) {
            offsetZoomDim = offsetZoomCenter = mZoomTexture.getLabelSize().x;
        } else {
            offsetZoomDim = offsetZoomCenter = 0;
        }

        /*
         * We need to retrieve the grid layout size to properly position
         * the grid texture.
         */
        mGridTexture.setDirty();
        PointF size = mGridTexture.getLayoutSize();
        float sizeHalfWidth = size.x / 2;

        switch (mOrientation) {
        case 0: {
            // Example at orientation 0 with a 1080x1920 view, density 2, OFFSET_LEFT 20, a 100x40
            // label and an 80 px wide grid: offset = -540+20+100+12 = -408, x = -408+40 = -368, y
            // = 960-116-20 = 824.
            offset = -halfWidth + offset + offsetZoomDim + (mDensity * PADDING_SCENE);
            mGridTexture.setPostTranslation(
                    offset + sizeHalfWidth, halfHeight - gridLeft - zoomCenterY / 2, 0);
            break;
        }
        case 90:
        case 270: {
            // 90 and 270 mirror each other on x through the sign; the label's height sets x, and
            // its width plus the padding shifts the row along y.
            float sign = (mOrientation == 90 ? 1 : -1);
            offset = -halfWidth + offset + zoomCenterY / 2;
            float top = halfHeight - gridLeft - offsetZoomDim - (mDensity * PADDING_SCENE);
            mGridTexture.setPostTranslation(sign * offset, top - sizeHalfWidth, 0);
            break;
        }
        case 180: {
            // offsetZoomCenter always equals offsetZoomDim here, so 180 gives the same translation
            // as 0; any other orientation keeps the previous translation.
            offset = -halfWidth + offset + offsetZoomCenter + (mDensity * PADDING_SCENE);
            mGridTexture.setPostTranslation(offset + sizeHalfWidth,
                    halfHeight - gridLeft - zoomCenterY / 2, 0);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Indicates if the night mode icon can be shown.
     */
    private boolean canShowNightMode() {
        // Night icon requires all of these: flash auto and not needed, flash off, or a flash type
        // of 1; HDR not "on"; photo or pro mode; vision framework "on"; and the NIGHT_MODE flag
        // from lux.
        AppSettings settings = CameraApp.getInstance().getSettings();
        ModeSetting modeSetting = settings.getModeSetting();
        FlashSetting flashSetting = settings.getFlashSetting();
        VisionFwSetting vfSetting = settings.getVisionFwSetting();
        boolean isFlashNeeded = mFlags.contains(Flag.ENV_FLASH_NEEDED);
        boolean isFlashModeAutoAndNotNeeded =
                "auto".equals(settings.getFlashSetting().getValue()) &&
                !isFlashNeeded;
        boolean isFlashModeOff =
                "off".equals(settings.getFlashSetting().getValue());
        boolean isXenonDevice = 1 == flashSetting.getType();
        return (isFlashModeAutoAndNotNeeded || isFlashModeOff || isXenonDevice)
                && !"on".equals(settings.getHdrSetting().getValue()) &&
                (modeSetting.isPhotoMode() || modeSetting.isProMode()) &&
                "on".equals(vfSetting.getValue()) &&
                mFlags.contains(Flag.NIGHT_MODE);

    }

    /**
     * Set the zoom ratio.
     *
     * @param value index of the selected zoom ratio
     */
    private void setZoomRatio(int value) {
        // value is an index: for example, with ratios [100, 150, 200] and value 1, the label shows
        // 150 within 100..200. An empty list returns before updateIcons is called.
        List<Integer> ratios = getZoomSettingRatios();
        if (ratios.isEmpty()) {
            return;
        }
        int zoomVal = ratios.get(value);
        if (mCurrentRatio != zoomVal) {
            mCurrentRatio = zoomVal;

            mZoomTexture.updateLabelText(zoomVal, ratios.get(0),
                    ratios.get(ratios.size() - 1), ZOOM_DEFAULT_MAX_OPT_RATIO);
            mZoomTexture.setVisibility(true);
        } else if (value != 0) {
            mZoomTexture.setVisibility(true);
        }

        updateIcons();
    }

    /**
     * Set the zoom value to the given setting.
     *
     * @param val zoom ratio in percentage
     */
    private void setZoom(int val) {
        if (Util.DEBUG) {
            Log.d(TAG, "setZoom " + val);
        }

        // val is already a percentage. The label's maximum is the digital limit when
        // MOD_USE_DIGITAL_ZOOM is true, otherwise the optical one. For example, val 250 with "800"
        // and "300" and digital off gives a label of 250 within 100..300.
        AppSettings settings = CameraApp.getInstance().getSettings();
        String zoomModVal = (String) settings.get(AppSettings.SETTING.MOD_CAP_MAX_ZOOM).getValue();
        String zoomModValOptical = (String) settings
                .get(AppSettings.SETTING.MOD_CAP_MAX_OPTICAL_ZOOM).getValue();
        Boolean isDigital = (Boolean) settings
                .get(AppSettings.SETTING.MOD_USE_DIGITAL_ZOOM).getValue();
        try {
            Integer maxDigital = Integer.valueOf(zoomModVal);
            Integer maxOptical = Integer.valueOf(zoomModValOptical);
            mCurrentRatio = val;
            mZoomTexture.updateLabelText(val, ZOOM_DEFAULT_RATIO,
                    isDigital ? maxDigital : maxOptical, maxOptical);
            settings.get(AppSettings.SETTING.MOD_CURRENT_ZOOM).setValue(val);
        } catch (NumberFormatException e) {
            Log.w(TAG, "mod max zoom can't be converted to integer:" + zoomModVal);
        }
        sendUpdateIcons();
    }

    /**
     * Set the zoom indicator to moving or not moving.
     *
     * @param isZoomMoving true if the zoom is moving, false otherwise.
     */
    private void setZoomMoving(boolean isZoomMoving) {
        if (Util.DEBUG) {
            Log.d(TAG, "setZoomMoving:" + isZoomMoving);
        }
        // While zoom is allowed, moving starts the zoom animation at once; stopping keeps the
        // label for any ratio other than 100 and hides the zoom 1 s later. Without CAN_SHOW_ZOOM,
        // hideZoom runs immediately.
        if (mFlags.contains(Flag.CAN_SHOW_ZOOM)) {
            if (isZoomMoving) {
                animateZoom(true, false, NO_DELAY);
            } else {
                mFlags.addOrRemoveIf(mCurrentRatio != ZOOM_DEFAULT_RATIO, Flag.SHOW_ZOOM_LABEL);

                if (mZoomTexture.isVisible()
                        && mZoomTexture.getAlpha() > MIN_ALPHA_FOR_ZOOM_ANIM) {
                    animateZoom(false, mFlags
                            .contains(Flag.SHOW_ZOOM_LABEL), ONE_SEC_DELAY);
                }
            }
        } else {
            mFlags.addOrRemoveIf(mCurrentRatio != ZOOM_DEFAULT_RATIO, Flag.SHOW_ZOOM_LABEL);
            mZoomTexture.hideZoom(mFlags.contains(Flag.SHOW_ZOOM_LABEL));
        }
    }

    /*====================
     *    HELPERS
     *===================*/

    /**
     * Gets the Zoom value.
     */
    private int getZoomSettingValue() {
        return CameraApp.getInstance().getSettings().getZoomSetting().getValue();
    }

    /**
     * Gets the Zoom ratios.
     */
    private List<Integer> getZoomSettingRatios() {
        return CameraApp.getInstance().getSettings().getZoomSetting().getZoomRatios();
    }

    private FlashSetting getFlashSetting() {
        return CameraApp.getInstance().getSettings().getFlashSetting();
    }


    /**
     * This zoom helper triggers the zoom animation (Handler used to delay the animation).
     */
    private void animateZoom(final boolean zoom, final boolean showLabel, long delay) {
        // Removes every pending runnable on mHandler, including posted updateIcons calls and the
        // delayed visibility runnable, so only this latest animation request survives.
        mHandler.removeCallbacksAndMessages(null);
        if (delay > NO_DELAY) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mZoomTexture.enableZoomAnimate(zoom, showLabel);
                }
            }, delay);
        } else {
            mZoomTexture.enableZoomAnimate(zoom, showLabel);
        }
    }

    /**
     * Animates the processing icon.
     */
    private void animateProcessing(boolean visible) {
        if (visible) {
            // Rotates the processing icon with the values 360 and 0 over ROTATION_TIME, restarting
            // each cycle. The start and end callbacks switch the grid and renderer between
            // continuous and dirty-only rendering.
            GeneralAnimation processingAnimation = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void applyValue(Animation animation, float value) {
                            mProcessingIcon.setPostRotation(
                                    new Rotation(value, 0, 0, 1));
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mGridTexture.requestRenderContinuously(mProcessingIcon);
                            mRenderer.requestRenderContinuesly(ZoomComponent.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mGridTexture.requestRenderWhenDirty(mProcessingIcon);
                            mRenderer.requestRenderWhenDirty(ZoomComponent.this);
                        }
                    }, ROTATION_TIME, 360, 0, Animation.RepeatMode.RESTART, -1
            );
            // updateIcons always cancels first and then calls this again, so the rotation restarts
            // from its beginning on each rebuild.
            processingAnimation.startAnimation(mProcessingIcon, mOrientation);
            mAnimationTracker.addAnimation(processingAnimation, BG_PROC_ANIM_IDX);
        } else {
            mAnimationTracker.cancelAnimation(BG_PROC_ANIM_IDX);
        }
    }

    /**
     * Animates flash icon.
     */
    private void animateFlash(boolean visible) {
        if (visible) {
            // Turning the flash off only returns rendering to dirty-only; the frames are not
            // stopped here, and the animated icon simply drops out of the row.
            mAnimatedFlash.startAnimation();
            mGridTexture.requestRenderContinuously(mAnimatedFlash);
            mRenderer.requestRenderContinuesly(this);
        } else {
            mGridTexture.requestRenderWhenDirty(mAnimatedFlash);
            mRenderer.requestRenderWhenDirty(this);
        }
    }

    /**
     * Gets the max size of a ResourceTexture array.
     *
     * @param array the array of ResourceTexture.
     * @param widthAddition extra space for the width;
     * @param heightAddition extra space for the height.
     *
     * @return PointF object with the max with and height of the textures.
     */
    private PointF getMaxSize(ResourceTexture[] array, float widthAddition, float heightAddition) {
        // An empty array yields just the two additions, since both maxima start at 0.
        float maxWidth = 0;
        float maxHeight = 0;
        for (ResourceTexture w : array) {
            maxWidth = Math.max(maxWidth, w.getScaledWidth());
            maxHeight = Math.max(maxHeight, w.getScaledHeight());
        }
        return new PointF(maxWidth + widthAddition, maxHeight + heightAddition);
    }

    /**
     * Internal ZoomTexture, overrides setVisibility.
     */
    private ZoomTexture mZoomTexture =
            new ZoomTexture(mRenderer, this) {
        @Override
        public synchronized void setVisibility(boolean visible) {
            // The previous visibility is read before the super call, so the grid is re-placed only
            // on a real change, for example when the label appearing at orientation 0 shifts the
            // grid by the label's width.
            boolean origVisibility = super.isVisible();
            super.setVisibility(visible);
            // The icon positions depend on the zoom label visibility,
            // so recalc them when it changes.
            if (isTexInitialized() && origVisibility != visible) {
                updateIconTranslations();
            }
        }
    };
}
