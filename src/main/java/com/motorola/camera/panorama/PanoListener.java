package com.motorola.camera.panorama;

/**
 * Result of a panorama step that returns no data (init, cleanup).
 */
public interface PanoListener extends PanoCallableListener<Void> {
}
