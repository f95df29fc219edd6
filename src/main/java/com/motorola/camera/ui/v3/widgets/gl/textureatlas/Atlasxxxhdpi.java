/*
 * Hands a new xhdpi table and the factor 2.0 to the AtlasMap constructor; 640 dpi over xhdpi's 320
 * dpi gives 2.0.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

/**
 * xxxhdpi TextureAtlas (640 dpi): the xhdpi atlas at twice its size, with the same keys.
 **/
public class Atlasxxxhdpi extends AtlasMap {

    /** constructor to populate the Map from the xhdpi table */
    Atlasxxxhdpi() {
        super(new Atlasxhdpi(), 2.0f);
    }
}
