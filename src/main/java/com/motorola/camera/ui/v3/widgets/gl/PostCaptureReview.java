/*
 * Shows a review card after a still or video capture: a white frame, a black inner panel, either
 * the camera's YUV postview or a decoded image or video frame, and a row of accept, delete, play
 * and print buttons. Camera state entries drive it: capture states reset postview tracking, review
 * states lay out the card and load the image (from the POSTVIEW notifier, or by decoding on the
 * thread-pool executor), and approve or cancel states animate it away. Whenever mDirty is set,
 * onDrawFbo renders the card layers into an off-screen framebuffer, and onDraw then draws that
 * texture plus the buttons, so the slide and fade animations move only the off-screen texture.
 * loadTexturesDeferred builds the projection and registers the notifier listener that
 * unloadTextures removes; a posted runnable can auto-accept the review after the configured
 * timeout.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.MediaFileInfo;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.callables.SetDisplayOrientationCallable;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.PostCaptureReviewSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.BitmapTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.YuvTexture;
import com.motorola.camera.wear.GoogleServicesClient;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that displays a review texture once a shot has been taken.
 * Can go either "forward" or "backwards" via the accept or reject
 * functions; tapping the frame opens the gallery.
 */
public class PostCaptureReview extends iGlComponent implements CameraStateListener {
    private static final String TAG = "PostCaptureReview";

    private static final int FRAME_COLOR = Color.WHITE;

    /**
     * Starts true so the first onDrawFbo fills the framebuffer; only setBitmap and setYuv set it
     * again, and onDrawFbo clears it after rendering.
     */
    private boolean mDirty = true;

    // Views
    private FrameTexture mFrameTexture;
    private FrameTexture mBlackTexture;
    private BitmapTexture mBitmapTexture;
    private YuvTexture mYuvTexture;
    private OffScreenTexture mOffScreenTexture;

    /**
     * Orthographic projection for the off-screen pass, built in loadTexturesDeferred, so it is
     * null until textures are loaded.
     */
    private float[] mOffScreenProj;

    private AnimationTracker mAnimationTracker;

    private AnimatedButtonTexture mAcceptBtn;
    private AnimatedButtonTexture mPlayBtn;
    private AnimatedButtonTexture mDeleteBtn;
    private AnimatedButtonTexture mPrintBtn;

    /**
     * Key code taken from the SS_REVIEW state data and replayed through processKeyEvent only after
     * the JPEG fallback has decoded.
     */
    private int mKeyCode;

    // Sizing
    private static float BORDER = 5;
    /**
     * BORDER, MARGIN_X, PADDING_BUTTON and BUTTON_INSET are density-independent sizes; every use
     * multiplies them by mDensity to get pixels.
     */
    private static float MARGIN_X = 15;
    private float mDensity;

    // Misc
    private boolean mReceivedPostView = false;

    private MediaFileInfo mVideoInfo;

    /**
     * Snapshot of mOrientation taken when capture starts, so the reviewed bitmap keeps the
     * rotation of the shot even if the device turns before review.
     */
    private int mOrientationAtCapture;

    private static float PADDING_BUTTON = 16;
    private static float BUTTON_INSET = 20;

    /**
     * One listener serves three notifier types: postview data fills the YUV layer, while zoom
     * start or a mod state change accepts a visible review.
     */
    Notifier.Listener mNotifierListener = new Notifier.Listener() {
        @Override
        public void onUpdate(Notifier.TYPE type, Object data) {
            // mReceivedPostView is reset on each capture entry, so only the first postview of a
            // capture is used, and only when review is needed or image service mode is on.
            if ((Notifier.TYPE.POSTVIEW == type) && (PostCaptureReviewSetting.captureReviewNeeded()
                    || CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode())
                    && !mReceivedPostView) {

                mReceivedPostView = true;

                Bundle retData = (Bundle) data;
                // The bytes under "DATA" go straight to setYuv, which takes the image dimensions
                // from the current preview size setting rather than from the bundle.
                byte[] yuvData = retData.getByteArray("DATA");

                setYuv(yuvData);
                if (Util.DEBUG) {
                    Log.d(TAG, "Rx post view callback");
                }
            } else if (Notifier.TYPE.ENV_ZOOM_MOVING == type) {
                // dismiss review if user starts zooming
                if (mFrameTexture.isVisible()) {
                    AppSettings settings = CameraApp.getInstance().getSettings();
                    if (!settings.getCaptureIntentSetting().isServiceMode()) {
                        // The zoom notification carries a Boolean; only a true value (zoom
                        // starting) accepts the review, and service mode keeps the review up.
                        boolean startZooming = (Boolean) data;
                        if (startZooming) {
                            mRenderer.dispatchEvent(new Event(Event.ACTION.REVIEW_ACCEPT));
                        }
                    }
                }
            } else if (Notifier.TYPE.MOD_STATE_CHANGE == type) {
                if (mFrameTexture.isVisible()) {
                    // Unlike zoom, a mod state change accepts a visible review in every
                    // capture-intent mode.
                    mRenderer.dispatchEvent(new Event(Event.ACTION.REVIEW_ACCEPT));
                }
            }
        }
    };

    /**
     * Posted by doDelayedDismiss; removed when the user touches the card and on exit from
     * SS_REVIEW, so it fires only for an untouched review.
     */
    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            mRenderer.dispatchEvent(new Event(Event.ACTION.REVIEW_ACCEPT));
        }
    };

    protected PostCaptureReview(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        mFrameTexture = new FrameTexture(mRenderer, new int[] {FRAME_COLOR, FRAME_COLOR,
                    FRAME_COLOR, FRAME_COLOR}, false) {
            @Override
            protected void onSingleTap(PointF pt, long down, long eventTime) {
                // Tapping the image area opens the gallery except in service mode, where the tap
                // does nothing.
                if (!CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode()) {
                    mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_GALLERY));
                }
            }
        };

        mBlackTexture = new FrameTexture(mRenderer, new int[] {Color.BLACK, Color.BLACK,
                    Color.BLACK, Color.BLACK}, false);

        mBitmapTexture = new BitmapTexture(mRenderer);
        mYuvTexture = new YuvTexture(mRenderer);

        mAcceptBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Event getButtonEvent() {
                return new Event(Event.ACTION.REVIEW_ACCEPT);
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mPlayBtn = new AnimatedButtonTexture(mRenderer, this, true)
        {
            @Override
            protected void onSingleTap(PointF pt, long down, long eventTime) {
                // The play button replaces the tap handling: it cancels the touch behaviour, then
                // launches a viewer for the reviewed video with read permission on its URI, and
                // its null button event adds no state event.
                mTouchBehavior.cancel();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // mVideoInfo is set on VID_REVIEW entry; the play button is visible only for video
                // reviews, so this runs with that value in place.
                intent.setDataAndType(Util.getUri(intent, mVideoInfo.mUri), mVideoInfo.mMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Util.ActivityLaunchRequestInfo info = new Util.ActivityLaunchRequestInfo(intent, null,
                        Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.VIDEO_PLAYER, 0);
                mRenderer.startActivity(info);
            }

            @Override
            protected Event getButtonEvent() {
                return null;
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mDeleteBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Event getButtonEvent() {
                return new Event(Event.ACTION.REVIEW_CANCEL);
            }

            @Override
            protected void onSingleTap(PointF pt, long down, long eventTime) {
                // notify Wear
                GoogleServicesClient client = GoogleServicesClient.getInstance(CameraApp.getInstance());
                String TIMER_SCHEDULE_CANCEL = "/camera/timer/cancel";
                client.sendMsg(TIMER_SCHEDULE_CANCEL, null);
                // The cancel message goes out first; super then performs the base tap handling for
                // the REVIEW_CANCEL button event.
                super.onSingleTap(pt, down, eventTime);
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mPrintBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Event getButtonEvent() {
                return new Event(Event.ACTION.REVIEW_PRINT);
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mAcceptBtn.setButtonResources(1, 2, 43, 43);
        mPlayBtn.setButtonResources(1, 2, 96, 96);
        mDeleteBtn.setButtonResources(1, 2, 42, 42);
        mPrintBtn.setButtonResources(1, 2, 97, 97);

        mAnimationTracker = new AnimationTracker();

        mOffScreenTexture = new OffScreenTexture(mRenderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mFrameTexture.loadTexture();
        mBlackTexture.loadTexture();
        mBitmapTexture.loadTexture();
        mYuvTexture.loadTexture();
        mAcceptBtn.loadTexture();
        mPlayBtn.loadTexture();
        mDeleteBtn.loadTexture();
        mPrintBtn.loadTexture();

        // The off-screen target is as big as the whole view, so the rendered card maps one-to-one
        // onto screen pixels when onDraw draws it with the identity matrix.
        mOffScreenTexture.setSize(mViewSize.width, mViewSize.height);

        mOffScreenTexture.setViewScale();
        mOffScreenTexture.loadTexture();
        mOffScreenTexture.setVisibility(false);

        mOffScreenProj = new float[16];
        Matrix.setIdentityM(mOffScreenProj, 0);
        // Spans -w/2..w/2 by -h/2..h/2 around the origin, one unit per pixel; for a 1080x1920 view
        // x runs from -540 to 540, matching the pixel sizes from setSizes. Depth 10 to 20 is the
        // visible range.
        Matrix.orthoM(mOffScreenProj, 0, -(float) mViewSize.width / 2, (float) mViewSize.width / 2,
                -(float) mViewSize.height / 2, (float) mViewSize.height / 2, 10, 20);

        // Lays out for photo review; VID_REVIEW lays out again with the video button arrangement.
        setSizes(false);
        setVisibility(false, false, false);

        // The same listener is added for all three types and must be removed for each in
        // unloadTextures.
        Notifier.getInstance().addListener(Notifier.TYPE.POSTVIEW, mNotifierListener);
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_ZOOM_MOVING, mNotifierListener);
        Notifier.getInstance().addListener(Notifier.TYPE.MOD_STATE_CHANGE, mNotifierListener);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Listeners are removed before the initialization check, so they are dropped even when the
        // textures were never loaded.
        Notifier.getInstance().removeListener(Notifier.TYPE.POSTVIEW, mNotifierListener);
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_ZOOM_MOVING, mNotifierListener);
        Notifier.getInstance().removeListener(Notifier.TYPE.MOD_STATE_CHANGE, mNotifierListener);

        if (!isTexInitialized()) {
            return;
        }

        mFrameTexture.unloadTexture();
        mBlackTexture.unloadTexture();
        mBitmapTexture.unloadTexture();
        mYuvTexture.unloadTexture();
        mAcceptBtn.unloadTexture();
        mPlayBtn.unloadTexture();
        mDeleteBtn.unloadTexture();
        mPrintBtn.unloadTexture();
        mOffScreenTexture.unloadTexture();
    }

    private void setSizes(boolean isVideo) {
        mDensity = mRenderer.getSurfaceDensity();

        float aspectRatio;
        if (CameraApp.getInstance().isLargeScreen()) {
            aspectRatio = PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE.getAspectRatio();
        } else {
            aspectRatio = PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE.getAspectRatio();
        }

        PointF topStatusBarOffset = mRenderer.getTsbOffsetBasedOnOrientation();

        // The frame width comes from the height left below the status bar offset, divided by the
        // preview aspect ratio, minus both side margins. If aspectRatio were 1.78 with height
        // 1920, offset 0 and density 3: width = 1920/1.78 - 90 ≈ 989, innerWidth = 959,
        // innerHeight ≈ 1707, height ≈ 1737.
        float width = (1f / aspectRatio) * (mViewSize.height - topStatusBarOffset.y) - (MARGIN_X * 2 * mDensity);
        float innerWidth = width - (BORDER * 2 * mDensity);
        float innerHeight = innerWidth * aspectRatio;
        float height = innerHeight + (BORDER * 2 * mDensity);

        // Post scales are half extents; the black panel is BORDER pixels smaller on each side,
        // which leaves the white frame visible as a border.
        mFrameTexture.setPostScale(width / 2, height / 2, 0);
        mBlackTexture.setPostScale(innerWidth / 2, innerHeight / 2, 0);

        // A print slot is set aside only for photo reviews outside service mode when the printer
        // mod is attached; setVisibility uses the same conditions to show the print button.
        int printSpace = 0;
        if (ModHelper.isInstaPrinter() && !isVideo &&
                !CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode()) {
            printSpace = 1;
        }

        // All card layers shift by half the status-bar offset so the card centres in the area the
        // offset leaves.
        Vector3F trans = new Vector3F(0f, topStatusBarOffset.y / 2, 0f);
        mFrameTexture.setPostTranslation(trans);
        mBlackTexture.setPostTranslation(trans);
        mBitmapTexture.setPostTranslation(trans);
        mYuvTexture.setPostTranslation(trans);

        PointF buttonSize = mAcceptBtn.getLayoutSize();

        // The button row centre sits BUTTON_INSET plus half a button above the frame's bottom
        // edge. For example, trans.y 0, height 1737, density 3 and a 150-pixel button give y =
        // -868.5 + 60 + 75 = -733.5.
        float y = trans.y - (height / 2) + (BUTTON_INSET * mDensity) + (buttonSize.y / 2);

        // offset of the outer buttons: one extra half button width when a play or print button sits in the middle
        float x = (PADDING_BUTTON * mDensity) + (buttonSize.x / 2) + ((isVideo || printSpace != 0) ? buttonSize.x / 2 : 0);

        // With printing, print sits at +x, accept in the centre and delete at -x; otherwise accept
        // is at +x, play is centred (shown only for video) and delete is at -x. With density 3, a
        // 150-pixel button and a centre slot, x = 48 + 75 + 75 = 198.
        if (printSpace != 0) {
            mPrintBtn.setPostTranslation(x, y, 0);
            mAcceptBtn.setPostTranslation(0, y, 0);
            mDeleteBtn.setPostTranslation(-x, y, 0);
        } else {
            mAcceptBtn.setPostTranslation(x, y, 0);
            mPlayBtn.setPostTranslation(0, y, 0);
            mDeleteBtn.setPostTranslation(-x, y, 0);
        }

        mAcceptBtn.setDisplayOrientation(mOrientation);
        mPlayBtn.setDisplayOrientation(mOrientation);
        mDeleteBtn.setDisplayOrientation(mOrientation);
        mPrintBtn.setDisplayOrientation(mOrientation);
    }

    @Override
    public synchronized void onDrawFbo(float[] parentMatrix, float[] invAspectRatioMatrix, float[] identityMatrix) {
        if (mDirty) {
            // The clear colour is transparent, so pixels outside the card show what is drawn
            // beneath when the texture is composited in onDraw.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            mOffScreenTexture.setViewPort();
            // Drawn back to front: white frame, black panel, then the image layers, of which
            // setVisibility and setBitmap/setYuv leave one visible.
            mFrameTexture.draw(parentMatrix, mOffScreenProj);
            mBlackTexture.draw(parentMatrix, mOffScreenProj);
            mBitmapTexture.draw(parentMatrix, mOffScreenProj);
            mYuvTexture.draw(parentMatrix, mOffScreenProj);

            // Later frames reuse the framebuffer contents until an image setter marks the card
            // dirty again.
            mDirty = false;
        }
    }

    @Override
    public boolean onPreDraw(float[] parentMatrix, float[] invAspectRatioMatrix, float[] identityMatrix) {
        // Animations advance here, before any drawing, so a slide or fade updates the off-screen
        // texture's transform in the same frame it is drawn.
        mAnimationTracker.animationUpdate(parentMatrix);
        mAcceptBtn.onPreDraw(parentMatrix, identityMatrix);
        mPlayBtn.onPreDraw(parentMatrix, identityMatrix);
        mDeleteBtn.onPreDraw(parentMatrix, identityMatrix);
        mPrintBtn.onPreDraw(parentMatrix, identityMatrix);
        // The component reports itself active only while the card is shown.
        return mFrameTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        mDensity = mRenderer.getSurfaceDensity();
        // Re-lays out with the photo button arrangement.
        setSizes(false);
    }

    @Override
    public synchronized void onDraw(float[] parentMatrix, float[] invAspectRatioMatrix, float[] identityMatrix) {
        // Draws the cached card with the identity matrix; scale, alpha and translation set by the
        // animations act on this one texture.
        mOffScreenTexture.draw(parentMatrix, identityMatrix);
        mAcceptBtn.draw(parentMatrix, identityMatrix);
        mDeleteBtn.draw(parentMatrix, identityMatrix);
        mPlayBtn.draw(parentMatrix, identityMatrix);
        mPrintBtn.draw(parentMatrix, identityMatrix);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case VID_START_CAPTURE:
            case SS_CAPTURE:
                // Clearing the flag lets the postview for this capture through, and the
                // orientation is frozen for setBitmap.
                mReceivedPostView = false;
                mOrientationAtCapture = mOrientation;
                break;
            case SS_REVIEW:
                setSizes(false);

                @SuppressWarnings("unchecked")
                ConcurrentHashMap<String, Object> stateData = (ConcurrentHashMap<String, Object>)state.getStateData();
                // When the postview arrived before review, the YUV layer is shown at once and the
                // dismiss timer starts; otherwise the JPEG from the state data is decoded in the
                // background and GetBitmap shows the card when done.
                if (mReceivedPostView) {
                    setVisibility(true, false, true);
                    doDelayedDismiss();
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Did not receive PostView, using JPEG");
                    }

                    // using jpeg data instead
                    ByteBuffer byteArray = (ByteBuffer) stateData.get("jpeg_data");
                    new GetBitmap(byteArray, mOrientation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Stored for GetBitmap to replay; the postview path does not replay it.
                mKeyCode = (Integer)stateData.get("key_code");
                break;
            case VID_REVIEW:
                setSizes(true);

                mVideoInfo = (MediaFileInfo) state.getStateData();
                // Without file info there is nothing to review, so the review is cancelled and no
                // thumbnail task starts.
                if (mVideoInfo == null) {
                    mRenderer.dispatchEvent(new Event(Event.ACTION.REVIEW_CANCEL));
                    break;
                }
                new GetVidThumb(mVideoInfo, mOrientation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SS_REVIEW_CANCELED_CLEANUP:
            case VID_REVIEW_CANCELED:
                // Cancel shrinks and fades the card out; approval slides it away.
                animateDeleteReview();
                break;
            case SS_REVIEW_APPROVED:
            case SS_REVIEW_PRINT:
                // Only animate when not in image service mode
                if (!CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode()) {
                    animateAcceptReview();
                } else{
                    setVisibility(false, false, false);
                }
                break;
            case CLOSE:
            case ERROR:
                setVisibility(false, false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case SS_REVIEW:
                AppSettings settings = CameraApp.getInstance().getSettings();
                if (settings.getCaptureIntentSetting().isCTSMode()) {
                    // In CTS mode the review's state data is cleared when the state ends.
                    state.setStateData(null);
                }
                // Stops a pending auto-accept from firing after the review state has ended.
                mHandler.removeCallbacks(mDismissRunnable);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);

        // Before textures are loaded only the base class records the orientation; setSizes applies
        // it to the buttons later.
        if (!isTexInitialized()) {
            return;
        }

        mAcceptBtn.setDisplayOrientation(mOrientation);
        mPlayBtn.setDisplayOrientation(mOrientation);
        mDeleteBtn.setDisplayOrientation(mOrientation);
        mPrintBtn.setDisplayOrientation(mOrientation);
        // The YUV layer follows the device, while the bitmap keeps the rotation captured in
        // mOrientationAtCapture.
        mYuvTexture.setDisplayOrientation(mOrientation);
    }

    private void doDelayedDismiss() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        if (!settings.getCaptureIntentSetting().isImageServiceMode()) {
            // The setting is in seconds; zero or less means no auto-dismiss, and 3 posts the
            // runnable after 3000 ms. Image service mode never auto-dismisses.
            int timeout = settings.getPostCaptureReviewSetting().getValue();
            if (timeout > 0) {
                mHandler.postDelayed(mDismissRunnable, timeout * 1000);
            }
        }
    }

    private class GetBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final ByteBuffer mData;

        private GetBitmap(ByteBuffer data, int orientationAtCapture) {
            mData = data;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            // The pixel budget handed to the decoder is the frame's scaled area, e.g. 1000 by 1800
            // gives 1,800,000 pixels.
            int numPixels = (int)(mFrameTexture.getScaledWidth() * mFrameTexture.getScaledHeight());
            return Util.createBitmap(mData, numPixels);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread after decoding: shows the bitmap layer in photo mode, starts
            // the dismiss timer and then replays the stored key.
            setBitmap(bitmap);
            setVisibility(true, false, false);
            doDelayedDismiss();
            processKeyEvent(mKeyCode);
        }
    }

    private class GetVidThumb extends AsyncTask<Void, Void, Bitmap> {
        private final Uri mUri;

        private GetVidThumb(MediaFileInfo videoInfo, int orientationAtCapture) {
            // A null MediaFileInfo gives a null URI, which makes setDataSource throw and the task
            // return no frame.
            mUri = (videoInfo != null) ? videoInfo.mUri : null;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(CameraApp.getInstance().getApplicationContext(), mUri);
                // getFrameAtTime with no argument lets the platform choose a representative frame
                // and may return null.
                bm = retriever.getFrameAtTime();
            } catch (RuntimeException ex) {
                // Assume this is a corrupt video file
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException | java.io.IOException ex) {
                    // Ignore failures while cleaning up
                }
            }

            // Null when the file cannot be read or has no frame; onPostExecute handles that case.
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            setBitmap(bitmap);
            setVisibility(true, true, false);
            // Without a frame the review still offers play, accept and delete over an empty frame.
            mBitmapTexture.setVisibility(bitmap != null);
        }
    }

    private synchronized void setBitmap(Bitmap bitmap) {
        // The YUV layer is hidden first so only the new bitmap is rendered, and a null bitmap is
        // still passed in so the previous image is replaced.
        mYuvTexture.setVisibility(false);
        mBitmapTexture.setBitmap(bitmap, true);
        if (bitmap == null) {
            return;
        }

        // aspect is height over width: above 1 for portrait, below 1 for landscape, 0.5 for a 2:1
        // image.
        float aspect = (float) bitmap.getHeight() / (float) bitmap.getWidth();

        Vector3F blackTexScale = mFrameTexture.getPostScale();
        // The frame's post scale is its half extent, so blackTexScale.x minus the scaled border is
        // the half width available to the image.
        mBitmapTexture.setRotation(mOrientationAtCapture, 0, 0, 1);

        // A width of exactly twice the height is treated as a photo sphere: no rotation, and it is
        // fitted by width.
        if (bitmap.getWidth() == (bitmap.getHeight() * 2)) {
            // looks like 360 photo sphere
            mBitmapTexture.setRotation(0, 0, 0, 1);
            mBitmapTexture.setPreScale(blackTexScale.x - (BORDER * mDensity), (blackTexScale.x - (BORDER * mDensity)) * aspect, 1);
        } else {
            // Portrait images fill the available half width and take their height from the aspect;
            // landscape images fill it with their height and take width = extent/aspect. With 485
            // available, a 4000x3000 bitmap (aspect 0.75) gets pre-scale 646.7 by 485.
            if (aspect >= 1) {
                mBitmapTexture.setPreScale(blackTexScale.x - (BORDER * mDensity), (blackTexScale.x - (BORDER * mDensity)) * aspect, 1);
            } else {
                mBitmapTexture.setPreScale((blackTexScale.x - (BORDER * mDensity)) / aspect, blackTexScale.x - (BORDER * mDensity), 1);
            }
        }
        mDirty = true;
    }

    private synchronized void setYuv(byte[] data) {
        // Hides the bitmap layer so only the postview is rendered.
        mBitmapTexture.setVisibility(false);

        CameraApp achymApp = CameraApp.getInstance();
        PreviewSize size = achymApp.getSettings().getPreviewSizeSetting().getValue();
        int cameraId = achymApp.getSettings().getCameraIdSetting().getValue();
        // Width and height come from the preview size setting and the rotation from the current
        // camera's info, so the data must match the current preview size.
        mYuvTexture.setYuvData(data, size.width, size.height,
                SetDisplayOrientationCallable.getDisplayOrientation(achymApp.getCameraInfo(cameraId)));

        // With the printer mod and the front camera, orientations 0 and 180 flip both axes (a half
        // turn) and other orientations keep 1; front mirroring then flips one axis back.
        // Orientation 90 with mirroring gives (1, -1, 1); orientation 0 with mirroring gives (1,
        // -1, 1) too.
        if (ModHelper.isInstaPrinter() && achymApp.getSettings().getCameraIdSetting().isFrontCamera()) {
            int displayOrientation = mYuvTexture.getDisplayOrientation();
            float scale = (displayOrientation == 0 || displayOrientation == 180) ? -1 : 1;
            Vector3F vScale = new Vector3F(scale, scale, 1);
            // Flip one axis back if front mirroring is enabled
            if (achymApp.getSettings().getFrontMirrorSetting().getValue()) {
                if (displayOrientation == 0 || displayOrientation == 180) {
                    vScale.x *= -1;
                } else {
                    vScale.y *= -1;
                }
            }
            mYuvTexture.setScale(vScale);
        } else {
            mYuvTexture.setScale(1, 1, 1);
        }

        // The layer is sized from the preview, not the data: postWidth is the frame half width
        // minus the border, and height is postWidth/aspect. A 1920x1080 preview gives aspect
        // 0.5625, so 485 becomes 485 by about 862.
        float aspect = (float) (size.height) / (float) size.width;
        Vector3F frameTexScale = mFrameTexture.getPostScale();
        float postWidth = frameTexScale.x - (BORDER * mDensity);
        mYuvTexture.setPostScale(postWidth, postWidth / aspect, 1f);
        mDirty = true;
    }

    @Override
    public boolean onUiEvent(MotionEvent e) {
        if (mFrameTexture.isVisible()) {
            // Any touch on a shown card cancels the auto-dismiss, even a touch no child handles.
            mHandler.removeCallbacks(mDismissRunnable);
            // Buttons are tried before the frame and the chain stops at the first handler, so a
            // tap on a button never also opens the gallery.
            return (mAcceptBtn.onUiEvent(e) || mPlayBtn.onUiEvent(e) || mDeleteBtn.onUiEvent(e) ||
                    mPrintBtn.onUiEvent(e) || mFrameTexture.onUiEvent(e));
        }

        return false;
    }

    private void setVisibility(boolean visibility, boolean isVideo, boolean useYuvTexture) {
        // Resets the scale and alpha the delete animation shrinks, so a later review starts at
        // full size and opacity.
        mOffScreenTexture.setPostScale(1, 1, 1);
        mOffScreenTexture.setAlpha(1);

        mFrameTexture.setClickable(visibility);
        mOffScreenTexture.setVisibility(visibility);
        mFrameTexture.setVisibility(visibility);
        mBlackTexture.setVisibility(visibility);

        // While shown, exactly one image layer is visible: YUV for the postview path, bitmap
        // otherwise.
        mYuvTexture.setVisibility(visibility && useYuvTexture);
        mBitmapTexture.setVisibility(visibility && !useYuvTexture);

        // The play button follows isVideo alone, so callers that hide the card pass false to hide
        // it too.
        mPlayBtn.setVisibility(isVideo);

        mAcceptBtn.setVisibility(visibility);
        mDeleteBtn.setVisibility(visibility);

        int printCanShow = (isVideo || CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode() ||
                !ModHelper.isInstaPrinter()) ? 0 : 1;
        mPrintBtn.setVisibility(visibility && printCanShow != 0);
    }

    private void animateAcceptReview() {
        // At 0 or 180 the card slides along x, otherwise along y; 180 and 270 go negative. At
        // orientation 90 it moves from its current y to +view height.
        boolean isVertical = (mOrientation == 0 || mOrientation == 180);
        boolean goPositive = (mOrientation == 270 || mOrientation == 180);

        float start = (isVertical) ? mOffScreenTexture.getPostTranslation().x : mOffScreenTexture.getPostTranslation().y;
        float end = (isVertical) ? mViewSize.width : mViewSize.height;
        if (goPositive) {
            end = -end;
        }

        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);
        mPrintBtn.setVisibility(false);

        // Make it slower if it's a first capture
        long duration = 200L;
        if (CameraApp.getInstance().getSettings().getFirstCaptureSetting().getValue()) {
            duration = 300L;
        }

        // Renders continuously while the animation runs and returns to dirty-driven rendering at
        // the end.
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(PostCaptureReview.this);
            }

            @Override
            public synchronized void applyValue(Animation animation, float value) {
                Vector3F translation = mOffScreenTexture.getPostTranslation();

                if (isVertical) {
                    translation.x = value;
                } else {
                    translation.y = value;
                }

                mOffScreenTexture.setPostTranslation(translation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(false, false, false);
                // Resets the translation so the next review starts centred.
                mOffScreenTexture.setPostTranslation(new Vector3F());
                mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
            }
        }, duration, start, end, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        // Added to the tracker so onPreDraw drives it each frame.
        mAnimationTracker.addAnimation(animation, 0);
    }

    private void animateDeleteReview() {
        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);
        mPrintBtn.setVisibility(false);

        // Alpha and scale both run from the current alpha down to 0 over 200 ms, so the card
        // shrinks as it fades.
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(PostCaptureReview.this);
            }

            @Override
            public synchronized void applyValue(Animation animation, float value) {
                mOffScreenTexture.setAlpha(value);
                mOffScreenTexture.setPostScale(value, value, 1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(false, false, false);
                // Restores full scale, opacity and position so the next review starts from the
                // normal layout.
                mOffScreenTexture.setPostScale(1, 1, 1);
                mOffScreenTexture.setAlpha(1);
                mOffScreenTexture.setPostTranslation(new Vector3F());
                mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
            }
        }, 200L, mOffScreenTexture.getAlpha(), 0f, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        mAnimationTracker.addAnimation(animation, 0);
    }

    private void processKeyEvent(int keyCode) {
        switch (keyCode) {
        // The centre D-pad and camera keys become a tap event; other keys are ignored.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_CAMERA:
            mRenderer.dispatchEvent(new Event(Event.ACTION.SINGLE_TAP_UP));
            break;
        default:
            break;
        }
    }
}
