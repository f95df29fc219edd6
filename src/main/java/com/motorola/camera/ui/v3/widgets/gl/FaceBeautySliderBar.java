/*
 * Draws and drives a face beauty level slider on the GL camera UI. Camera state entries decide
 * visibility: IDLE restores the saved level and fades the bar in when it is supported, and many
 * other states hide it at once or fade it out. getPosition places the bar from the current
 * orientation and surface size, and that result is reapplied on load, rotation and surface change.
 * Slider callbacks write the level into FaceBeautyLevelSetting and either post messages to
 * mHandler, which turns them into renderer events, or dispatch an event directly. show, hide, the
 * fades and the fade callbacks all take this object's lock, so visibility and touchability change
 * together.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FaceBeautyLevelSetting;
import com.motorola.camera.settings.FaceBeautySetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SliderBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SliderTexture;

public class FaceBeautySliderBar extends iGlComponent implements SliderTexture.SliderCallback {

    private static final String TAG = FaceBeautySliderBar.class.getSimpleName();
    private static final long DURATION = 200L;

    private static final int ANIM_FADE_IN = 1;
    private static final int ANIM_FADE_OUT = 2;
    /**
     * Message codes for mHandler; the handler treats any code other than BEAUTY_BAR_DRAG_MSG,
     * including 3, as the finished-drag case.
     */
    private static final int BEAUTY_BAR_DRAG_MSG = 1;
    private static final int BEAUTY_BAR_DRAG_DONE_MSG = 3;
    /**
     * Margin in density-independent units; getPosition multiplies it by mDensity, so density 3
     * gives 90 pixels.
     */
    private static final float BOTTOM_MARGIN_MODE_BAR = 30f;

    /**
     * Cleared by clearCollision and otherwise only read through subclasses or callers.
     */
    protected boolean mCollisionClickDisable;
    /**
     * Target alpha of the fade-in animation; clearCollision restores it to fully opaque.
     */
    protected float mMaxAlpha = 1.0f;
    private static final float BOTTOM_MARGIN_WITHOUT_TSB = 160;

    /**
     * Optimize handle beauty level and upload to settings
     * When drag handle, send msg
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = new Bundle();
            // Each message gets a fresh Bundle whose "drag_finish" flag matches the event type
            // being dispatched.
            if (BEAUTY_BAR_DRAG_MSG == msg.what) {
                bundle.putBoolean("drag_finish", false);
                mRenderer.dispatchEvent(new Event(Event.ACTION.BEAUTY_BAR_DRAG, bundle));
            } else {
                bundle.putBoolean("drag_finish", true);
                mRenderer.dispatchEvent(new Event(Event.ACTION.BEAUTY_BAR_DRAG_DONE, bundle));
            }
            return true;
        }
    });

    private SliderBarTexture mTexture;
    /**
     * Height of the navigation bar when the device has a soft TSB, otherwise 0.
     */
    private float mTsbOffset;
    /**
     * Pixels per density-independent unit, read from the renderer once textures load; getPosition
     * scales its margins with it.
     */
    private float mDensity;

    // Animation
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * GL-space center with the origin in the middle of the screen and y pointing up, derived from
     * the pixel-space center below.
     */
    private float mCenterX = 0.0f;
    private float mCenterY = 0.0f;
    private float mCenterXInScreen = 0.0f;
    private float mCenterYInScreen = 0.0f;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Constructor
     * @param textureManager this is the {@link iTextureManager} that will load, manage and unload
     *            the resources associated with this {@link iGlComponent}
     * @param renderer this is the {@link iRenderer} that will be used to manipulate the rendering
     *            properties of this {@link iGlComponent}
     */
    public FaceBeautySliderBar(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Screen size must be known before setCenterInScreen can convert pixel positions into
        // centered coordinates.
        getScreenSize();
        mTexture = new SliderBarTexture(renderer, this, mAnimationTracker, 30,
                Integer.valueOf("1"),
                Integer.valueOf("7"));
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Before textures load, events are never consumed, so touches fall through to other
        // components.
        return isTexInitialized() && mTexture.onUiEvent(event);
    }

    @Override
    protected boolean loadTexturesDeferred() {
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;
        // The progress width flag is true only when an external camera id is present, i.e. the id
        // is not -1.
        mTexture.setProgressWidth(CameraApp.getInstance().getExternalCameraId() != -1);
        mTexture.loadTexture();
        // The level set here is a starting value; entering IDLE replaces it with the clamped saved
        // level.
        mTexture.setDefaultLevel(Integer.valueOf("4"));
        mTexture.setPostTranslation(getPosition());
        // The bar loads hidden and becomes visible only through animateShow or show.
        mTexture.setVisibility(false);
        mDensity = mRenderer.getSurfaceDensity();
        return true;
    }

    /**
     * Beauty handle on the progress bar according to the face beauty level
     * performed by the user last time
     */
    private float getPositionFromSetting() {
        FaceBeautyLevelSetting face = CameraApp.getInstance()
                .getSettings().getBeautyLevelSetting();
        // A null saved value falls back to the setting's default.
        int level = Integer.valueOf(null == face.getValue() ? face.getDefaultValue() : face
                .getValue());
        int minLevel = Integer.valueOf(face.getMinValue());
        int maxLevel = Integer.valueOf(face.getMaxValue());

        return (float) (level - minLevel) / (maxLevel - minLevel);
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States newState) {
        switch (newState) {
            case INIT_START_PREVIEW:
            case SWITCH_START_PREVIEW:
            case SETTINGS_UPDATE_PARAMS:
            case VID_PRECAPTURE_SETUP:
                // Preview start and parameter updates only reset collision state; visibility is
                // left as it was.
                clearCollision();
                break;
            case DRAG_GALLERY:
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
            case MODE_SETUP:
            case CAMERA_SELECT_UI:
            case MODE_UI:
            case MS_CAPTURE:
            case SETTING_BAR_LIST_OPENED:
            case CAPTURE_TIMER:
            case SETTINGS_OPENING: {
                // These states hide the bar immediately, with no fade.
                hide();
                break;
            }
            case SETTINGS_OPENED_HELP:
            case SS_PRECAPTURE_SETUP: {
                if (isBarSupported()) {
                    hide();
                }
                break;
            }
            case SWITCH_CAMERA_CLOSE: {
                if (isBarSupported()) {
                    hide();
                }
                break;
            }
            case IDLE: {
                if (isBarSupported()) {
                    // Clamps the saved level into 1..7 before handing it to the texture: a saved 9
                    // becomes min(7, 9) = 7, a saved 0 becomes max(1, 0) = 1.
                    int defaultValue = Integer.valueOf("7");
                    int currentValue = Integer.valueOf(CameraApp.getInstance()
                            .getSettings()
                            .getBeautyLevelSetting().getValue());
                    // Make sure current level is valid
                    currentValue = Math.min(defaultValue, currentValue);
                    currentValue = Math
                            .max(Integer.valueOf("1"), currentValue);
                    mTexture.setDefaultLevel(Integer.valueOf(currentValue));
                    animateShow();
                    // Reapplies rotation and position so the freshly shown bar matches the current
                    // orientation.
                    setDisplayOrientation(mOrientation);
                } else {
                    // When the bar is unsupported in IDLE it fades out, and only if it is
                    // currently visible.
                    animateHide();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States oldState) {
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] previewMatrix, float[] texMx) {
        // Runs the texture's pre-draw, then advances any running fades; the return value reports
        // whether the texture is visible.
        mTexture.onPreDraw(viewMatrix, texMx);
        mAnimationTracker.animationUpdate(viewMatrix);
        mTexture.setAlpha(1f);
        mTexture.setIconVisiblity(true);
        return mTexture.isVisible();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] previewMatrix, float[] texMx) {
        mTexture.draw(viewMatrix, texMx);
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize) {
        if (!isTexInitialized()) {
            return;
        }
        // The soft TSB offset can change with the surface, so it is recomputed before
        // repositioning.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;
        float navBarHeight = CameraApp.getInstance().hasSoftTSB()
                ? CameraApp.getInstance().isLargeScreen() ? mRenderer.getSurfaceDensity()
                        : mRenderer.getSurfaceDensity()
                : mRenderer.getSurfaceDensity();
        float globalYOffset = mViewSize.height - mTsbOffset - navBarHeight;
        mTexture.setPostTranslation(getPosition());
    }

    // Moves the bar to the given screen coordinates.
    public void setCenterInScreen(float x, float y) {
        // Both coordinates within 1e-6 of the stored ones means no move, so the translation is not
        // rewritten.
        if (Math.abs(mCenterXInScreen - x) < 1E-06 && Math.abs(mCenterYInScreen - y) < 1E-06) {
            return;
        }
        mCenterXInScreen = x;
        mCenterYInScreen = y;
        // Pixel coordinates become centered GL coordinates with y flipped: on a 1080x1920 screen,
        // (540, 960) maps to (0, 0) and (0, 0) maps to (-540, 960).
        mCenterX = mCenterXInScreen - (float) mScreenWidth / 2;
        mCenterY = (float) mScreenHeight / 2 - mCenterYInScreen;
        mTexture.setPostTranslation(mCenterX, mCenterY, 0f);
    }

    public void getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) CameraApp.getInstance().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        // The pixel-space center starts at the middle of the screen, which is (0, 0) in GL space.
        mCenterXInScreen = (float) mScreenWidth / 2;
        mCenterYInScreen = (float) mScreenHeight / 2;
    }

    public synchronized void animateShow() {
        if (!isTexInitialized()) {
            return;
        }
        // Fades in when the bar is hidden or not fully opaque, starting from the current alpha so
        // an interrupted fade-out reverses smoothly.
        if (!mTexture.isVisible() || mTexture.getAlpha() != 1.0f) {
            // Cancels running fades first so only one animation drives the alpha.
            mAnimationTracker.cancelAnimations();
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation a) {
                    // Takes the same lock as show and hide because the callback runs outside this
                    // synchronized method; the bar becomes visible and touchable as the fade
                    // starts.
                    synchronized (FaceBeautySliderBar.this) {
                        if (null != mTexture) {
                            mTexture.setVisibility(true);
                            enableClick();
                        }
                    }
                    // Renders every frame while the fade runs; onAnimationEnd switches back to
                    // rendering only when dirty.
                    mRenderer.requestRenderContinuesly(FaceBeautySliderBar.this);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    mRenderer.requestRenderWhenDirty(FaceBeautySliderBar.this);
                }
            }, DURATION, mTexture.getAlpha(), mMaxAlpha,
                    Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mTexture, mOrientation);
            mAnimationTracker.addAnimation(animation, ANIM_FADE_IN);
        }
    }

    private synchronized void animateHide() {
        if (!isTexInitialized()) {
            return;
        }
        if (mTexture.isVisible()) {
            mAnimationTracker.cancelAnimations();
            // Cancels any touch in progress so a drag cannot keep changing the level during the
            // fade-out.
            mTexture.cancelTouch();
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation a) {
                    // Touch is disabled at the start, but visibility is cleared only at the end,
                    // so the fading bar stays drawn until its alpha reaches 0.
                    disableClick();
                    mRenderer.requestRenderContinuesly(FaceBeautySliderBar.this);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    if (null != mTexture) {
                        mTexture.setVisibility(false);
                    }
                    mRenderer.requestRenderWhenDirty(FaceBeautySliderBar.this);
                }
            }, DURATION, mTexture.getAlpha(), 0.0f,
                    Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mTexture, mOrientation);
            mAnimationTracker.addAnimation(animation, ANIM_FADE_OUT);
        }
    }

    /**
     * Resets the collision state of this {@link FaceBeautySliderBar}:
     * restores the maximum alpha and clears the collision click flag.
     */
    public void clearCollision() {
        mMaxAlpha = 1.0f;
        mCollisionClickDisable = false;
    }

    /**
     * Hides and disables this Bar.
     */
    public synchronized void hide() {
        if (!isTexInitialized()) {
            return;
        }
        // Unlike animateHide, this hides at once with no animation.
        disableClick();
        mTexture.setVisibility(false);
        mTexture.cancelTouch();
        // Stores the current translation as the GL-space center; the pixel-space center fields
        // keep their old values.
        mCenterX = mTexture.getPostTranslation().x;
        mCenterY = mTexture.getPostTranslation().y;
    }

    /**
     *shows this Bar.
     */
    public synchronized void show() {
        if (!isTexInitialized()) {
            return;
        }
        enableClick();
        mTexture.setVisibility(true);
    }

    /**
     * enable click.
     */
    public synchronized void enableClick() {
        mTexture.setTouchable(true);
    }

    /**
     * disable click.
     */
    public synchronized void disableClick() {
        mTexture.setTouchable(false);
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        // Before the surface size is known, the bar is placed at the origin.
        if (null == mViewSize) {
            return position;
        }
        // 48 units below the top edge; with density 3 and height 1920: 960 - 144 = 816, and the
        // bottom margin is 90.
        float startYPosition = mViewSize.height / 2.0f - mDensity
                * 48.0f;
        float bottomMarginPixels = mDensity * BOTTOM_MARGIN_MODE_BAR;
        // Midway between startYPosition and the top of the modes slider; used for the 90 and 270
        // placements.
        float endYPosition = (startYPosition + ModesSliderTexture.getModesSliderTopYPosition(
                mDensity, mViewSize.height)) / 2.0f;
        // Orientations other than 0, 90, 180 and 270 leave the position at the origin.
        switch (mOrientation) {
            case 0:
                // For orientation 0, y is the margin plus the larger of the modes slider top and
                // the distance from the screen center to the preview bottom; height 1920 with
                // preview bottom 1500 gives 960 - 1500 = -540, so the modes slider value wins when
                // it is larger.
                int spaceAboveHandle = CameraApp.getInstance().getPreviewRect().bottom;
                float spaceAboveHandle2 = ModesSliderTexture.getModesSliderTopYPosition(
                        mDensity, mViewSize.height);
                position.set(0, bottomMarginPixels + Math.max(spaceAboveHandle2,
                        (mViewSize.height / 2.0f - spaceAboveHandle)), 0);
                break;
            case 90:
                // For 90 and 270 the bar sits one margin in from the right or left edge
                // respectively.
                position.set(mViewSize.width / 2.0f - bottomMarginPixels, endYPosition, 0);
                break;
            case 180:
                position.set(0, startYPosition - bottomMarginPixels, 0);
                break;
            case 270:
                position.set(-mViewSize.width / 2.0f + bottomMarginPixels, endYPosition, 0);
                break;
            default:
                break;
        }
        return position;
    }

    /**
     * Supported only with the front camera, in photo mode, and with face beauty both offering and
     * set to "manual".
     */
    private boolean isBarSupported() {
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        FaceBeautySetting face = appSettings.getFaceBeautySetting();
        return appSettings.getCameraIdSetting().isFrontCamera()
                && appSettings.getModeSetting().isPhotoMode()
                && face.getSupportedValues().contains("manual")
                && "manual".equals(face.getValue());
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        setDisplayOrientation(orientation);
    }

    private void setDisplayOrientation(int orientation) {
        if (!isTexInitialized()) {
            return;
        }
        // Rotates the texture about the z axis by the orientation in degrees, then moves it to the
        // matching position.
        mTexture.setPreRotation(orientation, 0.0f, 0.0f, 1.0f);
        mTexture.setPostTranslation(getPosition());
    }

    /**
     * -1 means no released value is recorded; it is reset on each non-released slide.
     */
    private int mPreValue = -1;

    @Override
    public void onSlide(float progress, boolean touchReleased) {
        if (touchReleased) {
            // The int-to-float comparison skips a release only on an exact match: progress 4.0
            // after a stored 4 returns early, while 4.5 proceeds even though it truncates to 4
            // again.
            if (mPreValue == progress) {
                return;
            } else {
                mPreValue = (int) progress;
            }
            FaceBeautyLevelSetting face = CameraApp.getInstance()
                    .getSettings().getBeautyLevelSetting();
            // The level is stored as the truncated progress, so 4.8 is saved as "4".
            face.setValue(String.valueOf((int) progress));
            // Removes any pending message of this code before posting, so at most one stays
            // queued.
            mHandler.removeMessages(BEAUTY_BAR_DRAG_MSG);
            mHandler.sendMessage(mHandler.obtainMessage(BEAUTY_BAR_DRAG_MSG,
                    touchReleased));
        } else {
            // While the touch is held, mPreValue is reset and the other message code is posted,
            // with no removal of earlier ones.
            mPreValue = -1;
            mHandler.sendMessage(mHandler.obtainMessage(BEAUTY_BAR_DRAG_DONE_MSG,
                    touchReleased));
        }
        mTexture.setAlpha(1f);
    }

    @Override
    public void onSingleTap(float progress) {
        // A tap writes the level and dispatches BEAUTY_LEVEL directly, bypassing mHandler.
        FaceBeautyLevelSetting face = CameraApp.getInstance()
                .getSettings().getBeautyLevelSetting();
        face.setValue(String.valueOf((int) progress));
        mRenderer.dispatchEvent(new Event(Event.ACTION.BEAUTY_LEVEL));
        mTexture.setAlpha(1f);
    }
}
