package com.motorola.camera.ui.v3.widgets.gl.photoroll;

/**
 * Owner of thumbnails; a thumbnail calls back when its size changed.
 */
public interface PhotoRollInterface {

    /**
     * Lays the thumbnails out again.
     */
    public void requestRelayout();
}
