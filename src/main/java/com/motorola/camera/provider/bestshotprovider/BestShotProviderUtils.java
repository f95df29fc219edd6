package com.motorola.camera.provider.bestshotprovider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for the BestShotProvider.
 * This class includes some common utility methods that can be called from within
 * the provider and elsewhere.
 */
public class BestShotProviderUtils
{

    /**
     * The best-shot variant.
     */
    public static final int BEST_SHOT_INDEX = 0;

    /**
     * The original variant.
     */
    public static final int ORIGINAL_SHOT_INDEX = 1;

    /**
     * The burst-suffix for Best-Shot.
     */
    private static final String BEST_SHOT_BURST_ID = String.format("%03d", Integer.valueOf(BEST_SHOT_INDEX));

    /**
     * The burst-suffix for original shot.
     */
    private static final String ORIGINAL_SHOT_BURST_ID = String.format("%03d", Integer.valueOf(ORIGINAL_SHOT_INDEX));

    /**
     * A common delimiter.
     */
    private static final String PATH_DELIMITER = "/";

    /**
     * The Best-Shot identifier.
     */
    private static final String BEST_SHOT_IDENTIFIER = "_TOP";

    /**
     * The burst cover identifier.
     */
    private static final String BURST_COVER_IDENTIFIER = "_COVER";

    /**
     * The burst identifier.
     */
    private static final String BURST = "_BURST";

    /**
     * The jpeg extension.
     */
    public static final String JPG_EXTN = ".jpg";

    /**
     * The DNG format extension.
     */
    public static final String DNG_EXTN = ".dng";
    /**
     * The base for image type.
     */
    public static final String MATCH_PATH_ICON_BASE = "icon/#";
    /**
     * The dialog icon path ID
     */
    private static final String DIALOG = "dialog";
    /**
     * The badge icon path ID
     */
    private static final String BADGE = "badge";
    /**
     * The interact icon path ID
     */
    private static final String INTERACT = "interact";
    /**
     * Pattern to detect the alternate shot
     * The file path will be stored in group(1), the file name will be stored in group(2)
     */
    private static final Pattern sAltShotPattern = Pattern.compile("(.+)(IMG_[0-9]+_[0-9]+)" + BURST + "\\d+(\\" + JPG_EXTN + "|\\" + DNG_EXTN + ")");
    /**
     * Pattern to detect the best shot
     * The file path will be stored in group(1), the file name will be stored in group(2)
     */
    private static final Pattern sBestShotPattern = Pattern.compile("(.+)(IMG_[0-9]+_[0-9]+)" + BURST + "\\d+" + BURST_COVER_IDENTIFIER + BEST_SHOT_IDENTIFIER + "(\\" + JPG_EXTN + "|\\" + DNG_EXTN + ")");

    /**
     * Utility method that will use the provided Uri and decode the last segment
     * expecting that it contains a valid MediaStoreId for the requested Image.
     *
     * @param uri the {@link Uri} to use.
     * @return A long value.
     */
    public static long getMediaStoreIdFromQueryTypeUri(final Uri uri)
    {
        // Throws NumberFormatException when the decoded last segment is not a decimal long.
        return Long.parseLong(Uri.decode(uri.getLastPathSegment()));
    }



    /**
     * Utility method that will use the provided Uri and decode the last segment
     * expecting that it contains a special type id.
     *
     * @param uri the {@link Uri} to use.
     * @return A String value.
     */
    public static String getSpecialTypeIdFromQueryDataUri(final Uri uri)
    {
        return Uri.decode(uri.getLastPathSegment());
    }

    /**
     * Check that a path has a best shot.
     *
     * @param path the absolute path
     * @return <code>true</code> when a best shot image exists on disk,
     * otherwise <code>false</code>
     */
    public static boolean hasBestShot(String path) {
            // Example: ".../IMG_1_2_BURST005.jpg" gives prefix ".../", name "IMG_1_2" and ext
            // ".jpg". The path checked is ".../IMG_1_2_BURST000_COVER_TOP.jpg", because
            // BEST_SHOT_BURST_ID is "%03d" of 0, which is "000". The pattern needs the extension
            // right after the burst digits, so a best-shot path itself never matches and gives
            // false.
            Matcher m = sAltShotPattern.matcher(path);
            if (m.find()) {
                String prefix = m.group(1);
                String name = m.group(2);
                String ext = m.group(3);
                // The extension is kept from the input, so a .dng alternate is checked against a
                // .dng best shot.
                String bestShotPath = prefix
                        + name
                        + BURST
                        + BEST_SHOT_BURST_ID
                        + BURST_COVER_IDENTIFIER + BEST_SHOT_IDENTIFIER
                        + ext;
                File bestShotFile = new File(bestShotPath);
                if (bestShotFile.exists()) {
                    return true;
                }
            }
            return false;
    }

    /**
     * Check that a path has an alternate shot.
     *
     * @param path the absolute path
     * @return <code>true</code> when an alternate image exists on disk,
     * otherwise <code>false</code>
     */
    public static boolean hasAlternateShot(String path) {
            // Only a name carrying both _COVER and _TOP after the burst digits matches. Group 1
            // needs at least one character before "IMG_", so a bare file name never matches.
            Matcher m = sBestShotPattern.matcher(path);
            if (m.find()) {
                String prefix = m.group(1);
                String name = m.group(2);
                String ext = m.group(3);
                // The original is the burst entry with suffix "001" (ORIGINAL_SHOT_INDEX formatted
                // with "%03d") and the same extension as the best shot.
                String origShotPath = prefix
                        + PATH_DELIMITER
                        + name
                        + BURST
                        + ORIGINAL_SHOT_BURST_ID
                        + ext;
                File origShotFile = new File(origShotPath);
                if (origShotFile.exists()) {
                    return true;
                }
            }
            return false;
    }

    /**
     * Check that jpg version of and image has a corresponding raw version saved
     * on disk
     *
     * @param path the absolute path
     * @return <code>true</code> when a raw version exists on disk,
     * otherwise <code>false</code>
     */
    public static boolean hasRawShot(String path) {
            // String.replace swaps every occurrence of ".jpg", not just the suffix. A path without
            // ".jpg" is tested unchanged, so the check is on the file itself.
            String rawPath = path.replace(JPG_EXTN, DNG_EXTN);
            File rawFile = new File(rawPath);
            if (rawFile.exists()) {
                return true;
            }
            return false;
    }

    /**
     * Check that the parameter evaluates to true.
     *
     * @param expression the expression being evaluated.
     * @throws {@link IllegalArgumentException} if the expression is found to
     * evaluate to <code>false</code>
     */
    public static void checkArgument(boolean expression) {
        // Throws with no message, so callers get no detail about which argument failed.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Return true if this is a .jpg and is a 360 image
     * @param path
     * @return
     */
    public static boolean isImage360(String path) {
        // lastIndexOf returns -1 when there is no "/", so the +1 makes the whole path the file
        // name.
        String filename = path.substring(path.lastIndexOf("/")+1);
        return isImageExtension(path) && filename.startsWith("360_");
    }

    /**
     * Return true if this is a .mp4 and is a 360 video
     * @param path
     * @return
     */
    public static boolean isVideo360(String path) {
        String filename = path.substring(path.lastIndexOf("/")+1);
        return isVideoExtension(path) && filename.startsWith("360_") ;
    }

    /**
     * Returns true if path ends in .jpg
     * @param data
     * @return
     */
    public static boolean isImageExtension(String data){
        // The comparison is case-sensitive, so ".JPG" does not count as an image.
        return data != null && data.endsWith(".jpg");
    }
    /**
     * Returns true if path ends in .mp4
     * @param data
     * @return
     */
    public static boolean isVideoExtension(String data){
        return data != null && data.endsWith(".mp4");
    }

    /**
     * True when at least one activity resolves for the explicit class name in the other package,
     * i.e. that component is installed and resolvable.
     */
    private static boolean has360Activity(Context context, String activity) {
        Intent intent = new Intent().setClassName("com.motorola.cameramod",activity);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                intent,0);
        return activities.size() > 0 ;
    }


    public static boolean has360ImageEditor(Context context) {
        return has360Activity(context, "com.motorola.cameramod.edit360.image.Image360EditorActivity");
    }

    public static boolean has360VideoEditor(Context context) {
        return has360Activity(context, "com.motorola.cameramod.edit360.video.Video360EditorActivity");
    }

    public static boolean has360ImageInteract(Context context) {
        return has360Activity(context, "com.motorola.cameramod.edit360.image.Image360InteractActivity");
    }

    public static boolean has360VideoInteract(Context context) {
        return has360Activity(context, "com.motorola.cameramod.edit360.video.Video360InteractActivity");
    }

    public static String getBadgeIconPathMatchExpression(){
        // Yields "icon/#/badge". In a UriMatcher path, "#" matches one segment made of digits.
        return MATCH_PATH_ICON_BASE + "/" + BADGE;
    }

    public static String getDialogIconPathMatchExpression(){
        return MATCH_PATH_ICON_BASE + "/" + DIALOG;
    }

    public static String getInteractIconPathMatchExpression(){
        return MATCH_PATH_ICON_BASE + "/" + INTERACT;
    }
}
