/*
 * Declares one call beyond those inherited from EventListener: setSurface, through which the host
 * is handed the preview SurfaceTexture.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.graphics.SurfaceTexture;

import com.motorola.camera.EventListener;

/**
 * What the GL preview view needs from the component that hosts it: the host's event and launch
 * calls, plus the hand-over of the preview surface texture.
 */
public interface IglCameraPreviewComponent extends EventListener {
    public void setSurface(SurfaceTexture surfaceTexture);
}
