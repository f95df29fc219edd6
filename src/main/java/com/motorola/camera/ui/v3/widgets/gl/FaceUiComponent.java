/*
 * Draws the camera's face-detection rectangles as GL textures over the preview and turns touches
 * on them into camera events. Face notifications arrive through onUpdate, are posted to mHandler,
 * pass the ALLOW_UPDATES check, refresh the camera-to-view matrix if facing or orientation
 * changed, and then go to mFacePolicy, which fills a fixed list of face slots and tells the
 * touch-to-expose component whether any face is shown. Camera state entries and exits set the
 * ENABLE_DRAW, FACE_ENABLED and ALLOW_UPDATES flags, and a single-shot focus lock freezes the
 * current face under a lock icon. loadTexturesDeferred registers the listener, and
 * updateFaceMatrix does nothing until onSurfaceChanged has stored positive sizes.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.FaceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class FaceUiComponent extends iGlComponent implements Notifier.Listener {
    private static final String TAG = FaceUiComponent.class.getSimpleName();
    /**
     * Factor applied to the lock icon on x and y in loadTexturesDeferred, so it is drawn at 70%
     * size.
     */
    private static final float LOCK_SCALE = 0.7f;
    /**
     * Shared by every instance; absent faces are given this rect, and each policy's working rect
     * starts as a copy of it.
     */
    public static final RectF EMPTY_RECT = new RectF();
    /**
     * ENABLE_DRAW gates drawing and touch handling, FACE_ENABLED comes from the current mode,
     * ALLOW_UPDATES gates face notifications, and IN_LONG_PRESS lets touches through while a long
     * press runs.
     */
    private enum Flags {ENABLE_DRAW, FACE_ENABLED, ALLOW_UPDATES, IN_LONG_PRESS}

    /**
     * One texture per face slot, sized once in the constructor; policies index this list directly,
     * so a policy must never ask for more slots than it holds.
     */
    private List<TouchFaceTexture> mFaceTextureList = new ArrayList<TouchFaceTexture>();
    private PreviewSize mPreviewSize = new PreviewSize();
    private PreviewSize mViewSize = new PreviewSize();
    /**
     * 4x4 OpenGL matrix mapping camera face coordinates to view space, rebuilt by updateFaceMatrix
     * and handed to every slot.
     */
    private float[] mFaceMatrix = new float[16];
    private Point mPreviewOffset = new Point();
    /**
     * Facing and orientation last used to build mFaceMatrix; checkForFaceMatrixUpdate compares
     * incoming values against these two fields.
     */
    private int mCameraFacing;
    private int mCameraToDisplayOrientation;
    protected ResourceTexture mLockTex;
    private EnumSet<Flags> mFlags = EnumSet.noneOf(Flags.class);

    public static interface TouchRoiFaceCallback {
        public void facesDetected(boolean enable);
    }

    /**
     * Field initializers run before the constructor body, so the constructor's loop sees 5 here
     * and creates five slots.
     */
    private FacePolicy mFacePolicy = new FacePolicyLargest(5);

    public static interface FacePolicy {
        public void handleFaceData(FacesDetectedListener.FaceData faceData);
        public int getMaxNumberOfFaces();
    }

    /**
     * Ranks faces by rect area, largest first, and gives the largest the accent color.
     */
    private class FacePolicyLargest implements FacePolicy {
        private final int mMaxNumberOfFaces;
        private final int PRIMARY_COLOR = CameraApp.getInstance().getResources().getColor(R.color.app_accent);

        private FacePolicyLargest(int numberOfFaces) {
            mMaxNumberOfFaces = numberOfFaces;
        }

        @Override
        public int getMaxNumberOfFaces() {
            return mMaxNumberOfFaces;
        }

        @Override
        public void handleFaceData(FacesDetectedListener.FaceData faceData) {
            boolean enabled = false;
            // One rect is refilled for each slot that has a face.
            RectF rect = new RectF(EMPTY_RECT);
            if (faceData.mFaces != null) {
                // Arrays.asList is backed by faceData.mFaces, so the sort reorders the notifier's
                // array in place.
                final List<Camera.Face> faces = Arrays.asList(faceData.mFaces);
                Collections.sort(faces, new Comparator<Camera.Face>() {
                    @Override
                    public int compare(Camera.Face lhs, Camera.Face rhs) {
                        int area1;
                        int area2;

                        // Null entries count as area 0 and sort last.
                        if (lhs == null) area1 = 0;
                        else area1 = lhs.rect.width() * lhs.rect.height();
                        if (rhs == null) area2 = 0;
                        else area2 = rhs.rect.width() * rhs.rect.height();

                        // Descending order: a 200x100 face (20000) against a 100x100 face (10000)
                        // returns -1, so the larger one comes first.
                        return (area1 < area2) ? 1 : (area1 > area2) ? -1 : 0;
                    }
                });

                // Every slot is visited, not just the detected faces; with 2 faces, slots 2 to 4
                // get hasFace false and EMPTY_RECT, which clears them.
                for (int i=0; i<mMaxNumberOfFaces; i++) {
                    FaceTexture texture = mFaceTextureList.get(i);
                    boolean hasFace = i < faces.size();
                    enabled |= hasFace;
                    if (hasFace) rect.set(faces.get(i).rect.left, faces.get(i).rect.top, faces.get(i).rect.right, faces.get(i).rect.bottom);
                    texture.setFace(hasFace, (hasFace ? rect : EMPTY_RECT), faceData.mCameraFacing, faceData.mDisplayOrientation);

                    if (i == 0) texture.setColor(PRIMARY_COLOR);
                    else texture.setColor(GlToolBox.Color.WHITE);

                    // Accept draggable input right away
                    final TouchFaceTexture touch = (TouchFaceTexture) texture;
                    // Read before the flags change, so a slot still in a long press stays
                    // long-clickable after its face disappears.
                    final boolean longPress = touch.isLongPressed();
                    texture.setDraggable(hasFace);
                    // Tapping a face only counts in photo mode with tap-anywhere on.
                    texture.setClickable(hasFace && isPhotoTapAnywhere());
                    texture.setLongClickable((hasFace || longPress) && isPhotoTapAnywhere());
                }
                // Reports true if at least one slot received a face.
                sendFaceDetected(enabled);
            }
            else {
                // A null face array clears every slot and reports no face.
                clearFaces();
            }
        }
    }

    /**
     * Keeps the camera's order and fades each later slot.
     */
    private class FacePolicyAll implements FacePolicy {
        private final int mMaxNumberOfFaces;

        private FacePolicyAll(int numberOfFaces) {
            mMaxNumberOfFaces = numberOfFaces;
        }

        @Override
        public int getMaxNumberOfFaces() {
            return mMaxNumberOfFaces;
        }

        @Override
        public void handleFaceData(FacesDetectedListener.FaceData faceData) {
            float alpha = 1.0f;
            boolean enabled = false;
            RectF rect = new RectF(EMPTY_RECT);

            for (int i=0; i<mMaxNumberOfFaces; i++) {
                FaceTexture texture = mFaceTextureList.get(i);
                // The null check sits inside the loop, so a null array simply clears every slot.
                boolean hasFace = faceData.mFaces != null && i < faceData.mFaces.length;
                enabled |= hasFace;
                if (hasFace) rect.set(faceData.mFaces[i].rect.left, faceData.mFaces[i].rect.top, faceData.mFaces[i].rect.right, faceData.mFaces[i].rect.bottom);
                texture.setFace(hasFace, (hasFace ? rect : EMPTY_RECT), faceData.mCameraFacing, faceData.mDisplayOrientation);

                // Decrement face alpha for each successive face, starting from 1.0
                texture.setAlpha(alpha);
                // With five slots the alphas are 1.0, 0.85, 0.70, 0.55 and 0.40.
                alpha -= 0.15f;
            }
            sendFaceDetected(enabled);
        }
    }

    /**
     * Shows only the face with the highest score, in slot 0.
     */
    private class FacePolicyScore implements FacePolicy {
        @Override
        public int getMaxNumberOfFaces() {
            return 1;
        }
        @Override
        public void handleFaceData(FacesDetectedListener.FaceData faceData) {
            if (faceData.mFaces != null) {
                // Starting at 0 with a strict comparison means a face scoring 0 or less is never
                // chosen, and ties keep the earlier face; if none qualifies, highestIndex stays -1
                // and the faces are cleared.
                int highestScore = 0;
                int highestIndex = -1;

                RectF rect = new RectF(EMPTY_RECT);
                for (int i=0; i<faceData.mFaces.length; i++) {
                    int score = faceData.mFaces[i].score;
                    if (score > highestScore) {
                        highestScore = score;
                        highestIndex = i;
                    }
                }
                if (highestIndex != -1) {
                    rect.set(faceData.mFaces[highestIndex].rect.left, faceData.mFaces[highestIndex].rect.top, faceData.mFaces[highestIndex].rect.right, faceData.mFaces[highestIndex].rect.bottom);
                    // Only slot 0 is set; any other slots keep whatever they had.
                    mFaceTextureList.get(0).setFace(true, rect, faceData.mCameraFacing, faceData.mDisplayOrientation);
                    sendFaceDetected(true);
                }
                else clearFaces();
            }
            else clearFaces();
        }
    }

    public FaceUiComponent(iTextureManager tm, final iRenderer renderer) {
        super(tm, renderer);
        // Passed to the int constructor, which starts the slot white and then applies this color.
        final int PRIMARY_COLOR = CameraApp.getInstance().getResources().getColor(R.color.app_accent);
        for (int i=0; i<mFacePolicy.getMaxNumberOfFaces(); i++) {
            mFaceTextureList.add(new TouchFaceTexture(tm, mRenderer, PRIMARY_COLOR));
        }
        mLockTex = new ResourceTexture(mRenderer, 46);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.loadTexture();
            faceTexture.setLineWidth(2.5f);
        }
        mLockTex.loadTexture();
        mLockTex.setScale(LOCK_SCALE, LOCK_SCALE, 1.0f);
        mLockTex.setVisibility(false);
        Notifier.getInstance().addListener(Notifier.TYPE.FACE_DETECTED, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Drops face-update runnables queued by onUpdate, so none run after the textures are
        // unloaded.
        mHandler.removeCallbacksAndMessages(null);
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.unloadTexture();
        }
        mLockTex.unloadTexture();
        // Zeroed sizes make updateFaceMatrix return early and make the next onSurfaceChanged see a
        // change and rebuild the matrix.
        mViewSize.width = mPreviewSize.width = 0;
        mViewSize.height = mPreviewSize.height = 0;
    }

    @Override
    public synchronized boolean onPreDraw(float[] mvpMatrix, float[] texMatrix, float[] tmp) {
        return mFlags.contains(Flags.ENABLE_DRAW);
    }

    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] texMatrix, float[] tmp) {
        if (!mFlags.contains(Flags.ENABLE_DRAW)) return;
        for(FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.draw(mvpMatrix, texMatrix);
        }
        mLockTex.draw(mvpMatrix, texMatrix);
    }

    @Override
    public synchronized void onRotate(int degrees) {
        super.onRotate(degrees);
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.setDisplayOrientation(degrees);
        }
        mLockTex.setRotation(degrees, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize surfaceSize) {
        // The preview size comes from settings, not from the surface, so a change to either one
        // triggers a rebuild.
        final PreviewSize newPreviewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
        if (mViewSize.equals(surfaceSize) && mPreviewSize.equals(newPreviewSize)) return;

        mViewSize.set(surfaceSize);
        mPreviewSize.set(newPreviewSize);
        // Only a vertical offset is used; updateFaceMatrix applies it as a translation.
        mPreviewOffset.set(0, (int) mRenderer.getYOffsetIfNotWideScreen());

        // The matrix is rebuilt before the slots learn the new screen size.
        updateFaceMatrix();

        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.updateScreenSize(surfaceSize);
        }
    }

    @Override
    public void onCameraStateEntry(States nextState) {
        switch (nextState) {
            case INIT_OPEN_CAMERA:
            case MODE_CHANGING_END:
                updateFaceEnabledStatus();
                break;

            case IDLE:
            case BEAUTY_BAR_DRAG_IDLE:
            case BEAUTY_BAR_DRAG_SET:
                synchronized (this) {
                    // ENABLE_DRAW follows FACE_ENABLED, then ALLOW_UPDATES follows ENABLE_DRAW;
                    // the second line reads the first, so their order matters, and the shared lock
                    // keeps other threads from seeing only one of them changed.
                    setFlagIfTrue(mFlags.contains(Flags.FACE_ENABLED), Flags.ENABLE_DRAW);
                    setFlagIfTrue(mFlags.contains(Flags.ENABLE_DRAW), Flags.ALLOW_UPDATES);
                }
                break;

            case SS_AUTO_FOCUS_LOCK:
                singleShotLock(true);
                break;

            case DTFE_ENABLE_ROI_STOP_FACE_DETECT:
            case MODE_CHANGING_TEARDOWN:
            case SETTINGS_UPDATE_STOP_FACE_DETECT:
            case EXPOSURE_STOP_FACE_DETECT:
                cancelFaceTouch();
                break;
            case ERROR:
            case CLOSE:
                // Stops face notifications and clears the slots; loadTexturesDeferred registers
                // the listener again.
                Notifier.getInstance().removeListener(Notifier.TYPE.FACE_DETECTED, this);
                mRenderer.requestRenderSurface();
                clearFaces();
                break;
        }
    }

    @Override
    public void onCameraStateExit(States nextState) {
        switch (nextState) {
            case SS_AUTO_FOCUS_LOCK:
                singleShotLock(false);
                break;
            case RECORD_PAUSING:
            case START_RECORDING:
            case MODE_CHANGING_BEGIN:
                updateFaceEnabledStatus();
                break;
            case CLOSE_CAMERA:
                // Drawing stays off until an IDLE-type entry or a single-shot lock turns it back
                // on.
                clearFlag(Flags.ENABLE_DRAW);
                break;
        }
    }

    @Override
    public void onUpdate(final Notifier.TYPE notifType, final Object payload) {

        if (Notifier.TYPE.FACE_DETECTED.equals(notifType)) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (FaceUiComponent.this) {
                        // Determine if we can perform an update
                        if (!isTexInitialized() || !mFlags.contains(Flags.ALLOW_UPDATES)) {
                            return;
                        }
                        if (mFaceTextureList.isEmpty()) return;

                        // Process face data
                        final FacesDetectedListener.FaceData faceData = (FacesDetectedListener.FaceData) payload;
                        // Facing and orientation are only checked when faces exist; a null face
                        // array goes straight to the policy, which clears the slots.
                        if (faceData.mFaces != null) {
                            FaceUiComponent.this.checkForFaceMatrixUpdate(faceData.mCameraFacing, faceData.mDisplayOrientation);
                        }
                        mFacePolicy.handleFaceData(faceData);
                    }
                }
            });
        }
    }

    /**
     * FACE_ENABLED is cleared for panorama, ultra-wide, or an external 360 camera; ENABLE_DRAW
     * only follows it at the next IDLE-type entry.
     */
    private void updateFaceEnabledStatus() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        final ModeSetting modeSetting = settings.getModeSetting();
        final boolean isExternal = ModSettings.is360() && settings.getCameraIdSetting().isExternalCamera();
        setFlagIfTrue(!modeSetting.isPanoramaMode() && !modeSetting.isUltraWideMode() && !isExternal, Flags.FACE_ENABLED);
    }

    private synchronized void clearFaces() {
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.setFace(false, EMPTY_RECT, 0, 0);
        }
        sendFaceDetected(false);
    }

    // See android.hardware.Camera.Face for details
    private void checkForFaceMatrixUpdate(int cameraFacing, int cameraToDisplayOrientation) {
        if (mCameraFacing != cameraFacing || mCameraToDisplayOrientation != cameraToDisplayOrientation) {
            mCameraFacing = cameraFacing;
            mCameraToDisplayOrientation = cameraToDisplayOrientation;
            updateFaceMatrix();
        }
    }

    // See android.hardware.Camera.Face for details
    private void updateFaceMatrix() {
        // The stored facing and orientation are kept even when this returns early, so the next
        // successful rebuild uses them.
        if (mViewSize.getMin() <= 0 || mPreviewSize.getMin() <= 0 || !isTexInitialized()) return;
        if (Util.DEBUG) Log.d(TAG, "updateFaceMatrix");

        // Apply the camera matrix transformations relative to the fixed camera reference frame
        // Follows matrix concatenation ordering, so operations are defined as post-multiplied per android docs
        Matrix.setIdentityM(mFaceMatrix, 0);
        final boolean mirror = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The back camera flips x with -1 and the front camera keeps 1, which matches the mirror
        // flag given to the slots.
        final float mirrorScale = mirror ? 1f : -1f;
        Texture.scale(mFaceMatrix, mirrorScale, 1f, 0f);
        Texture.rotate(mFaceMatrix, mCameraToDisplayOrientation, 0f, 0f, 1f);

        final boolean land = CameraApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Camera coordinate space is +/-1000, so scale it to the view size
        // Landscape flips both axes; a differing aspect ratio is corrected on one axis depending on orientation
        final float orientationScale = land ? -1f : 1f;
        // The aspect correction goes on x in landscape and on y in portrait; for example, a
        // preview ratio of 1.333 against a view ratio of 1.778 gives 0.75.
        final float slopx = mViewSize.isSameAspectRatio(mPreviewSize) || !land ? 1.0f : (mPreviewSize.getAspectRatio() / mViewSize.getAspectRatio());
        final float slopy = mViewSize.isSameAspectRatio(mPreviewSize) || land ? 1.0f : (mPreviewSize.getAspectRatio() / mViewSize.getAspectRatio());
        // Camera coordinates span 2000 units from -1000 to 1000, so a 1080-pixel-wide view gives
        // 0.54 pixels per unit.
        final float androidCameraScaleX = mViewSize.width / 2000f * slopx * orientationScale;
        final float androidCameraScaleY = mViewSize.height / 2000f * slopy * orientationScale;
        Texture.scale(mFaceMatrix, androidCameraScaleX, androidCameraScaleY, 1f);

        // Apply point-and-shoot preview transformations
        if (mPreviewOffset.x != 0 || mPreviewOffset.y != 0) Texture.translate(mFaceMatrix, mPreviewOffset.x, mPreviewOffset.y, 0f);

        // Update all face textures
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.setFaceMatrix(mFaceMatrix);
            faceTexture.setMirror(mirror);
        }

    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        final boolean inLongPress;
        final boolean enableDraw;
        synchronized (this) {
            inLongPress = mFlags.contains(Flags.IN_LONG_PRESS);
            enableDraw = mFlags.contains(Flags.ENABLE_DRAW);
        }

        // Let the touch events through if performing a long press
        if (!inLongPress && (!enableDraw || mFaceTextureList.isEmpty() || isFaceBeautyEnabledWithFace())) {
            return false;
        }

        for (TouchFaceTexture faceTexture : mFaceTextureList) {
            // The first slot that consumes the event stops the search.
            if (faceTexture.onUiEvent(event)) return true;
        }
        return false;
    }

    private void sendFaceDetected(boolean detected) {
        // Whatever component sits at TOUCH_TO_EXPOSE must implement TouchRoiFaceCallback, or this
        // cast throws.
        TouchRoiFaceCallback callback = (TouchRoiFaceCallback) mTextureManager.getComponent(TextureManager.DrawOrder.TOUCH_TO_EXPOSE);
        callback.facesDetected(detected);
    }

    private boolean isPhotoTapAnywhere() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        return settings.getModeSetting().isPhotoMode() && settings.getTapAnywhereSetting().isTapAnywhere();
    }

    private boolean isFaceBeautyEnabledWithFace() {
        final String beauty = CameraApp.getInstance().getSettings().getFaceBeautySetting().getValue();
        // && binds tighter than ||, so "auto" returns true whether or not slot 0 is visible, while
        // "manual" needs slot 0 visible.
        return mFaceTextureList.get(0).isVisible() && "manual".equals(beauty) || "auto".equals(beauty);
    }

    private synchronized void cancelFaceTouch() {
        // Clears the component-wide long-press flag; each slot's cancelTouch resets its own
        // mLongPress.
        clearFlag(Flags.IN_LONG_PRESS);
        for (FaceTexture faceTexture : mFaceTextureList) {
            faceTexture.cancelTouch();
        }
    }

    /**
     * A face slot that turns drags, taps and long presses into camera events using view-centered,
     * y-up coordinates.
     */
    private class TouchFaceTexture extends FaceTexture {
        private boolean mLongPress;

        public TouchFaceTexture(@NonNull iTextureManager tm, @NonNull iRenderer renderer, @NonNull GlToolBox.Color color) {
            super(tm, renderer, color);
        }

        public TouchFaceTexture(@NonNull iTextureManager tm, @NonNull iRenderer renderer, @NonNull int color) {
            super(tm, renderer, GlToolBox.Color.WHITE);
            setColor(color);
        }

        @Override
        public boolean onUiEvent(MotionEvent event) {
            // A slot in a long press keeps receiving touches after its face is hidden.
            return (mVisible || mLongPress) && mTouchBehavior.onTouch(event);
        }

        @Override
        public void cancelTouch() {
            super.cancelTouch();
            mLongPress = false;
        }

        public boolean isLongPressed() {
            return mLongPress;
        }

        @Override
        protected void onDrag(boolean enable, PointF moveScreen, PointF velocityScreen, Vector3F velocityWorld, long duration, long down) {
            if (!isPhotoTapAnywhere()) return;
            if (Util.VERBOSE) Log.v(TAG, "FaceTexture onDrag enable = " + enable + " origin:" + moveScreen);

            if (enable) {
                final Bundle data = new Bundle();
                // Converts centered, y-up coordinates to top-left, y-down pixels; for a 1080x1920
                // view, a move to (100, 200) becomes (640, 760).
                data.putFloat("x", moveScreen.x + mViewSize.width / 2f);
                data.putFloat("y", -(moveScreen.y - mViewSize.height / 2f));

                // Stop drawing while the face is moved
                clearFlag(Flags.ENABLE_DRAW);
                // Outside a long press, the touch is cancelled as soon as the drag starts.
                if (!mLongPress) cancelTouch();

                Notifier.getInstance().notify(Notifier.TYPE.FACE_MOVE, data);
            }
        }

        @Override
        protected void onSingleTap(PointF screen, long down, long up) {
            // Pass on a tap
            final PointF coordinates = new PointF(screen.x, screen.y);
            {
                // Flips y and shifts by half the view; for a 1080x1920 view, (-100, 300) becomes
                // (440, 660).
                coordinates.y *= -1;
                coordinates.offset(mViewSize.width / 2f, mViewSize.height / 2f);
            }

            final Bundle data = new Bundle();
            data.putBoolean("enable", true);
            data.putParcelable("location", coordinates);
            data.putSerializable("capture_trigger", Event.TriggerType.TOUCH);
            data.putLong("on_down", down);
            data.putLong("touch_duration", up - down);
            final int milliseconds = CameraApp.getInstance().getSettings().getTimerSetting().getValue();
            // The setting is multiplied by 1000 before being stored under "timer"; a value of 0
            // leaves the key out.
            if (milliseconds != 0) data.putInt("timer", milliseconds * 1000);

            mRenderer.dispatchEvent(new Event(Event.ACTION.SINGLE_TAP_UP, data));
        }

        @Override
        protected void onLongPress(boolean enable, PointF screen, long down, long up) {
            // The component flag lets onUiEvent pass touches while drawing is off, and mLongPress
            // lets this slot keep accepting them.
            setFlagIfTrue(enable, Flags.IN_LONG_PRESS);
            mLongPress = enable;
            if (Util.DEBUG) Log.d(TAG, "onLongPress " + enable);

            // Translate to y-up, centered coordinates for preview picture size
            final PointF coordinates = new PointF();
            // A null screen point, for example on cancel, sends the location (0, 0).
            if (screen != null) {
                coordinates.set(screen.x, screen.y);
                coordinates.y *= -1;
                coordinates.offset(mViewSize.width / 2f, mViewSize.height / 2f);
            }

            // Start or cancel a long press
            final Bundle data = new Bundle();
            data.putBoolean("longPress", enable);
            data.putBoolean("enable", enable);
            data.putLong("on_down", down);
            data.putLong("touch_duration", up - down);
            data.putParcelable("location", coordinates);
            data.putSerializable("capture_trigger", Event.TriggerType.TOUCH);

            mRenderer.dispatchEvent(new Event(Event.ACTION.LONG_PRESS, data));
        }
    }

    /**
     * Adds the flag when the condition is true and removes it otherwise.
     */
    private synchronized void setFlagIfTrue(boolean conditional, Flags flag) {
        if (conditional) mFlags.add(flag);
        else mFlags.remove(flag);
    }

    private synchronized void addFlag(Flags flag) {
        mFlags.add(flag);
    }

    private synchronized void clearFlag(Flags flag) {
        mFlags.remove(flag);
    }

    private void positionLock(FaceTexture tex) {
        final RectF rect = tex.getRect().mRectF;
        // Chooses the corner of the face rect by orientation: 0 gives left/top, 90 left/bottom,
        // 180 right/bottom, 270 right/top.
        final float left = (mOrientation == 0 || mOrientation == 90) ? rect.left : rect.right;
        final float top = (mOrientation == 0 || mOrientation == 270) ? rect.top : rect.bottom;
        mLockTex.setPostTranslation(left, top, 0f);
    }

    private synchronized void singleShotLock(boolean enable) {
        // Forces drawing on and freezes updates, so the locked face stays still with the icon at
        // slot 0's corner while the other slots are hidden.
        if (enable && mFlags.contains(Flags.FACE_ENABLED)) {
            addFlag(Flags.ENABLE_DRAW);
            clearFlag(Flags.ALLOW_UPDATES);
            if (mFaceTextureList.get(0).isVisible()) {
                positionLock(mFaceTextureList.get(0));
                mLockTex.setVisibility(true);
            }
            for (int i = 1; i < mFaceTextureList.size(); i++) {
                mFaceTextureList.get(i).setVisibility(false);
            }
        }
        else {
            // ALLOW_UPDATES is not restored here; an IDLE-type entry sets it again.
            clearFlag(Flags.ENABLE_DRAW);
            mLockTex.setVisibility(false);
        }
    }
}
