/*
 * Stand-in for com.android.camera.MosaicFrameProcessor, the native panorama stitcher, which is not
 * available here. It builds the panorama by placing the frames it is given side by side, without
 * aligning them: each frame adds its centre strip, a fixed fraction of the frame width, as if the
 * camera had moved by that much since the frame before.
 */
package com.android.camera;

public class MosaicFrameProcessor {

    /** Frames that make a whole sweep; the sweep is reported finished at this count. */
    private static final int MAX_FRAMES = 20;
    /** Each frame contributes 1 / STRIP_DIVISOR of its width. */
    private static final int STRIP_DIVISOR = 8;
    /** The low resolution mosaic is this many times smaller in each direction. */
    private static final int LOW_RES_FACTOR = 4;

    private static final int RESULT_OK = 1;
    private static final int RESULT_ERROR = -1;
    private static final int RESULT_CANCELLED = -2;

    /** Bytes after the NV21 data of the final mosaic: width, then height, big-endian ints. */
    private static final int TRAILER_SIZE = 8;

    public interface ProgressListener {
        void onProgress(boolean isFinished, float panningRateX, float panningRateY,
                float progressX, float progressY);
    }

    private static MosaicFrameProcessor sInstance;

    private ProgressListener mProgressListener;
    private boolean mInitialized;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mStripWidth;

    /** Centre strip of each frame: strip-wide Y rows, then strip-wide VU rows. */
    private byte[][] mStrips = new byte[MAX_FRAMES][];
    private int mFrameCount;
    private boolean mFinished;
    private byte[] mFinalMosaic;

    /** Read and written by reportProgress on another thread while createMosaic runs. */
    private volatile int mProgress;
    private volatile boolean mCancel;

    public static synchronized MosaicFrameProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new MosaicFrameProcessor();
        }
        return sInstance;
    }

    private MosaicFrameProcessor() {
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * @param previewWidth the frame width
     * @param previewHeight the frame height
     * @param bufSize the size of the frame buffers, at least an NV21 frame
     */
    public void initialize(int previewWidth, int previewHeight, int bufSize) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight & ~1;
        mStripWidth = Math.max(2, (previewWidth / STRIP_DIVISOR) & ~1);
        mInitialized = true;
        reset();
    }

    /** Drops the frames and any mosaic, to start a new sweep. */
    public void reset() {
        for (int i = 0; i < mStrips.length; i++) {
            mStrips[i] = null;
        }
        mFrameCount = 0;
        mFinished = false;
        mFinalMosaic = null;
        mProgress = 0;
        mCancel = false;
    }

    /** Drops everything; initialize must be called again before the next sweep. */
    public void clear() {
        reset();
        mProgressListener = null;
        mInitialized = false;
    }

    /**
     * Takes the centre strip of an NV21 frame; the array may be reused once this returns. Frames
     * after a finished sweep are ignored.
     */
    public void processFrame(byte[] nv21) {
        if (!mInitialized || mFinished || nv21 == null) {
            return;
        }

        final int w = mPreviewWidth;
        final int h = mPreviewHeight;
        final int sw = mStripWidth;
        final int x0 = ((w - sw) / 2) & ~1;
        final byte[] strip = new byte[sw * h * 3 / 2];
        for (int row = 0; row < h; row++) {
            System.arraycopy(nv21, row * w + x0, strip, row * sw, sw);
        }
        for (int row = 0; row < h / 2; row++) {
            System.arraycopy(nv21, w * h + row * w + x0, strip, sw * h + row * sw, sw);
        }
        mStrips[mFrameCount++] = strip;

        final ProgressListener listener = mProgressListener;
        if (mFrameCount >= MAX_FRAMES) {
            mFinished = true;
            if (listener != null) {
                listener.onProgress(true, 0f, 0f, 0f, 0f);
            }
        } else if (listener != null) {
            // Progress is in frame widths; nothing is measured, so the panning rate is 0.
            listener.onProgress(false, 0f, 0f, mFrameCount * (float) sw / w, 0f);
        }
    }

    /**
     * Places the strips side by side, left to right in capture order.
     *
     * @return 1 on success, -1 when there is nothing to build, -2 when cancelled
     */
    public int createMosaic(boolean highRes) {
        // A cancel asked for before this call belongs to an earlier one.
        mCancel = false;
        mProgress = 0;
        if (mFrameCount == 0) {
            return RESULT_ERROR;
        }

        final int factor = highRes ? 1 : LOW_RES_FACTOR;
        final int sw = mStripWidth;
        final int h = mPreviewHeight;
        final int outWidth = Math.max(2, (mFrameCount * sw / factor) & ~1);
        final int outHeight = Math.max(2, (h / factor) & ~1);
        final int ySize = outWidth * outHeight;
        final byte[] out = new byte[ySize * 3 / 2 + TRAILER_SIZE];

        for (int oy = 0; oy < outHeight; oy++) {
            if (mCancel) {
                mProgress = 100;
                return RESULT_CANCELLED;
            }
            final int sy = oy * factor;
            final boolean chromaRow = (oy & 1) == 0;
            for (int ox = 0; ox < outWidth; ox++) {
                final int sx = ox * factor;
                final byte[] strip = mStrips[sx / sw];
                final int col = sx % sw;
                out[oy * outWidth + ox] = strip[sy * sw + col];
                // One VU pair per 2x2 block, taken from the block's top-left sample.
                if (chromaRow && (ox & 1) == 0) {
                    final int src = sw * h + (sy / 2) * sw + (col & ~1);
                    final int dst = ySize + (oy / 2) * outWidth + ox;
                    out[dst] = strip[src];
                    out[dst + 1] = strip[src + 1];
                }
            }
            mProgress = (oy + 1) * 100 / outHeight;
        }

        writeInt(out, out.length - TRAILER_SIZE, outWidth);
        writeInt(out, out.length - TRAILER_SIZE + 4, outHeight);
        mFinalMosaic = out;
        return RESULT_OK;
    }

    /**
     * @return the last mosaic built, as NV21 followed by its width and height; null if none
     */
    public byte[] getFinalMosaicNV21() {
        return mFinalMosaic;
    }

    /**
     * May be called from another thread while createMosaic runs.
     *
     * @param hires not used; there is one progress for the mosaic being built
     * @param cancel true asks a running createMosaic to stop
     * @return the progress of the mosaic being built, 0 to 100
     */
    public int reportProgress(boolean hires, boolean cancel) {
        if (cancel) {
            mCancel = true;
        }
        return mProgress;
    }

    private static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }
}
