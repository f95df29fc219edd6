/*
 * Maps int resource keys to AtlasData and stores the atlas pixel size. The plain constructor
 * leaves both empty for a subclass to fill. The copy constructor derives another density by
 * scaling the size first and then each sprite against that rounded size, so the normalized rects
 * match the scaled image.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * The sprites of one atlas image by resource key, and the size of that image. Subclasses fill
 * the map for one density.
 */
public class AtlasMap {

    protected HashMap<Integer, AtlasData> mAtlasMap = new HashMap<Integer, AtlasData>();

    protected Point mSize = new Point();

    AtlasMap() {
    }

    /**
     * Fills this map with the sprites of another density's map, every size multiplied by the
     * scale. The atlas image of this density is the other one scaled the same way.
     */
    AtlasMap(AtlasMap source, float scale) {
        // The size is computed before the loop because each scaled sprite divides by it; for
        // example, 1024x512 at 0.75 gives 768x384.
        mSize = new Point(Math.round(source.mSize.x * scale), Math.round(source.mSize.y * scale));
        for (Map.Entry<Integer, AtlasData> entry : source.mAtlasMap.entrySet()) {
            mAtlasMap.put(entry.getKey(), entry.getValue().scale(scale, mSize));
        }
    }

    public boolean containsKey(int key) {
        return mAtlasMap.containsKey(key);
    }

    public AtlasData get(int key) {
        // Returns null for a key that is not in the map.
        return mAtlasMap.get(key);
    }

    public void clear() {
        mAtlasMap.clear();
    }

    public Point getAtlasSize() {
        // Returns the stored Point itself, not a copy.
        return mSize;
    }
}
