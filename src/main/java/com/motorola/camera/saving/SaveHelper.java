/*
 * Sits between the camera and a SaveImageService plus a Storage, passing save and media store
 * requests to the service and storage queries to Storage, mostly for the storage location chosen
 * in the app's settings. As the service's listener, it posts file-saved and save-error callbacks
 * onto the thread that built it, updating Storage on success before telling each registered
 * completion notifier. Notifiers and the memory listener are held weakly, so callers must keep
 * their own references. requestAvailableMemoryUpdate arms a one-shot onMemoryAvailable callback
 * when a save of the given size cannot proceed yet.
 */
package com.motorola.camera.saving;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.EventListener;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.settings.StorageSetting;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class provides methods to save images using a specific save service and listeners
 */
public class SaveHelper implements SaveServiceListener {
    protected static final String TAG = SaveHelper.class.getSimpleName();
    private SaveImageService mSaveImageService;
    private Storage mStorage;
    /**
     * Starts empty, so get() returns null until requestAvailableMemoryUpdate stores a listener.
     */
    private WeakReference<SaveHelperListener> mSaveHelperListener = new WeakReference<SaveHelperListener>(null);
    /**
     * Set only when a size check fails; volatile so the flag written by one thread is seen by
     * onMemoryAvailable on another.
     */
    private volatile boolean mMemoryAvailableNotify;
    /**
     * Backed by a WeakHashMap, so a notifier drops out once nothing else references it; the set
     * itself is unsynchronized, hence every access locks on it.
     */
    private final Set<SavingCompleteNotifier> mSaveListeners = Collections.newSetFromMap(new WeakHashMap<SavingCompleteNotifier, Boolean>());
    private Handler mHandler;

    public interface SavingCompleteNotifier {
        void onSaveComplete(CameraData data);
        void onSaveError(CameraData data);
    }

    public SaveHelper() {
        mSaveImageService = new SaveImageService();
        // Bound to the constructing thread's Looper, so the constructor must run on a looper
        // thread, and all save callbacks run there.
        mHandler = new Handler();
        mStorage = new Storage();
    }

    public List<String> getSupportedStorageDirectories() {
        return Storage.getSupportedStorageDirectories();
    }

    public boolean requestAvailableMemoryUpdate(int height, int width,
            SaveHelperListener saveHelperListener) {
        // Replaced on every call, even when the size fits and no notification is armed.
        mSaveHelperListener = new WeakReference<SaveHelperListener>(saveHelperListener);
        if (mSaveImageService.canSave(height, width, this)) {
            return true;
        }
        // Example: a size that does not fit leaves the flag true, so the next onMemoryAvailable
        // reaches the listener once.
        mMemoryAvailableNotify = true;
        return false;
    }

    public void saveImage(CapturedImageMediaData mediaData, boolean saveToMediaProvider) {
        mSaveImageService.saveImage(mediaData, saveToMediaProvider, this);
    }

    public boolean canSave(int height, int width) {
        // No listener is passed, so this check registers nothing for a later onMemoryAvailable.
        return mSaveImageService.canSave(height, width, null);
    }

    @Override
    public void onMemoryAvailable() {
        if (mMemoryAvailableNotify &&
            mSaveHelperListener.get() != null) {
            // Cleared before calling out, so the notification fires once per arming; if the
            // listener has been collected, the flag stays set.
            mMemoryAvailableNotify = false;
            // Read again because the referent can be cleared between the check above and this
            // call.
            SaveHelperListener saveHelperListener = mSaveHelperListener.get();
            if (saveHelperListener != null) {
                saveHelperListener.onMemoryAvailable();
            }
        }
    }

    public void startStorageListener(Context context, EventListener listener) {
        mStorage.setEventListener(listener);
        mStorage.registerForEvents(context);
    }

    public void stopStorageListener(Context context) {
        mStorage.unregisterForEvents(context);
    }

    public void addSaveListener(SavingCompleteNotifier saveCompleteNotifier) {
        if (Util.DEBUG) {
            Log.d(TAG, "addSaveListener: " + saveCompleteNotifier);
        }
        // Locks the same monitor as the callback loops, so adds and removes never interleave with
        // iteration.
        synchronized (mSaveListeners) {
            if (!mSaveListeners.contains(saveCompleteNotifier)) {
                mSaveListeners.add(saveCompleteNotifier);
            }
        }
    }

    public void removeSaveListener(SavingCompleteNotifier saveCompleteNotifier) {
        if (Util.DEBUG) {
            Log.d(TAG, "removeSaveListener: " + saveCompleteNotifier);
        }
        synchronized (mSaveListeners) {
            if (mSaveListeners.contains(saveCompleteNotifier)) {
                mSaveListeners.remove(saveCompleteNotifier);
            }
        }
    }

    @Override
    public void onFileSaved(final CameraData data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Storage hears about the file before any notifier, so notifiers run after its
                // update.
                mStorage.onSaveComplete(data);

                synchronized(mSaveListeners){
                    for(SavingCompleteNotifier notifier : mSaveListeners){
                        notifier.onSaveComplete(data);
                    }
                }
            }
        });
    }

    @Override
    public void onFileSaveError(final CameraData data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the success path, an error does not touch Storage.
                synchronized(mSaveListeners){
                    for(SavingCompleteNotifier notifier : mSaveListeners){
                        notifier.onSaveError(data);
                    }
                }
            }
        });
    }

    public void sendBroadcast(Uri uri) {
        mSaveImageService.sendBroadcast(uri);
    }

    public Uri updateMediaStoreSync(int degree, Uri srcPath, ContentValues values) {
        return mSaveImageService.updateMediaStoreSync(degree, srcPath, values, this);
    }

    public void updateMediaStoreAsync(int degree, Uri srcPath, ContentValues values) {
        mSaveImageService.updateMediaStoreAsync(degree, srcPath, values, this);
    }

    public Uri getStoragePath() {
        StorageSetting storageSetting = CameraApp.getInstance().getSettings().getStorageSetting();
        // The setting's value names the storage type, which Storage maps to a directory Uri.
        return mStorage.getDirectory(storageSetting.getValue());
    }

    public String getStorageLocation(String storageLocation) {
        return mStorage.getDirectory(storageLocation).getPath();
    }

    public Long getAvailableSpace() {
        if (mStorage != null) {
            StorageSetting storageSetting = CameraApp.getInstance().getSettings().getStorageSetting();
            return mStorage.getAvailableSpace(storageSetting.getValue());
        } else {
            // Zero bytes are reported when there is no Storage.
            return 0l;
        }
    }

    public boolean checkRemainingSpace(ShotType shotType) {
        if(mStorage == null)    return false;

        StorageSetting storageSetting = CameraApp.getInstance().getSettings().getStorageSetting();
        long stTypeSpace = storageSetting.getAvailableStorage();

        // Tries the cached size from the setting first; only when it is zero or less, or too
        // small, does checkCurrentStorage run, and if that returns true the setting is read again
        // before the final check. Example: a cached 0 skips the first branch, and a true check
        // then tests the freshly read value.
        if (stTypeSpace > 0 && mStorage.hasSufficientSpace(stTypeSpace, shotType)) {
            return mStorage.hasSufficientSpace(stTypeSpace, shotType);
        } else if(mStorage.checkCurrentStorage(shotType)){
            stTypeSpace = storageSetting.getAvailableStorage();
        }
        return mStorage.hasSufficientSpace(stTypeSpace, shotType);
    }

    public long getMaxVideoFileSize() {
        return mStorage.getMaxVideoFileSize();
    }

    public static String getSpaceAsFormattedString(long availableBytes) {
        return Storage.getSpaceAsFormattedString(availableBytes);
    }

    public void asyncUpdateStorage(String storageTypeName) {
        mStorage.asyncUpdateStorage(storageTypeName);
    }

    public boolean storageEvent(boolean isRemoving, String storageVolumePath) {
        boolean isCurrent = false;
        // Reads the current path through the application's SaveHelper, which need not be this
        // instance.
        Uri currentUri = CameraApp.getInstance().getSaveHelper().getStoragePath();
        try {
            if(!isRemoving && storageVolumePath != null && currentUri != null){
                // This is a substring match: a volume path of /storage/ABCD counts as current when
                // the path is /storage/ABCD/DCIM.
                isCurrent = currentUri.getPath().contains(storageVolumePath);
            }
        } finally {
            // Placed in finally so the storage refresh for that volume's type is queued even if
            // reading the current path throws.
            mStorage.asyncUpdateStorage(mStorage.getDirectoryType(storageVolumePath));
        }
        // False for removals, a null volume path or no current storage path.
        return isCurrent;
    }

    public int getSaveQueueSize() {
        return mSaveImageService.getSaveQueueSize();
    }
}
