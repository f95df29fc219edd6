/*
 * Shows the most recent capture as a small square thumbnail beside the shutter button and turns
 * taps on it into gallery-launch events. Two textures are kept: mThumbnailTexture is drawn and
 * receives touches, while mThumbnailTextureAlt is filled in the background. A new texture starts
 * as a placeholder on capture entry; a postview callback then copies the preview frame into it,
 * and onSaveComplete or the last-capture query attaches the saved CameraData. onPreDraw promotes
 * the alternate texture with a fade or slide once it is no longer a placeholder, unless a review
 * or gallery launch is pending. Camera state callbacks drive visibility, the full-screen grow
 * before gallery launch, and teardown on CLOSE. Most texture changes are posted to the GL thread
 * through runOnGlThread and guarded by this object's lock.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.SaveHelper;
import com.motorola.camera.settings.PostCaptureReviewSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.QueryLastCaptureTask;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.v3.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.GalleryThumbnailTexture;

import java.lang.ref.WeakReference;

public class GalleryThumbnail extends iGlComponent implements
        PhotoRollInterface, SaveHelper.SavingCompleteNotifier {
    private static final String TAG = "GalleryThumbnail";

    /**
     * Sequence id used when a CameraData has no bundle; such data never matches a texture by id.
     */
    private static final int UNKNOWN_SEQ_ID = -1;

    /**
     * Alpha given to every new texture, and the starting value of mThumbMaxAlpha.
     */
    private static final float FIRST_THUMB_ALPHA = 1.0f;
    private static final float SEGMENTATION_MODE_FIRST_THUMB_ALPHA = 0.5f;

    /**
     * Thumbnail edge length before scaling by surface density; with density 3 the square is 120
     * px. It is also the vertical offset the slide swap starts from.
     */
    private static final float SQUARE_SIZE = 40.0f;

    /**
     * Gap between the thumbnail and the right edge of the view, also scaled by surface density in
     * getPosition.
     */
    private static final float RIGHT_MARGIN = 16.0f;

    private static final int SWAP_NO_ANIMATION = 0;
    private static final int SWAP_FADE = 1;
    private static final int SWAP_SLIDE = 2;
    /**
     * Key of the single swap animation in mAnimationTracker, so earlyFinishSwap can cancel it by
     * this key.
     */
    private static final int SWAP_ANIM = 1;

    /**
     * Length of both the fade and the slide swap, in milliseconds.
     */
    private static final long SWAP_DURATION = 200L;

    /**
     * Texture that is drawn and receives touches; null until the first promotion and after unload.
     */
    private GalleryThumbnailTexture mThumbnailTexture;
    /**
     * Incoming texture being filled with preview pixels or saved data; completeSwap moves it into
     * mThumbnailTexture and clears this slot.
     */
    private GalleryThumbnailTexture mThumbnailTextureAlt;

    /**
     * Wanted visibility and clickability, copied to whichever texture is promoted so a swap never
     * changes what the user sees or can tap.
     */
    private boolean mVisible = true;
    private boolean mClickable = true;

    /**
     * True from MS_PRECAPTURE_SETUP until IDLE or CLOSE; while set, postview callbacks are ignored
     * and the latest save result is kept in mLastMsCameraData.
     */
    private volatile boolean mMsCapturing;
    private volatile CameraData mLastMsCameraData;
    /**
     * Records that MS_POSTCAPTURE_CLEANUP came before any save result, so the next burst result
     * updates the thumbnail instead of being dropped.
     */
    private volatile boolean mPostCaptureClean;

    /**
     * True from GALLERY_OPENING until the next IDLE; it defers rotations and blocks promotion and
     * postview copies so the grown thumbnail stays put.
     */
    private volatile boolean mLaunchingGallery = false;
    /**
     * Set on CLOSE and cleared when INIT_OPEN_CAMERA exits; save results that arrive in between
     * are dropped.
     */
    private volatile boolean mClosing = false;
    /**
     * Only the last orientation received during a gallery launch is kept; applyDeferredRotate
     * replays it.
     */
    private boolean mDeferredRotate = false;
    private int mDeferredOrientation;
    private boolean mSwapping;
    /**
     * Set when a gallery launch is asked for before the thumbnail has CameraData; the next
     * non-burst save completes the launch.
     */
    private boolean mLaunchGalleryOnSave;

    private QueryLastCaptureTask mQueryLastCaptureTask;
    private float mThumbMaxAlpha = FIRST_THUMB_ALPHA;

    /**
     * Set on SS_CAPTURE from the review setting; while true, onPreDraw does not promote the
     * alternate texture.
     */
    private boolean mReviewRequired = false;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    GalleryThumbnail(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States state) {
        // SS_CAPTURE has no break, so single shots also run the MS_CAPTURE and video path that
        // creates a placeholder.
        switch (state) {
        case INIT_OPEN_CAMERA:
            CameraApp.getInstance().getSaveHelper().addSaveListener(this);
            break;
        case SS_CAPTURE:
            mReviewRequired = PostCaptureReviewSetting.captureReviewNeeded();
        case MS_CAPTURE:
        case VID_START_CAPTURE:
            // The state carries a bundle with SEQ_ID for the new capture; it is cleared after use
            // so a later entry without fresh data creates no second placeholder.
            Bundle stateData = (Bundle) state.getStateData();
            if (stateData != null) {
                updateStateForPlaceHolder(stateData.getInt("SEQ_ID"));
                state.setStateData(null);
            }
            break;
        case SS_REVIEW_APPROVED:
        case SS_REVIEW_PRINT:
            // On approval or print, the pending texture is dropped and the review flag cleared on
            // the GL thread, so promotion resumes for later textures.
            mRenderer.runOnGlThread(() -> {
                ensureThumbnailTextureAltAvailable();
                mReviewRequired = false;
            });
            break;
        case ERROR:
        case CAMERA_SELECT_UI:
        case CAPTURE_TIMER:
        case SWITCH_CAMERA_CLOSE:
            animateHide();
            break;
        case GALLERY_OPENING:
            // The flag is set before the grow starts, so any rotation arriving during the
            // animation is deferred.
            mLaunchingGallery = true;
            animateToFullScreen();
            break;
        case GALLERY:
            launchGallery();
            break;
        case MODE_UI:
        case SETTINGS_PRO_WHEEL_OPENED:
            animateShow();
            break;
        case IDLE:
        case VID_IDLE:
            // Otherwise the user's tap requested the gallery and this IDLE ends that launch.
            if (mLaunchingGallery) {
                // Back at the viewfinder without a pause (the launch failed): the grown thumbnail
                // returns to its place and size.
                mRenderer.runOnGlThread(this::returnFromFullScreen);
            }
            mLaunchingGallery = false;
            mMsCapturing = false;
            mLastMsCameraData = null;
            // Must run after mLaunchingGallery is cleared; otherwise onRotate would just defer the
            // orientation again.
            applyDeferredRotate();
            // An already visible thumbnail only regains clickability; a hidden one is faded back
            // in, which sets both flags.
            if (mVisible) {
                setClickable(true);
            } else {
                animateShow();
            }
            break;
        case MS_PRECAPTURE_SETUP:
            mMsCapturing = true;
            animateHide();
            break;
        case MS_POSTCAPTURE_CLEANUP:
            // No multishot save result yet: flag it so the first burst result from onSaveComplete
            // updates the thumbnail; otherwise the remembered result is applied now.
            if (mLastMsCameraData == null) {
                mPostCaptureClean = true;
            } else {
                final CameraData cameraData = mLastMsCameraData;
                mRenderer.runOnGlThread(() -> updateStateForCameraData(cameraData));
            }
            break;
        case CLOSE:
            // Closing clears the multishot state, cancels the last-capture query and thumbnail
            // tasks, and stops save notifications.
            mClosing = true;
            mMsCapturing = false;
            mLastMsCameraData = null;
            mPostCaptureClean = false;
            cancelLastCapture();
            ThumbnailManager.getInstance().cancelThumbnailTasks();
            CameraApp.getInstance().getSaveHelper().removeSaveListener(this);
            break;
        case VID_PREPARE_CAPTURE:
        case FIRST_USE_ANYWHERE_HELP:
        case FIRST_USE_PANORAMA_HELP:
        case SETTINGS_OPENING:
        case GALLERY_SECURE_PHOTO_OPENING:
            // These states hide the thumbnail at once, without animation.
            hide();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case INIT_OPEN_CAMERA:
            // Leaving camera open re-enables processing of save results that CLOSE had turned off.
            mClosing = false;
            break;
        case SS_POSTCAPTURE_CLEANUP:
            // If review was still required at the end of cleanup, the pending texture is discarded
            // on the GL thread and promotion is allowed again.
            mRenderer.runOnGlThread(() -> {
                if (mReviewRequired) {
                    ensureThumbnailTextureAltAvailable();
                    mReviewRequired = false;
                }
            });
            break;
        }
    }

    @Override
    protected synchronized boolean loadTexturesDeferred() {
        if (Util.DEBUG) {
            Log.d(TAG, "isSecure:" + isSecure() + " isServiceMode:" + isServiceMode());
        }

        if (!isServiceMode()) {
            queryLastCapture();
        }

        Notifier.getInstance().addListener(Notifier.TYPE.POSTVIEW, mNotifierListener);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing was loaded, so the listener and textures are left alone.
        if (!isTexInitialized()) {
            return;
        }

        Notifier.getInstance().removeListener(Notifier.TYPE.POSTVIEW, mNotifierListener);

        if (mThumbnailTexture != null) {
            mThumbnailTexture.unloadTexture();
            mThumbnailTexture = null;
        }

        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.unloadTexture();
            mThumbnailTextureAlt = null;
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        if (mLaunchingGallery) {
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
        } else {
            super.onRotate(orientation);
            if (mThumbnailTexture != null) {
                mThumbnailTexture.setDisplayOrientation(mOrientation);
                mThumbnailTexture.setPhotoScale(true);
            }
            if (mThumbnailTextureAlt != null) {
                mThumbnailTextureAlt.setDisplayOrientation(mOrientation);
                mThumbnailTextureAlt.setPhotoScale(false);
            }
        }
    }

    private synchronized void applyDeferredRotate() {
        // The flag is cleared before replaying, so the replayed onRotate applies the orientation
        // once.
        if (mDeferredRotate) {
            mDeferredRotate = false;
            onRotate(mDeferredOrientation);
        }
    }

    @Override
    public synchronized void onDraw(float[] projectionMatrix, float[] viewMatrix,
            float[] vpMatrix) {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.draw(projectionMatrix, vpMatrix);
        }
        if (isSwapping()) {
            // Position is measured from the view centre, so half the layout size is subtracted and
            // half the view added to get the box corner in pixels. Example: x 432, width 120 in a
            // 1080 view gives 432 - 60 + 540 = 912.
            final int x = Math.round(getPosition().x - getLayoutSize().x / 2.0f + mViewSize.width / 2.0f);
            final int y = Math
                    .round(getPosition().y - getLayoutSize().y / 2.0f + mViewSize.height / 2.0f);
            final int width = Math.round(getLayoutSize().x);
            final int height = Math.round(getLayoutSize().y);
            // Scissor is turned off again right after the draw so other components render
            // unclipped.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(x, y, width, height);
            if (mThumbnailTextureAlt != null) {
                mThumbnailTextureAlt.draw(projectionMatrix, vpMatrix);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    @Override
    public synchronized boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix,
            float[] vpMatrix) {
        if (isServiceMode()) {
            return false;
        }
        mAnimationTracker.animationUpdate(projectionMatrix);
        // A placeholder is never promoted; only a texture that has left that type can replace the
        // shown one.
        if (!isSwapping()
                && !mLaunchingGallery
                && !mReviewRequired
                && mThumbnailTextureAlt != null
                && mThumbnailTextureAlt.getThumbnailType() != ThumbnailType.PLACE_HOLDER) {
            if (Util.DEBUG) {
                Log.d(TAG, "Replace mThumbnailTexture with mThumbnailTextureAlt");
            }
            // Both textures are moved to the current position first, so the swap starts from the
            // right layout.
            reLayout();
            swap();
        }
        if (mThumbnailTexture != null) {
            mThumbnailTexture.onPreDraw(projectionMatrix, vpMatrix);
        }
        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.onPreDraw(projectionMatrix, vpMatrix);
        }
        return (mThumbnailTexture != null && mThumbnailTexture.isVisible()) || isSwapping();
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize) {
        if (!isTexInitialized()) {
            return;
        }
        if (mThumbnailTexture != null) {
            mThumbnailTexture.setViewSize(mViewSize);
        }
        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.setViewSize(mViewSize);
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        // Only the shown texture takes touches; the alternate one never reacts to taps.
        return mThumbnailTexture != null && mThumbnailTexture.onUiEvent(event);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        // An empty PointF, zero by zero, when nothing is shown, which makes the scissor box in
        // onDraw empty.
        if (mThumbnailTexture == null) {
            return new PointF();
        }
        return new PointF(mThumbnailTexture.getScaledWidth(),
                mThumbnailTexture.getScaledHeight());
    }

    @Override
    public synchronized Vector3F getPosition() {
        final ShutterButton shutterButton = ((ShutterButton) mTextureManager
                .getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON));
        Vector3F position = shutterButton.getPosition();

        position.x = mViewSize.width / 2.0f
                - RIGHT_MARGIN * mRenderer.getSurfaceDensity() - SQUARE_SIZE
                * mRenderer.getSurfaceDensity() / 2;

        return position;
    }

    @Override
    public void requestRelayout() {
        if (Util.DEBUG) {
            Log.d(TAG, "requestRelayout");
        }
    }

    @Override
    public synchronized void onSaveComplete(final CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete " + cameraData);
        }
        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, break...");
            }
            return;
        }

        if (mMsCapturing) {
            mLastMsCameraData = cameraData;
        }

        if (cameraData != null && cameraData.isBurstCapture()) {
            if (mPostCaptureClean) {
                mPostCaptureClean = false;
                mRenderer.runOnGlThread(() -> updateStateForCameraData(cameraData));
            }
        } else {
            // when the image data is now available, update the thumbnail
            mRenderer.runOnGlThread(() -> {
                if (mClosing) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Camera is closing, Don't need launch gallery");
                    }
                } else {
                    updateStateForCameraData(cameraData);
                    // A gallery launch that waited for data is carried out right after the
                    // thumbnail gets the saved result.
                    if (mLaunchGalleryOnSave) {
                        mLaunchGalleryOnSave = false;
                        launchGallery();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveError(CameraData cameraData) {
    }

    /**
     * Each show or hide finishes a running swap first, so the visibility change lands on the
     * texture that stays shown.
     */
    private synchronized void show() {
        if (Util.DEBUG) {
            Log.d(TAG, "show");
        }

        earlyFinishSwap();

        if (mThumbnailTexture != null) {
            mThumbnailTexture.show();
        }

        mVisible = true;
        mClickable = true;
    }

    private synchronized void hide() {
        if (Util.DEBUG) {
            Log.d(TAG, "hide");
        }

        earlyFinishSwap();

        if (mThumbnailTexture != null) {
            mThumbnailTexture.hide();
        }

        mVisible = false;
        mClickable = false;
    }

    private synchronized void animateShow() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShow");
        }

        earlyFinishSwap();

        if (mThumbnailTexture != null) {
            mThumbnailTexture.animateShow();
        }

        mVisible = true;
        mClickable = true;
    }

    private synchronized void animateHide() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHide");
        }

        earlyFinishSwap();

        if (mThumbnailTexture != null) {
            mThumbnailTexture.animateHide();
        }

        mVisible = false;
        mClickable = false;
    }

    private synchronized boolean isSwapping() {
        return mSwapping;
    }

    private synchronized void swap() {
        // Needs a non-null alternate texture; onPreDraw only calls it when one exists. The same
        // sequence id means a new image of the shown capture, which fades in; a different id means
        // a new capture, which slides in.
        if (Util.DEBUG) {
            Log.d(TAG, "mSwapping=true");
        }
        mSwapping = true;

        if (mVisible && mThumbnailTexture != null) {
            if (mThumbnailTexture.getSeqId() == mThumbnailTextureAlt.getSeqId()) {
                animateSwapFade();
            } else {
                animateSwapSlide();
            }
        } else {
            // When hidden or when nothing is shown, the promotion happens at once with no
            // animation.
            completeSwap();
        }
    }

    private synchronized void animateSwapSlide() {
        // The alternate texture starts one square off on y and eases to its place over 200 ms;
        // with density 3 the offset is 120 px. Continuous rendering runs during the slide and
        // dirty-only rendering resumes at the end.
        if (Util.DEBUG) {
            Log.d(TAG, "animateSwapSlide");
        }
        // The texture is captured locally because completeSwap clears mThumbnailTextureAlt while
        // callbacks may still refer to it.
        final GalleryThumbnailTexture thumbnailTexture = mThumbnailTextureAlt;
        final Vector3F start = getSlideSwapStartPosition();
        final Vector3F end = getPosition();
        final Vector3F delta = new Vector3F(end.x - start.x, end.y - start.y, 0);

        GeneralAnimation slideSwitcher = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    private Vector3F mTranslation = new Vector3F();

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(GalleryThumbnail.this);
                        thumbnailTexture.setVisibility(mVisible);
                        thumbnailTexture.setClickable(mClickable);
                        thumbnailTexture.setPostTranslation(start);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        mTranslation.set(start.x + delta.x * value, start.y + delta.y * value, 0);
                        thumbnailTexture.setPostTranslation(mTranslation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        completeSwap();
                        mRenderer.requestRenderWhenDirty(GalleryThumbnail.this);
                    }
                }, SWAP_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        slideSwitcher.setInterpolator(new DecelerateInterpolator());
        slideSwitcher.startAnimation(thumbnailTexture, mOrientation);
        mAnimationTracker.addAnimation(slideSwitcher, SWAP_ANIM);
    }

    private synchronized void animateSwapFade() {
        // The alternate texture is drawn over the shown one with alpha rising from 0 to 1 over 200
        // ms, then completeSwap replaces the shown one.
        if (Util.DEBUG) {
            Log.d(TAG, "animateSwapFade");
        }

        final GalleryThumbnailTexture thumbnailTexture = mThumbnailTextureAlt;

        GeneralAnimation fadeSwitcher = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(GalleryThumbnail.this);
                        thumbnailTexture.setVisibility(mVisible);
                        thumbnailTexture.setClickable(mClickable);
                        thumbnailTexture.setAlpha(0.0f);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        thumbnailTexture.setAlpha(value);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        completeSwap();
                        mRenderer.requestRenderWhenDirty(GalleryThumbnail.this);
                    }
                }, SWAP_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        fadeSwitcher.setInterpolator(new DecelerateInterpolator());
        fadeSwitcher.startAnimation(thumbnailTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeSwitcher, SWAP_ANIM);
    }

    private synchronized Vector3F getSlideSwapStartPosition() {
        // Start point of the slide: the normal position with y raised by one density-scaled
        // square.
        Vector3F p = getPosition();
        float d = SQUARE_SIZE * mRenderer.getSurfaceDensity();
        p.y += d;
        return p;
    }

    /**
     * Cancels a running swap animation and promotes at once; completeSwap returns early when no
     * swap is running.
     */
    private synchronized void earlyFinishSwap() {
        mAnimationTracker.cancelAnimation(SWAP_ANIM);
        completeSwap();
    }

    private synchronized void completeSwap() {
        // Without a running swap this does nothing, so repeated calls from show, hide and other
        // paths are harmless.
        if (!isSwapping()) {
            return;
        }
        // The old texture is unloaded before the slot is reused; if no alternate exists, nothing
        // is shown afterwards.
        if (mThumbnailTexture != null) {
            mThumbnailTexture.unloadTexture();
            mThumbnailTexture = null;
        }
        if (mThumbnailTextureAlt != null) {
            mThumbnailTexture = mThumbnailTextureAlt;
            mThumbnailTexture.setVisibility(mVisible);
            mThumbnailTexture.setClickable(mClickable);
            // Alpha and position are reset, undoing the fade's partial alpha and the slide's
            // offset on the promoted texture.
            mThumbnailTexture.setAlpha(mThumbMaxAlpha);
            mThumbnailTexture.setMaxAlpha(mThumbMaxAlpha);
            mThumbnailTexture.setPostTranslation(getPosition());
            mThumbnailTextureAlt = null;
        }
        mSwapping = false;
        if (Util.DEBUG) {
            Log.d(TAG, "mSwapping=false");
        }
    }

    private synchronized void setClickable(boolean clickable) {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.setClickable(clickable);
        }
        mClickable = clickable;
    }

    private synchronized void animateToFullScreen() {
        // Grows the shown texture to the whole view centred at the origin; when the move ends,
        // onFullScreen dispatches the launch event. Assumes a shown texture exists.
        if (Util.DEBUG) {
            Log.d(TAG, "animateToFullScreen");
        }

        earlyFinishSwap();

        PreviewSize toSize = new PreviewSize(mViewSize.width, mViewSize.height);
        Vector3F toPos = new Vector3F();

        mThumbnailTexture.animateMove(toSize, toPos, this::onFullScreen);
    }

    private synchronized void returnFromFullScreen() {
        // Restores normal scale and the position beside the shutter button after a launch ended
        // without leaving the camera.
        if (mThumbnailTexture != null) {
            mThumbnailTexture.setPhotoScale(false);
        }
        reLayout();
    }

    private synchronized void onFullScreen() {
        // Secure mode starts the secure photo viewer; otherwise LAUNCH_GALLERY is dispatched once
        // the thumbnail fills the screen.
        if (isSecure()) {
            mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_SECURE_PHOTO_START));
        } else {
            mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_GALLERY));
        }
    }

    private synchronized void onClick() {
        // A tap sends the start event for the gallery or the secure viewer.
        mRenderer.dispatchEvent(new Event(isSecure() ? Event.ACTION.LAUNCH_SECURE_PHOTO_START
                : Event.ACTION.LAUNCH_GALLERY_START));
    }

    private void reLayout() {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.setPostTranslation(getPosition());
        }
        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.setPostTranslation(getPosition());
        }
    }

    /**
     * A running swap is finished first, so a texture being promoted becomes the shown one instead
     * of being thrown away. Any remaining alternate is then unloaded, which leaves the slot free
     * for createThumbnailTexture.
     */
    private synchronized void ensureThumbnailTextureAltAvailable() {
        if (Util.DEBUG) {
            Log.d(TAG,"ensureThumbnailTextureAltAvailable");
        }

        earlyFinishSwap();

        if (mThumbnailTextureAlt != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Discard mThumbnailTextureAlt:" + mThumbnailTextureAlt);
            }

            mThumbnailTextureAlt.unloadTexture();
            mThumbnailTextureAlt = null;
        }
    }

    /**
     * Used in secure mode so the thumbnail shows an empty texture instead of the last capture.
     */
    private synchronized void updateStateForEmpty() {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForEmpty");
        }

        ensureThumbnailTextureAltAvailable();

        createThumbnailTexture(0, ThumbnailType.EMPTY);
    }

    private synchronized void updateStateForPlaceHolder(final int seqId) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForPlaceHolder seqId:" + seqId);
        }
        ensureThumbnailTextureAltAvailable();

        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
    }

    /**
     * Chooses the texture that receives the preview frame copy. For a known id this is an
     * alternate with that id, or a new placeholder for a shown texture with that id. For an
     * unknown id it is an existing placeholder alternate; otherwise no copy is made.
     */
    private synchronized void updateStateForPostView(Bundle data) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForPostView");
        }
        // During a gallery launch, postview frames are ignored so the full-screen image is not
        // overwritten.
        if (mLaunchingGallery) {
            if (Util.DEBUG) {
                Log.d(TAG, "mLaunchingGallery:true");
            }
            return;
        }

        int seqId = data.getInt("SEQ_ID");
        final GalleryThumbnailTexture firstThumbnail;
        if (seqId != UNKNOWN_SEQ_ID) {
            if (mThumbnailTextureAlt != null) {
                if (mThumbnailTextureAlt.getSeqId() == seqId) {
                    if (mThumbnailTextureAlt.getThumbnailType() == ThumbnailType.PLACE_HOLDER) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "mThumbnailTextureAlt PLACE_HOLDER");
                        }
                    } else {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Create mThumbnailTextureAlt seqId:" + seqId);
                        }
                        CameraData cameraData = mThumbnailTextureAlt.getCameraData();

                        ensureThumbnailTextureAltAvailable();

                        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                        if (cameraData != null) {
                            mThumbnailTextureAlt.setCameraData(cameraData);
                        }
                    }
                    firstThumbnail = mThumbnailTextureAlt;
                } else {
                    firstThumbnail = null;
                }
            } else if (mThumbnailTexture != null && mThumbnailTexture.getSeqId() == seqId) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Create mThumbnailTextureAlt seqId:" + seqId);
                }
                createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                if (mThumbnailTexture.getCameraData() != null) {
                    mThumbnailTextureAlt.setCameraData(mThumbnailTexture.getCameraData());
                }
                firstThumbnail = mThumbnailTextureAlt;
            } else {
                firstThumbnail = null;
            }
        } else {
            if (mThumbnailTextureAlt != null
                    && mThumbnailTextureAlt.getThumbnailType() == ThumbnailType.PLACE_HOLDER) {
                if (Util.DEBUG) {
                    Log.d(TAG, "mThumbnailTextureAlt PLACE_HOLDER");
                }
                firstThumbnail = mThumbnailTextureAlt;
            } else {
                firstThumbnail = null;
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Copy to " + firstThumbnail);
        }
        if (firstThumbnail != null) {
            // A copy of the current camera preview frame is rendered into the chosen texture's
            // framebuffer, then setCapturedFbo(false) is called on that texture.
            final CameraPreviewTexture cameraPreviewTexCopy = ((CameraPreview) mTextureManager
                    .getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW))
                    .getCameraPreviewTexCopy(this);
            CameraPreview.renderToFbo(mTextureManager,firstThumbnail.getFbo(),
                            cameraPreviewTexCopy);
            firstThumbnail.setCapturedFbo(false);
        }

        if (mThumbnailTexture != null) {
            mThumbnailTexture.setVisibility(mVisible);
        }
    }

    private synchronized void updateStateForCameraData(CameraData cameraData) {
        // Attaches saved data to every texture whose id matches; more than one can match. With no
        // match, a newer or equal id, or an older id whose file name ends in mp4, gets a new
        // placeholder loaded with the data; other older ids are ignored.
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForCameraData cameraData:" + cameraData);
        }

        final int seqId = cameraData.getBundle() != null ? cameraData.getBundle().getInt(
                "SEQ_ID") : UNKNOWN_SEQ_ID ;
        boolean needCreate = true;
        if (seqId != UNKNOWN_SEQ_ID) {
            if (mThumbnailTexture != null && mThumbnailTexture.getSeqId() == seqId) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Update CameraData of mThumbnailTexture");
                }
                mThumbnailTexture.setCameraData(cameraData, !mLaunchingGallery);
                mThumbnailTexture.loadThumbnail();

                needCreate = false;
            }

            if (mThumbnailTextureAlt != null && mThumbnailTextureAlt.getSeqId() == seqId) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Update CameraData of mThumbnailTextureAlt");
                }
                mThumbnailTextureAlt.setCameraData(cameraData, !mLaunchingGallery);
                mThumbnailTextureAlt.loadThumbnail();

                needCreate = false;
            }
        }

        if (needCreate) {
            final GalleryThumbnailTexture toCreate;
            if (seqId != UNKNOWN_SEQ_ID) {
                if (mThumbnailTextureAlt != null) {
                    // Example: alternate id 7 and incoming id 6 for a jpg leaves it alone; id 6
                    // for an mp4 replaces the alternate.
                    if (mThumbnailTextureAlt.getSeqId() <= seqId
                            || (mThumbnailTextureAlt.getSeqId() > seqId
                                    && cameraData.getBundle() != null && cameraData.getFileName()
                                    .endsWith("mp4"))) {
                        ensureThumbnailTextureAltAvailable();
                        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                        toCreate = mThumbnailTextureAlt;
                    } else {
                        toCreate = null;
                    }
                } else if (mThumbnailTexture != null) {
                    if (mThumbnailTexture.getSeqId() <= seqId
                            || (mThumbnailTexture.getSeqId() > seqId
                                    && cameraData.getBundle() != null && cameraData.getFileName()
                                    .endsWith("mp4"))) {
                        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                        toCreate = mThumbnailTextureAlt;
                    } else {
                        toCreate = null;
                    }
                } else {
                    createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                    toCreate = mThumbnailTextureAlt;
                }
            } else {
                // Data without a sequence id, such as some last-capture results, is used only when
                // no texture exists at all.
                if (mThumbnailTexture == null && mThumbnailTextureAlt == null) {
                    createThumbnailTexture(0, ThumbnailType.PLACE_HOLDER);
                    toCreate = mThumbnailTextureAlt;
                } else {
                    toCreate = null;
                }
            }

            if (toCreate != null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Create mThumbnailTextureAlt");
                }

                // The second argument is false during a gallery launch and true otherwise.
                toCreate.setCameraData(cameraData, !mLaunchingGallery);
                toCreate.loadThumbnail();
            }
        }

        if (mThumbnailTexture != null) {
            mThumbnailTexture.setVisibility(mVisible);
        }
    }

    private synchronized void launchGallery() {
        // Nothing is launched in secure mode. Otherwise the shown texture must exist; without its
        // CameraData, the launch waits for the next save.
        if (CameraApp.getInstance().isSecure()) {
            return;
        }

        final CameraData cameraData = mThumbnailTexture.getCameraData();
        if (Util.DEBUG) {
            Log.d(TAG, "launchGallery cameraData:" + cameraData);
        }

        if (cameraData != null) {
            new LaunchGalleryTask(cameraData, mRenderer)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
        } else {
            mLaunchGalleryOnSave = true;
        }
    }

    /**
     * Always stores the new texture in the alternate slot without unloading the old one; every
     * caller first empties that slot or finds it null. The texture starts hidden, and visibility
     * is set on swap.
     */
    private void createThumbnailTexture(int seqId, ThumbnailType type) {
        GalleryThumbnailTextureExt texture = new GalleryThumbnailTextureExt(
                mRenderer, this, seqId, type, this);
        texture.setViewSize(mViewSize);
        texture.setSquareSize(SQUARE_SIZE * mRenderer.getSurfaceDensity());
        texture.setPreRotation(mOrientation, 0.0f,0.0f,1.0f);
        texture.setDisplayOrientation(mOrientation);
        texture.setPhotoScale(false);
        texture.setVisibility(false);
        texture.setAlpha(FIRST_THUMB_ALPHA);

        mThumbnailTextureAlt = texture;
    }

    private synchronized void queryLastCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "queryLastCapture");
        }
        mQueryLastCaptureTask = new QueryLastCaptureTaskExt(this);
        // Runs on the serial executor, one after another with the gallery launch tasks.
        mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private synchronized void cancelLastCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelLastCapture");
        }
        if (mQueryLastCaptureTask != null) {
            // Cancels without interrupting; onPostExecute checks isCancelled and drops a late
            // result.
            mQueryLastCaptureTask.cancel(false);
            mQueryLastCaptureTask = null;
        }
    }

    private void handleLastCapture(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "handleLastCapture " + cameraData);
        }

        // A null result, no previous capture, leaves the thumbnail unchanged; secure mode shows
        // the empty texture instead of the capture.
        if (cameraData != null) {
            if (isSecure()) {
                mRenderer.runOnGlThread(this::updateStateForEmpty);
            } else {
                mRenderer.runOnGlThread(() -> updateStateForCameraData(cameraData));
            }
        }
    }

    private boolean isSecure() {
        return CameraApp.getInstance().isSecure();
    }

    private boolean isServiceMode() {
        return CameraApp.getInstance()
                .getSettings()
                .getCaptureIntentSetting()
                .isServiceMode();
    }

    /**
     * Holds the widget weakly, so a pending query does not keep it alive; onPostExecute runs on
     * the main thread, clears the task field and posts the result to the GL thread.
     */
    private static class QueryLastCaptureTaskExt extends QueryLastCaptureTask {
        WeakReference<GalleryThumbnail> mGalleryThumbnail;

        private QueryLastCaptureTaskExt(GalleryThumbnail galleryThumbnail) {
            super(CameraApp.getInstance());
            mGalleryThumbnail = new WeakReference<GalleryThumbnail>(galleryThumbnail);
        }

        @Override
        protected void onPostExecute(CameraData cameraData) {
            GalleryThumbnail galleryThumbnail = mGalleryThumbnail.get();
            if (galleryThumbnail == null || isCancelled()) {
                return;
            }
            galleryThumbnail.mQueryLastCaptureTask = null;
            galleryThumbnail.handleLastCapture(cameraData);
        }
    }

    /**
     * Routes a single tap on any thumbnail texture to onClick; only the shown texture receives
     * touches through onUiEvent.
     */
    private class GalleryThumbnailTextureExt extends GalleryThumbnailTexture {

        public GalleryThumbnailTextureExt(iRenderer renderer,
                iGlComponent parent, int seqId, ThumbnailType placeHolder,
                PhotoRollInterface photoRollInterface) {
            super(renderer, parent, seqId, placeHolder, photoRollInterface);
        }

        @Override
        protected void onSingleTap(PointF touchPos, long firstDownTime, long singleTapUpTime) {
            GalleryThumbnail.this.onClick();
        }
    }

    /**
     * Postview frames are ignored during multishot. Others are posted to mHandler, then to the GL
     * thread, followed by a render request so the copied frame appears.
     */
    Notifier.Listener mNotifierListener = new Notifier.Listener() {
        @Override
        public void onUpdate(Notifier.TYPE type, Object bundle) {
            if (Notifier.TYPE.POSTVIEW == type) {
                if (mMsCapturing) {
                    return;
                }
                if (Util.DEBUG) {
                    Log.d(TAG, "Rx post view callback");
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.runOnGlThread(
                                () -> updateStateForPostView((Bundle)bundle));
                        mRenderer.requestRenderSurface();
                    }
                });
            }
        }
    };
}
