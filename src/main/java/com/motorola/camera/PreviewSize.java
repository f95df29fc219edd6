package com.motorola.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a Preview Size, its width and height, and some conversion
 * utilities. It should be preferred to <code>Camera.Size</code>
 *
 * @see Camera.Size
 */
public class PreviewSize {

    /**
     * Indicates the supported aspect ratios for this class. One of these values must be used to
     * request the size of the Preview Size that the app must use.
     */
    public enum AspectRatio {
        STANDARD,
        HD_WIDESCREEN,
        SQUARE,
        EQUIRECTANGULAR;
    }

    private static final String TAG = "PreviewSize";

    /** String used to split two integers */
    private static final String SEPERATOR = "x";

    /** Standard image preview, i.e. 4:3 */
    public static final PreviewSize STANDARD_PREVIEW_SIZE = new PreviewSize(4, 3);

    /** HD widescreen preview, i.e. 16:9 */
    public static final PreviewSize HD_WIDESCREEN_PREVIEW_SIZE = new PreviewSize(16, 9);

    /** Square preview, i.e. 1:1 */
    public static final PreviewSize SQUARE_PREVIEW_SIZE = new PreviewSize(1, 1);

    /** Equirectangular preview size, i.e. 18:9 */
    public static final PreviewSize EQUIRECTANGULAR_PREVIEW_SIZE = new PreviewSize(18, 9);

    /** Aspect ratio absolute tolerance */
    public static final float ASPECT_TOLERANCE = 0.03f;

    /** Comparator to order an array of preview size by their size */
    public static final Comparator<PreviewSize> SIZE_COMPARATOR = new Comparator<PreviewSize>() {
        // Orders by area, smallest first. Different shapes with equal area compare as 0, for
        // example 1600x900 and 1200x1200, both 1,440,000.
        @Override
        public int compare(PreviewSize sizeA, PreviewSize sizeB) {
            float sA = sizeA.getSize();
            float sB = sizeB.getSize();
            return (sA == sB) ? 0 : ((sA < sB) ? -1 : 1);
        }
    };

    public int width;
    public int height;

    /**
     * Empty constructor
     */
    public PreviewSize() {
        this.width = 0;
        this.height = 0;
    }

    /**
     * Constructor using predefined dimensions
     */
    public PreviewSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Constructor, parse the parameter data in order to initialize this class
     *
     * @param str
     *            to parse
     * @param sep
     *            used to parse the str
     * @exception IllegalArgumentException
     */
    public PreviewSize(String str, String sep) {
        try {
            // split takes a regular expression and drops trailing empty strings. "640x" fails the
            // length check, but "640x480x" parses as 640x480.
            String sizes[] = str.split(sep);
            if (sizes.length != 2) {
                throw new IllegalArgumentException();
            }
            this.width = Integer.parseInt(sizes[0]);
            this.height = Integer.parseInt(sizes[1]);
        } catch (NullPointerException e) {
            // Null input is reported as IllegalArgumentException, so callers such as
            // transformFromString need to catch only that type.
            throw new IllegalArgumentException(e);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Constructor using the default separator
     *
     * @param str
     *            to parse
     * @exception IllegalArgumentException
     */
    public PreviewSize(String str) {
        this(str, SEPERATOR);
    }

    /**
     * Construct from a Camera.Size
     */
    public PreviewSize(Camera.Size size) {
        if (size != null) {
            this.width = size.width;
            this.height = size.height;
        } else {
            this.width = 0;
            this.height = 0;
            if (Util.DEBUG) Log.e(TAG, "PreviewSize was constructed with a NULL Camera.Size");
        }
    }

    /**
     * Constructor using Point class
     */
    public PreviewSize(Point point) {
        if (point != null) {
            this.width = point.x;
            this.height = point.y;
        } else {
            this.width = 0;
            this.height = 0;
            if (Util.DEBUG) Log.d(TAG, "PreviewSize was constructed with a NULL Point");
        }
    }

    /**
     * Sets the dimensions of this PreviewSize to that of the specified size.
     */
    public void set(PreviewSize size) {
        this.width = size.width;
        this.height = size.height;
    }

    /**
     * @return the aspect ratio of this Preview Size instance
     *
     * @throws IllegalArgumentException if the minimum of the width and height is zero
     */
    public float getAspectRatio() {
        if (this.getMin() == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }
        // Max over min makes the ratio ignore orientation, and it is always at least 1. Both
        // 1920x1080 and 1080x1920 give about 1.778.
        return (float)this.getMax() / (float)this.getMin();
    }

    /**
     * @return the maximum between width and height
     */
    public int getMax() {
        return Math.max(this.width, this.height);
    }

    /**
     * @return the minimum between width and height
     */
    public int getMin() {
        return Math.min(this.width, this.height);
    }

    /**
     * @return the size, width x height
     */
    public float getSize() {
        // Multiplying in float avoids int overflow for large dimensions.
        return this.width * (float)this.height;
    }

    /**
     * @return true if size is w:h (w=width,h:height) as this PreviewSize within a TOLERANCE
     */
    public boolean isSameAspectRatio(PreviewSize size) {
        float aR = this.getAspectRatio();
        float sizeAR = size.getAspectRatio();
        // Both sizes need nonzero dimensions, or getAspectRatio throws. The bounds are strict: 4:3
        // (1.3333) accepts ratios strictly between 1.3033 and 1.3633.
        return ((aR - ASPECT_TOLERANCE < sizeAR) && (aR + ASPECT_TOLERANCE > sizeAR));
    }

    /**
     * Determines if this object size has the desired aspect ratio.
     */
    public static boolean isAspectRatio(PreviewSize size, AspectRatio aspectRatio) {
        // This check use same logic from #isSameAspectRatio(). We cannot use isSameAspectRatio()
        // because it could not be used without an instance ({@code this}). Also we cannot use it
        // as static.

        if (size == null || size.getSize() == 0) {
            // Rejecting zero area here means getAspectRatio below never throws for a zero
            // dimension.
            return false;
        }

        float aR = size.getAspectRatio();

        float desiredAR = 0f;
        switch (aspectRatio) {
            case STANDARD:
                desiredAR = STANDARD_PREVIEW_SIZE.getAspectRatio();
                break;
            case HD_WIDESCREEN:
                desiredAR = HD_WIDESCREEN_PREVIEW_SIZE.getAspectRatio();
                break;
            case SQUARE:
                desiredAR = SQUARE_PREVIEW_SIZE.getAspectRatio();
                break;
            // 18:9 is 2.0 and 16:9 is about 1.778. With a 0.03 tolerance the two bands do not
            // overlap.
            case EQUIRECTANGULAR:
                desiredAR = EQUIRECTANGULAR_PREVIEW_SIZE.getAspectRatio();
                break;
            default:
                return false;
        }
        return ((desiredAR - ASPECT_TOLERANCE < aR) && (desiredAR + ASPECT_TOLERANCE > aR));
    }

    /**
     * Helper to transform a list of <code>Camera.Size</code> into <code>PreviewSize</code>
     */
    public static List<PreviewSize> transformFrom(List<Camera.Size> src) {
        if (src == null) {
            // The empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        List<PreviewSize> dst = new ArrayList<PreviewSize>(src.size());
        for (Camera.Size s: src) {
            // Null entries become 0x0 sizes rather than being dropped, so the output has the same
            // length as src.
            dst.add(new PreviewSize(s));
        }
        return dst;
    }

    /**
     * Helper to transform a list of <code>String</code> into <code>PreviewSize</code>
     */
    public static List<PreviewSize> transformFromString(List<String> src) {
        if (src == null) {
            return Collections.emptyList();
        }
        List<PreviewSize> dst = new ArrayList<PreviewSize>(src.size());
        for (String s : src) {
            try {
                dst.add(new PreviewSize(s));
            } catch (IllegalArgumentException e) {
                // Unparsable strings are skipped, so the result can be shorter than src.
                if (Util.DEBUG) Log.d(TAG, "not a valid PreviewSize: " + s);
            }
        }
        return dst;
    }

    /**
     * @param obj
     *            object to compare to
     * @return true if width and height are the same
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PreviewSize)) {
            return false;
        }
        PreviewSize other = (PreviewSize) obj;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes, as equals requires. For example, 640x480 gives (33 * 42 +
        // 640) * 42 + 480 = 85572.
        int result = 33;
        result = 42 * result + width;
        result = 42 * result + height;
        return result;
    }

    /**
     * This method will either return WxH or an empty string if the instance
     * hasn't been initialized
     */
    @Override
    public String toString() {
        // A zero dimension prints "". Passing that back to PreviewSize(String) throws, so a 0x0
        // size does not round-trip.
        if (this.width == 0 || this.height == 0) {
            return "";
        }
        return width + SEPERATOR + height;
    }

    /**
     * @param size to be checked
     * @return true if size is valid. i.e., is not null and has a size > 0
     */
    public static boolean isValid(PreviewSize size) {
        if (size != null && size.getSize() > 0) {
            return true;
        } else {
            return false;
        }
    }


}
