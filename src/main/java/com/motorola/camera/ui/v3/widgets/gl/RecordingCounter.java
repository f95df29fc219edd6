/*
 * Shows the elapsed video recording time, placed above the shutter in portrait or along a side
 * edge in landscape, plus a paused hint. Camera state entries and Notifier updates carrying a
 * RecordingTime drive it. A handler runnable recomputes elapsed time from the start time minus the
 * paused duration, then reschedules itself just past the next whole second. In 360 mode the
 * runnable also counts ticks and dims the screen. Pause, stop, close, error or any touch restores
 * the stored brightness. The Notifier listener is registered on INIT_OPEN_CAMERA and removed on
 * CLOSE or ERROR.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Recording Counter element
 */
public class RecordingCounter extends iGlComponent implements Notifier.Listener {

    private static final String TAG = RecordingCounter.class.getSimpleName();

    private static final float TEXT_SIZE = 34.0f;
    private static final float PAUSE_SIZE = 14.0f;
    private static final float SHUTTER_BUTTON_OFFSET = 24.0f;
    private static final float COUNTER_OFFSET = 8.0f;
    private static final float LANDSCAPE_BOTTOM_PADDING = 28.0f;
    /**
     * An ARGB value with a partly opaque black alpha byte, used for the counter's text shadow.
     */
    private static final int TEXT_SHADOW_COLOR = 0xaf000000;
    private static final int SHADOW_COLOR =
            CameraApp.getInstance().getColor(R.color.primary_shadow);
    /**
     * Counted in runnable ticks, which run about once a second, so dimming starts after roughly
     * 120 seconds of recording.
     */
    private static final int DIM_TIMEOUT = 120;
    private static final long FADE_DURATION = 300;

    /**
     * Saved just before the screen is set to zero, and written back by restoreBrightness.
     */
    private float mStoredBrightness;
    private float mDensity;
    private RecordingTime mRecordingTime;
    private TextTexture mCounter;
    private TextTexture mPauseTex;
    private boolean mDimmed;
    /**
     * Decremented once per tick. It is reset on start, after dimming and after each restore.
     */
    private int mCountdownToDim;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private StringBuilder mCounterString = new StringBuilder();

    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            // Worked example: start 10000, now 75500 and paused 5000 give deltaMs 60500. Integer
            // division by 1000 gives 60 seconds, shown as 01:00.
            long deltaMs = SystemClock.elapsedRealtime() -
                    mRecordingTime.getStartTime() -
                    mRecordingTime.getPauseDuration();

            if (mCounter != null) {
                // The shared builder is reused by formatElapsedTime, so no new string buffer is
                // allocated each second.
                mCounter.setText(DateUtils.formatElapsedTime(mCounterString, deltaMs / 1000));
            }

            if (ModSettings.is360()) {
                // Dims only when the countdown has run out and the screen is not already dim.
                // Every other tick just decrements, including ticks while the screen is already
                // dim.
                if (!mDimmed && mCountdownToDim <= 0) {
                    mStoredBrightness = mRenderer.getScreenBrightness();
                    if (Util.DEBUG) {
                        Log.d(TAG, "Setting screen brightness from " + mStoredBrightness + " to zero");
                    }
                    mRenderer.setScreenBrightness(0);
                    mDimmed = true;
                    mCountdownToDim = DIM_TIMEOUT;
                } else {
                    mCountdownToDim = mCountdownToDim - 1;
                }
            }

            // With deltaMs 60500 the delay is 1000 − 500 + 10 = 510 ms. The next tick then lands
            // at 61010 ms of elapsed time, just after the second changes.
            mHandler.postDelayed(this, 1000 - deltaMs % 1000 + 10); // Pad by 10ms
        }
    };

    /**
     * Constructor
     * @param textureManager The texture manager
     * @param apiWrapper The iRenderer
     */
    protected RecordingCounter(iTextureManager textureManager, iRenderer apiWrapper) {
        super(textureManager, apiWrapper);

        // Starts with a single space. The real text is set by resetCounter during texture load.
        mCounter = new TextTexture(mRenderer, " ",
                TEXT_SIZE, -1, 0);
        mPauseTex = new TextTexture(mRenderer,
                CameraApp.getInstance().getResources().getString(R.string.video_paused_hint),
                PAUSE_SIZE, -1, 0);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        // Density is cached here for the position math in getCounterPosition and
        // getPauseTexPosition.
        mDensity = mRenderer.getSurfaceDensity();
        mCounter.loadTexture();
        mCounter.setVisibility(false);
        mCounter.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounter.setShadowLayer(2f, 2f, 2f, TEXT_SHADOW_COLOR);
        mCounter.setDisplayOrientation(mOrientation);
        mCounter.setPreRotation(mOrientation, 0, 0, 1);

        mPauseTex.loadTexture();
        mPauseTex.setVisibility(false);
        mPauseTex.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mPauseTex.setShadowLayer(2f, 2f, 2f, SHADOW_COLOR);
        mPauseTex.setDisplayOrientation(mOrientation);
        mPauseTex.setPreRotation(mOrientation, 0, 0, 1);
        // Shows 00:00 and cancels any pending tick.
        resetCounter();

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mCounter.unloadTexture();
        mPauseTex.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix,
            float[] translateMatrix) {
        mAnimationTracker.animationUpdate(projectionMatrix);
        // Only the counter's visibility decides whether this component draws. The pause hint is
        // drawn along with it.
        return mCounter.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix,
            float[] translateMatrix) {
        mCounter.draw(viewMatrix, translateMatrix);
        mPauseTex.draw(viewMatrix, translateMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewRes) {
        // The pause hint's position is derived from the counter's, so both move together on
        // surface changes.
        mCounter.setPostTranslation(getCounterPosition());
        mPauseTex.setPostTranslation(getPauseTexPosition());
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case INIT_OPEN_CAMERA:
                Notifier.getInstance().addListener(Notifier.TYPE.VID_CAPTURING_TIME, this);
                resetCounter();
                break;
            case VID_START_CAPTURE:
                animateShow();
                break;
            case VID_CAPTURING:
                mPauseTex.setVisibility(false);
                // The runnable reads mRecordingTime, so a VID_CAPTURING_TIME update must have
                // arrived first.
                startCounter();
                break;
            case VID_PAUSE_CAPTURE:
                if (mDimmed) {
                    restoreBrightness();
                }
                stopCounter();
                break;
            case VID_STOP_CAPTURE:
                mPauseTex.setVisibility(false);
                if (mDimmed) {
                    restoreBrightness();
                }
                stopCounter();
                animateHide();
                break;
            case VID_PAUSED:
                mPauseTex.setVisibility(true);
                // Cancels whatever the tracker holds under key 2. The fades here are stored under
                // key 1.
                mAnimationTracker.cancelAnimation(2);
                break;
            case VID_IDLE:
                resetCounter();
                break;
            case CLOSE:
            case ERROR:
                // The listener removal, brightness restore, tick stop and hide all run under one
                // lock, serialized with the synchronized members.
                synchronized (RecordingCounter.this) {
                    Notifier.getInstance().removeListener(Notifier.TYPE.VID_CAPTURING_TIME, this);
                    if (mDimmed) {
                        restoreBrightness();
                    }
                    stopCounter();
                    if (mCounter != null) {
                        mCounter.setVisibility(false);
                    }
                    // Requests one frame so the hidden counter actually disappears from the
                    // surface.
                    mRenderer.requestRenderSurface();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        if (Notifier.TYPE.VID_CAPTURING_TIME.equals(type)) {
            mRecordingTime = (RecordingTime) data;
            // A new timing update restarts ticking, and the countdown to dimming starts over.
            startCounter();
        }
    }

    @Override
    public void onCameraStateExit(States state) {
    }
    private synchronized void stopCounter() {
        // Removes pending ticks. Without this, the runnable would keep rescheduling itself
        // forever.
        mHandler.removeCallbacks(mUpdateRunnable);
    }
    private void startCounter() {
        // Every start gives the full timeout before the screen dims.
        mCountdownToDim = DIM_TIMEOUT;
        mHandler.post(mUpdateRunnable);
    }

    private synchronized void resetCounter() {
        stopCounter();
        if (mCounter != null) {
            mCounter.setText(DateUtils.formatElapsedTime(mCounterString, 0));
        }
    }

    /**
     * Get the edge of the shutter or the screen
     * depending on whether shutter extends past the screen
     * @return Vector for the end of the shutter/screen
     */
    private Vector3F getShutterEdge() {
        // Y is the larger of the shutter's top plus 24 dp and half the view height minus the
        // preview's bottom. For example, a shutter at y −700 with height 200 at density 3 gives
        // −528. View 2000 with bottom 1800 gives −800, so −528 is used.
        ShutterButton button =
                (ShutterButton)mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);

        float shutterLength = (button.getPosition().y + button.getLayoutSize().y/2) +
                mRenderer.getSurfaceDensity() * SHUTTER_BUTTON_OFFSET;
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        float pivot = mViewSize.height/2.0f - previewRect.bottom;
        Vector3F edge = new Vector3F(0, Math.max(shutterLength, pivot), 0);
        return edge;
    }

    private Vector3F getCounterPosition() {
        Vector3F counterPosition = new Vector3F();

        Vector3F shutterEdge = getShutterEdge();
        float halfWidth = mViewSize.width/2.0f;
        float padding = mDensity * LANDSCAPE_BOTTOM_PADDING;
        float offset = mDensity * COUNTER_OFFSET;
        float yOffset = mRenderer.getYOffsetIfNotWideScreen();

        // In portrait the counter centre sits half its height above the shutter edge. At 90 it
        // sits near the right edge, x = 540 − 84 − h/2 + 24 for width 1080 at density 3. At 270 it
        // mirrors to the left. Any other angle leaves it at the origin.
        switch (mOrientation) {
            case 0:
            case 180:
                counterPosition.add(shutterEdge);
                counterPosition.add(0, mCounter.getLayoutSize().y/2, 0);
                break;
            case 90:
                counterPosition.set(halfWidth - padding - mCounter.getLayoutSize().y/2 + offset,
                        yOffset,
                        0);
                break;
            case 270:
                counterPosition.set(-halfWidth + padding + mCounter.getLayoutSize().y/2 - offset,
                        yOffset,
                        0);
                break;
            default:
                break;
        }

        return counterPosition;
    }

    private Vector3F getPauseTexPosition() {
        Vector3F pausePosition = getCounterPosition();

        // Despite the name, this holds half the counter's layout height.
        float counterHeight = mCounter.getLayoutSize().y/2;
        float offset = mDensity * COUNTER_OFFSET;

        switch (mOrientation) {
            case 0:
            case 180:
                // The hint sits beyond the counter: upward in portrait, toward −x at 90 and toward
                // +x at 270.
                pausePosition.add(0, counterHeight + offset, 0);
                break;
            case 90:
                pausePosition.add(-counterHeight - offset, 0, 0);
                break;
            case 270:
                pausePosition.add(counterHeight + offset, 0, 0);
                break;
            default:
                break;
        }

        return pausePosition;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A touch only wakes a dimmed screen. It returns false so other components still receive
        // the event.
        if (mDimmed) {
            restoreBrightness();
        }
        return false;
    }

    /**
     * Fades in the counter texture
     */
    private synchronized void animateShow() {
        // Positions are recomputed here because the orientation may have changed since the last
        // surface change.
        mAnimationTracker.cancelAnimation(1);
        mAnimationTracker.cancelAnimation(2);
        mCounter.setDisplayOrientation(mOrientation);
        mCounter.setPreRotation(mOrientation, 0, 0, 1);
        mCounter.setPostTranslation(getCounterPosition());
        mPauseTex.setDisplayOrientation(mOrientation);
        mPauseTex.setPreRotation(mOrientation, 0, 0, 1);
        mPauseTex.setPostTranslation(getPauseTexPosition());

        AnimationCallbackAdapter callback = new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(RecordingCounter.this);
                mCounter.setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingCounter.this);
            }
        };

        FadeAnimation mFadeAnim = new FadeAnimation(callback, FADE_DURATION,
                0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        // Only the counter fades in. The pause hint's visibility is set directly by the pause
        // states.
        mFadeAnim.startAnimation(new Texture[]{mCounter}, mOrientation);
        mAnimationTracker.addAnimation(mFadeAnim, 1);
    }

    /**
     * Fades out the counter texture
     */
    private synchronized void animateHide() {
        mAnimationTracker.cancelAnimation(1);
        mAnimationTracker.cancelAnimation(2);

        AnimationCallbackAdapter callback = new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(RecordingCounter.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingCounter.this);
                // Both textures are hidden when the fade-out ends, so the hint never lingers after
                // a stop.
                mCounter.setVisibility(false);
                mPauseTex.setVisibility(false);
            }
        };

        FadeAnimation mFadeAnim = new FadeAnimation(callback, FADE_DURATION,
                1.0f, 0.0f, Animation.RepeatMode.RESTART, 0);
        mFadeAnim.startAnimation(new Texture[]{mCounter}, mOrientation);
        mAnimationTracker.addAnimation(mFadeAnim, 1);
    }

    private void restoreBrightness() {
        if (ModSettings.is360()) {
            if (mDimmed) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Setting screen brightness to " + mStoredBrightness);
                }
                // The restore and the flag reset run on the handler, the same thread as the tick
                // runnable. The countdown is reset, so dimming waits a full timeout again.
                mHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        mRenderer.setScreenBrightness(mStoredBrightness);
                        mDimmed = false;
                        mCountdownToDim = DIM_TIMEOUT;
                    }
                });
            }
        }
    }
}
