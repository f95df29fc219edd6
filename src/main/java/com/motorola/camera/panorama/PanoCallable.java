/*
 * Base for panorama work units: run executes call on the current thread, times it, then posts
 * callback through CameraApp.postRunnable. The callback delivers the result to the weakly held
 * listener as onError or onComplete. Subclasses supply call and getTag and may override callback
 * or shouldLogExceptions.
 */
package com.motorola.camera.panorama;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.lang.ref.WeakReference;

public abstract class PanoCallable<T> {

	/**
	 * If the listener has been collected, results and errors are dropped without notice.
	 */
	protected final WeakReference<PanoCallableListener> mListener;
	private long mBegin;

	public PanoCallable(PanoCallableListener listener) {
		mListener = new WeakReference<>(listener);
	}

	public void run() {
		if (Util.DEBUG) Log.d(getTag(), "Begin");
		mBegin = SystemClock.elapsedRealtime();

		final PanoCallableReturn<T> pcr = this.call();

		if (Util.DEBUG) Log.d(getTag(), "End (dur:" + (SystemClock.elapsedRealtime() - mBegin) + ")");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback(pcr);
			}
		});
	}

	public abstract PanoCallableReturn<T> call();

	public abstract String getTag();

	public void callback(PanoCallableReturn<T> pcr) {
		final long dur = SystemClock.elapsedRealtime() - mBegin;
		final PanoCallableListener listener = mListener.get();

		if (pcr.exception != null) {
			if (shouldLogExceptions()) {
				Log.w(getTag(), "Exception in result (dur:" + dur + ")", pcr.exception);
			}

			if (listener != null) {
				listener.onError(pcr.exception);
			}
		} else {
			if (Util.DEBUG) Log.d(getTag(), "Result success (dur:" + dur + ")");

			if (listener != null) {
				listener.onComplete(pcr.value);
			}
		}
	}

	protected boolean shouldLogExceptions() {
		return true;
	}

	protected static void runOnUiThread(Runnable r) {
		CameraApp.getInstance().postRunnable(r);
	}

	/**
	 * Must run on a PanoramaService.PanoHandlerThread, because the current thread is cast to it.
	 * The flag is read under its mLock, the same lock PanoInitCallable holds to clear it.
	 */
	protected boolean isCancelled() {
		final PanoramaService.PanoHandlerThread panoHandlerThread = (PanoramaService.PanoHandlerThread)Thread.currentThread();
		synchronized (panoHandlerThread.mLock) {
			return panoHandlerThread.mCancelCapture;
		}
	}
}
