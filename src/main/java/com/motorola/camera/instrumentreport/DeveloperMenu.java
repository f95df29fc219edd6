package com.motorola.camera.instrumentreport;

import com.motorola.camera.CameraApp;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.Util;

/**
 * Provides methods and constants as functionality required to identify Developer Menu at
 * various stages.
 */
public class DeveloperMenu {
    /**
     * Bit flags. ALL_REPORTS is the OR of the five single bits 0x01 through 0x10.
     */
    public static final int ALL_REPORTS = 0x1F;
    public static final int CALIBRATION_REPORT = 0x08;
    public static final int CPU_REPORT = 0x10;
    public static final int CURRENT_REPORT = 0x02;
    public static final int ENABLED_REPORTS = ALL_REPORTS;
    public static final int FEATURE_CONFIG = 0x04;
    public static final int KPI_REPORT = 0x01;
    public static final int NO_REPORTS = 0x00;
    private static final String ROOTED_PROP_RESULT = "qe 1/1";
    private static final String TAG = "DeveloperMenu";
    /**
     * This equals KPI_REPORT | CURRENT_REPORT, so checking it requires both of those bits.
     */
    public static final int VIDEO_REPORT = 0x03;

    /**
     * Checks whether Developer Menu is enabled based upon internal logic considering
     * user type, device state, etc.
     * @return whether the developer menu is enabled
     */
    public static boolean isMenuEnabled() {
        boolean isSecureDevice = DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.SECURE_DEVICE) == 1;
        boolean isRootedDevice = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.ROOTED_DEVICE)
                .equals(ROOTED_PROP_RESULT);
        boolean hasClearance = !CameraApp.getInstance().isUserAMonkey()
                && (Util.TEST_BUILD || CameraApp.getInstance().isUserAMotorolan());
        // Requires clearance, and excludes a device only when it is both rooted and secure.
        return hasClearance && (!isRootedDevice || !isSecureDevice);
    }

    /**
     * Checks whether the requested report is enabled, given that the Developer Menu is enabled.
     * @param reportType represents specific report requested
     * @return the value of isEnabled
     */
    public static boolean isReportEnabled(int reportType) {
        boolean isEnabled = false;
        if (isMenuEnabled()) {
            // Every bit in reportType must be enabled. NO_REPORTS (0) always passes once the menu
            // is enabled.
            if ((ENABLED_REPORTS & reportType) == reportType) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }
}
