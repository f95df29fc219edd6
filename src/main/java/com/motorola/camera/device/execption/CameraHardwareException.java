package com.motorola.camera.device.execption;

/**
 * @ingroup Exception
 * Exception class for camera hardware related exceptions.
 */
public class CameraHardwareException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Replaced by the constructor argument, so a null passed in overrides this default.
     */
    private String mAppHoldingCameraResource = "NOT_FOUND";
    
    /**
     * Method to generated the camera hardware related exceptions.
     * @param    throwable    A throwable containing the original exception
     * @param    apputilizingcamera The app which is suspected to be holding the camera resource lock.
     */
    public CameraHardwareException(Throwable throwable, String apputilizingcamera) {
        // Keeps the original as the cause; the message becomes the cause's toString(), or null
        // when the cause is null.
        super(throwable);
        mAppHoldingCameraResource = apputilizingcamera;
    }
    
    /**
     * Method to get the app name which is holding the camera resource.
     * @return App name which is suspected to be holding the camera lock.
     */
    public String getAppName() {
        return mAppHoldingCameraResource;
    }

}
