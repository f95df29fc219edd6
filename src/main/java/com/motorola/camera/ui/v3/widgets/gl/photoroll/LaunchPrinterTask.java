/*
 * Builds, off the UI thread, the request that sends a captured photo to a printing app, then
 * starts it through the renderer and dispatches LAUNCH_PRINTER_COMPLETE. It first tries a send
 * intent carrying the photo's content URI and file path, restricted to an activity whose package
 * starts with PACKAGE_POLAROID_APP. If that yields nothing, it falls back to an explicit intent
 * for the POLAROID_APP_MAIN component. canHandlePrintOpt lets callers check beforehand whether
 * that component is installed.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.content.ComponentName;
import android.content.Context;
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
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.List;

public class LaunchPrinterTask extends AsyncTask<Void, Void, Util.ActivityLaunchRequestInfo> {
    private static final String TAG = LaunchPrinterTask.class.getSimpleName();
    private final static String IMAGE = "image/*";
    private final static String PACKAGE_POLAROID_APP = "com.polaroid.printermod";
    private final static String POLAROID_APP_MAIN =
            PACKAGE_POLAROID_APP + ".activities.EffectImageActivity";
    private final static String POLAROID_EXTRA_PATH = "edit_image";
    private final static String POLAROID_EXTRA_RECT = "edit_rect";
    private final CameraData mData;
    private final iRenderer mRenderer;

    public LaunchPrinterTask(CameraData data, iRenderer renderer) {
        mData = data;
        mRenderer = renderer;
    }

    /**
     * getActivityInfo throws NameNotFoundException when the component is absent, so catching that
     * exception is how "not installed" is detected. Flags 0 asks for no extra metadata.
     */
    public static boolean canHandlePrintOpt(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(PACKAGE_POLAROID_APP, POLAROID_APP_MAIN);
        try {
            pm.getActivityInfo(cn, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The fallback request is always built, so this never returns null, even when no activity
     * answered the send intent.
     */
    private static Util.ActivityLaunchRequestInfo getPrinterIntent(CameraData cdata) {
        Util.ActivityLaunchRequestInfo ret = getCameraPrintRequest(cdata);
        if (ret == null) {
            ret = getDefaultPrintLaunchRequest(cdata);
        }
        if (Util.DEBUG) Log.d(TAG, "getPrintIntent result:" + (ret == null ? null : ret.intent));
        return ret;
    }

    private static Uri getIntentUri(CameraData cdata) {
        // data type 0 is a photo
        boolean isImage = cdata.getDataType() == 0;
        // Only photos (data type 0) get a URI. Any other type yields null, which is then passed as
        // the intent's data.
        return isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(cdata.getId())).build() : null;
    }

    private static List<ResolveInfo> getActivitiesForIntent(Intent intent) {
        CameraApp ca = CameraApp.getInstance();
        PackageManager pm = ca.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    @Override
    protected Util.ActivityLaunchRequestInfo doInBackground(Void... params) {
        if (Util.DEBUG) {
            Log.d(TAG, "Launch printer: " + (mData != null ? mData.getUri() : "null"));
        }
        return getPrinterIntent(mData);
    }

    @Override
    protected void onPostExecute(Util.ActivityLaunchRequestInfo reqInfo) {
        // Runs on the UI thread. The completion event is sent right after the launch call,
        // whichever request was built.
        mRenderer.startActivity(reqInfo);
        mRenderer.dispatchEvent(new Event(Event.ACTION.LAUNCH_PRINTER_COMPLETE));
    }

    private static Util.ActivityLaunchRequestInfo getCameraPrintRequest(CameraData cdata) {
        CameraApp.getInstance().getSettings();
        if (cdata == null) return null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A positive id gets both the content URI and the file path, stored under the
        // POLAROID_EXTRA_PATH key. Any other id sends only the MIME type.
        if (cdata.getId() > 0) {
            intent.setDataAndType(getIntentUri(cdata), IMAGE);
            intent.putExtra(POLAROID_EXTRA_PATH, cdata.getFileName());
        } else {
            intent.setType(IMAGE);
        }
        Util.ActivityLaunchRequestInfo launchRequest = null;
        final List<ResolveInfo> acts = getActivitiesForIntent(intent);
        if (acts.size() > 0) {
            //NOTE: could have more than one type to choose from
            for (ResolveInfo ri : acts) {
                if (ri.activityInfo != null && ri.activityInfo.packageName != null
                        && ri.activityInfo.packageName.startsWith(PACKAGE_POLAROID_APP)) {
                    intent.setPackage(ri.activityInfo.packageName);
                    launchRequest = new Util.ActivityLaunchRequestInfo(intent, null,
                            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PRINTER,
                            cdata == null ? 0 : cdata.getOrientation());
                }
            }
        }
        return launchRequest;
    }

    /**
     * This intent holds only the component, with no URI, type or extras. The orientation goes into
     * the launch request, and is 0 when there is no data.
     */
    private static Util.ActivityLaunchRequestInfo getDefaultPrintLaunchRequest(CameraData cdata) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_POLAROID_APP, POLAROID_APP_MAIN));
        return new Util.ActivityLaunchRequestInfo(intent, null,
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PRINTER,
                cdata == null ? 0 : cdata.getOrientation());
    }
}
