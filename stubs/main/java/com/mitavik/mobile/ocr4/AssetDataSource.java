/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads engine files from the app's assets.
 */
public class AssetDataSource implements DataSource {
    private final AssetManager mAssets;

    public AssetDataSource(AssetManager assets) {
        mAssets = assets;
    }

    @Override
    public InputStream open(String fileName) throws IOException {
        return mAssets.open(fileName);
    }
}
