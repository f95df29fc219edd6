/*
 * Builds the camera-switch analytics record. addData reports which way the switch went, how long
 * it took, and what triggered it. The duration is measured on the elapsedRealtime clock from a
 * start time stored in data. The trigger and start time are then removed from data, so the next
 * switch starts fresh.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;

import java.util.HashMap;

public class CameraSwitchEvent extends LogEvent {
    private static final String EVENT_VERSION = "1.3";

    static final String SWITCHTIME = "SWITCHTIME";
    static final String SWITCHTYPE = "SWITCHTRIGGER";
    static final String MOD_ATTACHED = "MOD_ATTACHED";
    static final String BACKTOFRONT = "BACKTOFRONT";

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_SWITCHED;
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    @Override
    void addData(SynchronizedBundle data, Bundle bundle, Object extra) {
        bundle.putString(BACKTOFRONT, isModAttached(data.getBoolean(MOD_ATTACHED)));
        bundle.putLong(SWITCHTIME, SystemClock.elapsedRealtime() - data.getLong(SWITCHTIME));
        // The trigger is stored as an Event.SwitchType ordinal and mapped to a label; a missing
        // key reads as TOUCH, and an ordinal absent from sSwitchTypeMap gives null.
        bundle.putString(SWITCHTYPE, sSwitchTypeMap.get(data.getInt(SWITCHTYPE, Event.SwitchType.TOUCH.ordinal())));

        // Reset appropriate keys
        data.remove(SWITCHTYPE);
        data.remove(SWITCHTIME);
    }

    private static String isModAttached(Boolean modAttached) {
        CameraApp cameraApp = CameraApp.getInstance();
        String modAttachStr;

        // Compares the camera id setting with the front camera id. With a mod attached, the result
        // is ext2f when on the front camera and f2ext otherwise; without one, it is the string
        // true for front and false for rear.
        if (modAttached) {
            if (cameraApp.getFrontCameraId() == cameraApp.getSettings().getCameraIdSetting().getValue().intValue()) {
                modAttachStr = SWITCH_EXT2F;
            } else {
                modAttachStr = SWITCH_F2EXT;
            }
        } else {
            if (cameraApp.getFrontCameraId() == cameraApp.getSettings().getCameraIdSetting().getValue().intValue()) {
                modAttachStr = LENS_FACING_FRONT;
            } else {
                modAttachStr = LENS_FACING_REAR;
            }
        }
        return modAttachStr;
    }

    private static HashMap<Integer, String> sSwitchTypeMap = new HashMap<>();

    static {
      sSwitchTypeMap.put(Event.SwitchType.TOUCH.ordinal(), "TOUCH");
      sSwitchTypeMap.put(Event.SwitchType.GESTURE.ordinal(), "GSTR");
      sSwitchTypeMap.put(Event.SwitchType.AOV.ordinal(), "AOV");
    }
}
