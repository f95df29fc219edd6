package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.callables.SetDisplayOrientationCallable;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.iThumbnail;

import java.lang.ref.WeakReference;

/**
 * GL Photo Texture
 */
public class ThumbnailTexture extends BatchDrawTexture implements iThumbnail {
    /**
     * Exactly one of icon, bitmap, YUV postview or offscreen texture is made visible, chosen by
     * mTextureState in setState. The play icon is shown on top for VIDEO.
     */
    private static final String TAG = ThumbnailTexture.class.getSimpleName();
    
    private static final int ICON_BACKGROUND_COLOR = 0xff222222;

    // Origin used to compute the distance for draw order
    private static final Vector3F ORIGIN = new Vector3F();

    /**
     * Tracks the asynchronous ThumbnailManager load, separately from TextureState.
     */
    public enum ThumbnailLoadState { UNLOADED, LOADING, LOADED };
    
    // Used to cache raw intent data
    private CameraData mData;
    
    // For offset sorted list
    private float mDistanceToOrigin;
    
    // Reference to photo roll
    protected WeakReference<PhotoRollInterface> mPhotoRollInterface = new WeakReference<PhotoRollInterface>(null);

    // Thumbnail seq id
    private int mSeqId;
    
    // BestShot
    private boolean mIsBestShot;
    
    // Rendering predraw
    private boolean mThumbnailPreDraw;
    /**
     * These are set in onPreDraw and read by onProgramSetup and onRender in the same pass.
     */
    private boolean mIconPreDraw;
    private boolean mPlayPreDraw;
    
    // Preview size
    protected PreviewSize mViewSize;
    
    // Thumbnail texture state and load state
    protected enum TextureState { UNKNOWN, RESOURCE, LOADED_BITMAP, UNLOADED_BITMAP, LOADED_YUV, OFFSCREEN };
    /**
     * Set to UNKNOWN in the constructor. Switching on a null enum would throw.
     */
    private TextureState mTextureState;
    private ThumbnailLoadState mThumbLoadState = ThumbnailLoadState.UNLOADED;

    // Texture types
    protected RoundedRectangleOffScreenTexture mOffScreenTexture;
    protected RoundedRectangleBitmapTexture mBmpThumbnailTex;
    protected PostViewTexture mYuvThumbnailTex;

    private PaddedResourceTexture mIconTex;
    private ResourceTexture mPlayTex;
    
    // Is texture loaded
    protected boolean mTextureLoaded;
    
    // Set the icon resource matching the thumbnail type
    protected void initResource() {
        setResource(mType == ThumbnailType.SECURE_LOCK ? 198 : 197, mType);
    }
    
    // Cached size for unloaded thumbnail
    private PointF mCachedLayoutSize;
    protected ThumbnailType mType;
    
    /**
     * Constructor
     * @param pRenderer Renderer
     * @param pSeqId Thumbnail seqId
     * @param pType Thumbnail type
     * @param pPhotoRollInterface Photo roll
     */
    public ThumbnailTexture(iRenderer pRenderer, int pSeqId, ThumbnailType pType, PhotoRollInterface pPhotoRollInterface) {
        super(pRenderer);

        // mType must be set before initResource, which picks the icon from it.
        mType = pType;
        mSeqId = pSeqId;
        
        mBmpThumbnailTex = new RoundedRectangleBitmapTexture(pRenderer);
        mYuvThumbnailTex = new PostViewTexture(pRenderer);
        mOffScreenTexture = new RoundedRectangleOffScreenTexture(pRenderer);
        
        mPlayTex = new ResourceTexture(pRenderer);
        // Play icon resource
        mPlayTex.setResource(106);
        
        mIconTex = new PaddedResourceTexture(pRenderer);

        mPhotoRollInterface = new WeakReference<PhotoRollInterface>(pPhotoRollInterface);

        // setState sets visibility on every sub-texture, so all of them must exist before this
        // call.
        setState(TextureState.UNKNOWN);
        
        // Load texture only resource texture, jpg/yuv load texture when the texture will be drawn
        initResource();
    }

    /**
     * Set Resource
     */
    protected synchronized void setResource(int id, ThumbnailType pType) {
        mType = pType;
        
        // 1st unload texture
        mBmpThumbnailTex.unloadTexture();
        mYuvThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
                
        // 2nd Load resource texture
        mIconTex.setResource(id);
        // Visibility is applied last, after the image textures are unloaded and the icon is set.
        mIconTex.setBackgroundColor(ICON_BACKGROUND_COLOR);
        
        setState(TextureState.RESOURCE);

        // Apply after all stuff is loaded
        setVisibility(true);
    }

    /**
     * Set Bitmap
     * @param bitmap Bitmap to use with texture.
     */
    @Override
    public synchronized void setBitmap(Bitmap bitmap, ThumbnailType pType) {
        // Ignore if a bitmap is already loaded
        if (TextureState.LOADED_BITMAP == mTextureState) {
            if (Util.DEBUG) Log.d(TAG, "Offscreen available, ignore Bitmap");
            // The first bitmap wins while in LOADED_BITMAP. After unloadThumbnail moves to
            // UNLOADED_BITMAP, a new bitmap is accepted again.
            return;
        }
        
        // Set before setState so the play icon visibility matches the new type.
        mType = pType;
        
        // Unload yuv thumbnail
        mYuvThumbnailTex.unloadTexture();

        // Set bitamp and update visibility
        mBmpThumbnailTex.setBitmap(bitmap, false);
        // The state must change before setPhotoScale, which sizes from the texture the state
        // selects.
        setState(TextureState.LOADED_BITMAP);
        mThumbLoadState = ThumbnailLoadState.LOADED;
        
        // Get layout size, used to cache the value 
        mCachedLayoutSize = mBmpThumbnailTex.getLayoutSize();
        if (Util.DEBUG) {
            Log.d(TAG, "Setting cached image size: " + mCachedLayoutSize);
        }
        
        // Set scale
        setPhotoScale(true);
        
        // Apply after all stuff is loaded
        setVisibility(true);
    }
    
    /**
     * Set YUV data
     * @param data Image data
     * @param pSize Preview size
     * @param cameraId Camera id
     * @param pType Thumbnail type
     * @param pIsBestShot True if BestShot thumbnail
     * @param pCaptureOrientation Capture orientation
     */
    public synchronized void setYuv(byte[] data, PreviewSize pSize, int cameraId, ThumbnailType pType, boolean pIsBestShot, int pCaptureOrientation) {
        mType = pType;
        // Set before setPhotoScale so getImageSize reads the YUV texture's size.
        setState(TextureState.LOADED_YUV);
        
        // Consider postview loaded
        mThumbLoadState = ThumbnailLoadState.LOADED;
        mIsBestShot = pIsBestShot;
        
        CameraApp app = CameraApp.getInstance();
        int displayOrientation = SetDisplayOrientationCallable.getDisplayOrientation(app.getCameraInfo(cameraId));
        mYuvThumbnailTex.setYuvData(data, pSize.width, pSize.height, displayOrientation, pCaptureOrientation);
        
        // Set scale
        setPhotoScale(true);

        if (app.getFrontCameraId() == cameraId) {
            // Inverse x or z axis for front camera
            float factor = mDisplayOrientation == 0 || mDisplayOrientation == 180 ? -1.0f : 1.0f;
            // Both x and y are negated only for the front camera when display orientation is 0 or
            // 180.
            mYuvThumbnailTex.setScale(factor, factor, 1.0f);
        }
        
        // Apply after all stuff is loaded
        setVisibility(true);
    }

    /**
     * Get image size
     * @return Image size for the current texture state
     */
    public synchronized PointF getImageSize() {
        // RESOURCE, BITMAP, YUV, OFF_SCREEN
        switch (mTextureState) {
            case RESOURCE:
                return mIconTex.getLayoutSize();
            case LOADED_BITMAP:
                return mBmpThumbnailTex.getLayoutSize();
            case UNLOADED_BITMAP:
                // Within this class, UNLOADED_BITMAP is entered only from LOADED_BITMAP, after
                // setBitmap filled this cache.
                return mCachedLayoutSize;
            case LOADED_YUV:
                return mYuvThumbnailTex.getLayoutSize();
            case OFFSCREEN:
                float width = mOffScreenTexture.getSize().x;
                float height = mOffScreenTexture.getSize().y;
                return new PointF(width,height);
            case UNKNOWN:
            default:
                // A zero size makes setPhotoScale divide by zero. That is float division, so it
                // yields Infinity rather than throwing.
                return new PointF(0,0);
        }
    }


    /**
     * Get Scaled width size
     * @return Scaled value
     */
    @Override
    public synchronized float getScaledWidth() {
        // Get scale
        Vector3F scale = getPostScale();
        float value = 0;

        // TODO use camera native size
        // Check type and retreive size
        switch (mTextureState) {
            case RESOURCE:
                // TODO use padding texture
                value = mIconTex.getLayoutSize().x;
                // The icon uses its unscaled layout size, unlike the bitmap and YUV cases.
                break;
            case LOADED_BITMAP:
                value = mBmpThumbnailTex.getScaledWidth();
                break;
            case UNLOADED_BITMAP:
                value = mCachedLayoutSize.x;
                break;
            case LOADED_YUV:
                value = mYuvThumbnailTex.getScaledWidth();
                break;
            case OFFSCREEN:
                value = mOffScreenTexture.getSize().x;
                break;
            case UNKNOWN:
            default:
                break;
        }

        // abs keeps the result non-negative whatever the signs of the scale and the size.
        return Math.abs(scale.x * value);
    }

    /**
     * Get Scaled height size
     * @return Scaled value
     */
    @Override
    public synchronized float getScaledHeight() {
        // Get scale
        Vector3F scale = getPostScale();
        float value = 0;

        // TODO use camera native size
        // Check type and retrieve size
        switch (mTextureState) {
            case RESOURCE:
                value = mIconTex.getLayoutSize().y;
                break;
            case LOADED_BITMAP:
                value = mBmpThumbnailTex.getScaledHeight();
                break;
            case UNLOADED_BITMAP:
                value = mCachedLayoutSize.y;
                break;
            case LOADED_YUV:
                value = mYuvThumbnailTex.getScaledHeight();
                break;
            case OFFSCREEN:
                value = mOffScreenTexture.getSize().y;
                break;
            case UNKNOWN:
            default:
                break;
        }

        return Math.abs(scale.y * value);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#loadTexture()
     */
    @Override
    public synchronized void loadTexture() {
        mBmpThumbnailTex.loadTexture();
        mYuvThumbnailTex.loadTexture();

        // Load icons
        mPlayTex.loadTexture();
        mIconTex.loadTexture();

        // onDraw and onPreDraw call loadTexture lazily while this flag is false.
        mTextureLoaded = true;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#unloadTexture()
     */
    @Override
    public synchronized void unloadTexture() {
        mBmpThumbnailTex.unloadTexture();
        mYuvThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
        mPlayTex.unloadTexture();
        mIconTex.unloadTexture();

        deleteTexture();

        // Hides every sub-texture. getImageSize then reports 0,0 until a new resource, bitmap, YUV
        // or FBO is set.
        setState(TextureState.UNKNOWN);
        mTextureLoaded = false;

        // Set load state
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }
    
    public synchronized void deleteTexture() {
        mBmpThumbnailTex.deleteTexture();
        mPlayTex.deleteTexture();
        mIconTex.deleteTexture();
    }

    @Override
	protected synchronized void onDraw(float[] pProjection, float[] pView) {
        // Check state
        if (!mTextureLoaded) {
            loadTexture();
        }
        
        // Build Model View matrix;
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Rebuilt every frame from the current model matrix.
        multiplyMatrix(mMvpMatrix, mMMatrix, pProjection);
        
		// Update Thumbnail
        mBmpThumbnailTex.draw(mMvpMatrix, pView);
        mYuvThumbnailTex.draw(mMvpMatrix, pView);
        mOffScreenTexture.draw(mMvpMatrix, pView);

        // Draw icons
        mIconTex.draw(mMvpMatrix, pView);
        mPlayTex.draw(mMvpMatrix, pView);
	}

    @Override
    public synchronized boolean onPreDraw() {
        // Return if initialization is missing.
        if (!mTextureLoaded) {
            loadTexture();
        }
        
        // Check visibility
        mThumbnailPreDraw = mBmpThumbnailTex.mVisible ? mBmpThumbnailTex.onPreDraw() : false;
        mIconPreDraw = mIconTex.mVisible ? mIconTex.onPreDraw() : false;
        mPlayPreDraw = mPlayTex.mVisible ? mPlayTex.onPreDraw() : false;
        
        // Return true if thumbnail or icon need to be drawn
        return mThumbnailPreDraw || mIconPreDraw || mPlayPreDraw;
    }
    
    @Override
    public synchronized Shader onProgramSetup() {
        // One shader serves the whole batch, taken from the first texture that needs drawing.
        // onRender then renders every flagged texture with it.
        if (mThumbnailPreDraw) {
            return mBmpThumbnailTex.onProgramSetup();
        } else if (mIconPreDraw) {
            return mIconTex.onProgramSetup();
        } else { // mPlayPreDraw
            return mPlayTex.onProgramSetup();
        }
    }
    
    @Override
    public synchronized void onRender(Shader pShader, float[] pProjection, float[] pView) {
        // Build Model View matrix;
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, pProjection);
        
        if (mThumbnailPreDraw) {
            mBmpThumbnailTex.onRender(pShader, mMvpMatrix, pView);
        }

        // Draw icons
        if (mIconPreDraw) {
            mIconTex.onRender(pShader, mMvpMatrix, pView);
        }
        
        if (mPlayPreDraw) {
            mPlayTex.onRender(pShader, mMvpMatrix, pView);
        }
    }
    
    @Override
    public synchronized void onPostDraw(Shader pShader) {
        mIconTex.onPostDraw(pShader);
    }
    
    @Override
    public synchronized void setAlpha(float pAlpha) {
        super.setAlpha(pAlpha);
        // Each sub-texture draws itself, so alpha is forwarded to all of them.
        mBmpThumbnailTex.setAlpha(pAlpha);
        mYuvThumbnailTex.setAlpha(pAlpha);
        mOffScreenTexture.setAlpha(pAlpha);
        mIconTex.setAlpha(pAlpha);
        mPlayTex.setAlpha(pAlpha);
    }
    
	@Override
	public void setPostTranslation(float pX, float pY, float pZ) {
		setPostTranslation(new Vector3F(pX, pY, pZ));
	}
    
    @Override
    public void setPostTranslation(Vector3F pTranslation) {
        super.setPostTranslation(pTranslation);
        // Kept in step for draw-order sorting. The float overload also routes through here.
        mDistanceToOrigin = ORIGIN.distance(pTranslation);
    }

    @Override
    public void setPreRotation(float pRot, float pXAxis, float pYAxis, float pZAxis) {
        setPreRotation(new Rotation(pRot, pXAxis, pYAxis, pZAxis));
    }

    @Override
    public void setPreRotation(Rotation pRotation) {
        // PostViewTexture overwrites mRot on this same Rotation object after super has received
        // it.
        super.setPreRotation(pRotation);
        mYuvThumbnailTex.setPreRotation(pRotation);
    }

    @Override
    public void setPostScale(float pXAxis, float pYAxis, float pZAxis) {
        setPostScale(new Vector3F(pXAxis, pYAxis, pZAxis));
    }
    
    @Override
    public void setPostScale(Vector3F pScale) {
        super.setPostScale(pScale);
        // Inverse x and y scale keeps the play icon's drawn size fixed. A thumbnail scale of 2
        // gives the icon 0.5. A zero scale yields Infinity.
        mPlayTex.setPostScale(1 / pScale.x, 1 / pScale.y, pScale.z);
    }

    @Override
    public void setDisplayOrientation(int pDisplayOrientation) {
        super.setDisplayOrientation(pDisplayOrientation);
        mYuvThumbnailTex.setDisplayOrientation(pDisplayOrientation);
    }
    
    // 
    // iThumbnail methods
    //
    
    @Override
    public CameraData getCameraData() {
        return mData;
    }

    @Override
    public int getSeqId() {
        return mSeqId;
    }
    
    public OffScreenTexture getFbo() {
        return mOffScreenTexture;
    }
    
    @Override
    public boolean isBestShot() {
        return mIsBestShot;
    }

    @Override
    public synchronized boolean isPostView() {
        return TextureState.LOADED_YUV == mTextureState;
    }
    
    @Override
    public synchronized boolean isSaveThumb() {
        return TextureState.LOADED_BITMAP == mTextureState || TextureState.UNLOADED_BITMAP == mTextureState;
    }
    
    /**
     * Set capture thumbnail data
     * @param pData Thumbnail data
     */
    public void setCameraData(CameraData pData) {
       setCameraData(pData, true);
    }

    /**
     * Set capture thumbnail data
     * @param pData Thumbnail data
     * @param applyBitmap True to apply the decoded thumbnail bitmap
     */
    public void setCameraData(CameraData pData, boolean applyBitmap) {
        mData = pData;
        // Missing keys read as false and 0, so by default there is no best shot and no rotation.
        // pData must not be null.
        mIsBestShot = pData.getBundle().getBoolean("BEST_SHOT");

        byte[] data = mData.getBundle().getByteArray("THUMB_DATA");
        int orientation = mData.getBundle().getInt("ORIENTATION");

        if (null != data) {
            if (Util.DEBUG) {
                Log.d(TAG, "Found thumbnail data with orientation:" + orientation);
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (orientation != 0) {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.preRotate(orientation);
                // A 90 or 270 rotation swaps the width and height of the resulting bitmap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                        false);
            }
            
            // With applyBitmap false, only mData and mIsBestShot change, and the texture state is
            // left as is.
            if (applyBitmap) {
                // Set the thumbnail
                setBitmap(bitmap, ThumbnailType.PHOTO);
            }
        }
    }
    
    /**
     * Captured FBO
     */
    public void setCapturedFbo(boolean pIsVideo) {
        if (Util.DEBUG) Log.d(TAG, "setCapturedFbo isVideo:" + pIsVideo);
        // Set type
        mType = pIsVideo ? ThumbnailType.VIDEO: ThumbnailType.PHOTO;
        // Set before setPhotoScale so the size comes from the offscreen texture.
        setState(TextureState.OFFSCREEN);
        
        // Set scale
        setPhotoScale(true);
    }

    /**
     * Set View size
     * @param pSize View size
     */
    public void setViewSize(PreviewSize pSize) {
        // This must be called before any setPhotoScale, which dereferences mViewSize.
        mViewSize = pSize;
        
        // TODO change signature, used view width or height to update padding
        PointF imageSize = mIconTex.getScaledSize();
        float density = mRenderer.getSurfaceDensity();

        // Pad the icon so it fills 75% of the view
        // TODO remove 75% constant
        float padBottom = (mViewSize.height * 0.75f - imageSize.y) / (2 * density);
        float padLeft = (mViewSize.width * 0.75f - imageSize.x) / (2 * density);

        mIconTex.setPadding(new Region(padLeft, padBottom, padLeft, padBottom));
    }
    
    /**
     * Load thumbnail
     */
    public synchronized void loadThumbnail() {
        // A load starts only from RESOURCE, UNLOADED_BITMAP or UNKNOWN.
        if (TextureState.LOADED_BITMAP != mTextureState && TextureState.LOADED_YUV != mTextureState
                && TextureState.OFFSCREEN != mTextureState) {
            
            // Load thumbnail
            if (Util.VERBOSE) Log.v(TAG, "loadThumbnail " + this);
            // Marked LOADING before the request, so unloadThumbnail can cancel it.
            mThumbLoadState = ThumbnailLoadState.LOADING;
            ThumbnailManager.getInstance().loadThumbnail(this);
        }
    }

    /**
     * Cancel thumbnail load
     */
    public void cancelThumbnail() {
        ThumbnailManager.getInstance().cancelThumbnail(this);
    }
    
    /**
     * Unload thumbnail
     */
    // TODO unsynchronize GL Thread
    public synchronized void unloadThumbnail() {
        // A no-op when already UNLOADED or showing the FBO.
        if (ThumbnailLoadState.UNLOADED != mThumbLoadState && TextureState.OFFSCREEN != mTextureState) {
            if (Util.VERBOSE) Log.v(TAG, "unloadThumbnail " + this);

            // If thumbnail in load state, cancel it
            if (ThumbnailLoadState.LOADING == mThumbLoadState) {
                // Unload
                cancelThumbnail();
            }
            
            // Only a bitmap is freed here. In LOADED_YUV the load state becomes UNLOADED but the
            // texture state is kept.
            if (TextureState.LOADED_BITMAP == mTextureState) {
                // Unload GL Texture
                mBmpThumbnailTex.unloadTexture();
                
                // Bitmap unloaded, update texture state
                setState(TextureState.UNLOADED_BITMAP);
            }
            
            // Update thumbnail state
            mThumbLoadState = ThumbnailLoadState.UNLOADED;
        }
    }

    /**
     * Unload YUV thumbnail
     */
    public synchronized void unloadYuvThumbnail() {
        // Unload GL Texture
        mYuvThumbnailTex.unloadTexture();

        // Update load state
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }

    /**
     * Translate preview content, adjust size and translation
     * @param pRelayout True if relayout is requested.
     */
    public void setPhotoScale(boolean pRelayout) {
        // TODO remove old scale
        Vector3F scale = getPostScale();

        // Used to adjust for portrait/landscape ratios
        int orientation = getDisplayOrientation();

        // Retrieve image size
        PointF imageSize = getImageSize();

        // TODO move to Texture class
        //----------------------------------------------
        // Get plane max size from orientation
        float maxWidth = orientation == 0 || orientation == 180 ? mViewSize.width : mViewSize.height ;
        // Orientation 90 or 270 swaps the view axes. For a 1080x1920 view at 90, the max is
        // 1920x1080. A 400x300 image then scales by min(4.8, 3.6) = 3.6.
        float maxHeight = orientation == 0 || orientation == 180 ? mViewSize.height : mViewSize.width;
        
        // Get scale factor
        float scaleFactor = Math.min(maxWidth / imageSize.x, maxHeight / imageSize.y);
        
        // Set the post scale
        Vector3F newScale = new Vector3F(scaleFactor, scaleFactor, 0);
        setPostScale(scaleFactor, scaleFactor, 0);
        //----------------------------------------------
        
        PhotoRollInterface pri = mPhotoRollInterface.get();
        // Relayout happens only when the scale changed, the caller asked for it, and the photo
        // roll is still referenced.
        if (!scale.equals(newScale) && pri != null && pRelayout) {
            pri.requestRelayout();
        }

        // Logging calls getScaledWidth and getScaledHeight, which lock this object.
        if (Util.VERBOSE) Log.v(TAG, "setPhotoScale - bitmap:" + imageSize + ", scale:" + getPostScale() + ", final scaled size:" + getScaledWidth() + "x" + getScaledHeight());
    }
    

    /**
     * Get distance to origin used for draw order
     * @return Distance to origin
     */
    public float getDistanceToOrigin() {
        return mDistanceToOrigin;
    }
    
    /**
     * Get load state
     * @return Load state
     */
    public ThumbnailLoadState getThumbnailLoadState() {
        // Locked to match the synchronized writers of mThumbLoadState.
        synchronized (this) {
            return mThumbLoadState;
        }
    }
    
    /**
     * Get Thumbnail type
     * @return Thumbnail type
     */
    public ThumbnailType getThumbnailType() {
        return mType;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(TAG).append("( ");
        
        // Append cameradata
        builder.append(mData != null ? mData.getUri() : "");
        builder.append(", seqId: ").append(mSeqId);
        builder.append(", Type: ").append(mType);
        builder.append(", ViewSize: ").append(mViewSize);
        builder.append(", state: ").append(mTextureState);
        builder.append(", LoadState: ").append(mThumbLoadState);
        builder.append(")");
        
        return builder.toString();
    }
    
    /**
     * Update texture state
     * @param pState New texture state
     */
    protected synchronized void setState(TextureState pState) {
        // Image textures stay hidden in UNLOADED_BITMAP and UNKNOWN, so nothing is drawn until the
        // next load.
        mTextureState = pState;
        
        if (Util.VERBOSE) Log.v(TAG, "setState: " + this + " to " + mTextureState);

        // Update visibility
        switch (mTextureState) {
            case RESOURCE:
                mBmpThumbnailTex.setVisibility(false);
                mYuvThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(true);
                break;
            case LOADED_BITMAP:
                mBmpThumbnailTex.setVisibility(true);
                mYuvThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            case UNLOADED_BITMAP:
                mBmpThumbnailTex.setVisibility(false);
                mYuvThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            case LOADED_YUV:
                mBmpThumbnailTex.setVisibility(false);
                mYuvThumbnailTex.setVisibility(true);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            case OFFSCREEN:
                mBmpThumbnailTex.setVisibility(false);
                mYuvThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(true);
                mIconTex.setVisibility(false);
                break;

            case UNKNOWN:
            default:
                mBmpThumbnailTex.setVisibility(false);
                mYuvThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
        }
        
        // Update play icon visibility
        mPlayTex.setVisibility(mType == ThumbnailType.VIDEO);
    }

    /**
     * YUV Texture with postview effect
     */
    protected static class PostViewTexture extends YuvTexture {
        // Captured thumbnail orientation
        private int mCaptureOrientation;
        
        /**
         * Constructor
         * @param pRenderer Renderer
         */
        public PostViewTexture(iRenderer pRenderer) {
            super(pRenderer);
        }
        
        @Override
        public void setPreRotation(float pRot, float pXAxis, float pYAxis, float pZAxis) {
            setPreRotation(new Rotation(pRot, pXAxis, pYAxis, pZAxis));
        }
        
        @Override
        public void setPreRotation(Rotation pRotation) {
            // The caller's angle is discarded. For example, capture orientation 90 with offset 0
            // gives -90.
            pRotation.mRot = -mCaptureOrientation - getOrientationOffset();
            super.setPreRotation(pRotation);
        }
        
        @Override
        public PointF getLayoutSize() {
            PointF size = super.getLayoutSize();
            // At 90 or 270 the size is reported swapped. For example, 640x480 becomes 480x640.
            return (mCaptureOrientation == 0 || mCaptureOrientation == 180) ? size : new PointF(size.y, size.x);
        }
        
        public synchronized void setYuvData(byte[] byteBuffer, int width, int height, int pDisplayOrientation, int pCaptureOrientation) {
            // Stored before super.setYuvData so getLayoutSize and setPreRotation use the new
            // orientation from then on.
            mCaptureOrientation = pCaptureOrientation;
            super.setYuvData(byteBuffer, width, height, pDisplayOrientation);
        }
    }
}
