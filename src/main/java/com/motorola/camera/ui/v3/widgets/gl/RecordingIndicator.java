/*
 * Shows a recording icon over the GL preview that fades in and back out when the camera enters
 * VID_PREPARE_CAPTURE or VID_PAUSED_CLEANUP, and fades it out when capture stops. Camera state
 * callbacks choose which fade to run. Each fade is registered in an AnimationTracker under one
 * flag, and onPreDraw advances it every frame. The fade callbacks switch the renderer between
 * continuous and on-demand rendering and toggle the icon's visibility. Rotation re-places and
 * re-rotates the icon, and touches are forwarded to the icon, whose single tap dispatches a video
 * resume event.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;

public class RecordingIndicator extends iGlComponent {
    private static final String TAG = "RecordingIndicator";

    /**
     * Duration to fade the indicator in/out.
     */
    private static final int FADE_DURATION = 400;
    /**
     * Flag to identify animations started by this.
     */
    private static final int ANIMATION_FLAG = 1;

    /**
     * Indicator icon; a single tap on it resumes video recording.
     */
    private ResourceTexture mIcon;

    /**
     * Allows effective cancellation of animations.
     */
    private AnimationTracker mAnimationTracker;

    /**
     * {@link iGlComponent#iGlComponent(iTextureManager, iRenderer)}
     */
    protected RecordingIndicator(iTextureManager aTextureManager, iRenderer aRenderer) {
        super(aTextureManager, aRenderer);
        mAnimationTracker = new AnimationTracker();

        // The anonymous subclass overrides only the tap handler, so a single tap on this resource
        // texture becomes a VIDEO_RESUME event sent through the renderer.
        mIcon = new ResourceTexture(mRenderer, 199) {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void onSingleTap(PointF point, long longPressTime, long time) {
                mRenderer.dispatchEvent(new com.motorola.camera.Event(Event.ACTION.VIDEO_RESUME, null));
            }
        };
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
    synchronized public boolean loadTexturesDeferred() {
        // The icon starts hidden and not clickable; onRotate then applies the current orientation
        // to it before any fade runs.
        mIcon.loadTexture();
        mIcon.setVisibility(false);

        setClickable(false);
        onRotate(mOrientation);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized protected void unloadTextures() {
        if (!isTexInitialized())
            return;

        mIcon.unloadTexture();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] vpMatrix) {
        // Advancing the tracked fade here updates the icon's alpha before onDraw; the return value
        // reports whether the icon is currently visible.
        mAnimationTracker.animationUpdate(viewMatrix);

        return mIcon.mVisible;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] vpMatrix) {
        mIcon.draw(viewMatrix, vpMatrix);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches are handed to the icon texture unchanged, and its result becomes this
        // component's result.
        return mIcon.onUiEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCameraStateEntry(States next) {
        switch (next) {
            // Both states re-place the icon before restarting the in-and-out fade, so the fade
            // plays at the current offset.
            case VID_PREPARE_CAPTURE:
            case VID_PAUSED_CLEANUP:
                synchronized (this) {
                    setLocation();
                    showRecIndicator();
                }
                break;
            case VID_STOP_CAPTURE:
                // Stopping capture disables taps; the fade-out runs only when the icon is visible,
                // so a stop while hidden leaves it untouched.
                setClickable(false);
                synchronized (this) {
                    if (mIcon.isVisible()) {
                        hideIndicators();
                    }
                }
                break;
            case CLOSE:
            case ERROR:
                // On close or error any touch in progress on the icon is cancelled, the icon is
                // hidden at once without a fade, and one render is requested so the hidden state
                // reaches the screen.
                mIcon.cancelTouch();
                synchronized (this) {
                    if (mIcon != null) {
                        mIcon.setVisibility(false);
                    }
                    mRenderer.requestRenderSurface();
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCameraStateExit(States current) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        setLocation();
        if (mIcon != null) {
            mIcon.setDisplayOrientation(orientation);
            // Rotation is about the z axis by the orientation in degrees, so 90 turns the icon a
            // quarter turn in the screen plane.
            mIcon.setPreRotation(orientation, 0, 0, 1);
        }
    }

    /**
     * Fades the recording indicator in and back out.
     */
    private synchronized void showRecIndicator() {
        // Cancelling the tagged animation first keeps a new fade from running alongside an earlier
        // show or hide.
        mAnimationTracker.cancelAnimation(ANIMATION_FLAG);

        // Alpha runs from 0 to 1 over FADE_DURATION ms, and REVERSE mode with a count of 1 runs it
        // back again; continuous rendering lasts only while alpha is changing, and the end
        // callback hides the icon.
        FadeAnimation animation = new FadeAnimation(

        new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(RecordingIndicator.this);
                mIcon.setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingIndicator.this);
                mIcon.setVisibility(false);
            }
        },
                FADE_DURATION, 0, 1, Animation.RepeatMode.REVERSE, 1
        );

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.startAnimation(mIcon, mOrientation);

        mAnimationTracker.addAnimation(animation, ANIMATION_FLAG);
    }

    /**
     * Fades the recording indicator out from its current alpha.
     */
    private synchronized void hideIndicators() {
        mAnimationTracker.cancelAnimation(ANIMATION_FLAG);

        // Starting from the icon's current alpha lets a hide that interrupts a fade-in continue
        // smoothly down to 0. The start callback leaves visibility alone because the caller only
        // hides a visible icon.
        FadeAnimation animation = new FadeAnimation(

        new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(RecordingIndicator.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingIndicator.this);
                mIcon.setVisibility(false);
            }
        },
                FADE_DURATION, mIcon.getAlpha(), 0, Animation.RepeatMode.RESTART, 0
        );

        animation.startAnimation(mIcon, mOrientation);
        mAnimationTracker.addAnimation(animation, ANIMATION_FLAG);
    }

    /**
     * Location for the UI element(s) to be rendered 
     */
    private void setLocation() {
        if (!isTexInitialized())
            return;

        // Only the vertical offset reported by the renderer is applied; x and z stay 0.
        mIcon.setPostTranslation(0, mRenderer.getTsbOffsetIfNotWideScreen(), 0);
    }

    /**
     * Makes the indicator icon clickable or not.
     * @param flag whether for this to be clickable or not
     */
    private void setClickable(boolean flag) {
        mIcon.setClickable(flag);
    }
}
