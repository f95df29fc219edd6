/*
 * Shows an on-screen countdown for the camera's self-timer. Entering the CAPTURE_TIMER state posts
 * a handler message after any sub-second remainder of the duration. That message starts a
 * repeating one-second fade of a number over a background, and each pulse beeps and sends the
 * remaining seconds to a wearable. When the fade ends, a completion message either dispatches
 * TIMER_COMPLETE to the renderer or reports a cancel. Leaving the timer state, or hitting ERROR or
 * CLOSE, stops the counter. Texture and flag updates synchronize on this component because
 * handler, animation and draw callbacks all touch them.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.wearable.DataMap;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.wear.GoogleServicesClient;

public class TimerCountdown extends iGlComponent {
    private static final String TAG = "TimerCountdown";
    private static final int MSG_START_ANIMATION = 1;
    private static final int MSG_TIMER_COMPLETE = 2;
    private static final float TEXT_SIZE = 50;
    private static final float PULSE_FRACTION = 0.4f;
    private static final int PULSE_DURATION = 1000;
    private static final int DOUBLE_BEEP_REMAINING = 2000;
    private static final int DOUBLE_BEEP_TOTAL = 5000;
    private static final int TEXT_SHADOW_COLOR = 0x7F000000;

    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Both message kinds are posted only through this handler, and returning true marks each one
     * handled.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (MSG_START_ANIMATION == msg.what) {
                animateCountdown((Integer)msg.obj);
            } else if (MSG_TIMER_COMPLETE == msg.what) {
                // When stopCounter has already run, a completion reports a cancel to the watch
                // instead of advancing the camera.
                if (mTimerCanceled) {
                    GoogleServicesClient.getInstance(CameraApp.getInstance())
                            .sendMsg("/camera/timer/cancel", null);
                } else {
                    mRenderer.dispatchEvent(new Event(Event.ACTION.TIMER_COMPLETE, null));
                    GoogleServicesClient.getInstance(CameraApp.getInstance())
                            .sendMsg("/camera/timer/complete", null);
                }
            }
            return true;
        }
    });

    private ResourceTexture mBackground = new ResourceTexture(mRenderer);
    /**
     * The text starts empty and receives a whole-second value on each pulse.
     */
    private TextTexture mCounterText = new TextTexture(
            mRenderer,
            "",
            TEXT_SIZE,
            -1,
            0);
    // Set when the countdown is canceled; checked when the timer completes to decide
    // whether to dispatch the completion event or report a cancel.
    private boolean mTimerCanceled;

    protected TimerCountdown(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /** {@inheritDoc} */
    @Override
    protected String getTag() {
        return TAG;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean loadTexturesDeferred() {
        mBackground.loadTexture();
        mBackground.setResource(19);
        // Both textures stay hidden until the first pulse's onAnimationStart makes them visible.
        mBackground.setVisibility(false);
        mBackground.setDisplayOrientation(mOrientation);
        mCounterText.loadTexture();
        mCounterText.setVisibility(false);
        mCounterText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounterText.setShadowLayer(2, 0, 4, TEXT_SHADOW_COLOR);
        mCounterText.setDisplayOrientation(mOrientation);
        // Applies the current orientation's rotation to the freshly loaded textures.
        onRotate(mOrientation);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release if the textures were never loaded.
        if (!isTexInitialized()) {
            return;
        }
        mBackground.unloadTexture();
        mCounterText.unloadTexture();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean onPreDraw(float[] texMatrix, float[] mvpMatrix, float[]elapsedTime) {
        mAnimationTracker.animationUpdate(texMatrix);
        // The result tracks the counter text, so it is true only while a number is on screen.
        return mCounterText.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] texMatrix, float[] mvpMatrix, float[] screenMatrix) {
        mBackground.draw(texMatrix, screenMatrix);
        mCounterText.draw(texMatrix, screenMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize size) {
    }

    @Override
    public void onCameraStateEntry(States stateEntered) {
        switch (stateEntered) {
            case CAPTURE_TIMER:
                mTimerCanceled = false;
                // The countdown length comes from the state's Bundle under "timer", and is 0 when
                // no Bundle is attached.
                Bundle timerExtras = (Bundle) stateEntered.getStateData();
                int duration = timerExtras != null ?
                        timerExtras.getInt("timer", 0) :
                            0;
                // Positions the textures before counting starts, so the first pulse appears in
                // place.
                setLocation();
                startCounter(duration);
                break;
            case ERROR:
            case CLOSE:
                synchronized (this) {
                    // Cancels pending work, hides both textures and requests one render so the
                    // overlay disappears at once.
                    stopCounter();
                    if (mCounterText != null)
                        mCounterText.setVisibility(false);
                    if (mBackground != null)
                        mBackground.setVisibility(false);

                    mRenderer.requestRenderSurface();
                }
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCameraStateExit(States stateExited) {
        if (States.CAPTURE_TIMER.equals(stateExited)) {
            // Leaving the timer state by any path cancels pending pulses and completion.
            stopCounter();
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (mBackground != null) {
            mBackground.setDisplayOrientation(orientation);
            mBackground.setRotation(orientation, 0, 0, 1);
        }
        if (mCounterText != null) {
            mCounterText.setDisplayOrientation(orientation);
            mCounterText.setPreRotation(orientation, 0, 0, 1);
        }
    }

    private synchronized void setLocation() {
        if (!isTexInitialized()) {
            return;
        }

        // Offsets both textures by the same amount so the text stays centred on its background.
        // For example, view height 1920, background height 200 and preview top 100 give 960 - 100
        // - 100 = 760.
        float bottomMargin = (mViewSize.height / 2.0f) - (mBackground.getLayoutSize().y / 2.0f) -
                CameraApp.getInstance().getPreviewRect().top;
        mCounterText.setPostTranslation(0, bottomMargin, 0);
        mBackground.setPostTranslation(0, bottomMargin, 0);
    }

    private void startCounter(int countDownMillis) {
        if (Util.VERBOSE) {
            Log.v(TAG, "timer started (ms): " + countDownMillis);
        }

        Message msg;
        // Splits off the sub-second part so pulses land on whole seconds. For 3500 ms, a 3000 ms
        // animation starts after 500 ms. For 800 ms, the adjusted value is 0, so completion fires
        // after 800 ms with no numbers shown.
        int secondsRemainder = countDownMillis % PULSE_DURATION;
        int adjustedCountDown = countDownMillis - secondsRemainder;
        if (adjustedCountDown >= PULSE_DURATION) {
            msg = mHandler.obtainMessage(MSG_START_ANIMATION, adjustedCountDown);
        } else {
            msg = mHandler.obtainMessage(MSG_TIMER_COMPLETE, adjustedCountDown);
        }
        mHandler.sendMessageDelayed(msg, secondsRemainder);
    }

    private synchronized void stopCounter() {
        // Set before messages are removed, so any completion handled later reports a cancel.
        mTimerCanceled = true;
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);
        // Drop queued start/complete messages so they cannot run after this cancel or leak into
        // a later countdown; the watch is still told it was canceled.
        boolean pending = mHandler.hasMessages(MSG_START_ANIMATION) ||
                mHandler.hasMessages(MSG_TIMER_COMPLETE);
        mHandler.removeMessages(MSG_START_ANIMATION);
        mHandler.removeMessages(MSG_TIMER_COMPLETE);
        if (pending) {
            GoogleServicesClient.getInstance(CameraApp.getInstance())
                    .sendMsg("/camera/timer/cancel", null);
        }
    }

    private synchronized void animateCountdown(int timer) {
        // Drops any earlier pulse animation so two countdowns never run together.
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);
        // The repeat count is seconds minus one. A 3000 ms timer gives one start plus two repeats,
        // three one-second pulses showing 3, 2 and 1.
        FadeAnimation numberTransition = new FadeAnimation(new AnimationCallbackAdapter() {
            // mRemaining drops by one pulse after each beep, while mTotal keeps the starting
            // length for the double-beep rule.
            private int mRemaining = timer;
            private int mTotal = timer;
            private final boolean playTone = CameraApp.getInstance().getSettings()
                    .getShutterToneSetting().getValue();

            @Override
            public void onAnimationStart(Animation animation) {
                // Switches to continuous rendering while the fade runs, and onAnimationEnd
                // switches back.
                mRenderer.requestRenderContinuesly(TimerCountdown.this);
                synchronized (TimerCountdown.this) {
                    // Integer division drops milliseconds, so 3000 shows "3".
                    int wholeSeconds = mRemaining / 1000;
                    mCounterText.setText(Integer.toString(wholeSeconds));
                    mCounterText.setVisibility(true);
                    mBackground.setVisibility(true);
                }
                playBeep();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (TimerCountdown.this) {
                    mCounterText.setVisibility(false);
                    mBackground.setVisibility(false);
                    // Completion goes through the handler so the cancel flag is checked there, not
                    // inside the animation callback.
                    mHandler.sendEmptyMessage(MSG_TIMER_COMPLETE);
                }
                mRenderer.requestRenderWhenDirty(TimerCountdown.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                synchronized (TimerCountdown.this) {
                    // Each repeat shows the value that the previous playBeep already reduced by
                    // one second.
                    int wholeSeconds = mRemaining / 1000;
                    mCounterText.setText(Integer.toString(wholeSeconds));
                }
                playBeep();
            }

            private void playBeep() {
                DataMap dataMap = new DataMap();
                // The watch receives the same whole-second count as the one displayed.
                dataMap.putInt("timer", mRemaining / 1000);
                GoogleServicesClient.getInstance(CameraApp.getInstance())
                        .sendMsg("/camera/timer/update", dataMap.toByteArray());
                if (playTone) {
                    SettingSoundPlayer.Sound tone = SettingSoundPlayer.Sound.BEEP_ONCE;
                    // Only timers of five seconds or more get double beeps, and only when two
                    // seconds or fewer remain. A 5000 ms timer beeps once at 5, 4 and 3 and twice
                    // at 2 and 1, while a 3000 ms timer always beeps once.
                    if (mRemaining <= DOUBLE_BEEP_REMAINING &&
                            mTotal >= DOUBLE_BEEP_TOTAL) {
                        tone = SettingSoundPlayer.Sound.BEEP_TWICE;
                    }
                    SettingSoundPlayer.play(tone);
                }
                // The count is reduced after the beep, so the next pulse shows one second less.
                mRemaining -=  PULSE_DURATION;
            }
        }, PULSE_DURATION, 1f, 0.3f, Animation.RepeatMode.RESTART, (timer / 1000) - 1);

        // A deceleration factor below 1 eases each pulse more gently than the default curve.
        numberTransition.setInterpolator(new DecelerateInterpolator(PULSE_FRACTION));
        // Both textures share one animation, so the number and its background fade together.
        numberTransition.startAnimation(new Texture[]{mCounterText, mBackground}, mOrientation);
        // Registered under MSG_START_ANIMATION so that stopCounter and the next animateCountdown
        // can cancel it through the tracker.
        mAnimationTracker.addAnimation(numberTransition, MSG_START_ANIMATION);
    }
}
