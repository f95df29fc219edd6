package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.collision.CollisionPolicy;
import com.motorola.camera.ui.v3.widgets.gl.collision.NoCollisionPolicy;

import java.util.Collection;

/**
 * Base class for all Texture/Button components
 *
 */
public abstract class iGlComponent implements CameraStateListener {
    /**
     * mNumFrames is the number of frames per capture; VIDEO and NONE both use 0.
     */
    public enum CaptureType {
        SINGLE(1), MULTI(3), VIDEO(0), NONE(0);
        public int mNumFrames;

        CaptureType(int frames) {
            mNumFrames = frames;
        }
    }

    public enum TextureInitState {
        // uninitialized
        UNINITIALIZED,
        // need to initialize textures
        INITIALIZE,
        // completed texture initialization
        INITIALIZED
    }

    /**
     * volatile, so a state written on one thread is seen by other threads without locking.
     */
    protected volatile TextureInitState mTexInitState;

    /**
     * The gap between 1.0f and the next float, 2^-23.
     */
    protected static final float EPSILON = Math.ulp(1.0f);

    protected final iRenderer mRenderer;

    protected final iTextureManager mTextureManager;

    protected CollisionPolicy mCollisionPolicy;

    protected int mOrientation;

    protected PreviewSize mViewSize;

    /**
     * One shared instance is the default policy for every component.
     */
    private static final NoCollisionPolicy NO_COLLISION_POLICY = new NoCollisionPolicy();

    /**
     * The no-argument Handler binds to the looper of the constructing thread. A component built on
     * a thread without a Looper throws here.
     */
    protected Handler mHandler = new Handler();

    public iGlComponent(iTextureManager textureManager, iRenderer render) {
        mTexInitState = TextureInitState.UNINITIALIZED;
        mTextureManager = textureManager;
        mRenderer = render;

        mCollisionPolicy = NO_COLLISION_POLICY;
    }

    public void onRotate(int orientation) {
        mOrientation = orientation;
    }

    /**
     * triggers the texture load
     */
    public void doLoadTextures() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "doLoadTextures");
        }
        // The state becomes INITIALIZED only if loading reports success; otherwise it is left
        // unchanged.
        if (loadTextures()) {
            mTexInitState = TextureInitState.INITIALIZED;
        }
    }

    /**
     * triggers a deferred texture load
     */
    public void doLoadTexturesDeferred() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "doLoadTexturesDeferred");
        }
        // The default loadTexturesDeferred returns false, so nothing happens unless a subclass
        // overrides it.
        if (loadTexturesDeferred()) {
            mTexInitState = TextureInitState.INITIALIZED;
            // need call surface change to make sure our textures pick up the correct
            // surface size on deferred load
            if (mViewSize != null) {
                doSurfaceChanged(mViewSize);
            }
        }
    }

    /**
     * triggers the texture unload
     */
    public void doUnloadTextures() {
        // The state is reset after unloading whatever unloadTextures does.
        unloadTextures();
        mTexInitState = TextureInitState.UNINITIALIZED;
    }

    public TextureInitState getTextureInitState() {
        return mTexInitState;
    }

    public void setTextureInitState(TextureInitState newState) {
        if (Util.DEBUG) {
            Log.d(getTag(), "setTextureInitState: " + newState);
        }
        mTexInitState = newState;
    }

    /**
     * Get normalized touch coordinates
     * @param viewport
     * @param touchx
     * @param touchy
     * @return normalized point
     */
    public static PointF getNormalizedTouchCoords(int[] viewport, float touchx, float touchy) {
        // This maps pixels to -1..1 using only the viewport width and height (indices 2 and 3). Y
        // is negated because touch y grows downward. With a 1080x1920 viewport, (540, 0) maps to
        // (0, 1).
        final float x = (touchx / viewport[2]) * 2 -1;
        final float y = ((touchy / viewport[3]) * 2 -1) * -1;

        return new PointF(x, y);
    }

    protected final boolean isTexInitialized() {
        return TextureInitState.INITIALIZED == mTexInitState;
    }

    protected abstract String getTag();

    public abstract void onCameraStateEntry(States state);

    public abstract void onCameraStateExit(States state);

    /**
     * @return True if successfully loaded all resources
     */
    protected boolean loadTextures() {
        // Returning false keeps the init state unchanged in doLoadTextures.
        return false;
    }

    protected boolean loadTexturesDeferred() {
        return false;
    }

    protected void unloadTextures() {
    }

    /**
     * Stores the new surface size and, if the textures are initialized,
     * forwards it to onSurfaceChanged.
     */
    protected void doSurfaceChanged(PreviewSize viewSize) {
        // The size is stored even before initialization so doLoadTexturesDeferred can replay it
        // afterwards.
        mViewSize = viewSize;
        if (isTexInitialized()) {
            onSurfaceChanged(viewSize);
        }
    }

    public abstract void onSurfaceChanged(PreviewSize viewSize);

    /**
     * Called once per preview frame before any rendering is performed. Good
     * place to do state updates and animations.
     *
     * @param projectionMatrix
     *            - the projection matrix produced in onSurface change and
     *            passed in for redundancy
     * @param viewMatrix
     *            - the view matrix, typically identity for all general purpose
     *            button usage
     * @param vpMatrix
     *            - combination of the view and projection matrix passed in for
     *            convenience
     *
     * @return true if pre-drawer prepared this component for render, false
     *         otherwise
     */
    public abstract boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix, float[] vpMatrix);

    /**
     * Called once per preview frame to perform all GL drawing operations.
     *
     * @param mvpMatrix - the model-view-projection matrix prepared for the component
     * @param projectionMatrix - the projection matrix passed for api convenience
     * @param viewMatrix - the view matrix passed for api convenience
     */
    public abstract void onDraw(float[] mvpMatrix, float[] projectionMatrix, float[] viewMatrix);

    /**
     * Called once per frame drawn into the offscreen buffer.
     *
     * @param projectionMatrix
     *            - the projection matrix produced in onSurface change and
     *            passed in for redundancy
     * @param viewMatrix
     *            - the view matrix, typically identity for all general purpose
     *            button usage
     * @param vpMatrix
     *            - combination of the view and projection matrix passed in for
     *            convenience
     */
    public void onDrawFbo(float[] projectionMatrix, float[] viewMatrix, float[] vpMatrix) {
        // Default is no-op
        return;
    }

    /**
     * Called once per input action.
     *
     * @param ev
     * @return true if consumed false otherwise
     */
    public boolean onUiEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Called once per input key event.
     *
     * @param keyCode
     * @param event
     * @return true if consumed false otherwise
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        //Default behavior
        return false;
    }

    protected void setCollisionPolicy(CollisionPolicy collisionPolicy) {
        mCollisionPolicy = collisionPolicy;
    }

    /**
     * @return true if the rect collides with any of the given components
     */
    protected boolean checkCollision(Collection<TextureManager.DrawOrder> collisionDrawOrders, RectWrapper rect) {
        boolean collides = false;
        // Using |= instead of || runs every component's check even after a hit. getComponent must
        // return a component for each listed order.
        for (TextureManager.DrawOrder drawOrder : collisionDrawOrders) {
            collides |= mTextureManager.getComponent(drawOrder).onCollisionCheck(this, rect);
        }
        return collides;
    }

    public boolean onCollisionCheck(iGlComponent iGlComponent, RectWrapper rect) {
        boolean collides = false;

        // A component whose textures are not initialized never reports a collision.
        if (isTexInitialized() && mCollisionPolicy != null) {
            collides = mCollisionPolicy.onCollisionCheck(iGlComponent, rect);
        }

        return collides;
    }

    public PointF getLayoutSize() {
        return new PointF();
    }

    public Vector3F getPosition() {
        return new Vector3F();
    }

    public RectWrapper getLayoutRect() {

        PointF layoutSize = getLayoutSize();
        Vector3F position = getPosition();
        // Y grows upward, so top is above the centre. Position (0, 0) with size (2, 1) gives left
        // -1, top 0.5, right 1, bottom -0.5.
        float left = position.x - (layoutSize.x / 2.0f);
        float top = position.y + (layoutSize.y / 2.0f);
        float right = position.x + (layoutSize.x / 2.0f);
        float bottom = position.y - (layoutSize.y / 2.0f);

        return new RectWrapper(left, top, right, bottom);
    }
}
