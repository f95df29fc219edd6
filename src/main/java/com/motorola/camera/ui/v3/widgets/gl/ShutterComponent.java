/*
 * Acts as a CaptureComponent that has nothing to load or draw: the constructor only passes the
 * texture manager and renderer to the superclass, loadTextures reports success straight away, and
 * the camera state, surface and draw hooks have empty bodies.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;

/**
 * Capture feedback of the shutter. The feedback type in use,
 * {@link CaptureComponent#CAP_ANIM_TYPE_BLACK_BLINK}, is drawn by {@link CameraPreview}, so this
 * component has no texture of its own; it only ticks the capture animations in onPreDraw.
 */
public class ShutterComponent extends CaptureComponent {
    private static final String TAG = ShutterComponent.class.getSimpleName();

    public ShutterComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Nothing to load; the component is ready at once.
     */
    @Override
    protected boolean loadTextures() {
        // It returns true without loading anything, because this component owns no texture to wait
        // for.
        return true;
    }

    /**
     * State changes need no response because this component keeps no texture or layout state.
     */
    @Override
    public void onCameraStateEntry(States state) {
    }

    @Override
    public void onCameraStateExit(States state) {
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize) {
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] cameraProjMatrix, float[] hudProjMatrix) {
    }
}
