/*
 * Two-value panning direction that is combined with orientation to key the panorama layout tables.
 */
package com.motorola.camera.ui.v3.uicomponents.panorama;

/**
 * Direction the user pans in, relative to the current orientation.
 */
enum Direction {
    HORIZONTAL,
    VERTICAL
}
