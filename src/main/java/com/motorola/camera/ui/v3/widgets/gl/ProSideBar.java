/*
 * Draws a column of up to six pro-setting icons near the right edge of the preview, and fades it
 * in or out as the camera state machine enters states. State entry decides what happens: some
 * states start a fade-out, some hide the bar at once, and IDLE or the pro wheel state show it, but
 * only in pro mode. The collision policy and the show path share mMaxAlpha: the policy lowers it
 * and stores it, and a later show fades toward it. Textures must be loaded through
 * loadTexturesDeferred before any animation or translation update takes effect. Tapping an icon
 * dispatches an event that carries the tapped index.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.ProSettingWheelUI;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ProSideBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

public class ProSideBar extends iGlComponent {

     private static final String TAG = ProSideBar.class.getSimpleName();

    // Margins from the right and top of the window
    private static final float RIGHT_MARGIN = 40.0f;
    /**
     * Scaled by surface density in getOffsetFromTop, so 45 at density 3 becomes 135 pixels.
     */
    private static final float TOP_MARGIN = 45.0f;

    // Pro setting side bar max number
    private static final int M_SIDE_BAR_MAX_NUMBER = 6;

    /**
     * Keys under which the tracker stores each fade, so each fade direction can check whether the
     * opposite fade is still running before it returns early.
     */
    private static final int ANIM_FADE_IN = 1;
    private static final int ANIM_FADE_OUT = 2;

    private static final long FADE_DURATION = 200;

    private static final float MIN_ALPHA = 0.0f;
    private static final float MAX_ALPHA = 1f;

    private static final int BACKGROUND_COLOR = 0;

    private int[] mSideBarIcons;
    private ProSideBarTexture mTexture;

    // current max alpha which side bar texture can be presented.
    private float mMaxAlpha = MAX_ALPHA;

    /**
     * Holds the currently running fade. Both animate methods cancel every tracked animation before
     * they add their own, so at most one fade is live.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Writes each collision alpha into both mMaxAlpha and the texture. When another component
     * overlaps and the bar drops to a lower alpha, that cap is remembered, and the next IDLE show
     * fades only up to it.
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
        protected void setClickEnable(boolean enabled) {
            mTexture.setClickable(enabled);
        }
    };

    /**
     * Constructor
     * @param textureManager Texture manager.
     * @param apiWrapper The renderer.
     */
    public ProSideBar(iTextureManager textureManager, iRenderer apiWrapper) {
        super(textureManager, apiWrapper);

        initiSideBarContent();

        // Built after initiSideBarContent, so the icon array already exists when
        // loadTexturesDeferred hands it to the texture.
        mTexture = new ProSideBarTexture(mRenderer, this, M_SIDE_BAR_MAX_NUMBER) {
            @Override
            protected void onSingleTap(PointF position, int index) {
                // Taps whose index is six or more are ignored, so only real icon slots dispatch an
                // event.
                if (index < M_SIDE_BAR_MAX_NUMBER) {
                    clickBarItem(index);
                }
            }
        };

        setCollisionPolicy(mFadeCollisionPolicy);
    }

    /**
     * @see iGlComponent#getTag().
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * @see iGlComponent#loadTexturesDeferred().
     */
    @Override
    protected boolean loadTexturesDeferred() {
        // The view size must be set before loadTexture, and the texture loaded before
        // updateTranslation, because the translation reads the texture's layout size.
        mTexture.setViewSize(mViewSize);
        mTexture.loadTexture();
        updateTranslation(mViewSize);

        mTexture.setBackgroundColor(BACKGROUND_COLOR);
        mTexture.setIcons(mSideBarIcons);
        // The bar starts hidden. It only becomes visible through the fade-in callback in
        // animateShow.
        mTexture.setVisibility(false);

        return true;
    }

    @Override
    protected void unloadTextures() {
        // Guards against unloading textures that were never loaded.
        if (!isTexInitialized()) {
            return;
        }

        mTexture.unloadTexture();
    }

    /**
     * @see iGlComponent#onCameraStateEntry(States).
     */
    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case SETTING_BAR_LIST_OPENED:
            case EFFECTS_SETTING_OPENED:
            case CAPTURE_TIMER:
            case ZOOM_START:
            case CLOSE:
            case SWITCH_CAMERA_CLOSE:
            case BOUNCE_SETTING_TAB:
            case BOUNCE_GALLERY_TAB:
            case SS_PRE_KPI:
            case PANO_INIT_STOP_PREVIEW:
            case MS_CHECK_PRECONDITIONS:
            case SETTINGS_OPENING:
                // These states fade the bar out over FADE_DURATION instead of hiding it instantly.
                animateHide();
                break;

            case CAMERA_SELECT_UI:
            case DRAG_GALLERY:
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
            case MODE_UI:
            case MODE_SETUP:
                // These states hide the bar at once, with no animation and without touching
                // mMaxAlpha.
                mTexture.setVisibility(false);
                break;

            case IDLE:
                if (ProSettingWheelUI.isProMode()){
                    if (mTexture != null) {
                        mTexture.setDisplayOrientation(mOrientation);
                        mTexture.updateSideItem();
                        mTexture.showOrHideSideBarIcons();
                        // A cap of zero leaves the texture's side-bar alpha untouched. Item alpha
                        // is refreshed only when no cap is active. The fade that follows targets
                        // mMaxAlpha, so a cap of 0.5 fades the bar to half opacity.
                        if (mMaxAlpha != MIN_ALPHA) {
                            mTexture.resetSideBarAlpha(MAX_ALPHA);
                        }
                        if (mMaxAlpha == MAX_ALPHA){
                            mTexture.updateItemAlpha(true);
                        }
                    }
                    animateShow(mMaxAlpha);
                }
                break;

            case SETTINGS_PRO_WHEEL_OPENED:
                if (ProSettingWheelUI.isProMode()){
                    boolean needShowSideBar = true;
                    int currentClickIndex = -1;
                    // Without a bundle the defaults are true and -1. Index -1 takes the hide
                    // branch, so missing data never shows the bar.
                    Bundle bundleData = ((Bundle) state.getStateData());
                    if (bundleData != null){
                        needShowSideBar = bundleData.getBoolean("Need_Show");
                        currentClickIndex = bundleData.getInt("Current_click_index");
                    }
                    // Index -1 or 0, or a false Need_Show flag, hides the bar only when the
                    // texture reports it is wholly folded. Any other index refreshes the items and
                    // fades the bar to full alpha, ignoring the cap.
                    if (!needShowSideBar || currentClickIndex == -1 || currentClickIndex == 0) {
                        if (mTexture != null && mTexture.isWholeFold()) {
                            mTexture.setVisibility(false);
                        }
                    } else {
                        if (mTexture != null) {
                            mTexture.updateSideItem();
                        }
                        animateShow(MAX_ALPHA);
                    }
                }
                break;
            case EXPOSURE_COMP_SET:
            case EXPOSURE_COMP_CANCEL_AUTO_FOCUS:
                // Unlike the branches above, this one has no null check on mTexture.
                mTexture.updateSideItem();
                break;
            default:
                break;
        }
    }

    /**
     * @see iGlComponent#onCameraStateExit(States).
     */
    @Override
    public void onCameraStateExit(States state) {
        // Matched by state ordinal
        switch (state.ordinal()) {
            // On exit from any of these three states, the side items are refreshed from current
            // values.
            case 182:
            case 78:
            case 167:
                mTexture.updateSideItem();
                break;
            case 27:
                // Leaving this state clears any collision cap, so the next IDLE entry fades the
                // bar to full opacity.
                mMaxAlpha = MAX_ALPHA;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix,
            float[] translateMatrix) {
        mTexture.draw(viewMatrix, translateMatrix);
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix,
            float[] translateMatrix) {
        // Advances the fade before the visibility check. The returned flag tells the caller
        // whether to draw this frame.
        mTexture.onPreDraw(projectionMatrix, translateMatrix);
        mAnimationTracker.animationUpdate(projectionMatrix);
        return mTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewRes) {
        if (!isTexInitialized()) {
            return;
        }

        updateTranslation(previewRes);
    }

    private void updateTranslation(PreviewSize previewRes) {
        // X is half the preview width minus 40 dp. For example, width 1080 at density 3 gives 540
        // − 120 = 420. Y puts the bar's centre half its height above the mode slider's top, so the
        // bar's bottom sits on the slider.
        float BottomY = getOffsetFromBottom();
        float sideBarWidth = mRenderer.getSurfaceDensity() * RIGHT_MARGIN;
        float postTranslationX = previewRes.width /2.0f - sideBarWidth;
        float postTranslationY = BottomY + mTexture.getLayoutSize().y/2;
        mTexture.setPostTranslation(postTranslationX, postTranslationY, 0);
    }

    /**
     * Get offset from bottom of animation path.
     * @return Offset from bottom of animation path.
     */
    public float getOffsetFromBottom() {
        // Delegates to the mode slider's static position, using the current view height and
        // density.
        return ModesSliderTexture.getModesSliderTopYPosition(mRenderer.getSurfaceDensity(),mViewSize.height);
    }

    /**
     * Get offset from top of animation path.
     * @return Offset from Top of animation path.
     */
    public float getOffsetFromTop() {
        // Half the view height, minus the preview's top, minus 45 dp. For example, height 2000,
        // top 100 and density 3 give 1000 − 100 − 135 = 765.
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        float topMargin = TOP_MARGIN * mRenderer.getSurfaceDensity();
        float side = mViewSize.height/2.0f - previewRect.top - topMargin;
        return side;
    }

    public float getTopBarPos() {
        // Reads the y of the setting controls component from the texture manager, cast to
        // SettingTopBar.
        SettingTopBar topBarSetting = (SettingTopBar) mTextureManager
                .getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
        return topBarSetting.getPosition().y;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        return mTexture.onUiEvent(event);
    }

    @Override
    public void onRotate(int screenOrientation) {
        super.onRotate(screenOrientation);
        if (!isTexInitialized()) {
            return;
        }
        // Orientation is applied to the texture only once textures exist. The items are refreshed
        // so the icons follow the new rotation.
        mTexture.setDisplayOrientation(screenOrientation);
        mTexture.updateSideItem();
    }

    @Override
    public Vector3F getPosition() {
        return mTexture.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }


    public synchronized void animateShow(float alpha) {
        if (!isTexInitialized()) {
            return;
        }
        // Skips the fade when the bar is already visible at full alpha and no fade-out is pending.
        // EPSILON absorbs float drift in the alpha comparison.
        if (mTexture.isVisible() && (Math.abs(mTexture.getAlpha() - MAX_ALPHA) < EPSILON)
                && !mAnimationTracker.hasAnimation(ANIM_FADE_OUT)) {
            return;
        }

        // fade animation for view
        mAnimationTracker.cancelAnimations();
        GeneralAnimation.GeneralAnimationCallback callback = new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mTexture != null) {
                    mTexture.setVisibility(true);
                    // On show, clickability follows the collision policy, so a bar that is
                    // overlapped stays unclickable while it fades in.
                    mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                }
                // The renderer draws continuously for the length of the fade, then drops back to
                // on-demand rendering when the fade ends.
                mRenderer.requestRenderContinuesly(ProSideBar.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(ProSideBar.this);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mTexture.setAlpha(value);
            }
        };
        // Starts from the texture's current alpha, so a fade-out that is interrupted at 0.4 fades
        // back up from 0.4 rather than jumping.
        Animation fadeInAnim = new GeneralAnimation(callback, FADE_DURATION,
                mTexture.getAlpha(), alpha, Animation.RepeatMode.RESTART, 0);
        fadeInAnim.startAnimation(mTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeInAnim, ANIM_FADE_IN);
    }

    private synchronized void animateHide() {
        if (!isTexInitialized()) {
            return;
        }

        // Nothing to do if the bar is already hidden and no fade-in is about to make it visible.
        if (!mTexture.isVisible() && !mAnimationTracker.hasAnimation(ANIM_FADE_IN)) {
            return;
        }

        // fade animation for view
        mAnimationTracker.cancelAnimations();
        GeneralAnimation.GeneralAnimationCallback callback = new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Taps are disabled as soon as the fade-out begins.
                mTexture.setClickable(false);
                mRenderer.requestRenderContinuesly(ProSideBar.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is cleared only if the fade finished uncancelled, so a fade-in that
                // interrupted it keeps the bar shown. The post runs under this object's lock, the
                // same monitor the animate methods hold.
                if (!animation.isCanceled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ProSideBar.this) {
                                mTexture.setVisibility(false);
                            }
                        }
                    });
                }

                mRenderer.requestRenderWhenDirty(ProSideBar.this);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mTexture.setAlpha(value);
            }
        };
        Animation fadeOutAnim = new GeneralAnimation(callback,
                FADE_DURATION, mTexture.getAlpha(), MIN_ALPHA, Animation.RepeatMode.RESTART, 0);
        fadeOutAnim.startAnimation(mTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeOutAnim, ANIM_FADE_OUT);
    }

    private void clickBarItem(int index) {
        // The key matches the one read on SETTINGS_PRO_WHEEL_OPENED entry, so the tapped index
        // comes back through the state data.
        Bundle extras = new Bundle();
        extras.putInt("Current_click_index", index);
        Event openSettingsEvent = new Event(Event.ACTION.SETTINGS_PRO_WHEEL_OPENED, extras);
        mRenderer.dispatchEvent(openSettingsEvent);
    }


    /**
     * prepare side bar's content
     */
    private void initiSideBarContent() {
        // Each slot is indexed by the texture's own index constants. The array is passed to
        // setIcons in loadTexturesDeferred.
        mSideBarIcons = new int[M_SIDE_BAR_MAX_NUMBER];
        mSideBarIcons[ProSideBarTexture.FOLD_IDX] = 98;
        mSideBarIcons[ProSideBarTexture.EXP_IDX] = 128;
        mSideBarIcons[ProSideBarTexture.ISO_IDX] = 129;
        mSideBarIcons[ProSideBarTexture.SHUTTER_IDX] = 131;
        mSideBarIcons[ProSideBarTexture.WB_IDX] = 132;
        mSideBarIcons[ProSideBarTexture.MF_IDX] = 130;
    }

    public boolean isVisible() {
        // Reflects the texture's flag, which stays true through a fade-out until the posted hide
        // runs.
        return mTexture.isVisible();
    }
}
