/*
 * Draws and drives the camera's horizontal mode slider: one row of video, photo, mode and menu
 * button cells held in a ModeLayoutTexture, plus a colored top line and a caption naming the
 * current mode. setSize must run before any position-dependent call, because it computes the left,
 * middle and right stops that onItemClick, updateSliderPosText and animateMoveSlider compare
 * against and write into mSliderPos. Taps go through onItemClick to the component's switchMode,
 * and the resulting mode is shown again through updateSliderPosText, animateMoveSlider and
 * animateMenuAndModeBtn, which move the slider, choose the selected cell and animate the caption.
 * The move, remove and caption animations register an id in mRenders, so the renderer keeps
 * drawing continuously until the last of them ends.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.settings.ModeMenuSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.ModeSliderSetting;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ModeSliderComponent;
import com.motorola.camera.ui.v3.widgets.gl.ModesBaseComponent;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.ButtonCell;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.ModeLayoutTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.TableRow;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Owns the slider layout, caption and line, and forwards loading, pre-draw, drawing, visibility
 * and alpha calls to them.
 */
public class ModesSliderTexture extends AnimatedButtonTexture {
    private static final String TAG = ModesSliderTexture.class.getSimpleName();

    /**
     * Keys for mAnimationTracker and mRenders. ANIM_TEXT_HIDE is also passed as the hide
     * animation's delay in animateShowModeText, which gives that animation (5 + 1) * 260 = 1560
     * ms.
     */
    private static final int ANIM_MOVE = 1;
    private static final int ANIM_REMOVE = 2;
    private static final int ANIM_ROTATE = 3;
    private static final int ANIM_TEXT = 4;
    private static final int ANIM_TEXT_HIDE = 5;
    /**
     * These sizes are in density-independent units and are multiplied by mDensity wherever they
     * become pixel positions or sizes.
     */
    private static final int SLIDER_SIZE = 40;
    public static final int SLIDER_Y = 160;
    public static final int SLIDER_LARGE_WITH_TSB_Y = 192;

    private static final int TOP_LINE_HEIGHT = 2;

    /**
     * SLIDER_OFFSET_X is each cell's fixed extent in the row and also the distance between
     * neighboring slider stops. SLIDER_MOVE is how far the caption rises while it is shown.
     */
    private static final int SLIDER_OFFSET_X = 48;
    private static final int SLIDER_GAP = 8; // between buttons
    private static final int LINE_WIDTH = 56;
    private static final int SLIDER_MOVE = 15;

    private final ModeLayoutTexture mSlider;
    private AnimationTracker mAnimationTracker;
    private float mDensity;

    /**
     * Slider stops, set in setSize and null until then. mSliderPos is the slider's target
     * translation, and the mode methods overwrite its x with the x of one of these stops.
     */
    private Vector3F SLIDER_LEFT;
    private Vector3F SLIDER_MIDDLE;
    private Vector3F SLIDER_RIGHT;
    private FrameTexture mTopLine;
    private Vector3F mSliderPos;

    private TextTexture mModeText;

    private ButtonCell mVideoBtn;
    private ButtonCell mPhotoBtn;
    private ButtonCell mModeBtn;
    private ButtonCell mMenuBtn;

    private ModeSetting mModeSetting;
    private ModeMenuSetting mModeMenuSetting;
    private ModeSliderSetting mModeSliderSetting;

    private TableRow mRows;

    /**
     * Ids of the animations that currently need continuous rendering. The renderer falls back to
     * render-when-dirty only once this set is empty.
     */
    private Set<Integer> mRenders = Collections.newSetFromMap(new WeakHashMap<Integer, Boolean>());

    /**
     * Returns no event for the texture as a whole; the per-cell actions live in onItemClick.
     */
    @Override
    protected Event getButtonEvent() {
        return null;
    }

    /**
     * The density is read once here, so every dp-based size and position uses the surface density
     * from construction time.
     */
    public ModesSliderTexture(iTextureManager textureManager, iRenderer renderer, iGlComponent component) {
        super(renderer, component);
        mSlider = new ModeLayoutTexture(textureManager, renderer, component);
        mSlider.setBackgroundColor(Color.TRANSPARENT);
        mAnimationTracker = new AnimationTracker();
        mDensity = mRenderer.getSurfaceDensity();
        initModesSlider();
    }

    public ModeLayoutTexture getSlider() {
        return mSlider;
    }

    private void initModesSlider() {
        mTopLine = new FrameTexture(mRenderer, GlToolBox.Color.PRIMARY, false);
        // The post scale gets half of LINE_WIDTH and TOP_LINE_HEIGHT in pixels; at density 2 that
        // is 56 by 2.
        mTopLine.setPostScale(LINE_WIDTH * mDensity / 2.0f, TOP_LINE_HEIGHT * mDensity / 2.0f, 0.0f);

        mModeText = new TextTexture(mRenderer, null, 14.0f,
                ModeMenuTexture.HEADER_COLOR, Color.TRANSPARENT, TextTexture.SANS_SERIF_MEDIUM,
                2.0f, 2.0f, 2.0f, ModeMenuTexture.SHADOW_COLOR);

        // A single row, SLIDER_SIZE tall, holds every cell; layout empties and refills it.
        mRows = mSlider.row().height(SLIDER_SIZE).gravity(2).bg(GlToolBox.Color.BLUE);
        mVideoBtn = new ButtonCell(mRenderer, mComponent, 82, 83);
        mPhotoBtn = new ButtonCell(mRenderer, mComponent, 80, 81);
        mModeBtn = new ButtonCell(mRenderer, mComponent, 80, 81);
        mMenuBtn = new ButtonCell(mRenderer, mComponent, 78, 79);
        // The settings objects are fetched once and reused by the click, text and icon methods.
        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        mModeMenuSetting = CameraApp.getInstance().getSettings().getModeMenuSetting();
        mModeSliderSetting = CameraApp.getInstance().getSettings().getModeSliderSetting();
    }

    /**
     * Rebuilds the row from scratch, so calling it again never duplicates cells. Video or image
     * capture intents show only the matching single cell; otherwise all four cells are added in
     * the order video, photo, mode, menu.
     */
    public void layout() {
        // Each cell is pre-rotated about the z axis by the current display orientation.
        mVideoBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mPhotoBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mMenuBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mModeBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);

        mSlider.clearRowAndAdapter(mRows);
        boolean isVideoMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode();
        boolean isImageMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode();
        if (isVideoMode) {
            mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        } else if (isImageMode) {
            mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        } else {
            mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            mRows.col(mModeBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            mRows.col(mMenuBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        }

        mSlider.setDirty();
    }

    /**
     * Forwards the orientation to every cell, then runs a 520 ms rotation animation on the slider
     * that keeps both the slider and the component rendering continuously while it runs. It
     * restores render-when-dirty directly rather than going through mRenders.
     */
    @Override
    public void setDisplayOrientation(final int orientation) {
        super.setDisplayOrientation(orientation);

        mVideoBtn.setDisplayOrientation(orientation);
        mPhotoBtn.setDisplayOrientation(orientation);
        mModeBtn.setDisplayOrientation(orientation);
        mMenuBtn.setDisplayOrientation(orientation);

        mSlider.setDirty();

        GeneralAnimation rotate = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mSlider.requestRenderContinuously(mSlider);
                        mRenderer.requestRenderContinuesly(mComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSlider.requestRenderWhenDirty(mSlider);
                        mRenderer.requestRenderWhenDirty(mComponent);
                    }
                }, 520L, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        rotate.startAnimation(mSlider, mDisplayOrientation);
        mAnimationTracker.addAnimation(rotate, ANIM_ROTATE);
    }

    /**
     * Turns a tap on a cell into a switchMode call on the component, using mSliderPos to tell
     * which page is showing, so setSize must have run first. The defaults (direction RIGHT, mode
     * 1, menu mode 0) apply when the slider is at the right stop. Clicking is disabled before a
     * switch, except that photo and video taps leave it enabled during the first mode tutorial.
     */
    public synchronized void onItemClick(ButtonCell item) {
        if (Util.DEBUG) {
            Log.d(TAG, "onItemClick");
        }
        List<Integer> allowedSupportedValues = mModeSetting.getAllowedSupportedValues();
        boolean inFirstModeTutorial = CameraApp.getInstance().isInFirstModeTutorial();
        Event.DragDirection dir = Event.DragDirection.RIGHT;
        int toMode = 1;
        int toMenuMode = 0;
        // A mode-cell tap is ignored on the left page. From the middle stop it targets the middle
        // mode, and from the right stop mode 1; the stored menu mode is passed along.
        if (item.equals(mModeBtn) && !mSliderPos.equals(SLIDER_LEFT)) {
            setClickable(false);
            toMode = mSliderPos.equals(SLIDER_MIDDLE) ? mModeSetting.getMiddleMode() : toMode;
            toMenuMode = mModeMenuSetting.getMenuMode();
            ((ModesBaseComponent) mComponent).switchMode(toMode, toMenuMode, dir);
        } else if (item.equals(mMenuBtn) && !mMenuBtn.isSelected()) {
            setClickable(false);
            toMode = mSliderPos.equals(SLIDER_MIDDLE) ? mModeSetting.getMiddleMode() : toMode;
            toMenuMode = 1000;
            ((ModesBaseComponent) mComponent).switchMode(toMode, toMenuMode, dir);
        } else if ((item.equals(mPhotoBtn))) {
            // At the middle stop the photo cell dispatches an event instead of switching.
            if (mSliderPos.equals(SLIDER_MIDDLE)) {
                // Photo button in the middle position dispatches the slider photo event
                mRenderer.dispatchEvent(new Event(Event.ACTION.MODE_SLIDER_PHOTO, null));
            } else {
                if (!inFirstModeTutorial) {
                    setClickable(false);
                }
                // From the left stop the switch goes LEFT to the stored menu mode; from the right
                // stop it goes RIGHT to mode 1. In both cases the menu-mode argument is the middle
                // mode if it is still allowed, else 0.
                dir = mSliderPos.equals(SLIDER_LEFT) ? Event.DragDirection.LEFT : Event.DragDirection.RIGHT;
                toMode = mSliderPos.equals(SLIDER_LEFT) ? mModeMenuSetting.getMenuMode() : toMode;
                toMenuMode = allowedSupportedValues.contains(mModeSetting.getMiddleMode()) ? mModeSetting.getMiddleMode() : 0;
                ((ModesBaseComponent) mComponent).switchMode(toMode, toMenuMode, dir);
            }
        } else if (item.equals(mVideoBtn) && !mSliderPos.equals(SLIDER_RIGHT)) {
            if (!inFirstModeTutorial) {
                setClickable(false);
            }
            dir = Event.DragDirection.LEFT;
            toMode = mSliderPos.equals(SLIDER_MIDDLE) ? mModeSetting.getMiddleMode() : mModeMenuSetting.getMenuMode();
            ((ModesBaseComponent) mComponent).switchMode(toMode, 1, dir);
        }
    }

    /**
     * Brings selection, slider position, caption and mode cell in line with the current mode
     * setting; toMode is checked only against 1000. mSliderPos stays null until setSize runs,
     * which is why each write to it is guarded.
     */
    public synchronized void updateSliderPosText(int toMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateSliderPosText mode="+mModeSetting.getValue()+",menuMode="+mModeMenuSetting.getMenuMode()+",fromMode="+toMode);
        }
        int mode = mModeSetting.getValue();
        int menuMode = mModeMenuSetting.getMenuMode();
        boolean isVideoMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode();
        boolean isImageMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode();
        // Video or image capture intents pin the slider at the middle stop, select their single
        // cell, and show the caption for mode 1 or 0 respectively. This path skips the mode-cell
        // update.
        if (isVideoMode) {
            mVideoBtn.setSelected(true);
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_MIDDLE.x;
            }
            if (mSliderPos != null) {
                mSlider.setPostTranslation(mSliderPos);
            }
            updateText(1);
            return;
        } else if (isImageMode) {
            mPhotoBtn.setSelected(true);
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_MIDDLE.x;
            }
            if (mSliderPos != null) {
                mSlider.setPostTranslation(mSliderPos);
            }
            updateText(0);
            return;
        }
        // For 1000 the menu setting is forced to 1000 and the mode cell is hidden, while selection
        // and slider position stay as they are.
        if(toMode == 1000){
            if(menuMode != 1000){
                mModeMenuSetting.setValue(1000);
            }
            updateModeBtn(1000);
            return;
        }

        // In every other case the selection is cleared and then rebuilt from the page that the
        // current mode belongs to.
        selectedAll(false);
        if (ModeSetting.isRightPageMode(mode)) {
            mVideoBtn.setSelected(true);
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_RIGHT.x;
            }
            updateText(mode);
        } else if (ModeSetting.isMiddlePageMode(mode)) {
            // When mode 0 arrives while the slider still sits at the left stop, it is handed to
            // animateMoveSlider, which selects a cell when the move ends. The caption animation is
            // suppressed and clicking is not re-enabled there.
            if (mode == 0 && mSliderPos != null && mSliderPos.x == SLIDER_LEFT.x) {
                animateMoveSlider(mode, true, false);
            } else {
                mPhotoBtn.setSelected(true);
                if (mSliderPos != null) {
                    mSliderPos.x = SLIDER_MIDDLE.x;
                }
            }
            updateText(mode);
        } else if (ModeSetting.isLeftPageMode(mode)) {
            // A left-page mode is also stored as the menu mode, so the mode-cell icon updated
            // below matches it.
            if(menuMode != mode){
                mModeMenuSetting.setValue(mode);
                menuMode = mode;
            }
            mModeBtn.setSelected(true);
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_LEFT.x;
            }
            updateText(mode);
        }
        if (mSliderPos != null) {
            mSlider.setPostTranslation(mSliderPos);
        }
        // Passes the possibly updated menuMode, so the icon matches a left-page mode that was just
        // stored.
        updateModeBtn(menuMode);
        mSlider.setDirty();
    }

    private void selectedAll(boolean isSelected) {
        mVideoBtn.setSelected(isSelected);
        mPhotoBtn.setSelected(isSelected);
        mModeBtn.setSelected(isSelected);
        mMenuBtn.setSelected(isSelected);
    }

    /**
     * Clears the pressed look of all four cells; onUiEvent calls it when a touch lifts.
     */
    private void unpressedAll() {
        mVideoBtn.setPressed(false);
        mPhotoBtn.setPressed(false);
        mModeBtn.setPressed(false);
        mMenuBtn.setPressed(false);
    }

    /**
     * Over 260 ms, slides the menu cell and fades the mode cell, either removing the mode cell
     * (remove true) or bringing it back. The animated value runs between 0 and SLIDER_OFFSET_X *
     * mDensity. The menu cell moves along x by that value, the mode cell moves along y by its
     * negative, and the mode cell's alpha is 1 minus the value's fraction of the offset. At
     * density 2, removing runs from 0 to 96, so the alpha is 0.5 at 48. Adding runs from 96 to 0,
     * taking the alpha from 0 to 1.
     */
    public synchronized void animateMenuAndModeBtn(final int mode, final boolean remove) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateModeBtn toMode " + mode + " remove " + remove);
        }
        final float startX = remove ? 0.0f : SLIDER_OFFSET_X * mDensity;
        final float endX = remove ? SLIDER_OFFSET_X * mDensity : 0.0f;

        if (!remove) {
            // The icon is set before the cell reappears, so it never shows the old mode.
            updateModeIcon(mode);
        }
        if (ModeSetting.isLeftPageMode(mode)) {
            updateText(mode);
        }
        selectedAll(false);
        GeneralAnimation animeView = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_REMOVE);
                        mModeBtn.setVisibility(true);
                    }

                    @Override
                    public void applyValue(Animation animation, float interpolatedTime) {
                        mMenuBtn.moveCell(interpolatedTime, 0);
                        mModeBtn.moveCell(0, -interpolatedTime);
                        float alpha = 1.0f - (interpolatedTime / (SLIDER_OFFSET_X * mDensity));
                        mModeBtn.setAlpha(alpha);
                        mSlider.setDirty();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Snaps the cells to the final offset, alpha and visibility, so the end
                        // state does not depend on the last frame's value. On the left page it
                        // then selects the mode cell when adding or the menu cell when removing;
                        // this reads mSliderPos, so setSize must have run.
                        mMenuBtn.moveCell(endX, 0);
                        mModeBtn.moveCell(0, -endX);
                        mModeBtn.setAlpha(remove ? 0.0f : 1.0f);
                        mModeBtn.setVisibility(!remove);
                        requestRenderWhenDirty(ANIM_REMOVE);
                        if(mSliderPos.equals(SLIDER_LEFT)){
                            if(!remove){
                                mModeBtn.setSelected(true);
                            } else {
                                mMenuBtn.setSelected(true);
                            }
                        }
                        mSlider.setDirty();
                    }
                }, 260L, startX, endX,
                Animation.RepeatMode.RESTART, 0);
        animeView.setInterpolator(new LinearInterpolator());
        animeView.startAnimation(mMenuBtn, mDisplayOrientation);
        mAnimationTracker.addAnimation(animeView, ANIM_REMOVE);
        // The caption animation starts with delay 2, so it appears only after the 260 ms cell
        // animation has finished.
        animateShowModeText(mode, 2);
    }

    /**
     * Adding an id that is already present keeps a single entry, so one requestRenderWhenDirty
     * call with that id releases it.
     */
    public void requestRenderContinuously(Integer id) {
        mRenders.add(id);
        mRenderer.requestRenderContinuesly(mComponent);
    }

    /**
     * The component returns to render-when-dirty only when no tracked animation is left. For
     * example, if ANIM_MOVE and ANIM_TEXT are both running, ending the move leaves continuous
     * rendering on until the text animation also ends.
     */
    public void requestRenderWhenDirty(Integer id) {
        mRenders.remove(id);
        if(mRenders.isEmpty()){
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    /**
     * Resets the caption and line to invisible (alpha 0, line x-scale 0) and cancels any pending
     * show or hide animation, so neither can overwrite the reset.
     */
    public synchronized void hideModeText() {
        mModeText.setAlpha(0.0f);
        mTopLine.setAlpha(0.0f);
        mTopLine.setScale(0.0f, 1.0f, 0.0f);
        mAnimationTracker.cancelAnimation(ANIM_TEXT);
        mAnimationTracker.cancelAnimation(ANIM_TEXT_HIDE);
    }

    /**
     * Runs the value from 0 to delay + 1 over (delay + 1) * 260 ms. During the first delay units
     * it only makes the items visible. In the last unit, time goes from 0 to 1: the caption rises
     * from the line's translation by up to SLIDER_MOVE * mDensity and fades in, and the line
     * widens. With delay 2 the animation lasts 780 ms and the caption appears during its final 260
     * ms.
     */
    public synchronized void animateShowModeText(final int mode, final int delay){
        if (Util.DEBUG) {
            Log.d(TAG, "animateShowModeText mode "+ mode + " delay "+ delay);
        }
        hideModeText();
        final Vector3F begin = mTopLine.getPostTranslation();
        final Vector3F end = mTopLine.getPostTranslation();
        final float height = SLIDER_MOVE * mDensity;
        end.add(0.0f, height, 0.0f);
        GeneralAnimation animate = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_TEXT);
                    }

                    @Override
                    public void applyValue(Animation animation, float interpolatedTime) {
                        // Menu mode 1000 keeps the caption hidden, so only the line animates.
                        mModeText.setVisibility(mode != 1000);
                        mTopLine.setVisibility(true);
                        if(interpolatedTime < delay){
                            return;
                        }
                        float time = interpolatedTime-delay;
                        Vector3F translate = new Vector3F(begin);
                        translate.add(0.0f, height * time, 0.0f);
                        mModeText.setPostTranslation(translate);
                        mTopLine.setAlpha(time);
                        mModeText.setAlpha(time);
                        mTopLine.setScale(time, 1.0f, 0.0f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_TEXT);
                        mTopLine.setAlpha(1.0f);
                        mModeText.setAlpha(1.0f);
                        // The end handler snaps the caption to the raised position and sets both
                        // alphas and the line scale to full.
                        mModeText.setPostTranslation(end);
                        mTopLine.setScale(1.0f, 1.0f, 0.0f);
                    }
                }, (delay+1) * 260L, 0.0f, (delay+1) * 1.0f,
                Animation.RepeatMode.RESTART, 0);
        animate.setInterpolator(new LinearInterpolator());
        animate.startAnimation(mModeText, mDisplayOrientation);
        mAnimationTracker.addAnimation(animate, ANIM_TEXT);

        // For 1000 a hide animation starts straight away with delay ANIM_TEXT_HIDE; it fades the
        // line out during its last 260 ms, between 1300 and 1560 ms after it starts.
        if (mode==1000){
            animateHideModeText(ANIM_TEXT_HIDE);
        }
    }

    /**
     * Mirrors the show animation. After delay units, time counts down from 1 to 0, lowering the
     * caption from begin plus the full height back to begin while fading the caption and line. The
     * end handler hides both items and parks the caption at begin. The line's scale is left
     * unchanged.
     */
    public synchronized void animateHideModeText(final int delay){
        if (Util.DEBUG) {
            Log.d(TAG, "animateHideModeText "+ delay);
        }
        final Vector3F begin = mTopLine.getPostTranslation();
        final float height = SLIDER_MOVE * mDensity;
        GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_TEXT_HIDE);
                    }

                    @Override
                    public void applyValue(Animation animation, float interpolatedTime) {
                        if(interpolatedTime < delay){
                            return;
                        }
                        float time = 1.0f-(interpolatedTime-delay);
                        Vector3F translate = new Vector3F(begin);
                        translate.add(0.0f, height * time, 0.0f);
                        mModeText.setPostTranslation(translate);
                        mTopLine.setAlpha(time);
                        mModeText.setAlpha(time);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_TEXT_HIDE);
                        mTopLine.setAlpha(0.0f);
                        mTopLine.setVisibility(false);
                        mModeText.setVisibility(false);
                        mModeText.setAlpha(0.0f);
                        mModeText.setPostTranslation(begin);
                    }
                }, (delay + 1) * 260L, 0.0f, 1.0f * (delay + 1), Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mTopLine, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_TEXT_HIDE);
    }

    /**
     * Points mSliderPos at the stop for toMode's page, using the middle stop when toMode is
     * neither a left-page nor a right-page mode, then translates the slider there over 260 ms.
     * This needs setSize to have run. Clicking stays off during the move and comes back on at the
     * end only when shouldEnableClick is set; hideTop skips the caption animation.
     */
    public synchronized void animateMoveSlider(final int toMode,final boolean hideTop,final boolean shouldEnableClick) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateMoveSlider mode " + toMode +" cameraSwitch "+ hideTop
                    +" endClickable "+shouldEnableClick);
        }
        Vector3F start = mSlider.getPostTranslation();
        if(ModeSetting.isLeftPageMode(toMode)){
            mSliderPos.x = SLIDER_LEFT.x;
        } else if(ModeSetting.isRightPageMode(toMode)){
            mSliderPos.x = SLIDER_RIGHT.x;
        } else {
            mSliderPos.x = SLIDER_MIDDLE.x;
        }

        // Mode 1000 leaves the caption text unchanged.
        if(toMode != 1000){
            updateText(toMode);
        }

        selectedAll(false);
        setClickable(false);
        TranslateAnimation translate = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_MOVE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_MOVE);
                        if(shouldEnableClick){
                            setClickable(true);
                        }
                        // The selected cell is chosen by comparing mSliderPos with the stops when
                        // the move ends, so it follows the latest target. On the left stop the
                        // mode cell is preferred when it is visible, else the menu cell.
                        if(mSliderPos.equals(SLIDER_RIGHT)){
                            mVideoBtn.setSelected(true);
                            mSlider.setDirty();
                        } else if(mSliderPos.equals(SLIDER_MIDDLE)){
                            mPhotoBtn.setSelected(true);
                            mSlider.setDirty();
                        } else if(mSliderPos.equals(SLIDER_LEFT)){
                            if (mModeBtn.isVisible()) {
                                mModeBtn.setSelected(true);
                            } else {
                                mMenuBtn.setSelected(true);
                            }
                            mSlider.setDirty();
                        }
                        mSlider.setPostTranslation(mSliderPos);
                    }
                }, 260L, start, mSliderPos, Animation.RepeatMode.RESTART, 0);
        translate.startAnimation(mSlider, mDisplayOrientation);
        translate.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(translate, ANIM_MOVE);

        // show mode text
        if(!hideTop){
            animateShowModeText(toMode, 2);
        }
    }

    /**
     * Toggles tap, long-press and drag on the slider layout only; the super implementation is not
     * called.
     */
    @Override
    public void setClickable(boolean state) {
        mSlider.setClickable(state);
        mSlider.setLongClickable(state);
        mSlider.setDraggable(state);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches reach the slider only during the app's first mode tutorial or outside the
        // component's own first tutorial. Only down and up actions are forwarded; every other
        // action returns false. On up, all cells are unpressed before forwarding.
        if (CameraApp.getInstance().isInFirstModeTutorial()
                || !((ModeSliderComponent) mComponent).inFirstTutorial()) {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    unpressedAll();
                    mSlider.setDirty();
                }
                return mSlider.onUiEvent(event);
            }
        }
        return false;
    }

    /**
     * Menu mode 1000 hides the mode cell and shifts the menu cell by one offset, the same end
     * state animateMenuAndModeBtn reaches when removing. Any other value restores the icon, the
     * zero offsets and full alpha.
     */
    public void updateModeBtn(int menuMode) {
        if(menuMode == 1000){
            mModeBtn.setVisibility(false);
            mMenuBtn.moveCell(SLIDER_OFFSET_X * mDensity, 0.0f);
            mSlider.setDirty();
            return;
        }
        updateModeIcon(menuMode);
        mMenuBtn.moveCell(0.0f, 0.0f);
        mModeBtn.moveCell(0.0f, 0.0f);
        mModeBtn.setVisibility(true);
        mModeBtn.setAlpha(1.0f);
        mSlider.setDirty();
    }

    /**
     * Finds menuMode in the slider setting's allowed values and applies the normal and selected
     * icons at that index. If menuMode is absent, the icon stays unchanged. Both lists come from
     * getAllowedValues, so the inner loop lands on the same first index as the outer loop.
     */
    public void updateModeIcon(int menuMode) {
        List<Integer> modes = mModeSliderSetting.getAllowedValues();
        List<Integer> modesVaules = mModeSliderSetting.getAllowedValues();
        List<Integer> icons = mModeSliderSetting.getAllowedIcons();
        List<Integer> icons_selected = mModeSliderSetting.getAllowedSelectedIcons();
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i) == menuMode) {
                for (int j = 0; j < modesVaules.size(); j++) {
                    if (modesVaules.get(j) == menuMode) {
                        mModeBtn.updateButtonRes(icons.get(j), icons_selected.get(j));
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Finds mode's index in the mode setting's allowed values and uses the string at that same
     * index; mode 4 instead takes the string at index 0. A mode that is not in the list changes
     * nothing.
     */
    public void updateText(int mode) {
        List<Integer> stringValues = mModeSetting.getAllowedStrings();
        List<Integer> modes = mModeSetting.getAllowedValues();
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i) == mode) {
                String text = CameraApp.getInstance().getString(stringValues.get(i));
                if (modes.get(i) == 4) {
                    text = CameraApp.getInstance().getString(stringValues.get(0)).toUpperCase();
                }
                // setText is skipped when the caption already holds text, avoiding redundant
                // updates on repeated calls.
                if (mModeText.getText() == null ||
                        !mModeText.getText().equals(text)) {
                    mModeText.setText(text.toUpperCase());
                }
                break;
            }
        }
    }

    /**
     * layout runs before the slider loads, so the row holds the current cells. The caption starts
     * hidden until a show animation reveals it, clicking is enabled, and the final update selects
     * the cell for the current mode.
     */
    @Override
    public void loadTexture() {
        super.loadTexture();
        layout();
        mModeText.loadTexture();
        mModeText.setVisibility(false);
        mSlider.loadTexture();
        mTopLine.loadTexture();
        setClickable(true);
        // update text
        updateSliderPosText(mModeSetting.getCurrentMode());
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mSlider.unloadTexture();
        mTopLine.unloadTexture();
    }

    @Override
    public synchronized void setVisibility(boolean show) {
        super.setVisibility(show);
        mSlider.setVisibility(show);
    }

    /**
     * Animations advance first, so their values take effect on this frame's children.
     */
    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        mAnimationTracker.animationUpdate(viewMatrix);
        mTopLine.onPreDraw(viewMatrix, projectionMatrix);
        mSlider.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDrawFbo(float[] view, float[] projection) {
        mSlider.onDrawFbo(view, projection);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // mMvpMatrix is rebuilt from mMMatrix and the view matrix; the caption, line and slider
        // are then drawn in that order with the given matrices.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mModeText.draw(viewMatrix, projectionMatrix);
        mTopLine.draw(viewMatrix, projectionMatrix);
        mSlider.draw(viewMatrix, projectionMatrix);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mSlider.setAlpha(alpha);
        mTopLine.setAlpha(alpha);
    }

    @Override
    public Vector3F getPostTranslation() {
        return mSlider.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mSlider.getLayoutSize();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Sizes the slider to the preview width and one row in height, places it, and derives the
     * three stops from that placement. At density 2 with all four cells offered, slideOffset is
     * -48, so MIDDLE x is -48, LEFT x is 96 - 48 = 48, and RIGHT x is -48 - 96 = -144.
     */
    public void setSize(PreviewSize previewSize) {
        mSlider.setSize(previewSize.width, SLIDER_SIZE * mDensity);

        float bottom = SLIDER_Y;
        if (CameraApp.getInstance().isLargeScreen() &&
                CameraApp.getInstance().hasSoftTSB()) {
            bottom = SLIDER_LARGE_WITH_TSB_Y;
        }
        // Slider is offset by half a button width, unless only video or only photo capture is offered
        float slideOffset = -SLIDER_OFFSET_X * mDensity / 2.0f;
        boolean isVideoMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode();
        boolean isImageMode = CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode();
        if (isVideoMode || isImageMode) {
            slideOffset = 0.0f;
        }
        // For Low densities adjust some positions
        float lowDensityOffset = CameraApp.getInstance().isLowDensity(previewSize, mDensity)
                ? 26.0f * mDensity : 0.0f;

        // The row's center sits 20 dp (half of SLIDER_SIZE) below the bottom level. With a 1920
        // preview height, density 3, bottom 160 and no low-density shift, y = -960 + 140 * 3 =
        // -540.
        mSlider.setPostTranslation(slideOffset,
                -previewSize.height / 2.0f + (bottom - 20) * mDensity - lowDensityOffset, 0);
        // mSliderPos is taken from the slider after placement, and MIDDLE is built from it as a
        // new Vector3F; LEFT and RIGHT share its y.
        mSliderPos = mSlider.getPostTranslation();
        SLIDER_LEFT = new Vector3F(SLIDER_OFFSET_X * mDensity + slideOffset, mSliderPos.y, 0.0f);
        SLIDER_MIDDLE = new Vector3F(mSliderPos);
        SLIDER_RIGHT = new Vector3F(slideOffset - SLIDER_OFFSET_X * mDensity, mSliderPos.y, 0.0f);

        // The line sits half its height below the bottom level. With the numbers above, y = -960 -
        // 3 + 480 = -483.
        mTopLine.setPostTranslation(0.0f,
                -previewSize.height / 2.0f - TOP_LINE_HEIGHT * mDensity / 2.0f
                        + bottom * mDensity - lowDensityOffset, 0.0f);
    }

    /**
     * Returns the line's center y minus half its layout height.
     */
    public float getSliderTop() {
        Vector3F postTop = mTopLine.getPostTranslation();
        PointF line = mTopLine.getLayoutSize();
        return postTop.y - line.y / 2.0f;
    }

    /**
     * Returns a point one cell offset to the left of the slider's target; at density 2 with the
     * slider at the middle stop, x = -48 becomes -144.
     */
    public Vector3F getModePosition() {
        Vector3F position = new Vector3F(mSliderPos);
        position.subtract(SLIDER_OFFSET_X * mDensity, 0.0f, 0.0f);
        return position;
    }

    /**
     * A square one row tall, in pixels.
     */
    public PointF getModeSize() {
        return new PointF(SLIDER_SIZE * mDensity, SLIDER_SIZE * mDensity);
    }

    // Top Y position of the modes slider: -previewHeight/2 + SLIDER_Y (or the large screen
    // value with soft TSB) scaled by density
    public static float getModesSliderTopYPosition(float density, float previewHeight) {
        // The same level setSize uses for the line, but without the line's half height and the
        // low-density shift; a 1920 preview at density 3 gives -480.
        float bottom = SLIDER_Y;
        if (CameraApp.getInstance().isLargeScreen() && CameraApp.getInstance().hasSoftTSB()) {
            bottom = SLIDER_LARGE_WITH_TSB_Y;
        }
        return (-previewHeight / 2.0f + (bottom) * density);
    }

    /**
     * One cell offset in pixels, which is also the distance between neighboring stops.
     */
    public float getModeListIconOffset() {
        return (SLIDER_OFFSET_X * mDensity);
    }
}
