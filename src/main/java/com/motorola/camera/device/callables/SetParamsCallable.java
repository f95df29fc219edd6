/*
 * Pushes the app settings into the open camera's Camera.Parameters. In the normal mode it then
 * reads them back to see what the hardware accepted and updates the settings. The shared
 * CameraData.mParameters is both the input written to the camera and, after read-back, the new
 * stored copy. The single-argument constructor also resolves camera info so the display
 * orientation can be recomputed and applied after parameters are set; the two-argument constructor
 * skips orientation. Errors while setting parameters are only logged, while a display orientation
 * failure is returned as a CameraHardwareException.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraDump;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.execption.CameraHardwareException;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.settings.AppSettings;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SetParamsCallable extends CameraCallable<Void> {

    private static final String TAG = SetParamsCallable.class.getSimpleName();

    private static final boolean DUMP_PARAMS = false;

    private static final boolean TIMING_REPORT = false;

    /**
     * Only the single-argument constructor leaves this true. The two-argument one always clears
     * it, even when writeOnly is false.
     */
    private boolean mSetOrientation = true;

    /**
     * When true, parameters are written without pulling check values, reading them back or
     * verifying them.
     */
    private final boolean mWriteOnly;

    private final Camera.CameraInfo mCameraInfo;

    public SetParamsCallable(CameraListener listener) {
        super(listener);

        mWriteOnly = false;

        CameraApp app = CameraApp.getInstance();
        // Camera info for the id currently chosen in settings, used only by the orientation step.
        mCameraInfo = app.getCameraInfo(app.getSettings().getCameraIdSetting().getValue().intValue());
    }

    public SetParamsCallable(CameraListener listener, boolean writeOnly) {
        super(listener);
        mWriteOnly = writeOnly;
        // Null here is never read, because mSetOrientation is false for this constructor.
        mCameraInfo = null;
        mSetOrientation = false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera currentCamera = getCameraData().mCamera;

        if (currentCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        // Parameter errors are logged and swallowed, so the orientation step still runs and the
        // call can still succeed.
        try {
            setupCameraParameters();
        } catch (RuntimeException re) {
            Log.w(TAG, "exception when settings parameters", re);
        } catch (IllegalAccessException iae) {
            Log.e(TAG, "Exception when settings parameters", iae);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "device: connect device async task:setup parameters complete");
        }

        if (mSetOrientation) {
            CameraHandlerThread.CameraData cameraData = getCameraData();
            // The computed orientation is stored in CameraData before it is applied, so it stays
            // stored even if setDisplayOrientation then throws.
            cameraData.mDisplayOrientation =
                    SetDisplayOrientationCallable.getDisplayOrientation(mCameraInfo);
            try {
                currentCamera.setDisplayOrientation(cameraData.mDisplayOrientation);
            } catch (RuntimeException re) {
                Log.e(TAG, "Failed to set display orientation");
                CameraDump dump = new CameraDump();
                dump.evaluateProcessInfo();
                String appname = dump.getAppName();
                return new CallableReturn<Void>(new CameraHardwareException(re, appname));
            }

            if (Util.DEBUG) {
                Log.d(TAG, "device: StartPreview async task:set preview display complete");
            }
        }

        return new CallableReturn<Void>((Void) null);
    }

    /**
     * This method sets the Camera parameters, then reads them back and
     * persists the new values to the Settings.
     *
     * @throws IllegalAccessException
     */
    private void setupCameraParameters() throws IllegalAccessException {
        int cameraId = getCameraData().mCameraId;

        // Pick back values that are needed later
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        // Stays empty in write-only mode, where no check is made.
        Map<AppSettings.SETTING, String> checkBackMap = Collections.emptyMap();
        if (!mWriteOnly) {
            // Values are pulled before writing so they can be compared with what the camera
            // reports afterwards.
            checkBackMap = appSettings.pullSettingsForCheck();
        }

        // Write the new values into the Settings parameters list
        appSettings.writeSettingsIntoParameters(getCameraData().mParameters, cameraId);
        // Write the parameters into the Camera hardware
        writeParameters();

        if (!mWriteOnly) {
            // Read back the parameters
            getCameraData().mParameters = readParameters();
            dumpParams(getCameraData().mParameters);

            // Pick up values that were said to be written to Camera API
            appSettings.readParametersIntoSettings(getCameraData().mParameters, cameraId);
            // Settings that checkSettings reports as failed are only logged as a warning, and
            // nothing is retried.
            Set failedSettings = appSettings.checkSettings(checkBackMap);

            if (failedSettings.size() > 0) {
                Log.w(TAG, "Failed to write settings: " + failedSettings);
            }
        }
    }

    /**
     * Write the Parameters that are in the CameraData into the Camera hardware
     *
     * @throws IllegalAccessException
     */
    private void writeParameters() throws IllegalAccessException {
        Camera currentCamera = getCameraData().mCamera;

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.HAL_SET_PARAMS);
        }
        currentCamera.setParameters(getCameraParameters());
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    endKpiRecord(CameraKpi.KPI.HAL_SET_PARAMS);
        }
    }

    /**
     * Read the Parameters from the Camera hardware
     *
     * @throws IllegalAccessException
     */
    private Camera.Parameters readParameters() throws IllegalAccessException {
        Camera currentCamera = getCameraData().mCamera;

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.HAL_GET_PARAMS);
        }
        Camera.Parameters parameters = currentCamera.getParameters();
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    endKpiRecord(CameraKpi.KPI.HAL_GET_PARAMS);
        }
        return parameters;
    }

    public static void dumpParams(Camera.Parameters parameters) {
    }
}
