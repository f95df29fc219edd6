/*
 * Runs a looping sweep of a phone-and-arrows graphic from 0 to the current orientation, with a
 * word-wrapped instruction string beside it, whenever 360 mode is on and orientation is not 0.
 * Camera state callbacks gate showing through mCanShow, which is set on entering IDLE or VID_IDLE
 * and cleared on leaving them. setVisible either starts a sweep or cancels it, and onRotate redoes
 * layout and re-evaluates visibility. The sweep callback drives both the graphic's angle and the
 * arrow blinking. Its end callback reposts mReAnimateRunnable on mHandler, which restarts the
 * sweep after PAUSE_TIME.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
* Class to display the UI onscreen prompting the user to hold the phone in an upright position in
* order for 360 to function/be available.
*/
class RotateIndicator extends iGlComponent {
   private static final String TAG = "RotateIndicator";
   private static final float TEXT_WIDTH_PERCENT = 0.6f;
   private static final float TEXT_SIZE = 16;
   private static final long ROTATION_TIME = 1000; // milliseconds
   private static final long PAUSE_TIME = 1000; // milliseconds
   private static final float TEXT_TO_ICON_PADDING = 30; // dp
   /** Degrees per arrow state */
   private static final float QUARTER = 22.5f;

   private TextTexture mTextTexture;
   private Rotate360Texture mRotate360Texture;
   private float mDensity;
   private AnimationTracker mAnimationTracker;
   /** True while the camera is in an idle state and the indicator may be shown. */
   private boolean mCanShow = false;
  
   /**
    * Constructor
    * @param textureManager TextureManager that manages the GL texture
    * @param renderer Renderer that manages this {@link iGlComponent} instance
    */
   RotateIndicator(iTextureManager textureManager, iRenderer renderer) {
       super(textureManager, renderer);
      
       mAnimationTracker = new AnimationTracker();
       mRotate360Texture = new Rotate360Texture(renderer);
       mTextTexture = new TextTexture(renderer,
               CameraApp.getInstance().getString(R.string.dialog_hold_portrait),
               TEXT_SIZE, Color.WHITE, 0);
       mTextTexture.setShadowLayer(1f, 1f, 1f, Color.BLACK);
       mTextTexture.setTextAlign(Paint.Align.CENTER);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getTag() {
       return TAG;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onCameraStateEntry(States previous) {
       // The argument is the state being entered. INIT_END only lays out, while IDLE and VID_IDLE
       // allow showing and start the loop when 360 mode is on and orientation is not 0.
       if (previous == States.INIT_END) {
           updateTranslations();
       } else if (previous == States.IDLE || previous == States.VID_IDLE) {
           mCanShow = true;
           setVisible(ModSettings.is360() && mOrientation != 0);
       }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onCameraStateExit(States next) {
       // Leaving either idle state clears mCanShow and stops the loop, so a later rotation cannot
       // bring the prompt back until an idle state is entered again.
       if (next == States.IDLE || next == States.VID_IDLE) {
           mCanShow = false;
           setVisible(false);
       }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public boolean loadTexturesDeferred() {
       // Density is read here for the text padding. The wrap width is 60% of the view, for example
       // 648 px on a 1080 px wide view.
       mDensity = mRenderer.getSurfaceDensity();
      
       // Wrap the text at a set percent of view width.
       mTextTexture.setWordWrapWidth((int)(mViewSize.width * TEXT_WIDTH_PERCENT));
       mRotate360Texture.loadTexture();
       mTextTexture.loadTexture();
      
       // Both parts start hidden, which also cancels any running sweep and any pending restart.
       setVisible(false);
       return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized protected void unloadTextures() {
       if (!isTexInitialized()) {
           return;
       }
       mRotate360Texture.unloadTexture();
       mTextTexture.unloadTexture();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrixCopy, float[] vpMatrixCopy) {
       mAnimationTracker.animationUpdate(viewMatrix);      
       // The composite's visibility decides drawing, because setVisible shows and hides the text
       // and the graphic together.
       return mRotate360Texture.isVisible();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onSurfaceChanged(PreviewSize previewSize) {
       // Layout is recomputed only once textures exist, since it reads the graphic's layout size.
       if (isTexInitialized()) {
           updateTranslations();
       }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onRotate(int current) {
       super.onRotate(current);
       if (!isTexInitialized()) {
           return;
       }
       // Visibility is re-derived from mCanShow, 360 mode and the new orientation. For example,
       // turning to 0 while idle hides the prompt, and turning to 90 starts a fresh sweep.
       updateTranslations();
       setVisible(mCanShow && ModSettings.is360() && mOrientation != 0);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void onDraw(float[] view, float[] projectionMatrix, float[] vpMatrix) {
       if (!mRotate360Texture.isVisible()) {
           return;
       }
       // Both parts use the fixed origin view matrix rather than the one supplied.
       mRotate360Texture.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
       mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), vpMatrix);
   }

   /**
    * Updates translations for the graphic and title.
    */
   private void updateTranslations() {
       // Orientations 0 and 180 count as landscape. dir is -1 for 180 and 270, which moves the
       // text to the opposite side of the graphic.
       boolean landscape = mOrientation == 0
               || mOrientation == 180;
       int dir = (mOrientation == 180 || mOrientation == 270) ? -1 : 1;
      
       mRotate360Texture.setPreRotation(new Rotation(mOrientation, 0f, 0f, 1f));
       mTextTexture.setPreRotation(new Rotation(mOrientation, 0f, 0f, 1f));
       // The arrows are mirrored vertically only at 90.
       mRotate360Texture.flipArrows(mOrientation == 90);
      
       float arrowSize = mRotate360Texture.getLayoutSize().y;
       if (landscape) {
           // In landscape the graphic stays at the origin and the text moves along y by half the
           // graphic's height plus 30 dp. For example, a 200 px graphic at density 2 gives -(100 +
           // 60) = -160 at 0 and +160 at 180.
           mRotate360Texture.setPreTranslation(0f, 0f, 0f);
           mTextTexture.setPreTranslation(0f,
                   dir * (-arrowSize / 2 - mDensity * TEXT_TO_ICON_PADDING), 0f);
       } else {
           // Center vertically on the preview rect.
           RectF rect = new RectF(CameraApp.getInstance().getPreviewRect());
           // For example, a view height of 2000 with a preview top of 200 and a preview height of
           // 1200 gives 1000 - 200 - 600 = 200.
           float offset = mViewSize.height / 2 - rect.top - rect.height() / 2;
         
           mRotate360Texture.setPreTranslation(0f, offset, 0f);
           // In portrait the text sits beside the graphic along x, at the same vertical offset.
           mTextTexture.setPreTranslation(dir
                   * (arrowSize / 2 + mDensity * TEXT_TO_ICON_PADDING), offset, 0f);
       }
   }

   /**
    * Handles animation and visibility of the components.
    * @param visible Whether components should be visible
    */
   private void setVisible(boolean visible) {
       if (visible) {
           // At 180 the sweep doubles: 0 to 180 degrees over 2000 ms instead of 0 to 90 over 1000
           // ms.
           final long rounds = mOrientation == 180 ? 2 : 1;
           final GeneralAnimation rotateAnim = new GeneralAnimation(
               new GeneralAnimation.GeneralAnimationCallback() {
       
                   @Override
                   public void applyValue(Animation animation, float value) {
                       float angle;
                       // Orientations 0 and 90 sweep positively and 180 and 270 negatively, so the
                       // graphic ends at the device orientation: 90 reaches 90, 270 reaches -90,
                       // and 180 reaches -180.
                       if (mOrientation < 90 + 0.5) {
                           angle = 0 + value;
                       } else {
                           angle = 0 - value;
                       }
                       // This replaces the orientation pre-rotation set in updateTranslations, so
                       // the graphic's angle is the sweep angle alone.
                       mRotate360Texture.setPreRotation(new Rotation(angle, 0, 0, 1));
                       // Show certain arrows at certain angles.
                       int step = (int)Math.abs(angle / QUARTER);
                       // Arrows toggle every 22.5 degrees and show on odd steps: 30 degrees gives
                       // step 1 (shown), and 50 degrees gives step 2 (hidden).
                       mRotate360Texture.setArrowVisibilty(step % 2 == 1);
                   }
     
                   @Override
                   public void onAnimationStart(Animation animation) {
                       mRenderer.requestRenderContinuesly(RotateIndicator.this);
                   }
     
                   @Override
                   public void onAnimationEnd(Animation animation) {
                       mRenderer.requestRenderWhenDirty(RotateIndicator.this);
                       // Only a sweep that ended without being cancelled schedules the next one,
                       // after PAUSE_TIME.
                       if (!animation.isCanceled()) {
                           mHandler.postDelayed(mReAnimateRunnable, PAUSE_TIME);
                       }
                   }
               },
               ROTATION_TIME * rounds, 0, rounds * 90, Animation.RepeatMode.RESTART, 0);
   
           rotateAnim.startAnimation(mRotate360Texture, mOrientation);
           // The sweep is tracked so that onPreDraw advances it and cancelAnimations can stop it.
           mAnimationTracker.addAnimation(rotateAnim, 0);
       } else {
           mAnimationTracker.cancelAnimations();
           // Removing the pending runnable stops a restart that was already queued during the
           // pause.
           mHandler.removeCallbacks(mReAnimateRunnable);
       }
      
       mRotate360Texture.setVisibility(visible);
       mTextTexture.setVisibility(visible);
   }
  
   /**
    * Set up the animation again.  Used as a runnable for postDelayed usage.
    */
   private Runnable mReAnimateRunnable = new Runnable() {
       @Override
       public void run() {
           // Each run starts a fresh sweep, so the loop goes on until setVisible(false) stops it.
           setVisible(true);
       }
   };

   /**
    * Animated texture for a 360 rotate view.
    *
    */
   private class Rotate360Texture extends Texture {
       private ResourceTexture mPhoneTexture;
       private ResourceTexture mArrowTexture;

       /**
        * Constructor.
        * @param renderer Renderer that manages this GlComponent
        */
        Rotate360Texture(iRenderer renderer) {
            super(renderer);
            // Resources 201 and 200 supply the phone and the arrows, which are drawn as one unit
            // under this texture's transform.
            mPhoneTexture = new ResourceTexture(renderer, 201);
            mArrowTexture = new ResourceTexture(renderer, 200);
        }
  
       /**
        * {@inheritDoc}
        */
       @Override
       synchronized public void loadTexture() {
           // Also writes the enclosing indicator's mDensity. setResource is applied to each child
           // after it loads.
           mDensity = mRenderer.getSurfaceDensity();
           mPhoneTexture.loadTexture();
           mArrowTexture.loadTexture();
           mPhoneTexture.setResource(201, true);
           mArrowTexture.setResource(200, true);
       }

       @Override
       synchronized public void setVisibility(boolean visible) {
           // Visibility propagates to both children, so showing the composite also re-shows arrows
           // hidden by the blink.
           super.setVisibility(visible);
           mArrowTexture.setVisibility(visible);
           mPhoneTexture.setVisibility(visible);
       }

       /**
        * {@inheritDoc} Draws the phone and then the arrows with this texture's model matrix applied.
        */
       @Override
       protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
           // The model matrix is combined with the view matrix into mMvpMatrix. Each child then
           // receives that as its view matrix, so the children's transforms stack on the
           // composite's.
           Matrix.setIdentityM(mMvpMatrix, 0);
           multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
           mPhoneTexture.draw(mMvpMatrix, projectionMatrix);
           mArrowTexture.draw(mMvpMatrix, projectionMatrix);
       }

       /**
        * {@inheritDoc}
        */
       @Override
       public void unloadTexture() {
           mPhoneTexture.unloadTexture();
           mArrowTexture.unloadTexture();
       }

       @Override
       public PointF getLayoutSize() {
           // The size is the larger of the two children on each axis; for example, a 120x200 phone
           // and 180x180 arrows give 180x200.
           return new PointF(
                   Math.max(mArrowTexture.getLayoutSize().x, mPhoneTexture.getLayoutSize().x),
                   Math.max(mArrowTexture.getLayoutSize().y, mPhoneTexture.getLayoutSize().y));
       }

       @Override
       synchronized public RectWrapper getRect() {
           float halfWidth = getLayoutSize().x / 2;
           float halfHeight = getLayoutSize().y / 2;
           // Centred on the origin in RectWrapper's y-up convention, so top is +halfHeight.
           return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
       }
      
       /**
        * Shows or hides the arrows.
        * @param show whether the arrows are visible
        */
       void setArrowVisibilty(boolean show) {
           mArrowTexture.setVisibility(show);
       }

       /**
        * Flips the arrows vertically.
        * @param flip whether the arrows are flipped
        */
       void flipArrows(boolean flip) {
           // A y scale of -1 mirrors the arrows vertically, and 1 restores them.
           mArrowTexture.setScale(1, flip ? -1 : 1, 1);
       }
   }
}
