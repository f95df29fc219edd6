package com.motorola.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.motorola.camera.settings.FirstTimeUseTutorialSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the different permissions that modular camera needs to operate:
 * CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, ACCESS_FINE_LOCATION
 *
 * CAMERA and WRITE_EXTERNAL_STORAGE are critical permissions, the rest are
 * optional.
 */
public class PermissionsManager {

    /**
     * Created lazily by the first getInstance call, with no locking.
     */
    private static PermissionsManager mInstance;

    /**
     * Permission bundle key, used to send the permission request code
     * through intent bundles
     */
    public static final String PERM_REQUEST_CODE = "perm_request_code";

    /** Permission request codes used in requestPermission() */
    public static final int PERM_REQ_NOT_PENDING = 0;
    /**
     * These codes go through requestPermissions and come back with the result. doNotShowAgain
     * relies on codes 2 to 5 mapping to location and audio, back and front.
     */
    public static final int PERM_REQ_START_UP = 1;
    public static final int PERM_REQ_LOCATION_ONLY_BACK = 2;
    public static final int PERM_REQ_LOCATION_ONLY_FRONT = 3;
    public static final int PERM_REQ_AUDIO_ONLY_BACK = 4;
    public static final int PERM_REQ_AUDIO_ONLY_FRONT = 5;

    /**
     * Stores the current Permissions status
     */
    private Map<String, Boolean> mPermissionsMap;

    /** Manifest permissions that modular needs to run properly */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /** True when critical permissions in PERMISSION[] are missing */
    private boolean mMissingCriticalPermissions;

    /** True when optional permissions in PERMISSION[] are missing */
    private boolean mMissingOptionalPermissions;

    /** Critical permission results from requestPermission() */
    private boolean mCriticalPermissionsDenied;

    /** Optional permission results from requestPermission() */
    private boolean mOptionalPermissionsDenied;

    /** Last requested permission **/
    private int mLastRequestedPermission;

    /**
     * When servicing a dialog that is asking for a runtime permissions, this
     * flag stays on.
     */
    private boolean mWaitingUserAction;

    /**
     * Constructor. Creates a mPermissionsMap and stores all the permissions on
     * it
     */
    private PermissionsManager() {
        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
        mLastRequestedPermission = PERM_REQ_NOT_PENDING;
        mWaitingUserAction = false;

        // Every permission starts as granted. Until updatePermissions runs, getPermission returns
        // true and a start-up request asks for nothing.
        mPermissionsMap = new HashMap<String, Boolean>(PERMISSIONS.length);
        for (String perm : PERMISSIONS) {
            mPermissionsMap.put(perm, true);
        }
    }

    /**
     * Return an instance of PermissionsManager
     *
     * @return instance of PermissionsManager
     */
    public static PermissionsManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsManager();
        }
        return mInstance;
    }

    /**
     * Updates the current permissions status, map and variables. Can be used to
     * check when optional permissions become available as well as to detect
     * that a critical permission is missing. It is better to
     * call this function after processing the result of requestPermission()
     */
    public void updatePermissions(Activity activity) {
        // The flags are reset each pass, so they describe only this scan.
        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;

        for (String p : PERMISSIONS) {
            boolean granted = activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;

            mPermissionsMap.put(p, granted);

            if (!granted) {
                if (isCriticalPermission(p)) {
                    mMissingCriticalPermissions = true;
                } else {
                    mMissingOptionalPermissions = true;
                }

                // Runs on every update in which location is not granted. The location setting is
                // switched off even if the user never changed it.
                if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Turn off location settings, to prevent from it turning on
                    // if the user revokes location permission, but forgets to
                    // disable location settings..
                    CameraApp.getInstance().getSettings().getLocationSetting().setValue(false);
                }
            }
        }
    }

    /**
     * @return the mWaitingUserAction flag
     */
    public boolean isWaitingUserAction() {
        return mWaitingUserAction;
    }

    /**
     * @return true if any of the critical PERMISSIONS is missing. Must have them.
     */
    public boolean isMissingCriticalPermissions() {
        return mMissingCriticalPermissions;
    }

    /**
     * @return true if any of the optional PERMISSIONS is missing. Still can run the app
     *         without them
     */
    public boolean isMissingOptionalPermissions() {
        return mMissingOptionalPermissions;
    }

    /**
     * @param permission
     *            The specific permission to check
     * @return true for already granted, false for not
     */
    public boolean getPermission(String permission) {
        // Only names listed in PERMISSIONS may be passed. Any other name maps to null and throws
        // NullPointerException on unboxing.
        return mPermissionsMap.get(permission);
    }

    /**
     * Returns true if requestPermission() indicated that the user denied a
     * critical permission
     */
    public boolean criticalPermissionsDenied() {
        return mCriticalPermissionsDenied;
    }

    /**
     * Reports details on the last permission request, updates relevant fields.
     *
     * @param permReqOption
     *            Type of permission request that completed
     */
    public void permissionRequestResult(int permReqOption) {
        CameraApp app = CameraApp.getInstance();
        mWaitingUserAction = false;

        mLastRequestedPermission = permReqOption;

        switch (permReqOption) {
            case PERM_REQ_START_UP:
                // Copies the flags last computed by updatePermissions. These reflect the user's
                // answer only if updatePermissions ran after the dialog closed.
                mCriticalPermissionsDenied = mMissingCriticalPermissions;
                mOptionalPermissionsDenied = mMissingOptionalPermissions;
                // Do not write to settings.
                break;
            // Sets the location setting to the current grant state: on if granted, off if denied.
            // The map must already be updated.
            case PERM_REQ_LOCATION_ONLY_BACK:
                // If location permission was denied, make sure that the
                // location is turned off.
                app.getSettings().getLocationSetting()
                        .setValue(mPermissionsMap.get(Manifest.permission.ACCESS_FINE_LOCATION));
                break;
            case PERM_REQ_LOCATION_ONLY_FRONT:
                // The request came from the front camera, select it again.
                app.getSettings().getCameraIdSetting().setValue(app.getFrontCameraId());
                // If location permission was denied, make sure that the
                // location is turned off.
                app.getSettings().getLocationSetting()
                        .setValue(mPermissionsMap.get(Manifest.permission.ACCESS_FINE_LOCATION));
                break;
            case PERM_REQ_AUDIO_ONLY_BACK:
                break;
            case PERM_REQ_AUDIO_ONLY_FRONT:
                // The request came from the front camera, select it again.
                app.getSettings().getCameraIdSetting().setValue(app.getFrontCameraId());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the most recent Permission Request (redundant with
     * PERM_REQUEST_CODE)
     */
    public int getLastReqCode() {
        return mLastRequestedPermission;
    }

    /**
     * Clear last permission request
     */
    public void clearLastReqCode() {
        mLastRequestedPermission = PERM_REQ_NOT_PENDING;
    }

    /**
     * Requests the specified types of permissions, listed in the manifest.
     * onRequestPermissionsResult() will be called after the activity handles
     * the Permission request, and it will provide indication on whether the
     * user granted or not, the permission requested.
     *
     * @param permReqOption
     *            permissions of the manifest to request to user, using
     *            different options as defined in this class
     * @param activity
     *            activity calling the dynamic permission request
     */
    public void requestPermission(Activity activity, int permReqOption) {
        // The denied flags are cleared before each request. Only a start-up result sets them
        // again.
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;

        // PERM_REQ_NOT_PENDING and unknown codes show no dialog and leave mWaitingUserAction
        // unchanged.
        switch (permReqOption) {
            case PERM_REQ_START_UP:
                // Request all the critical, run-time permissions that are not
                // currently granted. Optional permissions (e.g. location),
                // are requested separately.
                ArrayList<String> missingPermissions = new ArrayList<String>();

                for (String permission : PERMISSIONS) {
                    // Only critical permissions that are not granted are asked for here. Location
                    // and audio use their own codes.
                    if (isCriticalPermission(permission) && !mPermissionsMap.get(permission)) {
                        missingPermissions.add(permission);
                    }
                }

                // When nothing is missing, no dialog opens and mWaitingUserAction stays false, so
                // no result should be expected.
                if (missingPermissions.size() > 0) {
                    String[] perms = missingPermissions.toArray(new String[missingPermissions
                            .size()]);
                    mWaitingUserAction = true;
                    activity.requestPermissions(perms, permReqOption);
                }
                break;
            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT:
                // This is an optional permission, so request only this permission.
                mWaitingUserAction = true;
                activity.requestPermissions(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION
                            },
                        permReqOption);
                // The first-request flag is cleared as soon as the dialog is launched.
                // doNotShowAgain reads it to decide whether the check box shows.
                CameraApp.getInstance().getSettings().getLocationPermissionFirstRequestSetting().setValue(false);
                break;
            case PERM_REQ_AUDIO_ONLY_BACK:
            case PERM_REQ_AUDIO_ONLY_FRONT:
                mWaitingUserAction = true;
                activity.requestPermissions(new String[] {
                                Manifest.permission.RECORD_AUDIO
                            },
                        permReqOption);
                CameraApp.getInstance().getSettings().getAudioPermissionFirstRequestSetting()
                        .setValue(false);
                break;
        }
    }

    /**
     * Determine whether the FirstTimeUseTutorialSetting has been set, and
     * whether the user has granted optional permissions (e.g. location).
     *
     * @return true if the optional permissions have not yet been requested and
     *         need to be requested.
     */
    public boolean shouldRequestOptionalPermissions() {
        // Should be setup first before requesting location or audio permission
        FirstTimeUseTutorialSetting setting = CameraApp.getInstance().getSettings()
                .getFirstTimeUseTutorialSetting();
        // Reloads the persisted value first, so a change saved elsewhere is seen.
        setting.getPersistBehavior().performRead(setting);

        // True only when the tutorial setting is true, no optional permission was denied at the
        // last start-up result, and at least one optional permission is still missing.
        return setting.getValue() && !mOptionalPermissionsDenied && mMissingOptionalPermissions;
    }

    /**
     * Determines whether the key permission is a "critical" permission -or
     * not-.
     *
     * @param key
     *            Manifest permission
     * @return true if the permission is critical
     */
    public static boolean isCriticalPermission(String key) {
        return (key.equals(Manifest.permission.CAMERA) ||
                key.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Convenience function to return whether a settings fields "first time"
     * field is true or false. Used to determine when a permission request
     * dialog should show "Do not show again" check box. This function assumes
     * the following relationship between keys and settings: key=2, location;
     * key=3, location_front; key=4, audio; key=5, audio_front
     *
     * @param key
     *            Permission request code
     * @param callingActivity
     *            Activity queried for the shouldShowRequestPermissionRationale() flag
     * @return boolean true if the permission should show the "do not show
     *         again" check, or false if the permission should not show the
     *         "do not show again" check box.
     */
    public boolean doNotShowAgain(int key, Activity callingActivity) {
        boolean showDoNotAskCheck = true;

        switch (key) {
            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT:
                // The check box shows only after the first request, and only when the system asks
                // for no rationale. On the first request the flag is true, so this gives false.
                // Later, a true rationale also gives false.
                showDoNotAskCheck = !(CameraApp
                        .getInstance()
                        .getSettings()
                        .getLocationPermissionFirstRequestSetting()
                        .getValue() ||
                        callingActivity
                                .shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));

                break;
            case PERM_REQ_AUDIO_ONLY_BACK:
            case PERM_REQ_AUDIO_ONLY_FRONT:
                showDoNotAskCheck = !(CameraApp
                        .getInstance()
                        .getSettings()
                        .getAudioPermissionFirstRequestSetting()
                        .getValue() ||
                        callingActivity
                                .shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
                break;
            default:
                // Start-up and any other code never show the check box.
                showDoNotAskCheck = false;
                break;
        }

        return showDoNotAskCheck;
    }
}
