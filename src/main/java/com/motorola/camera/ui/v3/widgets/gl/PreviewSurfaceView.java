/*
 * Hosts the OpenGL layer drawn over the camera preview and routes its rendering, input and layout
 * queries. The constructor sizes the drawing buffer to at most 1920x1080 pixels and picks a
 * matching dpi. It then installs a context factory that tries GLES 3.0 and falls back to 2.0, and
 * a renderer whose constructor creates the TextureManager. The renderer forwards the GL thread's
 * create, resize and draw callbacks to the TextureManager, and exposes an iRenderer API for screen
 * metrics, offsets, brightness and calls into the preview component. Components can force
 * continuous rendering through a weakly held set; when the set empties, the base mode read from
 * the feature config applies again.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.BgProcTouchManager;
import com.motorola.camera.ui.v3.uicomponents.IglCameraPreviewComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * {@link com.motorola.camera.ui.v3.uicomponents.IglCameraPreviewComponent}
 *
 * class used to display OpenGL graphics over a mCameraPreviewComponent
 * inside {@linkplain
 * com.motorola.camera.ui.v3.uicomponents.IglCameraPreviewComponent
 * }
 *
 * This class also handles rendering of SurfaceTexture located in this area. By default the surface
 * is rendered only when updated, but could be set to render continuously. Mainly used for
 * animations with associated components. Those are reset after the paused state to render only when
 * dirty
 */
public class PreviewSurfaceView extends GLSurfaceView {

    private static final String TAG = PreviewSurfaceView.class.getSimpleName();

    /**
     * Margin subtracted from the base offset for HD widescreen previews on 2:1 screens that have a
     * soft TSB; it is multiplied by the surface density after the subtraction.
     */
    public static final float MARGIN_TOP_18V9_NAV = 8;

    public static final float SCALE_FACTOR_DEFAULT = 1f;

    /**
     * Assigned by the SurfaceTextureRenderer constructor, so it is non-null once this view's
     * constructor has run.
     */
    private TextureManager mTextureManager;

    /**
     * These margins are in density-independent units; getYOffsetIfNotWideScreen multiplies them by
     * the surface density, which comes from the possibly reduced dpi chosen in setupSurface.
     */
    private static final float STANDARD_OFFSET = 48;
    private static final float BOTTOM_MARGIN_TSB = 112;
    private static final float BOTTOM_MARGIN_TSB_18_9 = 144;
    private static final float BOTTOM_MARGIN_WITHOUT_TSB = 160;

    private SurfaceTextureRenderer mRenderer;

    /**
     * Set by ContextFactory to 3.0 or 2.0 when a context is created successfully; it stays 0 until
     * the first context exists.
     */
    private double mGlesVersion;

    // base render mode: continuously when true, otherwise only when dirty
    private boolean mRenderContinues;

    /**
     * True only between onResume and onPause; onPreviewStarted does nothing while it is false.
     */
    private boolean mIsActive;

    /**
     * The renderer's dispatchEvent, startActivity, checkPermission, displayLicensesDialog and
     * getBgProcTouchManager dereference this without a null check, so it must be set before
     * components call them.
     */
    private IglCameraPreviewComponent mCameraPreviewComponent;

    /**
     * Pixel size of the GL buffer given to setFixedSize; mMaxSurfaceSize and mSurfaceDpi hold the
     * capped size and dpi that getMaxSurfaceConfig produced for it.
     */
    private Point mSurfaceSize;
    private ResourceTexture.DPI mSurfaceDpi;
    private Point mMaxSurfaceSize;

    // true when the screen is at least twice as tall as it is wide
    private boolean mLargeScreenFlag = false;

    // 1920*1080 for fullHD
    private static final int GL_SURFACE_MAX_PIXEL_SIZE = 1920 * 1080;

    public PreviewSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // get surface dpi, could be different from native dpi
        Activity activity = (Activity) getContext();
        // The cast requires the view to be inflated with an Activity context; any other Context
        // throws ClassCastException here.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (Util.DEBUG)
            Log.d(TAG, metrics.toString());

        Point realSize = new Point();
        // getRealSize reports the full display, including system bars, so the ratio below uses the
        // physical screen.
        display.getRealSize(realSize);

        // The ratio depends on the orientation at construction. For example, 1080x2160 in portrait
        // gives 2.0 and sets the large flag, 1080x1920 gives about 1.78 and does not, and any
        // landscape size gives less than 1.
        float ratio = (float) realSize.y / realSize.x;

        // screens with a 2:1 or taller ratio are treated as large
        mLargeScreenFlag = ratio >= 2.0f;

        // The same point is passed as both the real and the raw size, so a downscale shrinks the
        // real size by exactly the factor the cap applied to the raw size.
        setupSurface(realSize, realSize, metrics.densityDpi);
        // The renderer's constructor also creates mTextureManager, which later steps and methods
        // rely on.
        mRenderer = new SurfaceTextureRenderer();
        // GLSurfaceView accepts a context factory only before setRenderer is called, hence this
        // order.
        setEGLContextFactory(new ContextFactory());

        setRenderer(mRenderer);

        // This has to follow the renderer's creation because it writes mRenderer.mFrameTimeEnable.
        // setRenderMode in turn is only valid after setRenderer.
        onDebugConfigChange();
        setRenderMode(mRenderContinues ? GLSurfaceView.RENDERMODE_CONTINUOUSLY
                       : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public void setCameraPreviewComponent(IglCameraPreviewComponent cameraPreviewComponent) {
        mCameraPreviewComponent = cameraPreviewComponent;
    }

    public void requestRenderSurface() {
        requestRender();
    }

    public void setSurface(SurfaceTexture surfaceTexture) {
        if (mCameraPreviewComponent != null) {
            mCameraPreviewComponent.setSurface(surfaceTexture);
        }
    }

    public void onRotate(int screenOrientation) {
        mTextureManager.onRotate(screenOrientation);
    }

    // passes the current view size to the texture manager again, as a surfaceChanged would
    public void onPreviewStarted() {
        // Re-sends the last size recorded by onSurfaceChanged so that the textures recompute their
        // layout. It is skipped while paused or before the first resize.
        if (mIsActive) {
            if (mRenderer.mViewSize != null) {
                // recalculate the margins
                mTextureManager.onSurfaceChanged(mRenderer.mViewSize);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is raised after the GL thread resumes and, in onPause, cleared before it
        // pauses, so onPreviewStarted only acts while rendering can run.
        mIsActive = true;
    }

    @Override
    public void onPause() {
        mIsActive = false;
        super.onPause();
        if (Util.DEBUG)
            Log.d(TAG, "onPause");
        // Empties the set of components that asked for continuous rendering, so none of them
        // carries over past the pause.
        mRenderer.mRenderContinuesComps.clear();
    }

    /**
     * onTouchEvent below consumes nothing, so touches reach the GL components only when a caller
     * passes them in here.
     */
    public boolean onUiEvent(MotionEvent event) {
        return mTextureManager.onUiEvent(event);
    }

    public float getUIScaleFactor() {
        // we get the ratio between surface size and real size
        Point realRawSize = CameraApp.getInstance().getRealRawSize();
        // Surface height over the raw display height. For example, a 1920-pixel-tall surface on a
        // 2560-pixel-tall display gives 0.75.
        return (float) mRenderer.getSurfaceSize().y / realRawSize.y;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        return mTextureManager.onKeyEvent(keyCode, keyEvent);
    }

    public void onDebugConfigChange() {
        // Only the fields are updated; the base render mode takes effect at the next
        // setRenderMode, which happens in the constructor or when the continuous set empties.
        mRenderContinues = FeatureConfig.getBoolean(
                R.string.feature_render_continues,
                R.bool.pref_camera_render_continues_default);
        mRenderer.mFrameTimeEnable = FeatureConfig.getBoolean(
                R.string.feature_hud_ui,
                R.bool.pref_camera_hud_ui_default);
    }

    /**
     * The pixel cap is applied to rawSize, and the same reduction ratio is then applied to
     * realSize. The result becomes the fixed buffer size, and the size, capped size and dpi are
     * stored for the renderer's getters.
     */
    public void setupSurface(Point realSize, Point rawSize, int surfaceDpi) {
        SurfaceConfig surfaceConfig;
        Point surfaceSize = new Point();

        // never go above max supported surface size, it would be scaled down.
        surfaceConfig = getMaxSurfaceConfig(rawSize, surfaceDpi,
                GL_SURFACE_MAX_PIXEL_SIZE);

        // if surface is downscaled keep same ratio between real and surface size
        if (!surfaceConfig.mSurfaceSize.equals(rawSize)) {
            // Example: raw 1440x2560 capped to 1080x1920 gives a factor of 0.75, so a real size of
            // 1440x2560 becomes 1080x1920. The int casts truncate any fraction.
            float reductionFactor = (float) surfaceConfig.mSurfaceSize.x / rawSize.x;
            surfaceSize.set((int) (realSize.x * reductionFactor),
                    (int) (realSize.y * reductionFactor));
        } else {
            surfaceSize.set(realSize.x, realSize.y);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Setting surfaceSize:" + surfaceSize + ", maxSurfaceSize:" +
                    surfaceConfig.mSurfaceSize + ", surfaceDpi:" + surfaceConfig.mSurfaceDpi);
        }

        SurfaceHolder holder = getHolder();
        // The buffer gets this fixed pixel size regardless of the view's layout size; the system
        // scales it to fit the view.
        holder.setFixedSize(surfaceSize.x, surfaceSize.y);

        mSurfaceSize = surfaceSize;
        mMaxSurfaceSize = surfaceConfig.mSurfaceSize;
        mSurfaceDpi = surfaceConfig.mSurfaceDpi;

        // also add in settings
        CameraApp.getInstance().getSettings().getSurfaceSizeSetting().setValue(mSurfaceSize);
    }

    /**
     * Pairs a capped buffer size with the dpi that produced it, as returned by
     * getMaxSurfaceConfig.
     */
    public static class SurfaceConfig {

        public ResourceTexture.DPI mSurfaceDpi;

        public Point mSurfaceSize;

    }

    /**
     * Starts from the dpi matching the display density. Only when the raw pixel count exceeds the
     * cap does it step to lower dpi entries, scaling the size by the ratio of the new dpi scale to
     * the initial one, until the result fits.
     */
    private static SurfaceConfig getMaxSurfaceConfig(Point rawSize, int densityDpi,
            int maxPixelSize) {
        SurfaceConfig config = new SurfaceConfig();
        // dpi matching the display density
        ResourceTexture.DPI dpi = ResourceTexture.DPI.getDpi(densityDpi);
        Point maxSize;
        // Sizes at or under the cap keep the display's own dpi and size unchanged.
        if (rawSize.x * rawSize.y > maxPixelSize) {
            boolean scaleOk = false;
            ResourceTexture.DPI initialDpi = dpi;
            do {
                // step to the previous dpi choice
                dpi = ResourceTexture.DPI.values()[dpi.ordinal() - 1];
                maxSize = new Point();
                // The size is scaled by newScale/initialScale. For example, if the scales were 4
                // and 3, 1440x2560 would become 1080x1920, which is 2,073,600 pixels and fits the
                // cap.
                maxSize.set((int) (dpi.mScale * (rawSize.x / initialDpi.mScale)),
                        (int) (dpi.mScale * (rawSize.y / initialDpi.mScale)));

                if (Util.VERBOSE) {
                    Log.v(TAG, "testing targetDpi:" + dpi + " with surface size:" + maxSize);
                }

                // test if this is ok
                scaleOk = maxSize.x * maxSize.y <= GL_SURFACE_MAX_PIXEL_SIZE;
            } while (!scaleOk);

        } else {
            // A copy is used, so the stored surface size is not the caller's Point.
            maxSize = new Point(rawSize);
        }

        config.mSurfaceSize = maxSize;
        config.mSurfaceDpi = dpi;

        return config;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false for every touch, so this view never consumes input on its own; see
        // onUiEvent.
        return false;
    }

    /**
     * GLSurfaceView calls the Renderer methods on its GL thread; components call the iRenderer
     * methods through the TextureManager.
     */
    private class SurfaceTextureRenderer implements Renderer, iRenderer {

        private MultisampleConfigChooser mConfigChooser;
        /**
         * Set from the HUD feature flag by onDebugConfigChange; it enables the frame-rate
         * measurement in onDrawFrame.
         */
        private boolean mFrameTimeEnable;
        /**
         * Null until the first onSurfaceChanged. getYOffsetIfNotWideScreen reads it without a
         * check, so that method must not run before the surface has been sized.
         */
        private PreviewSize mViewSize;

        public SurfaceTextureRenderer() {
            mTextureManager = new TextureManager(this);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            mTextureManager.onDraw();

            if (mFrameTimeEnable) {
                // Calc frame time throughput
                mFrameCount++;
                int divider = 50;
                // The counter resets at each report, so the rate is averaged over windows of 50
                // drawn frames.
                if (mFrameCount % divider == 0) {
                    long endTime = System.nanoTime();
                    double diffDurationMs = ((double)(endTime - mStartTime)) / 1000000000;
                    // Elapsed nanoseconds divided by 1e9 give seconds; multiplying by 1000 and
                    // dividing by the frame count gives ms per frame. For example, 50 frames in
                    // 0.8 s give 16 ms per frame, which is 62.5 fps, posted as 63.
                    double frameDurationMs = diffDurationMs * 1000 / mFrameCount;
                    if (Util.VERBOSE) {
                        Log.v(TAG, "ms / frame: " + frameDurationMs + " - fps: "
                            + (1000 / frameDurationMs));
                    }
                    Notifier.getInstance().notify(Notifier.TYPE.GL_FRAME_RATE, Math.round(1000 / (float) frameDurationMs));
                    mStartTime = endTime;
                    mFrameCount = 0;
                }
            }
        }

        private int mFrameCount = 0;
        /**
         * Initialized when the renderer is built, so the first window also counts any time before
         * drawing began.
         */
        private long mStartTime = System.nanoTime();

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (Util.DEBUG) {
                Log.d(TAG, "onSurfaceChanged: " + width + "x" + height);
            }

            // raise the render thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

            // Adjust the viewport based on geometry changes,
            // such as screen rotation
            GLES20.glViewport(0, 0, width, height);
            // Save the viewport for later TextureComponent creations
            // Order is x, y, width, height
            int[] viewPort = new int[4];
            viewPort[0] = 0;
            viewPort[1] = 0;
            viewPort[2] = width;
            viewPort[3] = height;
            // The viewport always starts at 0,0 and covers the full buffer; it is stored so that
            // components created later use the same bounds.
            mTextureManager.setViewPort(viewPort);

            // Recorded for onPreviewStarted and for the nav-bar and offset calculations below.
            mViewSize = new PreviewSize(width, height);
            mTextureManager.onSurfaceChanged(mViewSize);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (Util.DEBUG) {
                Log.d(TAG, "onSurfaceCreated");
                Log.d(TAG, "GL Extensions: " + extensions);
                Log.d(TAG, "Version:" + gl.glGetString(GL10.GL_VERSION));
            }

            // A missing extension is only logged; setup continues either way.
            if (!extensions.contains("OES_EGL_image_external")) {
                Log.e(TAG, "OES_EGL_image_external GL extension is not supported!");
            }
            // Enable alpha blending
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending: each fragment is weighted by its alpha and the destination
            // by one minus that alpha.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Queued rather than called directly, so texture loading runs later on the GL thread,
            // after this callback has returned.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mTextureManager.loadTextures();
                }
            });
        }

        public MultisampleConfigChooser getMultisampleConfigChooser() {
            return mConfigChooser;
        }

        @Override
        public void requestRenderSurface() {
            PreviewSurfaceView.this.requestRenderSurface();
        }

        @Override
        public void requestRenderContinuesly(iGlComponent component) {
            // Backed by a set, so a component that asks twice is counted once and a single
            // requestRenderWhenDirty removes it.
            mRenderContinuesComps.add(component);

            // The set is never empty right after an add, so this switches to continuous rendering
            // on every call.
            if (mRenderContinuesComps.size() > 0) {
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }

        @Override
        public void requestRenderWhenDirty(iGlComponent component) {
            mRenderContinuesComps.remove(component);

            // The base mode is restored only once the last requester has left. Entries dropped by
            // garbage collection leave the set without a call here and so do not trigger the
            // switch.
            if (mRenderContinuesComps.size() == 0) {
                // go back to the base rendering mode
                setRenderMode(mRenderContinues ?
                        GLSurfaceView.RENDERMODE_CONTINUOUSLY :
                        GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }

        @Override
        public void setSurface(SurfaceTexture surfaceTexture) {
            PreviewSurfaceView.this.setSurface(surfaceTexture);
        }

        @Override
        public boolean dispatchEvent(Event event) {
            return mCameraPreviewComponent.dispatchEvent(event);
        }

        @Override
        public void startActivity(Util.ActivityLaunchRequestInfo activityInfo) {
            mCameraPreviewComponent.startActivity(activityInfo);
        }

        @Override
        public void checkPermission(int newModeIndex) {
            mCameraPreviewComponent.checkPermission(newModeIndex);
        }

        @Override
        public void displayLicensesDialog() {
            mCameraPreviewComponent.displayLicensesDialog();
        }

        @Override
        public double getGlesVersion() {
            // Reflects the last successfully created context, as recorded by ContextFactory.
            return mGlesVersion;
        }

        @Override
        public float getScreenBrightness() {
            Activity activity = (Activity)getContext();
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            return layoutParams.screenBrightness;
        }

        @Override
        public void setScreenBrightness(float brightness) {
            if (Util.DEBUG) {
                Log.d(TAG, "setScreenBrightness: " + brightness);
            }

            Activity activity = (Activity)getContext();
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = brightness;
            // The window's attributes must be written back with setAttributes for the new
            // brightness to take effect; a value below 0 in screenBrightness means the system
            // default.
            window.setAttributes(layoutParams);
        }

        @Override
        public iTextureAtlas getTextureAtlas() {
            return mTextureManager != null ? mTextureManager.getTextureAtlas() : null;
        }

        @Override
        public void resetBlendFunc() {
            if (mTextureManager != null) {
                mTextureManager.resetBlendFunc();
            }
        }

        @Override
        public PointF getNavBarSize() {
            CameraApp cameraApp = CameraApp.getInstance();
            // might be 0 if no nav bar is present
            Point navBarSize = cameraApp.getNavBarSize();
            // A new PointF is returned on each call, so callers such as
            // getTsbOffsetBasedOnOrientation can modify it.
            PointF navBarSizeScaled = new PointF();

            // Converts the nav bar from raw display pixels to view pixels. For example, a 1440x168
            // bar on a 2560-pixel-tall raw display shown in a 1080x1920 view becomes 1080x126. The
            // result stays (0,0) if either dimension is 0 or the view has not been sized yet.
            if (navBarSize.x > 0 && navBarSize.y > 0 && mViewSize != null) {
                // handle case where the surface is different from the view
                Point rawSurfaceSize = cameraApp.getRealRawSize();
                float deltaY = (float) mViewSize.height / rawSurfaceSize.y;
                float deltaX = (float) mViewSize.width / rawSurfaceSize.x;

                navBarSizeScaled.set(navBarSize.x * deltaX, navBarSize.y * deltaY);
            }

            return navBarSizeScaled;
        }

        @Override
        public float getYOffsetIfNotWideScreen() {
            PreviewSize previewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
            float deviceRatio = mViewSize.getAspectRatio();
            float previewRatio = previewSize.getAspectRatio();
            float previewRatioScale = 1.0f;

            // The preview is treated as shorter than the view only when its ratio is more than
            // 0.03 below the device ratio. For example, ratios of 1.5 and 2.0 give a scale of
            // 0.75, while 1.98 and 2.0 keep 1.0.
            if (previewRatio < deviceRatio - 0.03f) {
                previewRatioScale = previewRatio / deviceRatio;
            }

            // The view height occupied by the preview; half the leftover height is the centered
            // gap used by the branches below.
            float deltaPreviewHeight = mViewSize.height * previewRatioScale;
            float surfaceDensity = mRenderer.getSurfaceDensity();
            boolean lowDensity = CameraApp.getInstance().isLowDensity(mViewSize, surfaceDensity);
            // The && binds first: the offset is scaled for HDPI surfaces that are not low density,
            // and for every MDPI surface.
            boolean offsetScale = mRenderer.getSurfaceDpi() == ResourceTexture.DPI.HDPI_SCALE &&
                    !lowDensity || mRenderer.getSurfaceDpi() == ResourceTexture.DPI.MDPI_SCALE;
            // Calculate the base offset.
            float offset;

            if (offsetScale) {
                // scale the standard offset from hdpi to xhdpi
                offset = ResourceTexture.DPI.XHDPI_SCALE.mScale * STANDARD_OFFSET /
                        ResourceTexture.DPI.HDPI_SCALE.mScale;
            } else {
                offset = STANDARD_OFFSET;
            }

            float yOffset = 0;

            // Standard previews are centered, then on 2:1 screens shifted by the density-scaled
            // offset, plus a further 32 units (160/5) when there is no soft TSB.
            if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
                if (mLargeScreenFlag) {
                    if (!CameraApp.getInstance().hasSoftTSB()) {
                        yOffset = (mViewSize.height - deltaPreviewHeight) / 2 - surfaceDensity * offset -
                                surfaceDensity * (BOTTOM_MARGIN_WITHOUT_TSB / 5);
                    } else {
                        yOffset = (mViewSize.height - deltaPreviewHeight) / 2 - surfaceDensity * offset;
                    }
                } else {
                    yOffset = (mViewSize.height - deltaPreviewHeight) / 2;
                }
            } else if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.SQUARE)) {
                // square case
                if (CameraApp.getInstance().hasSoftTSB()) {
                    // take out tsb size from top, by taking out
                    // the top tsb size, as the square can be
                    // offseted or not
                    yOffset = mRenderer.getNavBarSize().y;
                } else {
                    yOffset = 0;
                }

                // Uses CameraApp.isLargeScreen rather than mLargeScreenFlag to choose between the
                // 144 and 112 unit margins.
                float bottomMarginTsb = 0;

                if (CameraApp.getInstance().hasSoftTSB()) {
                    if (CameraApp.getInstance().isLargeScreen()) {
                        bottomMarginTsb = BOTTOM_MARGIN_TSB_18_9 * mRenderer.getSurfaceDensity();
                    } else {
                        bottomMarginTsb = BOTTOM_MARGIN_TSB * mRenderer.getSurfaceDensity();
                    }
                } else {
                    bottomMarginTsb = BOTTOM_MARGIN_WITHOUT_TSB * mRenderer.getSurfaceDensity();
                }

                // In the case of square the origin it is the center not the top of the screen.
                yOffset += (deltaPreviewHeight - mViewSize.height) / 2.0f + bottomMarginTsb;
            } else {
                // large screen with HD widescreen preview, taking TSB into consideration.
                if (mLargeScreenFlag) {

                    float bottomMargin;

                    // Only HD widescreen previews on 2:1 screens get a nonzero offset in this
                    // branch. The margin is the base offset minus 8 with a soft TSB, or plus 32
                    // without one.
                    if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)) {
                        if (CameraApp.getInstance().hasSoftTSB()) {
                            bottomMargin = offset - MARGIN_TOP_18V9_NAV;
                        } else {
                            bottomMargin = offset + BOTTOM_MARGIN_WITHOUT_TSB / 5;
                        }

                        yOffset = (mViewSize.height - deltaPreviewHeight) / 2 - surfaceDensity * bottomMargin;
                    }
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "getYOffsetIfNotWideScreen " + yOffset);
            }

            return yOffset;
        }

        @Override
        public float getTsbOffsetIfNotWideScreen() {
            PreviewSize previewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
            return getTsbOffsetIfNotWideScreen(previewSize);
        }

        @Override
        public float getTsbOffsetIfNotWideScreen(PreviewSize previewSize) {
            Configuration config = CameraApp.getInstance().getResources().getConfiguration();
            // Nonzero only in portrait, for previews other than HD widescreen, on devices with a
            // soft TSB; the value is the scaled nav-bar height.
            boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

            float tsbSize = isPortrait && !PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)
                    && CameraApp.getInstance().hasSoftTSB() ? getNavBarSize().y : 0;
            return tsbSize;
        }

        @Override
        public PointF getTsbOffsetBasedOnOrientation() {
            // Without a soft TSB, both components of the result are 0.
            if (!CameraApp.getInstance().hasSoftTSB()) {
                return new PointF();
            }

            PointF navBarSize = getNavBarSize();

            if (CameraApp.getInstance().getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait only the bar's height applies, and in landscape only its width.
                navBarSize.x = 0;
            } else {
                navBarSize.y = 0;
            }

            return navBarSize;
        }

        @Override
        public Point getSurfaceSize() {
            return mSurfaceSize;
        }

        @Override
        public Point getMaxSurfaceSize() {
            return mMaxSurfaceSize;
        }

        @Override
        public ResourceTexture.DPI getSurfaceDpi() {
            return mSurfaceDpi;
        }

        @Override
        public float getSurfaceDensity() {
            // This is the scale of the dpi after any downscale, so every density-based margin
            // follows the actual buffer resolution.
            return mSurfaceDpi.mScale;
        }

        @Override
        public void playHaptic(int feedbackConstant) {
            PreviewSurfaceView.this.performHapticFeedback(feedbackConstant);
        }

        @Override
        public void runOnGlThread(Runnable run) {
            // The Runnable runs later on the GL thread, so it may issue GL calls.
            PreviewSurfaceView.this.queueEvent(run);
        }

        @Override
        public BgProcTouchManager getBgProcTouchManager() {
            return mCameraPreviewComponent.getBgProcTouchManager();
        }

        static final boolean USE_MULTISAMPLING = false;
        /**
         * Components are held weakly: the set does not keep them alive, and a collected component
         * leaves it without calling requestRenderWhenDirty.
         */
        private Set<iGlComponent> mRenderContinuesComps =
                Collections.newSetFromMap(
                        new WeakHashMap<iGlComponent, Boolean>());
    }

    /**
     * Creates contexts for the GL thread, preferring OpenGL ES 3.0, and unloads textures when a
     * context is torn down.
     */
    private class ContextFactory implements EGLContextFactory {

        private final String CONTEXT_FACTORY_TAG = ContextFactory.class.getSimpleName();

        /**
         * Used as the attribute key for the client version, followed by the major version and the
         * EGL_NONE terminator.
         */
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            if (Util.DEBUG) {
                Log.d(TAG, "createContext");
            }

            EGLContext context;
            // try for 3.0 first
            context = createContextPriv(egl, display, eglConfig, 3.0);

            // Falls back to 2.0 only when the 3.0 attempt returns null or no context.
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                // If this attempt also fails, the failed result is returned to GLSurfaceView as
                // is.
                context = createContextPriv(egl, display, eglConfig, 2.0);
            }

            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            if (Util.DEBUG) {
                Log.d(TAG, "destroyContext");
            }

            // Textures are released before the context that owns them is destroyed.
            if (mTextureManager != null){
                mTextureManager.unloadTextures();
            }

            if (!egl.eglDestroyContext(display, context)) {
                Log.e(CONTEXT_FACTORY_TAG, "display:" + display + " context: " + context);

                // A failed destroy is fatal; the exception message carries the EGL error code.
                throw new RuntimeException("eglDestroyContex:" + egl.eglGetError());
            }
        }

        private EGLContext createContextPriv(EGL10 egl, EGLDisplay display, EGLConfig eglConfig,
                double version) {
            Log.i(CONTEXT_FACTORY_TAG, "Creating OpenGL ES " + version + " context");

            int[] attrib_list = {
                    EGL_CONTEXT_CLIENT_VERSION, (int) version, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                    attrib_list);
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                // Each successful creation overwrites the recorded version, so a fallback leaves
                // it at 2.0.
                mGlesVersion = version;
            } else {
                Log.w(CONTEXT_FACTORY_TAG,
                        "Failed to create OpenGL ES" + version + " context");
            }

            return context;
        }
    }
}
