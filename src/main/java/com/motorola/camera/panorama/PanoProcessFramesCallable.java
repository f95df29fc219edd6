/*
 * Feeds one preview frame to the MosaicFrameProcessor on the pano thread, then hands the same
 * array back to the camera as a callback buffer.
 */
package com.motorola.camera.panorama;

import com.android.camera.MosaicFrameProcessor;
import com.motorola.camera.device.CameraService;

import java.nio.ByteBuffer;

public class PanoProcessFramesCallable extends PanoCallable<Void> {

	private static final String TAG = PanoProcessFramesCallable.class.getSimpleName();

	private final ByteBuffer mByteBuffer;

	public PanoProcessFramesCallable(ByteBuffer byteBuffer, PanoCallableListener listener) {
		super(listener);
		mByteBuffer = byteBuffer;
	}

	@Override
	public PanoCallableReturn<Void> call() {
		// A cancelled capture skips both processing and re-queuing this array.
		if (isCancelled()) {
			return new PanoCallableReturn<>((Void)null);
		}

		// array() throws unless the buffer has an accessible backing array.
		byte[] data = mByteBuffer.array();
		MosaicFrameProcessor.getInstance().processFrame(data);

		//add yuv back to list of available yuv buffers
		CameraService.addCallbackBuffer(data, null);

		return new PanoCallableReturn<>((Void)null);
    }

	@Override
	public String getTag() {
		return TAG;
	}
}
