/*
 * Hands a new xhdpi table and the factor 0.5 to the AtlasMap constructor; 160 dpi over xhdpi's 320
 * dpi gives 0.5.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

/**
 * mdpi TextureAtlas (160 dpi): the xhdpi atlas at half its size, with the same keys.
 **/
public class Atlasmdpi extends AtlasMap {

    /** constructor to populate the Map from the xhdpi table */
    Atlasmdpi() {
        super(new Atlasxhdpi(), 0.5f);
    }
}
