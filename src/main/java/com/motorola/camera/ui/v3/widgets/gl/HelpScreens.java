/*
 * Shows step-by-step tutorial overlays on top of the camera preview and drives them from camera
 * state changes. Entering a help state builds an ordered array of ScreenConfig values, and show()
 * displays one entry of it by making the matching textures visible, setting their text and
 * positioning them. Taps on the button advance the index through singleTap(), and the back key
 * steps it back through checkBackKey(). When the array runs out, first-use settings are cleared
 * and a completion event is dispatched. mCurrentScreenConfig and mCurrentScreenIdx are the shared
 * state; a null array means no help is showing, and delayed runnables and callbacks check for that
 * before acting.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedBitmapTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedDragTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.CheckboxTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ExposureSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.NinePatchTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Region;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.RoiTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A component to show help screens in the UI.
 */
public class HelpScreens extends iGlComponent {

   /** Default renderer constructor */
   public HelpScreens(iTextureManager texManager, iRenderer renderer) {
      super(texManager, renderer);

      final Resources res = CameraApp.getInstance().getResources();

      // Every texture is created here, but none is usable until loadTexturesDeferred() loads it;
      // onCameraStateEntry and unloadTextures check isTexInitialized() for that reason.
      mRoiTex = new RoiTexture(renderer,null,HelpScreens.this);
      mTopBarItem = new ResourceTexture(renderer, -1);
      mButtonTex = new ButtonTextTexture(
            renderer,
            res.getString(R.string.help_next).toUpperCase(),
            BUTTON_TEXT_SIZE_SP,
            BUTTON_TEXT_COLOR, 0);
      mNinePatchTexture = new ButtonNinePatchTexture(renderer);
      mHeaderTex = new TextTexture(renderer, EMPTY, HEADER_TEXT_SIZE_SP, res.getColor(R.color.app_theme), 0);
      mDescriptionTex = new TextTexture(renderer, EMPTY, DESCRIPTION_TEXT_SIZE_SP, DESCRIPTION_COLOR, 0);
      mResourceTex = new ResourceTexture(renderer);
      mAnimResourceTex = new AnimatedBitmapTexture(renderer);
      mCheckBoxTex = new CheckboxTexture(renderer, true);
      // The drag texture starts at the origin and is repositioned per screen through setDegree,
      // setGap and setTranslationDistance in show().
      mModesDragTex = new AnimatedDragTexture(renderer,new Vector3F(0,0,0),183);
   }

   @Override
   protected String getTag() {
      return TAG;
   }

   @Override
   public synchronized boolean loadTexturesDeferred() {
      // Density, the soft bar offset and the RTL flag are read first because the word-wrap widths
      // and alignments below depend on them.
      mDensity = mRenderer.getSurfaceDensity();
      mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
      mIsRtl  = CameraApp.getInstance().isRtlLanguage();

      /* Next button */
      mButtonTex.loadTexture();
      mButtonTex.setVisibility(false);
      mButtonTex.setTypeface(TextTexture.SANS_SERIF_BOLD);
      mModesDragTex.loadTexture();
      /* Button background */
      mNinePatchTexture.loadTexture();
      // The background starts with the unpressed drawable;
      // ButtonNinePatchTexture.updateDrawableState swaps it while pressed.
      mNinePatchTexture.setResource(BUTTON_UNPRESSED_RES);
      mNinePatchTexture.setExpandableRegion(NINE_PATCH_DISSECTION);
      mNinePatchTexture.setVisibility(false);
      mNinePatchTexture.setLayoutPadding(
            new Region(26f, 11f, 26f, 11f));
      // The background is sized to the button text's layout plus the 26 by 11 padding above, so it
      // must be measured after the button text is loaded. show() re-measures it whenever the text
      // changes.
      mNinePatchTexture.setContentSize(mButtonTex.getLayoutSize());
      mNinePatchTexture.relayoutTexture();
      mNinePatchTexture.setClickable(true);

      /* Header */
      mHeaderTex.loadTexture();
      mHeaderTex.setVisibility(false);
      mHeaderTex.setTypeface(TextTexture.SANS_SERIF);
      mHeaderTex.setTextAlign(
            mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
      // Wrap width is the view width minus 16 dp on each side. For example, a 1080 px wide view at
      // density 3 gives 1080 - 96 = 984 px. positionTextures later overrides this per screen.
      mHeaderTex.setWordWrapWidth(
            (int)(mViewSize.width - PADDING * mDensity * 2));
      mHeaderTex.setRtl(mIsRtl);

      /* Description */
      mDescriptionTex.loadTexture();
      mDescriptionTex.setVisibility(false);
      mDescriptionTex.setTypeface(TextTexture.SANS_SERIF);
      mDescriptionTex.setTextAlign(
            mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
      mDescriptionTex.setWordWrapWidth(
            (int)(mViewSize.width - PADDING * mDensity * 2));
      mDescriptionTex.setLineSpacingMultiplier(DESCRIPTION_LINE_SPACE_MULTI);
      mDescriptionTex.setRtl(mIsRtl);

      /* Portrait ROI, exposure bar and image textures */
      mRoiTex.loadTexture();
      mRoiTex.setAlpha(1);
      setRoiActive(mRoiTex, false);
      // The exposure slider is built here, not in the constructor, and takes the shared animation
      // tracker and the view size.
      mExposureTexture = new ExposureSliderTexture(mRenderer, this, mAnimationTracker, mViewSize);
      mExposureTexture.loadTexture();
      mExposureTexture.setExposure(0);

      mTopBarItem.loadTexture();
      mResourceTex.loadTexture();
      mAnimResourceTex.loadTexture();
      mCheckBoxTex.loadTexture();
      // Ends with everything hidden and the preview at full alpha, so nothing shows until a help
      // state is entered.
      show(null,0);
      return true;
   }

   @Override
   protected synchronized void unloadTextures() {
      // Skipping this when nothing was loaded avoids unloading textures that were never loaded.
      if (!isTexInitialized()) {
         return;
      }
      mAnimationTracker.clearAnimations();
      mHeaderTex.unloadTexture();
      mDescriptionTex.unloadTexture();
      mNinePatchTexture.unloadTexture();
      mButtonTex.unloadTexture();
      mModesDragTex.unloadTexture();
      mRoiTex.unloadTexture();
      mExposureTexture.unloadTexture();
      mTopBarItem.unloadTexture();
      mResourceTex.unloadTexture();
      mAnimResourceTex.unloadTexture();
      mCheckBoxTex.unloadTexture();
   }

   @Override
   public void onCameraStateEntry(States state) {
      if (!isTexInitialized()) {
         return;
      }
      // State data is null on a fresh entry, or an IState.EVENTS value when the state is
      // re-entered with a key event such as BACK_KEY.
      Object objTutorialMode = state.getStateData();
      switch(state) {
         case FIRST_USE:
            // On a fresh entry the screen list is built from first-use settings. If every flag is
            // already cleared the list is empty, and HELP_COMPLETE is sent at once instead of
            // showing an empty tutorial.
            if (objTutorialMode == null){
               ScreenConfig[] firstUseScreens = getFirstTutorialScreen();
               if (firstUseScreens.length>0){
                  show(firstUseScreens, 0);
               } else {
                  mRenderer.dispatchEvent(new Event(Event.ACTION.HELP_COMPLETE));
               }
            } else if ((objTutorialMode != null) && (objTutorialMode instanceof IState.EVENTS)){
               checkBackKey(state);
            }
            break;
         case FIRST_USE_PANORAMA_HELP:
            // A false return means no back key was pending, so the one-screen panorama tutorial is
            // shown. If back was handled at index 0, the panorama first-use flag is cleared so the
            // tutorial is not offered again.
            if (!checkBackKey(state)) {
               show(getPanoramaScreen(), 0);
            }
            else if(mCurrentScreenIdx == 0) {
               CameraApp.getInstance().getSettings().getFirstTimePanoramaUseSetting().setValue(false);
            }
            break;
         case FIRST_USE_ANYWHERE_HELP:
             // The tap-anywhere tutorial has two screens. When back is handled and the index ends
             // at 0, its first-use flag is cleared.
             if (objTutorialMode == null){
                show(getTapAnywhereScreen(), 0);
             } else if ((objTutorialMode != null) && (objTutorialMode instanceof IState.EVENTS)){
                if(checkBackKey(state) && (mCurrentScreenIdx == 0)) {
                   CameraApp.getInstance().getSettings().getFirstTimeUseTapAnywhereSetting().setValue(false);
                }
             }
             break;
         case SETTINGS_OPENED_HELP:
            // This flag stays true until the SETTINGS_OPENED_HELP state exits.
            // getModeButtonPosition uses it to pick the mode-icon x offset.
            mInSettingsHelp = true;
            if (!checkBackKey(state)) {
               show(getHelpScreen(), 0);
            }
            break;
         case CLOSE:
         case ERROR:
            // Removing the callback stops the zoom callback from dispatching events after close.
            // Clearing the tracker stops the ROI animations.
            mModesDragTex.setAnimationCallback(null); // Because of this call we need to check that mModesDragTex is initialized.
            mAnimationTracker.clearAnimations();
            break;
      }
   }

   /**
    * Builds the list shown from settings, which ignores first-use flags. Pinch zoom is included
    * only when tap-anywhere is off, pro mode only when the feature is supported, and the mode drag
    * screen always, so the result is never empty.
    */
   private ScreenConfig [] getHelpScreen() {
      List<ScreenConfig> screens = new ArrayList<>();
      if (!CameraApp.getInstance().getSettings().getTapAnywhereSetting().isTapAnywhere()) {
         screens.add(ScreenConfig.PINCH_ZOOM_TUTORIAL);
      }
      if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE)) {
         screens.add(ScreenConfig.SCREEN_PROMODE_SWITCH);
      }
      screens.add(ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL);
      return screens.toArray(new ScreenConfig[screens.size()]);
   }

   @Override
   public void onCameraStateExit(States state) {
      // Exit is handled only when the state carries a Bundle; any other data, including null,
      // returns at once.
      Object objTutorialMode = state.getStateData();
      if (objTutorialMode == null || !(objTutorialMode instanceof Bundle)) {
         return;
      }

      Bundle stateData = (Bundle) state.getStateData();
      switch(state) {
         case FIRST_USE:
            // The pinch-zoom first-use flag is cleared only when the aborted list contained that
            // screen. The general tutorial flag is cleared in every case.
            if (stateData.getBoolean("exit_tutorial")) {
               if (mCurrentScreenConfig != null &&
                   Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.PINCH_ZOOM_TUTORIAL)){
                  CameraApp.getInstance().getSettings().getFirstTimeUsePinchZoomSetting().setValue(false);
               }
               // This hides before clearing the setting, and it also nulls mCurrentScreenConfig,
               // which makes pending delayed animations return without starting.
               show(null, 0);
               CameraApp.getInstance().getSettings().getFirstTimeUseTutorialSetting().setValue(false);
            }
            break;
         case SETTINGS_OPENED_HELP:
            // The flag is cleared here regardless of the exit_tutorial flag.
            mInSettingsHelp = false;
            break;
         case FIRST_USE_ANYWHERE_HELP:
            if (stateData.getBoolean("exit_tutorial")){
               show(null, 0);
            }
            break;
         case CLOSE:
         case ERROR:
            // The screen state is reset here so that a later back key or tap does not index into a
            // stale array.
            mModesDragTex.stopAnimation();
            mCurrentScreenConfig = null;
            mCurrentScreenIdx = 0;
            break;
      }
      return;
   }

   /**
    * Builds the first-use list in a fixed order: pinch zoom, then pro mode, then mode drag. For
    * example, with every flag set, tap-anywhere off, no mod camera attached and pro mode
    * supported, the result has three screens, and the button reads Next, Next, then OK.
    */
   private ScreenConfig[] getFirstTutorialScreen(){
      final AppSettings appSettings = CameraApp.getInstance().getSettings();
      boolean userFirstTutorial = appSettings.getFirstTimeUseTutorialSetting().getValue();
      boolean userFirstPinchZoom = appSettings.getFirstTimeUsePinchZoomSetting().getValue();
      // An attached mod camera is treated like a completed tap-anywhere flag here; it only
      // suppresses the pinch-zoom screen.
      boolean userFirstTapAnywhere = ModHelper.isModCameraAttached();
      boolean proModeTapAnywhere = CameraApp.getInstance().getSettings().getTapAnywhereSetting().isTapAnywhere();
      boolean userFirstProMode = CameraApp.getInstance().getSettings().getFirstTimeUseProModeSetting().getValue()
            && CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE);

      List<ScreenConfig> screens = new ArrayList<>();
      // Pinch zoom is offered only when tap-anywhere is off, its first-use flag is still set and
      // no mod camera is attached.
      if (!proModeTapAnywhere && userFirstPinchZoom && !userFirstTapAnywhere) {
         screens.add(ScreenConfig.PINCH_ZOOM_TUTORIAL);
      }
      if (userFirstProMode) {
         screens.add(ScreenConfig.SCREEN_PROMODE_SWITCH);
      }
      if (userFirstTutorial) {
         screens.add(ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL);
      }

      return screens.toArray(new ScreenConfig[screens.size()]);
   }

   /**
    * Always two screens, in order: take-photo, then drag-for-focus. The drag-for-focus screen is
    * the one that starts the ROI and exposure animation.
    */
   private ScreenConfig[] getTapAnywhereScreen(){
      ArrayList<ScreenConfig> screenList = new ArrayList<ScreenConfig>();
      screenList.add(ScreenConfig.SCREEN_TAKE_PHOTO);
      screenList.add(ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
      return screenList.toArray(new ScreenConfig[screenList.size()]);
   }

   /**
    * Always exactly one screen, chosen by the tap-anywhere setting, so the back key on it always
    * lands on index 0.
    */
   private ScreenConfig[] getPanoramaScreen(){
      final AppSettings appSettings = CameraApp.getInstance().getSettings();
      boolean tapAnywhereTutorial = appSettings.getTapAnywhereSetting().isTapAnywhere();
      ArrayList<ScreenConfig> screenList = new ArrayList<ScreenConfig>();
      if (tapAnywhereTutorial) {
         screenList.add(ScreenConfig.SCREEN_PANORAMA_ANYWHERE);
      } else {
         screenList.add(ScreenConfig.SCREEN_PANORAMA_SHUTTER);
      }
      return screenList.toArray(new ScreenConfig[screenList.size()]);
   }

   /**
    * Only visible textures are prepared. The animation tracker advances only while the button
    * background or the top bar item is shown, so ROI animations freeze while both are hidden.
    */
   @Override
   public synchronized boolean onPreDraw(float[] modelMatrix, float[] viewMatrix,
                                         float[] projectionMatrix) {
      if (mNinePatchTexture.isVisible()) {
         mNinePatchTexture.onPreDraw();
      }

      if (mResourceTex.isVisible()){
         mResourceTex.onPreDraw();
      }

      if (mModesDragTex.isVisible()){
         mModesDragTex.onPreDraw(modelMatrix, projectionMatrix);
      }
      /* Advance animations while the button or the top bar item is shown */
      if (mNinePatchTexture.isVisible() || mTopBarItem.isVisible()) {
         mAnimationTracker.animationUpdate(modelMatrix);
      }

      if (mAnimResourceTex.isVisible()){
         mAnimResourceTex.onPreDraw(modelMatrix, projectionMatrix);
      }

      if (mRoiTex.isVisible()){
         mRoiTex.onPreDraw(modelMatrix, projectionMatrix);
      }

      if (mExposureTexture.isVisible()){
         mExposureTexture.onPreDraw(modelMatrix, projectionMatrix);
      }

      if (mTopBarItem.isVisible()){
         mTopBarItem.onPreDraw(modelMatrix, projectionMatrix);
      }

      // Reports whether the button background, the drag animation or the top bar item is visible;
      // the header and description alone do not count.
      return mNinePatchTexture.isVisible() || mModesDragTex.isVisible() || mTopBarItem.isVisible();
   }

   @Override
   public synchronized void onDraw(float[] modelMatrix, float[] viewMatrix,
                                   float[] projectionMatrix) {
      // Every texture's draw is called regardless of visibility; the order here sets the stacking,
      // with later draws on top of earlier ones.
      mModesDragTex.draw(modelMatrix, projectionMatrix);
      mHeaderTex.draw(modelMatrix, projectionMatrix);
      mDescriptionTex.draw(modelMatrix, projectionMatrix);
      mNinePatchTexture.draw(modelMatrix, projectionMatrix);
      mButtonTex.draw(modelMatrix, projectionMatrix);
      mResourceTex.draw(modelMatrix, projectionMatrix);
      mCheckBoxTex.draw(modelMatrix, projectionMatrix);
      mAnimResourceTex.draw(modelMatrix, projectionMatrix);
      mRoiTex.draw(modelMatrix, projectionMatrix);
      mExposureTexture.draw(modelMatrix, projectionMatrix);
      mTopBarItem.draw(modelMatrix, projectionMatrix);
   }

   @Override
   public synchronized void onSurfaceChanged(PreviewSize viewSize) {
      // Only the soft bar offset is refreshed. Positions update the next time show() runs
      // positionTextures.
      mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
   }

   /**
    * Returns true if the checkbox, the button background or the button text reports handling the
    * event; nothing is handled before the textures are loaded.
    */
   @Override
   public boolean onUiEvent(MotionEvent event) {
      // It is a bit weird to distribute events to all these textures, but all of them update their
      // internal state, so we must do it, otherwise the textures may end up in bad state.
      return isTexInitialized()
              && (mCheckBoxTex.onUiEvent(event)
                    || mNinePatchTexture.onUiEvent(event)
                    || mButtonTex.onUiEvent(event));
   }

   /**
    * Returns true when a pending BACK_KEY was handled and false otherwise. The state data must be
    * null or an IState.EVENTS value, because it is cast without a check. On index 0 it ends the
    * tutorial; past index 0 it shows the previous screen.
    */
   private boolean checkBackKey(States currState){
      // A null value compares unequal to BACK_KEY, so a state with no data returns false.
      IState.EVENTS event = (IState.EVENTS) currState.getStateData();
      if (IState.EVENTS.BACK_KEY == event) {
         /* Move back */
         if (mCurrentScreenIdx == 0){
            // In FIRST_USE the screens stay on, and FOLIO_CLOSED is posted instead of hiding. The
            // data is cleared first so a later entry is treated as fresh.
            if (States.FIRST_USE == currState) {
               currState.setStateData(null);
               // Don't invoke "show(null)"
               // because we don't want to push the state through.
               // All other states, once they're exited, should still be
               // aware of the help screens.
               CameraApp.getInstance().postRunnable(new Runnable() {
                  @Override
                  public void run() {
                     mRenderer.dispatchEvent(new Event(Event.ACTION.FOLIO_CLOSED));
                  }
               });
               return true;
            } else {
               show(null,0);
               CameraApp.getInstance().postRunnable(new Runnable() {
                  @Override
                  public void run() {
                     mRenderer.dispatchEvent(new Event(Event.ACTION.HELP_COMPLETE));
                  }
               });
            }
         } else {
            // Steps back one screen. For example, from index 2 of a three-screen list it shows
            // index 1 with the Next label again.
            mCurrentScreenIdx--;
            show(mCurrentScreenConfig,mCurrentScreenIdx);
         }
      } else {
         return false;
      }

      // The consumed key is cleared so the same BACK_KEY is not handled again on the next entry
      // into this state.
      currState.setStateData(null);
      return true;
   }

   /**
    * Displays screens[screenIndex], or hides everything when screens is null. The index must be
    * within the array, because it is read without a bounds check. The array and index are stored
    * before anything else so that callbacks and singleTap see the new screen.
    */
   private synchronized void show(ScreenConfig[] screens, int screenIndex){
      Resources resources = CameraApp.getInstance().getResources();

      mCurrentScreenConfig = screens;
      this.mCurrentScreenIdx = screenIndex;

      // Hiding restores full preview alpha, switches rendering back to on-demand and detaches the
      // zoom callback, so no further zoom events follow.
      if (screens == null) {
         setBackgroundAlpha(1f);
         mAnimationTracker.clearAnimations();
         mRenderer.requestRenderWhenDirty(this);
         mHeaderTex.setText(EMPTY);
         mDescriptionTex.setText(EMPTY);
         mCheckBoxTex.setText(EMPTY);
         setRoiActive(mRoiTex,false);
         mHeaderTex.setVisibility(false);
         mDescriptionTex.setVisibility(false);
         mNinePatchTexture.setVisibility(false);
         mButtonTex.setVisibility(false);
         mRoiTex.setVisibility(false);
         mExposureTexture.setVisibility(false);
         mResourceTex.setVisibility(false);
         mTopBarItem.setVisibility(false);
         mCheckBoxTex.setVisibility(false);
         mAnimResourceTex.setVisibility(false);
         mModesDragTex.setVisibility(false);
         mModesDragTex.setAnimationCallback(null);
         mModesDragTex.stopAnimation();
      } else {
         // Any running ROI animation is cleared before the new screen is built, so the animation
         // of the previous screen does not carry over.
         final ScreenConfig currentScreenCfg = screens[screenIndex];
         mAnimationTracker.clearAnimations();
         mDescriptionTex.setVisibility(true);
         mDescriptionTex.setText(resources.getString(currentScreenCfg.mDescriptionRes));
         mButtonTex.setVisibility(true);

         /*Set the button text */
         String btnTxt;
         // The last screen gets a confirm label instead of Next. The FIRST_TIME_LAUNCH branch
         // below replaces it with its own Next or OK label.
         if (screenIndex < screens.length-1){
            btnTxt = resources.getString(R.string.help_next);
         } else {
            btnTxt = resources.getString(R.string.dialog_got_it);
         }

         btnTxt = btnTxt.toUpperCase();
         mButtonTex.setText(btnTxt);
         // Dims the camera preview to half alpha while a screen is shown.
         setBackgroundAlpha(BACKGROUND_ALPHA);

         // Only screens built with the FIRST_TIME_LAUNCH constructors take this branch. The
         // take-photo, panorama and drag-for-focus screens leave the mode null and take the other
         // branch.
         if (HelpScreensModes.FIRST_TIME_LAUNCH.equals(currentScreenCfg.mHelpScreensModes)){
            /* View mode tutorial */
            mModesDragTex.stopAnimation();
            mModesDragTex.setVisibility(false);
            // Only the mode drag screen sets mShowModeList; it asks for a zoom reset flagged as
            // being inside the mode tutorial.
            if (currentScreenCfg.mShowModeList) {
               Bundle bundle = new Bundle();
               bundle.putBoolean("zoom_reset_tutorial", true);
               bundle.putBoolean("in_mode_tutorial", true);
               mRenderer.dispatchEvent(new Event(Event.ACTION.ZOOM_FIRST_RESET, bundle));
            }
            btnTxt = mCurrentScreenIdx < mCurrentScreenConfig.length -1 ?
                  resources.getString(R.string.help_next) : resources.getString(R.string.dialog_ok);
            btnTxt = btnTxt.toUpperCase();
            mButtonTex.setText(btnTxt);
            mButtonTex.setClickable(true);
            mButtonTex.setTextColor(CameraApp.getInstance().getResources().getColor(R.color.app_theme));

            mResourceTex.setVisibility(currentScreenCfg.mShowResource);
            mTopBarItem.setVisibility(false);
            if (currentScreenCfg.mShowResource){
               mResourceTex.setResource(currentScreenCfg.mPortResourceTex,true);
            }
            // Drag gap and distance are in dp and are scaled here. For example, the pinch screen
            // at density 3 gets a 16 × 3 = 48 px gap and a 72 × 3 = 216 px travel.
            if (currentScreenCfg.mShowDrag) {
               mModesDragTex.setDegree(currentScreenCfg.mDegree);
               mModesDragTex.setAnimationDurations(currentScreenCfg.mAnimDurations);
               mModesDragTex.setGap(currentScreenCfg.mGap * mRenderer.getSurfaceDensity());
               mModesDragTex.setTranslationDistance(currentScreenCfg.mDragDistance * mRenderer.getSurfaceDensity());
               // The zoom callback is attached only to the screen without a mode list, pinch zoom;
               // it turns the drag progress into zoom events.
               mModesDragTex.setAnimationCallback(!currentScreenCfg.mShowModeList ? mZoomAnimationCallback : null);
               mModesDragTex.setVisibility(true);
               mModesDragTex.startAnimation(this, currentScreenCfg.mShowModeList);
            } else if (mCurrentScreenConfig[mCurrentScreenIdx] == ScreenConfig.SCREEN_PROMODE_SWITCH) {
               addProModeTutorial();
            }
            positionTextures(HelpScreensModes.FIRST_TIME_LAUNCH);
         } else {
            /* View tutorials */
            mRoiTex.cancelAnimation();
            // View tutorials use the header and the button background, which the FIRST_TIME_LAUNCH
            // branch leaves hidden.
            mHeaderTex.setVisibility(true);
            mNinePatchTexture.setVisibility(true);
            mRoiTex.setVisibility(currentScreenCfg.mShowRoi);
            mExposureTexture.setVisibility(currentScreenCfg.mShowRoi);
            mResourceTex.setVisibility(currentScreenCfg.mShowResource);
            mAnimResourceTex.setVisibility(currentScreenCfg.mShowAnimResource);
            // -1 marks a screen with no still image.
            if (-1 != currentScreenCfg.mPortResourceTex) {
               mResourceTex.setResource(currentScreenCfg.mPortResourceTex, true);
            }
            if (currentScreenCfg.mAnimBitmapRes != null){
               // The bitmap animation starts 100 ms later, through the handler, and repeats from
               // the start.
               mHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     mAnimResourceTex.setup(currentScreenCfg.mAnimBitmapRes, currentScreenCfg.mAnimDurations, AnimatedBitmapTexture.RepeatMode.RESTART, -1);
                     mAnimResourceTex.startAnimation();
                  }
               }, SHOW_RESOURCE_ANIMATION_DELEY);
            } else {
               mAnimResourceTex.stopAnimation();
            }
            // -1 marks a screen without a checkbox. Without one, the text is cleared and the box
            // hidden so that it takes no taps.
            if (currentScreenCfg.mCheckTex != -1) {
               mCheckBoxTex.setTextWidth(mViewSize.width - CHECK_PADDING_LEFT * mDensity * 3);
               mCheckBoxTex.setText(resources.getString(currentScreenCfg.mCheckTex));
               mCheckBoxTex.setVisibility(true);
            } else {
               mCheckBoxTex.setText(EMPTY);
               mCheckBoxTex.setVisibility(false);
            }
            // Header text is set before the button is re-measured and positionTextures runs, since
            // positions depend on the text sizes.
            mHeaderTex.setText(resources.getString(currentScreenCfg.mHeaderRes));
            /* Change text color */
            mButtonTex.setTextColor(BUTTON_TEXT_COLOR);
            // Re-measures the button background after the label change so that it wraps the new
            // text.
            mNinePatchTexture.setContentSize(mButtonTex.getLayoutSize());
            positionTextures(currentScreenCfg.mHelpScreensModes);

            // The ROI animation starts after positioning, because startScreenAnimation overrides
            // the ROI translation that positionTextures set.
            if (currentScreenCfg.mShowRoi) {
               startScreenAnimation(currentScreenCfg);
            }
         }
      }
   }

   /**
    * Pro-mode screen extras: the top bar item is placed over the pro-mode entry of the setting
    * bar, and the image is shifted by 150 dp.
    */
   private void addProModeTutorial() {
      mAnimationTracker.clearAnimations();
      /* Top bar item */
      mTopBarItem.setVisibility(true);
      mTopBarItem.setTranslation(0, 0, 0);
      mTopBarItem.setResource(R.drawable.f_settings_promode);
      setTopBarTranslation();
      /* Resource */
      mResourceTex.setPostTranslation(0, OFFSET_PROMODE * mDensity, 0);
   }

   /**
    * Places the top bar item at the x of the pro-mode setting in the setting top bar, and at the
    * top bar's own y. The component registered under SETTING_CONTROLS must be a SettingTopBar.
    */
   private void setTopBarTranslation() {
      SettingTopBar topBar = (SettingTopBar)mTextureManager.getComponent(
            TextureManager.DrawOrder.SETTING_CONTROLS);
      Vector3F promodePos = topBar.getSettingItemPosition(
            CameraApp.getInstance().getSettings().getTopbarPromodeSetting().getKey());
      mTopBarItem.setPostTranslation(
            new Vector3F(promodePos.x, topBar.getPosition().y, 0));
   }

   /**
    * Lays out the visible textures around the view centre. The button sits near the -heightOffset
    * edge, and the header near the +heightOffset edge. The FIRST_TIME_LAUNCH mode places the
    * button and description at the right; other modes use a padded column aligned to the reading
    * direction.
    */
   private void positionTextures(HelpScreensModes mHelpScreensModes){
      if(Util.VERBOSE)Log.v(TAG, "mDensity:" + mDensity + " screen:" +
            (mViewSize.width / mDensity) +
            "x" + (mViewSize.height / mDensity) + " dp tsbOffset:" + mTsbOffset);

      // FIRST_TIME_LAUNCH layout: the button sits bottomSpace above the lower edge, and the
      // description sits directly above the button.
      if (HelpScreensModes.FIRST_TIME_LAUNCH.equals(mHelpScreensModes)){
         Vector3F positioningVecs[] = new Vector3F[2];
         for (int i = 0 ; i< positioningVecs.length ; i++){
            positioningVecs[i] = new Vector3F();
         }

         float paddingX = PADDING_HORIZONTAL * mDensity;
         float paddingY = PADDING_VERTICAL * mDensity;
         // Half the height after removing the soft bar; for example, a 1920 px view with a 144 px
         // bar gives 888.
         float heightOffset = (mViewSize.height - mTsbOffset) / 2f;
         float widthOffset = mViewSize.width /2f;
         float descWrapWidth = (int)(mViewSize.width - MODE_DESCRIPTION_PADDING * mDensity);
         float bottomSpace;
         // Large screens with a soft bar reserve 192 dp at the bottom instead of 160 dp.
         if (CameraApp.getInstance().isLargeScreen() && CameraApp.getInstance().hasSoftTSB()) {
            bottomSpace = 192;
         }
         else {
            bottomSpace = 160;
         }
         bottomSpace *= mDensity;
         mDescriptionTex.setWordWrapWidth((int)descWrapWidth);
         // Right-aligned x: half width minus 32 dp minus half the button width. For example, at
         // width 1080, density 3 and a 200 px button: 540 - 96 - 100 = 344.
         positioningVecs[0].x = widthOffset - paddingX - mButtonTex.getScaledWidth() / 2f;
         positioningVecs[0].y = -heightOffset + bottomSpace + paddingY + mButtonTex.getScaledHeight()/2f;
         mButtonTex.setTextAlign(Paint.Align.RIGHT);
         mButtonTex.setPostTranslation(positioningVecs[0]);

         positioningVecs[1].x = widthOffset - paddingX - mDescriptionTex.getScaledWidth() / 2f;
         // The description centre is the button top plus another 32 dp gap, plus half the
         // description height.
         positioningVecs[1].y = -heightOffset + bottomSpace + mButtonTex.getScaledHeight() + paddingY * 2 +
               mDescriptionTex.getScaledHeight()/2f;
         mDescriptionTex.setTextAlign(Paint.Align.RIGHT);
         mDescriptionTex.setPostTranslation(positioningVecs[1]);

         // The pro-mode image uses the fixed offset; any other image is placed on the mode list
         // icon.
         if (mResourceTex.isVisible()){
            if (mCurrentScreenConfig[mCurrentScreenIdx] == ScreenConfig.SCREEN_PROMODE_SWITCH){
               mResourceTex.setPostTranslation(0, OFFSET_PROMODE* mDensity, 0);
            } else {
               mResourceTex.setPostTranslation(getModeButtonPosition());
            }
         }
      } else {
         // View tutorial layout: six slots are filled, then shifted by half the soft bar so that
         // the layout stays out of a strip of mTsbOffset at the lower edge.
         Vector3F postitioningVecs[];
         mButtonTex.setTextAlign(
               mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
         mDescriptionTex.setTextAlign(
               mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);

         // Despite the name, this is the full 16 dp padding.
         final float halfPadding = PADDING * mDensity;
         float heightOffset = (mViewSize.height - mTsbOffset) / 2f;
         float widthOffset = mViewSize.width /2f;

         postitioningVecs = new Vector3F[6];
         for (int i = 0 ; i< postitioningVecs.length ; i++){
            postitioningVecs[i] = new Vector3F();
         }
         ScreenConfig cfg = mCurrentScreenConfig[mCurrentScreenIdx];
         // Header wrap is the width minus 16 dp on each side. Screens with the ROI also narrow the
         // description by 54 dp to leave room for the exposure bar.
         int headerWrapWidth = (int) (mViewSize.width - halfPadding - PADDING * mDensity);
         int descWrapWidth = headerWrapWidth;
         if(mCurrentScreenConfig[mCurrentScreenIdx].mShowRoi){
            descWrapWidth = (int) (descWrapWidth - PORT_EXPOSURE_BAR_X_OFFSET_DP * mDensity);
         }
         mHeaderTex.setWordWrapWidth(headerWrapWidth);
         mDescriptionTex.setWordWrapWidth(descWrapWidth);

         /*The next button */
         postitioningVecs[0].y = -heightOffset + PADDING * mDensity + mNinePatchTexture.getLayoutSize().y/2f;
         // The button sits 16 dp in from the positive-x corner; in RTL the x is mirrored to the
         // other side.
         postitioningVecs[0].x = widthOffset - halfPadding - mNinePatchTexture.getLayoutSize().x/2f;

         if (mIsRtl){
            postitioningVecs[0].x =  -postitioningVecs[0].x;
         }

         /* Header text */
         postitioningVecs[1].y = heightOffset  - PORT_HEADER_Y_OFFSET_DP * mDensity -
               mHeaderTex.getLayoutSize().y/2f ;
         // Header and description centres are offset by half their own width from the left
         // padding, so their left edges line up.
         postitioningVecs[1].x = -widthOffset + PADDING * mDensity +
               mHeaderTex.getLayoutSize().x/2f;

         /* Description text */
         postitioningVecs[2].y = heightOffset - PORT_HEADER_Y_OFFSET_DP * mDensity -
               mHeaderTex.getLayoutSize().y - DESCRIPTION_Y_OFFSET_DP * mDensity -
               mDescriptionTex.getLayoutSize().y/2f;
         postitioningVecs[2].x = -widthOffset + PADDING * mDensity +
               mDescriptionTex.getLayoutSize().x/2f;

         /* Focus initial state */
         postitioningVecs[3].x = PORT_ROI_ANIM_POS_DP[0].x *mDensity;
         // The ROI starts at the first point of the focus path, scaled from dp.
         postitioningVecs[3].y = PORT_ROI_ANIM_POS_DP[0].y *mDensity;

         /* Icon image */
         postitioningVecs[4].y = PORT_IMAGE_Y_OFFSET_DP * mDensity;
         postitioningVecs[4].x = 0;

         /*Go through the vectors and account for the TSB offset */
         for (Vector3F currentVec : postitioningVecs){
            // With the height halved after removing the bar, shifting by half the bar makes the
            // lower edge sit at -height/2 + bar while the upper edge stays at height/2.
            currentVec.add(0, mTsbOffset / 2f, 0);
         }

         // The button text and its background share one centre, so the label sits inside the
         // background.
         mButtonTex.setPostTranslation(postitioningVecs[0]);
         mNinePatchTexture.setPostTranslation(postitioningVecs[0]);
         mHeaderTex.setPostTranslation(postitioningVecs[1]);
         mDescriptionTex.setPostTranslation(postitioningVecs[2]);
         mRoiTex.setPostTranslation(postitioningVecs[3]);
         mResourceTex.setPostTranslation(postitioningVecs[4]);
         mAnimResourceTex.setPostTranslation(postitioningVecs[4]);
         // The checkbox is placed only on screens that have one, using the sixth slot, which gets
         // only the soft bar shift.
         if (cfg.mCheckTex != -1) {
            mCheckBoxTex.setPostTranslation(postitioningVecs[5]);
         }
      }
   }

   /**
    * Returns where the mode list icon sits: the slider's y, and an x of 0 in settings help or the
    * slider's negated icon offset otherwise. The MODES_SLIDER component must be a
    * ModeSliderComponent.
    */
   private Vector3F getModeButtonPosition() {
      ModeSliderComponent modesSlider = (ModeSliderComponent)mTextureManager
            .getComponent(TextureManager.DrawOrder.MODES_SLIDER);
      float xOffset;
      if (mInSettingsHelp) {
         xOffset = 0;
      }
      else {
         xOffset = -modesSlider.getModeListIconOffset();
      }
      return new Vector3F(xOffset, modesSlider.getPosition().y, 0);
   }

   /**
    * Only the drag-for-focus screen has an animation. Other screens with the ROI flag would show a
    * static ROI.
    */
   private void startScreenAnimation(final ScreenConfig screenConfig){
      if (ScreenConfig.SCREEN_DRAG_FOR_FOCUS.equals(screenConfig)){
         PointF[] anims = PORT_ROI_ANIM_POS_DP;
         Vector3F[] animPositions = new Vector3F[anims.length];
         for (int ii = 0; ii< animPositions.length; ii++){
            animPositions[ii] = new Vector3F(anims[ii].x *mDensity,
                  anims[ii].y*mDensity, 0);
         }
         // The translation is reset because the animation itself moves the ROI between the scaled
         // path points.
         mRoiTex.setPostTranslation(0,0,0);
         mRoiTex.setVisibility(true);
         setRoiActive(mRoiTex, false);
         mExposureTexture.setVisibility(true);
         // The exposure bar goes 28 dp in from the positive-x edge, vertically at the midpoint
         // given below.
         float y = ModesSliderTexture.getModesSliderTopYPosition(mDensity, mViewSize.height);
         y += (mViewSize.height / 2.0f);
         y /= 2.0f; // y is midway between the top of the mode slider and the top of the view
         mExposureTexture.setPostTranslation(
               mViewSize.width / 2.0f - (28f * mDensity),
               y,
               0);
         // The first move begins one full delay (1000 ms) after the screen appears.
         Animation portAnimations[] = getDragFocusAnimations(animPositions);
         postAnimation(portAnimations, 0, DRAG_FOCUS_ANIM_DELAY_MS, ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
      }
   }

   /**
    * Switching the ROI state also clears its lens-moving flag, so the ROI is never drawn mid-focus
    * in the tutorial.
    */
   private static void setRoiActive(RoiTexture roiTex, boolean isActive) {
      roiTex.setRoiActive(isActive);
      roiTex.setLensMoving(false);
   }

   /**
    * Builds a closed loop with one animation per path point. Animation i moves from point i to
    * point i+1, and the last one returns to point 0; each carries the index of the next one to
    * post. mRoiValue restarts at 0, so the exposure steps begin at -12.
    */
   private Animation[] getDragFocusAnimations(final Vector3F[] animPositions){
      mRoiValue = 0;
      // For the four points, the moves are 0→1, 1→2, 2→3 and 3→0, with next indexes 1, 2, 3 and 0.
      final RoiTranslateAnimation[] animations = new RoiTranslateAnimation[animPositions.length];
      for (int ii=0; ii<animPositions.length; ii++){
         RoiTranslateAnimation translateAnimation =
               new RoiTranslateAnimation(
                     new AnimationCallbackAdapter() {

                        @Override
                        public void onAnimationStart(Animation baseAnim) {
                           // Rendering runs continuously during a move and returns to on-demand
                           // when it ends or is cancelled.
                           mRenderer.requestRenderContinuesly(HelpScreens.this);
                           RoiTranslateAnimation anim = (RoiTranslateAnimation)baseAnim;
                           // start animation with no ROI, then go active
                           if (anim.mNextIdx == 1) {
                              setRoiActive(mRoiTex, true);
                           }
                           else if (anim.mNextIdx == 0) {
                              setRoiActive(mRoiTex, false);
                           }
                        }

                        @Override
                        public void onAnimationEnd(Animation baseAnim) {
                           // Animation is over, stop
                           mRenderer.requestRenderWhenDirty(HelpScreens.this);
                           // Steps the slider through -12..12. mRoiValue 0, 6, 12, 18, 24, 30
                           // gives -12, -6, 0, 6, 12, -7.
                           mExposureTexture.setValue(mRoiValue%ROI_RANGE - ROI_UPPERLIMIT, true);
                           // The value grows without a cap; only the modulo keeps the slider
                           // within range.
                           mRoiValue += ROI_INCREMENT;
                           // Chains the next move after 1000 ms, so the loop runs until the
                           // tracker is cleared or the screens are hidden.
                           postAnimation(animations, ((RoiTranslateAnimation)baseAnim).mNextIdx, DRAG_FOCUS_ANIM_DELAY_MS, ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
                        }

                        @Override
                        public void onAnimationCancel (Animation baseAnim) {
                           mRenderer.requestRenderWhenDirty(HelpScreens.this);
                        };
                     },
                     DRAG_FOCUS_ANIM_DUR_MS,
                     animPositions[ii],
                     (ii == animPositions.length-1) ? animPositions[0] : animPositions[ii+1],
                     Animation.RepeatMode.RESTART,
                     0,
                     (ii == animations.length-1) ? 0 : ii+1);
         animations[ii] = translateAnimation;
         animations[ii].setInterpolator(new DecelerateInterpolator());
      }
      return animations;
   }

   /**
    * Starts animations[idx] on the ROI after the delay and registers it with the tracker under the
    * screen's ordinal, so that clearAnimations can stop it.
    */
   private void postAnimation (final Animation[] animations,final int idx, long delayed, final ScreenConfig screenConfig){
      mHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            // The delayed run may land after the overlay was hidden, and in that case it does
            // nothing and the loop ends.
            if (mCurrentScreenConfig == null){
               return;
            }
            animations[idx].startAnimation(mRoiTex,0);
            mAnimationTracker.addAnimation(animations[idx], screenConfig.ordinal());

         }
      }, delayed);
   }

   /**
    * The CAMERA_PREVIEW component must be a CameraPreview; 1 restores the preview and
    * BACKGROUND_ALPHA dims it.
    */
   private void setBackgroundAlpha(float alpha){
      CameraPreview cameraPreview = (CameraPreview)mTextureManager.getComponent(
            TextureManager.DrawOrder.CAMERA_PREVIEW);
      cameraPreview.setPreviewAlpha(alpha);
   }

   /**
    * Turns drag progress into a zoom value proportional to the distance, where the full distance
    * maps to -50. For example, a full distance of 216 px and a drag of 108 px give 108 × -50 / 216
    * = -25. fullDistance must be non-zero.
    */
   private void triggerZoom(float currentDragDistance, float fullDistance) {
      if(mCurrentScreenConfig == null) {
         return;
      }
      // the direction of the drag doesn't matter
      currentDragDistance = Math.abs(currentDragDistance);

      // scale the drag distance so that the full distance gives the max zoom value
      float zoom = (currentDragDistance * ZOOM_ANIM_MAX_DISTANCE) / fullDistance;

      // trigger zoom by dispatching event with event bundle
      Bundle bundle = new Bundle();
      // The event mimics a scroll drag at orientation 0, flagged as coming from the zoom tutorial.
      bundle.putFloat("value", zoom);
      bundle.putInt("type", Event.DragType.SCROLL.ordinal());
      bundle.putInt("orientation", 0);
      bundle.putBoolean("zooming_tutorial", true);
      mRenderer.dispatchEvent(new Event(Event.ACTION.ZOOM_FIRST_ANIMATION,bundle));
   }

   /*******************
    * Private Members
    *******************/
   private static final Region NINE_PATCH_DISSECTION = new Region(0.5f,0.14f,0.64f,0.79f);
   /**
    * Delay in ms before the bitmap animation starts.
    */
   private static final long SHOW_RESOURCE_ANIMATION_DELEY = 100;
   private static final String TAG = HelpScreens.class.getSimpleName();
   private static final int BUTTON_PRESS_RES = R.drawable.tutorial_button_down;
   private static final int BUTTON_UNPRESSED_RES = R.drawable.tutorial_button_up;
   /**
    * Base padding in dp, multiplied by mDensity wherever it is used.
    */
   private static final float PADDING = 16f; //dp
   private static final float PADDING_HORIZONTAL = 32f; //dp
   private static final float PADDING_VERTICAL   = 32f; //dp
   private static final int BUTTON_TEXT_COLOR = Color.BLACK;
   private static final float BUTTON_TEXT_SIZE_SP  = 16; //in SP
   private static final float BACKGROUND_ALPHA = 0.5f;
   private static final float DESCRIPTION_LINE_SPACE_MULTI = 1.5f;
   private static final float DESCRIPTION_Y_OFFSET_DP = 12; //dp
   private static final float PORT_HEADER_Y_OFFSET_DP = 58; //dp
   private static final float HEADER_TEXT_SIZE_SP  = 24; //in SP
   private static final float DESCRIPTION_TEXT_SIZE_SP = 16; //in SP
   private static final int   DESCRIPTION_COLOR = Color.WHITE;
   private static final float PORT_EXPOSURE_BAR_X_OFFSET_DP = 54; //dp
   /**
    * Negative, so every tutorial zoom value is zero or below it.
    */
   private static final float ZOOM_ANIM_MAX_DISTANCE = -50;
   private static final String EMPTY = "";
   /**
    * ROI focus path in dp, relative to the view centre; the loop visits these four points in
    * order.
    */
   private static final PointF[] PORT_ROI_ANIM_POS_DP = {
      new PointF(0, -14),
      new PointF(-116, 50),
      new PointF(100, 10),
      new PointF(-61, -150)};
   /**
    * Together with ROI_UPPERLIMIT this maps mRoiValue to slider values -12..12.
    */
   private static final int ROI_RANGE = 25;
   /**
    * The existing line-825 comment traces five steps past 0, so the slider shows -12, -6, 0, 6,
    * 12, then -7 as the remainder keeps cycling.
    */
   private static final int ROI_UPPERLIMIT = 12;
   /**
    * Slider step per finished ROI move.
    */
   private static final int ROI_INCREMENT = 6;
   private static final long DRAG_FOCUS_ANIM_DUR_MS = 400;
   /**
    * 1000 ms between the start of one move and the start of the next: twice the 400 ms move plus
    * 200 ms.
    */
   private static final long DRAG_FOCUS_ANIM_DELAY_MS = DRAG_FOCUS_ANIM_DUR_MS * 2 + 200;
   private static final float PORT_IMAGE_Y_OFFSET_DP = -30; //dp
   private static final float CHECK_PADDING_LEFT = 28;
   private static final float DRAG_TANSLATION_GAP = 16; //dp
   private static final float MODE_DESCRIPTION_PADDING = 160; //dp
   private static final float BUTTON_Y_OFFSET_DP = 16; //dp
   /**
    * Vertical offset in dp of the pro-mode image; it is set both in addProModeTutorial and in
    * positionTextures.
    */
   private static final float OFFSET_PROMODE = 150;

   /**
    * Created during construction, so it posts to the looper of the thread that built this
    * component.
    */
   private Handler mHandler = new Handler();
   /**
    * Holds the running ROI animations. clearAnimations is called on every screen change, hide and
    * close.
    */
   private AnimationTracker mAnimationTracker = new AnimationTracker();
   private CheckboxTexture mCheckBoxTex;
   private TextTexture mHeaderTex;
   private TextTexture mDescriptionTex;
   private NinePatchTexture mNinePatchTexture;
   private TextTexture mButtonTex;
   private ResourceTexture mTopBarItem;
   private RoiTexture mRoiTex;
   private ExposureSliderTexture mExposureTexture;
   private ResourceTexture mResourceTex;
   private AnimatedDragTexture mModesDragTex;
   private AnimatedBitmapTexture mAnimResourceTex;
   /**
    * The screens being shown, or null when no help is visible. Delayed runnables and callbacks
    * test it before acting.
    */
   private ScreenConfig[] mCurrentScreenConfig;
   /**
    * Index into mCurrentScreenConfig. singleTap can move it to the array length just before
    * hiding.
    */
   private int mCurrentScreenIdx;
   private float mDensity;
   /**
    * Soft bar height in px, or 0 when there is no soft bar; it is refreshed on load and on surface
    * change.
    */
   private float mTsbOffset;
   private boolean mIsRtl;
   /**
    * Running count for the exposure steps, reset whenever the focus animations are rebuilt.
    */
   private int mRoiValue;
   private ZoomAnimationCallback mZoomAnimationCallback = new ZoomAnimationCallback();
   /**
    * True only between entry and exit of SETTINGS_OPENED_HELP.
    */
   private boolean mInSettingsHelp;

   /**
    * A translate animation that remembers which animation of the loop follows it, which the
    * callbacks use to chain moves and toggle the ROI.
    */
   private static class RoiTranslateAnimation extends TranslateAnimation{

      /**
       * 0 marks the closing move back to the first point; 1 marks the first move.
       */
      private final int mNextIdx;
      public RoiTranslateAnimation(Animation.AnimationCallback callback,
            long durationMs,
            Vector3F from,
            Vector3F to,
            RepeatMode repeatMode,
            int numOfRepeats,
            int nextIdx) {
         super(callback, durationMs, from, to, repeatMode, numOfRepeats);
         mNextIdx = nextIdx;
      }

   }

   /**
    * Button background that forwards single taps to singleTap and swaps its drawable with the
    * pressed state.
    */
   private class ButtonNinePatchTexture extends NinePatchTexture{

      public ButtonNinePatchTexture(iRenderer renderer) {
         super(renderer);
      }

      @Override
      public void onSingleTap(PointF position, long deltaDownMs, long deltaUpMs) {
         // Taps on the background and on the label both advance the tutorial.
         singleTap();
      }

      @Override
      protected void updateDrawableState(){
         // The outer field refers to this same texture; the check covers any call made before the
         // outer constructor has assigned it.
         if (mNinePatchTexture != null){
            int drawableCode = isPressed() ? BUTTON_PRESS_RES : BUTTON_UNPRESSED_RES;
            mNinePatchTexture.setResource(drawableCode);
         }
      }
   }

   /**
    * Button label that forwards taps so that the whole button area advances the tutorial.
    */
   private class ButtonTextTexture extends TextTexture {
      public ButtonTextTexture(iRenderer renderer, String text,
                               float textSizeSp, int textColor,
                               int textShadowColor) {
         super(renderer, text, textSizeSp, textColor, textShadowColor);
      }

      @Override
      public void onSingleTap(PointF position, long deltaDownMs, long deltaUpMs) {
         singleTap();
      }
   }
   /**
    * Drives the camera zoom in step with the pinch-drag animation, and resets the zoom when a drag
    * ends.
    */
   private class ZoomAnimationCallback implements AnimatedDragTexture.AnimationCallback{

      @Override
      public void onUpdateDistance(float currentDistance) {
         // Ignores updates after the overlay was hidden or when the index is past the end.
         if (mCurrentScreenConfig == null || mCurrentScreenIdx >= mCurrentScreenConfig.length){
            return;
         }
         // The full distance is recomputed in px from the current screen's dp value, matching what
         // show() gave the drag texture.
         float fullDistance = mCurrentScreenConfig[mCurrentScreenIdx].mDragDistance *
               mRenderer.getSurfaceDensity();
         triggerZoom(currentDistance, fullDistance);
      }

      @Override
      public void onAnimationDragEnd() {
         // Unlike the reset in show(), this one is not flagged as inside the mode tutorial.
         Bundle bundle = new Bundle();
         bundle.putBoolean("zoom_reset_tutorial", true);
         mRenderer.dispatchEvent(new Event(Event.ACTION.ZOOM_FIRST_RESET,bundle));
      }
   }

   /**
    * Advances to the next screen. After the last screen it clears the first-use settings that
    * match the list, hides the overlay and reports HELP_COMPLETE. Taps while nothing is shown are
    * ignored.
    */
   private void singleTap() {
      if (mCurrentScreenConfig == null) {
         return;
      }

      // The ROI loop and the drag animation of the current screen are stopped before moving on.
      mAnimationTracker.clearAnimations();
      // Only the drag screens carry a drag callback, so only they need it detached before the next
      // screen.
      if ((mCurrentScreenConfig[mCurrentScreenIdx] == ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL) ||
          (mCurrentScreenConfig[mCurrentScreenIdx] == ScreenConfig.PINCH_ZOOM_TUTORIAL)){
         mModesDragTex.setAnimationCallback(null);
         mModesDragTex.stopAnimation();
      }
      // Past the last index, the tutorial is finished rather than showing a new screen.
      mCurrentScreenIdx++;
      if (mCurrentScreenIdx >= mCurrentScreenConfig.length) {
         if (Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.SCREEN_TAKE_PHOTO)) {
            CameraApp.getInstance().getSettings()
                  .getFirstTimeUseTapAnywhereSetting().setValue(false);
         } else if (Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.SCREEN_PANORAMA_SHUTTER) ||
                    Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.SCREEN_PANORAMA_ANYWHERE)) {
            CameraApp.getInstance().getSettings().getFirstTimePanoramaUseSetting().setValue(false);
         }
         else {
            CameraApp.getInstance().getSettings().getFirstTimeUseTutorialSetting().setValue(false);
         }
         // This is checked separately, since a first-use list can hold pinch zoom alongside other
         // screens.
         if (Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.PINCH_ZOOM_TUTORIAL)) {
            CameraApp.getInstance().getSettings().getFirstTimeUsePinchZoomSetting().setValue(false);
         }
         // The bundle is filled before show(null) nulls mCurrentScreenConfig, which the contains
         // check reads.
         Bundle bundle = new Bundle();
         bundle.putBoolean("modes_help_shown", Arrays.asList(mCurrentScreenConfig).contains(ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL));
         // Hiding comes before the event, so listeners see the overlay already gone.
         show(null, 0);
         mRenderer.dispatchEvent(new Event(Event.ACTION.HELP_COMPLETE, bundle));
      } else {
         show(mCurrentScreenConfig, mCurrentScreenIdx);
      }
   }

   /**
    * Static description of each tutorial screen. The constructor used decides the layout mode: the
    * last three constructors set FIRST_TIME_LAUNCH, while the others leave the mode null, which
    * selects the view tutorial layout.
    */
   private enum ScreenConfig{
      SCREEN_TAKE_PHOTO(R.string.help_header_anywhere, R.string.help_desc_anywhere,R.drawable.ic_tapanywhere_p, false, true, false),
      SCREEN_PANORAMA_SHUTTER(R.string.help_header_panorama, R.string.help_desc_panorama_shutter,R.drawable.ic_panorama_p, false, true, false),
      SCREEN_PANORAMA_ANYWHERE(R.string.help_header_panorama, R.string.help_desc_panorama_anywhere,R.drawable.ic_panorama_p, false, true, false),
      SCREEN_DRAG_FOR_FOCUS(R.string.help_dtfe_focus_header, R.string.help_dtfe_focus_summary, -1, true, false, false),
      /**
       * Mode drag screen: it opens the mode list, shows its image and runs the drag with no gap,
       * at 0 degrees over 100 dp.
       */
      SCREEN_MODE_DRAG_TUTORIAL(
            R.string.help_desc_modes_list, 0.0f, true, new long[] { 250, 833, 250, 333,
            333 }, 100 /* DRAG_DISTANCE */, 0 /* ANGLE */, 78, true),
      PINCH_ZOOM_TUTORIAL(R.string.help_desc_zoom, DRAG_TANSLATION_GAP, false, new long[] { 250, 833, 250, 333,
            333 }, 72 /* Pinch distance */, 30 /* ANGLE */, true),
      /**
       * Pro-mode screen: FIRST_TIME_LAUNCH with an image and no drag, so show() adds the top bar
       * item.
       */
      SCREEN_PROMODE_SWITCH(R.string.help_promode_tutorial, true, 184, false);

      /**
       * Full constructor that also sets a checkbox text resource; -1 means no checkbox.
       */
      ScreenConfig(int headerRes, int descriptionRes, int portResourceTex,
                   int checkTex,
                   boolean showRoi, boolean showResource,
                   boolean showAnimResource) {
         mHeaderRes = headerRes;
         mDescriptionRes = descriptionRes;
         mPortResourceTex = portResourceTex;
         mCheckTex = checkTex;
         mShowRoi = showRoi;
         mShowResource = showResource;
         mShowAnimResource = showAnimResource;
         mAnimBitmapRes = null;
         mAnimDurations = null;
      }

      /**
       * View screen constructor; mCheckTex keeps its -1 default and the layout mode stays null.
       */
      ScreenConfig(int headerRes, int descriptionRes, int portResourceTex,
            boolean showRoi, boolean showResource, boolean showAnimResource){
         mHeaderRes = headerRes;
         mDescriptionRes = descriptionRes;
         mPortResourceTex = portResourceTex;
         mShowRoi = showRoi;
         mShowResource = showResource;
         mShowAnimResource = showAnimResource;
         mAnimBitmapRes = null;
         mAnimDurations = null;
      }

      /**
       * Animated-bitmap screen: frames and durations are given directly, and no still image is
       * set.
       */
      ScreenConfig(int headerRes, int descriptionRes, int[] animBitmapRes, long[] durations, boolean showRoi, boolean showResource, boolean showAnimResource){
         mHeaderRes = headerRes;
         mDescriptionRes = descriptionRes;
         mPortResourceTex = INVALID_RES_ID;
         mAnimBitmapRes = animBitmapRes;
         mAnimDurations = durations;
         mShowRoi = showRoi;
         mShowResource = showResource;
         mShowAnimResource = showAnimResource;
      }

      /**
       * FIRST_TIME_LAUNCH screen without a drag setup; its header is -1, which is never resolved
       * because show() reads headers only in the other branch.
       */
      ScreenConfig(int descriptionRes, boolean showResource, int portResourceTex
            , boolean showDrag){
         this(-1, descriptionRes, -1, false, showResource, false);
         this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
         mPortResourceTex = portResourceTex;
         mShowDrag = showDrag;
      }

      /**
       * FIRST_TIME_LAUNCH drag screen without an image; distance is in dp and scaled at show time.
       */
      ScreenConfig(int descriptionRes, float gap, boolean showModeList, long [] durations, int dragDistance, int degree
            , boolean showDrag){
         this(-1, descriptionRes, -1, -1, false, false, false);
         this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
         this.mShowModeList = showModeList;
         this.mDragDistance = dragDistance;
         this.mDegree = degree;
         this.mGap = gap;
         this.mDescriptionRes = descriptionRes;
         this.mAnimDurations = durations;
         this.mShowDrag = showDrag;
      }

      /**
       * Same as the drag constructor, but it also shows a still image, forcing mShowResource to
       * true.
       */
      ScreenConfig(int descriptionRes, float gap, boolean showModeList, long [] durations, int dragDistance, int degree, int portResourceTex
            , boolean showDrag){
         this(-1, descriptionRes, -1, -1, false, false, false);
         this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
         this.mShowModeList = showModeList;
         this.mDragDistance = dragDistance;
         this.mDegree = degree;
         this.mGap = gap;
         this.mDescriptionRes = descriptionRes;
         this.mAnimDurations = durations;
         this.mPortResourceTex = portResourceTex;
         this.mShowResource = true;
         this.mShowDrag = showDrag;
      }

      /**
       * Marker for "no resource"; the code compares resource ids against -1 in the same way.
       */
      private final int INVALID_RES_ID = -1;
      private int mHeaderRes;
      private int mDescriptionRes;
      private int mPortResourceTex;
      private int[] mAnimBitmapRes;
      private long[] mAnimDurations;
      /**
       * Field initializer, so every constructor that does not set it leaves the checkbox off.
       */
      private int mCheckTex = INVALID_RES_ID;
      private boolean mShowRoi;
      private boolean mShowResource;
      private boolean mShowAnimResource;
      private boolean mShowDrag;
      private boolean mShowModeList;
      private int mDragDistance;
      private float mGap;
      private int mDegree;
      /**
       * Null for view screens; FIRST_TIME_LAUNCH for screens laid out at the bottom right.
       */
      private HelpScreensModes mHelpScreensModes;
   }

   /**
    * Selects the layout and setup branch in show() and positionTextures; only FIRST_TIME_LAUNCH is
    * compared against.
    */
   private enum HelpScreensModes {
      FIRST_TIME_LAUNCH,
      FIRST_TIME_USE_MODE,
   }
}
