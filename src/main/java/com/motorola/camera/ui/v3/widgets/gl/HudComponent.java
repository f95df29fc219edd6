/*
 * Draws a heads-up texture that slides in at the lower right of the view when a feature flag is
 * on, and slides out when the flag turns off or the camera closes or errors. While it is enabled,
 * an autofocus-movement listener passes each change of the moving flag to the texture. Preview
 * starts and parameter updates refresh the texture from UI settings and re-add the listener.
 * Leaving the debug UI state re-reads the flag. Each slide runs in an AnimationTracker under key 1
 * and keeps continuous rendering on until it ends.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.HudTexture;

public class HudComponent extends iGlComponent {
    private static final String TAG = HudComponent.class.getSimpleName();
    private static final float SLIDE_VELOCITY = 1f;
    /**
     * Lift above the bottom edge in density-independent units, scaled by the surface density in
     * getScreenPosition.
     */
    private static final float RECORD_BTN_OFFSET = 85.0f;

    private enum Position {
        OPEN, CLOSE
    }

    /**
     * Holds the current slide under key 1 so a new slide can cancel it.
     */
    private AnimationTracker mAnimationTracker= new AnimationTracker();
    private HudTexture mHudTexture = new HudTexture(mRenderer);

    protected HudComponent(iTextureManager tm, iRenderer renderer) {
        super(tm, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // Refreshes the texture's debug feature state before the deferred load.
        mHudTexture.onDebugFeatureChange();
        return false;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        if(Util.VERBOSE) Log.v(TAG, "loadTexturesDeferred");
        mHudTexture.loadTexture();
        // Starts hidden at the closed position, so an OPEN slide moves it in from beyond the right
        // edge.
        mHudTexture.setVisibility(false);
        mHudTexture.setPostTranslation(getScreenPosition(Position.CLOSE));
        onRotate(mOrientation);

        // Only slides in and listens to autofocus movement when the feature flag is on.
        if (isFeatureEnabled()) {
            slide(Position.OPEN);
            setupCafListener(true);
        }
        // Brings visibility and listener registration in line with the flag, then updates the
        // texture's debug feature state.
        onDebugConfigChange();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if(Util.VERBOSE) Log.v(TAG, "unloadTextures");
        // Returns early if textures were never loaded; in that case the autofocus listener is not
        // removed.
        if (!isTexInitialized()) {
            return;
        }

        mHudTexture.unloadTexture();
        setupCafListener(false);
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projMatrix, float[] camTransfMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
        // Returns the texture's visible flag, read directly from the field.
        return mHudTexture.mVisible;
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] projMatrix, float[] camTransfMatrix) {
        mHudTexture.drawFbo(CameraPreview.getViewMatrixOrigin(), camTransfMatrix); // No Model matrix
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projMatrix, float[] camTransfMatrix) {
        mHudTexture.draw(CameraPreview.getViewMatrixOrigin(), camTransfMatrix); // No Model matrix
    }

    /**
     * Nothing is recomputed here; positions come from getScreenPosition at load and on each slide.
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize) {
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        // On preview starts and mode setup, refreshes from UI settings and re-adds the listener,
        // but only once textures exist, under the same lock as loading and unloading.
        case SWITCH_START_PREVIEW:
        case INIT_START_PREVIEW:
        case VID_PRE_START_PREVIEW:
        case VID_POST_START_PREVIEW:
        case MODE_CHANGING_SETUP:
            synchronized (this) {
                if (isTexInitialized()) {
                    mHudTexture.updateFromUiSettings();
                    setupCafListener(true);
                }
            }
            break;
        // These states re-add the listener without checking whether textures are loaded.
        case MS_POSTCAPTURE_CLEANUP:
        case VID_POSTCAPTURE_CLEANUP:
        case SETTINGS_UPDATE_PARAMS:
            setupCafListener(true);
            break;
        case ERROR:
        // Slides out on close or error only if textures are loaded and the flag is on.
        case CLOSE:
            synchronized (this) {
                if (isTexInitialized()) {
                    if (isFeatureEnabled()) {
                        slide(Position.CLOSE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // Leaving the debug UI may have changed the flag, so visibility is brought back in line
        // with it.
        if (States.DEBUG_UI.equals(state)) {
            onDebugConfigChange();
        } else if (States.SPECIAL_UPDATE_PARAMETERS == state) {
            synchronized (this) {
                if (isTexInitialized()) {
                    mHudTexture.updateFromUiSettings();
                    setupCafListener(true);
                }
            }
        }
    }

    /**
     * Has three cases. If the texture is visible but the flag is off, it slides out and drops the
     * listener. If the texture is hidden but the flag is on, it slides in and adds the listener.
     * Otherwise visibility is set straight from the flag, so a visible and enabled texture stays
     * visible.
     */
    private synchronized void onDebugConfigChange() {
        boolean isEnabled = isFeatureEnabled();
        if (mHudTexture.isVisible() && !isEnabled) {
            slide(Position.CLOSE);
            setupCafListener(false);
        } else if (!mHudTexture.isVisible() && isEnabled) {
            slide(Position.OPEN);
            setupCafListener(true);
        } else {
            mHudTexture.setVisibility(isFeatureEnabled());
        }
        mHudTexture.onDebugFeatureChange();
    }

    private boolean isFeatureEnabled() {
        return FeatureConfig.getBoolean(
                R.string.feature_hud_ui,
                R.bool.pref_camera_hud_ui_default);
    }

    private synchronized void slide(final Position position) {
        if(Util.VERBOSE) Log.v(TAG, "slide: " + position);

        // Any running slide is cancelled first. The new slide always starts from the opposite
        // resting position, not from where the cancelled slide stopped.
        mAnimationTracker.cancelAnimation(1);

        TranslateAnimation animation = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // On an open slide the texture becomes visible when the slide starts. On a close
                // slide it is hidden only when the slide ends, so it stays drawn while sliding
                // out.
                if(mHudTexture != null && position == Position.OPEN) {
                    mHudTexture.setVisibility(true);
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(mHudTexture != null && position == Position.CLOSE) {
                    mHudTexture.setVisibility(false);
                }

                // Render-on-dirty is restored once the slide finishes.
                mRenderer.requestRenderWhenDirty(HudComponent.this);
            }
        }, SLIDE_VELOCITY,
           getScreenPosition(position == Position.OPEN ? Position.CLOSE : Position.OPEN),
           getScreenPosition(position == Position.OPEN ? Position.OPEN : Position.CLOSE));
        animation.startAnimation(mHudTexture, mOrientation);
        mAnimationTracker.addAnimation(animation, 1);

        // Continuous rendering keeps frames coming while the slide runs.
        mRenderer.requestRenderContinuesly(this);
    }

    /**
     * OPEN puts the texture's right edge on the view's right edge; CLOSE puts its left edge there,
     * fully outside. For example, a width of 1080 and a texture width of 200 give x = 440 when
     * open and 640 when closed. y rests the texture on the bottom edge, then lifts it by the soft
     * navigation bar height (if any) plus RECORD_BTN_OFFSET * density, at depth -1.
     */
    private Vector3F getScreenPosition(Position location) {
        Vector3F position = new Vector3F();
        PointF textureSize = mHudTexture.getLayoutSize();
        float x = mViewSize.width / 2.0f
                - (location == Position.OPEN ? textureSize.x / 2 : -(textureSize.x / 2));
        float y = -mViewSize.height / 2.0f
                + textureSize.y / 2
                + (CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f)
                + (mRenderer.getSurfaceDensity() * RECORD_BTN_OFFSET);
        position.set(x, y, -1.0f);
        return position;
    }

    private CAFMovementCallbackListener mCAFListener = new CAFMovementCallbackListener() {
        // Last reported movement flag. Only changes reach the texture, and because it starts
        // false, an initial false report is ignored.
        private boolean mLastValue = false;
        @Override
        public void onEventCallback(int code, Boolean value) {
            if (mLastValue != value) {
                mLastValue = value;
                // A change is still recorded while the flag is off, but it is not forwarded.
                if (mHudTexture != null && isFeatureEnabled()) {
                    mHudTexture.updateLensMovement(value);
                }
            }
        }
    };

    /**
     * Registers or removes the same listener object with the static CameraService autofocus-move
     * list.
     */
    private synchronized void setupCafListener(boolean addListener) {
        if (addListener) {
            CameraService.addAutoFocusMoveListener(mCAFListener);
        } else {
            CameraService.removeAutoFocusMoveListener(mCAFListener);
        }
    }

}
