/*
 * Starts panorama capture. call installs a progress listener on the shared MosaicFrameProcessor
 * and queues two preview buffers sized by PanoInitCallable.getPreviewBufSize. It then registers a
 * preview callback that passes each frame to PanoramaService.processFrame. Completion is reported
 * later from the progress listener; callback only forwards errors.
 */
package com.motorola.camera.panorama;

import android.hardware.Camera;
import android.util.Log;

import com.android.camera.MosaicFrameProcessor;
import com.motorola.camera.MeasureFrames;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.ByteBufferCallbackListener;

import java.nio.ByteBuffer;

public class PanoCaptureCallable extends PanoCallable<Void> {

	/**
	 * Each buffer is handed back to the camera by PanoProcessFramesCallable after its frame is
	 * processed.
	 */
	private static final int PREVIEW_CALLBACK_BUFFER_COUNT = 2;
	private static final String TAG = PanoCaptureCallable.class.getSimpleName();

	private final PanoPreviewCallback mPanoPreviewCallback = new PanoPreviewCallback();
	private final PreviewSize mPreviewSize;
	private final int mPreviewFormat;
	private final float mHorizontalViewAngle;
	private final float mVerticalViewAngle;
	private final int mCameraFacing;

	public PanoCaptureCallable(PreviewSize previewSize, int previewFormat, float horizontalViewAngle,
			float verticalViewAngle, int cameraFacing, PanoCaptureListener listener) {
		super(listener);
		mPreviewSize = previewSize;
		mPreviewFormat = previewFormat;
		mHorizontalViewAngle = horizontalViewAngle;
		mVerticalViewAngle = verticalViewAngle;
		mCameraFacing = cameraFacing;
	}

	@Override
	public PanoCallableReturn<Void> call() {

		final boolean frontCam = (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraFacing);
		MosaicFrameProcessor.getInstance().setProgressListener(new MosaicFrameProcessor.ProgressListener() {
			@Override
			public void onProgress(boolean isFinished, float panningRateX, float panningRateY, float progressX, float progressY) {
				// For the front camera the horizontal rate and progress change sign, matching the
				// horizontal mirror PanoGetPreviewCallable applies to front-camera output.
				if (frontCam) {
					panningRateX = -panningRateX;
					progressX = -progressX;
                }

                if (Util.VERBOSE) {
                    Log.v(TAG, "onProgress isFinished:" + isFinished + ", panningRateX:" + panningRateX + ", panningRateY:" + panningRateY + ", progressX:" + progressX + ", progressY:" + progressY);
				}

                // Fractions become angles, e.g. progressX 0.5 with a horizontal view angle of 60
                // gives 30; the panning rates are scaled the same way below.
                final float horizAngle = progressX * mHorizontalViewAngle;
                final float vertAngle = progressY * mVerticalViewAngle;
                final PanoCaptureListener listener = (PanoCaptureListener)mListener.get();

				if (null != listener) {
					if (isFinished) {
						// This is where capture success reaches the listener, with a null value.
						listener.onComplete(null);
					} else {
						listener.onProgress(
								horizAngle,
								vertAngle,
								panningRateX * mHorizontalViewAngle,
								panningRateY * mVerticalViewAngle);
					}
				}
			}
		});

		for (int i = 0; i < PREVIEW_CALLBACK_BUFFER_COUNT; i++) {
			CameraService.addCallbackBuffer(new byte[PanoInitCallable.getPreviewBufSize(mPreviewSize, mPreviewFormat)], null);
		}

		CameraService.setPreviewCallback(mPanoPreviewCallback, false, true, null);

		return new PanoCallableReturn<>((Void)null);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void callback(PanoCallableReturn<Void> pcr) {
		if (pcr.exception != null) {
			PanoCallableListener listener = mListener.get();
			if (null != listener) {
				listener.onError(pcr.exception);
			}
		}
	}

	private class PanoPreviewCallback implements ByteBufferCallbackListener {

		private MeasureFrames mMeasureFrames = new MeasureFrames();

		public PanoPreviewCallback() {
		}

		@Override
		public void onEventCallback(int event, ByteBuffer byteBuffer) {
			// The frame goes to PanoramaService rather than straight to the processor; the
			// frame-rate measurement is logged under this class's tag.
			PanoramaService.processFrame(byteBuffer, null);
			mMeasureFrames.measure(TAG);
		}
	}
}
