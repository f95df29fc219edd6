/*
 * Keeps a bounded, newest-first list of thumbnails behind a single lock. Every method synchronizes
 * on the queue, and the list readers return copies, so callers can iterate without holding the
 * lock. An insert that takes the size past the capacity drops the last element and returns it, so
 * the caller can release that thumbnail. Index lookups return null when out of range instead of
 * throwing, while sublist passes its bounds straight to List.subList.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.textures.ThumbnailTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails of the photo roll, newest first, holding at most a fixed number of them.
 */
public class ThumbnailQueue<T extends ThumbnailTexture> {
    private static final String TAG = ThumbnailQueue.class.getSimpleName();

    private final List<T> mList = new ArrayList<T>();

    /**
     * Checked after each add; an add at any index can push out the last element.
     */
    private final int mCapacity;

    /**
     * @param capacity the most thumbnails held
     * @param secure whether the queue holds the captures of a secure session
     */
    public ThumbnailQueue(int capacity, boolean secure) {
        mCapacity = capacity;
        // The secure flag is only logged here and is not stored.
        if (Util.DEBUG) Log.d(TAG, "capacity: " + capacity + " secure: " + secure);
    }

    /**
     * Inserts the thumbnail. If the queue is then over capacity the last (oldest) thumbnail is
     * removed.
     *
     * @return the removed thumbnail, or null
     */
    public synchronized T add(int index, T thumbnail) {
        // ArrayList.add throws IndexOutOfBoundsException for an index below 0 or above the current
        // size.
        mList.add(index, thumbnail);
        if (mList.size() > mCapacity) {
            // Only one element goes, because each add grows the list by one. For example, with
            // capacity 3 and three held, an add at 0 returns the thumbnail that was at index 2.
            return mList.remove(mList.size() - 1);
        }
        return null;
    }

    /**
     * @return the thumbnail, or null if the index is out of range
     */
    public synchronized T get(int index) {
        return (index >= 0 && index < mList.size()) ? mList.get(index) : null;
    }

    /**
     * @return the removed thumbnail, or null if the index is out of range
     */
    public synchronized T remove(int index) {
        return (index >= 0 && index < mList.size()) ? mList.remove(index) : null;
    }

    /**
     * @return the thumbnail with the sequence id, or null
     */
    public synchronized T getSeqId(int seqId) {
        // This is a linear search, and the first match wins if sequence ids repeat.
        for (T thumbnail : mList) {
            if (thumbnail.getSeqId() == seqId) {
                return thumbnail;
            }
        }
        return null;
    }

    public synchronized int size() {
        return mList.size();
    }

    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }

    public synchronized void clear() {
        mList.clear();
    }

    /**
     * @return a copy of the thumbnails, newest first
     */
    public synchronized List<T> getList() {
        return new ArrayList<T>(mList);
    }

    /**
     * @return a copy of the thumbnails from index from (inclusive) to to (exclusive)
     */
    public synchronized List<T> sublist(int from, int to) {
        // Bounds out of range throw IndexOutOfBoundsException, unlike get and remove. The copy
        // detaches the result from the live list.
        return new ArrayList<T>(mList.subList(from, to));
    }
}
