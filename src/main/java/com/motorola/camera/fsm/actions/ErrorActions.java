/*
 * Handles entry into the camera state machine's ERROR state and registers ERROR_RESTART with no
 * callbacks. On entry, the error last stored in the FSM data is turned into a
 * CameraExceptionWrapper. The wrapper is mapped to a dialog title, a message and an analytics
 * error type. The dialog is posted as a system popup and the camera is then closed. The popup's OK
 * button sends ERROR_CLOSED back to the machine, so leaving ERROR depends on the user dismissing
 * the dialog.
 */
package com.motorola.camera.fsm.actions;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.execption.CameraDisabledException;
import com.motorola.camera.device.execption.CameraErrorTypes;
import com.motorola.camera.device.execption.CameraExceptionWrapper;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.AlertPopup;

public class ErrorActions extends BaseActions {
    private static final String TAG = ErrorActions.class.getSimpleName();
    /**
     * HAL error code given to wrappers built from a States value or an unrecognised object, so
     * they never take the server-died branch.
     */
    public static final int NON_HAL_CAMERA_ERROR = -1;
    /**
     * Sentinel passed as a resource id to mean "leave this popup field unset"; createAlertPopup
     * skips any argument equal to it.
     */
    private static final int INVALID_POPUP_TEXT = -1;

    public ErrorActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        // error callbacks
        mCameraFSM.addStateCallbacks(States.ERROR, new CameraStateOnEntryCallback(mCameraFSM,
                States.ERROR) {
            @Override
            public void performAction() {
                super.performAction();

                final CameraErrorTypes errorType;
                // Generic title and message are kept by every branch that does not replace them:
                // the default switch case and both HAL-code cases.
                int titleResId = R.string.dialog_camera_error_title;
                int messageResId = R.string.dialog_camera_error;
                // Non-null only when the app holding the camera lock is known; it then replaces
                // the resource message in the popup.
                String messageText = null;
                
                CameraExceptionWrapper exceptionWrapper =
                        getExceptionWrapper(mCameraFSM.getFsmData());

                // A non-null state means the error is tied to the state that failed; null means it
                // came as a HAL code or as an unrecognised object.
                States errorState = exceptionWrapper.getState();
                if (errorState != null) {
                    switch (errorState) {
                        // camera open or opening failure case
                        case INIT_OPEN_CAMERA:
                        case SWITCH_CAMERA_OPEN:
                            // Show correct error message (disabled, open failed or locked by another app)
                            if (exceptionWrapper.getException() instanceof CameraDisabledException) {
                                errorType = CameraErrorTypes.CAMERA_DISABLED_ERROR;
                                titleResId = R.string.dialog_camera_error_disabled_title;
                                messageResId = R.string.dialog_camera_error_disabled;
                            } else {
                                // A null name, or the "NOT_FOUND" marker, makes messageText null,
                                // and the generic open-failure message is used instead.
                                String appWithCameraLock = exceptionWrapper.getAppWithCameraLock();
                                messageText = getOpenCameraLockedbyAnotherAppErrorMessage(appWithCameraLock);
                                if (messageText == null) {
                                    messageResId = R.string.dialog_camera_error_open;
                                } else {
                                    // Blanks the resource message so that only the formatted
                                    // lock-holder text reaches the popup.
                                    messageResId = INVALID_POPUP_TEXT;
                                }
                                errorType = CameraErrorTypes.CAMERA_OPEN_ERROR;
                                titleResId = R.string.dialog_camera_error_open_title;
                            }
                            break;
                        default:
                            errorType = CameraErrorTypes.CAMERA_ERROR_UNKNOWN;
                            break;
                    }
                } else {
                    // server died versus unknown hal error
                    if (exceptionWrapper.getHalErrorCode() == 100) {
                        errorType = CameraErrorTypes.CAMERA_ERROR_SERVER_DIED;
                    } else {
                        errorType = CameraErrorTypes.CAMERA_ERROR_UNKNOWN;
                    }
                }

                // Invoke the popup
                AlertPopup.AlertPopupData data = createAlertPopup(titleResId, messageResId, messageText);
                // Attaches the OK handler that sends ERROR_CLOSED, then posts the popup.
                notifyError(data);

                // Log errors to analytics
                CameraApp.getInstance().getAnalytics().setErrorType(errorType);
                
                if (Util.DEBUG) {
                    Log.d(TAG, "will close camera in ErrorActions");
                }
                // The close is issued after the popup is posted, with null listeners, so its
                // result is not observed here.
                CameraService.closeCamera(mCameraFSM, null, null);
            }
        }, null);

        mCameraFSM.addStateCallbacks(States.ERROR_RESTART, null, null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Formats the lock-holder message with the app name, or returns null so that the caller falls
     * back to a resource message.
     */
    private String getOpenCameraLockedbyAnotherAppErrorMessage(String appWithCameraLock) {
        String message = null;
        if (appWithCameraLock != null && !"NOT_FOUND".equals(appWithCameraLock)) {
            message = String.format(CameraApp.getInstance().getResources().getString(R.string.dialog_camera_error_locked_by_another_process), appWithCameraLock);
        }
        return message;
    }
    
    /**
     * Converts whatever mLastError holds into a wrapper. A wrapper passes through unchanged. A
     * States value becomes a wrapper with code -1. An Integer such as 100 becomes a wrapper with a
     * null state and that code, which leads to server died. Null or any other object gives a null
     * state and code -1, which leads to unknown.
     */
    private CameraExceptionWrapper getExceptionWrapper(final CameraFSM.FsmData pData) {
        final Object lastError = pData.mLastError;
        final CameraExceptionWrapper wrapper;
        if (lastError instanceof CameraExceptionWrapper) {
            wrapper = (CameraExceptionWrapper)lastError;
        } else if (lastError instanceof States) {
            wrapper = new CameraExceptionWrapper((States)lastError, null, null, NON_HAL_CAMERA_ERROR);
        } else if (lastError instanceof Integer) {
            wrapper = new CameraExceptionWrapper(null, null, null, (Integer)lastError);
        } else {
            wrapper = new CameraExceptionWrapper(null, null, null, NON_HAL_CAMERA_ERROR);
        }
        return wrapper;
    }
    
    /**
     * Fields given the sentinel or null are skipped, so AlertPopupData keeps its own defaults for
     * them.
     */
    private AlertPopup.AlertPopupData createAlertPopup(int title, int message, String messageText) {
        AlertPopup.AlertPopupData apd = new AlertPopup.AlertPopupData();
        if (title != INVALID_POPUP_TEXT) apd.title = title;
        if (message != INVALID_POPUP_TEXT) apd.message = message;
        if (messageText != null) apd.messageText = messageText;
        return apd;
    }

    private void notifyError(AlertPopup.AlertPopupData pData) {
        pData.setPositiveButton(R.string.dialog_ok, new AlertPopup.OnClickListener() {
            @Override
            public void onClick(AlertPopup pAlertPopup) {
                ErrorActions.this.sendMessage(IState.EVENTS.ERROR_CLOSED);
            }
        });

        sendNotify(Notifier.TYPE.SYSTEM_POPUP, pData);
    }
}
