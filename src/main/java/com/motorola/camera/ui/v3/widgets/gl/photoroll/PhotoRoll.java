/*
 * Shows recent captures as a strip of GL thumbnails that sits beside the live camera preview and
 * can be dragged into view, swiped away to delete, or tapped to open the gallery. Thumbnails
 * arrive from three sources: postview YUV frames from the notifier, save-complete callbacks, and
 * an async query for the last capture. They are stored newest-first in a bounded queue and laid
 * out along an axis that depends on display orientation. Camera state entries and exits drive
 * drags, view animations, deletes and launches, and these move the shared view offset mCurrentPos,
 * which is pushed to the texture manager. Most state is guarded by the instance lock, shared by
 * handler-posted work, async task callbacks and the draw calls; removed textures are only unloaded
 * at the next onPreDraw.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.SaveHelper;
import com.motorola.camera.settings.CameraIdSetting;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.BatchDraw;
import com.motorola.camera.ui.v3.widgets.gl.CameraPreview;
import com.motorola.camera.ui.v3.widgets.gl.DragBehavior;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.TextureManager;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ViewMatrixAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;
import com.motorola.camera.ui.v3.widgets.gl.textures.BatchDrawTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ThumbnailTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a save listener when the camera enters INIT_OPEN_CAMERA, and removes itself
 * again on CLOSE or ERROR.
 */
public class PhotoRoll extends iGlComponent implements SaveHelper.SavingCompleteNotifier, PhotoRollInterface {
    private static final String TAG = PhotoRoll.class.getSimpleName();

    /**
     * Ordinals are the keys under which animations go into mAnimationTracker, so CLOSE and ERROR
     * can cancel each kind by key.
     */
    private enum ANIMATION { VIEW, DELETE, FAILED_DELETE }

    /** Padding as percentage of width/height */
    private static final float PADDING = 0.05f;

    /**
     * Multiplied by the view extent along the roll axis to get the draw window in updateDrawList;
     * for example, a width of 1080 gives 3240.
     */
    private static final float VISIBLE_WINDOW_OFFSET = 3.0f;
    /**
     * Compared with the absolute average swipe velocity in deletePhoto; only a faster swipe
     * deletes the photo.
     */
    private static final float DRAG_DELETE_THRESHOLD = 3.0f;
    /**
     * Duration, in milliseconds, of both the delete slide and the slide back into place.
     */
    private static final long  DELETE_ANIMATION_DURATION = 200;
    /**
     * Queue capacity in secure mode; in all other modes initCaptureData gives the queue a capacity
     * of 1.
     */
    private static final int   MAX_SECURE_PHOTO_COUNT = 50;

    /**
     * Bounds applied to the absolute drag velocity in animateToPhoto; the maximum is also the
     * default ratio used when the planar distance is zero.
     */
    private static final float ANIMATE_GALLERY_MIN_VELOCITY = 1.0f;
    private static final float ANIMATE_GALLERY_MAX_VELOCITY = 6.0f;

    /**
     * Z offset of the view once it has settled on a photo in perspective mode; settling on the
     * origin uses z 0 instead.
     */
    private static final float EMPTY_GALLERY_Z_POSITION = -10f;

    /**
     * Shared zero vector, used as the near drag bound and as the reference point for distances; it
     * is only read.
     */
    private static final Vector3F ORIGIN = new Vector3F();

    /**
     * Gates onDraw; flipping it to true in setPhotosVisibility also lays the photos out again.
     */
    private boolean              mVisible;
    /**
     * Set on exit from CLOSE or ERROR and cleared again by initCaptureData; while set, save
     * results and last-capture query results are dropped.
     */
    private boolean              mClosing;
    /**
     * Set at drag start and cleared when the view animation ends or when a drag ends with no
     * movement; while set, onRotate defers the rotation.
     */
    private boolean              mDragging;
    /**
     * A rotation requested mid-drag, replayed by onDeferredRotate.
     */
    private boolean              mDeferredRotate;
    private int                  mDeferredOrientation;
    /**
     * True between MS_PRECAPTURE_SETUP and MS_POSTCAPTURE_CLEANUP; only the latest save during
     * that window is kept in mLastMsCameraData and added at cleanup.
     */
    private boolean              mMsCapturing;
    private CameraData           mLastMsCameraData;

    /**
     * Index 0 is the newest capture; add returns an evicted texture when capacity is exceeded. The
     * queue is created in initCaptureData, so it exists only after loadTexturesDeferred.
     */
    private ThumbnailQueue<ThumbnailTexture> mPhotos;
    private AnimationTracker                 mAnimationTracker           = new AnimationTracker();
    /**
     * Textures dropped from mPhotos whose GL resources are released in the next onPreDraw rather
     * than at the point of removal.
     */
    private List<ThumbnailTexture>           mRemoveList                 = new ArrayList<>();
    private BatchDraw                        mBatchDrawer                = new BatchDraw();
    /**
     * False while a view animation runs; DRAG_GALLERY input is ignored until it ends.
     */
    private boolean                          mAnimationCompleted         = true;
    /**
     * Postview, SECURE_LOCK and PLACE_HOLDER thumbnails, drawn one by one; every other visible
     * thumbnail goes to mBatchDrawer.
     */
    private final List<BatchDrawTexture>     mNormalDrawList             = new ArrayList<>();
    /**
     * Set when a launch is requested before the tapped thumbnail has CameraData; onSaveComplete
     * consumes the flag.
     */
    private boolean                          mLaunchGalleryOnSave;
    private boolean                          mLaunchPrinterOnSave;

    /**
     * Non-null only while a query is pending; CLOSE and ERROR cancel it, and its onPostExecute
     * clears the field.
     */
    private QueryLastCaptureTask             mQueryLastCaptureTask       = null;

    /**
     * View offset: the negated post-translation of the focused photo, with z set to
     * EMPTY_GALLERY_Z_POSITION when settled on a photo; the origin shows the live preview.
     */
    private Vector3F                         mCurrentPos = new Vector3F();
    /**
     * Offset at the start of a drag; the direction from it to mCurrentPos decides which way the
     * roll snaps.
     */
    private Vector3F                         mLastPos    = new Vector3F();

    /**
     * Dispatched when a secure GALLERY state finds only an EMPTY thumbnail.
     */
    static final Event LAUNCH_FAILED_EVENT = new Event(Event.ACTION.LAUNCH_GALLERY_EMPTY);

    /**
     * Scrolls the whole roll: each drag delta moves mCurrentPos along the roll axis, clamped
     * between the origin and the oldest photo.
     */
    private DragBehavior mDragBehavior = new DragBehavior() {
        // Far drag bound: the negated post-translation of the oldest photo, captured at drag
        // start.
        Vector3F mPosN;

        @Override
        public void onDragStart(PointF prevPoint) {
            // handle drag start
            mLastPos = new Vector3F(mCurrentPos);
            synchronized (PhotoRoll.this) {
                // The last index is the oldest photo, which lies farthest from the origin.
                // DRAG_GALLERY checks that the queue is not empty before starting a drag, which
                // keeps this index valid.
                mPosN = mPhotos.get(mPhotos.size() - 1).getPostTranslation();
            }
            // Negated because photo translations and view offsets have opposite signs.
            mPosN.multiply(-1);
            mDragging = true;
        }

        @Override
        public void onDragError() {
            // An aborted drag still snaps to a photo, using zero velocity, which animateToPhoto
            // raises to the minimum.
            animateToClosestTarget(0f);
        }

        @Override
        public void onDragEnd(float averageVelocity) {
            animateToClosestTarget(averageVelocity);
        }

        // Example for orientation 0: photos lie at positive x, so posN.x is negative (say -2000).
        // From x -500, a value of 100 gives -600, which stays in range; a value of -700 gives 200,
        // which is clamped to 0. For 180 and 270 the photos lie on the negative side, so the
        // bounds swap roles.
        @Override
        public void onDragApplyValue(float value) {
            // check bounds w/ translation (reject if out of bounds)
            Vector3F pos0 = ORIGIN;
            Vector3F posN = mPosN;
            Vector3F pos = new Vector3F(mCurrentPos);
            switch (mOrientation) {
                case 0:
                    pos.add(new Vector3F(-value, 0.0f, 0.0f));
                    pos.set(Math.min(pos0.x, Math.max(posN.x, pos.x)),
                            pos.y,
                            pos.z);
                    break;
                case 90:
                    pos.add(new Vector3F(0.0f, value, 0.0f));
                    pos.set(pos.x,
                            Math.min(pos0.y, Math.max(posN.y, pos.y)),
                            pos.z);
                    break;
                case 180:
                    pos.add(new Vector3F(-value, 0.0f, 0.0f));
                    pos.set(Math.min(posN.x, Math.max(pos0.x, pos.x)),
                            pos.y,
                            pos.z);
                    break;
                case 270:
                    pos.add(new Vector3F(0.0f, value, 0.0f));
                    pos.set(pos.x,
                            Math.min(posN.y, Math.max(pos0.y, pos.y)),
                            pos.z);
                    break;
                default:
                    break;
            }
            // Any other orientation leaves the position unchanged before it is stored.
            if (Util.VERBOSE) Log.v(TAG, "posN - "+ posN + ", pos0 - " + pos0 + ", limitValue - " + pos);
            mCurrentPos.set(pos);
            // Rebuilds the visible set and pushes the new view offset to the texture manager.
            updateDrawList();
        }
    };

    /**
     * Swipes one photo across the roll axis and fades it out; at the end of the gesture,
     * deletePhoto decides between deleting it and sliding it back.
     */
    private DragBehavior mDragDelete = new DragBehavior() {
        private int mIdx;
        private ThumbnailTexture mPhoto;

        @Override
        public void onDragStart(PointF click) {
            // handle drag start
            mIdx = getThumbnailIndexForTouchLocation(click);
            synchronized (PhotoRoll.this) {
                mPhoto = mPhotos.get(mIdx);
                if (Util.VERBOSE) {
                    Log.v(TAG, "dragDelete origin: " + click + " mCurrentPos: "
                            + mCurrentPos + " idx: " + mIdx);
                }
            }
        }

        @Override
        public void onDragError() {
            // An aborted swipe passes zero velocity, so it can never exceed the delete threshold
            // and the photo slides back.
            deletePhoto(mIdx, 0.0f);
        }

        @Override
        public void onDragEnd(float averageVelocity) {
            deletePhoto(mIdx, averageVelocity);
        }

        @Override
        public void onDragApplyValue(float value) {
            // Moves the photo's own post-translation on the axis perpendicular to the roll: y for
            // 0 and 180, x for 90 and 270. The limit is half the view extent on that axis.
            Vector3F posN = mPhoto.getPostTranslation();

            // apply translation / change alpha and enforce limits
            // clamp high end to photo edge
            // clamp low end to other end of preview edge
            float clamp = ((mOrientation == 0 || mOrientation == 180)
                    ? mViewSize.height : mViewSize.width) / 2.0f;
            switch (mOrientation) {
                case 0:
                    posN.add(new Vector3F(0.0f, value, 0.0f));
                    posN.set(posN.x,
                            Math.min(clamp, Math.max(posN.y, -clamp)),
                            posN.z);
                    break;
                case 90:
                    posN.add(new Vector3F(-value, 0.0f, 0.0f));
                    posN.set(Math.min(clamp, Math.max(posN.x, -clamp)),
                            posN.y,
                            posN.z);
                    break;
                case 180:
                    posN.add(new Vector3F(0.0f, value, 0.0f));
                    posN.set(posN.x,
                            Math.min(clamp, Math.max(posN.y, -clamp)),
                            posN.z);
                    break;
                case 270:
                    posN.add(new Vector3F(-value, 0.0f, 0.0f));
                    posN.set(Math.min(clamp, Math.max(posN.x, -clamp)),
                            posN.y,
                            posN.z);
                    break;
                default:
                    break;
            }
            // Alpha falls linearly with the offset across the roll. Example: a height of 1920
            // gives a clamp of 960, so an offset of 480 gives alpha 0.5, and 960 gives 0.
            float dist = (mOrientation == 0 || mOrientation == 180)
                    ? posN.y : posN.x;
            float alpha = 1 - Math.abs(dist) / Math.abs(clamp);
            mPhoto.setPostTranslation(posN);
            mPhoto.setAlpha(alpha);
        }
    };

    /**
     * Registered for both POSTVIEW and DELETE_COMPLETED, but only POSTVIEW does anything here; it
     * carries the preview frame Bundle.
     */
    Notifier.Listener mNotifierListener = new Notifier.Listener() {
        @Override
        public void onUpdate(Notifier.TYPE type, final Object bundle) {
            if (Notifier.TYPE.POSTVIEW == type) {
                if(Util.DEBUG) Log.d(TAG, "Rx post view callback");

                // The thumbnail is built on the handler thread, reading the preview size and
                // camera id when the runnable runs rather than when the callback fires.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraApp app = CameraApp.getInstance();
                        PreviewSize previewSize = app.getSettings().getPreviewSizeSetting().getValue();
                        CameraIdSetting camId = app.getSettings().getCameraIdSetting();
                        addPhoto(previewSize, camId.getValue(), (Bundle) bundle);

                        mRenderer.requestRenderSurface();
                    }
                });
            }
        }
    };

    public PhotoRoll(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Reacts to camera state-machine entries; drag and gallery states carry a Bundle of state
     * data.
     */
    @Override
    public void onCameraStateEntry(final States state) {
        switch (state) {
            case CLOSE:
            case ERROR:
                // Cancels every animation kind by its ordinal key, so no animation end callback
                // moves the view during shutdown.
                for (ANIMATION a : ANIMATION.values()) {
                    mAnimationTracker.cancelAnimation(a.ordinal());
                }

                // Cancel async tasks.
                if (mQueryLastCaptureTask != null) {
                    // Does not interrupt a running query; the task's onPostExecute also checks
                    // isCancelled before adding anything.
                    mQueryLastCaptureTask.cancel(false);
                }
                ThumbnailManager.getInstance().cancelThumbnailTasks();
                SaveHelper saveHelper = CameraApp.getInstance().getSaveHelper();
                // Stops save callbacks; INIT_OPEN_CAMERA registers the listener again.
                saveHelper.removeSaveListener(this);
                break;
            case BOUNCE_GALLERY_TAB:
                // Class variable needs to match state for drawing
                setPhotosVisibility(true);
                break;
            // The state data supplies the touch origin, the drag delta and an enable flag, which
            // go to mDragDelete.
            case DRAG_GALLERY_DELETE:
                // deleting a photo is only allowed if there are photos to delete
                synchronized (PhotoRoll.this) {
                    if (mPhotos.isEmpty())
                        break;
                }

                // ask the drag/delete behavior to handle it
                Bundle data3 = (Bundle)state.getStateData();
                mDragDelete.drag((PointF)data3.getParcelable("origin"),
                                 data3.getFloat("delta_value"),
                                 data3.getBoolean("enable"),
                                 this);
                break;
            case DRAG_GALLERY:
                // Drags that arrive while a view animation runs are dropped entirely, including
                // their state data.
                if (mAnimationCompleted) {
                    // dragging is only allowed if there are photos to drag
                    synchronized (PhotoRoll.this) {
                        if (mPhotos.isEmpty())
                            break;
                    }

                    setPhotosVisibility(true);

                    Bundle data2 = (Bundle) state.getStateData();
                    mDragBehavior.drag((PointF)data2.getParcelable("origin"),
                                       data2.getFloat("delta_value"),
                                       data2.getBoolean("enable"),
                                       this);
                }
                break;
            case MS_PRECAPTURE_SETUP:
                synchronized (this) {
                    mMsCapturing = true;
                }
                break;
            case MS_POSTCAPTURE_CLEANUP:
                synchronized (PhotoRoll.this) {
                    mMsCapturing = false;
                    if (mLastMsCameraData != null) {
                        // Runs after mMsCapturing is cleared, so the held save result loads its
                        // thumbnail normally unless it is RAW.
                        addPhoto(mLastMsCameraData);
                        mLastMsCameraData = null;
                    }
                }
                break;
            case SS_REVIEW_CANCELED_CLEANUP:
                // A cancelled single-shot review drops the newest thumbnail.
                removeLastCapture();
                break;
            // Shows the camera preview again, hides the roll, and resets the view to the origin in
            // orthographic projection.
            case GALLERY_CLEANUP:
                synchronized (PhotoRoll.this) {
                    CameraPreview cp = (CameraPreview) mTextureManager.getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW);
                    cp.setCameraView(true,true);
                    setPhotosVisibility(false);
                    mCurrentPos = new Vector3F();
                    mTextureManager.setViewMatrixOffsetFromOrigin(mCurrentPos);
                    mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                }
                break;
            case INIT_OPEN_CAMERA:
                CameraApp.getInstance().getSaveHelper().addSaveListener(this);
                break;
            case PRINTER:
                mLaunchPrinterOnSave = true;
                break;
            case GALLERY:
                // Only secure mode launches from this state; a null state Bundle means no tap
                // location, so the closest photo is used.
                if (isSecure()) {
                    Bundle data = (Bundle) state.getStateData();
                    PointF location = null;
                    if (data != null) {
                        location = (PointF) data.get("location");
                    }
                    // launchGallery returns false only when the chosen thumbnail is EMPTY.
                    if (!launchGallery(location)) {
                        mHandler.post(() ->
                            mRenderer.dispatchEvent(LAUNCH_FAILED_EVENT)
                        );
                    }
                }
                break;
            case GALLERY_SECURE_PHOTO:
                // Applies any rotation that was held back during the drag that led here.
                onDeferredRotate();
                break;
            case GALLERY_SECURE_PHOTO_OPENING:
                setPhotosVisibility(true);
                // Opens the newest photo at the fastest speed the animation allows.
                animateToPhoto(0, ANIMATE_GALLERY_MAX_VELOCITY);
                break;
            case PANO_INIT_STOP_PREVIEW:
                setPhotosVisibility(false);
                break;
            default:
                break;
        }
    }

    /**
     * On exit from CLOSE or ERROR, marks the roll as closing, hides it and resets both positions;
     * loadTexturesDeferred clears the closing flag again.
     */
    @Override
    public void onCameraStateExit(final States state) {
        switch (state) {
            case CLOSE:
            case ERROR:
                synchronized (this) {
                    mClosing = true;
                    setPhotosVisibility(false);

                    mCurrentPos = new Vector3F();
                    mLastPos    = new Vector3F();
                }
                break;
            case BOUNCE_GALLERY_TAB:
                // don't show when not bouncing
                setPhotosVisibility(false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on texture load. It builds a fresh queue, then seeds it with a SECURE_LOCK thumbnail in
     * secure mode or queries the last capture otherwise. Both happen through handler posts, after
     * this method returns. Returns true in every case.
     */
    @Override
    protected synchronized boolean loadTexturesDeferred() {
        mCurrentPos = new Vector3F();

        initCaptureData();

        if (isSecure()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addPhoto(ThumbnailType.SECURE_LOCK);
                    // Re-applies the current orientation so the new lock thumbnail gets the
                    // orientation layout and view offset.
                    onRotate(mOrientation);
                }
            });
        } else {
            getLastCapture();
        }

        // Register postview and delete-completed callbacks.
        Notifier.getInstance().addListener(Notifier.TYPE.POSTVIEW, mNotifierListener);
        Notifier.getInstance().addListener(Notifier.TYPE.DELETE_COMPLETED, mNotifierListener);
        return true;
    }

    /**
     * Unloads every queued texture and empties all lists; it returns early if textures were never
     * initialised, and mPhotos may not exist yet in that case.
     */
    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        // Only the POSTVIEW registration is removed here.
        Notifier.getInstance().removeListener(Notifier.TYPE.POSTVIEW, mNotifierListener);
        for (ThumbnailTexture t : mPhotos.getList()) {
            t.unloadTexture();
        }

        mPhotos.clear();
        mRemoveList.clear();
        mNormalDrawList.clear();
        mBatchDrawer.clearDrawList();
    }

    /**
     * Releases removed textures during a draw pass, then advances the animations, which may write
     * the view matrix before this frame is drawn.
     */
    @Override
    public synchronized boolean onPreDraw(final float[] viewMatrix, final float[] projMatrix, float[] viewport) {
        if (!mRemoveList.isEmpty()) {
            for (ThumbnailTexture t : mRemoveList) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "Deleting thumbnail: " + t);
                }
                t.unloadTexture();
            }
            mRemoveList.clear();
        }

        // setup first in case additional objects are added to additional states
        mAnimationTracker.animationUpdate(viewMatrix);

        return true;
    }

    /**
     * Draws nothing while hidden; otherwise draws the individually drawn thumbnails first, then
     * the batch.
     */
    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projMatrix, float[] viewport) {
        if (!mVisible) {
            return;
        }

        for (BatchDrawTexture b : mNormalDrawList) {
            b.draw(viewMatrix, projMatrix);
        }

        // Draw the batch-managed textures
        mBatchDrawer.batchDraw(viewMatrix, projMatrix);
    }

    /**
     * Hands each thumbnail its own new PreviewSize instance for the new surface and lays the
     * photos out again; the draw list is not rebuilt here.
     */
    @Override
    public synchronized void onSurfaceChanged(final PreviewSize previewSize) {
        // Pass the new view size to every thumbnail and lay them out again.
        final PreviewSize viewportSize = new PreviewSize(previewSize.width, previewSize.height);
        for (ThumbnailTexture t : mPhotos.getList()) {
            t.setViewSize(viewportSize);
        }
        reLayoutPhotos();
    }

    /**
     * Drops results while closing, before textures load, or before the queue holds any thumbnail,
     * since loading seeds it with a lock, empty or captured thumbnail. The first branch that
     * matches decides what happens.
     */
    @Override
    public synchronized void onSaveComplete(final CameraData cameraData) {
        if (mClosing || isTexInitialized() == false || mPhotos.isEmpty() || cameraData == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete begin " + cameraData);
        }

        // A non-secure multi-shot burst keeps only its latest result for MS_POSTCAPTURE_CLEANUP.
        if (mMsCapturing && !isSecure()) {
            mLastMsCameraData = cameraData;
        } else if (mLaunchGalleryOnSave) {
            final CameraData cam = cameraData;
            Bundle bundle = cam.getBundle();
            // Without a Bundle the sequence id defaults to 0, which matches only a top thumbnail
            // that was also created with id 0.
            int seqId = (bundle != null) ? bundle.getInt("SEQ_ID") : 0;
            ThumbnailTexture topTexture = (mPhotos.size() > 0) ? mPhotos.get(0) : null;
            if (topTexture != null && topTexture.getSeqId() != seqId) {
                // The launch flag stays set, so the save that matches the newest thumbnail can
                // still launch the gallery.
                return; // Dismiss since newer capture avail
            }

            // Both launch tasks share the serial executor, so launches run in order with the
            // last-capture query.
            new LaunchGalleryTask(cam, mRenderer).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
            mLaunchGalleryOnSave = false;
        } else if (mLaunchPrinterOnSave) {
            new LaunchPrinterTask(cameraData, mRenderer).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
            mLaunchPrinterOnSave = false;
        } else {
            addPhoto(cameraData);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete:" + cameraData.getId() + " image list size: " + mPhotos.size());
        }
    }

    /**
     * Only a pending print reacts to a failed save; other failures leave the roll unchanged.
     */
    @Override
    public void onSaveError(CameraData cameraData) {
        // A print waiting for this save has no photo to print.
        if (mLaunchPrinterOnSave) {
            mLaunchPrinterOnSave = false;
            mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_PRINTER_EMPTY));
        }
    }

    /**
     * Re-lays the roll for a new orientation while keeping the same photo in focus. A rotation
     * during a drag is stored and replayed after the snap animation ends.
     */
    @Override
    public synchronized void onRotate(int orientation) {
        if (isTexInitialized() && mDragging) {
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
            return;
        }

        // Runs before the checks below, so the orientation is recorded even when nothing can be
        // laid out yet.
        super.onRotate(orientation);

        if (!isTexInitialized() || mViewSize == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onRotate:" + orientation);
        }

        // determine closest photo to current position
        int idx = getClosestPhotoTo(mCurrentPos);

        for (ThumbnailTexture t : mPhotos.getList()) {
            t.setDisplayOrientation(orientation);
            t.setPreRotation(orientation, 0.0f, 0.0f, 1.0f);
            t.setPhotoScale(false);
        }

        reLayoutPhotos();

        // Places the view on the same index in the new layout: at the origin for -1, otherwise at
        // the photo's negated translation with z EMPTY_GALLERY_Z_POSITION.
        mCurrentPos = (idx == -1) ? new Vector3F() : mPhotos.get(idx).getPostTranslation();
        mCurrentPos.multiply(-1);
        if (idx > -1) {
            mCurrentPos.set(mCurrentPos.x, mCurrentPos.y, EMPTY_GALLERY_Z_POSITION);
        }

        if (mVisible) {
            updateDrawList();
        }

        mRenderer.requestRenderSurface();
    }

    /**
     * Relayout is posted to the handler rather than run on the caller's thread.
     */
    @Override
    public void requestRelayout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reLayoutPhotos();
            }
        });
    }

    /**
     * Chooses a thumbnail from the tap location, or from the current view position. It then starts
     * a gallery task, defers the launch until the save completes, or reports failure for an EMPTY
     * thumbnail.
     */
    private boolean launchGallery(final PointF location) {
        synchronized (PhotoRoll.this) {
            // Launch latest photo on tap
            ThumbnailTexture latestPhoto;
            synchronized (PhotoRoll.this) {
                if (location != null) {
                    latestPhoto = mPhotos.get(getThumbnailIndexForTouchLocation(location));
                } else {
                    int idx = getClosestPhotoTo(mCurrentPos);
                    // At the origin the closest index is -1; with photos present, the newest one
                    // is opened instead.
                    if (idx == -1 && mPhotos.isEmpty() == false) {
                        idx = 0;
                    }
                    latestPhoto = mPhotos.get(idx);
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "launchGallery on current photo: " + latestPhoto);
            }

            // A SECURE_LOCK thumbnail launches even when its CameraData is null.
            if (latestPhoto.getCameraData() != null || latestPhoto.getThumbnailType() == ThumbnailType.SECURE_LOCK) {
                new LaunchGalleryTask(latestPhoto.getCameraData(), mRenderer).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
            } else if (latestPhoto.getThumbnailType() == ThumbnailType.EMPTY) {
                return false;
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Unable to launch gallery yet without camera data!");
                }

                // launch gallery when we have it back
                mLaunchGalleryOnSave = true;
            }
        }

        // Input processed
        return true;
    }

    /**
     * Runs the last-capture query on the serial executor from a handler post; the result, or an
     * EMPTY thumbnail when there is none, is added under the instance lock.
     */
    private void getLastCapture() {
        // query the last capture asynchronously
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueryLastCaptureTask = new QueryLastCaptureTask(CameraApp.getInstance()) {
                    @Override
                    protected void onPostExecute(CameraData data) {
                        // Cleared before the checks, so a cancelled or late task does not leave a
                        // stale reference behind.
                        mQueryLastCaptureTask = null;
                        synchronized (PhotoRoll.this) {
                            if (mClosing || isCancelled()) {
                                return;
                            }

                            if (data != null) {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "QueryLastCaptureTask.onPostExecute: " + data.getFileName());
                                }
                                addPhoto(data);
                            } else {
                                addPhoto(ThumbnailType.EMPTY);
                                if (Util.DEBUG) {
                                    Log.d(TAG, "QueryLastCaptureTask.onPostExecute: Empty");
                                }
                            }

                            reLayoutPhotos();
                        }
                    }
                };
                mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
            }
        });
    }

    /**
     * Places thumbnails edge to edge beyond half the view extent, with padding between them.
     * Example for orientation 0, width 1080, padding 54: the start is 540+54 = 594, the first
     * center is 594+540 = 1134, the next start is 1134+540+54 = 1728, and the second center is
     * 2268. Orientations 0 and 90 lay out on +x and +y; 180 and 270 use the negative axes.
     */
    private synchronized void reLayoutPhotos() {
        if (Util.DEBUG) Log.d(TAG, "reLayoutPhotos->orientation:" + mOrientation);
        float padding = getPadding();
        float pos = (((mOrientation == 0 || mOrientation == 180)
                ? mViewSize.width : mViewSize.height) / 2.0f) + padding;
        for (ThumbnailTexture t : mPhotos.getList()) {
            // Secure mode sizes each slot by the thumbnail's scaled width; otherwise every slot
            // spans the full view extent on the roll axis.
            float w = (isSecure()) ? t.getScaledWidth() : ((mOrientation == 0 || mOrientation == 180)
                    ? mViewSize.width : mViewSize.height);
            if (Util.VERBOSE) Log.v(TAG, "reLayoutPhotos->width:" + w);
            pos += w / 2.0f;
            // postTransforms are relative to the targets mCurrentPos at 0,0,0, so position rt/left
            switch (mOrientation) {
                case 0:
                    t.setPostTranslation(pos, 0.0f, 0.0f);
                    break;
                case 90:
                    t.setPostTranslation(0.0f, pos, 0.0f);
                    break;
                case 180:
                    t.setPostTranslation(-pos, 0.0f, 0.0f);
                    break;
                case 270:
                    t.setPostTranslation(0.0f, -pos, 0.0f);
                    break;
                default:
                    break;
            }
            pos += (w / 2.0f) + padding;
        }
    }

    /**
     * Must run before any addPhoto, since it replaces the queue: capacity 50 in secure mode,
     * otherwise 1, so a new capture evicts the previous one.
     */
    private synchronized void initCaptureData() {
        if (Util.DEBUG) Log.d(TAG, "isSecure: " + isSecure());

        mClosing = false;
        mPhotos = new ThumbnailQueue<>(isSecure() ? MAX_SECURE_PHOTO_COUNT : 1, isSecure());
    }

    /**
     * Thumbnails without data get sequence id 0.
     */
    private void addPhoto(ThumbnailType type) {
        addPhoto(type, null);
    }

    /**
     * Adds or updates a placeholder for saved data, then loads the final thumbnail. The Bundle is
     * read unconditionally, so data and its Bundle must be non-null.
     */
    private void addPhoto(CameraData data) {
        ThumbnailTexture thumbnailTexture = addPhoto(ThumbnailType.PLACE_HOLDER, data);

        if (thumbnailTexture == null) {
            // newer capture available -- bail
            return;
        }

        // During a multi-shot burst, or for RAW files, the YUV preview is released and no decoded
        // thumbnail is loaded.
        if (mMsCapturing || data.getBundle().getBoolean("RAW")) {
            thumbnailTexture.unloadYuvThumbnail();
        } else {
            thumbnailTexture.loadThumbnail();
        }
    }

    /**
     * Matches by sequence id, so a save result can attach to the thumbnail its postview frame
     * created. Returns null when a newer capture is already on top.
     */
    private synchronized ThumbnailTexture addPhoto(ThumbnailType type, CameraData data) {
        if (Util.DEBUG) {
            Log.d(TAG, "addPhoto type:" + type + " data:" + data);
        }

        Bundle bundle = (data != null) ? data.getBundle() : null;
        int seqId = 0;
        boolean bestShot = false;
        if (bundle != null) {
            seqId = bundle.getInt("SEQ_ID");
            bestShot = bundle.getBoolean("BEST_SHOT");
        }

        ThumbnailTexture thumbnailTexture = mPhotos.getSeqId(seqId);
        if (thumbnailTexture != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto: updating thumbnail(seqId:" + seqId + ") with bestShot:" + bestShot);
            }

            // For a mirrored front-camera shot this passes 0 as the first setRotation argument,
            // where the postview path passes 180.
            if (CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera() &&
                    CameraApp.getInstance().getSettings().getFrontMirrorSetting().getValue()) {
                thumbnailTexture.setRotation(0f, 0f, 1f, 0f);
            }

            thumbnailTexture.setCameraData(data);
            thumbnailTexture.setPhotoScale(false);
        } else {
            ThumbnailTexture topTexture = (mPhotos.size() > 0) ? mPhotos.get(0) : null;
            // Example: top id 12 and incoming id 11 with data type 0 give null, and nothing is
            // added.
            if (topTexture != null && topTexture.getSeqId() > seqId) {
                if (data != null && data.getDataType() == 0) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Newer capture available, skipping...");
                    }
                    return null;
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto: creating thumbnail bestShot:" + bestShot);
            }

            thumbnailTexture = new ThumbnailTexture(mRenderer, seqId, type, this);
            thumbnailTexture.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
            if (data != null) {
                thumbnailTexture.setCameraData(data);
            }
            thumbnailTexture.setDisplayOrientation(mOrientation);
            thumbnailTexture.setPreRotation(mOrientation, 0.0f, 0.0f, 1.0f);
            thumbnailTexture.setPhotoScale(false);

            // Newest goes to the front; the evicted texture is unloaded in the next onPreDraw.
            ThumbnailTexture t = mPhotos.add(0, thumbnailTexture);
            if (t != null) {
                mRemoveList.add(t);
            }
        }

        // Relayout must run before the draw list is rebuilt, because the draw list reads each
        // photo's distance from the origin.
        reLayoutPhotos();
        updateDrawList();
        return thumbnailTexture;
    }

    /**
     * Builds or refreshes a thumbnail from a raw postview frame; the Bundle must hold DATA and
     * SEQ_ID.
     */
    private synchronized ThumbnailTexture addPhoto(PreviewSize previewSize, int facing, Bundle bundle) {
        if (Util.DEBUG) {
            Log.d(TAG, "addPhoto previewSize:" + previewSize + " facing:" + facing + " bundle:" + bundle);
        }

        byte[] YUVData  = bundle.getByteArray("DATA");
        boolean bestShot = bundle.getBoolean("BEST_SHOT");
        int seqId = bundle.getInt("SEQ_ID");

        ThumbnailTexture thumbnailTexture = mPhotos.getSeqId(seqId);
        if (thumbnailTexture != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto: updating yuv thumbnail(seqId:" + seqId + ") with bestShot:" + bestShot);
            }
            // An existing thumbnail is refreshed with true in place of the frame's BEST_SHOT flag.
            thumbnailTexture.setYuv(YUVData, previewSize, facing, ThumbnailType.PHOTO, true, mOrientation);
            thumbnailTexture.setPreRotation(mOrientation, 0.0f, 0.0f, 1.0f);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto: creating yuv thumbnail bestShot:" + bestShot);
            }

            thumbnailTexture = new ThumbnailTexture(mRenderer, seqId, ThumbnailType.PHOTO, this);
            thumbnailTexture.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
            thumbnailTexture.setDisplayOrientation(mOrientation);
            thumbnailTexture.setYuv(YUVData, previewSize, facing, ThumbnailType.PHOTO, bestShot, mOrientation);

            thumbnailTexture.setPreRotation(mOrientation, 0.0f, 0.0f, 1.0f);

            if (CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera() &&
                    CameraApp.getInstance().getSettings().getFrontMirrorSetting().getValue()) {
                thumbnailTexture.setRotation(180f, 0f, 1f, 0f);
            }

            ThumbnailTexture t = mPhotos.add(0, thumbnailTexture);
            if (t != null) {
                mRemoveList.add(t);
            }
        }

        reLayoutPhotos();
        updateDrawList();
        return thumbnailTexture;
    }

    /**
     * Only a hidden-to-visible change lays the photos out; repeated calls with the same value do
     * nothing.
     */
    private synchronized void setPhotosVisibility(boolean visible) {
        if (Util.VERBOSE) Log.v(TAG, "setPhotosVisibility: " + visible);
        if (mVisible != visible) {
            if (visible) {
                reLayoutPhotos();
            }

            mVisible = visible;
        }
    }

    private boolean isSecure() {
        return CameraApp.getInstance().isSecure() ||
            CameraApp.getInstance().getSettings().getFolioSetting().getValue();
    }

    /**
     * Padding is 5% of the view extent on the roll axis; in 90 and 270 it is also divided by the
     * aspect ratio. Example: width 1080 at orientation 0 gives 54; a height of 1920 with an aspect
     * ratio of 2.0 gives 96/2 = 48.
     */
    private float getPadding() {
        final float ar = mViewSize.getAspectRatio();
        return ((float)((mOrientation == 0 || mOrientation == 180)
                ? mViewSize.width : mViewSize.height)) * PADDING
                * ((mOrientation == 0 || mOrientation == 180) ? 1.0f : 1.0f / ar);
    }

    /**
     * Settles the roll after a drag. It picks the photo one step from the start photo in the
     * direction of travel, but stays on the start photo if the drag covered under a quarter of the
     * gap.
     */
    private synchronized void animateToClosestTarget(float averageVelocity) {
        Vector3F vector = new Vector3F(mCurrentPos);
        vector.subtract(mLastPos);
        vector.normalize();
        vector.multiply(-1);

        // No net movement: if the drag began at the origin it fails; otherwise it acts like a tap
        // and launches the current photo. mDragging is cleared here because no animation will end
        // to clear it.
        if (vector.length2() == 0) {
            // no movement?
            Event.ACTION action = (mLastPos.distance(new Vector3F()) == 0)
                    ? Event.ACTION.DRAG_GALLERY_FAILED
                    : isSecure() ? Event.ACTION.LAUNCH_SECURE_PHOTO
                            : Event.ACTION.LAUNCH_GALLERY;

            // go to current photo instead
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRenderer.dispatchEvent(new Event(action));
                }
            });
            mDragging = false;
        } else {
            // find photo closest to where we started the gesture
            int posStart = getClosestPhotoTo(mLastPos);
            // The normalized axis component is ±1, negated for 180 and 270 to match layout
            // direction. Example for orientation 0: moving from x -1134 to -1500 gives a vector of
            // (1,0,0), so posEnd = posStart + 1.
            int posEnd = (int)(
                    (   (mOrientation == 0)
                            ? vector.x
                            : (mOrientation == 90)
                            ? vector.y
                            : -((mOrientation == 180) ? vector.x : vector.y)
                    ) + posStart
            );
            // Clamped to [-1, size-1]; -1 means the origin, where the preview shows.
            posEnd = Math.min(mPhotos.size() - 1, Math.max(-1, posEnd));

            Vector3F current = new Vector3F(mCurrentPos);
            current.multiply(-1);
            current.set(current.x, current.y, 0.0f);

            Vector3F posStartV = (posStart == -1) ? new Vector3F() : mPhotos.get(posStart).getPostTranslation();
            Vector3F posTarget = (posEnd == -1)   ? new Vector3F() : mPhotos.get(posEnd).getPostTranslation();

            float d = posStartV.distance(current);
            float dd = posStartV.distance(posTarget);

            // don't animate too far
            if (dd != 0 && d < dd / 4) {
                posTarget = posStartV;
                posEnd = posStart;
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "animateToClosestTarget"
                        + "\n    mLastPos: " + mLastPos + " mCurrentPos: " + mCurrentPos + " vector normalized: " + vector
                        + "\n    posStart: " + posStart + " posEnd: " + posEnd + " photos.size: " + mPhotos.size()
                        + "\n    start pos: " + posStartV + " target: " + posTarget
                        + "\n    distanceTraveled: " + d + " distanceTarget: " + dd
                        + "\n    chosen target: " + posTarget + " posEnd: " + posEnd
                        + "\n    averageVelocity: " + averageVelocity);
            }
            animateToPhoto(posTarget, posEnd, averageVelocity);
        }
    }

    /**
     * The index must be valid; it picks the target photo and its translation.
     */
    private synchronized void animateToPhoto(int idx, float averageVelocity) {
        ThumbnailTexture t = mPhotos.get(idx);

        // call different method that handles animating w/ pre-specified photo and index
        animateToPhoto(t.getPostTranslation(), idx, averageVelocity);
    }

    /**
     * Negates the target in place, turning a translation into a view offset, then picks the event
     * to dispatch when the animation lands. Velocity is clamped by magnitude to [1, 6]: -9 becomes
     * 6, and 0.2 becomes 1.
     */
    private synchronized void animateToPhoto(final Vector3F posEnd, final int idx, float averageVelocity) {
        posEnd.multiply(-1);

        final Event.ACTION action = isSecure()
                ? idx == -1
                    ? Event.ACTION.DRAG_GALLERY_FAILED   // No photos
                    : Event.ACTION.LAUNCH_SECURE_PHOTO
                : idx == -1
                    ? Event.ACTION.DRAG_GALLERY_FAILED  // No pictures taken or photo list empty
                    : Event.ACTION.LAUNCH_GALLERY;      // Standard Launch

        averageVelocity = Math.max(
                ANIMATE_GALLERY_MIN_VELOCITY,
                Math.min(
                        Math.abs(averageVelocity),
                        ANIMATE_GALLERY_MAX_VELOCITY
                )
        );

        float vRatio = ANIMATE_GALLERY_MAX_VELOCITY;
        iTextureManager.Projection startProjection = iTextureManager.Projection.ORTHO;
        iTextureManager.Projection endProjection   = iTextureManager.Projection.ORTHO;

        // When the top thumbnail is EMPTY, or in secure mode, the move uses perspective with a z
        // change. The speed is rescaled to the full 3D distance. Example: velocity 3 over a planar
        // distance of 1134 gives vRatio ≈ 0.00265. A pure z move of 10 keeps vRatio at 6, giving
        // 60.
        if (mPhotos.get(0).getThumbnailType() == ThumbnailType.EMPTY || isSecure()) {
            Vector3F current = new Vector3F(mCurrentPos);
            current.set(current.x, current.y, 0.0f);

            if (current.distance(posEnd) != 0) {
                vRatio = averageVelocity / current.distance(posEnd);
            }

            startProjection = iTextureManager.Projection.PERSPECTIVE;
            endProjection   = (idx > -1) ? iTextureManager.Projection.PERSPECTIVE : iTextureManager.Projection.ORTHO;

            posEnd.set(posEnd.x, posEnd.y, (idx > -1) ? EMPTY_GALLERY_Z_POSITION : 0.0f);
            averageVelocity = mCurrentPos.distance(posEnd) * vRatio;

            if (Util.VERBOSE) {
                Log.v(TAG, "new averageVelocity: " + averageVelocity + " vRatio: " + vRatio);
            }
        }

        animateView(averageVelocity, posEnd, action, startProjection, endProjection);
    }

    /**
     * Deletes on a fast enough swipe of a PHOTO or VIDEO thumbnail; any other swipe slides the
     * thumbnail back into place.
     */
    private void deletePhoto(int idx, float averageVelocity) {
        ThumbnailTexture t;
        synchronized (PhotoRoll.this) {
            t = mPhotos.get(idx);
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "deletePhoto averageVelocity: " + averageVelocity + " threshold: " + DRAG_DELETE_THRESHOLD);
        }

        final ThumbnailType type = t.getThumbnailType();

        // The media delete runs on the thread pool, in parallel with the slide animation rather
        // than after it.
        if (Math.abs(averageVelocity) > DRAG_DELETE_THRESHOLD && (type == ThumbnailType.PHOTO || type == ThumbnailType.VIDEO)) {
            // queue
            new DeletePhotoTask(t.getCameraData())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            // animate
            animateDelete(idx);
        } else {
            animatePhotoBackIntoPlace(idx);
        }
    }

    /**
     * Unprojects the touch through the current view matrix and HUD projection, then negates the
     * result so it is in the same view-offset form that getClosestPhotoTo receives elsewhere.
     */
    private int getThumbnailIndexForTouchLocation(PointF point) {
        // 0.62523425f is the depth of the thumbnail plane
        float[] result = GlToolBox.mapTouchToWorldCoords(point.x, point.y, 0.62523425f,
                mTextureManager.getViewMatrix(), mTextureManager.getHudProjectionMatrix(),
                mTextureManager.getViewPort());
        // create world coords for current pos
        Vector3F res = new Vector3F(result[0], result[1], 0);

        // find photo closest to where we started the gesture
        res.multiply(-1);
        return getClosestPhotoTo(res);
    }

    /**
     * Returns -1 at the origin or when the queue is empty; otherwise returns the index whose
     * distance from the origin best matches pos. Only magnitude counts, so the sign of pos does
     * not matter, but its z does.
     */
    private synchronized int getClosestPhotoTo(Vector3F pos) {
        new Vector3F(pos).multiply(-1);
        float distance = ORIGIN.distance(pos);
        if (distance == 0 || mPhotos.size() == 0) {
            if(Util.VERBOSE) Log.v(TAG, "getClosestPhotoTo " + pos + " is " + -1 );
            return -1;
        }
        int idx = 0;
        float prevDist = Float.MAX_VALUE;
        boolean isClose = false;
        // Assumes distances grow with index, as reLayoutPhotos arranges. The scan stops at the
        // first difference that stops shrinking. Example with distances 1134, 2268, 3402 and a
        // target of 2000: the diffs are 866, 268 and 1402, so the scan stops with idx 3 and
        // returns 1.
        while (idx < mPhotos.size() && !isClose) {
            float nextDist = Math.abs(mPhotos.get(idx).getDistanceToOrigin() - distance);

            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo" + " idx:" + idx + " diff:" + nextDist);
            }

            if (prevDist > nextDist) {
                prevDist = nextDist;
            } else {
                isClose = true;
            }

            idx++;
        }

        int ret;

        // idx has already moved past the worse entry, so the best match is two back. On a tie, the
        // earlier index wins.
        if (isClose) {
            ret = idx - 2;
        } else {
            ret = mPhotos.size() - 1;
        }

        if(Util.VERBOSE) Log.v(TAG, "getClosestPhotoTo " + pos + " is " + ret );

        return ret;
    }

    /**
     * Animates the view offset from mCurrentPos to posEnd at the given speed. Rendering runs
     * continuously during the move; the first projection is used while moving and the second on
     * arrival.
     */
    private void animateView(float averageVelocity, final Vector3F posEnd,
                               final Event.ACTION action, final iTextureManager.Projection activeProjection,
                               final iTextureManager.Projection begProjection) {

        if (Util.DEBUG) {
            Log.d(TAG, "animateView");
        }

        ViewMatrixAnimation viewMatrixAnimation = new ViewMatrixAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTextureManager.setProjection(activeProjection);
                mRenderer.requestRenderContinuesly(PhotoRoll.this);
                mAnimationCompleted = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // mCurrentPos takes the posEnd vector itself, so later in-place edits of either
                // one affect the other.
                mCurrentPos = posEnd;
                mDragging = false;
                mAnimationCompleted = true;
                mTextureManager.setProjection(begProjection);

                // Don't draw if at origin
                if (mCurrentPos.distance(new Vector3F()) != 0) {
                    updateDrawList();
                }
                // Rendering returns to on-demand before the posted event runs and before any
                // deferred rotation.
                mRenderer.requestRenderWhenDirty(PhotoRoll.this);

                if (action != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRenderer.dispatchEvent(new Event(action));
                        }
                    });
                }
                onDeferredRotate();
            }
        }, averageVelocity, mCurrentPos, posEnd);
        viewMatrixAnimation.startAnimation((Texture) null, mOrientation); // null == all textures, aka, set view matrix
        mAnimationTracker.addAnimation(viewMatrixAnimation, ANIMATION.VIEW.ordinal());
    }

    /**
     * Rebuilds the visible set around the current view position. The preview is shown while the
     * view is within drawLimit of the origin. Example: width 1080 gives a limit of 3240; at a
     * photo centered at 2268 the preview is shown, and photos whose distance is under 5508 are
     * drawn.
     */
    private synchronized void updateDrawList() {
        Vector3F pos = new Vector3F(mCurrentPos);
        pos.multiply(-1);
        pos.set(pos.x, pos.y, 0.0f);

        if(Util.VERBOSE) Log.v(TAG, "updateDrawList position: " + pos);

        final float drawLimit = (((mOrientation == 0 || mOrientation == 180)
                ? mViewSize.width : mViewSize.height) * VISIBLE_WINDOW_OFFSET);

        float distanceToOrigin = ORIGIN.distance(pos);

        CameraPreview v = (CameraPreview) mTextureManager.getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW);
        v.setCameraView(distanceToOrigin < drawLimit, distanceToOrigin < drawLimit);

        List<BatchDrawTexture> drawList = new ArrayList<>();
        for (ThumbnailTexture t : mPhotos.getList()){
            final float distToOriginDifference = Math.abs(t.getDistanceToOrigin() - distanceToOrigin);
            // Thumbnails in the window get their decoded image loaded unless they are RAW; those
            // outside are unloaded but still listed.
            if (distToOriginDifference < drawLimit) {
                // don't load thumbnails for RAW images that require decode
                if (t.getCameraData() != null &&
                        t.getThumbnailLoadState() == ThumbnailTexture.ThumbnailLoadState.UNLOADED &&
                        !t.getCameraData().getBundle().getBoolean("RAW")) {
                    t.loadThumbnail();
                }
                drawList.add(t);
            } else if (t.getThumbnailLoadState() != ThumbnailTexture.ThumbnailLoadState.UNLOADED){
                t.unloadThumbnail();
                drawList.add(t);
            }
        }

        // Batch draw only Photo and Video textures
        mNormalDrawList.clear();
        for (BatchDrawTexture t : drawList) {
            ThumbnailTexture tt = (ThumbnailTexture)t;
            if (t != null && (tt.isPostView() || tt.getThumbnailType() == ThumbnailType.SECURE_LOCK || tt.getThumbnailType() == ThumbnailType.PLACE_HOLDER)) {
                mNormalDrawList.add(tt);
            }
        }
        // Whatever is not drawn one by one is handed to the batch drawer.
        drawList.removeAll(mNormalDrawList);
        mBatchDrawer.setDrawList(drawList);
        mTextureManager.setViewMatrixOffsetFromOrigin(mCurrentPos);
    }

    /**
     * Removes the deleted photo and slides every photo behind it toward the origin by one slot, so
     * they close the gap. When the slide ends, the view snaps to the closest remaining photo.
     */
    private synchronized void animateDelete(int idx) {
        final ThumbnailTexture t = mPhotos.remove(idx);
        // An index outside the queue removes nothing, and no animation starts.
        if (t == null) {
            return;
        }
        mRemoveList.add(t);

        updateDrawList();

        // One slot is the thumbnail's scaled extent on the roll axis plus padding. The shift runs
        // opposite to the layout direction for each orientation.
        float offset = ((mOrientation == 0 || mOrientation == 180)
                ? t.getScaledWidth() : t.getScaledHeight()) + getPadding();
        final Vector3F offsetV = new Vector3F();
        switch (mOrientation) {
            case 0:
                offsetV.set(-offset, 0.0f, 0.0f);
                break;
            case 90:
                offsetV.set(0.0f, -offset, 0.0f);
                break;
            case 180:
                offsetV.set(offset, 0.0f, 0.0f);
                break;
            case 270:
                offsetV.set(0.0f, offset, 0.0f);
                break;
            default:
                break;
        }
        // copy the list
        List<ThumbnailTexture> photos = mPhotos.sublist(idx, mPhotos.size());

        if (Util.DEBUG) {
            Log.d(TAG, "animateDelete: " + t);
            Log.d(TAG, "    offset: " + offsetV);
            Log.d(TAG, "    thumbnail count: " + photos.size());
        }

        TranslateAnimation translateAnimation = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(PhotoRoll.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Relayout recomputes the final slots the slide was approaching, before the draw
                // list reads them.
                reLayoutPhotos();
                updateDrawList();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If we get here animate to closest photo (photos may exist below the closest photo that we'll animate beyond)
                        ThumbnailTexture closestPhotoThumbnail;
                        synchronized (PhotoRoll.this) {
                            closestPhotoThumbnail = mPhotos.get(getClosestPhotoTo(mCurrentPos));
                        }
                        Vector3F posTarget = closestPhotoThumbnail.getPostTranslation();
                        posTarget.multiply(-1);
                        posTarget.set(posTarget.x, posTarget.y, EMPTY_GALLERY_Z_POSITION);
                        // The snap always dispatches LAUNCH_SECURE_PHOTO and stays in perspective.
                        animateView(ANIMATE_GALLERY_MAX_VELOCITY, posTarget, Event.ACTION.LAUNCH_SECURE_PHOTO,
                                iTextureManager.Projection.PERSPECTIVE, iTextureManager.Projection.PERSPECTIVE);
                    }
                });
                mRenderer.requestRenderWhenDirty(PhotoRoll.this);
            }
        }, DELETE_ANIMATION_DURATION, offsetV, Animation.RepeatMode.RESTART, 0);

        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.startAnimation(photos.toArray(new ThumbnailTexture[photos.size()]), mOrientation);
        mAnimationTracker.addAnimation(translateAnimation, ANIMATION.DELETE.ordinal());
    }

    /**
     * Restores full alpha at once, then slides the photo back on the cross axis to its slot,
     * keeping its roll-axis coordinate.
     */
    private synchronized void animatePhotoBackIntoPlace(int idx) {
        ThumbnailTexture t = mPhotos.get(idx);

        if (Util.DEBUG) {
            Log.d(TAG, "animatePhotoBackIntoPlace: " + t);
        }

        t.setAlpha(1.0f);

        final Vector3F pos = t.getPostTranslation();
        pos.set((mOrientation == 0 || mOrientation == 180) ? pos.x : 0.0f,
                (mOrientation == 0 || mOrientation == 180) ? 0.0f : pos.y,
                pos.z);

        TranslateAnimation translateAnimation = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(PhotoRoll.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Relayout afterwards restores the exact layout position before
                // LAUNCH_SECURE_PHOTO is dispatched.
                mRenderer.requestRenderWhenDirty(PhotoRoll.this);
                reLayoutPhotos();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.dispatchEvent(
                                new Event(Event.ACTION.LAUNCH_SECURE_PHOTO)
                        );
                    }
                });
            }
        }, DELETE_ANIMATION_DURATION, t.getPostTranslation(), pos, Animation.RepeatMode.RESTART, 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.startAnimation(t, (int)DELETE_ANIMATION_DURATION);
        mAnimationTracker.addAnimation(translateAnimation, ANIMATION.FAILED_DELETE.ordinal());
    }

    /**
     * Drops the newest thumbnail. If the queue is then empty, it re-seeds it the same way
     * loadTexturesDeferred does, with a lock thumbnail in secure mode or a last-capture query
     * otherwise.
     */
    public synchronized void removeLastCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "removeLastCapture");
        }

        ThumbnailTexture t = mPhotos.remove(0);
        if (t != null) {
            mRemoveList.add(t);
            updateDrawList();
        }
        reLayoutPhotos();
        if (mPhotos.isEmpty()) {
            if (isSecure()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addPhoto(ThumbnailType.SECURE_LOCK);
                        onRotate(mOrientation);
                    }
                });
            } else {
                getLastCapture();
            }
        }
    }

    /**
     * Replays a rotation held back by onRotate during a drag; it runs at the end of a view
     * animation and on entry to GALLERY_SECURE_PHOTO.
     */
    private synchronized void onDeferredRotate() {
        if (mDeferredRotate) {
            onRotate(mDeferredOrientation);
            mDeferredRotate = false;
        }
    }
}
