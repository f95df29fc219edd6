/*
 * Saves captured camera images to storage on a dedicated worker thread and registers them with the
 * Android media store on a second thread. It also inserts video records given by callers.
 * saveImage queues an ImageContainer in a SaveQueue that counts its bytes, then posts one task per
 * image. Each task pops the oldest image, reads its EXIF fields, builds a file name with suffixes,
 * may embed XMP or crop an ultra-wide frame, and writes the bytes. The write then posts a media
 * store insert to the MediaStoreThread, which retries through its content provider client; on
 * success it broadcasts the new picture and calls the listener through CameraApp.postRunnable.
 * canSave and processImage share the queue's byte count under the queue lock, to refuse captures
 * that would overflow the budget and to wake a waiting listener.
 */
package com.motorola.camera.saving;

import android.app.ActivityManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.fsm.actions.MultiShotActions;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.instrumentreport.CalibrationData;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.provider.bestshotprovider.BestShotProvider;
import com.motorola.camera.saving.xmp.OemXmpBuilder;
import com.motorola.camera.saving.xmp.XmpUtil;
import com.motorola.camera.settings.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public final class SaveImageService {
    private static final String TAG = SaveImageService.class.getSimpleName();

    /**
     * Selection that matches rows by file path; insertMediaStore uses it to delete a partly
     * written row before retrying an insert.
     */
    private static final String DELETE_SELECTION = MediaStore.Video.VideoColumns.DATA + " = ?";
    /**
     * Suffixes that appendSuffixToUri inserts before the extension; each ends with the dot that
     * rejoins the extension, so "IMG_1.jpg" becomes "IMG_1_HDR.jpg".
     */
    private static final String EXT_HDR = "_HDR.";
    private static final String EXT_DIS = "_DIS.";
    private static final String EXT_ALTM = "_ALT.";
    private static final String EXT_LOW_LIGHT = "_LL.";

    /**
     * Keys of the internal Bundle that processForMediaStore fills and insertFileInMediaStore
     * reads; FILE_PATH also goes into the bundle handed to listeners.
     */
    private static final String TITLE = "title";
    private static final String SEQ_ID = "seq_id";
    private static final String URI = "uri";
    public static final String FILE_PATH = "file_path";
    private static final String ORIENTATION = "orientation";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String LOCATION = "location";
    private static final String CAPTURE_TIME = "capture_time";
    private static final String DATA_SIZE = "data_size";
    private static final String IS_RAW = "is_raw";
    private static final String SNAP_TYPE = "snap_type";
    private static final String THUMB_DATA = "thumb_data";
    private static final String PERIOD = ".";
    /**
     * Escaped form of PERIOD, because String.split takes a regular expression and a bare dot would
     * match every character.
     */
    private static final String REGEX_DOT = "\\" + PERIOD;

    /**
     * Bundle key that makes sendNotifications send the new picture broadcasts.
     */
    private static final String SEND_BROADCAST = "send_broadcast";

    /**
     * Upper bound on insert attempts in insertMediaStore, the first attempt included.
     */
    private static final int RETRY_COUNT = 5;
    /**
     * Message codes: SAVE_IMAGE_MSG is handled only by the file-writing handler; MEDIA_STORE_MSG
     * and RELEASE_CLIENT_MSG only by the media store handler.
     */
    private static final int SAVE_IMAGE_MSG = 2;
    private static final int MEDIA_STORE_MSG = 3;
    private static final int RELEASE_CLIENT_MSG = 4;

    /**
     * Authority of the system media provider; in writeJpeg, content uris with any other authority
     * get their own media store entry.
     */
    private static final String AUTHORITY_MEDIA = "media";

    /**
     * Big-endian JPEG markers and the Exif identifier, which copyExif checks in this order at the
     * start of the original image buffer.
     */
    private static final short APP1_HEADER = (short) 0xFFE1;
    private static final short APP0_HEADER = (short) 0xFFE0;
    private static final short JPEG_HEADER = (short) 0xFFD8;
    private static final int   EXIF_HEADER = 0x45786966;

    // Used to determine byte ordering in tiff header
    private static final short BIG_ENDIAN    = 0x4D4D;
    private static final short LITTLE_ENDIAN = 0x4949;

    /**
     * TIFF tag numbers whose entries copyExif rewrites: image width and height in IFD0, the
     * pointer to the Exif sub-IFD, and the pixel dimensions inside that sub-IFD.
     */
    private static final short TAG_EXIF_IFD             = (short) 0x8769;
    private static final short TAG_EXIF_IMAGE_WIDTH     = (short) 0xA002;
    private static final short TAG_EXIF_IMAGE_HEIGHT    = (short) 0xA003;
    private static final short TAG_IMAGE_WIDTH          = (short) 0x0100;
    private static final short TAG_IMAGE_HEIGHT         = (short) 0x0101;

    public static final String MIME_TYPE_JPEG = "image/jpeg";

    /**
     * Mime type used only when a raw capture is inserted on an SDK level below N.
     */
    private static final String MIME_TYPE_DNG = "image/dng";

    /**
     * GPhotos 360 XMP.
     */
    private static final String NAMESPACE_PREFIX = "GPano";
    /**
     * GPano namespace and property names that getXmp writes for view point photos and 360
     * panoramas.
     */
    private static final String NAMESPACE_URI = "http://ns.google.com/photos/1.0/panorama/";
    private static final String USE_PANORAMA_VIEWER = "UsePanoramaViewer";
    private static final String CROPPED_AREA_IMAGE_HEIGHT_PIXELS = "CroppedAreaImageHeightPixels";
    private static final String CROPPED_AREA_IMAGE_WIDTH_PIXELS = "CroppedAreaImageWidthPixels";
    private static final String CROPPED_AREA_LEFT_PIXELS = "CroppedAreaLeftPixels";
    private static final String CROPPED_AREA_TOP_PIXELS = "CroppedAreaTopPixels";
    private static final String FULL_PANO_HEIGHT_PIXELS = "FullPanoHeightPixels";
    private static final String FULL_PANO_WIDTH_PIXELS = "FullPanoWidthPixels";
    private static final String INITIAL_VIEW_HEADING_DEGREES = "InitialViewHeadingDegrees";
    private static final String INITIAL_VIEW_PITCH_DEGREES = "InitialViewPitchDegrees";
    private static final String POSE_HEADING_DEGREES = "PoseHeadingDegrees";
    private static final String POSE_PITCH_DEGREES = "PosePitchDegrees";
    private static final String PROJECTION_TYPE = "ProjectionType";
    private static final String EQUIRECTANGULAR = "equirectangular";


    /**
     * Fraction of each dimension that cropForUltraWide keeps. Both constants equal 1.25/3, about
     * 0.4167, so a 4000-pixel-wide frame keeps int(4000 * 0.41666666) = 1666 columns.
     */
    private static final float ULTRA_WIDE_FOV_HORIZ = 0.41666666f;
    private static final float ULTRA_WIDE_FOV_VERT = 1.25f / 3.0f;

    /**
     * Handler of the file-writing thread. It is volatile because startService sets it and
     * whichever thread calls saveImage then uses it.
     */
    private volatile Handler mServiceHandler;

    /**
     * Handler of the MediaStoreThread. Media store inserts must run on that thread, because
     * insertMediaStore casts the current thread to MediaStoreThread.
     */
    private volatile Handler mMediaStoreHandler;

    /**
     * Images waiting to be written. Its byte total and mMemoryAvailableListener are read and
     * changed under this object's lock.
     */
    private final SaveQueue mSaveQueue = new SaveQueue();
    /**
     * Pending video records for updateMediaStoreAsync; each posted media store task polls one.
     */
    private final LinkedBlockingQueue<UpdateContainer> mUpdateQueue =
        new LinkedBlockingQueue<UpdateContainer>();
    /**
     * Byte budget for queued image data, set once in the constructor.
     */
    private long mMaxAvailableMemory = 0;
    private static final long MB = 1L * 1024 * 1024;

    /**
     * Listener that canSave registers when a capture did not fit; processImage checks it after
     * each poll.
     */
    private MemoryAvailableListener mMemoryAvailableListener;

     public SaveImageService() {
        // Queue memory limit in MB, derived from the device memory class:
        // memoryClass^2 / 450 + memoryClass / 50 + 10
        ActivityManager activityManager =
                ((ActivityManager)CameraApp.getInstance().
                        getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = activityManager.getMemoryClass();
        // The (long) cast covers the whole sum before the multiply by MB, so the budget is a whole
        // number of megabytes. Example: memory class 256 gives 65536/450 + 5.12 + 10 = 160.76,
        // truncated to 160, which is 160 MB.
        mMaxAvailableMemory = (long)
            (Math.pow(memoryClass, 2) / 450 + (memoryClass / 50.0) + 10) * 1 * MB;

        if (Util.DEBUG)
            Log.d(TAG, "Max image queue size: " + mMaxAvailableMemory + " for memory class:"
                + memoryClass);

        // Both worker threads start during construction, so saveImage can be called as soon as the
        // instance exists.
        startService();
    }

    /**
     * Creates two HandlerThreads. One runs posted save tasks one at a time, so images are written
     * in queue order. The MediaStoreThread runs inserts and owns the content provider client. Each
     * message carries a Runnable in obj, and each handler runs only its own message codes and
     * ignores the rest.
     */
    void startService() {
        if (Util.DEBUG)
            Log.d(TAG, "startService");

        // Start thread for file writing
        HandlerThread serviceThread = new HandlerThread(TAG);
        serviceThread.start();
        Looper looper = serviceThread.getLooper();
        mServiceHandler = new Handler(looper, new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                if (SAVE_IMAGE_MSG == msg.what) {
                    ((Runnable)msg.obj).run();
                }
                return true;
            }
        });

        // Start thread for media store insertion
        HandlerThread mediaStoreThread = new MediaStoreThread();
        mediaStoreThread.start();
        Looper mediaLooper = mediaStoreThread.getLooper();
        mMediaStoreHandler = new Handler(mediaLooper, new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                if (MEDIA_STORE_MSG == msg.what) {
                    ((Runnable)msg.obj).run();
                }
                else if (RELEASE_CLIENT_MSG == msg.what){
                    // Release client
                    ((MediaStoreThread)Thread.currentThread()).releaseContentClient();

                    // Release handler
                    if (Util.DEBUG)
                        Log.d(TAG, "Shutting down media store service handler");
                    // quitSafely lets messages that are already due run before the looper stops;
                    // after that, nothing posted to this handler runs.
                    mMediaStoreHandler.getLooper().quitSafely();
                }
                return true;
            }
        });

        // Connect content resolver
        mMediaStoreHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is posted as the first task, so the client is connected before any insert
                // task; the thread runs its tasks in order.
                MediaStoreThread mediaStoreThread = ((MediaStoreThread)Thread.currentThread());
                mediaStoreThread.connectContentClient();
            }});
    }

    /**
     * Write jpeg data to disk
     *
     * @param mediaData the image data
     * @param sendBroadcast whether to send a broadcast
     * @param listener for notifications
     *
     */
    void saveImage(final CapturedImageMediaData mediaData, boolean sendBroadcast,
               SaveServiceListener listener) {

        // The container is queued before its task is posted, and each task polls exactly one
        // container. Since both the queue and the handler are first-in first-out, every queued
        // image is written once, in the order it was queued.
        mSaveQueue.offer(new ImageContainer(mediaData, listener, sendBroadcast));

        // Post to worker queue
        addSaveRunnable(new Runnable() {
            @Override
            public void run() {
                processImage();
            }});
    }

    /**
     * Update Media Store with uri
     *
     * @param uri Uri
     * @param contentValues the content values
     * @param listener for notifications
     *
     */
    void updateMediaStoreAsync(int seqId, Uri uri, ContentValues contentValues, SaveServiceListener
                               listener) {
        // Same pairing as saveImage: one queued record per posted task. The task polls the oldest
        // record, which need not be this one.
        mUpdateQueue.offer(new UpdateContainer(seqId, uri, contentValues, listener));

        // Post to worker queue
        addMediaStoreRunnable(new Runnable() {
            @Override
            public void run() {
                updateMediaStorePriv(mUpdateQueue.poll());
            }});
    }

    /**
     * Update Media Store with uri
     *
     * @param uri Uri
     * @param contentValues the content values
     *
     */
    Uri updateMediaStoreSync(int seqId, Uri uri, ContentValues contentValues, SaveServiceListener
                               listener) {
        // Runs on the caller's thread through the app's ContentResolver, not the MediaStoreThread
        // client, and returns the inserted video uri or null.
        return updateMediaStorePriv(new UpdateContainer(seqId, uri, contentValues, listener));
    }

    /**
     * Check whether the save queue has room for a picture of the given size
     *
     * @param width picture width
     * @param height picture height
     * @param listener notified once memory becomes available
     *
     */
    boolean canSave(int width, int height, SaveServiceListener listener) {
        boolean result = false;
        synchronized(mSaveQueue) {

            if (Util.VERBOSE) {
                Log.v(TAG, "canSave - " + width + "x" + height + "=" + (height*width) +
                        " used:" + mSaveQueue.getMemoryUsed() + " max:" +
                        mMaxAvailableMemory);
            }

            // The estimate is one byte per pixel, and the 1L keeps the product in long. Example: a
            // 160 MB budget (167,772,160 bytes) with 150 MB queued leaves 10,485,760 bytes free,
            // which is not more than the 12,000,000 of a 4000x3000 frame, so the result is false.
            // A refused request replaces any earlier waiting listener. It stores width and height
            // as the two factors that processImage multiplies back into width*height.
            if (mMaxAvailableMemory - mSaveQueue.getMemoryUsed() > 1L * width * height) {
                result = true;
            }
            else {
                // Set listener
                mMemoryAvailableListener = new MemoryAvailableListener(width, height, listener);
            }
        }

        return result;
    }

    /**
     * Locks the queue so the size is read consistently with concurrent offers and polls.
     */
    int getSaveQueueSize() {
        synchronized(mSaveQueue) {
            return mSaveQueue.size();
        }
    }

    /**
     * Wrapping the task in a SAVE_IMAGE_MSG message is what makes the handler callback run it.
     */
    private void addSaveRunnable(Runnable command) {
        // Use message to wake up thread
        mServiceHandler.sendMessage(
                mServiceHandler.obtainMessage(SAVE_IMAGE_MSG, command));
    }

    /**
     * The MEDIA_STORE_MSG code is what makes the media store handler's callback run the task.
     */
    private void addMediaStoreRunnable(Runnable command) {
        // Use message to wake up thread
        mMediaStoreHandler.sendMessage(
                mServiceHandler.obtainMessage(MEDIA_STORE_MSG, command));
    }

    /**
     * Take the next queued image and save it, notifying a waiting listener
     * when enough queue memory has been freed.
     */
    private void processImage() {

        // Take image off of queue and fully process (i.e. parse metadata, etc)
        ImageContainer imageContainer = null;
        // Polling and the free-memory check share the queue lock with canSave, so both see the
        // same byte count.
        synchronized(mSaveQueue) {
            // Update queue
            imageContainer = mSaveQueue.poll();

            if (mMemoryAvailableListener != null) {
                // The waiting listener is told only when free bytes exceed the stored
                // width*height. The field is not cleared here, so each later poll that still finds
                // enough room posts another onMemoryAvailable.
                if (mMaxAvailableMemory - mSaveQueue.getMemoryUsed() >
                    mMemoryAvailableListener.mPicSize * mMemoryAvailableListener.mNumPics) {

                    // The listener is held weakly; if it has been collected, nothing is posted.
                    final SaveServiceListener listener = mMemoryAvailableListener.mListener.get();
                    if (listener != null) {
                        CameraApp.getInstance().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMemoryAvailable();
                            }});
                    }
                }
            }
        }

        // Writing happens outside the lock, so file I/O does not block canSave or saveImage. The
        // polled image's bytes no longer count against the budget while it is written.
        addImage(imageContainer);
     }

    /**
     * Handles one container in order: EXIF parsing for non-raw data, an optional calibration
     * report, the file write with its media store hand-off, then analytics. A failed write reports
     * onFileSaveError and skips analytics.
     */
    private void addImage(ImageContainer container) {

        CapturedImageMediaData mediaData = container.mMediaData;
        CaptureRecord captureRecord = container.mMediaData.getCaptureRecord();

        // Parse header information
        if (!mediaData.isRawData())
        {
            // Raw data skips EXIF parsing. Its width, height, orientation and thumbnail keep their
            // defaults of 0, 0, 0 and null, and its exposure mode stays -1.
            parseExifInfo(container);
        }

        if (DeveloperMenu.isReportEnabled(8)) {
            (new CalibrationData()).setMediaMetaData(mediaData);
        }

        // Write file to disk as jpeg
        try {
            writeJpeg(container, mMediaStoreHandler);
        } catch (IOException e) {
            SaveServiceListener listener = container.mListener.get();
            if (listener != null) {
                // The reported path is the container's original file name, because mFile is
                // replaced only after the write, in processForMediaStore.
                listener.onFileSaveError(new CameraData(null, container.mFile.getPath(), 0, 0));
            }
            return;
        }

        // Pass along analytics...
        if (ShotType.SINGLE == mediaData.getShotType() ||
                ShotType.PANORAMA == mediaData.getShotType()) {
            if (captureRecord.mAnalyticsLog) {
                CameraApp.getInstance().getAnalytics().logPostCapture(mediaData);
            }
        }
    }

    /**
     * Fills the container's exposure mode, orientation in degrees, pixel size, ALTM flag and EXIF
     * thumbnail from the image's parsed metadata. With no metadata, the container keeps its
     * defaults.
     */
    private static void parseExifInfo(ImageContainer container) {

        CapturedImageMediaData mediaData = container.mMediaData;
        CaptureRecord captureRecord = mediaData.getCaptureRecord();

        mediaData.processExif();

        Metadata metadata = mediaData.getMetadata();
        if (metadata != null) {

            try {
                // Missing tags yield the given defaults instead of throwing. The -1 default keeps
                // the exposure mode from matching any suffix rule in appendSuffixToUri.
                container.mExposureMode = getExifIntValue(metadata,
                        ExifSubIFDDirectory.class, ExifSubIFDDirectory.TAG_EXPOSURE_MODE, -1);

                // A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0
                // degrees.
                container.mOrientation = getOrientationFromExif(
                        getExifIntValue(metadata,
                                ExifIFD0Directory.class, ExifIFD0Directory.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL)
                );

                // Panoramas take their size from the capture record's meta data instead of the
                // EXIF size tags.
                if (ShotType.PANORAMA.equals(captureRecord.mShotType)) {
                    container.mWidth = captureRecord.mMetaData.getInt("PANO_IMAGE_WIDTH");
                    container.mHeight = captureRecord.mMetaData.getInt("PANO_IMAGE_HEIGHT");
                }
                else {
                    container.mWidth = getExifIntValue(metadata,
                            ExifSubIFDDirectory.class, ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH, 0);

                    container.mHeight = getExifIntValue(metadata,
                            ExifSubIFDDirectory.class, ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT, 0);
                }

            } catch (MetadataException e) {
                // A MetadataException ends this block early, so fields after the failing read keep
                // their defaults. The maker note and thumbnail below are still read.
                if (Util.DEBUG) {
                    Log.d(TAG, "Failed to read exif info");
                }
            }

            MakerNotes oemMakerNote = mediaData.getMakerNotes();
            if (oemMakerNote != null) {
                try {
                    // Integer.parseInt throws NumberFormatException on null as well as on
                    // non-numeric text, so a missing tag leaves mAltmAttempted at 0.
                    container.mAltmAttempted = Integer.parseInt(oemMakerNote
                            .getTag(MotMakerNotesParser.Tags.TAG_ALTM_ATTEMPTED));
                    if (Util.DEBUG) {
                        Log.d(TAG, "ALTM attempted");
                    }
                } catch (NumberFormatException e) {
                    // Tag missing or not a number, keep the default value
                }
            }

            // Get thumb data
            ExifThumbnailDirectory thumbDir =
                    metadata.getDirectory(ExifThumbnailDirectory.class);
            if (thumbDir != null) {
                // The EXIF thumbnail bytes travel to the media store bundle and to listeners as
                // THUMB_DATA.
                container.mThumbData = thumbDir.getThumbnailData();
            }
        }
    }

    /**
     * Chooses where the bytes go. With an extra output uri, the raw buffer is written there
     * without XMP or cropping. A content uri outside the media authority then gets a media store
     * entry: for itself when its path contains DCIM, otherwise for a second copy at the suffixed
     * file name. Any other extra uri is only written, with no final uri, media store entry or
     * listener callback. Without an extra uri, the suffixed file gets XMP or the ultra-wide crop
     * and is registered.
     */
    private static void writeJpeg(ImageContainer container, Handler mediaStoreHandler)
            throws IOException {
        CapturedImageMediaData mediaData = container.mMediaData;
        Uri extraUri = mediaData.getExtraOutputUri();
        ByteBuffer data = mediaData.getByteBuffer();

        // The suffixed name is computed up front but used only on the file-name routes.
        Uri fileNameUri = appendSuffixToUri(mediaData.getCaptureRecord(), container.mFile,
                container.mExposureMode, container.mAltmAttempted, mediaData.getSnapType(),
                mediaData.isLowLight());

        if(extraUri != null) {
            // extra output URI is provided, save jpeg data to it
            ensureDirectoryExists(extraUri);
            // writeToFile restores the buffer position afterwards, so the second write below sends
            // the same full buffer again.
            writeToFile(data, extraUri);

            if ("content".equals(extraUri.getScheme()) &&
                    !AUTHORITY_MEDIA.equals(extraUri.getAuthority())) {

                String extraUriPath = extraUri.getPath();
                if (extraUriPath != null && extraUriPath.contains(Environment.DIRECTORY_DCIM)) {
                    mediaData.setFinalFileUri(extraUri);
                    processForMediaStore(container, mediaStoreHandler);
                } else {
                    // extra output is outside DCIM, so also write the regular file
                    // and put that one in the media store.
                    mediaData.setFinalFileUri(fileNameUri);
                    ensureDirectoryExists(fileNameUri);
                    writeToFile(data, fileNameUri);
                    processForMediaStore(container, mediaStoreHandler);
                }
            }
        } else {
            mediaData.setFinalFileUri(fileNameUri);
            // Write file
            ensureDirectoryExists(fileNameUri);
            embedXmpAndWriteToFile(container, fileNameUri);
            processForMediaStore(container, mediaStoreHandler);
        }
    }

    private static void embedXmpAndWriteToFile(ImageContainer container, Uri fileNameUri)
            throws IOException {
        ByteBuffer data = container.mMediaData.getByteBuffer();
        if (Util.DEBUG) {
            // KPI timing of the file write runs only in debug builds.
            CameraApp.getInstance().getCameraKpi().startKpiRecord(
                    CameraKpi.KPI.SAVE_IMAGE_FILE);
            Log.d(TAG, "Writing image to: " + fileNameUri.getPath());
        }

        // XMP images are written through XmpUtil with the original bytes. When getXmp returns
        // null, the plain bytes are written and no crop is tried.
        if (hasXmp(container)) {
            XMPMeta xmpMeta = getXmp(container);
            if (xmpMeta != null) {
                XmpUtil.writeXMP(data, xmpMeta, fileNameUri);
            } else {
                writeToFile(data, fileNameUri);
            }
        } else {
            // Cropping happens only on the path without XMP.
            if (container.mMediaData.getCaptureRecord().mUltraWide) {
                data = cropForUltraWide(data, container);
            }

            writeToFile(data, fileNameUri);
        }
        if (Util.DEBUG) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(
                    CameraKpi.KPI.SAVE_IMAGE_FILE);
        }
    }

    /**
     * Decodes the JPEG and keeps a centered region of about 0.4167 of each dimension. For the
     * front camera, the two outer edge strips are swapped into one image instead. The result is
     * re-encoded at quality 95 and given the original EXIF with the new size. On any decode, crop
     * or encode failure, the original buffer is returned unchanged.
     */
    private static ByteBuffer cropForUltraWide(ByteBuffer data, ImageContainer container) {
        boolean front = container.mMediaData.getCaptureRecord().mUltraWideFront;

        Bitmap origBitmap = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // Decodes the whole backing array from index 0, ignoring the buffer's position and
            // limit.
            bufferedInputStream = new BufferedInputStream(
                    new ByteArrayInputStream(data.array()));

            try {
                origBitmap = BitmapFactory.decodeStream(bufferedInputStream);

            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Error decoding jpeg", e);
                }

                return data;
            }
        } finally {
            Util.closeSilently(bufferedInputStream);
        }

        if (origBitmap == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error decoding jpeg");
            }
            return data;
        }

        // Crop image
        int origWidth = origBitmap.getWidth();
        int origHeight = origBitmap.getHeight();
        int newWidth = (int) (origWidth * ULTRA_WIDE_FOV_HORIZ);
        int newHeight = (int) (origHeight * ULTRA_WIDE_FOV_VERT);
        int xMargin = (origWidth - newWidth) / 2;
        int yMargin = (origHeight - newHeight) / 2;
        Bitmap croppedBitmap = null;
        try {
            // Front camera example with origWidth 4000 and newWidth 1666: src1 covers columns 3167
            // to 4000 and lands in output columns 0 to 833. src2 covers columns 0 to 833 and lands
            // in 833 to 1666. Both use the centered rows.
            if (front) {
                croppedBitmap = Bitmap.createBitmap(newWidth, newHeight,
                        origBitmap.getConfig());

                Canvas canvas = new Canvas(croppedBitmap);

                /**
                 * Place the right edge strip on the left half and the
                 * left edge strip on the right half
                 */

                Rect src1 = new Rect(
                        origWidth - newWidth / 2, yMargin,
                        origWidth, newHeight + yMargin);
                Rect dest1 = new Rect(0, 0,
                        newWidth / 2, newHeight);

                Rect src2 = new Rect(
                        0, yMargin,
                        newWidth / 2, newHeight + yMargin);
                Rect dest2 = new Rect(
                        newWidth / 2 , 0,
                        newWidth, newHeight);

                if (Util.DEBUG) {
                    Log.d(TAG, "UltraWide FF Copy 1: src: " + src1 + " dest: " + dest1);
                    Log.d(TAG, "UltraWide FF Copy 2: src: " + src2 + " dest: " + dest2);
                }

                Paint paint = new Paint();
                canvas.drawBitmap(origBitmap, src1, dest1, paint);
                canvas.drawBitmap(origBitmap, src2, dest2, paint);

            } else {
                // Back camera: a plain centered crop of the decoded bitmap.
                croppedBitmap = Bitmap.createBitmap(
                        origBitmap,
                        xMargin, yMargin,
                        newWidth, newHeight);
            }
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) Log.d(TAG, "Error cropping bitmap", e);
            return data;
        } finally {
            // The decoded bitmap is recycled on success and on failure; only croppedBitmap is used
            // below.
            origBitmap.recycle();
        }

        // Write cropped jpg
        ByteBuffer bb = null;
        try {
            // Convert to bytes
            ByteArrayOutputStream bytes = null;
            try {
                bytes = new ByteArrayOutputStream();
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG,
                        95, bytes);

                bb = ByteBuffer.wrap(bytes.toByteArray());
            } catch (NullPointerException | IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Error creating jpeg", e);
                }
                return data;
            } finally {
                Util.closeSilently(bytes);
            }

            // The container size is updated only after a successful encode, so copyExif and the
            // media store entry use the cropped dimensions.
            container.mWidth = newWidth;
            container.mHeight = newHeight;

            try {
                // copyExif patches the original APP1 section and moves it into the new JPEG. If
                // that throws, the cropped JPEG is returned without the original EXIF.
                return copyExif(bb, container);
            } catch (Exception e) {
                if (Util.DEBUG) Log.d(TAG, "Error copying exif data", e);
            }

            return bb;

        } finally {
            // The cropped bitmap is recycled once its compressed bytes exist, on every exit from
            // this block.
            croppedBitmap.recycle();
        }
    }

    /**
     * Builds a new JPEG from the original buffer's SOI and APP1 Exif section, with the width and
     * height entries overwritten in place. After them come all bytes of the cropped JPEG past its
     * SOI and any leading APP1 segment. Throws unless the original starts with SOI, APP1, the Exif
     * identifier, two zero bytes, a valid TIFF byte order and magic number, and an IFD0 offset of
     * 8.
     */
    private static ByteBuffer copyExif(ByteBuffer bb, ImageContainer container) throws Exception {

        byte[] arr;
        ByteBuffer originalBuffer = container.mMediaData.getByteBuffer();
        // JPEG markers and segment lengths are big-endian; the order switches later to the TIFF
        // byte order for the IFD fields. Both the order and the later writes change the media
        // data's own buffer.
        originalBuffer.order(ByteOrder.BIG_ENDIAN);

        // Rewind just in case...
        if (originalBuffer.position() != 0) {
            originalBuffer.rewind();
        }

        // Read APPx section from first buffer, write to second

        // Jpeg header
        short header = originalBuffer.getShort();
        if (header != JPEG_HEADER)
            throw new Exception("Failed to update exif, wrong start of byte array");

        // App1 header
        header = originalBuffer.getShort();
        if (header != APP1_HEADER)
            throw new Exception("Failed to update exif, didn't find APP1 section");

        // Length
        short originalLength = originalBuffer.getShort();

        // Exif header
        int exifHeader = originalBuffer.getInt();
        if (exifHeader != EXIF_HEADER)
            throw new Exception("Failed to update exif, didn't find exif section");

        // Two 0's
        short twoZeros = originalBuffer.getShort();
        if (twoZeros != 0)
            throw new Exception("Failed to update exif, didn't find exif section");

        // Byte order
        short byteOrder = originalBuffer.getShort();
        if (byteOrder != BIG_ENDIAN &&
                byteOrder != LITTLE_ENDIAN)
            throw new Exception("Failed to update exif, wrong byte order found");

        // Switches the buffer to the byte order that the TIFF header declares, so every later IFD
        // read and write uses it.
        boolean isLittleEndian = (byteOrder == LITTLE_ENDIAN);
        boolean isOriginalLittleEndian = originalBuffer.order().equals(ByteOrder.LITTLE_ENDIAN);
        if (isLittleEndian != isOriginalLittleEndian) {
            if (isLittleEndian) {
                originalBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                originalBuffer.order(ByteOrder.BIG_ENDIAN);
            }
        }

        // TIFF magic number 42
        short tiffMagic = originalBuffer.getShort();
        if (tiffMagic != 0x002a)
            throw new Exception("Failed to update exif, expected 0x002a not found");

        // Offset (must be 8)
        int offset = originalBuffer.getInt();
        // An offset of 8 means IFD0 starts right after the 8-byte TIFF header, which is where the
        // relative reads continue.
        if (offset != 0x00000008)
            throw new Exception("Failed to update exif, expected 0x00000008 not found");

        // Start tag loop
        short count = originalBuffer.getShort();
        int start;
        int end;
        int extra;
        // Each IFD entry is 12 bytes (tag, type, count and a 4-byte value), read with relative
        // gets that advance the position.
        for (int i = 0; i < count; i++) {

            // Peek at tag & length...
            short tag = originalBuffer.getShort();
            short type = originalBuffer.getShort();
            int length = originalBuffer.getInt();
            int tagValue = originalBuffer.getInt();
            if (Util.VERBOSE) {
                Log.v(TAG,
                        "tag " + String.format("%04x", (int) tag) +
                        " type " + String.format("%04x", (int) type) +
                        " count " + String.format("%08x", length) +
                        " value " + String.format("%08x", tagValue));
            }

            // We are interested exif path
            if (tag == TAG_IMAGE_WIDTH) {
                // position - 4 is where the entry's 4-byte value field starts, so the stored width
                // is overwritten in place.
                originalBuffer.putInt(originalBuffer.position()-4, container.mWidth);
                continue;
            } else if (tag == TAG_IMAGE_HEIGHT) {
                originalBuffer.putInt(originalBuffer.position()-4, container.mHeight);
                continue;
            } else if (tag == TAG_EXIF_IFD) {

                short subTag;
                short subType;
                int subCount;
                // IFD offsets count from the TIFF header, which starts 12 bytes into the buffer (2
                // SOI, 2 marker, 2 length, 4 Exif, 2 zero bytes). A sub-IFD offset of 38 therefore
                // reads from index 50. Absolute gets leave the outer loop's position untouched.
                int position = tagValue + 12;
                short subCountCount = originalBuffer.getShort(position);
                position += 2;
                for (int j = 0; j < subCountCount; j++) {
                    // Peek at tag & length...
                    subTag = originalBuffer.getShort(position);
                    position += 2;
                    subType = originalBuffer.getShort(position);
                    position += 2;
                    subCount = originalBuffer.getInt(position);
                    position += 4;
                    tagValue = originalBuffer.getInt(position);
                    position += 4;
                    if (Util.VERBOSE) {
                        Log.v(TAG,
                                "tag " + String.format("%04x", (int) subTag) +
                                " type " + String.format("%04x", (int) subType) +
                                " count " + String.format("%08x", subCount) +
                                " value " + String.format("%08x", tagValue));
                    }

                    // We are interested exif path
                    if (subTag == TAG_EXIF_IMAGE_WIDTH) {
                        // DOC: ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH
                        originalBuffer.putInt(position-4, container.mWidth);
                        continue;
                    } else if (subTag == TAG_EXIF_IMAGE_HEIGHT) {
                        // DOC: ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT
                        originalBuffer.putInt(position-4, container.mHeight);
                        continue;
                    }
                }

                continue;
            }
        }

        // Find App1 section index
        int previousSectionIndex = 2;
        // The splice point in the cropped JPEG starts at index 2, just after its SOI. If an APP1
        // segment sits there, it is skipped by its length plus its 2 marker bytes: an APP1 length
        // of 100 moves the index to 104. Otherwise every segment after the SOI is kept.
        if (bb.getShort(previousSectionIndex) == APP1_HEADER) {
            // Skip to next section
            previousSectionIndex += bb.getShort(previousSectionIndex + 2) + 2;
        }

        // Now we write the output buffer
        ByteBuffer outputBuffer =
                ByteBuffer.allocate(
                        bb.capacity() - previousSectionIndex +
                        originalLength + 4);

        // Write APP1 section
        byte[] app1Data = new byte[originalLength + 4];
        // Rewinding to index 0 makes the copy take the original SOI, APP1 marker, length and
        // patched payload together.
        originalBuffer.rewind();
        originalBuffer.get(app1Data, 0, originalLength + 4);
        outputBuffer.put(app1Data);

        // Write subsequent sections
        arr = bb.array();
        // start to end spans from the splice point to the last byte, so extra is capacity minus
        // start. With capacity 500000 and start 104, 499896 bytes follow the APP1 copy.
        count = 0;
        start = previousSectionIndex;
        end = bb.capacity() - 1;
        extra = end - start + 1;
        outputBuffer.put(arr, start + count, extra);

        // Rewound so the writer reads the new JPEG from its first byte.
        outputBuffer.rewind();

        return outputBuffer;
    }

    private static boolean hasXmp(ImageContainer container) {
        // True for best shot data, burst and panorama shots, or any capture with a view point.
        // These are the cases getXmp handles, though it can still return null.
        return (container.mMediaData.getBestShotData() != null) ||
                (container.mMediaData.getCaptureRecord().mShotType == ShotType.MULTI) ||
                (container.mMediaData.getCaptureRecord().mShotType == ShotType.PANORAMA) ||
                (container.mMediaData.getCaptureRecord().mViewPoint != null);

    }

    private static XMPMeta getXmp(ImageContainer container) {
        // Builds XMP in priority order: view point, then best shot, then burst, then panorama.
        // Returns null when building fails or a panorama is taller than wide, which makes the
        // caller write plain bytes.
        XMPMeta xmpMeta = null;
        ViewPoint vp = container.mMediaData.getCaptureRecord().mViewPoint;
        if (vp != null) {
            /**
             * We could be adding additional XMP, so preserve it
             */
            xmpMeta = XMPMetaFactory.create();
            try {
                byte[] arr = container.mMediaData.getByteBuffer().array();
                XMPMeta oldXmpMeta = XmpUtil.extractXMPMeta(new ByteArrayInputStream(arr));
                if (oldXmpMeta != null) {
                    xmpMeta = XmpUtil.merge(xmpMeta, oldXmpMeta);
                }

                // The namespace is registered before any property in it is set.
                XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_URI, NAMESPACE_PREFIX);

                // Add the required properties to the XMP metadata object
                xmpMeta.setPropertyDouble(NAMESPACE_URI, POSE_HEADING_DEGREES, 0.0d);
                xmpMeta.setPropertyDouble(NAMESPACE_URI, POSE_PITCH_DEGREES, 0.0d);
                xmpMeta.setPropertyInteger(
                        NAMESPACE_URI, INITIAL_VIEW_HEADING_DEGREES, vp.mHeading);
                xmpMeta.setPropertyInteger(NAMESPACE_URI, INITIAL_VIEW_PITCH_DEGREES, vp.mPitch);
            } catch (XMPException e) {
                Log.d(TAG, "Failed to insert viewpoint metadata", e);
                xmpMeta = null;
            }
        } else {

            CapturedImageMediaData.BestShotData bestShotData =
                    container.mMediaData.getBestShotData();
            if (bestShotData != null) {
                OemXmpBuilder metaBuilder= new OemXmpBuilder();
                metaBuilder.setSpecialTypeId(
                        BestShotProvider.SPECIAL_TYPE_BESTSHOT);
                metaBuilder.setBurstId(bestShotData.mUuid);
                metaBuilder.setIsPrimaryInBurst(bestShotData.mIsPrimary);
                try {
                    xmpMeta = metaBuilder.build();
                } catch (XMPException e) {
                    Log.e(TAG, "Error while building XMP meta for just shoot");
                    xmpMeta = null;
                }
            }
            else if (container.mMediaData.getCaptureRecord().mShotType == ShotType.MULTI) {
                MultiShotActions.CaptureRecordMultiShot captureRecord =
                        (MultiShotActions.CaptureRecordMultiShot)container.mMediaData.getCaptureRecord();
                OemXmpBuilder metaBuilder= new OemXmpBuilder();
                metaBuilder.setBurstId(captureRecord.mUUID);

                // Only shot index 0 is marked primary; every shot in the burst shares the burst
                // UUID.
                if (captureRecord.mShotIdx == 0) {
                    metaBuilder.setIsPrimaryInBurst(true);
                }

                try {
                    xmpMeta = metaBuilder.build();
                } catch (XMPException e) {
                    Log.e(TAG, "Error while building XMP meta for burst shots");
                    xmpMeta = null;
                }
            }
            else if(container.mMediaData.getCaptureRecord().mShotType == ShotType.PANORAMA) {

                // Skip if height > width, because it is not a full 360
                int viewHeight = container.mMediaData.getCaptureRecord().
                        mMetaData.getInt("PANO_IMAGE_HEIGHT");

                int viewWidth = container.mMediaData.getCaptureRecord().
                        mMetaData.getInt("PANO_IMAGE_WIDTH");

                if (viewHeight > viewWidth) {
                    return null;
                }

                int orientation = container.mMediaData.getCaptureRecord().mOrientation;

                AppSettings appSettings = CameraApp.getInstance().getSettings();

                float fullViewAngle = 360; // degrees
                float croppedViewAngle;
                // At orientation 0 or 180, the horizontal view angle is scaled by viewWidth over
                // the preview height. At other orientations, the vertical angle is scaled by
                // viewWidth over the preview width.
                if (orientation == 0 || orientation == 180) {
                    croppedViewAngle = (appSettings.getHorizViewAngleSetting().getValue()
                            .floatValue() * viewWidth) /
                            appSettings.getPreviewSizeSetting().getValue().height;
                } else {
                    croppedViewAngle = (appSettings.getVertViewAngleSetting().getValue()
                            .floatValue() * viewWidth) /
                            appSettings.getPreviewSizeSetting().getValue().width;
                }

                // Example with orientation 0, a horizontal view angle of 60, viewWidth 3000 and
                // preview height 1000: croppedViewAngle is 180, so fullViewHeight is ceil(360 *
                // 3000 / 180) / 2 = 3000 and fullViewWidth is 6000. croppedLeft is (6000 - 3000) /
                // 2 = 1500, and with viewHeight 1500, croppedTop is 750. The width is twice the
                // height, the 2:1 equirectangular shape.
                int fullViewHeight = (int) Math.ceil(
                        (fullViewAngle * viewWidth) / croppedViewAngle) / 2;
                int fullViewWidth = fullViewHeight * 2;

                int croppedLeft = (fullViewWidth - viewWidth) / 2;
                int croppedTop = (fullViewHeight - viewHeight) / 2;

                xmpMeta = XMPMetaFactory.create();
                try {

                    XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_URI, NAMESPACE_PREFIX);

                    xmpMeta.setProperty(NAMESPACE_URI,
                            CROPPED_AREA_IMAGE_HEIGHT_PIXELS, viewHeight);
                    xmpMeta.setProperty(NAMESPACE_URI,
                            CROPPED_AREA_IMAGE_WIDTH_PIXELS, viewWidth);
                    xmpMeta.setProperty(NAMESPACE_URI,
                            CROPPED_AREA_LEFT_PIXELS, croppedLeft);
                    xmpMeta.setProperty(NAMESPACE_URI,
                            CROPPED_AREA_TOP_PIXELS, croppedTop);
                    xmpMeta.setProperty(NAMESPACE_URI,
                            FULL_PANO_HEIGHT_PIXELS, fullViewHeight);
                    xmpMeta.setProperty(NAMESPACE_URI,
                            FULL_PANO_WIDTH_PIXELS, fullViewWidth);
                    xmpMeta.setProperty(NAMESPACE_URI, PROJECTION_TYPE, EQUIRECTANGULAR);
                    xmpMeta.setProperty(NAMESPACE_URI, USE_PANORAMA_VIEWER, true);

                    if (Util.DEBUG) Log.d(TAG, xmpMeta.dumpObject());
                } catch (Exception e) {
                    xmpMeta = null;
                    if (Util.DEBUG) Log.d(TAG, "Exception while writing 360 XMP data:", e);
                }
            }
        }

        return xmpMeta;
    }

    /**
     * Builds two bundles on the writing thread: one with the fields insertFileInMediaStore needs,
     * one with what listeners and broadcasts receive. The insert then runs as a task on the media
     * store thread. Returns at once when no final file uri was set.
     */
    private static void processForMediaStore(ImageContainer container, Handler mediaStoreHandler) {
        CaptureRecord captureRecord = container.mMediaData.getCaptureRecord();
        CapturedImageMediaData mediaData = container.mMediaData;

        if (mediaData.getFinalFileUri() == null) {
            return;
        }

        // mFile now points at the final written file, so the title and paths below come from the
        // suffixed name.
        container.mFile = mediaData.getFinalFileUri();

        File file = new File(container.mFile.getPath());

        final Bundle msBundle = new Bundle();
        msBundle.putLong(CAPTURE_TIME, captureRecord.mCaptureTime);
        // The GPS location may be null; insertFileInMediaStore then leaves out latitude and
        // longitude.
        msBundle.putParcelable(LOCATION, captureRecord.mGpsLocation);
        msBundle.putInt(ORIENTATION, container.mOrientation);
        msBundle.putInt(WIDTH, container.mWidth);
        msBundle.putInt(HEIGHT, container.mHeight);
        msBundle.putInt(DATA_SIZE, mediaData.getDataSize());
        msBundle.putParcelable(URI, mediaData.getFinalFileUri());
        msBundle.putInt(SEQ_ID, captureRecord.mSeqId);
        msBundle.putInt(SNAP_TYPE, mediaData.getSnapType().mIdx);
        msBundle.putString(FILE_PATH, container.mFile.getPath());
        msBundle.putString(TITLE, getTitle(file.getName()));
        msBundle.putByteArray(THUMB_DATA, container.mThumbData);
        msBundle.putBoolean(IS_RAW, container.mMediaData.isRawData());

        // Notify
        final Bundle sendBundle = new Bundle();
        sendBundle.putInt("SEQ_ID", msBundle.getInt(SEQ_ID));
        // The snap type is recovered from its index to set the BEST_SHOT and RAW flags for
        // listeners.
        BgProcessCallbackListener.SnapType snapType = BgProcessCallbackListener.SnapType.
                fromIdx(msBundle.getInt(SNAP_TYPE));
        sendBundle.putBoolean("BEST_SHOT", BgProcessCallbackListener.SnapType.BEST_SHOT ==
                snapType);
        sendBundle.putBoolean("RAW", BgProcessCallbackListener.SnapType.RAW == snapType);
        sendBundle.putByteArray("THUMB_DATA", container.mThumbData);
        sendBundle.putInt("ORIENTATION", container.mOrientation);
        sendBundle.putString(FILE_PATH, container.mFile.getPath());
        sendBundle.putBoolean(SEND_BROADCAST, container.mSendBroadcast);
        // Read once here. If the weak reference is already cleared, no listener is called later.
        final SaveServiceListener listener = container.mListener.get();

        // Post so can wake thread
        mediaStoreHandler.sendMessage(
                mediaStoreHandler.obtainMessage(MEDIA_STORE_MSG,
                        new Runnable(){

                    @Override
                    public void run() {
                        // Update media store
                        Uri newUri = insertFileInMediaStore(msBundle);
                        // Runs on the media store thread, which insertMediaStore needs because it
                        // casts the current thread. A null uri means every attempt failed and is
                        // reported as onFileSaveError; otherwise the new content uri is added
                        // before notifications go out.
                        if (null == newUri) {
                            Log.e(TAG, "Unable to connect to MediaStore");
                            if (listener != null) {
                                listener.onFileSaveError(new CameraData(null,
                                        sendBundle.getString(FILE_PATH), 0,
                                        1));
                            }
                        } else {
                            sendBundle.putParcelable(URI, newUri);
                            sendNotifications(sendBundle, listener);
                        }
                    }}));
    }

    /**
     * Triggers an intent to notify the system surrounding a new photo / image
     * @param fileNameUri uri of the new image
     */
    public void sendBroadcast(Uri fileNameUri) {
        // With a null listener, sendNotifications only sends the two new picture broadcasts.
        final Bundle bundle = new Bundle(2);

        bundle.putParcelable(URI, fileNameUri);
        bundle.putBoolean(SEND_BROADCAST, true);

        sendNotifications(bundle, null);
    }

    /**
     * Creates missing parent directories of the uri's path. A uri without a path or parent is
     * skipped, and a failed mkdirs is not reported, so the later write fails instead.
     */
    private static void ensureDirectoryExists(Uri fileName) {

        // Check to see if directory exists
        if (fileName.getPath() == null) {
            return;
        }
        File file = new File(fileName.getPath());
        if (file.getParent() == null) {
            return;
        }
        File directory = new File(file.getParent());
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    /**
     * Append suffix to Uri.
     *
     * @param record Camera Action capture record of the file
     * @param uri File Uri
     * @param exposureMode Exposure mode
     * @param altmAttempted if ALTM is attmepted
     * @param snapType Snap Type
     * @param isLowLight if Low Light
     *
     * @return file uri
     */
    private static Uri appendSuffixToUri(CaptureRecord record, Uri uri, int exposureMode,
            int altmAttempted, BgProcessCallbackListener.SnapType snapType, boolean isLowLight) {

        // A snap type with its own suffix takes precedence. Otherwise exposure mode 2 adds _HDR,
        // and test builds may add one of _DIS, _ALT or _LL, checked in that order. Burst shots,
        // plain or raw, then add an underscore, the burst suffix and a dot.
        StringBuilder sb = new StringBuilder("");
        if (snapType.hasSuffix()) {
            sb.append(snapType.mSuffix + PERIOD);
        } else {
            // Determine suffix snap type: 2 = auto bracket, 1 = auto exposure mode
            if (exposureMode == 2) {
                sb.append(EXT_HDR);
            } else if (Util.TEST_BUILD && exposureMode == 1) {
                sb.append(EXT_DIS);
            } else if (Util.TEST_BUILD && altmAttempted == 1) {
                sb.append(EXT_ALTM);
            } else if (Util.TEST_BUILD && isLowLight) {
                sb.append(EXT_LOW_LIGHT);
            }
        }

        if (record.mShotType == ShotType.MULTI || record.mShotType == ShotType.MULTI_RAW) {
            MultiShotActions.CaptureRecordMultiShot recordMulti =
                    (MultiShotActions.CaptureRecordMultiShot) record;
            boolean masterImage = recordMulti.mShotIdx == 0;
            sb.append("_");
            sb.append(BurstShotFileUtils.getInstance()
                    .generateBurstSuffix(recordMulti.mShotIdx, masterImage));
            sb.append(PERIOD);
        }

        // Add suffix
        String suffix = sb.toString();
        // With no suffix, the uri is returned unchanged and the split below is skipped.
        if (TextUtils.isEmpty(suffix)) {
            return uri;
        }

        // Generate file name w/ suffix
        String[] fileParts = uri.toString().split(REGEX_DOT);
        StringBuilder builder = new StringBuilder(128);
        builder.append(fileParts[0]);
        builder.append(suffix);
        builder.append(fileParts[1]);

        if (Util.DEBUG) Log.d(TAG, "Rename to filename: " + builder.toString());

        return Uri.parse(builder.toString());
    }

    private static String getTitle(String name) {
        // Strips the last extension: "IMG_1.jpg" gives "IMG_1", and a name without a dot is
        // returned whole.
        int dot = name.lastIndexOf(PERIOD);
        return (dot < 0) ? name : name.substring(0, dot);
    }

    /**
     * Write a ByteBuffer to a Uri.
     *
     * @param data The ByteBuffer to write
     * @param fileNameUri The File Uri
     */
    public static void writeToFile(ByteBuffer data, Uri fileNameUri)
            throws IOException {
        // Setting a mark before the write and resetting after it puts the buffer back at its
        // starting position, so callers can write or read the same buffer again. If the write
        // throws, the position stays where it stopped. openOutputStream on the app's
        // ContentResolver accepts both file and content uris.
        BufferedOutputStream outputStream = null;
        try {
            data.mark();
            outputStream = new BufferedOutputStream(CameraApp.getInstance().getContentResolver()
                    .openOutputStream(fileNameUri));
            final WritableByteChannel channel = Channels.newChannel(outputStream);
            // One channel write of all remaining bytes; the count is only logged.
            int written = channel.write(data);
            data.reset();
            if (Util.DEBUG) {
                Log.d(TAG, "Wrote " + written + " to file " + fileNameUri);
            }
        } finally {
            Util.closeSilently(outputStream);
        }
    }

    /**
     * Insert file in Media Store
     *
     * @param metaData The file meta data
     *
     * @return content uri
     */
    private static Uri insertFileInMediaStore(Bundle metaData) {

        if (Util.DEBUG) Log.d(TAG, "Insert in MS: " + metaData);

        // Raw captures are stored as DNG entries in the generic files table only below Android N.
        // From N on, they get the same image-table values as a JPEG, including the .jpg display
        // name.
        boolean isDng = metaData.getBoolean(IS_RAW) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

        ContentValues values = new ContentValues(9);

        values.put(Media.TITLE, metaData.getString(TITLE));
        values.put(Media.DISPLAY_NAME,
                metaData.getString(TITLE) + (isDng ? ".dng":".jpg"));
        values.put(Media.DATA, metaData.getString(FILE_PATH));
        values.put(Media.SIZE, metaData.getInt(DATA_SIZE));
        values.put(Media.WIDTH, metaData.getInt(WIDTH));
        values.put(Media.HEIGHT, metaData.getInt(HEIGHT));

        Uri queryUri;
        if (isDng) {
            values.put(Media.MIME_TYPE, MIME_TYPE_DNG);
            values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
            queryUri = Files.getContentUri("external");
        } else {
            // Date taken, orientation and location are set only in the image-table case.
            values.put(Media.DATE_TAKEN, metaData.getLong(CAPTURE_TIME));
            values.put(Media.MIME_TYPE, MIME_TYPE_JPEG);
            values.put(Images.ImageColumns.ORIENTATION, metaData.getInt(ORIENTATION));
            queryUri = Images.Media.EXTERNAL_CONTENT_URI;
        }

        // Update with location data
        Location loc = metaData.getParcelable(LOCATION);
        if (loc != null && !isDng) {
            values.put(Images.Media.LATITUDE, loc.getLatitude());
            values.put(Images.Media.LONGITUDE, loc.getLongitude());
        }

        return insertMediaStore(queryUri, values);
    }

    private static Uri insertMediaStore(Uri queryUri, ContentValues values) {

        // Notify system of new file
        Uri uri = null;

        // The cast throws ClassCastException unless this runs on the MediaStoreThread.
        MediaStoreThread mediaStoreThread = (MediaStoreThread)Thread.currentThread();
        ContentProviderClient client = mediaStoreThread.getContentClient();

        // Allows up to RETRY_COUNT attempts: the loop condition counts down from 5, so the fifth
        // failure ends it. After each failed attempt, the client is reconnected and any row with
        // the same file path is deleted, so a retry leaves no half-written duplicate. isRetry
        // never changes here.
        int count = RETRY_COUNT;
        boolean isRetry = true;
        do {
            try {

                // A null client counts as a failed attempt and leads to a reconnect.
                if (client != null) {
                    uri = client.insert(queryUri, values);
                }

            } catch (DeadObjectException e) {
                Log.e(TAG, "Failed to insert MediaStore, provider isn't available!");
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to insert MediaStore", e);
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "Failed to insert MediaStore,No primary storage defined yet", e);
            }

            if (uri == null) {
                if (Util.DEBUG)
                    Log.d(TAG, "Failed to insert in media store, trying again");

                // Reconnect
                mediaStoreThread.reconnectContentClient();
                client = mediaStoreThread.getContentClient();

                // Try to delete meta data in case it was half written...
                if (client != null) {
                    try {
                        int deletedCount = client.delete(queryUri,
                                DELETE_SELECTION,
                                new String[]{(String) values.get(Media.DATA)});
                        if (Util.DEBUG) {
                            Log.d(TAG, "Deleted entry count:" + deletedCount);
                        }
                    } catch (RemoteException e) {
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "Failed to delete partial entry from MediaStore", e);
                    }
                }
            } else {
                break;
            }
        } while(--count > 0 && isRetry);

        if (Util.DEBUG) {
            Log.d(TAG, "Inserted in MS: " + (uri == null ? "FAILED" : uri));
        }

        return uri;
    }

    /**
     * Sends the system and camera new picture broadcasts when the bundle asks for them, even if
     * the uri is null. It then posts onFileSaved through CameraApp.postRunnable, but only when
     * both the uri and the listener exist. The whole metadata bundle travels in the CameraData.
     */
    private static void sendNotifications(final Bundle metaData,
            final SaveServiceListener listener) {
        final Uri uri = metaData.getParcelable(URI);

        // Notify the system that we have a new image (by photo app)
        if (metaData.getBoolean(SEND_BROADCAST)) {

            CameraApp.getInstance().sendBroadcast(
                    new Intent("android.hardware.action.NEW_PICTURE", uri));

            // Also send the camera app's own new picture broadcast
            CameraApp.getInstance().sendBroadcast(
                    new Intent("com.android.camera.NEW_PICTURE", uri));
        }

        if (uri == null || listener == null) {
            return;
        }

        final CameraData cameraData = new CameraData(uri, metaData.getString(FILE_PATH),
                0, metaData);
        CameraApp.getInstance().postRunnable(new Runnable(){
            @Override
            public void run() {
                listener.onFileSaved(cameraData);
            }});
    }

    /**
     * Inserts a video row from the given ContentValues, broadcasts NEW_VIDEO, asks the media
     * scanner to scan the file path, and posts onFileSaved with the new uri. Any exception during
     * the insert or broadcast yields a null uri, but the scan still runs. The values must contain
     * the DATA column, because its string form is the scanned path.
     */
    private static Uri updateMediaStorePriv(UpdateContainer updateContainer) {

        // Guards against an empty update queue, where poll returns null.
        if (updateContainer == null) {
            return null;
        }

        Uri uri = null;
        Context context = CameraApp.getInstance();
        try {
            uri = context.getContentResolver()
                    .insert(Video.Media.EXTERNAL_CONTENT_URI,
                            updateContainer.mContentValues);
            context.sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", uri));
        } catch (Exception e) {
            uri  = null;
        } finally
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "Current video URI: " + uri);
            }
        }

        final Uri responseUri = uri;
        final String responseName = updateContainer.mContentValues.get(Video.VideoColumns.DATA)
                .toString();
        MediaScannerConnection.scanFile(context,
                new String[] { responseName },
                null, null);

        final SaveServiceListener listener = updateContainer.mListener.get();
        if (responseUri != null && listener != null) {

            final Bundle bundle = new Bundle();
            bundle.putInt("SEQ_ID", updateContainer.mSeqId);

            CameraApp.getInstance().postRunnable(new Runnable(){
                @Override
                public void run() {

                    CameraData cameraData = new CameraData(responseUri, responseName, 1, bundle);
                    listener.onFileSaved(cameraData);
                }
            });
        }

        if (Util.DEBUG) Log.d(TAG, "Updated MediaStore for: " + uri);
        return uri;
    }

    /**
     * Get exif value from metadata object
     *
     * @param metadata
     * @param directoryClass
     * @param tag
     * @param defaultValue
     * @return return the value
     * @exception MetadataException
     */
    private static int getExifIntValue(Metadata metadata, Class directoryClass, int tag,
            int defaultValue) throws MetadataException {
        // Returns defaultValue when the directory or tag is absent. getInt can still throw
        // MetadataException when the tag's value is not an int.
        Directory directory = metadata.getDirectory(directoryClass);
        if (directory != null && directory.containsTag(tag)) {
            return directory.getInt(tag);
        }

        return defaultValue;
    }

    /**
     * Maps the four rotation-only EXIF orientation codes to degrees; mirrored or unknown codes
     * give 0.
     */
    private static int getOrientationFromExif(int orientation) {
        switch(orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Per-image state carried through parsing, writing and the media store step. parseExifInfo and
     * cropForUltraWide fill the numeric fields, and processForMediaStore replaces mFile with the
     * final uri. The listener is held weakly, so a pending save does not keep it alive.
     */
    private static class ImageContainer {
        private Uri mFile;
        private final WeakReference<SaveServiceListener> mListener;
        private CapturedImageMediaData mMediaData;
        private boolean mSendBroadcast;

        byte[] mThumbData = null;
        int mOrientation;
        int mHeight;
        int mWidth;
        /**
         * -1 means no exposure mode was read, and it matches no suffix rule.
         */
        int mExposureMode = -1;
        int mAltmAttempted;

        private ImageContainer(CapturedImageMediaData mediaData,
                SaveServiceListener listener, boolean sendBroadcast) {
            mFile = mediaData.getFileName();
            mListener = new WeakReference<SaveServiceListener>(listener);
            mSendBroadcast = sendBroadcast;
            mMediaData = mediaData;
        }
    }

    /**
     * One video record for updateMediaStorePriv; its listener is held weakly.
     */
    private static class UpdateContainer {

        private final int mSeqId;
        private final Uri mUri;
        private final ContentValues mContentValues;
        private final WeakReference<SaveServiceListener> mListener;

        private UpdateContainer(int seqId, Uri uri, ContentValues contentValues,
                SaveServiceListener listener) {
            mSeqId = seqId;
            mUri = uri;
            mContentValues = contentValues;
            mListener = new WeakReference<SaveServiceListener>(listener);
        }
    }

    /**
     * Size of a refused capture and the listener to wake once the queue frees enough bytes.
     * processImage compares free bytes against mPicSize * mNumPics.
     */
    private static class MemoryAvailableListener {
        private final int mPicSize;
        private final int mNumPics;
        private final WeakReference<SaveServiceListener> mListener;

        private MemoryAvailableListener(int picSize, int numPic, SaveServiceListener listener) {
            mPicSize = picSize;
            mNumPics = numPic;
            mListener = new WeakReference<SaveServiceListener>(listener);
        }
    }

    /**
     * First-in first-out list that keeps a running total of the byte arrays of queued images.
     * offer, poll and clear synchronize on the queue itself, the same lock that canSave and
     * processImage take.
     */
    private static class SaveQueue extends LinkedList<ImageContainer> {

        private volatile long mMemoryUsed;

        public synchronized long getMemoryUsed() {
            return mMemoryUsed;
        }

        @Override
        public synchronized boolean offer(ImageContainer e) {

            boolean result = super.offer(e);

            if (result) {
                // Counts the full backing array length, not only the buffer's remaining bytes.
                mMemoryUsed += e.mMediaData.getByteBuffer().array().length;
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::put - used: " + mMemoryUsed + " queue size: " + size());
                }
            }

            return result;
        }

        @Override
        public synchronized ImageContainer poll() {
            ImageContainer result = super.poll();
            if (result != null) {
                // Subtracts the same backing array length that offer added, so the total stays the
                // sum over the queued images.
                mMemoryUsed -= result.mMediaData.getByteBuffer().array().length;
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::take - used: " + mMemoryUsed + " queue size: " + size());
                }

            }

            return result;
        }

        @Override
        public synchronized void clear() {
            super.clear();
            // With the list emptied, no image bytes remain to count.
            mMemoryUsed = 0;
        }
    }
}
