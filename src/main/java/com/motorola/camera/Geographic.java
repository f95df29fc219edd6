/*
 * Static conversion from a decimal coordinate to an EXIF-style degrees, minutes and seconds
 * string.
 */
package com.motorola.camera;

/**
 * Geographic coordinate conversions.
 */
public class Geographic {

    private Geographic() {
    }

    /**
     * Converts decimal degrees to the EXIF GPS rational form "d/1,m/1,s/1000", seconds with
     * millisecond precision. For example 37.7749 gives "37/1,46/1,29640/1000".
     */
    public static String decimalToDMS(double coordinate) {
        // Only the magnitude is used, so -37.7749 and 37.7749 give the same string.
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long seconds = Math.round((value - minutes) * 60 * 1000);
        // Rounding can reach a full minute. For 0.9999999999, minutes are 59 and seconds
        // 59999.9996 ms, which rounds to 60000; that carries to 60 minutes and then to 1 degree,
        // giving "1/1,0/1,0/1000".
        if (seconds >= 60 * 1000) {
            seconds -= 60 * 1000;
            minutes++;
        }
        if (minutes >= 60) {
            minutes -= 60;
            degrees++;
        }
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
