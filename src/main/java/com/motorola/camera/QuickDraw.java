/*
 * Reports whether a camera launch gesture and the double-tap-power camera shortcut exist on the
 * device, and reads or writes the secure settings that switch them. Availability comes from
 * framework resources looked up by name in the android package. There is also a fallback that
 * looks for a sensor type resolved by reflection from a Sensor field name. The secure settings
 * store 0 for enabled and 1 for disabled, and the setters write nothing when the feature is
 * unavailable.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class QuickDraw {

	private static final String TAG = QuickDraw.class.getSimpleName();

	private static final String FW_WIGGLE_SENSOR = "config_cameraLaunchGestureSensorType";

	private static final String RES_DOUBLE_TAP_POWER_ENABLED = "config_cameraDoubleTapPowerGestureEnabled";

	private static final String TYPE_INTEGER = "integer";

	private static final String TYPE_BOOLEAN = "bool";

	private static final String ANDROID_PKG = "android";

	public static final String SETTING_CAMERA_GESTURE = "camera_gesture_disabled";

	public static final String SETTING_CAMERA_DOUBLE_TAP_PWR = "camera_double_tap_power_gesture_disabled";

	// moto
	public static final String SENSOR_CAMERA_ACTIVATE = "TYPE_CAMERA_ACTIVATE";

	private static final int TYPE_NO_SENSOR = -1;

	/**
	 * Reads the static int constant named typeString from Sensor by reflection. Returns
	 * TYPE_NO_SENSOR (-1) when the field is missing or unreadable.
	 */
	private static int getSensorTypeInt(String typeString) {
		int sensorType = TYPE_NO_SENSOR;
		try {
			sensorType = Sensor.class.getDeclaredField(typeString).getInt(null);
		} catch (IllegalArgumentException iae) {
			if (Util.DEBUG)
				Log.e(TAG, "sensor " + typeString + ", illegal argument");
		} catch (NoSuchFieldException nsfe) {
			if (Util.DEBUG)
				Log.e(TAG, "sensor " + typeString + ", does not exist");
		} catch (IllegalAccessException iae) {
			if (Util.DEBUG)
				Log.e(TAG, "sensor " + typeString + ", illegal access");
		}
		return sensorType;
	}

	private static List<Sensor> getSensorsForType(String sensorTypeStr) {
		List<Sensor> sensors = Collections.emptyList();
		int sensorType = getSensorTypeInt(sensorTypeStr);
		// Only a resolved type queries SensorManager; otherwise the immutable empty list is
		// returned, which callers must not modify.
		if (sensorType > TYPE_NO_SENSOR) {
			SensorManager sensorManager = (SensorManager) CameraApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
			sensors = sensorManager.getSensorList(sensorType);
		}
		return sensors;
	}

	public static boolean isGestureAvailable(Context context) {
		// The framework launch-gesture config is checked first; the sensor lookup runs only when
		// that config is absent or set to -1.
		boolean available = isAndroidGestureAvailable(context);
		if (!available) {
			available = isMotGestureAvailable(SENSOR_CAMERA_ACTIVATE);
		}
		return available;
	}

	public static boolean isMotGestureAvailable(String sensorName) {
		return !getSensorsForType(sensorName).isEmpty();
	}

	public static boolean isAndroidGestureAvailable(Context context) {
		int result = TYPE_NO_SENSOR;
		Resources res = context.getResources();
		// getIdentifier returns 0 when the framework has no such integer resource; then result
		// stays -1 and the gesture counts as unavailable.
		int resId = res.getIdentifier(FW_WIGGLE_SENSOR, TYPE_INTEGER, ANDROID_PKG);
		if (resId != 0) {
			result = res.getInteger(resId);
			if (Util.DEBUG)
				Log.d(TAG, FW_WIGGLE_SENSOR + ": " + result);
		}
		return result != TYPE_NO_SENSOR;
	}

	public static boolean isAndroidGestureEnabled(Context context) {
		boolean enabled = false;
		// The setting records a disabled flag, so a missing value or 0 means enabled.
		int value = Settings.Secure.getInt(context.getContentResolver(), SETTING_CAMERA_GESTURE, 0);
		enabled = value == 0;
		return enabled;
	}

	public static void setAndroidGesture(Context context, boolean enable) {
		if (!isAndroidGestureAvailable(context)) {
			return;
		}
		// enable writes 0 and disable writes 1, matching how isAndroidGestureEnabled reads the
		// value.
		Settings.Secure.putInt(context.getContentResolver(), SETTING_CAMERA_GESTURE, enable ? 0
				: 1);
	}

	public static boolean isDoubleTapPwrAvailable(Context context) {
		boolean avail = false;
		Resources res = context.getResources();
		int resId = res.getIdentifier(RES_DOUBLE_TAP_POWER_ENABLED, TYPE_BOOLEAN, ANDROID_PKG);
		if (resId != 0) {
			// A missing framework boolean counts as unavailable.
			avail = res.getBoolean(resId);
		}
		return avail;
	}

	public static boolean isDoubleTapPwrEnabled(Context context) {
		boolean enabled = false;
		int value = Settings.Secure.getInt(context.getContentResolver(), SETTING_CAMERA_DOUBLE_TAP_PWR, 0);
		enabled = value == 0;
		return enabled;
	}

	public static void setDoubleTapPwr(Context context, boolean enable) {
		if (!isDoubleTapPwrAvailable(context)) {
			return;
		}
		Settings.Secure.putInt(context.getContentResolver(), SETTING_CAMERA_DOUBLE_TAP_PWR,
				enable ? 0 : 1);
	}
}
