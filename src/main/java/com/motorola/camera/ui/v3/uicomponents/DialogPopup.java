/*
 * Shows system alert popups sent through Notifier and closes them as camera states end. It listens
 * for SYSTEM_POPUP updates from entry to INIT_OPEN_CAMERA until entry to CLOSE or exit from ERROR;
 * each update builds a new AlertPopup in the parent view at the current orientation. Leaving
 * certain states dismisses the current popup, and rotation is passed on to it.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.AlertPopup;

public class DialogPopup extends AbstractComponent implements Notifier.Listener {
    private AlertPopup mAlertPopup;

    public DialogPopup(View view, EventListener listener) {
        super(view, listener);
    }

    @Override
    public void onCameraStateEntry(States state) {
        super.onCameraStateEntry(state);
        switch (state) {
            case INIT_OPEN_CAMERA:
                // Registration is undone on CLOSE entry or ERROR exit; without that, later popups
                // would still be built into this view.
                Notifier.getInstance().addListener(Notifier.TYPE.SYSTEM_POPUP, this);
                break;

            case CLOSE:
                Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        Bundle clientData = null;
        switch (state) {
            case ERROR:
                // Leaving ERROR also stops listening and cancels, rather than dismisses, any
                // popup.
                Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
                if (mAlertPopup != null) {
                    mAlertPopup.cancel();
                }
                break;

            case TUTORIAL_FEEDBACK: // fall through;
                // The state's data must be a Bundle; when it sets keep_tutorial_up, the popup
                // stays, otherwise control falls into the dismiss below.
                clientData = (Bundle) state.getStateData();
                if (clientData != null && clientData.getBoolean("keep_tutorial_up")) {
                    break;
                }

            case SETTINGS_OPENED_DIALOG:
            case EFFECTS_SETTING_OPENED:
            case PERMISSIONS:
                // mAlertPopup keeps its last value after dismissal, and the null check covers the
                // case where no popup was ever shown.
                if (mAlertPopup != null) {
                    mAlertPopup.dismiss();
                }
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.motorola.camera.Notifier.Listener#onUpdate(com.motorola.camera.Notifier
     * .TYPE, java.lang.Object)
     */
    @Override
    public void onUpdate(Notifier.TYPE datatype, Object data) {
        if (Notifier.TYPE.SYSTEM_POPUP == datatype) {
            // Each update builds a new popup inside mParentView, so the parent view must be a
            // ViewGroup, and mAlertPopup then refers only to the newest one.
            AlertPopup.Builder builder = new AlertPopup.Builder(
                    mParentView.getContext(), (ViewGroup) mParentView);
            builder.setAlertPopupData((AlertPopup.AlertPopupData) data);
            mAlertPopup = builder.create();
            mAlertPopup.showPopup(mOrientation);
        }
    }

    @Override
    public void rotate(int degree) {
        super.rotate(degree);
        if (mAlertPopup != null) {
            // super.rotate stores the degree in mOrientation first, so the popup gets the new
            // value.
            mAlertPopup.setOrientation(mOrientation);
        }
    }

    @Override
    public void disableClick() {
        // Do nothing, we don't want this component to disable clicks.
    }

    @Override
    public void enableClick() {
        // Do nothing, we don't want this component to enable clicks.
    }
}
