/*
 * Draws a touch region-of-interest (ROI) box and an exposure slider on the GL preview, turns
 * touches on them into camera events, and keeps their look in step with the camera state machine.
 * Touches enter through onUiEvent, go to RoiTexture first and to ExposureSliderTexture only if the
 * ROI does not take them, and come back through the RoiCallback methods, which send Event actions
 * through the renderer. onCameraStateEntry and onCameraStateExit set the shared flags
 * (mEnableDraw, mActiveAreas, mTtfeEnabled and others) that onPreDraw, updateColor and
 * shouldShowBar read. Continuous-focus lens movement reports come from a CameraService listener
 * and pass through LensFadeRoiBehavior, which shows and fades the ROI on timers. Most shared state
 * is guarded by synchronizing on the component, and loadTexturesDeferred must run before the
 * slider exists.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.SetRoiOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ExposureCompSetting;
import com.motorola.camera.settings.FaceBeautySetting;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.RoiLockSetting;
import com.motorola.camera.settings.TapAnywhereSetting;
import com.motorola.camera.settings.TouchToFocusSetting;
import com.motorola.camera.ui.v3.widgets.gl.textures.ExposureSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.RoiTexture;

import java.util.EnumSet;

/**
 * The ROI component displays an ROI texture when in touch to focus mode and
 * also send out events to other components depending on the touch actions.
 * This includes lock, unlock, disabled and hide states.
 */
public class TouchRoiComponent extends iGlComponent implements
        RoiTexture.RoiCallback, Notifier.Listener, FaceUiComponent.TouchRoiFaceCallback {
    /**
     * Opacity restored on the ROI after a drag, a move or a hide-UI state, so a faded ROI comes
     * back fully visible.
     */
    private static final float FULL_ALPHA = 1.0f;
    private static final String TAG = "TouchRoiComponent";

    /**
     * States that control the UI state.
     */
    protected enum LockState {
        /** Callback from texture to indicate a user touched the screen.**/
        TAP_AND_DRAG,
        /** Callback from texture to indicate a user lock/unlock roi.**/
        LONG_PRESS_LOCK_OR_UNLOCK,
        /** Tap unlock requested**/
        TAP_UNLOCK,
        /** Tap unlock complete, clean up**/
        TAP_UNLOCK_RESET,
        /** Focus key locked**/
        FOCUS_KEY_LOCK,
        /** Focus key unlocked**/
        FOCUS_KEY_UNLOCK,
    }

    /**
     * Screen position of the most recent ACTION_DOWN seen by onUiEvent. The slider's tap and
     * long-press handlers test it against the ROI rect to learn whether the gesture began on the
     * ROI. It stays null until the first down arrives.
     */
    private PointF mOnDownOrigin;

    /** The texture that displays the ROI */
    private RoiTexture mRoiTex;

    /** The texture that displays the exposure slider bar */
    private ExposureSliderTexture mExposureTexture;

    /** For interpolating between states. **/
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /** Set while waiting for focus after an auto focus request. When true
     *  and CAF is supported, the ROI is rendered as lens moving until a
     *  lens movement callback arrives */
    private boolean mWaitingForFocus;
    /** Indicates that lens is currently moving */
    private boolean mActiveFocus;
    /** Indicates that the ROI areas are active. When false, the ROI is
     *  rendered as lens moving. */
    private boolean mActiveAreas;
    /** Indicates if Touch to focus mode is enabled */
    private boolean mTtfeEnabled;
    /** Indicates if we should draw the ROI UI */
    private boolean mEnableDraw;
    /** Indicates if faces are currently being shown.  If they are, we
     *  will disable drawing the ROI. */
    private boolean mFacesDetected;
    /** Indicates that CAF movement callbacks are supported and should be
     *  setup. */
    private boolean mCafSupported;
    /**
     * Set when the first-time show timer fires before any lens callback cleared it, and cleared by
     * every cancel(); in this class it is only written and printed by toString.
     */
    private boolean mCafTimeout;
    /**
     * True from the start of an ROI drag until its end in onDrag; onSingleTap and onLongPress
     * ignore input while it is set.
     */
    private boolean mDragging;
    /**
     * True when the face beauty setting is "manual"; while set, isRoiTexUiEvent lets no touch
     * reach the ROI.
     */
    private boolean mFaceBeautyEnabled;
    /** Cached preview rect the boundary rect was computed from */
    private Rect mCachedPreviewRect;
    /** Cached boundary rect from the cached preview rect */
    private RectWrapper mCachedBoundaryRect;
    /** Set when the focus key is pressed (locked), cleared when the key
     *  is released.*/
    private boolean mFocusKeyLock;

    /**
     * Turns lens movement reports into ROI show and fade animations; the constructor sets it once
     * to a LensFadeRoiBehavior.
     */
    private LensMovementBehavior mLensMovementBehavior;

    /**
     * onLensMovement reports a change in lens motion, cancel drops pending fade timers, and reset
     * goes back to first-time mode and may start the first-time timer.
     */
    private interface LensMovementBehavior {
        public void onLensMovement(boolean isMoving);
        public void cancel();
        public void reset();
    }

    /**
     * Shows the ROI while the lens moves and fades it afterwards; all work runs as messages on its
     * Handler. In first-time mode a start shows at once. Later, a start waits 250 ms and a stop
     * hides after 200 ms, so short jitter never shows. Example: start at t, stop at t+100 ms. The
     * stop's cancel() removes the pending show, and a hide runs at t+300 ms, so the ROI never
     * appears.
     */
    private class LensFadeRoiBehavior implements LensMovementBehavior {
        /**
         * elapsedRealtime of the latest movement start; it is used only to log how long the lens
         * moved.
         */
        long mLensMoveStartTime = 0;

        private static final long FIRST_TIME_SHOW_TIMEOUT_DUR = 2000; //2s
        private static final long SHOW_TIMEOUT_DUR = 200; //200ms
        private static final long DESENSE_TIMEOUT_DUR = 250; //250ms

        /**
         * True from reset() until FIRST_TIME_SHOW_TIMEOUT fires. While it is set, a movement start
         * shows the ROI at once, and a stop calls reset(), which starts the 2 s timer again. The
         * ROI therefore stays up for 2 s after the lens settles.
         */
        boolean mFirstTime = true;

        /**
         * Built without a Looper, so messages run on the looper of the thread that constructs the
         * component. Every sender puts a HandlerMessage ordinal in what.
         */
        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // values()[what] maps the ordinal back, which holds only while every sender uses
                // HandlerMessage.ordinal() as what.
                HandlerMessage message = HandlerMessage.values()[msg.what];
                if (Util.VERBOSE) {
                    Log.v(TAG, "LensMovementBehaviorA.handleMessage " + message);
                }
                switch (message) {
                case LENS_MOVEMENT:
                    // Locks the outer component because these flags are also read and written by
                    // its synchronized render and state methods.
                    synchronized (TouchRoiComponent.this) {
                        mActiveFocus = (Boolean) msg.obj;
                        // The duration is computed only on a stop. Example: start at 5000 ms and
                        // stop at 5300 ms gives 300 ms in the debug log.
                        long currentTime = 0;
                        long movementTime = SystemClock.elapsedRealtime();
                        if(mActiveFocus) {
                            mLensMoveStartTime = movementTime;
                        } else {
                            currentTime = movementTime - mLensMoveStartTime;
                        }
                        if (Util.DEBUG) {
                            Log.d(TAG, "CAF movement: " + mActiveFocus
                                    + (mActiveFocus ? ""
                                            : " time:" + currentTime));
                        }
                        // Any movement report ends the wait set by EXPOSURE_AUTO_FOCUS, so
                        // updateColor now judges the lens-moving look from mActiveFocus alone.
                        mWaitingForFocus = false;
                        updateColor();
                        // Clears pending show, hide and first-time timers so a stale one cannot
                        // fire against the newer movement state.
                        cancel();

                        // Fading applies only to an ROI the user has not placed or locked, and not
                        // while the focus key holds a lock; otherwise the ROI is left as it is.
                        if (!mRoiTex.isRoiActive() && !mRoiTex.isLocked()
                                && !mFocusKeyLock) {
                            if (mActiveFocus) {
                                if (mFirstTime) {
                                    mRoiTex.animateShowFocus(true);
                                } else {
                                    mHandler.sendEmptyMessageDelayed(
                                            HandlerMessage.DESENSE_TIMEOUT
                                              .ordinal(), DESENSE_TIMEOUT_DUR);
                                }
                            } else if (mFirstTime) {
                                // The lens stopped while still in first-time mode: reset() starts
                                // the 2 s timer again so the ROI stays visible that long before
                                // hiding.
                                reset();
                            } else {
                                mHandler.sendEmptyMessageDelayed(
                                        HandlerMessage.SHOW_TIMEOUT.ordinal(),
                                        SHOW_TIMEOUT_DUR);
                            }
                        }
                    }
                    break;
                // The delayed show after a non-first movement start survived 250 ms without a stop
                // cancelling it.
                case DESENSE_TIMEOUT:
                    mRoiTex.animateShowFocus(true);
                    break;
                // Hides both the ROI and the slider once the lens has been still for 200 ms
                // outside first-time mode.
                case SHOW_TIMEOUT:
                    mRoiTex.animateShowFocus(false);
                    mExposureTexture.setVisibility(false);
                    break;
                // No movement report cancelled the 2 s timer, so the ROI is hidden and later
                // movements use the delayed timings.
                case FIRST_TIME_SHOW_TIMEOUT:
                    mCafTimeout = true;
                    mFirstTime = false;
                    mRoiTex.animateShowFocus(false);
                    mExposureTexture.setVisibility(false);
                    break;
                }
                return true;
            }
        });

        @Override
        public void onLensMovement(boolean isMoving) {
            // Called on the CAF listener's thread; the boxed value rides in obj and is handled on
            // the Handler's thread, where LENS_MOVEMENT casts it back.
            mHandler.sendMessage(mHandler.obtainMessage(
                    HandlerMessage.LENS_MOVEMENT.ordinal(), isMoving));
        }

        @Override
        public void cancel() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.cancel");
            }
            // Removes all three timer messages but not LENS_MOVEMENT messages that are still
            // queued.
            mHandler.removeMessages(HandlerMessage.FIRST_TIME_SHOW_TIMEOUT
                    .ordinal());
            mHandler.removeMessages(HandlerMessage.DESENSE_TIMEOUT.ordinal());
            mHandler.removeMessages(HandlerMessage.SHOW_TIMEOUT.ordinal());
            mCafTimeout = false;
        }

        @Override
        public void reset() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.reset");
            }
            // cancel() runs after mFirstTime is set, so any earlier first-time timer is dropped
            // before a new one may start.
            mFirstTime = true;
            cancel();

            // The timer starts only when the ROI is not user-active and tap-anywhere is off. In
            // tap-anywhere mode no first-time hide is scheduled.
            if (!mRoiTex.isRoiActive() && isShutterButtonMode()) {
                //start timer to test for missed caf movement callback
               mHandler.sendEmptyMessageDelayed(
                       HandlerMessage.FIRST_TIME_SHOW_TIMEOUT.ordinal(),
                       FIRST_TIME_SHOW_TIMEOUT_DUR);
            }
        }
    };

    /**
     * Message.what codes for the fade Handler. Both sides use ordinal(), so a what outside this
     * range would make values()[what] throw.
     */
    protected enum HandlerMessage {
        LENS_MOVEMENT,
        FIRST_TIME_SHOW_TIMEOUT,
        SHOW_TIMEOUT,
        DESENSE_TIMEOUT
    };

    /**
     * Forwards only changes in lens motion to the fade behavior. mLastValue starts false, so
     * leading "not moving" reports are dropped.
     */
    private CAFMovementCallbackListener mCAFListener = new CAFMovementCallbackListener() {
        private boolean mLastValue = false;

        @Override
        public void onEventCallback(int cameraId, Boolean value) {
            if (mLastValue != value) {
                mLastValue = value;
                mLensMovementBehavior.onLensMovement(value);
            }
        }
    };

    /**
     * Constructs this component
     * @param textureManager
     * @param renderer
     */
    public TouchRoiComponent(iTextureManager textureManager,
            iRenderer renderer) {
        // Only the ROI texture and the fade behavior exist after construction. The slider is
        // created in loadTexturesDeferred, so code run earlier sees mExposureTexture as null,
        // which resetExposure checks for.
        super(textureManager, renderer);
        mRoiTex = new RoiTexture(mRenderer, this, this);
        mLensMovementBehavior = new LensFadeRoiBehavior();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mRoiTex.loadTexture();
        mRoiTex.setDisplayOrientation(mOrientation);
        mRoiTex.setPreRotation(mOrientation, 0, 0, 1);
        mRoiTex.setRoiActive(false);

        // The slider subclass sends taps and long presses that began on the ROI back to the ROI
        // handlers, so a gesture on the ROI still works where the slider overlaps it.
        mExposureTexture = new ExposureSliderTexture(mRenderer, this,
                mAnimationTracker, mViewSize) {
            @Override
            protected void onSingleTap(PointF location, long onDownTime, long onUpTime) {
                // With tap-anywhere on, or with no down recorded yet, the slider tap does nothing
                // here.
                boolean tapAnywhere = getTapAnywhereSetting().isTapAnywhere();
                if ((mOnDownOrigin != null) && !tapAnywhere) {
                    if (mRoiTex.getRect().contains(mOnDownOrigin)) {
                        TouchRoiComponent.this.onSingleTap(location);
                    } else {
                        // The tap began off the ROI: a SINGLE_TAP_UP is sent at the down position
                        // (not the up position), converted to touch coordinates, with enable true,
                        // a TOUCH trigger and the down time. An active ROI lock is dropped
                        // visually first.
                        boolean roiLock = getRoiLockSetting().getValue();
                        Vector3F pos = new Vector3F(mOnDownOrigin.x,
                                mOnDownOrigin.y, 0);

                        if (roiLock) {
                            mRoiTex.setFocusExposeLocked(false);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("location", GlToolBox.convertToTouchCoords(
                                pos, TouchRoiComponent.this.mViewSize));
                        bundle.putBoolean("enable", true);
                        bundle.putSerializable("capture_trigger",
                                Event.TriggerType.TOUCH);
                        bundle.putLong("on_down", onDownTime);

                        mRenderer.dispatchEvent(
                                new Event(Event.ACTION.SINGLE_TAP_UP, bundle));
                    }
                }
            }
            @Override
            protected void onLongPress(boolean isLock, PointF location, long onDownTime, long onUpTime) {
                // A long press is passed to the ROI only if it began inside the ROI rect;
                // otherwise it is ignored.
                if (mRoiTex.getRect().contains(mOnDownOrigin)) {
                    TouchRoiComponent.this.onLongPress(isLock, location);
                }
            }
        };
        // The slider starts hidden; state entries decide later through shouldShowBar whether it
        // shows.
        mExposureTexture.setDisplayOrientation(mOrientation);
        mExposureTexture.loadTexture();
        mExposureTexture.setVisibility(false);
        mExposureTexture.setPreRotation(mOrientation, 0, 0, 1);

        mCafSupported = isCafSupported();
        updateTteEnabledStatus();
        mActiveAreas = false;
        mWaitingForFocus = false;
        mCafTimeout = false;

        // Registered here and removed in unloadTextures, so face-move and focus updates arrive
        // only while textures are loaded.
        Notifier.getInstance().addListener(Notifier.TYPE.FACE_MOVE, this);
        Notifier.getInstance().addListener(Notifier.TYPE.FOCUS, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Listeners are removed before the init check, so they are dropped even when the textures
        // never reached INITIALIZED.
        Notifier.getInstance().removeListener(Notifier.TYPE.FACE_MOVE, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.FOCUS, this);

        if (TextureInitState.INITIALIZED != mTexInitState) {
            return;
        }
        mRoiTex.unloadTexture();
        mExposureTexture.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewMatrix,
            float[] uiViewMatrix, float[] projectionMatrix) {
        // The animation tracker shared with the slider is advanced first each frame, before either
        // texture's pre-draw. The return value lets drawing go ahead only when drawing is enabled
        // and no faces are shown.
        mAnimationTracker.animationUpdate(viewMatrix);
        mExposureTexture.onPreDraw(viewMatrix, projectionMatrix);
        mRoiTex.onPreDraw(viewMatrix, projectionMatrix);
        return mEnableDraw && !mFacesDetected;
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
      // Only the ROI texture takes the new preview size; the slider does not.
      mRoiTex.updateScreenSize(size);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] uiViewMatrix,
            float[] projectionMatrix) {
        // The slider is drawn first and the ROI second within each frame.
        mExposureTexture.draw(viewMatrix, projectionMatrix);
        mRoiTex.draw(viewMatrix, projectionMatrix);
    }

    @Override
    public synchronized void onRotate(int orientation) {
        // The superclass takes the new orientation; the textures are rotated only after they are
        // initialized.
        super.onRotate(orientation);
        if (TextureInitState.INITIALIZED != mTexInitState) {
            return;
        }
        mRoiTex.setDisplayOrientation(orientation);
        mRoiTex.applyRotationAnimation();
        mExposureTexture.setDisplayOrientation(orientation);
        mExposureTexture.applyRotation();
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case INIT_END:
            // The default rect is set first. First-time fade tracking starts only when the focus
            // mode is not already continuous-picture.
            setDefaultTouchRect();
            if (!"continuous-picture".equals(
                    CameraApp.getInstance().getSettings().getFocusModeSetting().getValue())){
                mLensMovementBehavior.reset();
            }
            break;
        case MODE_SETUP:
            // Leaving a mode drops the lock setting, clears touch-derived metering and focus
            // areas, and returns the ROI to its default inactive state.
            synchronized (this) {
                resetRoiLockSetting();
                clearRoiSettings();
                resetRoiIndicator();
            }
            break;
        case INIT_START_PREVIEW:
        case SWITCH_START_PREVIEW:
        case VID_PRE_START_PREVIEW:
        case VID_POST_START_PREVIEW:
            resetRoiIndicator();
            break;
        case MODE_HIDE_UI:
        case DTFE_DISABLE_ROI_START_FACE_DETECT:
            // The ROI comes back fully opaque. Fade tracking restarts unless the user has locked
            // the ROI.
            mRoiTex.setAlpha(FULL_ALPHA);
            mExposureTexture.setVisibility(shouldShowBar());
            if(!mRoiTex.isLocked()) {
                mLensMovementBehavior.reset();
            }
            break;
        case IDLE:
        case VID_IDLE:
        case VID_CAPTURING:
        case VID_PAUSED:
            {
                // Manual focus hides the ROI even with touch-to-focus on, while mEnableDraw still
                // follows mTtfeEnabled, so the slider can still show.
                boolean manualFocus = CameraApp.getInstance().getSettings()
                        .getFocusModeSetting().isManualFocusMode();
                synchronized (this) {
                    mEnableDraw = mTtfeEnabled;
                    mRoiTex.setVisibility(mTtfeEnabled && !manualFocus);
                    mExposureTexture.setVisibility(shouldShowBar());
                    // In idle states the lens is taken as in focus and the areas as active. The
                    // lens-moving look then comes only from the CAF flags, and the slider shows
                    // the stored exposure value.
                    mRoiTex.setLensInFocus(true);
                    mActiveAreas = true;
                    updateColor();
                    updateExposureFromSetting();
                }
            }
            break;
        case VID_PRECAPTURE_SETUP:
        case VID_POSTCAPTURE_CLEANUP:
            synchronized (this) {
                // Around video capture, areas and the lock are cleared, drawing is turned off, the
                // CAF listener is re-checked and exposure compensation goes back to 0.
                clearRoiSettings();
                resetRoiLockSetting();
                mEnableDraw = false;
                setupCafListener();
                resetExposure();
            }
            break;
        case SS_POSTCAPTURE_CLEANUP:
        case MS_POSTCAPTURE_CLEANUP:
            setupCafListener();
            break;
        case MS_CHECK_PRECONDITIONS:
            // The ROI cannot be dragged in this state; the face-detect start states below make it
            // draggable again.
            mRoiTex.setDraggable(false);
            break;
        case MS_START_FACE_DETECT:
        case SS_START_FACE_DETECT:
            // A stored touch rect is kept; the default rect is used only when none exists and
            // touch-to-focus is on.
            if(!mRoiTex.isLocked()) {
                mLensMovementBehavior.reset();
            }
            if (getMeteringAreasSetting().getTouchRect() == null && mTtfeEnabled) {
                setDefaultTouchRect();
            }
            mRoiTex.setDraggable(true);
            break;
        case CLOSE:
        case ERROR:
            synchronized(this) {
                mRoiTex.cancelTouch();
                clearRoiSettings();
            }
            break;
        case ZOOM_END:
        case VID_ZOOM_END:
            synchronized (this) {
                mActiveAreas = true;
                updateColor();
            }
            break;
        case EXPOSURE_START:
            synchronized (this) {
                // Continuous rendering runs while the exposure interaction lasts, and EXPOSURE_END
                // goes back to render-when-dirty. Clearing mActiveAreas gives the lens-moving look
                // until then.
                mRenderer.requestRenderContinuesly(this);
                mEnableDraw = mTtfeEnabled;
                mActiveAreas = false;
                mLensMovementBehavior.cancel();
                updateColor();
                mRoiTex.setVisibility(mTtfeEnabled);
                mExposureTexture.setVisibility(shouldShowBar());
                resetExposure();
            }
            break;
        case EXPOSURE_END:
            synchronized (this) {
                mRenderer.requestRenderWhenDirty(this);
                mActiveAreas = true;
                updateColor();
            }
            break;
        case VID_PAUSE_CAPTURE:
        case VID_PAUSED_SETUP:
        case VID_PAUSED_CLEANUP:
        case VID_RESUME_CAPTURE:
            synchronized (this) {
                mEnableDraw = mTtfeEnabled;
                mRoiTex.setVisibility(mTtfeEnabled);
                mExposureTexture.setVisibility(shouldShowBar());
                if(mCafSupported) {
                    mLensMovementBehavior.cancel();
                }
            }
            break;
        case VID_POST_STOP_PREVIEW:
        case SWITCH_CAMERA_CLOSE:
            synchronized (this) {
                resetRoiLockSetting();
                clearRoiSettings();
                resetRoiIndicator();
            }
            break;
        case FIRST_USE_ANYWHERE_HELP:
            // Drawing is off while the tap-anywhere help shows; a later state entry turns it back
            // on.
            mEnableDraw = false;
            break;
        case DTFE_ENABLE_ROI_STOP_FACE_DETECT:
        case DTFE_DISABLE_ROI_CLEAR_AREAS:
        case EXPOSURE_COMP_AUTO_FOCUS:
            synchronized (this) {
                mEnableDraw = mTtfeEnabled;
                mRoiTex.setVisibility(mTtfeEnabled);
                mExposureTexture.setVisibility(shouldShowBar());
                if(mCafSupported) {
                    mLensMovementBehavior.cancel();
                }
            }
            break;
        case DTFE_LOCK_ROI:
            mEnableDraw = mTtfeEnabled;
            mLensMovementBehavior.cancel();
            mRoiTex.setVisibility(mTtfeEnabled);
            mExposureTexture.setVisibility(shouldShowBar());
            break;
        case SINGLE_TAP_FOCUS_START:
        case DTFE_ENABLE_ROI_ASSIGN_AREAS:
            // Pending fade timers are dropped before the ROI moves to the tapped point, so an old
            // hide cannot fade the new ROI.
            mLensMovementBehavior.cancel();
            handleRoiUpdate(state);
            break;
        case SETTINGS_UPDATE_SET_ROI:
            // When the settings update does not allow an ROI, the indicator goes back to its
            // default.
            if (!SetRoiOnEntry.isRoiAllowed()) {
                resetRoiIndicator();
            }
            break;
        case SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS:
            synchronized (this) {
                resetRoiLockSetting();
                clearRoiSettings();
                resetRoiIndicator();
            }
            break;
        case VID_PRE_UNLOCK_ROI:
        case VID_POST_UNLOCK_ROI:
            synchronized (this) {
                mRoiTex.setFocusExposeLocked(false);
            }
            break;
        case DTFE_UNLOCK_ROI:
            if(!mRoiTex.isRoiActive()) {
                mLensMovementBehavior.reset();
            }
            break;
        case EXPOSURE_AUTO_FOCUS:
            // The ROI shows as moving until a lens report arrives, but only when CAF is supported.
            // If "auto" focus is supported, only an active lock changes the UI, by unlocking.
            // Otherwise the ROI is marked active and unlocked.
            mWaitingForFocus = mCafSupported;
            updateColor();
            if (CameraApp.getInstance().getSettings().getFocusModeSetting()
                    .getSupportedValues().contains("auto")) {
                if (getRoiLockSetting().getValue()) {
                    updateUIState(LockState.TAP_UNLOCK);
                }
            } else {
                updateUIState(LockState.TAP_AND_DRAG);
            }
            break;
        case SPECIAL_UPDATE_PARAMETERS:
            Bundle data = (Bundle)States.SPECIAL_UPDATE_PARAMETERS.getStateData();
            // Only a face beauty change resets the ROI; other special parameter updates leave it
            // alone.
            if (data != null && AppSettings.SETTING.FACE_BEAUTY == data.getSerializable("setting")) {
                synchronized (this) {
                    resetRoiLockSetting();
                    clearRoiSettings();
                    resetRoiIndicator();
                }
            }
            break;
        case SS_AUTO_FOCUS_LOCK:
            updateUIState(LockState.FOCUS_KEY_LOCK);
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // cases are States ordinals
        switch (state.ordinal()) {
        case 157:
            checkRoiPosition();
            break;
        case 18:
        case 73:
        case 80:
        case 89:
            synchronized (this) {
                mEnableDraw = false;
                mExposureTexture.setVisibility(false);
                mRoiTex.setVisibility(false);
            }
            break;
        case 184:
            synchronized (this) {
                mWaitingForFocus = false;
                mActiveFocus = false;
                updateUIState(LockState.LONG_PRESS_LOCK_OR_UNLOCK);
            }
            break;
        case 26:
        case 85:
            synchronized (this) {
                if (mRoiTex.isRoiActive()) {
                    dispatchReset();
                }
            }
            break;
        case 155:
        case 156:
        case 161:
            updateTteEnabledStatus();
            break;
        case 164:
            synchronized (this) {
                updateExposureFromSetting();
            }
            break;
        case 36:
            updateUIState(LockState.FOCUS_KEY_UNLOCK);
            break;
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mOnDownOrigin = new PointF(event.getX(), event.getY());
        }
        return isRoiTexUiEvent(event) || mExposureTexture.onUiEvent(event);
    }

    /**
     * mRoiTex.onUiEvent runs only when touch-to-focus is on and face beauty is not manual, even
     * while the ROI is not drawn, so the texture keeps tracking gestures. The event counts as
     * taken when the ROI is drawable with no faces, or the gesture is a long press.
     */
    private boolean isRoiTexUiEvent(MotionEvent event) {
        return (mTtfeEnabled && !mFaceBeautyEnabled &&
                mRoiTex.onUiEvent(event) &&
                    ((mEnableDraw && !mFacesDetected) ||
                            mRoiTex.isLongPress()));
    }

    @Override
    public void onDrag(boolean isDrag, Vector3F postPos) {
        if(!isTexInitialized()) {
            return;
        }
        // Set before anything else so taps and long presses arriving during the drag are ignored.
        mDragging = isDrag;
        RectWrapper rect = mRoiTex.getRect();
        Bundle bundle = new Bundle();

        bundle.putFloat("x", rect.centerX() + mViewSize.width / 2f);
        bundle.putFloat("y", -(rect.centerY() - mViewSize.height / 2f));
        bundle.putBoolean("enable", isDrag);

        if (Util.VERBOSE) Log.v(TAG, "onDrag bundle: " + bundle);

        mRenderer.dispatchEvent(new Event(
                (isDrag ? Event.ACTION.EXPOSURE_ROI : Event.ACTION.EXPOSURE_EXIT), bundle));
        // Moving the ROI drops any visual lock. The collision check then runs against the new
        // position before opacity and slider visibility are restored.
        mRoiTex.setFocusExposeLocked(false);
        checkCollision();
        mRoiTex.setAlpha(FULL_ALPHA);
        mExposureTexture.setVisibility(shouldShowBar());
    }

    @Override
    public void onRoiUpdate(Vector3F newCenter) {
        if (Util.DEBUG) {
            Log.d(TAG, "onRoiUpdate pos:" + newCenter);
        }
        // The ROI was moved, so it is checked against the shutter and other controls before being
        // shown fully opaque.
        checkCollision();
        mRoiTex.setAlpha(FULL_ALPHA);
        mExposureTexture.setVisibility(shouldShowBar());
    }

    @Override
    public void onDown() {
        mRoiTex.cancelShowFocus();
        mExposureTexture.setVisibility(shouldShowBar());
        mLensMovementBehavior.cancel();
    }

    @Override
    public void onSingleTap(PointF location) {
        if (!isTexInitialized() || mDragging) {
            return;
        }
        if (Util.DEBUG) Log.d(TAG, "onSingleTap location:" + location);
        boolean roiLock = getRoiLockSetting().getValue();
        boolean enable = mRoiTex.isRoiActive();

        Vector3F pos = enable ? new Vector3F(location.x, location.y, 0)
                : mRoiTex.getPostTranslation();

        if(roiLock) {
            mRoiTex.setFocusExposeLocked(false);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("location", GlToolBox.convertToTouchCoords(
                pos, mViewSize));
        bundle.putBoolean("lock_focus_state", roiLock);
        bundle.putBoolean("enable", !enable);
        bundle.putSerializable("capture_trigger", Event.TriggerType.TOUCH);
        bundle.putString("checkin_capture_trigger","TOUCH");

        // The timer setting is in seconds and is sent in milliseconds, e.g. 3 becomes 3000; with 0
        // no timer key is added.
        int delay = CameraApp.getInstance().getSettings().getTimerSetting().getValue();
        if (delay != 0) {
            // bundle the timer value if one exists.
            // convert seconds to milliseconds
            bundle.putInt("timer", delay*1000);
        }

        // Same test as enable above. The active path resets the indicator locally before sending
        // the disable event.
        if (mRoiTex.isRoiActive()) {
            checkCollision();
            mRoiTex.applyScaleAnimation();
            resetRoiIndicator();
            mRenderer.dispatchEvent(new Event(roiLock ?
                    Event.ACTION.DTFE_UNLOCK
                  : Event.ACTION.DTFE_DISABLE, bundle));
        } else {
            mRenderer.dispatchEvent(new Event(
                    roiLock ? Event.ACTION.DTFE_UNLOCK : Event.ACTION.DTFE_ENABLE,
                    bundle));
        }
    }

    @Override
    public void onLongPress(boolean enable, PointF location) {
        if (!isTexInitialized() || mDragging || !enable) {
            return;
        }
        if (Util.DEBUG) Log.d(TAG, "onLongPress location:" + location);
        boolean roiLock = getRoiLockSetting().getValue();
        mRoiTex.setFocusExposeLocked(!roiLock);
        mRenderer.playHaptic(0);
        mRenderer.dispatchEvent(new Event(roiLock ? Event.ACTION.DTFE_UNLOCK
                : Event.ACTION.DTFE_LOCK));
    }

    @Override
    public RectWrapper getTouchBoundaryRect() {
        CameraApp app = CameraApp.getInstance();
        Rect preview = new Rect(app.getPreviewRect());
        Rect touchKeepOut = CameraApp.getInstance().getTouchKeepOut();

        preview.bottom = touchKeepOut.height() > 0
                && touchKeepOut.top < preview.bottom ? touchKeepOut.top
                : preview.bottom;
        if (mCachedPreviewRect != null && mCachedPreviewRect.equals(preview)) {
            return mCachedBoundaryRect;
        }

        PointF origin = new PointF(mViewSize.width, mViewSize.height);
        RectWrapper boundaryRect = new RectWrapper(preview.left - origin.x / 2,
                origin.y / 2 - preview.top, preview.right - origin.x / 2,
                origin.y / 2 - preview.bottom);
        // With no keep-out and an HD widescreen preview, the bottom edge moves by the renderer's
        // orientation-based offset.
        if (touchKeepOut.height() == 0
                && PreviewSize.isAspectRatio(
                        new PreviewSize(preview.width(), preview.height()),
                        PreviewSize.AspectRatio.HD_WIDESCREEN)) {
            boundaryRect.mRectF.bottom += mRenderer
                    .getTsbOffsetBasedOnOrientation().y;
        }

        if (Util.DEBUG)
            Log.d(TAG, "preview rect: " + preview + " boundary rect:"
                    + boundaryRect);
        mCachedPreviewRect = preview;
        mCachedBoundaryRect = boundaryRect;
        return boundaryRect;
    }

    /**
     * In y-up coordinates a smaller bottom means lower on screen, so an active ROI reaching below
     * the boundary is reset.
     */
    private void checkRoiPosition() {
        // check to see if a touch happened that moved the roi below our
        // new boundary
        if (!mRoiTex.isRoiActive()) {
            return;
        }
        RectWrapper roiRect = mRoiTex.getRoiRect();
        RectWrapper bounardyRect = getTouchBoundaryRect();
        if (Util.DEBUG) {
            Log.d(TAG, "checkRoiPosition roiRect:" + roiRect
                    + " bounardyRect:" + bounardyRect);
        }
        if (roiRect.mRectF.bottom < bounardyRect.mRectF.bottom) {
            dispatchReset();
        }
    }

    /**
     * The default rect comes from the metering areas setting, given the renderer's y offset for
     * non-widescreen layouts.
     */
    private void setDefaultTouchRect() {
        mRoiTex.setRoiRect(getMeteringAreasSetting()
                .getDefaultTouchRect(mRenderer.getYOffsetIfNotWideScreen()));
    }

    /**
     * Touch-to-focus counts as enabled only with the setting on, at least two allowed values, no
     * panorama mode and no code-service capture intent. The CAF listener and slider visibility are
     * then brought in line with the new flag.
     */
    private void updateTteEnabledStatus() {
        TouchToFocusSetting setting = getTouchToFocusSetting();
        mTtfeEnabled = setting.getValue()
                && setting.getAllowedSupportedValues().size() >= 2
                && !getModeSetting().isPanoramaMode()
                && !CameraApp.getInstance().getSettings()
                        .getCaptureIntentSetting().isCodeServiceMode();
        mFaceBeautyEnabled = "manual".equals(getFaceBeautySetting().getValue());
        setupCafListener();
        mExposureTexture.setVisibility(shouldShowBar());
        if (Util.DEBUG) {
            Log.d(TAG, "updateTteEnabledStatus: " + this);
        }
    }

    /**
     * The ROI shows as lens moving when areas are inactive, or when CAF is supported and the lens
     * moves or focus is awaited. Example: after EXPOSURE_AUTO_FOCUS with CAF, mWaitingForFocus
     * keeps that look until the first movement report.
     */
    private synchronized void updateColor() {
        if (!mTtfeEnabled || !isTexInitialized()) {
            return;
        }
        if (Util.DEBUG)
            Log.d(TAG, "updateColor:" + this);
        mRoiTex.setLensMoving(!mActiveAreas
                || (mCafSupported && (mActiveFocus || mWaitingForFocus)));
    }

    /**
     * The listener is attached only when touch-to-focus and CAF are both on, and detached
     * otherwise, so toggling either re-checks it.
     */
    private synchronized void setupCafListener() {
        if (mTtfeEnabled && mCafSupported) {
            CameraService.addAutoFocusMoveListener(mCAFListener);
        } else {
            CameraService.removeAutoFocusMoveListener(mCAFListener);
        }
    }

    /**
     * Passing null clears the touch-derived metering and focus areas.
     */
    private void clearRoiSettings() {
        getMeteringAreasSetting().setAreaFromTouch(null);
        getFocusAreasSetting().setAreaFromTouch(null);
    }

    /**
     * Returns the ROI to inactive, unlocked, draggable and opaque, hides the slider, and zeroes
     * exposure. updateColor runs before updateTteEnabledStatus, so it uses the earlier
     * mTtfeEnabled. The default rect is set only when touch-to-focus is on after the re-read.
     */
    private synchronized void resetRoiIndicator() {
        if (!isTexInitialized()) {
            return;
        }
        mActiveAreas = false;
        mCafSupported = isCafSupported();
        mRoiTex.setRoiActive(false);
        mRoiTex.setFocusExposeLocked(false);
        mRoiTex.setDraggable(true);
        mRoiTex.setAlpha(FULL_ALPHA);
        mExposureTexture.setVisibility(false);
        mExposureTexture.setDraggable(true);
        updateColor();
        updateTteEnabledStatus();
        resetExposure();
        mLensMovementBehavior.reset();
        if (mTtfeEnabled) {
            setDefaultTouchRect();
        }
    }

    /**
     * The slider exists only after loadTexturesDeferred, so it is null-checked. The exposure
     * compensation setting is zeroed in every case.
     */
    private synchronized void resetExposure() {
        if (mExposureTexture != null) {
            mExposureTexture.resetExposure();
        }
        getExposureCompSetting().setValue(0);
    }

    /**
     * Does nothing for an inactive ROI. The lock is read into a final for the Runnable. The
     * indicator resets at once, while the disable or unlock event, with location (0,0), is posted
     * to run after this call returns.
     */
    private void dispatchReset() {
        if (!mRoiTex.isRoiActive()) {
            return;
        }
        final boolean lock = getRoiLockSetting().getValue();
        if (lock) {
            mRoiTex.setFocusExposeLocked(false);
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable("location", new PointF());
        bundle.putBoolean("lock_focus_state", lock);
        bundle.putBoolean("enable", false);

        checkCollision();
        mRoiTex.applyScaleAnimation();
        resetRoiIndicator();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(new Event(lock ?
                        Event.ACTION.DTFE_UNLOCK
                      : Event.ACTION.DTFE_DISABLE, bundle));
            }
        });
    }

    /**
     * The shutter button is always checked. The pro side bar is checked when that feature exists.
     * Setting controls are skipped only on a large screen whose preview aspect ratio is below the
     * equirectangular preview's.
     */
    private void checkCollision() {
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        PreviewSize previewSize = new PreviewSize(previewRect.width(), previewRect.height());

        EnumSet<TextureManager.DrawOrder> drawGroup =
            EnumSet.of(TextureManager.DrawOrder.SHUTTER_BUTTON);
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.PRO_MODE)) {
            drawGroup.add(TextureManager.DrawOrder.PRO_SIDE_BAR);
        }
        if (!(previewSize.getAspectRatio() < PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE
                .getAspectRatio()) || !CameraApp.getInstance().isLargeScreen()) {
            drawGroup.add(TextureManager.DrawOrder.SETTING_CONTROLS);
        }
        checkCollision(drawGroup, mRoiTex.getRect());
    }

    /**
     * These getters read from the app settings on each call, so they always reflect current
     * values.
     */
    private TouchToFocusSetting getTouchToFocusSetting() {
        return CameraApp.getInstance().getSettings().getTouchToFocusSetting();
    }

    private MeteringAreasSetting getMeteringAreasSetting() {
        return CameraApp.getInstance().getSettings().getMeteringAreasSetting();
    }

    private FocusAreasSetting getFocusAreasSetting() {
        return CameraApp.getInstance().getSettings().getFocusAreasSetting();
    }

    private ExposureCompSetting getExposureCompSetting() {
        return CameraApp.getInstance().getSettings().getExposureCompSetting();
    }

    private RoiLockSetting getRoiLockSetting() {
        return CameraApp.getInstance().getSettings().getRoiLockSetting();
    }

    private TapAnywhereSetting getTapAnywhereSetting() {
        return CameraApp.getInstance().getSettings().getTapAnywhereSetting();
    }

    private ModeSetting getModeSetting() {
        return CameraApp.getInstance().getSettings().getModeSetting();
    }

    private FaceBeautySetting getFaceBeautySetting() {
        return CameraApp.getInstance().getSettings().getFaceBeautySetting();
    }

    /**
     * CAF support means the focus mode setting lists "continuous-picture" among its supported
     * values.
     */
    private boolean isCafSupported() {
        return CameraApp.getInstance().getSettings().getFocusModeSetting()
                .getSupportedValues().contains("continuous-picture");
    }

    /**
     * Shutter button mode is simply tap-anywhere off.
     */
    private boolean isShutterButtonMode() {
        return !getTapAnywhereSetting().isTapAnywhere();
    }

    /**
     * The visual lock is cleared on the texture, and the setting is reset only when it exists.
     */
    private void resetRoiLockSetting() {
        mRoiTex.setFocusExposeLocked(false);
        RoiLockSetting setting = getRoiLockSetting();
        if(setting != null) {
            setting.setValue(false);
        }
    }

    @Override
    public String toString() {
        return "TouchRoiComponent{" +
                "mWaitingForFocus=" + mWaitingForFocus +
                ", mActiveFocus=" + mActiveFocus +
                ", mActiveAreas=" + mActiveAreas +
                ", mTtfeEnabled=" + mTtfeEnabled +
                ", mEnableDraw=" + mEnableDraw +
                ", mFacesDetected=" + mFacesDetected +
                ", mCafSupported=" + mCafSupported +
                ", mCafTimeout=" + mCafTimeout +
                '}';
    }

    /**
     * TAP_UNLOCK is chosen when the lock is on and the ROI is already active, and TAP_AND_DRAG
     * otherwise, so stateToSet is never null. A true lock_focus_state adds a full reset.
     * handleRoiUpdate has already checked the bundle for null.
     */
    private void checkStateForTapFocus(States state) {
        Bundle bundle = (Bundle) state.getStateData();
        boolean roiLock = getRoiLockSetting().getValue();
        LockState stateToSet = roiLock ? mRoiTex.isRoiActive() ?
                LockState.TAP_UNLOCK : LockState.TAP_AND_DRAG : null;
        if(stateToSet == null) {
            stateToSet = LockState.TAP_AND_DRAG;
        }
        mEnableDraw = mTtfeEnabled;
        updateUIState(stateToSet);
        if (bundle.getBoolean("lock_focus_state", false)) {
            updateUIState(LockState.TAP_UNLOCK_RESET);
        }
        mRoiTex.setVisibility(mTtfeEnabled);
    }

    /**
     * Does nothing before init. Every case ends by calling cancelShowFocus on the ROI.
     */
    private void updateUIState(LockState state) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateUIState:" + state);
        }
        if (!isTexInitialized()) {
            return;
        }
        switch (state) {
        case TAP_AND_DRAG:
            mRoiTex.setFocusExposeLocked(false);
            mRoiTex.setRoiActive(true);
            mExposureTexture.setVisibility(shouldShowBar());
            break;
        case TAP_UNLOCK:
            mRoiTex.setFocusExposeLocked(false);
            updateColor();
            break;
        case TAP_UNLOCK_RESET:
            resetRoiIndicator();
            clearRoiSettings();
            break;
        case LONG_PRESS_LOCK_OR_UNLOCK:
            mRoiTex.setFocusExposeLocked(getRoiLockSetting().getValue());
            break;
        case FOCUS_KEY_LOCK:
            // mFocusKeyLock makes LENS_MOVEMENT skip its fade logic, so the locked ROI stays
            // shown.
            mFocusKeyLock = true;
            mEnableDraw = mTtfeEnabled;
            mLensMovementBehavior.cancel();
            mRoiTex.setFocusExposeLocked(true);
            mRoiTex.setVisibility(true);
            mExposureTexture.setVisibility(shouldShowBar());
            mRoiTex.animateShowFocus(true);
            break;
        case FOCUS_KEY_UNLOCK:
            // On key release, fade tracking restarts and the lock look goes back to the setting's
            // value.
            mFocusKeyLock = false;
            mEnableDraw = false;
            mLensMovementBehavior.reset();
            mRoiTex.setFocusExposeLocked(getRoiLockSetting().getValue());
            mExposureTexture.setVisibility(shouldShowBar());
            break;
        }
        mRoiTex.cancelShowFocus();
    }

    /**
     * Returns quietly without a bundle or location. Otherwise it zeroes exposure, converts the
     * touch point to GL world coordinates, moves the ROI there, then sets lock and visibility
     * through checkStateForTapFocus.
     */
    private void handleRoiUpdate(States state) {
        if (Util.DEBUG) {
            Log.d(TAG, "handleRoiUpdate:" + state.getStateData());
        }
        Bundle bundle = (Bundle) state.getStateData();
        if (bundle == null) {
            return;
        }
        PointF location = bundle.getParcelable("location");
        if (location == null) {
            return;
        }

        resetExposure();

        PointF glCoords = GlToolBox.convertToWorldCoords(new Vector3F(
                location.x, location.y, 0), mViewSize);
        this.mRoiTex.tapFocusInPreviewArea(glCoords);

        checkStateForTapFocus(state);
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object value) {
        if (Notifier.TYPE.FACE_MOVE == type) {
            Bundle bundle = (Bundle) value;
            float x = bundle.getFloat("x");
            float y = bundle.getFloat("y");

            // convert coordinate to GL coordinate space
            PointF location = GlToolBox
                    .convertToWorldCoords(new Vector3F(x, y, 0), mViewSize);
            mRoiTex.tapFocusInPreviewArea(location);

            long eventTime = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(eventTime, eventTime,
                    MotionEvent.ACTION_DOWN, location.x, location.y, 0);
            MotionEvent move = MotionEvent.obtain(eventTime, eventTime,
                    MotionEvent.ACTION_MOVE, location.x, location.y, 0);

            mRoiTex.onUiEvent(down);
            mRoiTex.onUiEvent(move);
            down.recycle();
            move.recycle();
        } else if (Notifier.TYPE.FOCUS == type) {
            if(mWaitingForFocus || mActiveFocus) {
                mRoiTex.setLensInFocus((Boolean)value);
            } else {
                mRoiTex.setLensInFocus(true);
            }
        }
    }

    @Override
    public synchronized void facesDetected(boolean detected) {
        mFacesDetected = detected;
    }

    private void updateExposureFromSetting() {
        ExposureCompSetting exposureCompSetting = getExposureCompSetting();
        // Shows the stored exposure compensation value on the slider.
        mExposureTexture.setExposure(exposureCompSetting.getValue());
    }

    /**
     * The slider shows only with touch-to-focus on, drawing enabled, no faces and an active ROI.
     */
    private boolean shouldShowBar() {
        return mTtfeEnabled && !mFacesDetected && mEnableDraw
                && mRoiTex.isRoiActive();
    }
}
