/*
 * Stand-in for com.android.camera.Mosaic, the Java face of the native panorama library, which is
 * not available here. Only the colour conversion the code calls is provided, in plain Java.
 */
package com.android.camera;

public class Mosaic {

    public Mosaic() {
    }

    /**
     * Converts an NV21 image (a Y plane, then interleaved V and U at half resolution) to ARGB
     * pixels, 0xFF000000 | r << 16 | g << 8 | b, using the BT.601 video-range equations.
     */
    public int[] yuvToRgb(byte[] nv21, int width, int height) {
        final int frameSize = width * height;
        final int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            final int uvRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                final int y = Math.max((nv21[row * width + col] & 0xff) - 16, 0);
                final int uvIndex = uvRow + (col & ~1);
                final int v = (nv21[uvIndex] & 0xff) - 128;
                final int u = (nv21[uvIndex + 1] & 0xff) - 128;

                // Fixed point with 10 fraction bits: 1.164 * 1024 = 1192, and so on.
                final int yScaled = 1192 * y;
                final int r = clamp(yScaled + 1634 * v);
                final int g = clamp(yScaled - 833 * v - 400 * u);
                final int b = clamp(yScaled + 2066 * u);
                argb[row * width + col] = 0xff000000 | ((r >> 10) << 16) | ((g >> 10) << 8) | (b >> 10);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}
