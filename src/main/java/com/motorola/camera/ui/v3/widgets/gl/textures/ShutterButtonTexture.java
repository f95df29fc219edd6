/*
 * Composes a photo button, a video button and a curved progress ring into one GL shutter control
 * and draws all three under a shared model matrix. setMode picks which button is visible and what
 * each one emits: a capture, a video capture or a mode switch. Modes 0, 2, 4 and 7 use the photo
 * side and modes 1 and 3 the video side. Touches reach the photo button first and go to the video
 * button only if unhandled. While loaded, it listens for shutter and background-processing
 * notifications and can run a looping progress animation on the GL thread that keeps clicks
 * disabled until cancelled.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.BgProcStatusManager;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class ShutterButtonTexture extends Texture implements Notifier.Listener {
    private static final String TAG = "ShutterButtonTexture";

    /**
     * Resolved when the class is first loaded, so the application instance must already be
     * available at that point.
     */
    private static final int PRIMARY_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private static final float PROGRESS_THICKNESS = 4;
    private static final float PROGRESS_BORDER = 2;
    private static final float PROGRESS_SIZE = 64;
    private static final float PROGRESS_LARGE_SIZE = 74;

    /**
     * Keys under which the two processing animations are stored in mAnimationTracker; BG_PROC_ANIM
     * is the one animateProcessing tests and cancels.
     */
    private static final int BG_PROC_ANIM = 1;
    private static final int BG_PROC_ANIM2 = 2;

    /**
     * Ring radii as fractions of the ring size: the inner edge is size/2 minus border minus
     * thickness and the outer edge is size/2 minus border, e.g. (32-2-4)/64 = 0.40625 and
     * (32-2)/64 = 0.46875; the large set uses 74, giving 31/74 and 35/74.
     */
    private final static float[] PROGRESS_RADII = new float[] {
        0.40625f,
        0.46875f
    };
    private final static float[] PROGRESS_LARGE_RADII = new float[] {
        0.4189189f,
        0.47297296f
    };
    /**
     * Border and thickness relative to half the size, e.g. 2/32 = 0.0625 and 4/32 = 0.125; the
     * large values use 37.
     */
    private final static float PROGRESS_BORDER_GL = 0.0625f;
    private final static float PROGRESS_BORDER_LARGE_GL = 0.054054055f;
    private final static float PROGRESS_THICKNESS_GL = 0.125f;
    private final static float PROGRESS_THICKNESS_LARGE_GL = 0.10810811f;
    /**
     * Start and end angles for a full ring sweep.
     */
    private final static float[] PROGRESS_ANGLES = new float[] {
        0, 360
    };
    /**
     * Duration of one pass in milliseconds; both processing animations share it, so fill and spin
     * restart together.
     */
    private final static long ROTATION_TIME = 2000;
    private CurvedProgressTexture mProcessBar;
    private AnimatedButtonTexture mCaptureTexture;
    private AnimatedButtonTexture mVideoTexture;
    private iGlComponent mGlComponent;
    private final float mDensity;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Current camera mode; button state and emitted events branch on it, and unloadTexture resets
     * it to 0.
     */
    private int mMode = 0;
    /**
     * Set by updateProcessing when background processing and raw capture are not both on; SHUTTER
     * notifications start the ring only once it is true.
     */
    private boolean mShowRaw;
    public static boolean FLAG_TIMER = false;
    /**
     * Selects large or small button resources and ring geometry; onSurfaceChanged can only turn it
     * off.
     */
    private boolean mIsLargeScreen = true;

    /**
     * Posted to the GL thread by animateProcessing; it starts a fill animation and a spin
     * animation on mProcessBar and registers both in the tracker.
     */
    private Runnable mProcessingRunnable = new Runnable() {
        @Override
        public void run() {
            /*
             * Progress Animation
             */
            GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                // Flips on each repeat, so with RESTART the ring fills on one pass and empties on
                // the next; a value of 0.25 on a reversed pass sets progress to 0.75.
                private boolean reverse = false;

                @Override
                public void applyValue(Animation callback, float value) {
                    if (!reverse) {
                        mProcessBar.setProgress(value);
                    } else {
                        mProcessBar.setProgress(1.0f - value);
                    }

                    // Continuous rendering is needed while the ring moves; onAnimationEnd returns
                    // to render-when-dirty so the surface stops redrawing.
                    mRenderer.requestRenderContinuesly(mGlComponent);
                }

                @Override
                public void onAnimationStart(Animation anim) {
                    mProcessBar.setVisibility(true);
                    mRenderer.requestRenderContinuesly(mGlComponent);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                    reverse = !reverse;
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mProcessBar.setVisibility(false);
                    mRenderer.requestRenderWhenDirty(mGlComponent);
                }
            }, ROTATION_TIME, 0, 1,
                    Animation.RepeatMode.RESTART, -1);

            anim.startAnimation(mProcessBar, mDisplayOrientation);
            anim.setInterpolator(new DecelerateInterpolator());
            // Registering under BG_PROC_ANIM lets animateProcessing avoid starting a second copy
            // and find the animation to cancel.
            mAnimationTracker.addAnimation(anim, BG_PROC_ANIM);

            /*
             * Rotation Animation
             */
            anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                private boolean reverse = false;

                @Override
                public void applyValue(Animation callback, float value) {
                    // On reversed passes, the -180 degree pre-rotation about X mirrors the ring,
                    // so the spin about Z appears in the opposite direction while the ring
                    // empties.
                    if (reverse) {
                        mProcessBar.setPreRotation(-180, 1, 0, 0);
                        mProcessBar.setRotation(value, 0, 0, 1);
                    } else {
                        mProcessBar.setPreRotation(0, 1, 0, 0);
                        mProcessBar.setRotation(value, 0, 0, 1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                    reverse = !reverse;
                }
            }, ROTATION_TIME, 0, 360, Animation.RepeatMode.RESTART, -1);

            anim.startAnimation(mProcessBar, mDisplayOrientation);
            mAnimationTracker.addAnimation(anim, BG_PROC_ANIM2);
        }
    };

    /**
     * Density and the large-screen flag are read before setupTextures builds the child textures
     * that depend on them.
     */
    public ShutterButtonTexture(iRenderer renderer, iGlComponent parent) {
        super(renderer);
        mGlComponent = parent;
        mDensity = renderer.getSurfaceDensity();
        mIsLargeScreen = CameraApp.getInstance().isLargeScreen();
        setupTextures();
    }

    @Override
    public void loadTexture() {
        mCaptureTexture.loadTexture();
        mVideoTexture.loadTexture();
        mProcessBar.loadTexture();

        // Clicks start disabled and stay off until enableClick or animateProcessing(false) turns
        // them on.
        enableClick(false);
        enableLongClick(false);

        // Paired with the removals in unloadTexture, so notifications are only handled while the
        // textures are loaded.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, this);
        Notifier.getInstance().addListener(Notifier.TYPE.BG_PROC_STATUS, this);
    }

    @Override
    public void unloadTexture() {
        mCaptureTexture.unloadTexture();
        mVideoTexture.unloadTexture();
        mProcessBar.unloadTexture();
        // Dropping the animations here stops a running processing animation from touching the
        // unloaded ring.
        mAnimationTracker.clearAnimations();
        mMode = 0;

        Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.BG_PROC_STATUS, this);
    }

    @Override
    public PointF getLayoutSize() {
        // Takes the larger size in each dimension, e.g. photo 100x80 and video 90x120 give
        // 100x120.
        PointF photoSize = mCaptureTexture.getLayoutSize();
        PointF videoSize = mVideoTexture.getLayoutSize();
        float maxw = Math.max(photoSize.x, videoSize.x);
        float maxh = Math.max(photoSize.y, videoSize.y);
        return new PointF(maxw, maxh);
    }

    @Override
    public synchronized RectWrapper getRect() {
        // Centred on the post translation, with top above bottom as in GL coordinates; at (0,0)
        // with size 100x120 the rect is (-50, 60, 50, -60).
        Vector3F pos = getPostTranslation();
        PointF size = getLayoutSize();
        size.x /= 2;
        size.y /= 2;
        RectWrapper rect = new RectWrapper(pos.x - size.x, pos.y + size.y, pos.x + size.x, pos.y
                - size.y);
        return rect;
    }

    @Override
    protected void onDraw(float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The model matrix is folded into the view once here, and the children draw with the
        // result as their view.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);

        mCaptureTexture.draw(mMvpMatrix, projection);
        mVideoTexture.draw(mMvpMatrix, projection);
        // Drawn last so the ring overlays both buttons.
        mProcessBar.draw(mMvpMatrix, projection);
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
        // Animations advance before the children pre-draw, so the values they set are used in this
        // frame.
        mAnimationTracker.animationUpdate(view);
        mCaptureTexture.onPreDraw(view, projection);
        mVideoTexture.onPreDraw(view, projection);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mCaptureTexture.setDisplayOrientation(orientation);
        mVideoTexture.setDisplayOrientation(orientation);
        // Orientation becomes a Z pre-rotation of both buttons only; the ring's rotation is driven
        // by its own animation.
        setPreRotation(orientation);
    }

    @Override
    public void cancelTouch() {
        mCaptureTexture.cancelTouch();
        mVideoTexture.cancelTouch();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The untransformed copy goes to the photo button first; the short-circuit keeps the video
        // button from seeing an event the photo button handled. The copy is recycled after both
        // have used it.
        MotionEvent eventCopy = undoMotionEventTransforms(event);
        boolean handled = mCaptureTexture.onUiEvent(eventCopy);
        handled = handled || mVideoTexture.onUiEvent(eventCopy);
        eventCopy.recycle();
        return handled;
    }

    /**
     * Only switches the large layout off and never back on; the change shows when resources are
     * next chosen, e.g. by setMode.
     */
    public void onSurfaceChanged(PreviewSize size) {
        /*
         * Fall back to the small layout on a low density surface.
         */
        if (mIsLargeScreen && CameraApp.getInstance().isLowDensity(size, mDensity)) {
            mIsLargeScreen = false;
        }
    }

    private void setPreRotation(float rotation) {
         mCaptureTexture.setPreRotation(rotation, 0f, 0f, 1f);
         mVideoTexture.setPreRotation(rotation, 0f, 0f, 1f);
    }

    private void setupTextures() {
        mProcessBar = new CurvedProgressTexture(mRenderer, PRIMARY_COLOR, 0);
        mProcessBar.setVisibility(true);
        // The photo button click depends on mMode: photo modes emit a shutter click and video
        // modes switch back to mode 0. Any other mode gives a null event.
        mCaptureTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            @Override
            protected Event getButtonEvent() {
                Event event = null;
                Event.ACTION action = null;
                Bundle data = new Bundle();
                data.putLong("on_down", SystemClock.uptimeMillis());
                switch (mMode) {
                    case 0:
                    case 2:
                    case 4:
                    case 7: {
                        data.putSerializable("capture_trigger",
                                Event.TriggerType.SHUTTER_BTN);
                        // The timer setting is in seconds and is sent in milliseconds, e.g. 3
                        // becomes 3000; a zero timer adds no key.
                        final int timerSeconds = CameraApp.getInstance()
                                .getSettings().getTimerSetting()
                                .getValue().intValue();
                        if (timerSeconds != 0) {
                           data.putInt("timer", timerSeconds * 1000);
                       }
                       // When the pro wheel state carries data, its click index is forwarded with
                       // the capture.
                       Bundle mbdl = (Bundle) States
                               .SETTINGS_PRO_WHEEL_OPENED.getStateData();
                       if (mbdl != null) {
                           int index = mbdl.getInt("Current_click_index");
                           data.putInt("Current_click_index", index);
                       }
                       action = Event.ACTION.SHUTTER_BUTTON_CLICKED;
                       break;
                    }
                    case 1:
                    case 3: {
                       data.putInt("premode", mMode);
                       data.putInt("curmode", 0);
                       action = Event.ACTION.SWITCH_MODE;
                       break;
                    }
                }
                if (action != null) {
                 event = new Event(action, data);
                }
                return event;
            }

            @Override
            protected Event getButtonLongPressEvent(boolean longPress) {
               // A long press sends on_down as 0 and puts the current uptime in touch_duration.
               Bundle data = new Bundle();
               data.putBoolean("longPress", longPress);
               data.putLong("on_down", 0);
               data.putLong("touch_duration", SystemClock.uptimeMillis());
               data.putSerializable("capture_trigger",
                       Event.TriggerType.SHUTTER_BTN);
               return new Event(Event.ACTION.LONG_PRESS, data);
            }

            @Override
            protected String getTag() {
                return TAG;
            }
        };

        // Mirrors the photo button: in photo modes a click switches to mode 1, and in video modes
        // it starts video capture.
        mVideoTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            @Override
            protected Event getButtonEvent() {
                Event event = null;
                Event.ACTION action = null;
                Bundle data = new Bundle();
                data.putLong("on_down", SystemClock.uptimeMillis());
                switch (mMode) {
                    case 0:
                    case 2:
                    case 4:
                    case 7: {
                        data.putInt("premode", mMode);
                        data.putInt("curmode", 1);
                        action = Event.ACTION.SWITCH_MODE;
                        break;
                    }
                    case 1:
                    case 3: {
                        data.putSerializable("capture_trigger",
                                Event.TriggerType.SHUTTER_BTN);
                        action = Event.ACTION.VIDEO_CAPTURE;
                        break;
                    }
                }
                if (action != null) {
                   event = new Event(action, data);
                }
                return event;
            }

            @Override
            protected String getTag() {
                return TAG;
            }
        };
    }

    public void setMode(int mode) {
        if (Util.DEBUG) {
            Log.d(TAG, "currentMode:" + mMode + " toMode:" + mode);
        }
        // The mode must be stored before changeButtonState, because the button event builders read
        // mMode when a click happens.
        mMode = mode;
        changeButtonState(mMode);
    }

    /**
     * Shows the button for the mode's side, resets ring and button placement, then allows long
     * press only in modes 0 and 4, overriding any earlier enableLongClick.
     */
    private void changeButtonState(int mode) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 7:
                changePhotoState();
                break;
            case 1:
            case 3:
                changeVideoState();
                break;
        }
        setPostTranslation();
        mCaptureTexture.setLongClickable(mMode == 0
                || mMode == 4);
    }

    private void changePhotoState() {
        if (mIsLargeScreen) {
            // Arguments are background, mask, default icon and pressed icon; the large and small
            // layouts use different icon resources.
            setButtonResource(mCaptureTexture, 1, 2, 4, 6);
        } else {
            setButtonResource(mCaptureTexture, 1, 2, 5, 7);
        }
        mVideoTexture.hide();
        mCaptureTexture.show();
    }

    private void changeVideoState() {
        if (mIsLargeScreen) {
            setButtonResource(mVideoTexture, 1, 2, 8, 8);
        } else {
            setButtonResource(mVideoTexture, 1, 2, 9, 9);
        }
        mCaptureTexture.hide();
        mVideoTexture.show();
    }

    /**
     * Sizes the ring in pixels from the surface density, e.g. 74 at density 3 gives 222. The
     * negative X scale mirrors it, and the -90 degree rotation sets where the sweep starts.
     */
    private void setPostTranslation() {
        float val;
        if (mIsLargeScreen) {
            val = PROGRESS_LARGE_SIZE * mRenderer.getSurfaceDensity();
            mProcessBar.setProgressAttr(PROGRESS_ANGLES, PROGRESS_LARGE_RADII);
        } else {
            val = PROGRESS_SIZE * mRenderer.getSurfaceDensity();
            mProcessBar.setProgressAttr(PROGRESS_ANGLES, PROGRESS_RADII);
        }
        mProcessBar.setPostScale(-val, val, 1f);
        mProcessBar.setPostRotation(-90f, 0f, 0f, 1f);
        mProcessBar.setPostTranslation(0, 0, 0);
        mCaptureTexture.setPostTranslation(0, 0, 0);
        mVideoTexture.setPostTranslation(0, 0, 0);
    }

    /**
     * Swaps the video button to its recording icons and hides the photo button; stopVideoRecorder
     * restores the icons that changeVideoState uses.
     */
    public void videoCapture() {
        if (mIsLargeScreen) {
            setButtonResource(mVideoTexture, 1, 2, 10, 10);
        } else {
            setButtonResource(mVideoTexture, 1, 2, 11, 11);
        }
        mCaptureTexture.hide();
    }

    public void stopVideoRecorder() {
        if (mIsLargeScreen) {
            setButtonResource(mVideoTexture, 1, 2, 8, 8);
        } else {
            setButtonResource(mVideoTexture, 1, 2, 9, 9);
        }
    }

    /**
     * Gives the photo button the same in-progress icons as video recording and hides the video
     * button.
     */
    public void panoCapture() {
        if (mIsLargeScreen) {
            setButtonResource(mCaptureTexture, 1, 2, 10, 10);
        } else {
            setButtonResource(mCaptureTexture, 1, 2, 11, 11);
        }
        mVideoTexture.hide();
    }

    /**
     * Shows the photo button only when the capture intent allows it, and hides the video button
     * immediately.
     */
    public void wheelOpened() {
        if (shouldShowCaptureButton()) {
            mCaptureTexture.animateShow();
        }
        mVideoTexture.animateHide(0f);
    }

    /**
     * Starting posts the runnable only when no BG_PROC_ANIM is tracked, so repeated calls do not
     * stack animations. Stopping cancels the fill animation and turns click and long press back
     * on.
     */
    public void animateProcessing(boolean animate) {
        synchronized (this) {
            if (animate) {
                enableClick(false);
                enableLongClick(false);
                if (!mAnimationTracker.hasAnimation(BG_PROC_ANIM)) {
                    mRenderer.runOnGlThread(mProcessingRunnable);
                }
            } else {
                // Cancel animation
                if (mAnimationTracker.hasAnimation(BG_PROC_ANIM)) {
                    mAnimationTracker.cancelAnimation(BG_PROC_ANIM);
                }
                enableClick(true);
                enableLongClick(true);
            }
        }
    }

    public void enableClick(boolean enable) {
        mCaptureTexture.setClickable(enable);
        mVideoTexture.setClickable(enable);
    }

    public void enableLongClick(boolean enable) {
        mCaptureTexture.setLongClickable(enable);
    }

    /**
     * Only shows buttons; update also hides those the capture intent rules out.
     */
    public synchronized void show() {
        if (shouldShowCaptureButton()) {
            mCaptureTexture.show();
        }
        if (shouldShowVideoButton()) {
            mVideoTexture.show();
        }
    }

    public synchronized void hide() {
        mCaptureTexture.hide();
        mVideoTexture.hide();
    }

    public synchronized void update() {
        if (shouldShowCaptureButton()) {
            mCaptureTexture.show();
        } else {
            mCaptureTexture.hide();
        }
        if (shouldShowVideoButton()) {
            mVideoTexture.show();
        } else {
            mVideoTexture.hide();
        }
    }

    /**
     * Animates in only the button that belongs to the current mode's side.
     */
    public synchronized void animateShow() {
        switch (mMode) {
            case 0:
            case 2:
            case 4:
            case 7:
                mCaptureTexture.animateShow();
                break;
            case 1:
            case 3:
                mVideoTexture.animateShow();
                break;
        }
    }

    public synchronized void animateHide(float velocity) {
        mCaptureTexture.animateHide(velocity);
        mVideoTexture.animateHide(velocity);
    }

    public synchronized void animateHideVideoBtn() {
        mVideoTexture.animateHide(0);
    }

    /**
     * The photo button is hidden in video-service and code-service intents, and the video button
     * is shown only in video-service intent.
     */
    private boolean shouldShowCaptureButton() {
        return !CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                .isVideoServiceMode()
                && !CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                        .isCodeServiceMode();
    }

    private boolean shouldShowVideoButton() {
        return CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode();
    }

    @Override
    public float getAlpha() {
        // The photo button's alpha stands for the whole control.
        return mCaptureTexture.getAlpha();
    }

    private void setButtonResource(ButtonTexture button, int background, int mask,
            int defaultIcon, int pressed) {
        button.setButtonResources(background, mask, defaultIcon, pressed);
    }

    /**
     * True only when the mod camera setting string parses as "true", ignoring case, and the mod
     * file format is JPEG_RAW.
     */
    private boolean isModCameraRaw() {
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        return Boolean.valueOf((String) appSettings.get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue())
                && appSettings.get(AppSettings.SETTING.MOD_FILE_FORMAT).getValue()
                        == ModFileFormatSetting.FileFormat.JPEG_RAW;
    }

    private boolean isBgProc() {
       return "on".equals(CameraApp.getInstance().getSettings().getBackgroundProcessingSetting().getValue());
    }

    /**
     * With background processing and raw both on, the ring starts now; otherwise later shutter
     * notifications may start it.
     */
    public void updateProcessing() {
        if (isBgProc() && isModCameraRaw()) {
            animateProcessing(true);
        } else {
            mShowRaw = true;
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object object) {
        switch (type) {
            case SHUTTER:
                // After updateProcessing has set mShowRaw, each shutter starts the ring while raw
                // is on and background processing is off.
                if (mShowRaw && !isBgProc() && isModCameraRaw()) {
                    animateProcessing(true);
                }
                break;
            case BG_PROC_STATUS:
                // Starts the ring when the status holder reports either use case 4 or 2 as
                // started.
                if (BgProcStatusManager.isUseCaseStarted(
                        4,
                        (BgProcStatusManager.BgProcHolder) object)
                        || BgProcStatusManager.isUseCaseStarted(
                                2,
                                (BgProcStatusManager.BgProcHolder) object)) {
                    animateProcessing(true);
                }
                break;
        }
    }
}
