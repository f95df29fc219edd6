package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.DefaultViewfinder;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.MinimapViewfinder;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.SphericalViewfinder;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.SplitScreenViewfinder;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.UltraWideViewfinder;
import com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.ViewfinderTexture;

import java.util.concurrent.Semaphore;

/**
 * A {@link com.motorola.camera.ui.v3.widgets.gl.textures.Texture} that displays the camera preview
 * on the surface. It holds the
 * {@link com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders.ViewfinderTexture}
 * that renders the preview frames coming from the camera.
 *
 */
public class CameraPreviewTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {
    private static final boolean USE_CAMERA_UPDATE_THREAD = true;
    private static final int SETUP_SURFACE_MSG = 1;
    private static final int EXIT_SURFACE_MSG = 2;
    /**
     * Milliseconds setupSurface waits for the update thread to create the SurfaceTexture.
     */
    private static final long UPDATE_THREAD_WAIT = 1000L;
    private static final String TAG = CameraPreviewTexture.class.getSimpleName();
    private static final String THREAD_TAG = CameraUpdateThread.class.getSimpleName();

    private CameraUpdateThread mCameraUpdateThread;
    private boolean mFrameTimeEnable;

    /**
     * The component to which this texture belongs.
     */
    private iGlComponent mComponent;

    /**
     * The current viewfinder setting.
     */
    private int mViewfinderSetting;

    /**
     * The viewfinder texture that should be unloaded. This texture is used when switching between
     * viewfinder textures.
     */
    private ViewfinderTexture mViewfinderTextureToUnload;

    /**
     * The viewfinder texture that renders the preview.
     */
    public ViewfinderTexture mViewfinderTexture;

    /**
     * The GL_TEXTURE_EXTERNAL_OES texture the camera frames are rendered to.
     */
    private int mTextureID;

    /**
     * The surface to which we'll draw the camera preview frames.
     */
    private SurfaceTexture mSurface = null;

    /**
     * Allows throttling by disabling updates recieved by the camera.
     */
    private boolean mEnabled = true;

    /**
     * Flag set when an update is available for pickup.
     */
    private boolean mUpdateAvailable;

    /**
     * Transform matrix of the surface texture, updated on each new frame in onDraw.
     */
    private float[] mSTMatrix=new float[16];

    /**
     * Used for keeping track of frame rate.
     */
    private int mFrameCount = 0;
    /**
     * Frame-rate window starts at construction and restarts each time a rate is reported.
     */
    private long mStartTime = System.nanoTime();

    private PreviewSize mViewSize;
    private PreviewSize mPreviewSize;

    /**
     * Semaphore used to wait until the update thread's handler is ready.
     */
    private Semaphore mSemaphore = null;

    /**
     * Class constructor.
     *
     * @param renderer The renderer associated to this texture.
     * @param component The component to which this texture belongs.
     */
    public CameraPreviewTexture(iRenderer renderer, iGlComponent component) {
        super(renderer);

        Matrix.setIdentityM(mSTMatrix, 0);
        Matrix.setIdentityM(mMMatrix, 0);
        mComponent = component;
        mViewfinderSetting = 0;
        mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
    }

    /**
     * Class constructor.
     *
     * @param cp The {@link com.motorola.camera.ui.v3.widgets.gl.textures.CameraPreviewTexture} that
     *           should be copied.
     * @param component The component to which this texture belongs.
     */
    public CameraPreviewTexture(CameraPreviewTexture cp, iGlComponent component) {
        super(cp);

        // Only the texture id, enabled flag, ST matrix and sizes are copied; the surface and
        // update thread are not.
        mTextureID = cp.mTextureID;
        mEnabled = cp.mEnabled;
        System.arraycopy(cp.mSTMatrix, 0, mSTMatrix, 0, cp.mSTMatrix.length);
        mComponent = component;

        if (cp.mViewSize != null) {
            mViewSize = new PreviewSize(cp.mViewSize.width, cp.mViewSize.height);
        }

        if (cp.mPreviewSize != null) {
            mPreviewSize = new PreviewSize(cp.mPreviewSize.width, cp.mPreviewSize.height);
        }

        // mViewfinderSetting is still this object's own 0 here, and 0 never short-circuits, so a
        // default or ultra-wide viewfinder is always created.
        setViewfinderSetting(mViewfinderSetting);
    }

    /**
     * Class Constructor that uses null component.
     *
     * @param renderer The renderer associated to this texture.
     * @see CameraPreviewTexture
     */
    public CameraPreviewTexture(iRenderer renderer) {
        this(renderer, null);
    }

    /**
     * Allows throttling the redraw if we are paused.
     * @param enabled True is enabled (non paused) and false is disabled (paused).
     */
    public synchronized void setEnabled(boolean enabled) {
        if (Util.DEBUG) {
            Log.d(TAG, "setEnabled: " + enabled);
        }

        mEnabled = enabled;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#setDisplayOrientation(int)
     */
    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        mViewfinderTexture.setDisplayOrientation(mDisplayOrientation);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#setAlpha(float)
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mViewfinderTexture.setAlpha(mAlpha);
    }

    /**
     * Turns on and off reporting of frame rate
     *
     * @param enable indicates if frame rate should be calculated or not
     */
    public synchronized void reportFps(boolean enable) {
        mFrameTimeEnable = enable;
    }

    /**
     * Updates the view size and preview size along with the viewfinder texture.
     *
     * @param viewSize The view size to set.
     * @param previewSize The preview size to set.
     */
    @Override
    public synchronized void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        mPreviewSize = previewSize;

        mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
        setPostScale(mViewfinderTexture.getPreviewScale());
    }

    /* (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#loadTexture()
     */
    @Override
    public synchronized void loadTexture() {
        // One permit: the CameraUpdateThread constructor takes it on this thread, so the acquire
        // below blocks until run() releases it after mHandler exists.
        mSemaphore = new Semaphore(1);

        // Start the thread that owns the SurfaceTexture and wait for its handler
        mCameraUpdateThread = new CameraUpdateThread();
        mCameraUpdateThread.start();

        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The external texture lives on unit 1; onDraw selects the same unit before
        // updateTexImage.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        int texture = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // Must exist before SETUP_SURFACE_MSG is sent, because the handler builds the
        // SurfaceTexture from mTextureID.
        mTextureID = GlToolBox.generateTexture(texture);


        mViewfinderTexture.loadTexture();

        /**
         * Connect the generated surface texture to the camera interface.
         *
         * The surface is created on the update thread, so wait here for a short time
         * until it is available.
         */
        setupSurface();
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#unloadTexture()
     */
    @Override
    public synchronized void unloadTexture() {
        // Order: the listener is detached and the surface released before the looper quits, so no
        // frame callback arrives for a dead thread.
        mViewfinderTexture.unloadTexture();

        releaseSurface();

        // Quits the looper and ends the thread; each loadTexture starts a fresh thread.
        mCameraUpdateThread.mHandler.sendEmptyMessage(EXIT_SURFACE_MSG);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#onPreDraw(float[], float[])
     */
    @Override
    public void onPreDraw(float[] vpMatrix, float[] stMatrix) {
    	mViewfinderTexture.onPreDraw(vpMatrix, stMatrix);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#onDraw(float[], float[])
     */
    @Override
    protected synchronized void onDraw(float[] vpMatrix, float[] stMatrix) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        // Frames that arrive while disabled still set mUpdateAvailable, so the newest frame is
        // latched on the first draw after re-enabling. A null surface, such as after the setup
        // wait times out, skips latching entirely.
        if (mEnabled && mUpdateAvailable && mSurface != null) {

            // Update the surface texture
            mSurface.updateTexImage();
            mSurface.getTransformMatrix(mSTMatrix);
            mViewfinderTexture.setSTMatrix(mSTMatrix);

            // Report frame rate
            if (mFrameTimeEnable) {
                ++mFrameCount;

                long endTime = System.nanoTime();
                // Seconds elapsed; rate is ms per frame, e.g. 30 frames in 1.0 s gives 33.3 ms and
                // reports round(1000 / 33.3) = 30 fps, at most once a second.
                final double duration = (endTime - mStartTime) / 1000000000.d;
                if (duration >= 1.0) {
                    final double rate = duration * 1000.0 / mFrameCount;
                    if (Util.VERBOSE) {
                        Log.v(TAG, "ms / frame: " + rate + " - fps: " + 1000 / rate);
                    }
                    Notifier.getInstance().notify(Notifier.TYPE.VIEWFINDER_FRAME_RATE, Math.round((1000.0f / (float) rate)));
                    mFrameCount = 0;
                    mStartTime = endTime;
                }
            }

            // This was signaled, and was picked up, clear it.
            mUpdateAvailable = false;
        }

        // Check if we need to unload previous textures
        if (mViewfinderTextureToUnload != null) {
            // Old viewfinders are unloaded here in the draw pass; setViewfinderSetting only queues
            // them.
            mViewfinderTextureToUnload.unloadTexture();
            mViewfinderTextureToUnload = null;
        }

        // If we need to load the new texture, do it now
        if (!mViewfinderTexture.isLoaded()){
        	// A newly switched viewfinder is loaded lazily on its first draw.
        	mViewfinderTexture.loadTexture();
        }

        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mViewfinderTexture.draw(mMvpMatrix, stMatrix);
    }

    /**
     * Draw on offscreen mode.
     *
     */
    public synchronized void drawToOffscreen(float[] vpMatrix, float[] stMatrix) {

        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // If we need to load the new texture, do it now
        if (!mViewfinderTexture.isLoaded()) {
            mViewfinderTexture.loadTexture();
        }

        mViewfinderTexture.drawToOffscreen(mMvpMatrix,stMatrix);
    }

    /**
     * SurfaceTexture callback. Marks when updates are available.
     * @param surfaceTexture - The surface texture to use.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The lock is held only for the flags; requestRenderSurface is called outside it so the
        // renderer is not entered while this monitor is held.
        boolean enabled;
        synchronized (this) {
            mUpdateAvailable = true;
            enabled = mEnabled;
        }

        if (enabled) {
            mRenderer.requestRenderSurface();
        }
    }

    /**
     * Sets the viewfinder type. 1 is split screen, 2 is minimap, 3 is spherical,
     * anything else goes back to default.
     *
     * @param viewfinderType
     *            The setting that defines the viewfinder preview
     */
    public synchronized void setViewfinderSetting(int viewfinderType) {

        // Repeating a non-zero setting is a no-op, but 0 always rebuilds, so a change of
        // ultra-wide mode is picked up.
        if ((mViewfinderSetting == viewfinderType) && (viewfinderType != 0))
            return;

        mViewfinderSetting = viewfinderType;
        mViewfinderTextureToUnload = mViewfinderTexture;

        switch (viewfinderType) {
        case 1:
            mViewfinderTexture = new SplitScreenViewfinder(mRenderer, mComponent);
            break;

        case 2:
            mViewfinderTexture = new MinimapViewfinder(mRenderer, mComponent);
            break;

        case 3:
            mViewfinderTexture = new SphericalViewfinder(mRenderer, mComponent);
            break;

        default:
            // Normal
        	if(CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode()){
        		mViewfinderTexture = new UltraWideViewfinder(mRenderer, mComponent);
        	}
        	else{
        		mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
        	}
            break;
        }

        // If there are no sizes set, don't put the Viewfinder up yet
        if ((mViewSize != null) && (mPreviewSize != null)) {
            mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
            setPostScale(mViewfinderTexture.getPreviewScale());
        }

        // The new viewfinder gets the latest transform so it can draw before the next frame is
        // latched.
        mViewfinderTexture.setSTMatrix(mSTMatrix);
    }

    /**
     * Gets the current offset for the preview. A non-zero offset represents a
     * translation while a zero represents a center location.
     *
     */
    public synchronized float getPreviewOffset() {
        return mViewfinderTexture.getPreviewOffset();
    }

    /**
     * Pass-thru to the viewfinder texture
     */
    public synchronized boolean hasHighlight() {
        return mViewfinderTexture.hasHighlight();
    }

    /**
     * Returns if touch screen events can be managed by the viewfinder.
     *
     * @return The possibility to receive touch events
     */
    public synchronized boolean canTakeUiEvent() {
        return mViewfinderTexture.canTakeUiEvent();
    }

    /**
     * Returns if the touch event stream should be processed by the viewfinder.
     *
     * @param pr first coordinate passed to the viewfinder
     * @param ps second coordinate passed to the viewfinder
     * @return The possibility to receive touch events
     */
    public synchronized boolean shouldProcessUiEventStream(
            float pr, float ps) {
        return mViewfinderTexture.shouldProcessUiEventStream(pr, ps);
    }

    public synchronized boolean onScroll(float deltaX, float deltaY) {
        return mViewfinderTexture.onScroll(deltaX, deltaY);
    }

    public synchronized boolean onFling(float vx, float vy) {
        return mViewfinderTexture.onFling(vx, vy);
    }

    public synchronized boolean onDoubleTap() {
        return mViewfinderTexture.onDoubleTap();
    }

    public synchronized boolean onScale(float scaleFactor) {
        return mViewfinderTexture.onScale(scaleFactor);
    }

    /**
     * Pass-thru to the viewfinder texture
     */
    public synchronized void resetPosition() {
        mViewfinderTexture.resetPosition();
    }

    /**
     * Pass-thru to the viewfinder texture
     */
    public void onInitStartPreviewEnter() {
        mViewfinderTexture.onInitStartPreviewEnter();
    }

    /**
     * Pass-thru to the viewfinder texture
     */
    public void onInitStartPreviewExit() {
        mViewfinderTexture.onInitStartPreviewExit();
    }

    /* Pass through callbacks to viewfinder textures */
    public void onViewfinderTooltipShow() {
        mViewfinderTexture.onViewfinderTooltipShow();
    }

    public void onViewfinderTooltipHide() {
        mViewfinderTexture.onViewfinderTooltipHide();
    }

    /**
     * Releases the used surface.
     */
    private synchronized void releaseSurface() {
        if (Util.DEBUG) {
            Log.d(TAG, "releaseSurface " + mSurface);
        }

        if (mSurface != null) {
            // Clean up the surface
            mSurface.setOnFrameAvailableListener(null, null);
            mSurface.release();
            mSurface = null;
            // Tells the renderer the surface is gone by passing null.
            mRenderer.setSurface(mSurface);
        }
    }

    /**
     * Sets up the surface.
     */
    private synchronized void setupSurface() {
        // Try initializing the surface
        mCameraUpdateThread.mHandler.sendEmptyMessage(SETUP_SURFACE_MSG);

        // Now wait for the surface to be initialized
        try {
            // wait() fully releases this monitor, even though loadTexture holds it too, letting
            // the handler enter its synchronized block and notify. After the timeout, execution
            // continues with mSurface possibly still null.
            wait(UPDATE_THREAD_WAIT);
        } catch (InterruptedException e) {
            Log.e(TAG, "Setup failed", e);
            throw new RuntimeException("Failed to setup surface");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "setupSurface " + mSurface);
        }
    }

    /**
     * Returns the view point details of the viewfinder texture.
     */
    public Bundle get360ViewPointBundle() {
        return mViewfinderTexture.get360ViewPointBundle();
    }

    /**
     * Thread that owns the surface texture and receives its frame updates.
     *
     */
    private class CameraUpdateThread extends Thread {
        public Handler mHandler;

        /**
         * Runs on the caller's thread and needs mSemaphore already created; taking the permit here
         * makes loadTexture wait for run().
         */
        private CameraUpdateThread() {
            super(THREAD_TAG);

            try {
                mSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            if (Util.DEBUG) {
                Log.v(TAG, "CameraUpdateThread started");
            }

            // Created after Looper.prepare, so messages are handled on this thread.
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch(msg.what) {
                    case SETUP_SURFACE_MSG:
                        synchronized (CameraPreviewTexture.this) {
                            // Built on this thread while holding the texture's monitor; notify
                            // wakes setupSurface.
                            mSurface = new SurfaceTexture(mTextureID);
                            mSurface.setOnFrameAvailableListener(CameraPreviewTexture.this);
                            mRenderer.setSurface(mSurface);

                            CameraPreviewTexture.this.notify();
                        }
                        break;

                    case EXIT_SURFACE_MSG:
                        Looper.myLooper().quit();
                        break;
                    }

                    return true;
                }
            });

            // Released only once mHandler is assigned, so callers never see a null handler.
            mSemaphore.release();
            Looper.loop();

            if (Util.DEBUG) {
                Log.v(TAG, "CameraUpdateThread stopped");
            }
        }
    }
}
