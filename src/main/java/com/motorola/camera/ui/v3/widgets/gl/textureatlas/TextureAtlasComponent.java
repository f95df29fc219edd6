package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureAtlas;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture.DPI;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** Implements a {@link iTextureAtlas} using {@link iGlComponent} */
public class TextureAtlasComponent extends iGlComponent implements iTextureAtlas {
    private static final String TAG = TextureAtlasComponent.class.getSimpleName();

    private static final int INVALID_TEX_ID = -1;

    /** DPI of camera's display */
    DPI mDisplayDpi;

    /** atlas DPI that will be loaded */
    DPI mAtlasDpi;

    /** the atlas texture bitmap loader {@link FutureTask} */
    private FutureTask<AtlasHolder> mAtlasFutureTask;

    /** texture ID corresponding to the atlas texture in GPU memory */
    private int mId;

    /** map of available DrawableIDs and there associated attributes */
    private AtlasMap mAtlasMap;

    /**
     * Constructs the {@link iTextureAtlas} {@link iGlComponent}
     * 
     * @param textureManager the {@link iTextureManager} to be called upon
     * @param renderer {@link iRenderer} to be used to provide underlying render
     *            compute
     */
    public TextureAtlasComponent(final iTextureManager textureManager, final iRenderer renderer) {
        // Starts with no GPU texture so an unload before any load deletes nothing. The map starts
        // empty, so lookups before loading return an empty rect or throw.
        super(textureManager, renderer);
        mId = INVALID_TEX_ID;
        mAtlasMap = new AtlasMap();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        mDisplayDpi = mRenderer.getSurfaceDpi();
        // Only starts the bitmap decode on a background thread. The GPU upload happens later in
        // loadTexturesDeferred, which blocks on that decode.
        loadAtlasImageIntoMemory();
        return false;
    }

    @Override
    protected boolean loadTexturesDeferred() {
        loadAtlasImageIntoGpu();
        return true;
    }

    @Override
    protected void unloadTextures() {
        // After this, getSpriteData throws for every resource until the next GPU load installs a
        // new map.
        mAtlasMap.clear();
        if (INVALID_TEX_ID != mId) {
            GlToolBox.deleteTexture(mId);
            mId = INVALID_TEX_ID;
        }
    }

    @Override
    public void onCameraStateEntry(final States newState) {
        // nothing to be done
    }

    @Override
    public void onCameraStateExit(final States oldState) {
        // nothing to be done
    }

    /** vertices and texture positions associated with the texture atlas */
    static final float[] VERTICES_DATA = new float[] {
            // vertices
            -1f, -1f, 0f,
            // textures
            0f, 1f,
            // vertices
            1f, -1f, 0f,
            // textures
            1f, 1f,
            // vertices
            -1f, 1f, 0f,
            // textures
            0f, 0f,
            // vertices
            1f, 1f, 0f,
            // textures
            1f, 0f
    };

    /**
     * Computes the Vertice data for the specified DrawableIs
     * 
     * @param resource android Drawable ID to compute vertice data for
     * @return vertice data or null if the drawableID is invalid
     */
    private float[] getVerticeData(final int resource) {
        // return nothing for an invalid drawableID
        if (!mAtlasMap.containsKey(resource)) {
            return null;
        }

        final RectF rect = getNormalizedAltasRect(resource);
        final float[] vertices = new float[VERTICES_DATA.length];
        System.arraycopy(VERTICES_DATA, 0, vertices, 0, VERTICES_DATA.length);
        // Each vertex is 5 floats (x, y, z, u, v), so u sits at 3, 8, 13, 18 and v at 4, 9, 14,
        // 19. Vertices 0 and 2 are the left edge, and 0 and 1 are the bottom, matching v = 1 at y
        // = -1 in VERTICES_DATA.
        vertices[3] = vertices[13] = rect.left;
        vertices[4] = vertices[9] = rect.bottom;
        vertices[8] = vertices[18] = rect.right;
        vertices[14] = vertices[19] = rect.top;
        if (Util.VERBOSE) Log.v(TAG, "getVerticeData -> res:" + resource + " vertices:" + Arrays.toString(vertices));
        return vertices;
    }

    @Override
    public RectF getNormalizedAltasRect(final int resource) {
        return mAtlasMap.containsKey(resource) ? mAtlasMap.get(resource).mFrameRel : new RectF();
    }

    @Override
    public synchronized SpriteData getSpriteData(final int resource) throws NoSuchElementException {
        if (!mAtlasMap.containsKey(resource)) {
            throw new NoSuchElementException("Sprite not found");
        }

        final AtlasData data = mAtlasMap.get(resource);
        final SpriteData spriteData = new SpriteData();
        // Copies, so callers cannot alter the atlas entries.
        spriteData.mSourceSize = new Point(data.mSourceSize);
        spriteData.mSpriteSize = new Rect(data.mSpriteSourceSize);
        spriteData.mAtlasDpi = mAtlasDpi;
        spriteData.mVerticeData = getVerticeData(resource);
        return spriteData;
    }

    @Override
    public Point getAtlasSize() {
        return mAtlasMap.getAtlasSize();
    }

    /**
     * Texture loader which loads all the Atlas images in to the system memory
     * and is invoked from a separate thread
     */
    class LoadAtlasImageCallable implements Callable<AtlasHolder> {
        /** Drawable resource ID to load */
        private final int mResource;

        /** DPI to load */
        private DPI mDpiToLoad;

        public LoadAtlasImageCallable(final int texture, final DPI dpiToLoad) {
            mResource = texture;
            mDpiToLoad = dpiToLoad;
        }

        @Override
        public AtlasHolder call() throws Exception {
            if (Util.DEBUG) Log.d(TAG, "Loading atlas bitmap for DPI:" + mDisplayDpi);
            final long startNanos = SystemClock.elapsedRealtimeNanos();

            AtlasHolder atlas = getAtlasMap(mDpiToLoad);
            // A null bitmap means the requested density had no BitmapDrawable. The retry at
            // XHDPI_SCALE can still yield null.
            if (atlas.mAtlas == null) {
                // if the default bitmap could not be loaded, then load and
                // image of size XHDPI_SCALE (the default DPI)
                mDpiToLoad = DPI.XHDPI_SCALE;
                atlas = getAtlasMap(mDpiToLoad);
            }
            if (Util.DEBUG) Log.d(TAG, "Atlas image loaded (dur:" + (SystemClock.elapsedRealtimeNanos() - startNanos)
                    / 1000f / 1000f + "ms)");

            // notify anybody interested that the bitmap loading is finished
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextureManager.atlasLoaded();
                }
            });
            return atlas;
        }

        /**
         * Gets the mapping between Drawable IDs and there corresponding DPI
         * values.
         * 
         * @return A mapping of drawableIDs to AtlasData
         */
        private AtlasHolder getAtlasMap(DPI atlasDpi) {
            AtlasMap atlasMap = null;
            // No separate LDPI atlas exists here; the mdpi map is used.
            if (DPI.LDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasmdpi();
            } else if (DPI.MDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasmdpi();
            } else if (DPI.HDPI_SCALE == atlasDpi) {
                atlasMap = new Atlashdpi();
            } else if (DPI.XHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxhdpi();
            } else if (DPI.HDPI400_SCALE == atlasDpi) {
                // Rounded up to the next atlas density. atlasDpi is rewritten so the bitmap
                // density and the reported mAtlasDpi match the chosen map.
                atlasDpi = DPI.XXHDPI_SCALE;
                atlasMap = new Atlasxxhdpi();
            } else if (DPI.XXHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxxhdpi();
            } else if (DPI.HDPI560_SCALE == atlasDpi) {
                atlasDpi = DPI.XXXHDPI_SCALE;
                atlasMap = new Atlasxxxhdpi();
            } else if (DPI.XXXHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxxxhdpi();
            } else {
                // Fall back to xhdpi
                atlasMap = new Atlasxhdpi();
            }

            final AtlasHolder atlas = new AtlasHolder();
            atlas.mAtlasMap = atlasMap;
            atlas.mAtlasDpi = atlasDpi;
            atlas.mAtlas = getAtlasBitmapFor(atlasDpi);
            return atlas;
        }

        /**
         * Returns the bitmap of the atlas for the given DPI.
         * 
         * @param dpi DPI to get the bitmap resource from
         * @return bitmap
         */
        private Bitmap getAtlasBitmapFor(final DPI dpi) {
            Bitmap bm = null;
            final Resources res = CameraApp.getInstance().getResources();
            final Drawable drawable = res.getDrawableForDensity(mResource, dpi.mDensity, null);

            // Also covers a null drawable. The resulting null bitmap triggers the XHDPI fallback
            // in call().
            if (drawable instanceof BitmapDrawable) {
                bm = ((BitmapDrawable) drawable).getBitmap();
            } else {
                Log.w(TAG, "Unable to load atlas bitmap for " + dpi);
            }
            return bm;
        }
    }

    /**
     * Loads the Atlas into memory. This is a pre-requisite for loading the Atlas
     * into the GPU.
     */
    private void loadAtlasImageIntoMemory() {
        if (Util.DEBUG) Log.d(TAG, "loadAtlasImageIntoMemory");
        // A load still in progress, for example after resume/pause/resume, is reused rather than
        // started twice. A finished task is replaced by a fresh load.
        if (mAtlasFutureTask != null && !mAtlasFutureTask.isDone()) {
            if (Util.DEBUG) Log.d(TAG,
                    "Atlas loading has already been started. Probably from resume/pause/resume condition");
        } else {
            // atlas drawable to load; the loader picks the density
            final int atlas = R.drawable.drawable_atlas_texture;
            mAtlasFutureTask = new FutureTask<TextureAtlasComponent.AtlasHolder>(new LoadAtlasImageCallable(atlas,
                    mDisplayDpi));
            final Thread th = new Thread(mAtlasFutureTask);
            th.start();
        }
    }

    /**
     * Waits for the atlas to finish loading into memory and then proceeds to
     * load into to the GPU.
     */
    private synchronized void loadAtlasImageIntoGpu() {
        if (Util.DEBUG && !mAtlasFutureTask.isDone()) {
            Log.d(TAG, "loadAtlasImageIntoGpu -> need to wait for atlas to load into memory");
        }

        AtlasHolder atlas = null;
        try {
            // wait for the Atlas bitmap to finish loading
            atlas = mAtlasFutureTask.get();

        } catch (final InterruptedException | ExecutionException e) {
            Log.w(TAG, "loadAtlasImageIntoGpu -> Exception while waiting for atlas to load", e);
            // On failure mId stays INVALID_TEX_ID and the map is not replaced. The failed task is
            // done, so the next loadTextures starts a new load.
            return;
        }

        if (atlas.mAtlas == null) {
            Log.w(TAG, "loadAtlasImageIntoGpu -> no atlas bitmap available");
            return;
        }
        mAtlasDpi = atlas.mAtlasDpi;
        mAtlasMap = atlas.mAtlasMap;
        if (Util.DEBUG) Log.d(TAG, "loadAtlasImageIntoGpu -> load GPU");
        final long startNanos = SystemClock.elapsedRealtimeNanos();

        // The atlas is bound on texture unit 2. The ID is kept so unloadTextures can delete it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        mId = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlas.mAtlas, 0);
        GlToolBox.checkGlError("texImage2D");
        // Cleared so the next loadTextures always decodes again instead of reusing this result.
        mAtlasFutureTask = null;

        if (Util.DEBUG) Log.d(TAG, "loadAtlasImageIntoGpu -> loaded (dur:"
                + (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000f / 1000f + "ms)");
    }

    /**
     * Simple container class that holds the Atlas bitmap, a map of it's
     * contents and the DPI of this atlas.
     */
    private class AtlasHolder {
        Bitmap mAtlas;
        AtlasMap mAtlasMap;
        ResourceTexture.DPI mAtlasDpi;
    }

    @Override
    public void onDraw(final float[] mvpMatrix, final float[] mMatrix, final float[] stMatrix) {
        // Don't do anything
    }

    @Override
    public boolean onPreDraw(final float[] mvpMatrix, final float[] mMatrix, final float[] stMatrix) {
        return false;
    }

    @Override
    public void onSurfaceChanged(final PreviewSize previewSize) {
        // Don't do anything
    }

}
