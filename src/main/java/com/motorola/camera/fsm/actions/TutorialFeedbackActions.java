/*
 * Shows the quick-draw tutorial popup on entry to TUTORIAL_FEEDBACK and turns quick draw on for
 * the duration of the state if it was off. mTempEnableQuickCapture tracks that temporary change:
 * entry sets it, the popup's turn-it-on button clears it to keep quick draw on, and the exit
 * callback switches quick draw back off while it is still set. Each popup button sends
 * DIALOG_COMPLETE, and dismissing the popup writes false to the actions tutorial setting.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.QuickDrawSetting;
import com.motorola.camera.ui.v3.widgets.AlertPopup;

public class TutorialFeedbackActions extends BaseActions {

    private static final String TAG = TutorialFeedbackActions.class.getSimpleName();

    //how much see-through the popup's background should be
    private static final int DIALOG_ALPHA = 210;

    /**
     * True while quick draw is on only because of this tutorial; it must be false by exit for the
     * user's acceptance to stick.
     */
    private boolean mTempEnableQuickCapture;

    /**
     * State-data key; when true, entry skips showing the popup but still applies the temporary
     * quick-draw change.
     */
    public static final String EXTRA_KEEP_TUTORIAL_SHOWING = "keep_tutorial_up";

    public TutorialFeedbackActions(CameraFSM fsm) {
        super(fsm);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(
                States.TUTORIAL_FEEDBACK,
                new TutorialFeedbackOnEntry(mCameraFSM, States.TUTORIAL_FEEDBACK),
                new TutorialFeedbackOnExit(mCameraFSM, States.TUTORIAL_FEEDBACK));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The button set depends on mTempEnableQuickCapture, so the popup has to be built after entry
     * has set the flag.
     */
    private AlertPopup.AlertPopupData getPopup() {
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_actions_tutorial_title;
        data.animDrawable = R.drawable.quickdraw_dialog_anim;
        data.backgroundAlpha = DIALOG_ALPHA;
        data.message = R.string.dialog_actions_tutorial_message;

        if (mTempEnableQuickCapture) {
            data.setNegativeButton(R.string.dialog_no_thanks, popup -> {
                sendMessage(IState.EVENTS.DIALOG_COMPLETE);
            });
            // Clearing the flag before sending DIALOG_COMPLETE keeps the exit callback from
            // switching quick draw back off.
            data.setPositiveButton(R.string.dialog_turn_it_on, popup -> {
                mTempEnableQuickCapture = false;
                sendMessage(IState.EVENTS.DIALOG_COMPLETE);
            });
        } else {
            data.setPositiveButton(R.string.dialog_got_it, popup -> {
                sendMessage(IState.EVENTS.DIALOG_COMPLETE);
            });
        }

        // Dismissing the popup writes false to the actions tutorial setting.
        data.setOnDismissListener(() -> {
            CameraApp.getInstance().getSettings().getActionsQdTutorialSetting().setValue(
                    false);
        });

        return data;
    }

    private class TutorialFeedbackOnEntry extends CameraStateOnEntryCallback {
        private TutorialFeedbackOnEntry(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            QuickDrawSetting quickDrawSetting = settings.getQuickDrawSetting();

            // If quick draw is already on, the flag is false and nothing changes now or on exit;
            // if it is off, it is switched on through the UI path and reverted on exit unless
            // accepted.
            mTempEnableQuickCapture = !quickDrawSetting.getValue();

            if (mTempEnableQuickCapture) {
                quickDrawSetting.setValueFromUI(true);
            }

            Bundle data = (Bundle) mState.getStateData();
            if (data == null || !data.getBoolean(EXTRA_KEEP_TUTORIAL_SHOWING)) {
                Notifier
                        .getInstance()
                        .notify(Notifier.TYPE.SYSTEM_POPUP, getPopup());
            }
        }
    }

    private class TutorialFeedbackOnExit extends CameraStateOnExitCallback {
        private TutorialFeedbackOnExit(CameraFSM fsm, States state) {
            super(fsm, state);
        }

        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            QuickDrawSetting quickDrawSetting = settings.getQuickDrawSetting();

            // Restores quick draw to off before the base exit action runs.
            if (mTempEnableQuickCapture) {
                quickDrawSetting.setValueFromUI(false);
            }

            super.performAction();
        }
    }
}
