/*
 * Gives the camera code reflective access to an optional vendor camera extension class, so the app
 * still runs where that class is absent. A static block looks up the class and its nested callback
 * type once, and records whether the class exists. The constructor then builds one extension
 * object bound to the given Camera. The public methods forward to that object through per-instance
 * method wrappers, and return quietly when the class is missing. setEnvDetectCallback bridges the
 * vendor callback to the local EnvDetectCallback interface through a dynamic proxy.
 */
package com.motorola.camera.device.framework;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CameraMotExt {
    private static final String TAG = CameraMotExt.class.getSimpleName();
    private static final String CAMERA_MOT_EXT_CLS = "com.motorola.android.camera.CameraMotExt";
    private static final String SET_ENV_DETECT_CALLBACK_MTD = "setEnvDetectCallback";
    private static final String ENV_DETECT_CALLBACK_CLS = "EnvDetectCallback";
    private static final String ENABLE_SHUTTER_SOUND_MTD = "enableShutterSound";
    private static final String START_LONG_SHOT_MTD = "startLongshot";
    private static final String STOP_LONG_SHOT_MTD = "stopLongshot";
    private static Class CAMERA_MOT_EXT;
    private static Class ENV_DETECT_CALLBACK;

    /**
     * These instance fields read CAMERA_MOT_EXT and ENV_DETECT_CALLBACK, which the static block
     * has already set by the time any constructor runs; on devices without the extension both are
     * null.
     */
    private final MethodWrapper SET_ENV_DETECT_CALLBACK =
            new MethodWrapper(CAMERA_MOT_EXT, SET_ENV_DETECT_CALLBACK_MTD, TAG,
                    ENV_DETECT_CALLBACK);

    private final MethodWrapper ENABLE_SHUTTER_SOUND =
            new MethodWrapper(CAMERA_MOT_EXT, ENABLE_SHUTTER_SOUND_MTD, TAG, int.class);

    /**
     * The cast passes null as the whole varargs array rather than as one null element.
     */
    private final MethodWrapper START_LONG_SHOT =
            new MethodWrapper(CAMERA_MOT_EXT, START_LONG_SHOT_MTD, TAG, (Class[]) null);

    private final MethodWrapper STOP_LONG_SHOT =
            new MethodWrapper(CAMERA_MOT_EXT, STOP_LONG_SHOT_MTD, TAG, (Class[]) null);

    public static boolean isValid() {
        return mIsValid;
    }

    static {
        // The local starts false, so a missing class leaves mIsValid false; it turns true once the
        // class loads, whether or not the loop finds the nested callback type.
        boolean isValid = false;
        try {
            CAMERA_MOT_EXT = Class.forName(CAMERA_MOT_EXT_CLS);
            // The callback type is matched by simple name among the declared member classes; if
            // none matches, ENV_DETECT_CALLBACK stays null.
            for (Class clazz : CAMERA_MOT_EXT.getDeclaredClasses()) {
                if (ENV_DETECT_CALLBACK_CLS.equals(clazz.getSimpleName())) {
                    ENV_DETECT_CALLBACK = clazz;
                    break;
                }
            }
            isValid = true;
            Log.w(TAG, "CameraMotExt Supported") ;

        } catch (ClassNotFoundException e) {
            Log.w(TAG, "CameraMotExt Not Supported") ;
        }
        mIsValid = isValid;
    }

    private Object mInstance;
    private static boolean mIsValid;

    /**
     * If the class is missing or any reflective step fails, mInstance stays null. The public
     * methods then return early when the class is missing, but throw NullPointerException when the
     * class exists and only construction failed.
     */
    public CameraMotExt(Camera camera) {
        if (CAMERA_MOT_EXT == null) {
            return;
        }
        try {
            Constructor constructor = CAMERA_MOT_EXT.getDeclaredConstructor(Camera.class);
            mInstance = constructor.newInstance(camera);
        } catch (InstantiationException e) {
            Log.w(TAG, "Not Supported");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Not Supported");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Not Supported");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Not Supported");
        }
    }

    private class DynamicProxy implements InvocationHandler {
        private EnvDetectCallback mEnvDetectCallback;

        public DynamicProxy(EnvDetectCallback envDetectCallback) {
            mEnvDetectCallback = envDetectCallback;
        }

        @Override
        public Object invoke(Object m_proxy, Method m_eventCallback, Object[] m_args)
                throws Throwable {
            // Only onEnvDetectEvent is forwarded, with its first three arguments cast to Integer,
            // Integer and Camera; any other call on the proxy is logged and yields null.
            if (m_eventCallback.getName().equals("onEnvDetectEvent")) {
                if (Util.VERBOSE) Log.v(TAG, "Proxy.onEnvDetectEvent callback");
                mEnvDetectCallback.onEnvDetectEvent((Integer) m_args[0],
                        (Integer) m_args[1],
                        (Camera) m_args[2]);
            } else {
                if (Util.DEBUG) Log.d(TAG, "Unrecognized Proxy call: " + m_eventCallback.getName());
            }
            return null;
        }
    }

    public void setEnvDetectCallback(EnvDetectCallback callback) {
        // The support check comes first, so on devices without the extension even a null callback
        // returns without throwing.
        if (!mIsValid) {
            if (Util.DEBUG) Log.d(TAG, "CameraMotExt not supported");
            return;
        }
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        if (mInstance == null) {
            throw new NullPointerException("mInstance hasn't been initialized");
        }

        DynamicProxy proxy = new CameraMotExt.DynamicProxy(callback);
        Class[] interfaces = {ENV_DETECT_CALLBACK};
        // The proxy implements the vendor's own callback interface in that interface's class
        // loader, so the vendor setter accepts it as its parameter type.
        ClassLoader loader = ENV_DETECT_CALLBACK.getClassLoader();

        Object proxyInstance = Proxy.newProxyInstance(loader, interfaces, proxy);
        SET_ENV_DETECT_CALLBACK.invoke(mInstance, proxyInstance);
    }

    public void enableShutterSound(int enable) {
        if (!mIsValid) {
            if (Util.DEBUG) Log.d(TAG, "CameraMotExt not supported");
            return;
        }
        if (mInstance == null) {
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        ENABLE_SHUTTER_SOUND.invoke(mInstance, enable);
    }

    public void startLongShot() {
        if (!mIsValid) {
            if (Util.DEBUG) Log.d(TAG, "CameraMotExt not supported");
            return;
        }
        if (mInstance == null) {
            throw new NullPointerException("mInstance hasn't been initialized");
        }

        START_LONG_SHOT.invoke(mInstance);
    }

    public void stopLongShot() {
        if (!mIsValid) {
            if (Util.DEBUG) Log.d(TAG, "CameraMotExt not supported");
            return;
        }
        if (mInstance == null) {
            throw new NullPointerException("mInstance hasn't been initialized");
        }

        STOP_LONG_SHOT.invoke(mInstance);
    }

    /**
     * Local mirror of the vendor callback; DynamicProxy forwards each vendor event to an
     * implementation of this.
     */
    public interface EnvDetectCallback {
        public void onEnvDetectEvent(Integer param1Integer,
                Integer param2Integer, Camera paramCamera);
    }
}
