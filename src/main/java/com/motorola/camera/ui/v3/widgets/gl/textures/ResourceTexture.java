package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureAtlas;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * ResourceTexture object.
 */
public class ResourceTexture extends BitmapTexture {
    private static final String TAG = "ResourceTexture";

    /**
     * The Resource to use to create the texture.
     */
    private int mResource = INVALID_RES;

    /**
     * Whether the conversion of resource -> bitmap should be lazily performed.
     */
    private boolean mLazyLoad;

    /**
     * Density of the rendering surface.
     */
    private DPI mDisplayDpi = mRenderer.getSurfaceDpi();

    /**
     * Density of the atlas the current resource comes from.
     */
    private DPI mResourceDpi = mDisplayDpi;

    /**
     * INVALID RES
     */
    public static final int INVALID_RES = -1;

    /**
     * Constructor for ResourceTexture.
     *
     * @param renderer - the Renderer associated with this iNode
     */
    public ResourceTexture(iRenderer renderer) {
        // setResource ignores INVALID_RES, so nothing is loaded until a real id is set.
        this(renderer, INVALID_RES);
    }

    /**
     * Constructor for ResourceTexture.
     *
     * @param renderer - the Renderer associated with this iNode
     * @param resId - android resource
     */
    public ResourceTexture(iRenderer renderer, int resId) {
        super(renderer);
        setResource(resId);
    }

    /**
     * Unsupported
     * @param bitmap
     */
    @Override
    public synchronized void setBitmap(Bitmap bitmap) {
        // Unsupported, use setResource
    }

    /**
     * @param res - Resource id
     *
     * Sets the bitmap shown by this view.
     */
    public synchronized void setResource(int res) {
        setResource(res, false);
    }

    /**
     * Sets the bitmap shown by this view, allows for lazy reloading
     * forcefully if the texture already exists.
     *
     * @param res - Resource id
     *
     * Sets the bitmap shown by this view.
     */
    public synchronized void setResource(int res, boolean force) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setResource -> to:" + (res == INVALID_RES ? "INVALID_RES" : res) +
                    " for: " + this);
        }
        // The same id is skipped unless forced, and INVALID_RES never replaces the current
        // resource. Without an atlas, loading is deferred to onPreDraw.
        if ((force || mResource != res) && (res != INVALID_RES)) {
            mResource = res;
            if (mRenderer.getTextureAtlas() != null) {
                loadResource();
            } else {
                mLazyLoad = true;
            }
        }
    }

    /**
     *
     * @return the resource associated with this
     */
    public synchronized int getResource() {
        return mResource;
    }

    @Override
    public synchronized boolean onPreDraw() {
        // Without a resource, this draws only when marked dirty; otherwise the frame is skipped.
        if (INVALID_RES == mResource) {
            if (mDirty) {
                loadTexture();
            } else {
                return false;
            }
        }

        // Only valid entry point to deleting the texture.
        if (mDeleteTex) {
            deleteTexture();
            return false;
        }

        // A deferred or failed load is retried on every pre-draw until the atlas lookup succeeds.
        if (mLazyLoad) {
            loadResource();
        }

        if (mUpdateVertices) {
            updateVerticesVbo();
        }

        return true;
    }

    @Override
    public synchronized void deleteTexture() {
        if (Util.VERBOSE) {
            Log.v(TAG, "deleteTexture -> " + this);
        }
        // Clearing the flag makes the VBO deletion run once per request.
        if (mDeleteTex) {
            GlToolBox.deleteVbo(mVbo);
            mVbo = 0;
            mDeleteTex = false;
        }
    }

    /**
     * No texture of its own is generated or bound; drawing uses texture unit 2.
     */
    @Override
    protected void generateTexture() {
    }

    @Override
    protected boolean shouldBindTexture() {
        return false;
    }

    @Override
    protected int getActiveTexture() {
        return GLES20.GL_TEXTURE2;
    }

    @Override
    protected void setViewScale() {
        // The pre-scale is half the scaled size; for example, a 96x48 sprite gets a scale of 48,
        // 24.
        setPreScale(mScaledSize.x / 2.0f, mScaledSize.y / 2.0f, 1.0f);
    }

    @Override
    public String toString() {
        return super.toString() + ", res:" + mResource + ", " +
                "lazyLoad:" + mLazyLoad + ", dpi:" + mResourceDpi;
    }


    protected void loadResource() {
        try {
            iTextureAtlas.SpriteData textureData =
                    mRenderer.getTextureAtlas().getSpriteData(mResource);
            mSourceSize = textureData.mSourceSize;

            mResourceDpi = textureData.mAtlasDpi;
            // Sprite pixels are converted from the atlas density to the display density. For
            // example, a 60 px sprite from a 3.0 atlas on a 2.0 display becomes 60 x 2/3 = 40.
            mScaledSize.set(
                    textureData.mSpriteSize.width() * DPI.getScale(mResourceDpi, mDisplayDpi),
                    textureData.mSpriteSize.height() * DPI.getScale(mResourceDpi, mDisplayDpi));

            setPreScale(mScaledSize.x / 2.0f, mScaledSize.y / 2.0f, 1.0f);

            // This shifts the sprite from its place in the source image to be centered, with y
            // flipped to point up. For a 100x100 source with a sprite at left 10, top 10, 20 wide
            // and 20 high, the result is (-30, 30).
            setPreTranslation(
                    -(mSourceSize.x / 2.0f - (textureData.mSpriteSize.left +
                            textureData.mSpriteSize.width() / 2.0f)),
                    mSourceSize.y / 2.0f - (textureData.mSpriteSize.top +
                            textureData.mSpriteSize.height() / 2.0f),
                    0);
            setVerticesData(textureData.mVerticeData);
            mLazyLoad = false;
            if (Util.VERBOSE) {
                Log.v(TAG, "loadResource -> " + this);
            }
        } catch (NoSuchElementException e) {
            // A missing sprite keeps the lazy flag set, so onPreDraw retries and logs this warning
            // on every frame.
            mLazyLoad = true;
            Log.w(TAG, "Resource not found in atlas " + mResource);
        }
    }

    /**
     * Types of Densities required for materials.
     *
     */
    public static enum DPI {
        LDPI_SCALE(.75f, 120),
        MDPI_SCALE(1.0f, 160),
        HDPI_SCALE(1.5f, 240),
        XHDPI_SCALE(2.0f, 320),
        HDPI400_SCALE(2.5f, 400),
        XXHDPI_SCALE(3.0f, 480),
        HDPI560_SCALE(3.5f, 560),
        XXXHDPI_SCALE(4.0f, 640);

        /**
         * The scaling factor
         */
        public final float mScale;

        /**
         * The densities this config represents
         */
        public final int mDensity;

        /**
         * Maps densities to the DPI config
         */
        private static final TreeMap<Integer, ResourceTexture.DPI> DPI_MAP =
                new TreeMap<Integer, ResourceTexture.DPI>();
        static {
            // The map is keyed by density so getDpi can do a floor lookup.
            ResourceTexture.DPI[] dpis = ResourceTexture.DPI.values();
            for (ResourceTexture.DPI dpi : dpis) {
                DPI_MAP.put(dpi.mDensity, dpi);
            }
        }

        /**
         * Constructor for a DPI configuration
         *
         * @param scale scaling factor
         * @param density densities representing this config.
         */
        private DPI(float scale, int density) {
            mScale = scale;
            mDensity = density;
        }

        /**
         * Gets the scale between two configs
         * @param atlasDpi texture dpi
         * @param newDpi new dpi
         * @return scale
         */
        public static float getScale(
                ResourceTexture.DPI atlasDpi, ResourceTexture.DPI newDpi) {
            // This is the display scale over the atlas scale; for example, an MDPI atlas on an
            // XXHDPI display gives 3.0 / 1.0 = 3.
            return newDpi.mScale / atlasDpi.mScale;
        }

        /**
         * @param density in question
         * @return the DPI to use for this density
         */
        public static DPI getDpi(int density) {
            // This takes the highest listed density not above the input. For example, 300 maps to
            // HDPI_SCALE (240), anything above 640 to XXXHDPI_SCALE, and anything below 120 falls
            // back to LDPI_SCALE.
            Map.Entry<Integer, DPI> entry = DPI_MAP.floorEntry(density);
            if (null == entry) {
                entry = DPI_MAP.firstEntry();
            }
            return entry.getValue();
        }
    }
}
