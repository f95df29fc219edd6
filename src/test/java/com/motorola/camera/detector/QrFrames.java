/*
 * Builds fake camera input for tests. The text is encoded as a zxing QR matrix half as tall as the
 * frame, painted black onto an otherwise white NV21 frame, and fed to the app through a wrapping
 * preview callback. qr feeds nv21, and pointCameraAt uses both at the preview size read from the
 * camera's parameters. pointCameraAt must run after the app has installed its buffer callback, or
 * it throws.
 */
package com.motorola.camera.detector;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.motorola.camera.host.ShadowPhoneCamera;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Test helper: a code, encoded with zxing, as the camera sees it in an NV21 preview frame. */
final class QrFrames {
    private QrFrames() {
    }

    /** The QR code of the text, half as high as a frame of the given height. */
    static BitMatrix qr(String text, int height) {
        try {
            // Width and height are both height / 2, so the requested matrix is square: a 480-high
            // frame asks for 240 by 240.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        } catch (WriterException e) {
            // The checked WriterException is rewrapped so test code can call this without
            // declaring it.
            throw new IllegalArgumentException(e);
        }
    }

    /** An NV21 frame of the given size: white paper with the code in its middle. */
    static byte[] nv21(BitMatrix code, int width, int height) {
        // NV21 is a full-size Y plane followed by interleaved VU at a quarter of the resolution,
        // so it holds 1.5 bytes per pixel: 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The luma plane is set to 0xff throughout, which makes the paper white.
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        // Chroma 0x80 is the neutral value, so the frame carries no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // This centres the code: a 240-wide code in a 640-wide frame starts at left = 200.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only the Y plane is written, row by row, and each set module becomes luma 0,
                // which is black.
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }

    /**
     * Points the host camera at the code: from now on every preview frame it gives into a buffer the app queued
     * holds the code, until the app sets another buffer callback.
     */
    static void pointCameraAt(Camera camera, String text) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        final byte[] frame = nv21(qr(text, size.height), size.width, size.height);
        ShadowPhoneCamera shadow = Shadow.extract(camera);
        // The shadow's private field holds the callback the app passed to
        // setPreviewCallbackWithBuffer; it is read so the wrapper below can hand frames on to it.
        final Camera.PreviewCallback appCallback = ReflectionHelpers.getField(shadow, "mBufferCallback");
        if (appCallback == null) throw new IllegalStateException("the app takes no preview frames");
        // Installing the wrapper replaces the app's callback. A later setPreviewCallbackWithBuffer
        // by the app replaces the wrapper in turn, which ends the injection.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                // The copy stops at the shorter array, so a buffer whose size differs from the
                // frame never overflows.
                System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
                // The same buffer, now holding the code, goes on to the app as if the camera had
                // filled it.
                appCallback.onPreviewFrame(data, c);
            }
        });
    }
}
