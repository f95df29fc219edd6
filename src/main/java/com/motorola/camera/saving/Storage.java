/*
 * Tracks where camera captures are saved: primary shared storage or a removable card. It builds
 * capture file names and measures free space. Static helpers find the card by scanning the storage
 * root, and cache its path and a mount flag that mount, unmount and eject broadcasts update while
 * the receiver is registered. Each broadcast is forwarded as a STORAGE event to the weakly held
 * listener and starts a background re-measurement of both locations. UpdateStorageTask runs
 * getAvailableSpace off the main thread and pushes the byte count or a negative status code into
 * StorageSetting, which checkCurrentStorage and getMaxVideoFileSize later read.
 */
package com.motorola.camera.saving;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.EventReceiver;
import com.motorola.camera.Notifier;
import com.motorola.camera.ProfileSelector;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.settings.StorageSetting;
import com.motorola.camera.settings.mods.ModSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as a broadcast receiver only between register and unregister; the static helpers work
 * without an instance.
 */
public class Storage extends EventReceiver {

    // Code for each state of storage.
    public static final long UNAVAILABLE = -1L;
    /**
     * The status codes are negative, so none can equal a real byte count;
     * getSpaceAsFormattedString shows any negative value as unavailable, and hasSufficientSpace
     * rejects them all because every threshold is positive.
     */
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;

    public static final String EXTERNAL = "external";
    public static final String INTERNAL = "internal";
    private static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";

    /**
     * Absolute DCIM path on primary shared storage, resolved once when the class loads.
     */
    public static final String DCIM =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static final String CAMERA = "Camera";
    public static final String DIRECTORY = DCIM + File.separator + CAMERA;

    /**
     * Relative "DCIM/" piece that getDirectory joins under a card root to reach the Camera folder
     * there.
     */
    public static final String DCIM_DIR = Environment.DIRECTORY_DCIM + File.separator;
    /**
     * Bucket id for the primary Camera folder: the hashCode of its lowercased absolute path, the
     * same scheme getSDCardBucketId applies to the card path.
     */
    public static final String BUCKET_ID = String.valueOf(DIRECTORY.toLowerCase().hashCode());
    /**
     * File Uri of DCIM/Camera on primary storage; getDirectory returns it whenever the card is not
     * chosen or not found.
     */
    public static final Uri DCIM_DIR_INTERNAL = Uri.fromFile(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).buildUpon()
            .appendPath(Storage.CAMERA).build();

    /**
     * Timestamps go down to milliseconds, so two names made within the same second still differ
     * unless they share the millisecond too.
     */
    private static final String FORMAT = "yyyyMMdd_HHmmssSSS";
    private static final String VIDEO_PREFIX = "VID_";
    private static final String IMAGE_PREFIX = "IMG_";
    private static final String PANORAMA_PREFIX = "PANO_";

    /**
     * Free-space floors in bytes, compared strictly by hasSufficientSpace: 200*1024*1000 =
     * 204,800,000 for video, 51,200,000 for images and 76,800,000 for RAW. The video floor is also
     * held back as a reserve in getMaxVideoFileSize.
     */
    private static final long MIN_STORAGE_FOR_VIDEO = 200L * 1024 * 1000;
    private static final long MIN_STORAGE_FOR_IMAGE = 50L * 1024 * 1000;
    private static final long MIN_STORAGE_FOR_RAW_IMAGE = 75L * 1024 * 1000;
    /**
     * Cap of 500*1024*1024 = 524,288,000 bytes on one video file when the device reports encrypted
     * storage.
     */
    private static final long MAX_FILE_SIZE_FOR_ENCRYPTION = 500L * 1024 * 1024;
    /**
     * MAX_ENCODED_FILE_SIZE for regular MP4 file.
     */
    private static final long MAX_ENCODED_FILE_SIZE = 0xFFFFFFFFL;

    private static final String UNDERSCORE = "_";
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String JS_VIDEO_EXTENSION = ".mp4";
    public static final String IMAGE_RAW_EXTENSION = ".dng";
    public static final String JS_METADATA_EXTENSION = ".met";

    public static final String PREFIX_360 = "360_";

    /**
     * Root whose entries are scanned for a removable card; entries named emulated and self are
     * skipped by name.
     */
    private static final String STORAGE_PATH = "/storage";
    private static final String STORAGE_PATH_EMULATED = "emulated";
    private static final String STORAGE_PATH_SELF = "self";

    private static final String TAG = "MotStorage";
    private static final String INITIALIZED = "INITIALIZED";
    /**
     * One formatter shared by every createFileName call, so all names carry the same timestamp
     * pattern.
     */
    private static final SimpleDateFormat sSimpleDateFormat =
            new SimpleDateFormat(FORMAT);

    /**
     * Cleared when an unmount or eject broadcast names the cached card path, and set again by a
     * matching mount broadcast and by unregister; isExternalMounted reports false while it is
     * cleared.
     */
    private static boolean mExtAltStorageAvailable = true;
    /**
     * Latches: once isInternalMounted sees primary storage mounted, this stays true and the state
     * is not read again.
     */
    private static boolean mIntAltStorageAvailable = false;
    /**
     * Read only by getDirectoryType, which returns null while this is null.
     */
    private static String mExternalDirectory;

    /**
     * Used to indicate the initial or default state of externalAltStorageDirectory.
     *
     * @see com.motorola.camera.saving.Storage#getExternalAltStorageDirectory()
     */
    public static String mExternalAltStorageDirectory = INITIALIZED;
    /**
     * Held weakly so this receiver does not keep the listener alive; it starts empty, so
     * sendMountEvent skips dispatch until setEventListener is called.
     */
    private WeakReference<EventListener> mEventListener =
            new WeakReference<EventListener>(null);
    /**
     * Latest task started by onSaveComplete or asyncUpdateStorage, kept so the next such call can
     * cancel it; tasks started by register and sendMountEvent are not stored here.
     */
    private UpdateStorageTask mStorageTask;

    public void setEventListener(EventListener listener) {
        mEventListener = new WeakReference<EventListener>(listener);
    }

    /**
     * The types of files that can be saved.
     */
    public enum STORAGE_TYPE {
        IMAGE,
        MULTI_IMAGE,
        VIDEO,
        PANORAMA,
        JS_IMAGE,
        JS_VIDEO,
        JS_METADATA,
        IMAGE_RAW;
    }

    /**
     * Updates the available space of a storage location in the background.
     */
    private class UpdateStorageTask extends AsyncTask<String, Void, Long> {

        private String mStorage;

        /**
         * Runs on a worker thread and records which location it measured, so onPostExecute can
         * file the result under that key.
         */
        @Override
        protected Long doInBackground(final String... params) {
            mStorage = params[0];
            return Storage.this.getAvailableSpace(mStorage);
        }

        /**
         * Runs on the main thread after doInBackground and hands the byte count or negative status
         * code to StorageSetting; a task cancelled with cancel(true) gets no onPostExecute call,
         * so a superseded measurement is dropped.
         */
        @Override
        protected void onPostExecute(final Long value) {
            StorageSetting settings = CameraApp.getInstance().getSettings().getStorageSetting();

            if (Util.DEBUG) {
                Log.d(TAG, "Current storage location:"
                        + settings.getValue()
                        + " available:"
                        + Arrays.toString(settings.getSupportedValues().toArray()));
            }

            settings.updateAvailableStorage(mStorage, value);
        }
    }

    /**
     * Get a list of the valid storage string values that are supported by storage.
     * @return the list of valid storage locations.
     * @see StorageSetting
     */
    public static List<String> getAllowedSupportedStorageDirectories(){
        // returns the static list based on whether external storage is mounted
        List<String> dirList = new ArrayList<String>();

        // Internal comes first, so it is the first entry whenever primary storage is mounted.
        if (isInternalMounted()) {
            dirList.add(INTERNAL);
        }

        // External is listed only when a card directory is found, its broadcast flag is set and
        // StatFs reports free bytes, which is stricter than getSupportedStorageDirectories.
        if (isExternalMounted()) {
            dirList.add(EXTERNAL);
        }

        return dirList;
    }

    public static List<String> getSupportedStorageDirectories(){
        List<String> dirList = new ArrayList<String>();
        if (isInternalMounted()) {
            dirList.add(INTERNAL);
        }

        // check to see if a secondary directory exist
        if (null != getExternalAltStorageDirectory()) {
            // Here it is enough to find a writable, mounted, removable directory; free space and
            // the broadcast flag are not checked.
            dirList.add(EXTERNAL);
        }

        return dirList;
    }

    /**
     * returns the storage directory based on the string passed in. if it does not match,
     * EXTERNAL, it will return INTERNAL. This is always in the Camera directory
     * @param storage The storage directory to use.
     * @return The directory.
     */
    public Uri getDirectory(String storage){
        // Any value other than EXTERNAL, null included, keeps the primary Camera folder, and
        // EXTERNAL also falls back to it when no card directory is found; otherwise the result is
        // <card root>/DCIM/Camera.
        Uri dir = DCIM_DIR_INTERNAL;
        if(EXTERNAL.equals(storage)){
            String externalStorage = getExternalAltStorageDirectory();
            if ( externalStorage != null){
                dir = Uri.fromFile(new File(externalStorage + File.separator + DCIM_DIR + CAMERA));
            }
        }
        return dir;
    }

    /**
     * Same as the four-argument form with no suffix.
     */
    public static Uri createFileName(STORAGE_TYPE type, Uri uri, long currentDate) {
        return createFileName(type, uri, currentDate, null);
    }

    public static Uri createFileName(STORAGE_TYPE type, Uri uri, long currentDate, String suffix) {
        String filename = null;
        String extension = null;
        // Example: an image with suffix "1" under folder Uri u becomes
        // u/IMG_<yyyyMMdd_HHmmssSSS>_1.jpg; without a suffix, the underscore and suffix are left
        // out.
        String dateFormat = sSimpleDateFormat.format(currentDate);
        // Read here but used only by the default branch, where ultra-wide mode keeps the IMG_
        // prefix even in 360 mode.
        boolean isUltraWide = CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode();

        switch (type) {
            case VIDEO:
                // 360 video takes the 360_ prefix, and the extension comes from the currently
                // selected video profile rather than a fixed constant.
                filename = ModSettings.is360() ? PREFIX_360 : VIDEO_PREFIX;
                extension = "." + ProfileSelector.getVideoFileExtension(CameraApp.getInstance()
                        .getSettings().getVideoProfileSetting().getValue());
                break;
            case JS_VIDEO:
                filename = IMAGE_PREFIX;
                extension = JS_VIDEO_EXTENSION;
                break;
            case JS_METADATA:
                filename = IMAGE_PREFIX;
                extension = JS_METADATA_EXTENSION;
                break;
            case IMAGE_RAW:
                filename = IMAGE_PREFIX;
                extension = IMAGE_RAW_EXTENSION;
                break;
            // IMAGE, MULTI_IMAGE, PANORAMA and JS_IMAGE all land here and get a .jpg name.
            default:
                filename = (ModSettings.is360() && !isUltraWide) ? PREFIX_360 : IMAGE_PREFIX;
                extension = IMAGE_EXTENSION;
                break;
        }

        // appendPath adds the built name as one encoded path segment below the given folder Uri.
        final Uri.Builder uriBuilder = uri.buildUpon();

        final StringBuilder builder = new StringBuilder(128);
        builder.append(filename);
        if (dateFormat != null) builder.append(dateFormat);
        if (suffix != null) {
            builder.append(UNDERSCORE);
            builder.append(suffix);
        }
        builder.append(extension);

        uri = uriBuilder.appendPath(builder.toString()).build();

        return uri;
    }

    /**
     * returns the type of the directory with the form "external|internal"
     *
     * @param directory The directory to check
     * @return The type of the directory
     */
    public String getDirectoryType(String directory) {
        String type = null;
        // Returns null when no external directory is recorded; otherwise EXTERNAL when the
        // argument occurs anywhere inside that path as a substring, and INTERNAL for anything
        // else.
        if (null == mExternalDirectory) {
            return type;
        }
        if (mExternalDirectory.contains((directory))) {
            type = EXTERNAL;
        } else {
            type = INTERNAL;
        }
        return type;
    }

    /**
     * returns true if external storage is "mounted".
     *
     * @return the state of external storage.
     */
    public static boolean isExternalMounted() {
        Boolean isAvailable = false;
        String externalStorageDir = getExternalAltStorageDirectory();
        // Requires a card directory from the lookup, the broadcast flag and at least one free
        // byte. StatFs throws IllegalArgumentException for a path it cannot stat; that is logged
        // and reported as not mounted.
        if ((null != externalStorageDir) && mExtAltStorageAvailable) {
            try {
                StatFs stat = new StatFs(externalStorageDir);
                isAvailable = 0 < stat.getAvailableBytes();
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Fail to access external storage", e);
                }
            }
        }
        return isAvailable;
    }

    /**
     * returns true if internal storage is "mounted".
     *
     * @return the state of internal storage.
     */
    public static boolean isInternalMounted() {
        // Re-reads the primary storage state only while the cached flag is false; after the first
        // mounted reading, the method keeps returning true.
        if (!mIntAltStorageAvailable) {
            mIntAltStorageAvailable =
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        return mIntAltStorageAvailable;
    }

    /**
     * Helper for notifications regarding insufficient storage space.
     *
     * @return A formatted string for the currently selected storage name.
     */
    public static String getLowStoragText() {
        int rid;
        // Any value other than INTERNAL is named as external storage in the message.
        String value = CameraApp.getInstance().getSettings().getStorageSetting().getValue();
        if (value.equals(INTERNAL)) {
            rid = R.string.internal_storage;
        } else {
            rid = R.string.external_storage;
        }

        Context context = CameraApp.getInstance();
        // The dialog string is a format whose placeholder receives the storage name.
        return String.format(context.getString(R.string.dialog_not_enough_storage),
                context.getString(rid));
    }

    /**
     * Returns the mounted external alternative storage directory.
     *
     * @return The path of the external alternative storage directory. Returns null if no available
     *         directory is found.
     */
    private static String getExternalAltStorageDirectory() {
        // If returning from another activity, this will reduce the number of checks that need to
        // occur
        if (!INITIALIZED.equals(mExternalAltStorageDirectory) && null != mExternalAltStorageDirectory) {
            // Fast path: the cached path is reused as long as it still exists, is a writable
            // directory, is mounted and is removable.
            File dir = new File(mExternalAltStorageDirectory);
            if (dir.exists() && dir.isDirectory() && dir.canWrite()
                    && Environment.getExternalStorageState(dir)
                            .equals(Environment.MEDIA_MOUNTED)
                    && Environment.isExternalStorageRemovable(dir)) {
                mExternalAltStorageDirectory = dir.getPath();
                return mExternalAltStorageDirectory;
            }
        }

        // The cached path failed the checks or the INITIALIZED marker was still set, so the field
        // is cleared and the root rescanned; null is returned if the scan finds nothing.
        mExternalAltStorageDirectory = null;

        File dir = new File(STORAGE_PATH);
        // List files in /storage
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Each qualifying entry overwrites the field, so if several removable volumes qualify,
            // the one listed last wins.
            for (File file : files) {

                Log.d(TAG, file.getName());
                if (file.getName().equals(STORAGE_PATH_EMULATED)
                        || file.getName().equals(STORAGE_PATH_SELF)) {
                    continue;
                }

                if (Util.VERBOSE) {
                    Log.v(TAG, file.getName());
                    Log.v(TAG, "IsDir: " + file.isDirectory());
                    Log.v(TAG, "CanWrite: " + file.canWrite());
                    Log.v(TAG, "State: "
                            + Environment.getExternalStorageState(file));
                    Log.v(TAG, "Removable: " + Environment.isExternalStorageRemovable(file));
                }

                // The same four checks as the fast path, so a path chosen here passes the fast
                // path on the next call while the card stays mounted.
                if (file.isDirectory() && file.canWrite()
                        && Environment.getExternalStorageState(file).equals(
                                Environment.MEDIA_MOUNTED)
                        && Environment.isExternalStorageRemovable(file)) {
                    mExternalAltStorageDirectory = file.getPath();
                }
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Update SDCard path to: " + mExternalAltStorageDirectory);
        }

        return mExternalAltStorageDirectory;
    }

    /**
     * Returns the hashed bucket ID for the camera directory on the external alternative
     * directory (i.e SDCard).
     */
    public static String getSDCardBucketId() {
        // Uses the cached card path as it stands without running the lookup, so the result
        // reflects the most recent lookup.
        StringBuilder corruptMediaPath = new StringBuilder();
        corruptMediaPath.append(mExternalAltStorageDirectory).append(File.separator);
        corruptMediaPath.append("DCIM").append(File.separator);
        corruptMediaPath.append(CAMERA);

        // Lowercasing before hashing follows the BUCKET_ID scheme, so both ids are computed the
        // same way.
        int hash = corruptMediaPath.toString().toLowerCase().hashCode();

        return String.valueOf(hash);
    }

    public long getAvailableSpace(String storage) {

        // Returns the bytes free in the chosen Camera folder, or UNAVAILABLE, PREPARING or
        // UNKNOWN_SIZE.
        if (storage == null) return UNAVAILABLE;

        String state = null;
        // For EXTERNAL the state comes from isExternalMounted, so only mounted or unmounted can
        // occur and PREPARING is never returned for the card; any other string reads the primary
        // storage state, which may be checking.
        if (storage.equals(EXTERNAL)) {
            if (isExternalMounted()) {
                state = Environment.MEDIA_MOUNTED;
            } else {
                state = Environment.MEDIA_UNMOUNTED;
            }
        } else {
            state = Environment.getExternalStorageState();
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "storage state: " + state);
        }

        if (Environment.MEDIA_CHECKING.equals(state)) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return UNAVAILABLE;
        }

        // getDirectory resolves the same string, so any value other than EXTERNAL measures the
        // primary Camera folder.
        String filePath = getDirectory(storage).getPath();

        File file = new File(filePath);
        // Creates DCIM/Camera if absent, so the writability check and StatFs run on the real
        // target folder.
        file.mkdirs();
        if (file.isDirectory() && file.canWrite()) {
            long availableBlocks;
            int blockSize;
            try {
                StatFs stat = new StatFs(filePath);
                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Fail to access external storage", e);
                }
                return UNKNOWN_SIZE;
            }

            // availableBlocks is a long, so the product is computed in long arithmetic; for
            // example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes, which would not
            // fit in an int.
            return availableBlocks * blockSize;
        }

        return UNAVAILABLE;
    }

    public static boolean hasSufficientSpace(long remaining, ShotType type) {
        // Video is tested first, so a video shot type is never checked against the RAW floor;
        // comparisons are strict, so exactly 51,200,000 bytes is not enough for an image.
        if (type.isVideo()) {
            return (remaining > MIN_STORAGE_FOR_VIDEO);

        } else if (ShotType.SINGLE_RAW.equals(type) || ShotType.MULTI_RAW.equals(type)) {
            return (remaining > MIN_STORAGE_FOR_RAW_IMAGE);

        } else {
            return (remaining > MIN_STORAGE_FOR_IMAGE);
        }
    }

    public long getMaxVideoFileSize() {
        // Keeps the video floor in reserve. With 1,000,000,000 bytes available, the remaining
        // 795,200,000 is capped to 524,288,000 on an encrypted device and returned as is
        // otherwise; available space below the reserve, or a negative status code, yields a
        // negative limit.
        long remaining = CameraApp.getInstance().getSettings().getStorageSetting()
                .getAvailableStorage() - MIN_STORAGE_FOR_VIDEO;
        if (isEncryptionEnabled()) {
            return Math.min(remaining, MAX_FILE_SIZE_FOR_ENCRYPTION);
        }
        return Math.min(remaining, MAX_ENCODED_FILE_SIZE);
    }

    /**
     * Transforms amount of remaining space into a string to present to the user.
     * @param remaining The amount of remaining space.
     * @return A formatted string for the amount of remaining/unknown space available.
     */
    public static String getSpaceAsFormattedString(long remaining) {

        StringBuilder builder = new StringBuilder();
        Context context = CameraApp.getInstance();

        // Every negative status code shows the unavailable string.
        if (0 > remaining) {
            builder.append(context.getResources().getString(R.string.storage_unavailable));

        } else {
            DecimalFormat decimalFormater = new DecimalFormat("#0.00");
            // Scales for KB, MB and GB: the loop uses the largest unit the value reaches, values
            // under 1024 are still shown in KB, and everything from 1 GiB up is shown in GB.
            double sizeScale[] = {1024.0, 1048576.0, 1024.0 * 1024.0 * 1024.0};
            Resources res = context.getResources();

            String kiloStr = res.getString(R.string.kilo_bytes);
            String megaStr = res.getString(R.string.mega_bytes);
            String gigaStr = res.getString(R.string.giga_bytes);
            String[] sizeString = {kiloStr, megaStr, gigaStr};

            int i = 0;
            // The last-index test comes before sizeScale[i + 1], so the array is never read past
            // its end. Example: 5,000,000 skips KB since it exceeds 1024 and is not under
            // 1,048,576, then at MB it is under 1,073,741,824, giving 5,000,000 / 1,048,576 =
            // "4.77" megabytes; 500 gives "0.49" kilobytes.
            do {
                if (remaining <= sizeScale[i]) {
                    builder.append(decimalFormater.format((double) remaining
                                                               / sizeScale[i]));
                    builder.append(sizeString[i]);
                    break;
                } else if ((i == (sizeScale.length - 1))
                           || (remaining < sizeScale[i + 1])) {
                    builder.append(decimalFormater.format((double) remaining
                                                               / sizeScale[i]));
                    builder.append(sizeString[i]);
                    break;
                }
                i++;
            } while (i < sizeScale.length);

            builder.append(" ");
            builder.append(context.getResources().getString(R.string.available));
        }

        return builder.toString();
    }

    public void showStorageHint(ShotType type) {

        CameraApp applicationContext = CameraApp.getInstance();
        // -1 means no toast. Status codes are checked before size, so a negative code gets its own
        // message instead of a too-little-space message.
        int strId = -1;
        // Reads the figure from the save helper, not from StorageSetting.
        Long availableSpace = applicationContext.getSaveHelper().getAvailableSpace();
        if (availableSpace == UNAVAILABLE) {

            strId = R.string.dialog_no_storage;
        } else if (availableSpace == PREPARING) {

            strId = R.string.dialog_preparing_sd;
        } else if (availableSpace == UNKNOWN_SIZE) {

            strId = R.string.dialog_access_sd_fail;
        } else if (!hasSufficientSpace(availableSpace, type)) {

            strId = R.string.dialog_not_enough_storage;
        }

        if (strId != -1) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, strId);
        }
    }

    public boolean checkCurrentStorage(ShotType type) {
        StorageSetting settings =
                CameraApp.getInstance().getSettings().getStorageSetting();

        String currentValue = settings.getValue();
        // Space is looked up before the null check; a null setting value returns false.
        long currentRemainingSpace = settings.getAvailableStorage(settings.getValue());

        if (Util.VERBOSE) {
            Log.v(TAG, "currentRemainingSpace:" + currentRemainingSpace);
        }

        if (null == currentValue) {
            return false;
        }

        // A zero or negative status code also triggers the attempt to switch.
        if (currentRemainingSpace <= 0 || !hasSufficientSpace(currentRemainingSpace, type)) {
            long alternateRemainingSpace;

            // Check the size of the alternate storage that is available.
            if (currentValue.equals(INTERNAL)) {
                // The other location is measured synchronously on the calling thread, including
                // the folder creation in getAvailableSpace.
                alternateRemainingSpace = getAvailableSpace(EXTERNAL);
            } else {
                alternateRemainingSpace = getAvailableSpace(INTERNAL);
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "alternateRemainingSpace:" + alternateRemainingSpace);
            }

            // if the space in the alternate storage is sufficient,
            // then we switch the current storage
            if (hasSufficientSpace(alternateRemainingSpace, type)) {
                // The toast reads the setting and names the opposite location, so it must run
                // before setValue changes it. Example: INTERNAL with 40,000,000 bytes fails the
                // 51,200,000 image floor; if the card has 300,000,000, the user is told about
                // external storage, the setting becomes EXTERNAL and true is returned.
                sendStorageSwapToast();
                String newValue = INTERNAL.equals(currentValue) ? EXTERNAL : INTERNAL;

                settings.setValue(newValue);
                return true;
            }
        }

        // false covers both having enough space already and having no alternative with enough.
        return false;
    }

    /**
     * Create and send a toast notifying the user that the current storage location has been changed
     */
    private void sendStorageSwapToast() {
        // Names the location opposite the current setting, because it is called just before the
        // switch.
        int rid;
        String value = CameraApp.getInstance().getSettings().getStorageSetting().getValue();
        if (value.equals(INTERNAL)) {
            rid = R.string.external_storage;
        } else {
            rid = R.string.internal_storage;
        }

        Context context = CameraApp.getInstance();
        String message = String.format(context.getString(R.string.dialog_switch_storage),
                context.getString(rid));
        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, message);
    }

    public void onSaveComplete(CameraData data) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete: " + data.getUri());
        }

        // Cancelling the previous task keeps an older measurement from being posted after this
        // newer one.
        if (mStorageTask != null) mStorageTask.cancel(true);
        mStorageTask = new UpdateStorageTask();
        mStorageTask
                .execute(CameraApp.getInstance().getSettings().getStorageSetting().getValue());
    }

    /**
     * Remeasures the given location in the background the same way, replacing any pending task
     * from this method or onSaveComplete.
     */
    public void asyncUpdateStorage(String storage) {
        if (mStorageTask != null) mStorageTask.cancel(true);
        mStorageTask = new UpdateStorageTask();
        mStorageTask.execute(storage);
    }

    /**
     * Volume media broadcasts carry a file: data Uri, and a filter that names no scheme does not
     * match intents with data, so addDataScheme is needed for these actions to arrive. Both
     * locations are then measured once, so StorageSetting has figures before any capture.
     */
    @Override
    protected void register(final Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        context.registerReceiver(this, intentFilter);

        // Add a initial check for sdcard storage level
        final UpdateStorageTask updateStorageTask = new UpdateStorageTask();
        updateStorageTask.execute(EXTERNAL);

        // Add a check for internal storage level
        final UpdateStorageTask updateStorageTaskInternal = new UpdateStorageTask();
        updateStorageTaskInternal.execute(INTERNAL);
    }

    /**
     * Needs a prior register, because it removes the receiver added there; the flag is reset so
     * the next registration starts by trusting the card again.
     */
    @Override
    protected void unregister(final Context context) {
        context.unregisterReceiver(this);

        // Reset the external storage availability flag
        mExtAltStorageAvailable = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a data Uri are ignored, since the mount path comes from it.
        if (intent != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "received storage event to: " + intent.getAction());
            }

            Uri uri = intent.getData();
            if (uri != null) {
                // handle the events received for external storage
                String action = intent.getAction();
                String mountPath = uri.getPath();

                if (Util.DEBUG) {
                    Log.d(TAG, "received storage event for: " + mountPath);
                }

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

                    // Comparing with a fresh lookup also refreshes the cached path; mounting some
                    // other volume still sends the event but leaves the flag alone.
                    if ((null != mountPath)
                            && mountPath.equals(getExternalAltStorageDirectory())) {
                        mExtAltStorageAvailable = true;
                    }
                    sendMountEvent(true, mountPath, false);
                }

                if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_EJECT)) {

                    // Compares with the cached field instead of rerunning the lookup, which
                    // requires a mounted volume and so could no longer return this path.
                    if ((null != mountPath)
                            && mountPath.equals(mExternalAltStorageDirectory)) {
                        mExtAltStorageAvailable = false;
                    }
                    // True only when the card is flagged unavailable and the setting still points
                    // at EXTERNAL; listeners receive it as current_unmounted.
                    boolean needResetStorageToInternal =
                            (!mExtAltStorageAvailable)
                                    && EXTERNAL.equals(CameraApp.getInstance().getSettings()
                                            .getStorageSetting().getValue());

                    sendMountEvent(false, mountPath, needResetStorageToInternal);
                }
            }
        }
    }

    private void sendMountEvent(boolean isMounted, String mountPath, boolean isCurrentUnmounted) {

        // Skips the event when no listener was set or it has been collected, but the setting
        // refresh and remeasurement below still run.
        EventListener listener = mEventListener.get();
        if (null != listener) {
            Bundle data = new Bundle();
            data.putBoolean("mounted", isMounted);
            data.putString("mount-path", mountPath);
            data.putBoolean("current_unmounted", isCurrentUnmounted);
            listener.dispatchEvent(new Event(Event.ACTION.STORAGE, data));
        }

        // Rebuilds the allowed list after the mount change, then measures both locations again in
        // the background.
        StorageSetting settings = CameraApp.getInstance().getSettings().getStorageSetting();
        settings.updateAllowedSupported();

        final UpdateStorageTask updateStorageTask = new UpdateStorageTask();
        updateStorageTask.execute(EXTERNAL);

        // Add a check for internal storage level
        final UpdateStorageTask updateStorageTaskInternal = new UpdateStorageTask();
        updateStorageTaskInternal.execute(INTERNAL);
    }

    private boolean isEncryptionEnabled() {
        // Encryption counts as enabled only when the device property reads exactly 1.
        if (DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.MMC_ENCRYPTION) == 1) {
            return true;
        }

        return false;
    }
}
