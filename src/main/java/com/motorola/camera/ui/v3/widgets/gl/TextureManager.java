package com.motorola.camera.ui.v3.widgets.gl;

import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.PhotoRoll;
import com.motorola.camera.ui.v3.widgets.gl.textureatlas.TextureAtlasComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Listens for renderer callbacks, manages UI components, and renders textures
 */
public class TextureManager implements CameraStateListener, iTextureManager {

    private static final String TAG = TextureManager.class.getSimpleName();
    private static final boolean DRAW_PERFORMANCE_LOGGING = false;

    //flags that control deferred loading.  when ATLAS_LOADED flg and PREVIEW_STARTED flg are true,
    //initialize deferred loading
    private static final int CLEARED_FLGS = 0;
    private static final int PREVIEW_STARTED_FLG = 1;
    /**
     * Equals 2, so the two flags occupy separate bits. Deferred loading begins only when
     * mDeferredFlags is exactly PREVIEW_STARTED_FLG | ATLAS_LOADED_FLG (3), whichever of the two
     * events arrives second.
     */
    private static final int ATLAS_LOADED_FLG = (PREVIEW_STARTED_FLG << 1);

    private Projection mProjection;    //current projection
    private Matrices mMatrices = new Matrices();    //stores projection matrices

    private float[] mVMatrix = new float[16]; //camera view location
    private Vector3F mViewMatrixOffset = new Vector3F(); //for animating view matrix
    /**
     * loadTextures and unloadTextures reset this to CLEARED_FLGS, so after every reload, preview
     * start and atlas load must both be reported again.
     */
    private int mDeferredFlags = CLEARED_FLGS;
    /**
     * onDraw sees this set and then posts LOADING_COMPLETE exactly once.
     */
    private boolean mDeferredLoading; // set when deferred loading starts, cleared once loading complete is dispatched
    /* -------------------------------------------------------------------------
     * PERFORMANCE LOGGING VARIABLES
     * -------------------------------------------------------------------------
     */
    private long mWorstTime;
    private long mAverageTime;
    private int mSampleCount;

    // posts the deferred loading initialization
    private Handler mHandler = new Handler();

    /**
     * List of components which are drawn in order to the DrawOrder
     */
    private iGlComponent mComponents[] = new iGlComponent[DrawOrder.values().length];
    /**
     * Same indices as mComponents, rebuilt on every frame. A slot holds the component only if it
     * is initialized and its onPreDraw returned true for this frame, otherwise null.
     */
    private iGlComponent mDrawComponents[] = new iGlComponent[DrawOrder.values().length];
    private iRenderer mRenderer;
    private int mViewPort[];
    private PreviewSize mViewSize;

    /**
     * This is the order in which components are drawn.<br>
     * <p>Components closer to the top of the list are drawn first,
     * thereby they appear to be underneath the later components.<br>
     * If there is something you need to appear on top of all the other drawn
     * items, then it should appear as the last entry in this list.</p>
     */

    public enum DrawOrder {
        //============================================================
        // FBO COMPONENTS
        //============================================================
        CAMERA_PREVIEW,         // Surface Texture containing the camera preview.
        TEXTURE_ATLAS,          // This thing has a ton of icons in it.
        FRONT_FLASH,            // Provides front flash for front facing camera.

        //============================================================
        // COMPONENTS
        //============================================================

        NAV_BAR_BACKGROUND,
        MODES_MENU,             // Mode buttons, should be on top of nav bar background
        CAMERA_SWITCH,          // Toggles between front and rear cameras.
        MODE_SWITCH,            // Opens the mode list; no component is created for it here.
        CAMERA_SELECT,          // Opens camera selection screen container
        LENS_SWITCH,            // Swaps between various lenses
        VIEWFINDER_SWITCH,      // Swaps viewfinder modes (e.g. full frame 360, little planet)
        VIDEO_SNAPSHOT,         // Captures picture while recording video
        PHOTO_ROLL,             // sliding photo strip at the bottom right.
        ZOOM_INDICATOR,         // Primary indicator for zoom seek bar
        FOCUS_INDICATOR,        // Primary indicator for focus tap.
        SHUTTER_INDICATOR,      // Tap here to take a picture.
        RECORDING_COUNTER,      // Recording counter
        TOUCH_TO_EXPOSE,        // Red polygon on screen for user to select focus/exposure area
        RECORDING_INDICATOR,    // Blinking circle, red square during recording
        TIMER_COUNTDOWN,        // shows number of seconds before shutter callback. Only appears in photo mode
        SETTINGS,               // Settings list
        FACE_DETECT,            // Draws a box around a face if a face is detected
        MODES_SLIDER,           // Uses drag + release to switch modes on the nav bar

        HUD_COMPONENT,

        ALWAYS_AWARE,

        CALIBRATION_ERROR_MESSAGE, // In debug/test builds only. Occasionally shows error msg when calibration fails

        SHUTTER_BUTTON,
        SETTING_CONTROLS,      // This draws the setting bar buttons
        GALLERY_THUMBNAIL,
        PRO_SIDE_BAR,          //This draws the pro mode sidebar
        BEAUTY_SLIDERBAR,
        CAMERA_LIST,
        TIMER_CANCEL,
        TOPBAR_CONTROLS,           // Used for effects close button
        HOLD_STEADY,               // Used for motion lock out feature
        PICTURE_REVIEW,            // Used to show post-capture snapshot and superimposed gui elements
        EFFECTS,                   // Used to show an overlay on selected effect for thumbnail and toggle buttons
        SCAN_OVERLAY,
        ROTATE_INDICATOR,          // Used to show an indicator when re-centering orientation for 360 photo

        HELP_TOOLTIPS,             // Display Tooltip over controls.
        // Must be on top of any other controls
        HELP_SCREENS,              // Display and interact with a Help Screen

        COMPOSITION_GUIDE,         // Show composition guide over viewfinder
    }

    /**
     * Slots are indexed by DrawOrder ordinal, so the enum alone fixes draw and event order, not
     * the order of assignments here. Components created only under a condition leave null slots,
     * which is why every loop checks for null.
     */
    public TextureManager(iRenderer renderer) {
        //save reference to renderer
        mRenderer = renderer;

        //init gl components
        //add components in the order they are drawn.
        //FBO components should all be before non-fbo components
        mComponents[DrawOrder.FRONT_FLASH.ordinal()] = new FrontFlash(this, mRenderer);
        // Created unconditionally; onSurfaceChanged relies on this slot being non-null.
        mComponents[DrawOrder.CAMERA_PREVIEW.ordinal()] = new CameraPreview(this, mRenderer);
        mComponents[DrawOrder.TEXTURE_ATLAS.ordinal()] = new TextureAtlasComponent(this, mRenderer); // This thing has a ton of icons in it.
        mComponents[DrawOrder.NAV_BAR_BACKGROUND.ordinal()] = new NavBarBackground(this, mRenderer);
        mComponents[DrawOrder.CAMERA_SWITCH.ordinal()] = new CameraSwitch(this, mRenderer);
        mComponents[DrawOrder.CAMERA_SELECT.ordinal()] = new CameraSelect(this, mRenderer);
        mComponents[DrawOrder.LENS_SWITCH.ordinal()] = new LensSwitch(this, mRenderer);
        if(ModHelper.isMod360Attached()) {
            mComponents[DrawOrder.VIEWFINDER_SWITCH.ordinal()] = new ViewfinderSwitch(this, mRenderer);
        }
        mComponents[DrawOrder.VIDEO_SNAPSHOT.ordinal()] = new VideoSnapshot(this, mRenderer);
        mComponents[DrawOrder.PHOTO_ROLL.ordinal()] = new PhotoRoll(this, mRenderer);
        mComponents[DrawOrder.ZOOM_INDICATOR.ordinal()] = new ZoomComponent(this, mRenderer);
        mComponents[DrawOrder.FOCUS_INDICATOR.ordinal()] = new FocusComponent(this, mRenderer);
        mComponents[DrawOrder.SHUTTER_INDICATOR.ordinal()] = new ShutterComponent(this, mRenderer);
        mComponents[DrawOrder.RECORDING_COUNTER.ordinal()] = new RecordingCounter(this, mRenderer);
        mComponents[DrawOrder.RECORDING_INDICATOR.ordinal()] = new RecordingIndicator(this, mRenderer);
        mComponents[DrawOrder.TIMER_COUNTDOWN.ordinal()] = new TimerCountdown(this, mRenderer);
        mComponents[DrawOrder.SETTINGS.ordinal()] = new SettingsList(this, mRenderer);
        mComponents[DrawOrder.FACE_DETECT.ordinal()] = new FaceUiComponent(this, mRenderer);
        if (DeveloperMenu.isMenuEnabled()) {
            mComponents[DrawOrder.HUD_COMPONENT.ordinal()] = new HudComponent(this, mRenderer);
        }
        mComponents[DrawOrder.COMPOSITION_GUIDE.ordinal()] = new CompositionGuide(this, mRenderer);
        mComponents[DrawOrder.TOUCH_TO_EXPOSE.ordinal()] = new TouchRoiComponent(this, mRenderer);

        //add icons to draw in top right
        mComponents[DrawOrder.ALWAYS_AWARE.ordinal()] = new AlwaysAwarePopup(this, mRenderer);

        //add calibration error message box, debug/test builds only.
        if (Util.DEBUG || Util.TEST_BUILD) {
            mComponents[DrawOrder.CALIBRATION_ERROR_MESSAGE.ordinal()] = new CalibrationErrorMessageComponent(this, mRenderer);
        }

        //add help screens
        mComponents[DrawOrder.HELP_SCREENS.ordinal()] = new HelpScreens(this, mRenderer);

        // Created unconditionally; TimerCancelButton reads this component's position.
        mComponents[DrawOrder.SHUTTER_BUTTON.ordinal()] = new ShutterButton(this, mRenderer);
        mComponents[DrawOrder.SETTING_CONTROLS.ordinal()] = new SettingTopBar(this, mRenderer);
        mComponents[DrawOrder.GALLERY_THUMBNAIL.ordinal()] = new GalleryThumbnail(this, mRenderer);
        mComponents[DrawOrder.BEAUTY_SLIDERBAR.ordinal()] = new FaceBeautySliderBar(this, mRenderer);
        mComponents[DrawOrder.MODES_MENU.ordinal()] = new ModeMenuComponent(this, mRenderer); // Mode buttons, should be on top of nav bar background
        mComponents[DrawOrder.MODES_SLIDER.ordinal()] = new ModeSliderComponent(this, mRenderer);
        if(ModHelper.isModCameraAttached()) {
            mComponents[DrawOrder.CAMERA_LIST.ordinal()] = new CameraSelectComponent(this, mRenderer);
        }
        mComponents[DrawOrder.TIMER_CANCEL.ordinal()] = new TimerCancelButton(this, mRenderer);
        mComponents[DrawOrder.TOPBAR_CONTROLS.ordinal()] = new TopBarControlsComponent(this, mRenderer);
        if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE)) {
            mComponents[DrawOrder.PRO_SIDE_BAR.ordinal()] = new ProSideBar(this, mRenderer);
        }
        mComponents[DrawOrder.PICTURE_REVIEW.ordinal()] = new PostCaptureReview(this, mRenderer);
        if (ModHelper.isHasselbladCamera()) {
            mComponents[DrawOrder.EFFECTS.ordinal()] = new EffectsComponent(this, mRenderer);
        }
        mComponents[DrawOrder.SCAN_OVERLAY.ordinal()] = new ScanOverlay(this, mRenderer);
        if(ModHelper.isMod360Attached()) {
            mComponents[DrawOrder.ROTATE_INDICATOR.ordinal()] = new RotateIndicator(this, mRenderer);
        }
        //added at the end to make sure it appears on top
        mComponents[DrawOrder.HELP_TOOLTIPS.ordinal()] = new HelpTooltips(this, mRenderer);
    }

    /**
     * This is called in a loop, render when there's something to draw
     */
    public synchronized void onDraw() {
        // Until the shaders are loaded, nothing is drawn and no deferred textures are loaded.
        if (!ShaderFactory.isLoaded()) {
            return;
        }

        //load texture for item in deferred loading queue
        for (iGlComponent component : mComponents) {
            // Components that checkDeferredLoading moved to INITIALIZE load their deferred
            // textures here, in the draw call.
            if (component != null && iGlComponent.TextureInitState.INITIALIZE == component.mTexInitState) {
                component.doLoadTexturesDeferred();
            }
        }

        // get projection matrices
        float cameraProjection[] = getCameraProjectionMatrix();
        float hudProjection[] = getHudProjectionMatrix();
        float vMatrix[] = getViewMatrix();

        for (int i = 0; i < mComponents.length; i++) {
            if (mComponents[i] != null && iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState) {
                // onPreDraw runs for every initialized component, even one it then excludes from
                // drawing in this frame.
                mDrawComponents[i] = mComponents[i].onPreDraw(vMatrix, cameraProjection, hudProjection) ? mComponents[i] : null;
            } else {
                mDrawComponents[i] = null;
            }
        }

        // Cleared before the event is posted, so LOADING_COMPLETE goes out once per deferred load.
        // It is dispatched through CameraApp.postRunnable, not from inside this synchronized draw.
        if (mDeferredLoading) {
            mDeferredLoading = false;
            CameraApp.getInstance().postRunnable(new Runnable() {
                @Override
                public void run() {
                    mRenderer.dispatchEvent(new Event(Event.ACTION.LOADING_COMPLETE));
                }
            });
        }


        //draw fbo components
        for (iGlComponent component : mDrawComponents) {
            // FBO passes run first and may render into their own framebuffers. The default
            // framebuffer is bound and cleared only after all of them.
            if (component != null && iGlComponent.TextureInitState.INITIALIZED == component.mTexInitState) {
                component.onDrawFbo(vMatrix, cameraProjection, hudProjection);
            }
        }
        // clear our FBO for the preview, or everything will turn in to a smudge eventually
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        // The viewport is restored after the FBO passes. While setViewPort has not been called it
        // is null, and the current GL viewport is left as it is.
        if (mViewPort != null) {
            GLES20.glViewport(mViewPort[0], mViewPort[1], mViewPort[2], mViewPort[3]);
        }

        //reset blend function
        resetBlendFunc();

        //draw non-fbo components
        for (iGlComponent component : mDrawComponents) {
            if (component != null && iGlComponent.TextureInitState.INITIALIZED == component.mTexInitState) {
                component.onDraw(vMatrix, cameraProjection, hudProjection);
            }
        }
    }

    /**
     * Called on gl thread
     */
    public synchronized void loadTextures() {
        // clear deferred flgs
        mDeferredFlags = CLEARED_FLGS;
        // Shaders are loaded before any component loads textures, and onDraw returns early until
        // they are.
        ShaderFactory.loadShaders();

        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.doLoadTextures();
            }
        }
    }

    /**
     * Called on gl thread
     */
    public synchronized void unloadTextures() {
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.doUnloadTextures();
            }
        }

        // Runs after every component has unloaded. onDraw then draws nothing until loadShaders is
        // called again.
        ShaderFactory.clearShaders();
        mDeferredFlags = CLEARED_FLGS;
    }

    /**
     * @param deviceOrientationDegrees The device orientation, such that <br>
     *                                 0 = portrait
     */
    public synchronized void onRotate(int deviceOrientationDegrees) {
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.onRotate(deviceOrientationDegrees);
            }
        }
    }

    public synchronized void onSurfaceChanged(PreviewSize size) {
        /*
         * only reload components if size is different for instances where
         * surface is recreated repeatedly
         */
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceChanged: " + size);
        }

        // size must be non-null. mViewSize starts as null, so the first call always forwards the
        // size to all components.
        if (!size.equals(mViewSize)) {
            mViewSize = size;
            for (iGlComponent component : mComponents) {
                if (component != null) {
                    component.doSurfaceChanged(size);
                }
            }
        } else {
            //still need to call camera preview because this may have changed
            mComponents[DrawOrder.CAMERA_PREVIEW.ordinal()].doSurfaceChanged(size);
            if (mComponents[DrawOrder.FACE_DETECT.ordinal()] != null) {
                mComponents[DrawOrder.FACE_DETECT.ordinal()].doSurfaceChanged(size);
            }
        }
    }

    @Override
    public void onCameraStateEntry(States stateId) {
        // start preview flg can happen AFTER atlas is loaded
        if (States.INIT_START_PREVIEW == stateId) {
            // The flag is set before the check, so if the atlas has already loaded, deferred
            // loading starts right here.
            synchronized (this) {
                mDeferredFlags |= PREVIEW_STARTED_FLG;
                // check to see whether we can deferred loaded this.
                checkDeferredLoading();
            }
        }

        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.onCameraStateEntry(stateId);
            }
        }
    }

    @Override
    public void onCameraStateExit(States stateId) {
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.onCameraStateExit(stateId);
            }
        }
    }

    /**
     * Returns the current camera projection matrix
     */
    @Override
    public float[] getCameraProjectionMatrix() {
        // Only ORTHO selects orthographic. A null mProjection, the state before setProjection is
        // first called, gives perspective.
        return mMatrices.get(mProjection == Projection.ORTHO ?
                Matrices.Type.CAMERA_ORTHO : Matrices.Type.CAMERA_PERSPECTIVE);
    }

    /**
     * Returns the current hud projection matrix
     */
    @Override
    public float[] getHudProjectionMatrix() {
        return mMatrices.get(mProjection == Projection.ORTHO ?
                Matrices.Type.HUD_ORTHO : Matrices.Type.HUD_PERSPECTIVE);
    }

    @Override
    public float[] getViewMatrix() {
        // Returns the live array, so callers see later setViewMatrix updates.
        return mVMatrix;
    }

    @Override
    public void setProjectionMatrices(Matrices set) {
        // Stores the caller's Matrices object itself; later changes to it affect the next frame.
        mMatrices = set;
    }

    @Override
    public void setViewMatrix(float[] vMatrix) {
        // Copies into the existing 16-element array. An input longer than 16 throws; a shorter one
        // overwrites only the leading entries.
        System.arraycopy(vMatrix, 0, mVMatrix, 0, vMatrix.length);
    }

    @Override
    public int[] getViewPort() {
        return mViewPort;
    }

    @Override
    public void setViewPort(int[] viewPort) {
        // Stored by reference; onDraw reads indices 0-3 as x, y, width, height.
        mViewPort = viewPort;
    }

    @Override
    public void setProjection(Projection p) {
        if (Util.DEBUG) {
            Log.d(TAG, "Switching projection: " + p);
        }
        mProjection = p;
    }


    /* -------------------------------------------------------------------------
     * DEFINERS - set and get for specific items
     * -------------------------------------------------------------------------
     */
    @Override
    public Vector3F getViewMatrixOffsetFromOrigin() {
        return mViewMatrixOffset;
    }

    @Override
    public void setViewMatrixOffsetFromOrigin(Vector3F offset) {
        mViewMatrixOffset = offset;
        // The view matrix is rebuilt as the origin translated by offset. The offset object itself
        // is kept and returned by the getter.
        float[] mOrigin = CameraPreview.getViewMatrixOrigin();
        Texture.translate(mOrigin, offset.x, offset.y, offset.z);
        setViewMatrix(mOrigin);
    }

    /**
     * Retrieves a component from the internal list using its ordinal value
     *
     * @param order The component ordinal type
     * @return Returns the component if it exists, or null otherwise
     */
    @Override
    public iGlComponent getComponent(DrawOrder order) {
        // Null for components that were not constructed, for example VIEWFINDER_SWITCH when no 360
        // mod is attached.
        return mComponents[order.ordinal()];
    }

    /**
     * Get a reference to the texture atlas
     *
     * @return Reference to the texture atlas
     */
    @Override
    public iTextureAtlas getTextureAtlas() {
        // Assumes the TEXTURE_ATLAS slot holds a component implementing iTextureAtlas; otherwise
        // this cast throws ClassCastException.
        return ((iTextureAtlas) (mComponents[DrawOrder.TEXTURE_ATLAS.ordinal()]));
    }

    /**
     * Sets the blend function to draw with alpha correctly
     */
    @Override
    public void resetBlendFunc() {
        // GL_ONE for the source factor assumes colors are premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * This method is called from another thread, it will be up to you to sync from the gl thread.
     */
    @Override
    public void atlasLoaded() {
        if (Util.DEBUG) {
            Log.d(TAG, "Atlas loaded");
        }
        // OR-ing makes repeated calls harmless. Whether the atlas or preview start comes first
        // does not matter.
        synchronized (this) {
            mDeferredFlags |= ATLAS_LOADED_FLG;
            checkDeferredLoading();
        }
    }

    /**
     * This is called when atlas loaded or when start preview is started
     */
    private void checkDeferredLoading() {
        // check to see whether we can deferred loaded this.
        if (mDeferredFlags != (PREVIEW_STARTED_FLG | ATLAS_LOADED_FLG)) {
            return;
        }

        // A Handler built with no arguments uses the looper of the thread that constructed this
        // TextureManager, so this block runs there, not on the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (TextureManager.this) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "INITIALIZE for deferred loading");
                    }
                    mDeferredLoading = true;

                    // signals listeners that gl components are ready to be loaded
                    for (iGlComponent component : mComponents) {
                        // Only UNINITIALIZED components are moved to INITIALIZE. The next onDraw
                        // loads their deferred textures, which is why a render is requested.
                        if (component != null && iGlComponent.TextureInitState.UNINITIALIZED == component.mTexInitState) {
                            component.setTextureInitState(iGlComponent.TextureInitState.INITIALIZE);
                        }
                    }

                    // request a render so the deferred textures get loaded
                    mRenderer.requestRenderSurface();
                }
            }
        });
    }

    /**
     * Dispatches the event to all components sorted in order from
     * last to first (so the most important items at the top are called first).
     *
     * @param event The motion event that was performed
     * @return true if processed, false otherwise
     */
    public boolean onUiEvent(final MotionEvent event) {
        boolean res = false;
        // Touch events are ignored until onSurfaceChanged has supplied a size, since coordinates
        // are converted against it.
        if (mViewSize == null) {
            return res;
        }
        //process view port
        MotionEvent ev = GlToolBox.convertToGlWorldCoords(event,mViewSize);
        if(Util.VERBOSE) {Log.v(TAG,"onUiEvent "+ev);}

        // Walks from last drawn to first, so the topmost component sees the event first. The first
        // component that returns true stops the dispatch.
        for (int i = mComponents.length - 1; i >= 0; i--) {
            if (mComponents[i] != null && iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState) {
                if(Util.VERBOSE) {Log.v(TAG,"sending to "+mComponents[i]);}
                if (mComponents[i].onUiEvent(ev)) {
                    res = true;
                    break;
                }
            }
        }
        // The converted event is recycled right after dispatch, so components must not keep a
        // reference to it.
        ev.recycle();
        return res;
    }

    /**
     * Dispatches the event to all components sorted in order from
     * last to first (so the most important items at the top are called first).
     *
     * @param keyCode Code of the event
     * @param event Event in question
     * @return true if processed, false otherwise
     */
     public boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean res = false;
        // Key events are likewise dropped until a surface size is known, though the size is not
        // used for them.
        if (mViewSize == null) {
            return res;
        }
        if(Util.VERBOSE) {Log.v(TAG,"onKeyEvent "+event);}

        for (int i = mComponents.length - 1; i >= 0; i--) {
            if (mComponents[i] != null && iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState) {
                if(Util.VERBOSE) {Log.v(TAG,"sending to "+mComponents[i]);}
                if (mComponents[i].onKeyEvent(keyCode, event)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
