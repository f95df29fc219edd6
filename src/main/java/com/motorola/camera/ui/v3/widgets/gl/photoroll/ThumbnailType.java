/*
 * Passed with each bitmap to iThumbnail.setBitmap, so the thumbnail knows what kind of content it
 * is given.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

/**
 * What a thumbnail shows.
 */
public enum ThumbnailType {
    /** a capture whose image is not available yet */
    PLACE_HOLDER,
    PHOTO,
    VIDEO,
    /** the lock tile shown while the device is secured */
    SECURE_LOCK,
    /** no capture at all */
    EMPTY
}
