/*
 * Bundles one failure for reporting: the FSM state at the time, the caught exception, the app
 * suspected of holding the camera, and a HAL error code.
 */
package com.motorola.camera.device.execption;

import com.motorola.camera.fsm.States;

public class CameraExceptionWrapper {
    private Exception mException;
    private States mState; 
    /**
     * These defaults are always overwritten, since the only constructor assigns every field.
     */
    private String mAppHoldingCameraResource = "NOT_FOUND";
    private int mHalErrorCode = 1;
    
    public CameraExceptionWrapper (States state, Exception exception,String apputilizingcamera,int errorCode) {
        mException = exception;
        mState = state;
        mAppHoldingCameraResource = apputilizingcamera;
        mHalErrorCode = errorCode;
    }

    public Exception getException() {
        return mException;
    }
    
    public States getState() {
        return mState;
    }
    
    public String getAppWithCameraLock()  {
        return mAppHoldingCameraResource;
    }

    /**
     * The only mutable field, so the suspected app can be replaced after construction; all other
     * fields stay fixed.
     */
    public void setAppHoldingCameraResource(String appHoldingCameraResource) {
        mAppHoldingCameraResource = appHoldingCameraResource;
    }
    
    public int getHalErrorCode() {
        return mHalErrorCode;
    }
}
