/*
 * Draws a rotating focus indicator over the camera preview and drives it from camera state
 * changes. Region-of-interest states move it to the default metering rectangle's center, while
 * auto-focus states place it at the touched point and post a delayed start message to a handler.
 * Leaving the focus states or closing stops it directly. Start and stop run under the object's
 * lock and share the texture, the rotation and the id ANIMATION_MSG, so a stop also drops any
 * start still queued.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Responsible for rendering the focus indicator during preview display.
 */
public class FocusComponent extends CaptureComponent {

    private static final String TAG = FocusComponent.class.getSimpleName();

    /**
     * Uniform x/y scale applied to the overlay texture when it is loaded.
     */
    private static final float SCALE = 0.7f;

    private static final long FOCUS_ROTATION_DURATION = 750;
    /**
     * Milliseconds between entering an auto-focus state and the queued start being handled; a stop
     * within this window cancels the start.
     */
    private static final long AUTO_FOCUS_ANIMATION_DELAY = 100;

    /**
     * Shared id: the handler message 'what' for start/stop requests and the key under which the
     * rotation is added to and cancelled from the animation tracker.
     */
    private static final int ANIMATION_MSG = 1;

    private ResourceTexture mFocusTexture;
    private RotateAnimation mFocusRotation;

    public FocusComponent(final iTextureManager textureProvider,
            final iRenderer renderer) {
        super(textureProvider, renderer);
        mFocusTexture = new ResourceTexture(mRenderer);
    }

    /**
     * Handles delayed start/stop requests; msg.obj must be a Boolean, which sendFocus always
     * supplies. Built with no Looper argument, so it runs on the looper of the thread constructing
     * the component.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            boolean start = (Boolean) msg.obj;

            if (start) {
                startAnimation();
            } else {
                stopAnimation();
            }

            return true;
        }
    });

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mFocusTexture.setResource(R.drawable.cmra2_manualfocus_overlay);
        mFocusTexture.loadTexture();
        mFocusTexture.setScale(SCALE, SCALE, 1.0f);
        mFocusTexture.setVisibility(false);

        // Rotates between 360 and 270 degrees over 750 ms per cycle, with reverse repeat mode and
        // a repeat count of -1.
        mFocusRotation = new RotateAnimation(new AnimationCallbackAdapter(),
                FOCUS_ROTATION_DURATION, 360.0f, 270.0f, Animation.RepeatMode.REVERSE, -1);

        mFocusRotation.setInterpolator(new AccelerateDecelerateInterpolator() {
            @Override
            public float getInterpolation(float input) {
                float normal = 2.5f;

                float denominator = 2.65f;
                // S-curve easing: input 0.5 gives 0.5, input 0 gives atan(-1.25π)/2.65 + 0.5 ≈
                // 0.0015 and input 1 about 0.9985, so the sweep is slow near its ends and fast in
                // the middle.
                float drawTime = (float) (Math.atan((input - 0.5) * normal * Math.PI)
                        / denominator) + 0.5f;
                return drawTime;
            }
        });
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mFocusTexture.unloadTexture();
    }

    @Override
    public void onCameraStateEntry(States state) {
        if (!isTexInitialized()) {
            return;
        }

        switch (state) {
        case SETTINGS_UPDATE_SET_ROI:
        case INIT_SET_ROI:
            resetFocusLocation();
            break;
        case SS_AUTO_FOCUS:
            // SS_AUTO_FOCUS carries the touch point in its state data; MS_AUTO_FOCUS below does
            // not, so it animates wherever MS_PRECAPTURE_SETUP last placed the indicator.
            setTouchFromStateData((Bundle) state.getStateData());
            sendFocus(true, AUTO_FOCUS_ANIMATION_DELAY);
            break;
        case MS_PRECAPTURE_SETUP:
            setTouchFromStateData((Bundle) state.getStateData());
            break;
        case MS_AUTO_FOCUS:
            sendFocus(true, AUTO_FOCUS_ANIMATION_DELAY);
            break;
        case VID_PRE_UNLOCK_ROI:
        case PANO_INIT_STOP_PREVIEW:
        case ERROR:
        case CLOSE:
        case SWITCH_CAMERA_CLOSE:
            stopAnimation();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        if (!isTexInitialized()) {
            return;
        }

        switch (state) {
        case SS_AUTO_FOCUS:
        case MS_AUTO_FOCUS:
            stopAnimation();
            break;
        default:
            break;
        }
    }

    @Override
    public synchronized boolean onPreDraw(final float[] viewMatrix, final float[] projMatrix,
            final float[] screenMatrix) {
        super.onPreDraw(viewMatrix, projMatrix, screenMatrix);
        // Reports the texture's visibility flag, which startAnimation sets and stopAnimation
        // clears.
        return mFocusTexture.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, final float[] projMatrix, float[] screenMatrix) {
        mFocusTexture.draw(viewMatrix, screenMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize) {
    }

    private synchronized void setTouchFromStateData(Bundle extras) {
        if (extras != null) {
            // Reads the PointF stored under "location"; a null bundle leaves the indicator where
            // it was.
            setTouchLocation((PointF) extras.getParcelable("location"),
                    new Texture[]{mFocusTexture});
        }
    }

    private synchronized void startAnimation() {
        // Devices whose supported focus modes lack "auto" never show the indicator.
        if (!CameraApp.getInstance().getSettings().getFocusModeSetting()
                .getSupportedValues().contains("auto")) {
            return;
        }
        // Stopping first clears any queued message and cancels a running rotation, so a restart
        // does not stack a second animation in the tracker.
        stopAnimation();
        mFocusTexture.setVisibility(true);
        mFocusRotation.startAnimation(mFocusTexture, mOrientation);
        mAnimationTracker.addAnimation(mFocusRotation,
                ANIMATION_MSG);
        // Keeps frames coming while the rotation runs; stopAnimation switches back to on-demand
        // rendering.
        mRenderer.requestRenderContinuesly(this);
    }

    private synchronized void stopAnimation() {
        mHandler.removeMessages(ANIMATION_MSG);
        mFocusTexture.setVisibility(false);
        mAnimationTracker.cancelAnimation(ANIMATION_MSG);
        mRenderer.requestRenderWhenDirty(this);
    }

    /**
     * Sends a message to start or stop animating the focus square
     *
     * @param start True to start the animation, false to stop it
     * @param delay How long to wait before sending the message
     */
    private void sendFocus(boolean start, long delay) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(ANIMATION_MSG,
                start), delay);
    }

    /**
     * Restores the auto focus square to the default location
     */
    public void resetFocusLocation() {
        // Centers the indicator on the default touch rectangle, computed with the renderer's Y
        // offset value.
        RectWrapper rect = getMeteringAreasSetting().getDefaultTouchRect(
                mRenderer.getYOffsetIfNotWideScreen());
        mFocusTexture.setPostTranslation(rect.centerX(), rect.centerY(), 0);
    }

    private MeteringAreasSetting getMeteringAreasSetting() {
        return CameraApp.getInstance().getSettings().getMeteringAreasSetting();
    }
}
