/*
 * Shows short text messages over the preview. SHOW_TOAST notifications carry a String or a string
 * resource id; showToast sets the text, and display shows the component and schedules a handler
 * message that fades it out and removes it 2500 ms later. A new toast while one is showing
 * replaces the text and restarts that window. rotate turns the frame and moves it to the edge
 * matching the new orientation by editing the frame's own layout params. Listening starts at
 * INIT_START_PREVIEW and stops on close or error.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.RotateLayout;

public class ToastUIComponent extends AbstractComponent implements Notifier.Listener {

    private static final String TAG = ToastUIComponent.class.getSimpleName();

    /**
     * Milliseconds before the handler dismisses a toast.
     */
    private static final int TOAST_DURATION = 2500;

    private final RotateLayout mFrame;
    private final TextView mText;
    /**
     * The frame's own params object; updateLayoutParams edits it in place and rotate sets it back
     * each time.
     */
    private final RelativeLayout.LayoutParams mLayoutParams;


    /**
     * Any message means dismiss: fade the view out, then remove the component.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Util.fadeOut(mParentView);
            remove();
            return true;
        }
    });


    protected ToastUIComponent(View layout, EventListener eventInformer) {
        super(layout, eventInformer);
        // layout must be non-null, and the frame's params must be RelativeLayout params or the
        // cast below fails.
        mFrame = layout.findViewById(R.id.toast_frame);
        mLayoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
        mText = layout.findViewById(R.id.toast_message);
    }

    // =============================================================================
    // Override
    // =============================================================================

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // Reads mOrientation after super.rotate has set it, so the order of these calls matters.
        mFrame.setOrientation(mOrientation);
        mFrame.setLayoutParams(updateLayoutParams(mLayoutParams));
    }

    /**
     * Left empty, so disabling clicks has no effect on the toast.
     */
    @Override
    public void disableClick() {

    }

    /**
     * Left empty, so enabling clicks has no effect either.
     */
    @Override
    public void enableClick() {

    }

    @Override
    public void onCameraStateEntry(States state) {
        super.onCameraStateEntry(state);
        switch (state) {
            case INIT_START_PREVIEW:
                Notifier.getInstance().addListener(Notifier.TYPE.SHOW_TOAST, this);
                break;

            case CLOSE:
            case ERROR:
                Notifier.getInstance().removeListener(Notifier.TYPE.SHOW_TOAST, this);
                // Also removes the view, so a toast showing at close or error does not stay up.
                remove();
                break;
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE what, Object value) {
        if (Notifier.TYPE.SHOW_TOAST == what) {
            // Any other value type is ignored.
            if (value instanceof String) {
                showToast((String)value);
            }
            if (value instanceof Integer) {
                // An Integer is treated as a string resource id and goes to setText(int).
                showToast(((Integer)value).intValue());
            }
        }
    }

    // =============================================================================
    // Private
    // =============================================================================

    private RelativeLayout.LayoutParams updateLayoutParams(RelativeLayout.LayoutParams params) {
        // Both are pixel sizes; topMargin is the gap from whichever edge the toast is pinned to.
        float topMargin = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.toast_margin);
        float sideMargin = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.toast_margin_normal);

        // A rule subject of 0 turns that rule off. 0, 180 and any other value pin the toast to the
        // top, centered horizontally, with side margins; 90 pins it to the left edge and 270 to
        // the right, both centered vertically.
        switch (mOrientation) {
            case 0:
            case 180:
            default:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                params.topMargin = (int) topMargin;
                params.leftMargin = params.rightMargin = (int) sideMargin;
                break;
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                // Only leftMargin is set here; topMargin and rightMargin keep earlier values, e.g.
                // after orientation 0 they still hold the top and side margins.
                params.leftMargin = (int) topMargin;
                break;
            case 270:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                params.rightMargin = (int) topMargin;
                break;
        }

        return params;
    }

    private void showToast(int resourceId) {
        mText.setText(resourceId);
        display();
    }

    private void showToast(String str) {
        mText.setText(str);
        display();
    }

    private void display() {
        // Cancels an earlier dismissal so the new text gets the full 2500 ms.
        mHandler.removeMessages(0);
        if (Util.DEBUG)
            Log.d(TAG, "showing: " + mText.getText());
        show();
        mHandler.sendEmptyMessageDelayed(0, TOAST_DURATION);
    }

}
