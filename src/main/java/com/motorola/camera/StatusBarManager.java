/*
 * Calls navigation bar colour methods on the platform status bar service through reflection, so
 * the code runs on builds where that class or those methods do not exist. The constructor looks up
 * the class and each method once and sets a validity flag for each lookup that succeeds. The
 * public methods invoke only when both the class and their method are valid and the service is
 * present, and they swallow invocation failures.
 */
package com.motorola.camera;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatusBarManager {
    
    private static final String TAG = StatusBarManager.class.getSimpleName();
    
    private static final String STATUS_BAR_SERVICE = "statusbar";
    private static final String STATUS_BAR_MANAGER_CLS = "android.app.StatusBarManager";
    private static final String SET_NAV_BAR_BACKGROUND_COLOR_MTD = "setNavBarBackgroundColor";
    private static final String RESET_NAV_BAR_BACKGROUND_COLOR_MTD = "resetNavBarBackgroundColor";
    
    private ClassWrapper mStatusBarManagerCls = new ClassWrapper();
    private MethodWrapper mSetNavBarBackgroundColorMtd = new MethodWrapper();
    private MethodWrapper mResetNavBarBackgroundColor = new MethodWrapper();
    
    /**
     * Pairs a reflected class with a flag that is true only after the lookup succeeded.
     */
    private class ClassWrapper {
        Class mClass;
        boolean mIsValid;
    }
    
    private class MethodWrapper {
        Method mMethod;
        boolean mIsValid;
    }
    
    public StatusBarManager() {
        try {
            mStatusBarManagerCls.mClass = Class.forName(STATUS_BAR_MANAGER_CLS);
            mStatusBarManagerCls.mIsValid = true;
        } catch (ClassNotFoundException e) {
            if (Util.DEBUG) Log.d(TAG, STATUS_BAR_MANAGER_CLS + " not supported");
            // Without the class no method can be looked up, so both method flags stay false and
            // every call becomes a no-op.
            return;
        }
        
        try {
            // getDeclaredMethod finds only methods declared on the class itself, here one taking a
            // single int colour argument.
            mSetNavBarBackgroundColorMtd.mMethod = mStatusBarManagerCls.mClass
                    .getDeclaredMethod(SET_NAV_BAR_BACKGROUND_COLOR_MTD, int.class);
            mSetNavBarBackgroundColorMtd.mIsValid = true;
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, SET_NAV_BAR_BACKGROUND_COLOR_MTD + " not supported");
        }
        
        try {
            mResetNavBarBackgroundColor.mMethod = mStatusBarManagerCls.mClass
                    .getDeclaredMethod(RESET_NAV_BAR_BACKGROUND_COLOR_MTD);
            mResetNavBarBackgroundColor.mIsValid = true;
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, RESET_NAV_BAR_BACKGROUND_COLOR_MTD + " not supported");
        }
    }
    
    public void setNavBarBackgroundColor(Context context, int color) {
        if (mStatusBarManagerCls.mIsValid && mSetNavBarBackgroundColorMtd.mIsValid) {
            // The service object is fetched on each call from the given context and may be null.
            Object statusBarService = context.getSystemService(STATUS_BAR_SERVICE);
            if (statusBarService != null) {
                try {
                    // Access failures and errors thrown by the reflected call are ignored, so a
                    // failed colour change is silent.
                    mSetNavBarBackgroundColorMtd.mMethod.invoke(statusBarService, color);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // ignore
                }
            } else {
                if (Util.DEBUG) Log.d(TAG, "No STATUS_BAR_SERVICE");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, SET_NAV_BAR_BACKGROUND_COLOR_MTD + " not supported");
        }
    }
    
    public void resetNavBarBackgroundColor(Context context) {
        if (mStatusBarManagerCls.mIsValid && mResetNavBarBackgroundColor.mIsValid) {
            Object statusBarService = context.getSystemService(STATUS_BAR_SERVICE);
            if (statusBarService != null) {
                try {
                    // Takes no arguments, matching the no-parameter lookup in the constructor.
                    mResetNavBarBackgroundColor.mMethod.invoke(statusBarService);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // ignore
                }
            } else {
                if (Util.DEBUG) Log.d(TAG, "No STATUS_BAR_SERVICE");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, RESET_NAV_BAR_BACKGROUND_COLOR_MTD + " not supported");
        }
    }
}
