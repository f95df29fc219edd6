/*
 * Hands a new xhdpi table and the factor 1.5 to the AtlasMap constructor; 480 dpi over xhdpi's 320
 * dpi gives 1.5.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

/**
 * xxhdpi TextureAtlas (480 dpi): the xhdpi atlas at one and a half times its size, with the same keys.
 **/
public class Atlasxxhdpi extends AtlasMap {

    /** constructor to populate the Map from the xhdpi table */
    Atlasxxhdpi() {
        super(new Atlasxhdpi(), 1.5f);
    }
}
