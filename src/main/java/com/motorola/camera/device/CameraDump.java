/*
 * Finds which app currently holds the camera. It runs the dumpsys media.camera shell command,
 * takes a pid from the last Client line of its output, and maps that pid to a running process name
 * through ActivityManager. evaluateProcessInfo drives the whole chain and only runs when the
 * caller holds the camera dump permission. It looks up the package's version and display label,
 * reports the package with its first dot-separated segment removed to analytics, and stores the
 * label for getAppName. Until one evaluation finds a holder, getAppName returns NOT_FOUND.
 */
package com.motorola.camera.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class with dumpsys media.camera that is restricted and used to find out what
 * process is holding the camera lock.
 */
public class CameraDump {
    private final static String TAG = "CameraDump";

    private static final String CMD_DUMPSYS_MEDIA_CAMERA =
            "dumpsys media.camera";
    /**
     * Matches a line that starts with Client and ends in whitespace followed by digits; group 1
     * holds the digits, so "Client foo 4321" yields 4321.
     */
    private static final String REGEX_CLIENT_PID = "^Client.*\\s(\\d+)$";
    /**
     * Group 1 is everything after the first word and dot, so "com.android.systemui" becomes
     * "android.systemui"; a name with no dot does not match and is kept whole.
     */
    private static final String REGEX_EXCLUDE_TLD = "^\\w+\\.(.*)$";
    private static final int INVALID_PID = -1;
    /**
     * Milliseconds passed to Thread.join: the longest the caller waits for dumpsys to exit before
     * reading whatever output is already buffered.
     */
    private static final int TIMEOUT = 800;
    /**
     * Result for a missing pid mapping, version or label in every lookup here; getAppName callers
     * compare against it.
     */
    public static final String NOT_FOUND = "NOT_FOUND";
    private static final String ANDROID_FLASHLIGHT_PACKAGE_NAME =
            "com.android.systemui";
    private static final String PERM_CAMERA_DUMP =
            "com.motorola.permission.CAMERA_DUMP";

    /**
     * Label of the last app found holding the camera; left unchanged when the permission is
     * missing or no holder is found.
     */
    private String mAppName = NOT_FOUND;

    public void evaluateProcessInfo() {
        // check permission
        if (CameraApp.getInstance().checkCallingOrSelfPermission(PERM_CAMERA_DUMP)
                == PackageManager.PERMISSION_GRANTED) {
            // get process holding camera lock
            int camLockPid = getCameraLockPid();
            String packageName = NOT_FOUND;
            if (camLockPid != INVALID_PID) {
                packageName = getPackageName(camLockPid);
            }
            if (Util.DEBUG) {
                Log.d(TAG, "process holding camera lock: " + packageName);
            }
            // Version and label are looked up with the full package name before it is shortened,
            // because PackageManager needs the complete name; only the analytics call gets the
            // stripped form.
            if (packageName != NOT_FOUND) {
                String packageVersion = getPackageVersion(packageName);
                mAppName = getApplicationName(packageName);
                packageName = stripTopLevelDomain(packageName);
                CameraApp.getInstance().getAnalytics().setCameraInUse(packageName, packageVersion);
            }
        }
    }

    public String getAppName() {
        return mAppName;
    }

    /**
     * Returns INVALID_PID when the command cannot start, prints no matching line, or the captured
     * digits do not fit in an int.
     */
    private int getCameraLockPid() {
        int pid = INVALID_PID;
        try {
            String patternString = REGEX_CLIENT_PID;
            Pattern pattern = Pattern.compile(patternString);
            String processName = CMD_DUMPSYS_MEDIA_CAMERA;

            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(processName);
            Worker worker = new Worker(process);
            try {
                worker.start();
                // join returns when the process ends or after TIMEOUT ms, whichever comes first;
                // reading goes ahead either way.
                worker.join(TIMEOUT);

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        process.getInputStream(),
                        StandardCharsets.UTF_8));

                String result = null;
                // ready() ends the loop once no buffered output is left instead of blocking, so a
                // slow command yields only what it printed so far; when several Client lines
                // match, the last one wins.
                while (br.ready()) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }

                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        result = matcher.group(1);
                    }
                }
                if (result != null) {
                    pid = Integer.valueOf(result);
                }
            } catch (NumberFormatException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "pid was not a valid integer", e);
                }
            } catch (InterruptedException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "dumpsys took too long to run", e);
                }
                // Reached if the calling thread is interrupted while joining; interrupting the
                // worker ends its waitFor so the thread does not outlive this call.
                worker.interrupt();
            } finally {
                // Destroying the process on every path stops a still-running dumpsys after the
                // timeout.
                process.destroy();
            }
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "couldn't run dumpsys command", e);
            }
        }
        return pid;
    }

    /**
     * Waits for the process in its own thread so the caller can bound the wait with join(TIMEOUT).
     */
    private class Worker extends Thread {
        private final Process mProcess;

        private Worker(Process process) {
            mProcess = process;
        }

        @Override
        public void run() {
            try {
                mProcess.waitFor();
            } catch (InterruptedException e) {
                // interrupted on timeout, nothing to do
            }
        }
    }

    private String getPackageName(int pid) {
        String retVal = NOT_FOUND;
        ActivityManager aManager = (ActivityManager) CameraApp.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = aManager
                .getRunningAppProcesses();
        // The first running process with this pid supplies its process name, which the caller then
        // treats as a package name.
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.pid == pid) {
                retVal = procInfo.processName;
                break;
            }
        }
        return retVal;
    }

    private String getPackageVersion(String packageName) {
        String retVal = NOT_FOUND;
        try {
            PackageManager packageManager = CameraApp.getInstance()
                    .getBaseContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                retVal = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "NameNotFoundException:", e);
            }
        }
        return retVal;
    }

    private String getApplicationName(String packageName) {
        String retVal = NOT_FOUND;
        // System UI gets its label from a flashlight string resource instead of its package label.
        if (ANDROID_FLASHLIGHT_PACKAGE_NAME.equals(packageName)) {
            retVal = CameraApp.getInstance().getResources()
                    .getString(R.string.android_flashlight_app);
        } else {
            PackageManager packageManager = CameraApp.getInstance().getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "NameNotFoundException for application name:", e);
                }
            }
            if (applicationInfo != null) {
                CharSequence applicationName = packageManager.getApplicationLabel(applicationInfo);
                if (applicationName != null) {
                    retVal = applicationName.toString();
                }
            }
        }
        return retVal;
    }

    private String stripTopLevelDomain(String packageName) {
        if (packageName == null) {
            return null;
        }
        String retVal = packageName;
        String patternString = REGEX_EXCLUDE_TLD;
        Pattern tldPattern = Pattern.compile(patternString);
        Matcher matcher = tldPattern.matcher(packageName);
        if (matcher.find()) {
            retVal = matcher.group(1);
        }
        return retVal;
    }
}
