/*
 * Clears the shared MosaicFrameProcessor; because callback is not overridden, the base class then
 * reports onComplete(null).
 */
package com.motorola.camera.panorama;

import com.android.camera.MosaicFrameProcessor;

public class PanoCleanupCallable extends PanoCallable<Void> {

	private static final String TAG = PanoCleanupCallable.class.getSimpleName();

	public PanoCleanupCallable(PanoListener listener) {
	    super(listener);
    }

	@Override
	public PanoCallableReturn<Void> call() {
		MosaicFrameProcessor.getInstance().clear();

		return new PanoCallableReturn<>((Void)null);
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
