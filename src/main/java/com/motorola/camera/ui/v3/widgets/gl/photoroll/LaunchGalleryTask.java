/*
 * Builds, off the UI thread, the request that opens a captured photo or video in a viewer, then
 * starts it through the renderer. The preferred request is a review intent aimed at an installed
 * activity whose package starts with PACKAGE_GOOGLE_PHOTOS. If no such activity resolves, it falls
 * back to a plain view intent for the item or, when there is no item, to the gallery category
 * selector. After the launch, the renderer gets a LAUNCH_GALLERY_COMPLETE event and the
 * first-launch flags are cleared.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Event;
import com.motorola.camera.Util;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.List;

public class LaunchGalleryTask extends AsyncTask<Void, Void, Util.ActivityLaunchRequestInfo> {
    private static final String TAG = LaunchGalleryTask.class.getSimpleName();
    private final static String ACTION_REVIEW = "com.android.camera.action.REVIEW";
    private final static String IMAGE = "image/*";
    private final static String VIDEO = "video/*";
    private final static String PACKAGE_GOOGLE_PHOTOS = "com.google.android.apps.photos";
    public final static String EXTRA_BRIGHTNESS = "brightness";
    private final CameraData mData;
    private final iRenderer mRenderer;

    public LaunchGalleryTask(CameraData data, iRenderer renderer) {
        mData = data;
        mRenderer = renderer;
    }

    /**
     * The review request is tried first and can come back null when no matching package is
     * installed. The default request is always a new object, so the value returned here is never
     * null.
     */
    private static Util.ActivityLaunchRequestInfo getGalleryIntent(CameraData cdata) {
        Util.ActivityLaunchRequestInfo ret = getCameraRollLaunchRequest(cdata);
        if (ret == null) {
            ret = getDefaultGalleryLaunchRequest(cdata);
        }
        if (Util.DEBUG) Log.d(TAG, "getGalleryIntent result:" + (ret == null ? null : ret.intent));
        return ret;
    }

    private static Uri getIntentUri(CameraData cdata) {
        // The content table is chosen from the data type. For example, type 0 with id 42 yields
        // the images external content URI with 42 appended; any other type uses the video table
        // instead.
        boolean isImage = getDataType(cdata).contains("image");
        return isImage
            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(cdata.getId())).build()
            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(cdata.getId())).build();
    }

    private static String getDataType(CameraData cdata) {
        // data type 0 is a photo
        boolean isImage = cdata.getDataType() == 0;
        return isImage ? IMAGE : VIDEO;
    }

    private static List<ResolveInfo> getActivitiesForIntent(Intent intent) {
        CameraApp ca = CameraApp.getInstance();
        PackageManager pm = ca.getPackageManager();
        // GET_RESOLVED_FILTER makes each result carry the filter that matched, but the caller only
        // reads the package name.
        return pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    @Override
    protected Util.ActivityLaunchRequestInfo doInBackground(Void... params) {
        if (Util.DEBUG) {
            Log.d(TAG, "Launch gallery: " + (mData != null ? mData.getUri() : "null"));
        }
        return getGalleryIntent(mData);
    }

    @Override
    protected void onPostExecute(Util.ActivityLaunchRequestInfo reqInfo) {
        // Runs on the UI thread after doInBackground, so the activity is launched from there. The
        // first time a gallery launch completes, both the first-launch and first-capture settings
        // are set to false; after that they are left alone.
        mRenderer.startActivity(reqInfo);
        mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_GALLERY_COMPLETE));
        AppSettings as = CameraApp.getInstance().getSettings();
        if (as.getFirstLaunchGallerySetting().getValue()) {
            as.getFirstLaunchGallerySetting().setValue(false);
            as.getFirstCaptureSetting().setValue(false);
        }
    }

    private static Util.ActivityLaunchRequestInfo getCameraRollLaunchRequest(CameraData cdata) {
        if (cdata == null) return null;
        Intent intent = new Intent(ACTION_REVIEW);
        String type = getDataType(cdata);
        // An id of zero or below has no media-store row to point at, so only the MIME type is set.
        if (cdata.getId() > 0) {
            intent.setDataAndType(getIntentUri(cdata), type);
        } else {
            intent.setType(type);
        }
        Util.ActivityLaunchRequestInfo launchRequest = null;
        final List<ResolveInfo> acts = getActivitiesForIntent(intent);
        if (acts.size() > 0) {
            //NOTE: we don't ask user to pick
            for (ResolveInfo ri : acts) {
                if (ri.activityInfo != null && ri.activityInfo.packageName != null
                        && ri.activityInfo.packageName.startsWith(PACKAGE_GOOGLE_PHOTOS)) {
                    intent.setPackage(ri.activityInfo.packageName);
                    launchRequest = new Util.ActivityLaunchRequestInfo(intent, null,
                            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY,
                            cdata == null ? 0 : cdata.getOrientation());
                }
            }
        }
        return launchRequest;
    }

    private static Util.ActivityLaunchRequestInfo getDefaultGalleryLaunchRequest(CameraData cdata) {
        Intent intent;
        if (cdata == null) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                            Intent.CATEGORY_APP_GALLERY);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, getIntentUri(cdata));
        }
        return new Util.ActivityLaunchRequestInfo(intent, null,
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY,
                cdata == null ? 0 : cdata.getOrientation());
    }
}
