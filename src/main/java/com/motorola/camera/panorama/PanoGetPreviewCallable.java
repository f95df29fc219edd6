/*
 * Builds the display bitmap of the finished panorama. call detaches the preview callback and
 * progress listener, and getPreviewMosaic requests a low-res NV21 mosaic. That mosaic is converted
 * to a Bitmap through JPEG, rotated, and mirrored for the front camera. A null result means
 * cancellation and becomes onCancelled in callback.
 */
package com.motorola.camera.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.android.camera.MosaicFrameProcessor;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;

import java.io.ByteArrayOutputStream;

public class PanoGetPreviewCallable extends PanoCallable<Bitmap> {

	private static final String TAG = PanoGetPreviewCallable.class.getSimpleName();

	/**
	 * Looked up at construction from the current camera id setting; if it is null,
	 * getPreviewMosaic throws after decoding.
	 */
	private final Camera.CameraInfo mCameraInfo;

	public PanoGetPreviewCallable(PanoGetPreviewListener listener) {
		super(listener);

		CameraApp app = CameraApp.getInstance();
		mCameraInfo = app.getCameraInfo(app.getSettings().getCameraIdSetting().getValue());
	}

	@Override
	public PanoCallableReturn<Bitmap> call() {
		CameraService.setPreviewCallback(null/*callback*/, false, false, null);
		MosaicFrameProcessor.getInstance().setProgressListener(null);

		try {
			return new PanoCallableReturn<>(getPreviewMosaic());
		} catch (Exception e) {
			return new PanoCallableReturn<>(e);
		}
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void callback(PanoCallableReturn<Bitmap> pcr) {
		// A null value without an exception comes only from getPreviewMosaic's cancellation
		// checks, so it is reported as onCancelled instead of onComplete(null).
		if (pcr.value == null && pcr.exception == null) {
			PanoGetPreviewListener listener = (PanoGetPreviewListener)mListener.get();
			if (null != listener) {
				listener.onCancelled();
			}
		} else {
			super.callback(pcr);
		}
	}

	private Bitmap getPreviewMosaic() throws Exception {
		Bitmap bmp = null;
		YuvImage im;

		if (Util.DEBUG) Log.d(TAG, "Creating low res Mosaic for display");
		im = createMosaic(false/*highres*/);

		//check if capture was cancelled
		if (isCancelled()) {
			return null;
		}

		ByteArrayOutputStream jpegout = new ByteArrayOutputStream();
		if (im == null) {
			throw new Exception("Exception in generating preview image");
		}
		im.compressToJpeg(new Rect(0, 0, im.getWidth(), im.getHeight()), 100,
				jpegout);
		jpegout.close();
		// The JPEG round trip at quality 100 over the full frame turns the NV21 data into a
		// decodable Bitmap.
		bmp = BitmapFactory.decodeByteArray(jpegout.toByteArray(), 0,
				jpegout.toByteArray().length);
		if (bmp == null) {
			throw new Exception("Exception in generating preview image");
		}

		if(mCameraInfo==null) {
			throw new Exception("Exception in generating preview image");
		}

		Matrix rotateMatrix = new Matrix();
		// Rotation is added before the front-camera horizontal flip, so the mirror is applied in
		// the rotated frame.
		rotateMatrix.postRotate(mCameraInfo.orientation);
		if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotateMatrix.postScale(-1.0f, 1.0f);
		}

		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				rotateMatrix, false);
		if (bmp == null) {
			throw new Exception("Exception in generating preview image");
		}

		//check if capture was cancelled
		if (isCancelled()) {
			return null;
		}

		return bmp;
	}

	static YuvImage createMosaic(boolean highRes) throws Exception {
		String className = PanoGetPreviewCallable.class.getSimpleName();

		if (Util.DEBUG) Log.d(className, "generateFinalMosaic highRes:" + highRes);

		int result = MosaicFrameProcessor.getInstance().createMosaic(highRes);
		// -2 yields null, which getPreviewMosaic treats as a cancel if the flag is set and as a
		// failure otherwise; -1 throws at once.
		if (result == -2) {
			return null;
		}else if (result == -1) {
			throw new Exception("Failed to generate image");
		}

		if (Util.DEBUG) Log.d(className, "Getting final Mosaic");

		int width, height, length;
		MosaicFrameProcessor mosaic = MosaicFrameProcessor.getInstance();
		byte[] imageWHD = mosaic.getFinalMosaicNV21();
		if (imageWHD == null) {
			Log.e(className, "getFinalMosaicNV21() returned null.");
			throw new Exception("Failed to generate image");
		} else {
			// The last 8 bytes hold the big-endian width and height
			length = imageWHD.length;
			// Example: width bytes 00 00 05 00 give 5 * 256 = 1280. The & 0xff masks read the
			// lower bytes as unsigned, while the top byte keeps its sign, and the check below
			// rejects any negative result.
			width = ((imageWHD[length - 8] << 24) + (imageWHD[length - 7] & 0xff)
					* 65536 + (imageWHD[length - 6] & 0xff) * 256 + (imageWHD[length - 5] & 0xff));
			height = ((imageWHD[length - 4] << 24)
					+ (imageWHD[length - 3] & 0xff) * 65536
					+ (imageWHD[length - 2] & 0xff) * 256 + (imageWHD[length - 1] & 0xff));
			Log.v(className, "ImLength = " + (length - 8) + ", W = " + width + ", H = " + height);
		}
		if (width <= 0 || height <= 0) {
			Log.e(className, "width|height <= 0!!, len = " + (length - 8) + ", W = " + width + ", H = " + height);
			throw new Exception("Failed to generate image");
		}

		return new YuvImage(imageWHD, ImageFormat.NV21, width, height, null/*strides*/);
	}
}
