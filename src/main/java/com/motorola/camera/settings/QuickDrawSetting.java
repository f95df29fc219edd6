/*
 * Exposes a QuickDraw gesture as an on/off setting whose backing store depends on what the device
 * offers, checked in a fixed order: the Android gesture, the "TYPE_CAMERA_ACTIVATE" gesture, then
 * double-tap power. The first and third read the state from the system and send UI changes
 * straight back, the second keeps it in preferences and starts the QuickDraw service, and with
 * none available the supported list is null. Allowed values and icons are set the same way in
 * every case.
 */
package com.motorola.camera.settings;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.QuickDraw;
import com.motorola.camera.provider.SettingsStore;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

public class QuickDrawSetting extends Setting<Boolean> {

    public QuickDrawSetting() {
        super(AppSettings.SETTING.QUICK_DRAW);

        final Context context = CameraApp.getInstance().getApplicationContext();

        // The system owns this value. It is read from the system when built and at setup and written
        // back on UI change, with no persisted copy.
        if (QuickDraw.isAndroidGestureAvailable(context)) {
            setSupportedValues(sBooleanArray);
            setValuePriv(QuickDraw.isAndroidGestureEnabled(context));
            setCameraBehavior(new CameraParamBehavior() {
                @Override
                protected void performInitialSetup(Camera.Parameters parameters, int oldVal) {
                    setValuePriv(QuickDraw.isAndroidGestureEnabled(context));
                }
            });
            setUiInteractionBehavior(new UiInteractionBehavior<Boolean>() {
                @Override
                public void performWrite(ISetting<Boolean> setting, Boolean newValue) {
                    QuickDraw.setAndroidGesture(context, getValue());
                }
            });
        } else if (QuickDraw.isMotGestureAvailable("TYPE_CAMERA_ACTIVATE")) {
            setSupportedValues(sBooleanArray);

            setPersistBehavior(new PersistBooleanBehavior() {
                @Override
                public void performWrite(ISetting<Boolean> setting, Boolean newValue) {
                    final CameraApp instance = CameraApp.getInstance();
                    // The content URI is notified only when the new value differs from the stored
                    // one, and before super stores it, while the QuickDraw service is started on
                    // every write.
                    final boolean change = mPersistedValue != newValue;
                    if (change) {
                        instance.getContentResolver().notifyChange(SettingsStore.CONTENT_URI, null);
                    }
                    super.performWrite(setting, newValue);
                    instance.startService(new Intent(context, QuickDraw.class));
                }
            });
        } else if (QuickDraw.isDoubleTapPwrAvailable(context)) {
            // Same read-from-system pattern as the first branch, using the double-tap power state.
            setSupportedValues(sBooleanArray);
            setValuePriv(QuickDraw.isDoubleTapPwrEnabled(context));
            setCameraBehavior(new CameraParamBehavior() {
                @Override
                protected void performInitialSetup(Camera.Parameters parameters, int oldVal) {
                    setValuePriv(QuickDraw.isDoubleTapPwrEnabled(context));
                }
            });
            setUiInteractionBehavior(new UiInteractionBehavior<Boolean>() {
                @Override
                public void performWrite(ISetting<Boolean> setting, Boolean newValue) {
                    QuickDraw.setDoubleTapPwr(context, getValue());
                }
            });
        } else {
            // No gesture available gives a null supported list, though the allowed values below
            // are still set.
            setSupportedValues(null);
        }
        setAllowedValues(sBooleanArray);
        // Both values and the default share the same icon id 100.
        addValueToIconEntry(true, 100);
        addValueToIconEntry(false, 100);
        setDefaultIcon(100);
    }

    @Override
    public Boolean getDefaultValue() {
        return true;
    }
}
