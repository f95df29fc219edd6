/*
 * Keeps a list of fixed-capacity heap ByteBuffers indexed by detector position, each with a
 * checkout count. A caller finds a free index with getAvailableBuffer(), checkout() raises the
 * count and checkIn() lowers it, notifying the callback once the frame is free. setDetectors()
 * resizes the list to the detector count and replaces buffers of the wrong capacity. Nothing here
 * is synchronized.
 */
package com.motorola.camera.detector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one heap buffer per detector (callers read its array()), each with a checkout count.
 */
public class DetectorFrameHolder {
    private static final String TAG = "DetectorFrameHolder";
    private OnFrameBufferCallback mCallback;
    private List<Frame> mHolder;

    /**
     * checkout() does not check inUse(), so one buffer can be handed out several times; each
     * checkout needs its own checkIn. The count never drops below zero.
     */
    public class Frame {
        private int mCount;
        private ByteBuffer mFrame;

        public Frame(int capacity) {
            this.mFrame = ByteBuffer.allocate(capacity);
        }

        public ByteBuffer checkout() {
            this.mCount++;
            return this.mFrame;
        }

        public void checkIn() {
            if (this.mCount > 0) {
                this.mCount--;
            }
        }

        public boolean inUse() {
            return this.mCount > 0;
        }

        public int getCapacity() {
            return this.mFrame.capacity();
        }
    }

    public interface OnFrameBufferCallback {
        void onFrameBufferAvailable(int i);
    }

    public DetectorFrameHolder() {
        this.mHolder = new ArrayList();
    }

    /**
     * Only the size of the list passed in is used. Example: three frames of capacity 100 and two
     * detectors at capacity 200 remove index 2 and replace indices 0 and 1 with fresh frames,
     * dropping their counts.
     */
    public void setDetectors(List<Detector> detectors, int capacity) {
        for (int i = this.mHolder.size() - 1; i >= 0 && i > detectors.size() - 1; i--) {
            this.mHolder.remove(i);
        }
        for (int i2 = 0; i2 < this.mHolder.size(); i2++) {
            if (this.mHolder.get(i2).getCapacity() != capacity) {
                this.mHolder.set(i2, new Frame(capacity));
            }
        }
        for (int i3 = this.mHolder.size(); i3 < detectors.size(); i3++) {
            this.mHolder.add(i3, new Frame(capacity));
        }
    }

    /**
     * After this, position-based calls see an empty list, so checkout() returns null and checkIn()
     * does nothing.
     */
    public void cleanup() {
        this.mHolder.clear();
        this.mCallback = null;
    }

    /**
     * Returns the lowest free index, or -1 when every frame is checked out or the list is empty.
     */
    public int getAvailableBuffer() {
        for (int i = 0; i < this.mHolder.size(); i++) {
            if (!this.mHolder.get(i).inUse()) {
                return i;
            }
        }
        return -1;
    }

    public ByteBuffer checkout(int position) {
        if (position < 0 || position >= this.mHolder.size()) {
            return null;
        }
        return this.mHolder.get(position).checkout();
    }

    public void checkIn(int position) {
        if (position >= 0 && position < this.mHolder.size()) {
            Frame frame = this.mHolder.get(position);
            frame.checkIn();
            // Fires whenever the count is zero afterwards, including a checkIn on a frame that was
            // already free.
            if (!frame.inUse() && this.mCallback != null) {
                this.mCallback.onFrameBufferAvailable(position);
            }
        }
    }

    public void checkIn(ByteBuffer frame) {
        checkIn(getPosition(frame));
    }

    /**
     * Matches by identity of the backing array, which allocate() always provides; a buffer from
     * elsewhere gives -1, which checkIn(int) ignores.
     */
    public int getPosition(ByteBuffer frame) {
        for (int i = 0; i < this.mHolder.size(); i++) {
            if (frame.array() == this.mHolder.get(i).mFrame.array()) {
                return i;
            }
        }
        return -1;
    }

    public void setOnFrameBufferCallback(OnFrameBufferCallback cb) {
        this.mCallback = cb;
    }
}
