/*
 * Collects the buffers and callbacks of one camera capture, decides when it is complete, and hands
 * each received image to the save helper. Shutter callbacks set SHUTTER_RX and JPEG or
 * background-done callbacks set DONE_RX. checkForProcessing waits for both flags and for approval
 * when review is required, then calls processReceivedData. processReceivedData removes the record
 * from the FSM queue and saves every buffered image, cloning the record for best-shot and raw
 * images so each gets its own file location. Background callbacks can add RAW, best-shot and
 * low-light images and mark the companion video and metadata files as written; files that were
 * never written to are deleted at the end.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.device.listeners.BgProcessCallbackListener.Data;
import com.motorola.camera.device.listeners.BgProcessCallbackListener.SnapType;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.IState.EVENTS;
import com.motorola.camera.fsm.actions.CaptureActions;
import com.motorola.camera.fsm.actions.MultiShotActions;
import com.motorola.camera.fsm.actions.MultiShotActions.CaptureRecordMultiShot;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.settings.LocationSetting;
import com.motorola.camera.settings.VisionFwSetting;
import com.motorola.camera.utility.Flags;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

public class CaptureRecordDefault extends CaptureRecord {
  private static final String TAG = CaptureRecordDefault.class.getSimpleName();

  /**
   * Bundle keys written by sendPostViewNotify into the POSTVIEW notification.
   */
  public static final String SEQ_ID = "SEQ_ID";
  public static final String DATA = "DATA";
  public static final String BEST_SHOT = "BEST_SHOT";

  /**
   * String.split takes a regex, so the dot is escaped; an unescaped "." would match every
   * character.
   */
  private static final String REGEX_DOT = "\\.";

  /**
   * Completion state for this capture: SHUTTER_RX and DONE_RX must both be present before anything
   * is processed, the REVIEW_* flags gate processing after review, and LOW_LIGHT plus JPEG_REPLACE
   * feed the low-light replacement flag passed to the saved image data.
   */
  protected static enum Flag {
    SHUTTER_RX, DONE_RX,
    REVIEW_REQUIRED, REVIEW_APPROVED, REVIEW_REJECTED,
    LOW_LIGHT, JPEG_REPLACE
  };

  /**
   * One output file that background processing writes through a write-only descriptor; mUpdateRx
   * records whether a callback reported data for it, which decides whether the file is kept or
   * deleted.
   */
  private static class BgProcFile {
    public ParcelFileDescriptor mFd;
    public File mFile;
    private static final String MODE_W = "w";
    private boolean mUpdateRx;

    public BgProcFile(Uri file) {
      mFile = new File(file.getPath());
    }

    /**
     * Creates missing parent directories; a failure is only logged, and the following
     * openFileDescriptor then fails with FileNotFoundException.
     */
    private void ensureDirectoryExists(Uri file) {
      File target = new File(file.getPath());
      File dir = new File(target.getParent());

      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          Log.e(TAG, "Unable to create storage path");
        }
      }
    }

    /**
     * On failure mFd stays null, so getFileDescriptor returns null and callers see no descriptor.
     */
    public void open() {
      try {
        Uri file = Uri.fromFile(mFile);
        ensureDirectoryExists(file);
        mFd = CameraApp.getInstance().getContentResolver().openFileDescriptor(file, BgProcFile.MODE_W);
      } catch (FileNotFoundException e) {
        Log.e(TAG, "Unable to open: " + mFile, e);
        close();
      }
    }

    public FileDescriptor getFileDescriptor() {
      return mFd != null ? mFd.getFileDescriptor() : null;
    }

    public void setUpdateRx(boolean updateRx) {
      mUpdateRx = updateRx;
    }

    /**
     * Deletes the file unless setUpdateRx(true) was called; the delete result is only logged.
     */
    public void deleteIfNoUpdate() {
      if (!mUpdateRx) {
        boolean ret = mFile.delete();
        if (ret) {
          if (Util.DEBUG) {
            Log.d(TAG, "File deleted:" + mFile);
          }
        } else {
          if (Util.DEBUG) {
            Log.e(TAG, "Unable to delete file:" + mFile);
          }
        }
      }
    }

    /**
     * Closes the descriptor but keeps mFile, so deleteIfNoUpdate and mediaScan still work
     * afterwards.
     */
    public void close() {
      if (mFd != null) {
        try {
          mFd.close();
        } catch (IOException e) {
          Log.e(TAG, "Unable to close: " + mFile);
        }
      }
    }

    /**
     * Fire-and-forget scan with no MIME types and no completion listener.
     */
    public void mediaScan() {
      MediaScannerConnection.scanFile(CameraApp.getInstance(), new String[]{ mFile.getPath() }, null /* mimeTypes */, null /* listener */);
    }
  }

  protected final CameraFSM mCameraFsm;
  protected final CaptureActions mActions;
  protected Flags<Flag> mFlags = new Flags<Flag>(Flag.class);
  /**
   * An EnumMap iterates in SnapType declaration order, and that order is the order in which
   * processReceivedData saves the images.
   */
  protected EnumMap<BgProcessCallbackListener.SnapType, ByteBuffer> mImageData = new EnumMap<BgProcessCallbackListener.SnapType, ByteBuffer>(BgProcessCallbackListener.SnapType.class);

  protected BgProcFile mJSMetaFile;
  protected BgProcFile mJSVideoFile;

  /**
   * REVIEW_REQUIRED is set from holdForPostCaptureReview during construction, so a subclass
   * override runs before that subclass's own fields are assigned.
   */
  public CaptureRecordDefault(int listenerId, boolean takeFlash, CameraFSM cameraFsm, CaptureActions actions) {
    super(listenerId, takeFlash);
    mCameraFsm = cameraFsm;
    mActions = actions;
    mShotType = getShotType();
    mFlags.addOrRemoveIf(holdForPostCaptureReview(), Flag.REVIEW_REQUIRED);
  }

  /**
   * Copies the FSM and actions; field initializers run again, so the copy starts with empty flags,
   * an empty image map and null JS files.
   */
  public CaptureRecordDefault(CaptureRecordDefault fromRecord) {
    super(fromRecord);
    this.mCameraFsm = fromRecord.mCameraFsm;
    this.mActions = fromRecord.mActions;
  }

  public void createJsFiles() {
    VisionFwSetting setting = CameraApp.getInstance().getSettings().getVisionFwSetting();
    boolean isVfOn = setting.getOnValue().equals(setting.getValue());
    // The JS files are created only for non-MULTI shots with the vision setting on, and share this
    // record's storage location and capture time.
    if (!ShotType.MULTI.equals(mShotType) && isVfOn) {
      Uri jsVideoUri = Storage.createFileName(Storage.STORAGE_TYPE.JS_VIDEO, mStorageLocation, mCaptureTime);
      Uri jsMetaUri = Storage.createFileName(Storage.STORAGE_TYPE.JS_METADATA, mStorageLocation, mCaptureTime);

      mJSVideoFile = new BgProcFile(jsVideoUri);
      mJSMetaFile = new BgProcFile(jsMetaUri);

      mJSVideoFile.open();
      mJSMetaFile.open();
    }
  }

  /**
   * Only the descriptors are closed; the File objects stay so processReceivedData can later scan
   * or delete them.
   */
  public void closeJsFiles() {
    if (ShotType.MULTI.equals(mShotType)) {
      return;
    }
    if (mJSVideoFile != null) {
      mJSVideoFile.close();
    }
    if (mJSMetaFile != null) {
      mJSMetaFile.close();
    }
  }

  /**
   * Returns null for MULTI shots, before createJsFiles, or when opening failed.
   */
  public FileDescriptor getJsVideoFileDescriptor() {
    return !ShotType.MULTI.equals(mShotType) && mJSVideoFile != null ? mJSVideoFile.getFileDescriptor() : null;
  }

  public FileDescriptor getJsMetaFileDescriptor() {
    return !ShotType.MULTI.equals(mShotType) && mJSMetaFile != null ? mJSMetaFile.getFileDescriptor() : null;
  }

  /**
   * Only records the decision; checkForProcessing must be called afterwards for it to take effect.
   */
  public void setReviewResult(boolean approved) {
    mFlags.add(approved ? Flag.REVIEW_APPROVED : Flag.REVIEW_REJECTED);
  }

  @Override
  public String toString() {
    return super.toString()
        + ", mImageData=" + mImageData.size();
  }

  @Override
  protected ShotType getCaptureType() {
    return mShotType;
  }

  @Override
  protected Location getGpsLocation() {
    LocationSetting locationSetting = CameraApp.getInstance().getSettings().getLocationSetting();
    // Null when the location setting is off, so no location is attached.
    return locationSetting.getValue() ? locationSetting.getLocation() : null;
  }

  @Override
  protected int getOrientation() {
    CameraApp app = CameraApp.getInstance();
    int currentCameraId = app.getSettings().getCameraIdSetting().getValue();
    // Converts the device orientation into one relative to the current camera's sensor mounting.
    return Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
        currentCameraId, app.getCameraInfo(currentCameraId).orientation);
  }

  @Override
  protected Uri getStoragePath() {
    return CameraApp.getInstance().getSaveHelper().getStoragePath();
  }

  protected ShotType getShotType() {
    return mActions.getShotType();
  }

  @Override
  protected void onPostViewCallback(ByteBuffer postview) {
    if (Util.DEBUG) {
      Log.d(TAG, "POSTVIEW callback data: " + postview);
    }
    // Postviews from the normal path are never flagged as best shot.
    sendPostViewNotify(postview, false);
  }

  @Override
  protected void onRawCallback(ByteBuffer raw) {
    if (Util.DEBUG) {
      Log.d(TAG, "RAW callback data: " + raw);
    }
    // RAW alone does not set DONE_RX; processing waits for the JPEG or background-done callback.
    mImageData.put(SnapType.RAW, raw);
  }

  @Override
  protected void onJpegCallback(ByteBuffer jpeg) {
    if (Util.DEBUG) {
      Log.d(TAG, "JPEG callback data: " + jpeg);
    }
    mImageData.put(SnapType.NORMAL, jpeg);
    mFlags.add(Flag.DONE_RX);
    // Processing runs before JPEG_COMPLETE is sent, so the record may already be out of the FSM
    // queue when the state machine handles the event.
    checkForProcessing();
    mActions.sendMessage(EVENTS.JPEG_COMPLETE);
  }

  @Override
  protected void onShutterCallback() {
    if (Util.DEBUG) {
      Log.d(TAG, "SHUTTER callback");
    }
    Notifier.getInstance().postNotify(Notifier.TYPE.SHUTTER, null);
    // Only SHUTTER_RX is set here; processing also needs DONE_RX.
    mFlags.add(Flag.SHUTTER_RX);
  }

  @Override
  protected void onBgShutterCallback() {
    if (Util.DEBUG) {
      Log.d(TAG, "BG SHUTTER callback");
    }
    Notifier.getInstance().postNotify(Notifier.TYPE.SHUTTER, null);
    Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_START, null);
    mActions.sendMessage(EVENTS.JPEG_COMPLETE);
    mFlags.add(Flag.SHUTTER_RX);
    // Checks right away because DONE_RX may already have arrived before this shutter.
    checkForProcessing();
  }

  @Override
  protected void onBgJpegCallback(Data data) {
    if (Util.DEBUG) {
      Log.d(TAG, "BG JPEG callback data: " + data);
    }
    if (data.mSnapType == SnapType.NORMAL && mFlags.contains(Flag.LOW_LIGHT)) {
      // In a low-light shot, a NORMAL buffer arriving when one is already stored sets
      // JPEG_REPLACE; if none is stored yet, the flag is cleared. The put below then overwrites
      // the earlier buffer.
      mFlags.addOrRemoveIf(mImageData.containsKey(data.mSnapType), Flag.JPEG_REPLACE);
    }
    mImageData.put(data.mSnapType, data.mData);
    if (SnapType.BEST_SHOT == data.mSnapType) {
      mMetaData.putBoolean("JS_BEST_SHOT", true);
    }
  }

  @Override
  protected void onBgPostViewCallback(Data data) {
    if (Util.DEBUG) {
      Log.d(TAG, "BG POSTVIEW callback data: " + data);
    }
    sendPostViewNotify(data.mData, SnapType.BEST_SHOT == data.mSnapType);
  }

  @Override
  protected void onBgVideoCallback(Data data) {
    if (Util.DEBUG) {
      Log.d(TAG, "BG VIDEO callback");
    }
    // Only this callback keeps the video file: without it, processReceivedData deletes it.
    if (mJSVideoFile != null) {
      mJSVideoFile.setUpdateRx(true);
      mMetaData.putBoolean("JS_VIDEO", true);
    }
  }

  @Override
  protected void onBgMetaDataCallback(Data data) {
    if (Util.DEBUG) {
      Log.d(TAG, "BG METADATA callback");
    }
    if (mJSMetaFile != null) {
      mJSMetaFile.setUpdateRx(true);
    }
  }

  @Override
  protected void onBgDoneCallback(Data data) {
    if (Util.DEBUG) {
      Log.d(TAG, "BG DONE callback data: " + data);
    }
    Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_DONE, null);
    mFlags.add(Flag.DONE_RX);
    checkForProcessing();
  }

  @Override
  protected void onBgCancelCapture() {
    // Cancel goes straight to processing, bypassing the flag and review checks.
    processReceivedData();
  }

  @Override
  protected void onBgProgress(int component, int progress) {
    // Reprocessing has started: the shot is a low light capture
    int REPROCESS = 4;
    int REPROC_START = 2;
    // Only the pair REPROCESS and REPROC_START marks the shot as low light; other
    // component/progress pairs are ignored.
    if (component == REPROCESS && progress == REPROC_START) {
      updatePhotoSolidStackTime();
      mFlags.add(Flag.LOW_LIGHT);
    }
  }

  /**
   * With review required the inner test reduces to "not approved": undecided does nothing,
   * rejected only removes the record, and approved falls through to processReceivedData. Without
   * review, processing starts once both receive flags are set.
   */
  public void checkForProcessing() {
    if ((mFlags.contains(Flag.SHUTTER_RX) && mFlags.contains(Flag.DONE_RX))) {
      if (mFlags.contains(Flag.REVIEW_REQUIRED)
          && (!mFlags.contains(Flag.REVIEW_REQUIRED) || !mFlags.contains(Flag.REVIEW_APPROVED))) {
        // Don't (post) process yet...
        if (mFlags.contains(Flag.REVIEW_REQUIRED)
            && mFlags.contains(Flag.REVIEW_REJECTED)) {
          // User thrown away image...
          processForAnalytics();
        }
      } else {
        processReceivedData();
      }
    }
  }

  public void processReceivedData() {
    try {
      // The record must still be queued; if it is missing, ERROR is sent and nothing is saved.
      mCameraFsm.getFsmData().removeCaptureRecord(mSeqId);
    } catch (NoSuchElementException e) {
      Log.w(TAG, "Received JPEG capture without capture record in queue!");
      mActions.sendMessage(EVENTS.ERROR);
      return;
    }

    boolean hasBestShot = mImageData.containsKey(SnapType.BEST_SHOT);
    boolean hasRaw = mImageData.containsKey(SnapType.RAW);
    boolean lowLightReplacement = mFlags.contains(Flag.LOW_LIGHT) && mFlags.contains(Flag.JPEG_REPLACE);
    String burstGroupID = null;
    if (hasBestShot) {
      // One group ID is shared by every image saved from this best-shot capture.
      burstGroupID = BurstShotFileUtils.getInstance().generateBurstGroupID();
    }

    for (Entry<SnapType, ByteBuffer> entry : mImageData.entrySet()) {
      ByteBuffer imageData = entry.getValue();

      boolean isBestShot = SnapType.BEST_SHOT == entry.getKey();
      boolean isNormal = SnapType.NORMAL == entry.getKey();
      boolean isRaw = SnapType.RAW == entry.getKey();

      // A null buffer sends ERROR, but the loop goes on to the remaining entries.
      if (imageData == null) {
        Log.e(TAG, "BG processing done but NO JPEG was received!");
        mActions.sendMessage(EVENTS.ERROR);
      } else if (imageData.array().length > 1) {
        CaptureRecordDefault record = this;

        // With a best shot present, every entry, RAW included, gets a copied record with a
        // JS_IMAGE name. The suffix argument is 1 for NORMAL and 0 otherwise, and it also marks
        // whether the entry is the best shot.
        if (hasBestShot) {
          record = new CaptureRecordDefault(this);
          record.mFileLocation = Storage.createFileName(Storage.STORAGE_TYPE.JS_IMAGE, getStoragePath(), record.mCaptureTime,
              BurstShotFileUtils.getInstance().generateBurstSuffix(isNormal ? 1 : 0, isBestShot));
        } else if (isRaw) {
          if (this.mShotType == ShotType.MULTI) {
            // The multi-shot copy relies on mActions being MultiShotActions and this being a
            // CaptureRecordMultiShot.
            record = ((MultiShotActions) mActions).new CaptureRecordMultiShot((CaptureRecordMultiShot)this);
            record.mShotType = ShotType.MULTI_RAW;
          } else {
            record = new CaptureRecordDefault(this);
            record.mShotType = ShotType.SINGLE_RAW;
          }

          record.mFileLocation = Storage.createFileName(record.mShotType.getStorageType(), record.mStorageLocation, record.mCaptureTime, null);
        }

        // For example, NORMAL plus BEST_SHOT gives NORMAL false and BEST_SHOT true; without a best
        // shot, every entry is flagged.
        record.mAnalyticsLog = (hasBestShot && isBestShot) || !hasBestShot || isRaw;

        CapturedImageMediaData cId = new CapturedImageMediaData(imageData, record, getExtraOutput(),
            entry.getKey(), isRaw, lowLightReplacement);

        if (hasBestShot) {
          if (isBestShot) {
            // The best-shot image path gets the snap-type suffix inserted before the extension;
            // the other images keep the copied record's path.
            CapturedImageMediaData.BestShotData bestShotData =
                new CapturedImageMediaData.BestShotData(burstGroupID, true, appendSuffixToUri(
                    record.mFileLocation, cId.getSnapType()).getPath());
            cId.setBestShotData(bestShotData);
          } else {
            CapturedImageMediaData.BestShotData bestShotData =
                new CapturedImageMediaData.BestShotData(burstGroupID, false, record.mFileLocation.getPath());
            cId.setBestShotData(bestShotData);
          }
        }

        CameraApp.getInstance().getSaveHelper().saveImage(cId, true);
      } else {
        Log.w(TAG, "Capture JPEG is empty!");
      }
    }

    // In case capture is discarded prior to DONE_RX
    // the capture must still be logged to analytics
    if (mImageData.isEmpty() && mExitBeforeDone && (ShotType.SINGLE == mShotType
        || ShotType.MULTI == mShotType || ShotType.PANORAMA == mShotType)) {

      // Runs only when no buffer arrived at all; the analytics entry carries a null image.
      mAnalyticsLog = true;
      CapturedImageMediaData cId = new CapturedImageMediaData(null, this, null,
          SnapType.NORMAL, false, lowLightReplacement);

      CameraApp.getInstance().getAnalytics().logPostCapture(cId);
    }

    // Keep the meta/video files only if data was written to them
    if (mJSVideoFile != null) {
      // Only the video file is scanned into the media store, and only when it was written; the
      // metadata file is kept or deleted but never scanned.
      if (mJSVideoFile.mUpdateRx) {
        mJSVideoFile.mediaScan();
      }
      mJSVideoFile.deleteIfNoUpdate();
    }
    if (mJSMetaFile != null) {
      mJSMetaFile.deleteIfNoUpdate();
    }
  }

  /**
   * Used for rejected reviews: the record is dequeued and nothing is saved.
   */
  protected void processForAnalytics() {
    try {
      mCameraFsm.getFsmData().removeCaptureRecord(mSeqId);
    } catch (NoSuchElementException e) {
      Log.w(TAG, "Capture record not found in queue!");
      mActions.sendMessage(EVENTS.ERROR);
    }
  }

  protected Uri getExtraOutput() {
    // By default return null.  Subclasses can override.
    return null;
  }

  protected boolean holdForPostCaptureReview() {
    // By default false.  Subclasses can override.
    return false;
  }

  /**
   * For example, "/a/IMG_1.jpg" splits into "/a/IMG_1" and "jpg" and, with suffix S, becomes
   * "/a/IMG_1S.jpg". Only the first two split parts are used.
   */
  private static Uri appendSuffixToUri(Uri uri, SnapType snapType) {
    String suffix = snapType.hasSuffix() ? snapType.mSuffix + "." : null;
    String[] splitUri = uri.toString().split(REGEX_DOT);
    StringBuilder sb = new StringBuilder(128);

    sb.append(splitUri[0]);
    sb.append(suffix);
    sb.append(splitUri[1]);

    if (Util.DEBUG) {
      Log.d(TAG, "Rename to filename: " + sb.toString());
    }
    return Uri.parse(sb.toString());
  }

  /**
   * Sends the backing array of the buffer together with the sequence ID, so the receiver can match
   * the postview to this capture.
   */
  protected void sendPostViewNotify(ByteBuffer postview, boolean isBestShot) {
    Bundle data = new Bundle();
    data.putInt(SEQ_ID, mSeqId);
    data.putByteArray(DATA, postview.array());
    data.putBoolean(BEST_SHOT, isBestShot);
    Notifier.getInstance().postNotify(Notifier.TYPE.POSTVIEW, data);
  }
}
