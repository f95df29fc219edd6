/*
 * Hands a new xhdpi table and the factor 0.75 to the AtlasMap constructor; 240 dpi over xhdpi's
 * 320 dpi gives 0.75.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

/**
 * hdpi TextureAtlas (240 dpi): the xhdpi atlas at three quarters of its size, with the same keys.
 **/
public class Atlashdpi extends AtlasMap {

    /** constructor to populate the Map from the xhdpi table */
    Atlashdpi() {
        super(new Atlasxhdpi(), 0.75f);
    }
}
