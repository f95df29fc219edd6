/*
 * Builds the final panorama JPEG from the native mosaic and hands it to the app's save helper,
 * reporting progress while it works. call() runs on the panorama handler thread: it holds a
 * partial wake lock and starts a ReportProgressTask that polls MosaicFrameProcessor.
 * generateFinalMosaic then fetches the NV21 mosaic through createMosaic, and postProcessMosaic
 * turns it into a rotated JPEG with rewritten EXIF. The progress task is stored on the
 * PanoHandlerThread under its mLock, so PanoramaService.cancel on another thread can stop it.
 * cancelProgress clears it once the mosaic is built, and again when call() exits.
 */
package com.motorola.camera.panorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.android.camera.MosaicFrameProcessor;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Geographic;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Runnable used to create the final image from a panorama capture, compute exif
 * then hand that image to the save helper.
 */
public class PanoSaveCallable extends PanoCallable<Void> {
    private static final String TAG = PanoSaveCallable.class.getSimpleName();

    /**
     * Patterns for the EXIF DateTime, GPS date and GPS time strings; the GPS time pattern yields
     * rational-style fields such as 14/1,05/1,09/1.
     */
    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd kk:mm:ss";
    private static final String GPS_DATE_FORMAT_STR = "yyyy:MM:dd";
    private static final String GPS_TIME_FORMAT_STR = "kk/1,mm/1,ss/1";

    private final CaptureRecord mCaptureRecord;
    /**
     * SimpleDateFormat is not thread-safe, so each callable owns its own instances and uses them
     * only from the thread running call().
     */
    private DateFormat mDateTimeStampFormat;
    private DateFormat mGPSTimeStampFormat;
    private DateFormat mGPSDateStampFormat;
    /**
     * Created once per callable; call() acquires it once and releases it in its finally block, so
     * each acquire is balanced.
     */
    private PowerManager.WakeLock mPartialWakeLock;

    public PanoSaveCallable(CaptureRecord captureRecord, PanoSaveListener listener) {
        super(listener);

        mCaptureRecord = captureRecord;

        PowerManager pm = (PowerManager) CameraApp.getInstance()
                .getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        mGPSDateStampFormat = new SimpleDateFormat(GPS_DATE_FORMAT_STR);
        mGPSTimeStampFormat = new SimpleDateFormat(GPS_TIME_FORMAT_STR);
        mDateTimeStampFormat = new SimpleDateFormat(DATETIME_FORMAT_STR);

        // Only the GPS formats are switched to UTC, because EXIF GPS date and time are defined in
        // UTC; the DateTime tag keeps the default local time zone.
        TimeZone gmtTz = TimeZone.getTimeZone("UTC");
        mGPSDateStampFormat.setTimeZone(gmtTz);
        mGPSTimeStampFormat.setTimeZone(gmtTz);
    }


    @Override
    public PanoCallableReturn<Void> call() {
        // Keep the CPU awake while the mosaic is generated and saved.
        mPartialWakeLock.acquire();
        // This cast requires call() to run on a PanoHandlerThread, which holds because
        // PanoramaService's handler runs every queued callable on that thread.
        PanoramaService.PanoHandlerThread panoThread = (PanoramaService.PanoHandlerThread)Thread.currentThread();
        // mLock is shared with PanoramaService.cancel and cancelProgress; publishing the task
        // under it lets a cancel from another thread reach the running task.
        synchronized(panoThread.mLock){
            panoThread.mReportProgressTask = new ReportProgressTask();
            // The thread pool lets polling run alongside the blocking createMosaic call on this
            // thread.
            panoThread.mReportProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        try{
            // SAVE_TIME measures from here until just before saveImage; e.g. a start of 1000 ms
            // and a current time of 4200 ms record 3200.
            long startTime = SystemClock.elapsedRealtime();
            MosaicJpeg mosaicJpeg = generateFinalMosaic(mCaptureRecord);
            if (Util.DEBUG) {
                Log.d(TAG, "Final Mosaic generated, saving -> storageLocation:" + mCaptureRecord.mFileLocation
                        + ", location: " + mCaptureRecord.mGpsLocation + ", orientation: "
                        + mCaptureRecord.mOrientation);
            }

            // A null or invalid result returns a failed PanoCallableReturn; the finally block
            // still stops progress and releases the wake lock.
            if (mosaicJpeg == null || !mosaicJpeg.isValid) {
                Log.e(TAG, "Error creating hi res Mosaic image or operation was cancelled");
                return new PanoCallableReturn<Void>(new Exception("Error creating hi res image"));
            }
            mCaptureRecord.setPathLocation();
            CapturedImageMediaData mediaData = new CapturedImageMediaData(ByteBuffer
                    .wrap(mosaicJpeg.data), mCaptureRecord, null);

            mCaptureRecord.mMetaData.putLong("SAVE_TIME", SystemClock.elapsedRealtime()
                    - startTime);
            CameraApp.getInstance().getSaveHelper().saveImage(mediaData, true);

            if (Util.DEBUG) {
                Log.d(TAG, "Saved hires mosaic image");
            }
        }finally{
            // If generateFinalMosaic already cleared the task, this is a no-op; it matters when an
            // exception skipped that earlier call.
            cancelProgress();
            mPartialWakeLock.release();
        }
        return new PanoCallableReturn<Void>((Void)null);
    }

    /**
     * Inner class that reads the outer callable's mListener. It polls native progress until
     * cancel() is called, then sends one last cancelling report.
     */
    public class ReportProgressTask extends AsyncTask<Void, Integer, Void>{
        private final Object mWaitObject = new Object();

        @Override
        protected void onPreExecute(){
            // get() may yield null, so every callback checks before notifying.
            PanoSaveListener listener = (PanoSaveListener) mListener.get();
            if (listener != null) {
                listener.onProgress(0);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            int progress = 0;
            while(!isCancelled()) {
                // Each pass publishes the latest value. The loop ends only through cancellation,
                // and because cancel(false) does not interrupt, the 50 ms wait ends on its own.
                progress = MosaicFrameProcessor.getInstance().reportProgress(true /* wait */, false /* cancel */);
                publishProgress(progress);
                try {
                    synchronized(mWaitObject){
                        // Pause 50 ms between progress polls.
                        mWaitObject.wait(50/* ms */);
                    }
                } catch (InterruptedException e) {
                    // An interrupt becomes an unchecked exception, which ends the task without the
                    // final cancelling report below.
                    throw new RuntimeException("Panorama reportProgress failed", e);
                }
            }
            // The loop exits only once cancelled, so this final reportProgress with cancel set to
            // true always runs on a normal exit.
            if(isCancelled()) {
                MosaicFrameProcessor.getInstance().reportProgress(true /* wait */, true /* cancel */);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            PanoSaveListener listener = (PanoSaveListener) mListener.get();
            if (listener != null) {
                listener.onProgress(100);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            PanoSaveListener listener = (PanoSaveListener) mListener.get();
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel(). Since this task is always
         * ended by cancelling, this is where the listener receives 100.
         */
        @Override
        protected void onCancelled(){
            PanoSaveListener listener = (PanoSaveListener) mListener.get();
            if (listener != null) {
                listener.onProgress(100);
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }

    /**
     * The field is cleared under the lock so PanoramaService.cancel never targets a finished task;
     * the null check makes repeat calls harmless.
     */
    private void cancelProgress() {
        PanoramaService.PanoHandlerThread panoThread = (PanoramaService.PanoHandlerThread)Thread.currentThread();
        synchronized(panoThread.mLock){
            if(panoThread.mReportProgressTask != null){
                // Without interruption, doInBackground sees isCancelled within about one 50 ms
                // wait.
                panoThread.mReportProgressTask.cancel(false /* mayInterruptIfRunning */);
                panoThread.mReportProgressTask = null;
            }
        }
    }

    /**
     * Result holder; the no-argument constructor is the failure sentinel, with null data and
     * isValid false.
     */
    private static final class MosaicJpeg {
        public final boolean isValid;
        public final byte[] data;
        public final int width;
        public final int height;

        public MosaicJpeg(byte[] imgBytes, int imgWidth, int imgHeight) {
            data = imgBytes;
            width = imgWidth;
            height = imgHeight;
            isValid = true;
        }
        public MosaicJpeg() {
            data = null;
            width = 0;
            height = 0;
            isValid = false;
        }
    }

    /**
     * Every failure, including exceptions and a null YuvImage, collapses into an invalid
     * MosaicJpeg, so this method never returns null.
     */
    private MosaicJpeg generateFinalMosaic(CaptureRecord captureRecord) {

        MosaicJpeg mosaic = null;

        try {
            YuvImage yuvImage = createMosaic(true);
            // Progress polling stops as soon as the native mosaic exists, before the slower JPEG
            // and EXIF work.
            cancelProgress();
            if (yuvImage == null) {
                return new MosaicJpeg();
            }

            mosaic = postProcessMosaic(yuvImage, captureRecord);
            if (mosaic == null)
                return new MosaicJpeg();
        } catch (Exception e) {
            return new MosaicJpeg();
        }

        return mosaic;
    }

    /**
     * Compresses NV21 to JPEG at quality 100, decodes it to a Bitmap, rotates it, re-encodes it
     * into a cache file so ExifInterface can edit it by path, then reads the bytes back into
     * memory.
     */
    private MosaicJpeg postProcessMosaic(YuvImage yuvImage, CaptureRecord captureRecord) {
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100,
                bmpStream);

        Bitmap bmp = BitmapFactory.decodeByteArray(bmpStream.toByteArray(), 0, bmpStream.size());
        Matrix matrix = new Matrix();
        // Rotation changes the output dimensions; e.g. orientation 90 turns a 4000x1000 mosaic
        // into 1000x4000.
        matrix.postRotate(captureRecord.mOrientation);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, false);

        // The width and height recorded here are taken after rotation, so they match the saved
        // JPEG.
        captureRecord.mMetaData.putInt("PANO_IMAGE_WIDTH", bmp.getWidth());
        captureRecord.mMetaData.putInt("PANO_IMAGE_HEIGHT", bmp.getHeight());


        ByteArrayOutputStream mosaicJpeg = new ByteArrayOutputStream();

        File tmpFile = null;
        OutputStream out = null;
        FileInputStream input = null;
        try {
            // A timestamped name in the cache directory gives ExifInterface a real file to
            // rewrite.
            tmpFile = new File(CameraApp.getInstance().getApplicationContext().getCacheDir(),
                    "tmp_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(tmpFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before correctExifInfo so every JPEG byte is on disk when
            // ExifInterface opens the file.
            out.close();

            correctExifInfo(tmpFile, captureRecord);
            input = new FileInputStream(tmpFile);
            int len = -1;
            byte[] buf = new byte[1024];
            // Copies the EXIF-corrected file back into memory in 1024-byte chunks.
            while ((len = input.read(buf)) != -1)
                mosaicJpeg.write(buf, 0, len);

        } catch (Exception ex) {
            Log.e(TAG, "Exception in storing final mosaic", ex);
            // Any I/O or EXIF failure yields the invalid sentinel; the finally block still deletes
            // the temp file.
            return new MosaicJpeg();
        } finally {
            Util.closeSilently(bmpStream);
            Util.closeSilently(input);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the copied bytes.
            Util.closeSilently(mosaicJpeg);
            if (tmpFile != null && tmpFile.delete() == false) {
                Log.w(TAG, "Unable to delete temp panorama file");
            }
        }

        return new MosaicJpeg(mosaicJpeg.toByteArray(), bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Overwrites the DateTime tag and, when a location exists, the GPS tags, then saveAttributes
     * rewrites the file in place.
     */
    private void correctExifInfo(File tmpFile, CaptureRecord captureRecord) throws IOException {
        if (Util.DEBUG) {
            Log.v(TAG, "Correcting EXIF data for panorama");
        }
        ExifInterface exif = new ExifInterface(tmpFile.getAbsolutePath());

        exif.setAttribute(ExifInterface.TAG_DATETIME,
                mDateTimeStampFormat.format(captureRecord.mCaptureTime));

        if(captureRecord.mGpsLocation != null) {
            double altitude = captureRecord.mGpsLocation.getAltitude();
            double longitude = captureRecord.mGpsLocation.getLongitude();
            double latitude = captureRecord.mGpsLocation.getLatitude();
            if (Util.DEBUG) {
                Log.v(TAG, "altitude: " + altitude + ", longitude: " + longitude + ", latitude: "
                        + latitude);
            }
            // Degrees-minutes-seconds are built from absolute values and the sign moves into the
            // REF tags; e.g. latitude -33.9 is written as 33.9 with ref S.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Geographic.decimalToDMS(Math.abs(latitude)));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Geographic.decimalToDMS(Math.abs(longitude)));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf(altitude));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
                    mGPSDateStampFormat.format(captureRecord.mGpsLocation.getTime()));
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
                    mGPSTimeStampFormat.format(captureRecord.mGpsLocation.getTime()));
        }

        exif.saveAttributes();
    }

    /**
     * Static helper that generateFinalMosaic calls with highRes set to true. A return code of -2
     * yields null and -1 throws; any other code leads to reading the NV21 buffer.
     */
    static YuvImage createMosaic(boolean highRes) throws Exception {
        if (Util.DEBUG) {
            Log.d(TAG, "generateFinalMosaic highRes:" + highRes);
        }

        int jpegWritten = MosaicFrameProcessor.getInstance().createMosaic(highRes);

        if (jpegWritten == -2) return null;
        if (jpegWritten == -1) {
            throw new Exception("Failed to generate image");
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Getting final Mosaic");
            }
            byte[] ImageYuv = MosaicFrameProcessor.getInstance().getFinalMosaicNV21();
            if (ImageYuv == null) {
                Log.e(TAG, "getFinalMosaicNV21() returned null.");
                throw new Exception("Failed to generate image");
            }
            // The last 8 bytes hold the big-endian width and height of the image.
            int len = ImageYuv.length - 8;
            // Example: trailer bytes 00 00 0F A0 decode to 4000. The first byte is not masked, so
            // a high bit makes the value negative, and the check below rejects it.
            int w = (ImageYuv[len] << 24) + ((ImageYuv[len + 1] & 0xFF) << 16)
                    + ((ImageYuv[len + 2] & 0xFF) << 8) + (ImageYuv[len + 3] & 0xFF);

            int h = (ImageYuv[len + 4] << 24) + ((ImageYuv[len + 5] & 0xFF) << 16)
                    + ((ImageYuv[len + 6] & 0xFF) << 8) + (ImageYuv[len + 7] & 0xFF);
            Log.v(TAG, "ImLength = " + len + ", W = " + w + ", H = " + h);
            if (w <= 0 || h <= 0) {
                Log.e(TAG, "width|height <= 0!!, len = " + len + ", W = " + w + ", H = " + h);
                throw new Exception("Failed to generate image");
            }

            // The full array, trailer included, is passed in. Null strides let YuvImage derive row
            // strides from the width, and compressToJpeg reads only the given rectangle.
            return new YuvImage(ImageYuv, ImageFormat.NV21, w, h, null);
        }
    }
}
