/*
 * Draws the camera's mode menu as a GL component: a menu texture over a dimmed black gradient
 * background, slid and faded in or out by tracked animations. Camera state entries drive it:
 * MODE_UI shows the menu, MODE_SETUP, MODE_HIDE_UI and SWITCH_CAMERA_CLOSE animate it away,
 * MODE_DRAG_KEY feeds drags to a drag handler, and several other states hide it at once. Each
 * frame onPreDraw advances the animations before the textures are predrawn, and onDraw paints
 * background then menu. Animation starts switch the renderer to continuous rendering and their
 * ends switch it back to render-when-dirty. Drag ends, taps and the back key pick a target mode
 * and call switchMode.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Event.DragDirection;
import com.motorola.camera.Event.SwitchCase;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeMenuSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation.RepeatMode;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModeMenuTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SecondaryGradientTexture;

public class ModeMenuComponent extends ModesBaseComponent{
    private static final String TAG = "ModeMenuComponent";
    /**
     * Vertical slide distance before scaling; every use multiplies it by mDensity.
     */
    public static final float ANIM_Y = 36F;

    private SecondaryGradientTexture mBackground;
    private ModeMenuTexture          mMenuTex;
    private AnimationTracker         mAnimationTracker;
    private ModeSetting              mModeSetting;
    private ModeMenuSetting          mModeMenuSetting;

    /**
     * The textures are created here, but their loading and initial placement happen later in
     * loadTexturesDeferred.
     */
    public ModeMenuComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        setupTextures();

        mAnimationTracker = new AnimationTracker();
        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        mModeMenuSetting = CameraApp.getInstance().getSettings().getModeMenuSetting();
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);
        // Before the textures are loaded only the base rotation is updated.
        if (!isTexInitialized()) {
            return;
        }
        // The menu rebuilds its supported textures for the new rotation only while it is showing.
        if (mMenuTex.isVisible()) {
            mMenuTex.addSupportedTextures(mViewSize, rotation);
        }
    }

    /**
     * RIGHT slides the whole menu in from one view width to the left at full alpha; UP starts
     * -ANIM_Y times density off on y and also fades the menu from 0 to 1; the background always
     * fades in. With density 3 the UP slide covers 108 units.
     */
    private void animateShow(final DragDirection direction) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShow direction = " + direction);
        }

        final Vector3F pre = new Vector3F();
        final Vector3F post = new Vector3F(0, 0, 0);

        if (direction == DragDirection.RIGHT) {
            // Drag menu starting from left side of the screen
            pre.set(-mViewSize.width, 0, 0);
            mMenuTex.setAlpha(1F);
            mMenuTex.setPostTranslation(pre);
        } else if (direction == DragDirection.UP) {
            // Drag only a portion of the menu if invoked from the bottom.
            pre.set(0, -ANIM_Y * mDensity, 0);
            post.set(0, 0, 0);

            mMenuTex.setAlpha(0);
        }

        // Mark the menu for redraw and drop any selection before the slide starts.
        mMenuTex.setDirty();
        mMenuTex.clearSelected();

        TranslateAnimation translate = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disable touch event handling.
                mMenuTex.setClickable(false);
                mMenuTex.setVisibility(true);
                mBackground.setVisibility(true);

                // Keep frames coming for the whole slide; onAnimationEnd goes back to
                // render-when-dirty.
                mRenderer.requestRenderContinuesly(ModeMenuComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The slide is removed from the tracker before its final offset is pinned, so the
                // menu rests at post, a zero offset.
                mAnimationTracker.cancelAnimation(ANIM_TRANS);

                mMenuTex.setPostTranslation(post);

                // Matches the end value of the background fade.
                mBackground.setAlpha(1);

                // Enable touch event handling.
                mMenuTex.setClickable(true);

                mRenderer.requestRenderWhenDirty(ModeMenuComponent.this);
            }
        }, TRANSLATE_DURATION, pre, post, RepeatMode.RESTART, 0);
        translate.startAnimation(mMenuTex, mOrientation);
        mAnimationTracker.addAnimation(translate, ANIM_TRANS);

        // Only the UP path fades the menu itself; RIGHT already set its alpha to 1.
        if (direction == DragDirection.UP) {
            FadeAnimation fade = new FadeAnimation(null, TRANSLATE_DURATION, 0f, 1f,
                    RepeatMode.RESTART, 0);
            fade.setInterpolator(new DecelerateInterpolator());
            fade.startAnimation(mMenuTex, mOrientation);
            mAnimationTracker.addAnimation(fade, ANIM_FADE);
        }

        FadeAnimation fade = new FadeAnimation(null, TRANSLATE_DURATION, 0f, 1f,
                RepeatMode.RESTART, 0);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.startAnimation(mBackground, mOrientation);
        mAnimationTracker.addAnimation(fade, ANIM_BG_FADE);
    }

    private void hide() {
        mMenuTex.setVisibility(false);
        mBackground.setVisibility(false);
    }

    /**
     * Starts from the menu's current offset. LEFT keeps its x, zeroes y and slides to one view
     * width left; DOWN resets to zero, moves to -ANIM_Y times density on y and fades the menu out;
     * other directions slide from the current offset back to zero. The background always fades
     * out.
     */
    private void animateHide(final DragDirection direction) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHide direction = " + direction);
        }

        // Modify translation based on direction.
        Vector3F po = mMenuTex.getPostTranslation();
        // Copied so editing pre leaves the menu's own translation untouched.
        final Vector3F pre = new Vector3F(po);
        final Vector3F post = new Vector3F(0, 0, 0);

        if (direction == DragDirection.LEFT) {
            // Drag to left
            pre.y = 0;
            post.set(-mViewSize.width, 0, 0);
        } else if (direction == DragDirection.DOWN) {
            // Drag down
            pre.set(0, 0, 0);
            post.set(0, -ANIM_Y * mDensity, 0);
        }

        mMenuTex.setDirty();
        // Both alphas are reset to 1 so each fade-out starts from full opacity.
        mMenuTex.setAlpha(1F);
        mBackground.setAlpha(1F);

        TranslateAnimation translate = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disable touch event handling.
                mMenuTex.setClickable(false);
                mMenuTex.setVisibility(true);
                mBackground.setVisibility(true);
                mRenderer.requestRenderContinuesly(ModeMenuComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationTracker.cancelAnimation(ANIM_TRANS);
                mMenuTex.setPostTranslation(post);
                // Visibility drops only once the slide has finished, after which
                // HIDE_MODE_UI_FINISHED is dispatched.
                mMenuTex.setVisibility(false);
                mBackground.setVisibility(false);

                mRenderer.requestRenderWhenDirty(ModeMenuComponent.this);
                dispatchViaHandler(new Event(Event.ACTION.HIDE_MODE_UI_FINISHED));
            }
        }, TRANSLATE_DURATION, pre, post, RepeatMode.RESTART, 0);
        translate.startAnimation(mMenuTex, mOrientation);
        mAnimationTracker.addAnimation(translate, ANIM_TRANS);

        if (direction == DragDirection.DOWN) {
            FadeAnimation fade = new FadeAnimation(null, TRANSLATE_DURATION, 1f, 0f,
                    RepeatMode.RESTART, 0);
            fade.setInterpolator(new DecelerateInterpolator());
            fade.startAnimation(mMenuTex, mOrientation);
            mAnimationTracker.addAnimation(fade, ANIM_FADE);
        }

        FadeAnimation fade = new FadeAnimation(null, TRANSLATE_DURATION, 1f, 0f,
                RepeatMode.RESTART, 0);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.startAnimation(mBackground, mOrientation);
        mAnimationTracker.addAnimation(fade, ANIM_BG_FADE);

    }

    /**
     * Sums horizontal drag distance into mOffsetX from the bundle's origin, delta_value and enable
     * entries, and keeps the bundle's SWITCH_CASE for the decision at drag end.
     */
    public class ModesDragBehavior extends DragBehavior {
        SwitchCase mSwitchCase;
        int mOffsetX = 0;

        public void drag(Bundle drag) {
            drag((PointF) drag.getParcelable("origin"), drag.getFloat("delta_value"),
                    drag.getBoolean("enable"), ModeMenuComponent.this);
            mSwitchCase = (SwitchCase) drag.getSerializable("SWITCH_CASE");
        }

        @Override
        public void onDragStart(PointF origin) {
            mOffsetX = 0;
        }

        @Override
        public void onDragApplyValue(float deltaX) {
            // The compound assignment truncates to int: offset 10 plus delta 0.7 stays 10.
            mOffsetX += deltaX;
        }
    }

    /**
     * At drag end service mode always backs out; a net drag over DELTA_THRESHOLD switches mode,
     * forward when positive and backward when negative; any other outcome, including a failed
     * switch, dispatches BACK_KEY.
     */
    public ModesDragBehavior mDragOpen = new ModesDragBehavior() {
        @Override
        public void onDragEnd(float x) {
            if (CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode()) {
                dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
            } else if (Math.abs(mOffsetX) > DELTA_THRESHOLD) {
                boolean success = false;

                // An offset of 80 is forward (slide LEFT) and -80 backward; exactly 50 or -50
                // fails the strict test above and backs out.
                if (mOffsetX >= DELTA_THRESHOLD) {
                    success = switchToDrag(mSwitchCase, false);
                } else if (Math.abs(mOffsetX) >= DELTA_THRESHOLD) {
                    success = switchToDrag(mSwitchCase, true);
                }

                if (!success) {
                    dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
                }
            } else {
                dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
            }
        }
    };

    /**
     * Passes vertical drag deltas to the menu texture as a point with zero x so the list scrolls;
     * ending the drag always dispatches BACK_KEY.
     */
    public ModesDragBehavior mDragScroll = new ModesDragBehavior() {
        @Override
        public void drag(Bundle touch) {
            super.drag(touch);
            mMenuTex.onDrag(touch.getBoolean("enable"), (PointF) touch.getParcelable("origin"),
                    new PointF(0, touch.getFloat("delta_value")), null, 0, 0);
        }

        @Override
        public void onDragEnd(float x) {
            super.onDragEnd(x);
            dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
        }
    };

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case MODE_SETUP: {
                final Bundle bModeTransition = (Bundle) state.getStateData();
                SwitchCase switchCase =
                        (SwitchCase) bModeTransition.getSerializable("SWITCH_CASE");
                // MODE_SETUP animates the menu away only when the switch began in the menu.
                if (switchCase == SwitchCase.MENU_SWITCH) {
                    animateHide((DragDirection) bModeTransition
                            .getSerializable("MODE_DIRECTION"));
                }
                break;
            }

            case MODE_DRAG_KEY:
                final Bundle drag = (Bundle) state.getStateData();

                // Do not allow touch background.
                mMenuTex.setClickable(false);
                mDragOpen.drag(drag);
                break;
            case MODE_HIDE_UI:
                final Bundle hideMode = (Bundle) state.getStateData();
                final DragDirection direction =
                        (DragDirection) hideMode.getSerializable("MODE_DIRECTION");
                // Only DOWN and LEFT have hide animations; other directions leave the menu as it
                // is.
                if (direction == DragDirection.DOWN || direction == DragDirection.LEFT
                ) {
                    animateHide(direction);
                }
                break;
            case MODE_UI:
                Bundle bModeTransition = (Bundle) state.getStateData();
                // UNKNOWN means no entry animation; otherwise supported textures are rebuilt for
                // the current size and orientation before sliding in.
                if (bModeTransition.getSerializable("MODE_DIRECTION") != DragDirection.UNKNOWN) {
                    mMenuTex.addSupportedTextures(mViewSize, mOrientation);
                    animateShow((DragDirection) bModeTransition
                            .getSerializable("MODE_DIRECTION"));
                } else {
                    // Drag UI has been shown already
                    mMenuTex.setClickable(true);
                }
                break;
            case SWITCH_CAMERA_CLOSE: {
                final Bundle bundle = (Bundle) state.getStateData();
                final DragDirection dir =
                        (DragDirection) bundle.getSerializable("MODE_DIRECTION");
                if (dir == DragDirection.DOWN
                ) {
                    animateHide(dir);
                }
                break;
            }
            // These states drop the menu at once without animating and leave the background as it
            // is.
            case ERROR:
            case SETTINGS_OPENING:
            case SETTINGS_PRO_WHEEL_OPENED:
            case VID_WAIT_FOR_MEMORY:
            case FIRST_USE_ANYWHERE_HELP:
            case PANO_START_PREVIEW:
                mMenuTex.setVisibility(false);
                break;
            case GALLERY_SECURE_PHOTO_OPENING:
            case GALLERY_OPENING:
            	// Hides both menu and background with no animation.
            	hide();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
    }

    /**
     * Chooses a target from the current mode and drag direction; a MENU_SWITCH counts as coming
     * from mode 1000. Returns false when no rule matches, so the caller backs out.
     */
    private boolean switchToDrag(Event.SwitchCase switchCase, boolean isBackward) {
        int targetMode = mModeMenuSetting.getMenuMode();
        int currentMode = mModeSetting.getCurrentMode();
        if (switchCase == Event.SwitchCase.MENU_SWITCH) {
            currentMode = 1000;
        }

        // Rules are tried in order. A middle-page mode going backward keeps the menu mode, going
        // forward picks 1; a right-page mode going backward picks the middle mode. When current
        // equals the menu mode, forward picks the middle mode and backward picks 1000 unless the
        // target is already 1000.
        if (ModeSetting.isMiddlePageMode(currentMode) && isBackward) {
            // Target stays the current menu mode.
        } else if (ModeSetting.isMiddlePageMode(currentMode) && !isBackward) {
            targetMode = 1;
        } else if (ModeSetting.isRightPageMode(currentMode) && isBackward) {
            targetMode = mModeSetting.getMiddleMode();
        } else if (currentMode == targetMode && !isBackward) {
            targetMode = mModeSetting.getMiddleMode();
        } else if (currentMode == targetMode && targetMode != 1000) {
            targetMode = 1000;
        } else {
            return false;
        }

        // Backward drags animate RIGHT and forward drags LEFT.
        switchMode(currentMode, targetMode, isBackward ? DragDirection.RIGHT : DragDirection.LEFT);
        return true;
    }

    /**
     * Taps are blocked first so a second tap cannot start another switch. Tapping the current mode
     * also stores it as the menu mode; the switch always starts from 1000 and animates DOWN.
     */
    public void switchToClick(int targetMode) {
        mMenuTex.setClickable(false);
        if (targetMode == mModeSetting.getCurrentMode()) {
            mModeMenuSetting.setValue(targetMode);
        }
        switchMode(1000, targetMode, DragDirection.DOWN);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        return mMenuTex.onUiEvent(ev);
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // A back release is used only while the menu shows and the stored menu mode is 1000,
        // switching from 1000 to mode 0 with a LEFT slide.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP &&
                mMenuTex.isVisible() &&
                mModeMenuSetting.getMenuMode() == 1000) {
            switchMode(1000,
                    0,
                    DragDirection.LEFT);
            return true;
        }
        return false;
    }

    private void setupTextures() {
        mMenuTex = new ModeMenuTexture(mTextureManager, mRenderer, this);
        mBackground = new SecondaryGradientTexture(mRenderer,
                GlToolBox.Color.BLACK,
                0.6F,
                0.3F);
        // Runs once, at construction.
        mMenuTex.initAllowedTextures();
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();
        // The background is scaled to cover the whole view, and both textures start hidden.
        mBackground.setPostScale(mViewSize.width, mViewSize.height, 0);
        mBackground.loadTexture();
        mBackground.setVisibility(false);

        mMenuTex.setVisibility(false);
        mMenuTex.loadTexture();
        mMenuTex.setDraggable(false);
        // The menu starts half a view width to the left: a 1080-wide view gives an x offset of
        // -540.
        mMenuTex.setPostTranslation(-mViewSize.width / 2f, 0, 0);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Nothing to release if loading never ran.
        if(!isTexInitialized()) {
            return;
        }
        mMenuTex.unloadTexture();
        mBackground.unloadTexture();

        // The base class is unloaded after this component's own textures are released.
        super.unloadTextures();
    }

    @Override
    public boolean onPreDraw(float[] texMatrix, float[] internalTexMatrix, float[] mvpMatrix) {
        super.onPreDraw(texMatrix, internalTexMatrix, mvpMatrix);
        // update animation
        mAnimationTracker.animationUpdate(texMatrix);

        mBackground.onPreDraw(texMatrix, mvpMatrix);
        mMenuTex.onPreDraw(texMatrix, mvpMatrix);

        // Reports work to draw while either texture is visible, including during a fade-out.
        return mMenuTex.mVisible || mBackground.mVisible;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDrawFbo(float[] texMatrix, float[] internalTexMatrix, float[] mvpMatrix) {
        // Only the menu takes part in the framebuffer pass.
        mMenuTex.drawFbo(texMatrix, mvpMatrix);
    }

    @Override
    public void onDraw(float[] texMatrix, float[] internalTexMatrix, float[] mvpMatrix) {
        // Background first so the menu is drawn above it.
        mBackground.draw(texMatrix, mvpMatrix);
        mMenuTex.draw(texMatrix, mvpMatrix);
    }

    /**
     * Minimum net horizontal drag, compared with mOffsetX when a drag ends.
     */
    private static final float DELTA_THRESHOLD = 50;
    /**
     * Tracker keys; each slide's end cancels ANIM_TRANS on its own.
     */
    private static final int ANIM_TRANS = 1;
    private static final int ANIM_FADE = 2;
    private static final int ANIM_BG_FADE = 3;
    /**
     * Shared duration of every slide and fade started here.
     */
    public static final long TRANSLATE_DURATION = 260;
}
