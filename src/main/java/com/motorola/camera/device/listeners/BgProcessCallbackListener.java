/*
 * Declares a listener for processing callbacks, which arrive as progress codes and as Data events.
 * Incoming integer codes are turned into enums here: CallbackType.fromOrdinal maps a callback code
 * by declaration order, and SnapType.fromIdx maps a snapshot index through a lookup table. Both
 * fall back to UNKNOWN, and Data bundles one event's fields.
 */
package com.motorola.camera.device.listeners;

import android.util.SparseArray;

import com.motorola.camera.device.FaceBeauty;

import java.nio.ByteBuffer;

public interface BgProcessCallbackListener extends
        CallableEventListener<BgProcessCallbackListener.Data> {

    void onProgressCallBack(int client_id, int cmd, int private_id, int error_code);

    // Callback Types that are supported in our case.
    enum CallbackType {
        BEAUTY_FACE,
        ERROR,
        DISCONNECT,
        POSTVIEW,
        JPEG,
        VIDEO,
        METADATA,
        DONE,
        UNKNOWN;

        /**
         * Matches on declaration order, so reordering constants changes the mapping. 3 gives
         * POSTVIEW, 4 gives JPEG and 0 gives BEAUTY_FACE, while 1 and 2 (ERROR, DISCONNECT) and
         * any code outside 0 to 7 give UNKNOWN.
         */
        public static CallbackType fromOrdinal(int ordinal) {
            return (POSTVIEW.ordinal() == ordinal) ? POSTVIEW
                    : (JPEG.ordinal() == ordinal) ? JPEG
                            : (VIDEO.ordinal() == ordinal) ? VIDEO
                                    : (DONE.ordinal() == ordinal) ? DONE
                                            : (METADATA.ordinal() == ordinal) ?
                                                    METADATA : (BEAUTY_FACE
                                                            .ordinal() == ordinal) ?
                                                    BEAUTY_FACE : UNKNOWN;
        }
    }

    // Different types of snapshot supported.
    enum SnapType {
        // RAW BAYER
        RAW(100, ""),
        // NORMAL
        NORMAL(0, ""),
        // BEST SHOT
        BEST_SHOT(1, "_TOP"),
        // ALT BEST SHOTS
        ALT_BEST_SHOT_2(2, "_TP2"),
        ALT_BEST_SHOT_3(3, "_TP3"),
        ALT_BEST_SHOT_4(4, "_TP4"),
        ALT_BEST_SHOT_5(5, "_TP5"),
        // HDR SNAP
        VIDEO_HDR(6, "_HDR"),
        // UNKNOWN
        UNKNOWN(-1, "");

        /**
         * The static block fills this from each constant's mIdx; it is declared above that block
         * so it exists before the loop runs.
         */
        private static SparseArray<SnapType> mLookup = new SparseArray<SnapType>();

        public final int mIdx;
        public final String mSuffix;

        static {
            for (SnapType s : SnapType.values()) {
                mLookup.put(s.mIdx, s);
            }
        }

        private SnapType(int idx, String suffix) {
            mIdx = idx;
            mSuffix = suffix;
        }

        /**
         * 100 gives RAW and 6 gives VIDEO_HDR, while an index with no constant, such as 7, gives
         * UNKNOWN.
         */
        public static SnapType fromIdx(int bgIdx) {
            SnapType snapType = mLookup.get(bgIdx);
            if (snapType == null) {
                return UNKNOWN;
            } else {
                return snapType;
            }

        }

        /**
         * True only for a non-empty suffix, as with BEST_SHOT and "_TOP"; RAW, NORMAL and UNKNOWN
         * return false.
         */
        public boolean hasSuffix() {
            return (mSuffix != null) && !mSuffix.isEmpty();
        }
    }

    public static class Data {
        final public int mSeqId;
        final public int mCmd;
        final public SnapType mSnapType;
        final public ByteBuffer mData;
        final public FaceBeauty[] mBeautyFaceData;


        public Data(int seqId, int cmd, int snapshotType, ByteBuffer buffer,
                FaceBeauty[] beautyFaceData) {
                mSeqId = seqId;
                mCmd = cmd;
                // The raw snapshot index is converted here, so an unmapped value is stored as
                // SnapType.UNKNOWN.
                mSnapType = SnapType.fromIdx(snapshotType);
                mData = buffer;
                mBeautyFaceData = beautyFaceData;
            }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Reports the buffer's capacity rather than its remaining bytes, and "NA" when no
            // buffer was given.
            builder.append(Data.class.getSimpleName())
                    .append(" mSeqId:").append(mSeqId)
                    .append(", mCmd:").append(mCmd)
                    .append(", mSnapType:").append(mSnapType)
                    .append(", mData.size:").append(mData != null ? mData.capacity() : "NA");

            return builder.toString();
        }
    }

}
