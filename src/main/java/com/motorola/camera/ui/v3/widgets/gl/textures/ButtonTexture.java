package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.Event;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A texture that displays a button on the preview and forwards user interaction.
 * Button have two visual states - pressed and unpressed.
 *
 */
public abstract class ButtonTexture extends Texture {
    /**
     * The maximum alpha value that a button can have.
     */
    private static final float MAX_ALPHA = 1.0f;

    /**
     * The forceLoad flag passed to the underlying resource textures.
     */
    protected boolean mForceLoad;

    /**
     * The resource displayed by this texture when unpressed.
     */
    protected int mUnpressedRes;

    /**
     * The resource displayed by this texture when pressed.
     */
    protected int mPressedRes;

    /**
     * Flag that tells if this button is loaded.
     */
    protected boolean mLoaded;

    /**
     * The texture responsible for the button background.
     */
    protected ResourceTexture mTexture;

    /**
     * Extra resource that can be displayed on top of main resource
     */
    protected int mFgRes = -1;
    /**
     * Both foreground ids stay -1 until setButtonResources is called; updateDrawableState passes
     * them to the foreground texture unchanged.
     */
    protected int mFgResPressed = -1;

    protected ResourceTexture mTextureFg;

	/**
	 * Alpha that show() applies; hide() always drops to 0 regardless of this value.
	 */
	protected float mMaxAlpha = MAX_ALPHA;

    /**
     * Class constructor.
     *
     * @param renderer     The renderer to which this texture should remit changes.
     * @param forceLoadFlag The forceLoad flag as defined by {@link ResourceTexture}
     */
    public ButtonTexture(iRenderer renderer, boolean forceLoadFlag) {
        // Both child textures are created here, so loadTexture, getLayoutSize and unloadTexture
        // use them without null checks.
        super(renderer);
        mForceLoad = forceLoadFlag;

        mTexture = new ResourceTexture(mRenderer);
        mTextureFg = new ResourceTexture(mRenderer);
    }

    /**
     * Sets the resources attributed to this button.
     *
     * @param unpressed    The resource to show when button is unpressed.
     * @param pressed      The resource to show when button is pressed.
     * @param fg           The resource to show when button is unpressed, on top of main Res.
     * @param fgPressed    The resource to show when button is pressed, on top of main Res.
     */
    public synchronized void setButtonResources(int unpressed, int pressed, int fg, int fgPressed) {
        mPressedRes = pressed;
        mUnpressedRes = unpressed;

        mFgRes = fg;
        mFgResPressed = fgPressed;

        // Re-picks the pressed or unpressed pair right away, so new resources show without waiting
        // for a state change.
        updateDrawableState();
    }

    /**
     * Sets the alpha value for both main res and extra foreground res.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if(mTexture != null)
        	mTexture.setAlpha(alpha);
        if(mTextureFg != null)
        	mTextureFg.setAlpha(alpha);
    }

	public void setMaxAlpha(float maxAlpha) {
		mMaxAlpha = maxAlpha;
	}

	/**
     * Hide the button.
     */
    public synchronized void hide() {
        // Does nothing until loadTexture has run; a hide() or show() issued earlier is dropped,
        // not deferred.
        if (!mLoaded)
            return;

        setClickable(false);
        setVisibility(false);

        setAlpha(0.0f);
    }

    /**
     * Show the button.
     */
    public synchronized void show() {
        if (!mLoaded)
            return;

        setClickable(true);
        // Alpha is raised before visibility is turned on, so the button never appears at a stale
        // alpha.
        setAlpha(mMaxAlpha);
        setVisibility(true);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#loadTexture()
     */
    @Override
    public void loadTexture() {
        // Loading makes the children visible and the button clickable even if hide() was called
        // before, so a reload undoes a hide.
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTextureFg.loadTexture();
        mTextureFg.setVisibility(true);
        setClickable(true);
        updateDrawableState();

        // Set last, so hide() and show() take effect only once both layers are loaded and their
        // resources are chosen.
        mLoaded = true;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#unloadTexture()
     */
    @Override
    public void unloadTexture() {
        // Repeated unloads are harmless: the children are unloaded only on the first call after a
        // load.
        if (mLoaded) {
            mTexture.unloadTexture();
            if(mTextureFg != null)
            	mTextureFg.unloadTexture();
        }
        mLoaded = false;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#onDraw(float[], float[])
     */
    @Override
    protected void onDraw(float[] vpMatrix, float[] stMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // Background is drawn before the foreground with the same matrix, so the foreground layer
        // ends up on top.
        if(mTexture != null)
        	mTexture.onDraw(mMvpMatrix, stMatrix);

        if(mTextureFg != null)
        	mTextureFg.onDraw(mMvpMatrix, stMatrix);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#onPreDraw(float[], float[])
     */
    @Override
    public void onPreDraw(float[] vpMatrix, float[] stMatrix) {
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#getLayoutSize()
     */
    @Override
    public PointF getLayoutSize() {
        // Uses the child with the larger area; a tie goes to the foreground, e.g. 48x48 and 24x96
        // both give 2304, so 24x96 is returned.
        PointF firstLayout = mTexture.getLayoutSize();
        PointF secondLayout = mTextureFg.getLayoutSize();
        float firstArea = firstLayout.x * firstLayout.y;
        float secondArea = secondLayout.x * secondLayout.y;
        return firstArea > secondArea ? firstLayout : secondLayout;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#getRect()
     */
    @Override
    public synchronized RectWrapper getRect() {
        RectWrapper currentRect = super.getRect();
        PointF size = getLayoutSize();
        // Negative insets grow the rect by half the layout size on each side, e.g. a 40x20 size
        // adds 20 left and right and 10 top and bottom.
        currentRect.inset(-size.x / 2, -size.y / 2);
        return currentRect;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.TouchTexture#onSingleTap
     */
    @Override
    protected void onSingleTap(PointF p, long timeRelative, long timeSensor) {
        mRenderer.dispatchEvent(getButtonEvent());
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.TouchTexture#onLongPress
     */
    @Override
    protected void onLongPress(boolean started, PointF p, long timeRelative, long timeSDevice) {
        // The default getButtonLongPressEvent returns null, so long presses dispatch nothing
        // unless a subclass overrides it.
        Event event = getButtonLongPressEvent(started);
        if (event != null) {
            mRenderer.dispatchEvent(event);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.Texture#updateDrawableState()
     */
    @Override
    protected void updateDrawableState() {
    	// Get resources accordingly to force flag
        if(mTexture != null)
        	mTexture.setResource(isPressed() ? mPressedRes : mUnpressedRes, mForceLoad);

        // Both layers follow the same isPressed() result, so background and foreground switch
        // together.
        if(mTextureFg != null)
        	mTextureFg.setResource(isPressed() ? mFgResPressed : mFgRes, mForceLoad);
    }

    /**
     * Called from {@link ButtonTexture#onLongPress} to get the event that is triggered.
     * If null is returned, no event will be emitted.
     *
     * @return The button long press event to be triggered. Null means no event is triggered.
     */
    protected Event getButtonLongPressEvent(boolean isLongPressed) {
        return null;
    }

    /**
     * Called from {@link ButtonTexture#onSingleTap} to get the even that is triggered.
     *
     * @return The button event to be triggered.
     */
    protected abstract Event getButtonEvent();

    /**
     * Returns the text that should be printed in calls to the logger.
     *
     * @return The text that should be printed in calls to the logger.
     */
    protected abstract String getTag();
}
