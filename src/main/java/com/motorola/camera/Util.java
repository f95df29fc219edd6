/*
 * Holds build-type flags read once at class load, the FileProvider authority and unrelated static
 * helpers. The helpers cover intent logging, Uri conversion through the FileProvider, orientation
 * math, keyguard and file checks, JPEG decoding with downsampling, and a view fade-out. Two small
 * nested types carry an activity launch request and the result the camera returns. Several helpers
 * call CameraApp.getInstance(), so the application must exist before they are used.
 */
package com.motorola.camera;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * App-wide flags and small static helpers.
 */
public final class Util {
    private static final String TAG = Util.class.getSimpleName();

    /** Debug logging. Must stay false in builds: it turns on StrictMode death and debug throws. */
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;
    /**
     * Build.TYPE is fixed for the device, so these flags are computed once when the class loads.
     */
    public static final boolean USER_BUILD = "user".equals(Build.TYPE);
    /** Builds for testing (userdebug, eng); they enable the developer menu. */
    public static final boolean TEST_BUILD = "userdebug".equals(Build.TYPE)
            || "eng".equals(Build.TYPE);
    /** KPI records are kept; they reach the reports only when the developer menu enables them. */
    public static final boolean KPI = true;

    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.motorola.camera.fileprovider";

    /**
     * Fade length in milliseconds, the unit AlphaAnimation.setDuration takes.
     */
    private static final int FADE_OUT_DURATION = 300;

    private Util() {
    }

    /**
     * A request to start an activity from the camera. The request code's ordinal is the code
     * passed to startActivityForResult.
     */
    public static class ActivityLaunchRequestInfo {
        public enum LAUNCH_REQUEST_CODE {
            NONE, GALLERY, PRINTER, MOTOCAST, LIVE_STREAM, VIDEO_PLAYER, SETTINGS_LOCATION,
            /**
             * The ordinals are the request codes, so reordering or inserting values changes which
             * code a returning result maps to; new values go at the end.
             */
            MOTO_ACTIONS_QD_TUTORIAL, LENS;

            public static LAUNCH_REQUEST_CODE fromInt(int ordinal) {
                LAUNCH_REQUEST_CODE[] values = values();
                // Codes out of range fall back to NONE: fromInt(4) gives LIVE_STREAM, while
                // fromInt(-1) or fromInt(9) gives NONE.
                return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : NONE;
            }
        }

        public final Intent intent;
        public final String className;
        public final LAUNCH_REQUEST_CODE requestCode;
        /**
         * Only orientation can change after construction; the intent, class name and request code
         * are final.
         */
        public int orientation;

        public ActivityLaunchRequestInfo(Intent intent, String className,
                LAUNCH_REQUEST_CODE requestCode, int orientation) {
            this.intent = intent;
            this.className = className;
            this.requestCode = requestCode;
            this.orientation = orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }

    /**
     * The result the camera activity returns to its caller when it finishes.
     */
    public static class ReturnResult {
        /**
         * Until setResult is called the result is RESULT_CANCELED, and the data intent stays null.
         */
        private int mResult = Activity.RESULT_CANCELED;
        private Intent mResultIntent;

        public void setResult(int result) {
            mResult = result;
        }

        public int getResult() {
            return mResult;
        }

        public void setResultData(Intent data) {
            mResultIntent = data;
        }

        public Intent getResultIntent() {
            return mResultIntent;
        }
    }

    /**
     * Null is ignored and an IOException from close is swallowed, so this can sit in a finally
     * block without hiding the exception that got there first.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            if (DEBUG) Log.d(TAG, "close failed", e);
        }
    }

    /**
     * Logs the action, categories, data, type, flags and extras of an intent.
     */
    public static void dump(String tag, Intent intent) {
        // Logs at debug level whatever the DEBUG flag says, so callers check the flag themselves,
        // as the receivers do.
        if (intent == null) {
            Log.d(tag, "intent: null");
            return;
        }
        Log.d(tag, "action: " + intent.getAction());
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                Log.d(tag, "category: " + category);
            }
        }
        Log.d(tag, "data: " + intent.getData() + " type: " + intent.getType()
                + " flags: 0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.d(tag, "extra: " + key + " = " + extras.get(key));
            }
        }
    }

    /**
     * Rotation of the sensor image relative to the device held at deviceOrientation degrees. The
     * front camera is mirrored, so the device rotation counts the other way.
     */
    public static int correctOrientationRelativeToSensor(int deviceOrientation, int cameraId,
            int sensorOrientation) {
        // Example: a front camera with sensor 270 and device at 90 gives (270 - 90 + 360) % 360 =
        // 180; the +360 keeps the result non-negative when deviceOrientation exceeds the sensor
        // angle.
        if (cameraId == CameraApp.getInstance().getFrontCameraId()) {
            return (sensorOrientation - deviceOrientation + 360) % 360;
        }
        // Example: a back camera with sensor 90 and device at 270 gives 360 % 360 = 0.
        return (sensorOrientation + deviceOrientation) % 360;
    }

    public static boolean isSecureKeyGuardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the keyguard is showing and is protected by a secure credential; a lock
        // without one gives false.
        return km != null && km.isKeyguardLocked() && km.isKeyguardSecure();
    }

    /**
     * Content Uri of a file through the app's FileProvider; the intent gets read access to it.
     */
    public static Uri getUriForFile(Intent intent, File file) {
        // The file must lie under a path the provider is configured for, or FileProvider throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(CameraApp.getInstance(), FILE_PROVIDER_AUTHORITY,
                file);
        // The caller's intent is changed in place, so whoever receives it can read the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * A file Uri becomes a content Uri of the FileProvider; other Uris are returned as they are.
     */
    public static Uri getUri(Intent intent, Uri uri) {
        // A null Uri or any scheme other than file is returned untouched, and the intent's flags
        // are left alone.
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return getUriForFile(intent, new File(uri.getPath()));
        }
        return uri;
    }

    /**
     * Decodes a JPEG, subsampled by powers of two until it has at most maxNumOfPixels pixels.
     * Returns null when the data is missing or cannot be decoded.
     */
    public static Bitmap createBitmap(ByteBuffer jpeg, int maxNumOfPixels) {
        // Only array-backed buffers can be decoded; a direct buffer returns null.
        if (jpeg == null || !jpeg.hasArray()) {
            return null;
        }
        byte[] data = jpeg.array();
        int offset = jpeg.arrayOffset();
        int length = jpeg.limit();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass with inJustDecodeBounds reads only the dimensions without allocating
        // pixels; a non-positive size means the data cannot be decoded.
        BitmapFactory.decodeByteArray(data, offset, length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // A limit of zero or less keeps a sample size of 1, so the image decodes at full size.
        if (maxNumOfPixels > 0) {
            // Example: a 4000x3000 JPEG with maxNumOfPixels 3000000 has 12000000 pixels at size 1,
            // then 2000x1500 = 3000000 at size 2, which is not above the limit, so it decodes at
            // half size. The long cast keeps the product from overflowing int.
            while (((long) options.outWidth / sampleSize) * (options.outHeight / sampleSize)
                    > maxNumOfPixels) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeByteArray(data, offset, length, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "createBitmap out of memory", e);
            return null;
        }
    }

    /**
     * Whether the Uri names an existing file (file Uri or path) or an openable content Uri.
     */
    public static boolean isFileExists(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path, the same as a file Uri.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        InputStream in = null;
        // For content Uris, opening a stream is the existence test; the stream is closed at once
        // in the finally block.
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in != null;
        } catch (IOException | SecurityException e) {
            // A missing item (FileNotFoundException is an IOException) and a refused permission
            // both count as not existing.
            return false;
        } finally {
            closeSilently(in);
        }
    }

    /**
     * Fades the view out, then hides it.
     */
    public static void fadeOut(final View view) {
        if (view == null) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(FADE_OUT_DURATION);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only when the animation ends, so the view stays visible and keeps
                // its space during the 300 ms fade.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fade);
    }
}
