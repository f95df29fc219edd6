/*
 * Lazily created singleton that builds burst-shot naming pieces: a random UUID string as a group
 * id and a suffix for each image.
 */
package com.motorola.camera;

import java.util.UUID;

public class BurstShotFileUtils {
    private static BurstShotFileUtils sBurstUtils;
    private static final String FORMAT_BURST_INDEX = "%03d";
    public static final String BURST_LITERAL = "BURST";
    public static final String COVER = "COVER";
    public static final String UNDERSCORE = "_";

    public static BurstShotFileUtils getInstance() {
        if (sBurstUtils == null) {
            sBurstUtils = new BurstShotFileUtils();
        }
        return sBurstUtils;
    }

    private BurstShotFileUtils() {
    }

    public String generateBurstGroupID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Zero-pads the index to three digits and tags cover shots; e.g. index 7 as a cover gives
     * BURST007_COVER, and index 12 gives BURST012. Indices above 999 print more digits.
     */
    public String generateBurstSuffix(int burstIdx, boolean bCoverShot) {
        String burstImageIndex = String.format(FORMAT_BURST_INDEX, burstIdx);
        StringBuilder sb = new StringBuilder("");
        sb.append(BURST_LITERAL + burstImageIndex);
        if (bCoverShot) {
            sb.append(UNDERSCORE + COVER);
        }
        return sb.toString();
    }
}
