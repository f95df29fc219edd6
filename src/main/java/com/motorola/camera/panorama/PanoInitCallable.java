/*
 * Prepares a capture: call clears the pano thread's cancel flag under its lock, then initializes
 * and resets the MosaicFrameProcessor for the preview size. getPreviewBufSize is shared with
 * PanoCaptureCallable so that queued buffers match this size.
 */
package com.motorola.camera.panorama;

import android.graphics.PixelFormat;

import com.android.camera.MosaicFrameProcessor;
import com.motorola.camera.PreviewSize;

public class PanoInitCallable extends PanoCallable<Void> {

	private static final String TAG = PanoInitCallable.class.getSimpleName();

	private final PreviewSize mPreviewSize;
	private final int mPreviewFormat;

	public PanoInitCallable(PreviewSize previewSize, int previewFormat, PanoListener listener) {
		super(listener);
		mPreviewSize = previewSize;
		mPreviewFormat = previewFormat;
	}

	@Override
	public PanoCallableReturn<Void> call() {
		// Resetting the flag lets isCancelled checks in later tasks on this thread see a fresh
		// capture.
		final PanoramaService.PanoHandlerThread panoHandlerThread = (PanoramaService.PanoHandlerThread)Thread.currentThread();
		synchronized (panoHandlerThread.mLock) {
			panoHandlerThread.mCancelCapture = false;
		}

		MosaicFrameProcessor mosaicProcessor = MosaicFrameProcessor.getInstance();
		mosaicProcessor.initialize(mPreviewSize.width, mPreviewSize.height, getPreviewBufSize(mPreviewSize, mPreviewFormat));
		mosaicProcessor.reset();

		return new PanoCallableReturn<>((Void)null);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	static int getPreviewBufSize(PreviewSize previewSize, int format) {
		int bufSize;
		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(format, pixelFormat);
		// Multiplying before dividing by 8 keeps 12-bit formats exact: 1920x1080 at 12 bits gives
		// 3,110,400 bytes, or 3,110,432 with the padding.
		bufSize = previewSize.width * previewSize.height * pixelFormat.bitsPerPixel / 8;
		//extra padding after the frame data
		bufSize += 32;
		return bufSize;
	}
}
