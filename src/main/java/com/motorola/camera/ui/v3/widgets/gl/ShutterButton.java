/*
 * Draws, places and animates the camera shutter button as a GL component, and hands drawing, touch
 * handling and animation to a ShutterButtonTexture that it owns. Camera state machine entries and
 * exits decide when the button is shown or hidden, whether it takes clicks and long clicks, and
 * which capture animation plays. Loading the textures sets the nav-bar offset, places the button
 * and registers a notifier listener for mod state changes. Unloading removes that listener.
 * Listener callbacks are posted to the handler before they touch the texture, and a fade collision
 * policy drives the texture's alpha and clickability.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.Notifier.Listener;
import com.motorola.camera.Notifier.TYPE;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.v3.widgets.gl.textures.ShutterButtonTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

public class ShutterButton extends iGlComponent {
    private static final String TAG = "ShutterButton";

    /**
     * Created in the constructor and used by every method here, so it is never null once the
     * object exists.
     */
    private ShutterButtonTexture mButtonTexture;
    /**
     * Last known mode id. It comes from the MODE_SETUP bundle key "curmode" or from the mode
     * setting on IDLE or VID_IDLE entry; a null bundle keeps the previous value.
     */
    private int mMode;

    /**
     * Nav bar height (y) when a soft TSB is present, else 0. It is set only in
     * loadTexturesDeferred, so getPosition adds 0 before the first load.
     */
    private float mTsbOffset;

    /**
     * These paddings are in density-independent units and are multiplied by the surface density in
     * getPosition.
     */
    private static final float PADDING_WITH_NAVBAR_18_9 = 52.0f;
    private static final float PADDING_WITH_NAVBAR_16_9 = 36.0f;
    public static final float PADDING_WITHOUT_NAVBAR = 60.0f;

    /**
     * When another component collides, the button fades: the policy's alpha and click-enable calls
     * go straight to the texture.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected void applyAlpha(final float alpha) {
            mButtonTexture.setAlpha(alpha);
        }

        @Override
        protected Texture getTexture() {
            return mButtonTexture;
        }

        @Override
        protected void setClickEnable(final boolean enabled) {
            mButtonTexture.setClickable(enabled);
        }
    };

    /**
     * Registered in loadTexturesDeferred and removed in unloadTextures, so it only receives
     * updates while textures are loaded.
     */
    Listener mNotifierListener = new Listener() {
        @Override
        public void onUpdate(TYPE type, Object data) {
            if (TYPE.MOD_STATE_CHANGE == type) {
                if (Util.DEBUG) Log.d(TAG, "MOD_STATE_CHANGE");

                //UI updates must be done on MainThread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If we are hiding the shutter, don't change its overlay.
                        if(mButtonTexture.isVisible() && !CameraApp.getInstance().getSettings()
                                .getRecordingHintSetting().getValue()) {
                            mButtonTexture.update();
                        }
                    }
                });
            }
        }
    };

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mTsbOffset = CameraApp.getInstance().hasSoftTSB()
                ? mRenderer.getNavBarSize().y : 0;
        mButtonTexture.loadTexture();
        mButtonTexture.setDisplayOrientation(mOrientation);
        // The button starts hidden and is revealed later, on IDLE/VID_IDLE entry or on exit from
        // INIT_WAIT_FOR_LOAD_COMPLETE.
        mButtonTexture.hide();
        mButtonTexture.setMode(CameraApp.getInstance().getSettings().getModeSetting().getValue());
        mButtonTexture.setPostTranslation(getPosition());
        Notifier.getInstance().addListener(TYPE.MOD_STATE_CHANGE, mNotifierListener);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // If textures were never initialized there is nothing to unload, and the listener removal
        // below is skipped as well.
        if (!isTexInitialized()) {
            return;
        }
        mButtonTexture.unloadTexture();
        Notifier.getInstance().removeListener(TYPE.MOD_STATE_CHANGE, mNotifierListener);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case VID_REVIEW:
            case GALLERY_SECURE_PHOTO_OPENING:
            case GALLERY_OPENING:
            case DRAG_GALLERY:
            case IDLE_FOLIO:
                mButtonTexture.hide();
                break;
            case CAPTURE_TIMER:
            case SWITCH_CAMERA_CLOSE:
            case FIRST_USE_ANYWHERE_HELP:
            case ERROR:
            case FIRST_USE_PANORAMA_HELP:
                mButtonTexture.enableLongClick(false);
                // Both fades here turn off long click first, so a long press cannot start while
                // the button is going away.
                mButtonTexture.animateHide(0);
                break;
            case SETTINGS_OPENING:
                mButtonTexture.enableLongClick(false);
                mButtonTexture.hide();
                break;
            case PANO_SAVING:
                mButtonTexture.hide();
                mRenderer.requestRenderSurface();
                break;
            case SS_CAPTURE:
            case MS_CAPTURE:
                mButtonTexture.updateProcessing();
                break;
            case PANO_INIT:
                mButtonTexture.panoCapture();
                break;
            case SS_PRE_KPI:
                mButtonTexture.enableLongClick(false);
                mButtonTexture.animateHide(0.5f);
                break;
            case MODE_SETUP: {
                Bundle data = (Bundle) state.getStateData();
                if(data != null) {
                    mMode = data.getInt("curmode");
                }
                mButtonTexture.cancelTouch();
                // FLAG_TIMER is a static field, so setting it affects every ShutterButtonTexture,
                // not only this one.
                ShutterButtonTexture.FLAG_TIMER = true;
                mButtonTexture.setMode(mMode);
            } break;
            case MS_CHECK_PRECONDITIONS:
                mButtonTexture.animateHideVideoBtn();
                break;
            case VID_PREPARE_CAPTURE:
                mButtonTexture.videoCapture();
                break;
            case VID_IDLE:
            case IDLE:
                //update mode state
                mMode = CameraApp.getInstance().getSettings().getModeSetting().getValue();
                mButtonTexture.setMode(mMode);

                // In folio mode or code-service capture mode the button is left hidden, but its
                // mode and processing state are still reset.
                if (shouldShowShutter()) {
                    if (mButtonTexture.getAlpha() == 0.5f) {
                        mButtonTexture.show();
                    } else {
                        mButtonTexture.animateShow();
                    }
                }

                // The processing animation is stopped whether or not the button is shown.
                mButtonTexture.animateProcessing(false);
                break;
            case VID_STOP_CAPTURE:
                mButtonTexture.stopVideoRecorder();
                break;
            case SETTINGS_PRO_WHEEL_OPENED:
                mButtonTexture.wheelOpened();
                mButtonTexture.enableLongClick(true);
                break;
            case CAMERA_SELECT_UI:
            // Click and long click are both turned off here; no case in this switch turns plain
            // click back on.
            case MODE_UI: //disable shutter when coming to camera select
                mButtonTexture.hide();
                mButtonTexture.enableClick(false);
                mButtonTexture.enableLongClick(false);
                break;
            case CLOSE:
                mButtonTexture.cancelTouch();
                mButtonTexture.animateProcessing(false);
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state){
            case INIT_WAIT_FOR_LOAD_COMPLETE:
                // First reveal after startup loading; show() is used here rather than
                // animateShow().
                if (shouldShowShutter()) {
                    mButtonTexture.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * True only when the folio setting is off and the capture intent is not in code-service mode.
     */
    private boolean shouldShowShutter() {
        return (!CameraApp.getInstance().getSettings().getFolioSetting().getValue()
                && !CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                .isCodeServiceMode());
    }

    public ShutterButton(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
        mButtonTexture = new ShutterButtonTexture(renderer, this);
        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @Override
    public boolean onPreDraw(float[] projMatrix, float[] vMatrix, float[] mMatrix) {
        mButtonTexture.onPreDraw(projMatrix, mMatrix);
        // Returns the texture's visibility flag to the renderer.
        return mButtonTexture.mVisible;
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        mButtonTexture.onSurfaceChanged(size);
        // Re-applies the current orientation because the texture's layout may have changed with
        // the new size.
        onRotate(mOrientation);
    }

    @Override
    public void onDraw(float[] projMatrix, float[] vMatrix, float[] mMatrix) {
        mButtonTexture.draw(projMatrix, mMatrix);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        // Before textures are initialized only the base class stores the orientation;
        // loadTexturesDeferred later applies the stored mOrientation.
        if (isTexInitialized()) {
            mButtonTexture.setDisplayOrientation(orientation);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        return mButtonTexture.onUiEvent(event);
    }

    @Override
    public Vector3F getPosition() {
        Vector3F pos = new Vector3F();
        // Example: at density 3 with no soft TSB, base is 60*3 = 180; with a soft TSB on a large
        // screen it is 52*3 = 156, otherwise 36*3 = 108.
        float base = !CameraApp.getInstance().hasSoftTSB()
                ? PADDING_WITHOUT_NAVBAR * mRenderer.getSurfaceDensity()
                : CameraApp.getInstance().isLargeScreen()
                    ? PADDING_WITH_NAVBAR_18_9 * mRenderer.getSurfaceDensity()
                    : PADDING_WITH_NAVBAR_16_9 * mRenderer.getSurfaceDensity();
        // On low-density layouts the button is lowered by a further 13 density units, for example
        // 13*2 = 26 at density 2.
        float densityAdj = CameraApp.getInstance().isLowDensity(mViewSize,
                mRenderer.getSurfaceDensity())
                ? 13 * mRenderer.getSurfaceDensity()
                : 0f;

        // Example: height 2160, density 3, no TSB, not low density gives -1080 + 180 + 0 - 0 =
        // -900.
        float yPos = -mViewSize.height / 2f + base + mTsbOffset - densityAdj;

        // Only y is recomputed; x is kept from the texture's current post-translation.
        pos.set(mButtonTexture.getPostTranslation().x,yPos , 0);
        if ( Util.VERBOSE ){
            Log.v(TAG, "getPosition:"+pos +" tsbOffset:"+mTsbOffset);
        }

        return pos;
    }

    @Override
    public PointF getLayoutSize() {
        return mButtonTexture.getLayoutSize();
    }
}
