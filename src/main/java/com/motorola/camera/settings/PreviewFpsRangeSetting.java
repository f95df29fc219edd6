/*
 * Mirrors the camera's preview frame-rate range, a two-element int array of minimum and maximum,
 * to and from Camera.Parameters. Setup takes the supported ranges, reads copy the current range
 * in, and writes send elements 0 and 1 back. Because the value is an array, the check value and
 * toString print its contents with Arrays.toString, not the array's identity.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PreviewFpsRangeSetting extends Setting<int[]> {

    public PreviewFpsRangeSetting() {
        super(AppSettings.SETTING.PREVIEW_FPS_RANGE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                List<int[]> supported = params.getSupportedPreviewFpsRange();
                setSupportedValues(supported);
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // getPreviewFpsRange fills this array in place, so it needs two slots for minimum
                // and maximum.
                int[] fpsRanges = new int[2];
                params.getPreviewFpsRange(fpsRanges);
                setValuePriv(fpsRanges);
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                params.setPreviewFpsRange(getValue()[0], getValue()[1]);
            }
        });
    }

    @Override
    public int[] getDefaultValue() {
        // A {0, 0} range stays the value until a performRead replaces it.
        return new int[] {0, 0};
    }

    @Override
    public String getCheckValue() {
        return (getValue() != null) ? Arrays.toString(getValue()) : null;
    }

    @Override
    public String toString() {
        List<int[]> supportedValues = getSupportedValues();
        List<int[]> allowedValues = getAllowedValues();
        return String.format(Locale.US, "%-20s = %-15s supportedValues:%s allowedValues:%s", getKey() != null ? getKey() : "null",
                getValue() != null ? Arrays.toString(getValue()) : "null"
               ,supportedValues!= null? getListArrayString(supportedValues):"null"
               ,allowedValues!= null? getListArrayString(allowedValues):"null");
    }

    private String getListArrayString(List<int[]> ranges) {
        if (ranges == null)
            return "null";

        StringBuilder builder = new StringBuilder(128);

        builder.append("[");
        // Only the opening bracket makes the length 1, so a comma goes before every array except
        // the first.
        for (int[] s : ranges)
            builder.append(builder.length() > 1? ",":"").append(Arrays.toString(s));
        builder.append("]");
        return builder.toString();
    }
}
