package com.motorola.camera.settings.behavior;

import android.hardware.Camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base camera-parameter hook for a setting. Subclasses override the protected perform* methods,
 * which do nothing by default, so a subclass only overrides the steps it needs.
 */
public class CameraParamBehavior {

    /**
     * Shared no-op instance for settings that have no camera parameter.
     */
    public static final CameraParamBehavior VOID_CAMERA_PARAM_BEHAVIOR = new CameraParamBehavior();

    private static final String REGEX_COMMA = ",";

    protected static final String TAG = "CameraParamBehavior";

    /**
     * Called during camera setup (camera open) for the user to specify setup
     * parameters.
     *
     * @param parameters The parameters object of the current camera device
     * @param cameraId The id of the current camera being setup
     */
    protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
    }

    /**
     * Called during camera configuration read parameters (Camera.getParameters)
     * step for the user to read camera device parameters for this setting.
     *
     * @param parameters The parameters object of the current camera device
     * @param cameraId The id of the current camera being setup
     */
    protected void performRead(Camera.Parameters parameters, int cameraId) {
    }

    /**
     * Called during camera configuration write parameters (Camera.setParameters)
     * step for the user to write whatever camera device parameters are needed
     * for this setting.
     *
     * @param parameters The parameters object of the current camera device
     * @param cameraId The id of the current camera being setup
     */
    protected void performWrite(Camera.Parameters parameters, int cameraId) {
    }

    /**
     * The final entry points only forward to the protected hooks, so subclasses can change the
     * hooks but not the dispatch.
     */
    public final void performCameraSetup(Camera.Parameters parameters, int cameraId) throws IllegalAccessException {
        performInitialSetup(parameters, cameraId);
    }

    public final void performCameraRead(Camera.Parameters parameters, int cameraId) throws IllegalAccessException {
        performRead(parameters, cameraId);
    }

    public final void performCameraWrite(Camera.Parameters parameters, int cameraId) throws IllegalAccessException {
        performWrite(parameters, cameraId);
    }

    protected List<String> parseParameters(Camera.Parameters parameters, String key) {
        return parseList(parameters.get(key));
    }

    protected List<String> parseList(String listAsOne) {
        List<String> list;

        if (listAsOne != null && !listAsOne.isEmpty()) {
            // Splits on commas without trimming, and split drops trailing empty strings, e.g.
            // "off,on," gives ["off", "on"] and "a, b" gives ["a", " b"]. The list is fixed-size,
            // so add or remove throws.
            list = Arrays.asList(listAsOne.split(REGEX_COMMA));
        } else {
            // Both null and "" give an immutable empty list.
            list = Collections.emptyList();
        }

        return list;
    }
}
