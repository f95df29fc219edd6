/*
 * Picks a CamcorderProfile for a requested VideoFormat and camera, and answers questions about a
 * chosen profile. Requests at 100 fps or more search the high-speed qualities first and fall back
 * to the normal ones. Both searches go through getProfile, which walks a quality list in order,
 * skips qualities the camera lacks and keeps the best fit by frame area. The other helpers
 * classify, name and print a profile.
 */
package com.motorola.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

public class ProfileSelector {
    
    private static final String TAG = ProfileSelector.class.getSimpleName();
    
    /**
     * Selection modes for getProfile. GREATER_THAN_OR_EQUAL takes the smallest frame at least as
     * large as requested, and CLOSEST takes the smallest absolute difference in area.
     */
    private static final int GREATER_THAN_OR_EQUAL = 2;
    private static final int CLOSEST = 1;
    /**
     * Has no members, so it only marks the int parameter; nothing checks that callers pass one of
     * the two constants above.
     */
    public @interface COMPARISON_TYPE{};
    
    public static final String MIME_TYPE_3GPP = "video/3gpp";
    public static final String MIME_TYPE_MP4 = "video/mp4";
    
    public static final String EXT_3GPP = "3gp";
    public static final String EXT_MP4 = "mp4";
    
    /**
     * Order matters: the named resolutions are tried before the generic HIGH and LOW entries,
     * which are chosen only when no earlier entry fits as well.
     */
    public static final int[] QUALITIES_NORMAL = { CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_LOW
    };
    
    public static final int[] QUALITIES_HIGH_SPEED = { CamcorderProfile.QUALITY_HIGH_SPEED_2160P,
            CamcorderProfile.QUALITY_HIGH_SPEED_1080P, CamcorderProfile.QUALITY_HIGH_SPEED_720P,
            CamcorderProfile.QUALITY_HIGH_SPEED_480P, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH,
            CamcorderProfile.QUALITY_HIGH_SPEED_LOW
    };
    
    public static final int[] QUALITIES_UHD = { CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_HIGH_SPEED_2160P
    };
    
    private static final int MIN_WIDTH_UHD = 2160;
    
    public static CamcorderProfile getMatchingProfile(VideoFormat format, int cameraId) {
        CamcorderProfile profile = null;
        // Rates of 100 fps or more try the high-speed list first. Profile stays null, and the
        // normal list is used, only when the camera supports none of the high-speed qualities.
        if (format.videoCaptureRate >= 100) {
            profile = getMatchingHighSpeedProfile(format, cameraId);
        }
        if (profile == null) {
            profile = getMatchingNormalProfile(format, cameraId);
         }
        if (Util.DEBUG)
            Log.d(TAG, "for: " + format + ", selected: " + convertProfileToString(profile));
        return profile;
    }
    
    public static CamcorderProfile getMatchingNormalProfile(VideoFormat format, int cameraId) {
        return getProfile(format, cameraId, QUALITIES_NORMAL, GREATER_THAN_OR_EQUAL);
    }
    
    public static CamcorderProfile getMatchingHighSpeedProfile(VideoFormat format, int cameraId) {
        return getProfile(format, cameraId, QUALITIES_HIGH_SPEED, GREATER_THAN_OR_EQUAL);
    }
    
    public static boolean isHighSpeedCapture(CamcorderProfile profile) {
        return hasQuality(profile, QUALITIES_HIGH_SPEED) || profile.videoFrameRate >= 100;
    }

    public static boolean isUltraHighDefCapture(CamcorderProfile profile) {
        return hasQuality(profile, QUALITIES_UHD) || profile.videoFrameWidth >= MIN_WIDTH_UHD;
    }
    
    public static boolean hasQuality(CamcorderProfile profile, int[] qualities) {
        for (int i = 0; i < qualities.length; i++) {
            if (profile.quality == qualities[i])
                return true;
        }
        return false;
    }

    public static String getMimeType(CamcorderProfile profile) {
        // Any format other than MPEG_4 is reported as 3GPP.
        return (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) ? MIME_TYPE_MP4 : MIME_TYPE_3GPP;
    }

    public static String getVideoFileExtension(CamcorderProfile profile) {
        return (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) ? EXT_MP4 : EXT_3GPP;
    }
    
    private static CamcorderProfile getProfile(VideoFormat format, int cameraId,
            int[] qualities, @COMPARISON_TYPE int type) {
        // delta holds the best difference so far. Starting at Float.MAX_VALUE means a candidate
        // whose diff is also MAX_VALUE (too small in GREATER_THAN_OR_EQUAL mode) is never
        // selected.
        float delta = Float.MAX_VALUE;
        CamcorderProfile profile = null;
        float size = format.getSize();
        for (int i = 0; i < qualities.length; i++) {
            if (!CamcorderProfile.hasProfile(cameraId, qualities[i])) {
                continue;
            }
            CamcorderProfile p = CamcorderProfile.get(cameraId, qualities[i]);
            float diff = 0;
            float occupyingSize = (p.videoFrameHeight * p.videoFrameWidth);
            if (type == GREATER_THAN_OR_EQUAL) {
                // Frames smaller than requested are ruled out with MAX_VALUE. Example: for a
                // requested size of 2073600, 3840x2160 gives 6220800 and 1920x1080 gives 0, which
                // ends the loop.
                diff = occupyingSize >= size ? occupyingSize - size : Float.MAX_VALUE;
            } else {
                diff = Math.abs(size - occupyingSize);
            }
            // An exact fit cannot be beaten, so the loop stops; otherwise the strict < keeps the
            // earliest of equal differences.
            if (diff == 0) {
                profile = p;
                break;
            } else {
                if (diff < delta) {
                    delta = diff;
                    profile = p;
                }
            }
        }
        // No supported frame was large enough, so the search is repeated in CLOSEST mode. That
        // mode does not recurse again and returns null only when the camera supports none of the
        // qualities.
        if (profile == null) {
            if (type == GREATER_THAN_OR_EQUAL) {
                if (Util.DEBUG) Log.e(TAG, "valid media profile not found, trying closest");
                profile = getProfile(format, cameraId, qualities, CLOSEST);
            }
        }
        return profile;
    }
    
    public static String convertProfileToString(CamcorderProfile profile) {
        StringBuilder sb = new StringBuilder();
        sb.append("profile={");
        {
            sb.append("quality=").append(profile.quality);
            sb.append(",duration=").append(profile.duration);
            sb.append(",format=").append(profile.fileFormat);
            sb.append(",video={");
            {
                sb.append("codec=").append(profile.videoCodec);
                sb.append(",bitrate=").append(profile.videoBitRate);
                sb.append(",frameRate=").append(profile.videoFrameRate);
                sb.append(",size=").append(profile.videoFrameWidth).append("x").append(profile.videoFrameHeight);
            }
            sb.append("},audio={");
            {
                sb.append("codec=").append(profile.audioCodec);
                sb.append(",bitrate=").append(profile.audioBitRate);
                sb.append(",sampleRate=").append(profile.audioSampleRate);
                sb.append(",channels=").append(profile.audioChannels);
            }
            sb.append("}");
        }
        sb.append("}");
        return sb.toString();
    }
}
