/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import java.nio.ByteBuffer;

/**
 * An NV21 camera frame handed to the engine, with the rotation that makes it upright.
 */
public class NV21Image {
    private final ByteBuffer mData;
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;

    public NV21Image(ByteBuffer data, int width, int height, int rotation) {
        mData = data;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
    }
}
