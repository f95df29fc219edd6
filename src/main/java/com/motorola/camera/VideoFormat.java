/*
 * Holds a video frame size and capture rate, built from sizes, a CamcorderProfile or a text form
 * of width and height with an optional rate. Missing values default to 30 fps. Equality and
 * hashing use both the size and the rate, and SIZE_COMPARATOR orders formats by size and then by
 * rate.
 */
package com.motorola.camera;

import android.media.CamcorderProfile;

import java.util.Comparator;

public class VideoFormat {

    @SuppressWarnings("unused")
    private static final String TAG = VideoFormat.class.getSimpleName();

    public static final PreviewSize VGA = new PreviewSize(640, 480);
    public static final PreviewSize QHD = new PreviewSize(960, 540);
    public static final PreviewSize HD = new PreviewSize(1280, 720);
    public static final PreviewSize EQU_FHD = new PreviewSize(2160, 1080);
    public static final PreviewSize FHD = new PreviewSize(1920, 1080);
    public static final PreviewSize EQU_4K = new PreviewSize(3840, 1920);
    public static final PreviewSize UHD_4K = new PreviewSize(3840, 2160);

    private static final int FPS_DEFAULT = 30;
    private static final String SEPERATOR = "x";

    public PreviewSize videoSize;
    /**
     * Frames per second; ProfileSelector.getMatchingProfile treats 100 or more as high-speed.
     */
    public int videoCaptureRate;

    public VideoFormat() {
        this(new PreviewSize(), FPS_DEFAULT);
    }

    /**
     * Keeps the given PreviewSize object itself, so later changes to it show through in this
     * format.
     */
    public VideoFormat(PreviewSize previewSize, int fps) {
        this.videoSize = previewSize;
        this.videoCaptureRate = fps;
    }

    public VideoFormat(PreviewSize previewSize) {
        this(previewSize, FPS_DEFAULT);
    }

    /**
     * A null profile gives the same defaults as the no-argument constructor.
     */
    public VideoFormat(CamcorderProfile profile) {
        if (profile == null) {
            videoSize = new PreviewSize();
            videoCaptureRate = FPS_DEFAULT;
        } else {
            this.videoSize = new PreviewSize(profile.videoFrameWidth,
                    profile.videoFrameHeight);
            this.videoCaptureRate = profile.videoFrameRate;
        }
    }

    public VideoFormat(String size, String seperator) {
        try {
            // split treats the separator as a regular expression. Example with "x": "1920x1080"
            // gives 1920, 1080 and 30 fps, "1920x1080x60" gives 60 fps, and "1920" throws.
            String[] xy = size.split(seperator);
            if (xy.length == 2) {
                this.videoSize = new PreviewSize(Integer.parseInt(xy[0]),
                        Integer.parseInt(xy[1]));
                this.videoCaptureRate = FPS_DEFAULT;
            } else if (xy.length == 3) {
                this.videoSize = new PreviewSize(Integer.parseInt(xy[0]),
                        Integer.parseInt(xy[1]));
                this.videoCaptureRate = Integer.parseInt(xy[2]);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException(npe);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(nfe);
        }
    }

    public VideoFormat(String size) {
        this(size, SEPERATOR);
    }

    public float getSize() {
        return videoSize.getSize();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof VideoFormat)) {
            return false;
        }

        VideoFormat other = (VideoFormat) obj;
        return videoSize.equals(other.videoSize)
                && videoCaptureRate == other.videoCaptureRate;
    }

    @Override
    public int hashCode() {
        // Mixes width, height and capture rate, in that order, into one value.
        return ((1386 + videoSize.width) * 42 + videoSize.height) * 42
                + videoCaptureRate;
    }

    @Override
    public String toString() {
        // A zero size yields an empty string instead of a size and rate.
        return getSize() != 0 ? videoSize.toString() + SEPERATOR
                + videoCaptureRate : "";
    }

    /**
     * Sorts ascending by getSize, breaking ties by capture rate; formats with equal size and rate
     * compare as 0.
     */
    public static final Comparator<VideoFormat> SIZE_COMPARATOR = new Comparator<VideoFormat>() {
        @Override
        public int compare(VideoFormat a, VideoFormat b) {
            float sa = a.getSize();
            float sb = b.getSize();
            if (sa > sb) {
                return 1;
            } else if (sa < sb) {
                return -1;
            } else if (a.videoCaptureRate > b.videoCaptureRate) {
                return 1;
            } else if (a.videoCaptureRate < b.videoCaptureRate) {
                return -1;
            } else {
                return 0;
            }
        }
    };
}
