/*
 * Reaches an optional vendor MediaRecorder extension by reflection to read and write string
 * parameters, here used for pausing a recording. The constructor looks up the class, its two
 * String-taking methods and a constructor bound to the given MediaRecorder. It records each
 * success in its own flag, so a missing piece disables only what depends on it. getParameter and
 * setParameter pass the enum keys to those methods, and the pause helpers build on them.
 */
package com.motorola.camera.device.framework;

import android.media.MediaRecorder;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.execption.MediaRecorderOperationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaRecorderMotExt {
    private static final String TAG = MediaRecorderMotExt.class.getSimpleName();
    private static final String CLS_MEDIA_RECORDER_EXT =
        "com.motorola.android.media.MediaRecorderExt";
    private static final String MTD_SET_PARAM = "setMotParameter";
    private static final String MTD_GET_PARAM = "getMotParameter";
    private static final String KEY_VALUE_SEPERATOR = "=";

    /**
     * Keys written through setParameter; the value is appended after "=", so
     * setPauseRecording(true) sends "mot-pause-recording=1".
     */
    public enum Set {
        PAUSE("mot-pause-recording");
        private final String mKey;

        private Set(String key) {
            mKey = key;
        }
    }

    public enum Get {
        PAUSE_SUPPORTED("mot-pause-recording-values");
        private final String mKey;

        private Get(String key) {
            mKey = key;
        }

    }

    /**
     * Pairs a looked-up method with a flag that is set only after the lookup succeeds, so a failed
     * lookup leaves mMethod null and the flag false.
     */
    private class MethodWrapper {
        Method mMethod;
        boolean mIsValid;
    }

    private MethodWrapper mGetMtd = new MethodWrapper();
    private MethodWrapper mSetMtd = new MethodWrapper();
    private boolean mValid = false;
    private Object mMediaRecorderMotExt;

    public MediaRecorderMotExt(MediaRecorder mediaRecorder) {
        Class clazz = null;
        // Without the class the constructor returns at once and leaves mValid and both method
        // flags false, so getParameter returns "" and setParameter throws.
        try {
            clazz = Class.forName(CLS_MEDIA_RECORDER_EXT);
        } catch (ClassNotFoundException e) {
            if (Util.VERBOSE) Log.v(TAG, "not supported");
            return;
        }

        try {
            // Each lookup has its own try block, so a missing getter does not stop the setter
            // lookup; getMethod finds only public methods.
            mGetMtd.mMethod = clazz.getMethod(MTD_GET_PARAM, String.class);
            mGetMtd.mIsValid = true;
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, MTD_GET_PARAM + " not found");
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) Log.d(TAG, MTD_GET_PARAM + " has illegal argument");
        }
        try {
            mSetMtd.mMethod = clazz.getMethod(MTD_SET_PARAM, String.class);
            mSetMtd.mIsValid = true;
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, MTD_SET_PARAM + " not found");
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) Log.d(TAG, MTD_SET_PARAM + " illegal argument");
        }
        try {
            // mValid becomes true only once the extension object exists; each accessor requires it
            // together with its own method's flag.
            mMediaRecorderMotExt = clazz.getConstructor(MediaRecorder.class)
                .newInstance(mediaRecorder);
            mValid = true;
            if (Util.VERBOSE) Log.v(TAG, "instantiated");
        } catch (InstantiationException e) {
            if (Util.DEBUG) Log.w(TAG, "not instantiated");

        } catch (IllegalAccessException e) {
            if (Util.DEBUG) Log.w(TAG, "instantiation not allowed");
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.w(TAG, "constructor not found");
        } catch (InvocationTargetException e) {
            if (Util.DEBUG) Log.w(TAG, "instantiation not allowed");
        }
    }

    public String getParameter(Get get) {
        if (!(mValid && mGetMtd.mIsValid)) {
            if (Util.DEBUG) Log.d(TAG, MTD_GET_PARAM + " not supported");
            // Unsupported reads and failed calls both give an empty string rather than an error,
            // so callers can't tell them apart from an empty reply.
            return "";
        }

        String meaningfulValue = "";
        try {
            meaningfulValue = (String) mGetMtd.mMethod.invoke(mMediaRecorderMotExt, get.mKey);
            if (Util.VERBOSE) {
                Log.v(TAG, get.toString() + " supportedValues: [" + meaningfulValue + "]");
            }
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) Log.w(TAG, MTD_GET_PARAM + " illegal access");
        } catch (InvocationTargetException e) {
            if (Util.DEBUG) Log.w(TAG, MTD_GET_PARAM+ "." + get.mKey + " invocation error");
        }

        return meaningfulValue;
    }

    public void setParameter(Set set, String value)
            throws MediaRecorderOperationException {
        // Unlike getParameter, an unsupported write is reported by throwing, so callers such as
        // setPauseRecording must handle MediaRecorderOperationException.
        if (!(mValid && mSetMtd.mIsValid)) {
            if (Util.DEBUG) Log.d(TAG, MTD_SET_PARAM + " not supported");
            throw new MediaRecorderOperationException(new Throwable());
        }

        try {
            mSetMtd.mMethod.invoke(mMediaRecorderMotExt,
                    set.mKey + KEY_VALUE_SEPERATOR + value);
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) Log.e(TAG, MTD_SET_PARAM + " illegal access");
            throw new MediaRecorderOperationException(e);
        } catch (InvocationTargetException e) {
            if (Util.DEBUG) Log.e(TAG, MTD_SET_PARAM
                            + ".(" + set.mKey
                            + ","  + value
                            + ") invocation error");
            throw new MediaRecorderOperationException(e);
        }
    }

    public boolean isPauseRecordingSupported() {
        String meaningfulValue = getParameter(Get.PAUSE_SUPPORTED);
        // The reply is searched for the character 1: for example "0,1" gives true, and the empty
        // string returned when unsupported gives false. The null check covers the vendor method
        // returning null.
        return (null != meaningfulValue) && meaningfulValue.contains("1");
    }

    public void setPauseRecording(boolean shouldPause)
            throws MediaRecorderOperationException {
            setParameter(Set.PAUSE, shouldPause ? "1" : "0");
    }
}
