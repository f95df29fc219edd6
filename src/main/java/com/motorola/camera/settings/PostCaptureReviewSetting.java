package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.LaunchPrinterTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostCaptureReviewSetting extends Setting<Integer> {

    public static final int OFF_VALUE = 0;
    public static final int THREE_VALUE = 3;
    public static final int HOLD_VALUE = -1;

    /**
     * One unmodifiable list serves as both the supported and the allowed values.
     */
    private final static List<Integer> sTimeouts;
    static {
        List<Integer> modes = new ArrayList<Integer>();
        modes.add(OFF_VALUE);
        modes.add(THREE_VALUE);
        modes.add(HOLD_VALUE);
        sTimeouts = Collections.unmodifiableList(modes);
    }

    public PostCaptureReviewSetting() {
        super(AppSettings.SETTING.POST_CAPTURE_REVIEW);

        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public String getKey(ISetting<Integer> setting) {
                final String result = super.getKey(setting);
                // With an insta printer attached, the value is persisted under a separate key, so
                // both values are kept independently.
                return ModHelper.isInstaPrinter() ? result +"_printer" : result;
            }
        });

        setSupportedValues(sTimeouts);
        setAllowedValues(sTimeouts);

        CameraApp app = CameraApp.getInstance();
        addValueToSummaryEntry(OFF_VALUE, app.getString(R.string.setting_off));
        addValueToSummaryEntry(THREE_VALUE, app.getString(R.string.second_3));
        addValueToSummaryEntry(HOLD_VALUE, app.getString(R.string.setting_persist));
    }

    /**
     * Return whether post capture review is needed: a Hasselblad mod or a usable insta
     * printer is attached and the review setting is set to a non-zero timeout.
     *
     * @return whether post capture review is needed.
     */
    public static boolean captureReviewNeeded() {
        final boolean isPrinter = ModHelper.isInstaPrinter() && LaunchPrinterTask
                .canHandlePrintOpt(CameraApp.getInstance().getApplicationContext());
        return ( ModSettings.isHasselblad() || isPrinter)
                && CameraApp.getInstance().getSettings().getPostCaptureReviewSetting().isEnabled();
    }

    @Override
    public Integer getDefaultValue() {
        int value;
        if (ModHelper.isInstaPrinter()) {
            // Printer users default to holding the review until dismissed.
            value = HOLD_VALUE;
        } else {
            CameraApp app = CameraApp.getInstance();
            value = app.getResources().getInteger(
                    R.integer.pref_camera_feature_review_timeout_default);
        }

        return value;
    }

    /**
     * Return whether post capture review should be displayed. This corresponds with the
     * review setting being set to a non-zero timeout.
     *
     * @return whether post capture review should be displayed.
     */
    public boolean isEnabled() {
        // HOLD_VALUE (-1) counts as enabled; only OFF_VALUE disables.
        return getValue() != OFF_VALUE;
    }

    // Re-reads the persisted value
    public void updateSetting() {
        getPersistBehavior().performRead(this);
    }
}
