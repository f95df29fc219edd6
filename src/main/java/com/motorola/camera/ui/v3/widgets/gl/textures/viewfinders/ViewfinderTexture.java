package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.opengl.Matrix;
import android.os.Bundle;

import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Base for viewfinder textures; every hook here is a no-op or returns false, so subclasses
 * override only the behaviour they support.
 */
public abstract class ViewfinderTexture extends Texture {
    // Vertex parameters
    protected static final int VERTEX_STRIDE_BYTES = 20;
    /**
     * Interleaved vertex layout: 3 position floats (12 bytes) then 2 texcoord floats (8 bytes),
     * giving a 20-byte stride and a texcoord offset of 12; keep all four constants in step.
     */
    protected static final int VERTEX_POSITION_SIZE = 3;
    protected static final int VERTEX_POSITION_OFFSET_BYTES = 0;
    protected static final int VERTEX_TEXCOORD_SIZE = 2;
    protected static final int VERTEX_TEXCOORD_OFFSET_BYTES = 12;

    // Member fields
    protected boolean mIsLoaded;
    protected iGlComponent mComponent;
    protected Vector3F mPreviewScale;
    protected float[] mSTMatrix = new float[16];    //holds the texture transform

    /**
     * Constructs a new base class
     *
     * @param renderer Renderer
     * @param component Parent component
     */
    public ViewfinderTexture(iRenderer renderer, iGlComponent component) {
        super(renderer);
        mComponent = component;
        // Start the model matrix at identity so the texture draws untransformed until a subclass
        // moves or scales it.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Loads the viewfinder data to GPU
     */
    public void loadTexture() {
        // Only the flag is tracked here; subclasses do the actual upload and call through to keep
        // isLoaded() accurate.
        mIsLoaded = true;
    }

    /**
     * Unloads the viewfinder data from GPU
     */
    public void unloadTexture() {
        mIsLoaded = false;
    }

    /**
     * Return the loaded state of this texture
     *
     * @return True if loaded, false otherwise
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Gets the preview scale
     *
     * @return The preview scale
     */
    public Vector3F getPreviewScale() {
        // Null unless a subclass assigns mPreviewScale, since this base never sets it.
        return mPreviewScale;
    }

    /**
     * Sets the 4x4 transform matrix for the SurfaceTexture
     *
     * @param mtx The 4x4 transform matrix
     */
    public void setSTMatrix(float[] mtx) {
        // Copies exactly 16 floats, so a shorter array throws, and later changes to the caller's
        // array do not reach this texture.
        System.arraycopy(mtx, 0, mSTMatrix, 0, 16);
    }

    /**
     * Draws the viewfinder texture to an off-screen buffer
     *
     * @param vpMatrix View-projection matrix
     * @param uvBuffer UV buffer to use when drawing
     */
    public void drawToOffscreen(float[] vpMatrix, float[] uvBuffer) {
        // Off-screen rendering reuses the normal draw path unless a subclass overrides it.
        draw(vpMatrix, uvBuffer);
    }

    /**
     * Returns the 360 view point parameters.
     *
     * @return A Bundle with the view point parameters, empty by default.
     */
    public Bundle get360ViewPointBundle() {
        // A fresh Bundle on every call, so callers may fill it without affecting later calls.
        return new Bundle();
    }

    /**
     * Processes the preview scale event
     *
     * @param scaleFactor The amount to scale
     * @return If the event was handled
     */
    public boolean onScale(float scaleFactor) {
        // Returning false leaves the gesture for other handlers.
        return false;
    }

    /**
     * Processes the preview touch event
     *
     * @param dx Delta x touch movement
     * @param dy Delta y touch movement
     * @return If the event was handled
     */
    public boolean onScroll(float dx, float dy) {
        return false;
    }

    /**
     * Processes the preview fling event
     *
     * @param dx Delta x touch movement
     * @param dy Delta y touch movement
     * @return If the event was handled
     */
    public boolean onFling(float dx, float dy) {
        return false;
    }

    /**
     * Processes the preview double tap event.
     *
     * @return true, if the preview changed as a result of the double tap.
     */
    public boolean onDoubleTap() {
        return false;
    }

    /**
     * Processes the preview reset event.
     */
    public void resetPosition() {}

    /**
     * Checks if the viewfinder can take UI events
     *
     * @return True if viewfinder can take UI events
     */
    public boolean canTakeUiEvent() {
        // Viewfinders ignore UI events unless a subclass opts in.
        return false;
    }

    /**
     * Determines if a UI touch event should be fed into the viewfinder
     * based on the supplied x and y coordinates
     *
     * @param x X-coordinate of event
     * @param y Y-coordinate of event
     * @return True should all events be redirected to the viewfinder, false otherwise
     */
    public boolean shouldProcessUiEventStream(float x, float y) {
        return false;
    }

    /**
     * Returns a vertical preview offset, if any.
     *
     * @return The preview offset.
     */
    public float getPreviewOffset() {
        return 0.0f;
    }

    /**
     * Checks if the viewfinder has an active content highlight
     *
     * @return True if a highlight is active, false otherwise
     */
    public boolean hasHighlight() {
        return false;
    }

    /**
     * Called by viewfinder when it initially loads
     */
    public void onInitStartPreviewEnter() {}

    /**
     * Called by viewfinder when it finishes initially loading
     */
    public void onInitStartPreviewExit() {}

    /**
     * Called when the viewfinder has entered a tooltip show state
     */
    public void onViewfinderTooltipShow() {}

    /**
     * Called when the viewfinder has exited a tooltip show state
     */
    public void onViewfinderTooltipHide() {}
}
