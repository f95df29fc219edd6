/*
 * Builds an in-app dialog and shows it inside a given ViewGroup rather than in a window of its
 * own. A caller fills an AlertPopupData and passes it through Builder. The constructor inflates
 * the layout and hides every part left unset, and showPopup then attaches the popup and animates
 * it in. A button tap or dismiss detaches it, applies the do-not-show-again check box to the
 * data's setting and calls the dismiss listener; cancel only detaches it. mShowing guards every
 * step, so a repeated show or dismiss does nothing.
 */
package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.ISetting;

/**
 * In-app dialog laid over the camera UI. It covers the whole parent, so touches do not reach the
 * camera underneath, and its card turns with the device orientation. A button tap runs the
 * button's listener and then dismisses the popup.
 */
public class AlertPopup {
    private static final String TAG = AlertPopup.class.getSimpleName();

    /**
     * Listener of a popup button.
     */
    public interface OnClickListener {
        void onClick(AlertPopup popup);
    }

    /**
     * Called once the popup has been dismissed, whichever button was used.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * What a popup shows. Resource ids left at 0 are not shown.
     */
    public static class AlertPopupData {
        /**
         * An alpha of 153 out of 255 dims the camera view behind the card by about 60 percent.
         */
        public static final int DEFAULT_BACKGROUND_ALPHA = 153;

        public int title;
        public int message;
        /**
         * Shown instead of the message resource when set.
         */
        public String messageText;
        /**
         * Drawable shown above the message; an AnimationDrawable is started.
         */
        public int animDrawable;
        /**
         * Alpha, 0-255, of the dim layer behind the card.
         */
        public int backgroundAlpha = DEFAULT_BACKGROUND_ALPHA;
        /**
         * When set, a "do not show again" check box is shown; dismissing with it checked sets
         * this setting to false.
         */
        public ISetting<Boolean> dismissFutureDialogSetting;

        /**
         * These fields are set only in pairs, through setPositiveButton and setNegativeButton, and
         * the popup constructor reads them directly. A text of 0 hides that button, and a null
         * listener still lets the button dismiss the popup.
         */
        private int mPositiveText;
        private OnClickListener mPositiveListener;
        private int mNegativeText;
        private OnClickListener mNegativeListener;
        private OnDismissListener mDismissListener;

        public void setPositiveButton(int textRes, OnClickListener listener) {
            mPositiveText = textRes;
            mPositiveListener = listener;
        }

        public void setNegativeButton(int textRes, OnClickListener listener) {
            mNegativeText = textRes;
            mNegativeListener = listener;
        }

        public void setOnDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final ViewGroup mParent;
        /**
         * A fresh, empty data object, so calling create without setAlertPopupData gives a popup
         * with no title, message, image or buttons.
         */
        private AlertPopupData mData = new AlertPopupData();

        public Builder(Context context, ViewGroup parent) {
            mContext = context;
            mParent = parent;
        }

        public Builder setAlertPopupData(AlertPopupData data) {
            // The object is held, not copied. The constructor reads it once, but dismiss reads its
            // setting and dismiss listener again when it runs, so later changes to those fields
            // take effect. A null here makes create throw when the constructor reads the title.
            mData = data;
            return this;
        }

        public AlertPopup create() {
            return new AlertPopup(mContext, mParent, mData);
        }
    }

    private final ViewGroup mParent;
    private final AlertPopupData mData;
    private final View mRoot;
    private final RotateLayout mCard;
    private final CheckBox mDismissCheckBox;
    /**
     * True from showPopup until remove. Button taps, repeated shows and dismissals all check it.
     */
    private boolean mShowing;

    private AlertPopup(Context context, ViewGroup parent, AlertPopupData data) {
        mParent = parent;
        mData = data;
        // Inflated with the parent so it gets the parent's layout params, but not attached;
        // showPopup adds it.
        mRoot = LayoutInflater.from(context).inflate(R.layout.alert_popup, parent, false);
        mCard = mRoot.findViewById(R.id.contentPanel);

        Drawable background = mRoot.findViewById(R.id.alert_background).getBackground();
        if (background != null) {
            // mutate gives this view its own drawable state, so the alpha does not change other
            // views that use the same background resource.
            background.mutate().setAlpha(data.backgroundAlpha);
        }

        TextView title = mRoot.findViewById(R.id.alertTitle);
        if (data.title != 0) {
            title.setText(data.title);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView message = mRoot.findViewById(R.id.message);
        // messageText takes priority over the message resource; when neither is set, the message
        // view is removed from the layout.
        if (data.messageText != null) {
            message.setText(data.messageText);
        } else if (data.message != 0) {
            message.setText(data.message);
        } else {
            message.setVisibility(View.GONE);
        }

        ImageView image = mRoot.findViewById(R.id.dialog_drawable);
        if (data.animDrawable != 0) {
            image.setImageResource(data.animDrawable);
            // Only an AnimationDrawable is started; any other drawable is simply shown.
            if (image.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) image.getDrawable()).start();
            }
        } else {
            image.setVisibility(View.GONE);
        }

        mDismissCheckBox = mRoot.findViewById(R.id.dialog_dismiss_checkbox);
        mDismissCheckBox.setVisibility(
                data.dismissFutureDialogSetting != null ? View.VISIBLE : View.GONE);

        // button1 carries the positive action and button2 the negative one.
        setupButton((Button) mRoot.findViewById(R.id.button1), data.mPositiveText,
                data.mPositiveListener);
        setupButton((Button) mRoot.findViewById(R.id.button2), data.mNegativeText,
                data.mNegativeListener);
    }

    private void setupButton(Button button, int text, final OnClickListener listener) {
        if (text == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that arrives after the popup was removed does nothing, so a listener runs
                // at most once per showing.
                if (!mShowing) {
                    return;
                }
                if (listener != null) {
                    listener.onClick(AlertPopup.this);
                }
                // The listener runs before dismiss, so it still sees isShowing as true and the
                // check box in its current state.
                dismiss();
            }
        });
    }

    /**
     * Adds the popup on top of the parent, turned to the given orientation.
     */
    public void showPopup(int orientation) {
        if (mShowing) {
            return;
        }
        if (Util.DEBUG) Log.d(TAG, "showPopup orientation: " + orientation);
        mShowing = true;
        // The orientation is set before the view is attached, so the card is laid out turned from
        // its first frame.
        mCard.setOrientation(orientation);
        mParent.addView(mRoot);
        mCard.startAnimation(AnimationUtils.loadAnimation(mParent.getContext(),
                R.anim.setting_popup_grow_fade_in));
    }

    /**
     * Can be called while the popup is shown to follow device rotation; showPopup sets the
     * orientation again in any case.
     */
    public void setOrientation(int orientation) {
        mCard.setOrientation(orientation);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Closes the popup: applies the "do not show again" choice, removes the popup and runs the
     * dismiss listener.
     */
    public void dismiss() {
        // remove returns false when the popup is not showing, so a second dismiss neither touches
        // the setting nor calls the listener again.
        if (!remove()) {
            return;
        }
        if (mData.dismissFutureDialogSetting != null && mDismissCheckBox.isChecked()) {
            // The setting is only ever cleared here, never set back to true.
            mData.dismissFutureDialogSetting.setValue(false);
        }
        if (mData.mDismissListener != null) {
            mData.mDismissListener.onDismiss();
        }
    }

    /**
     * Removes the popup without running any listener.
     */
    public void cancel() {
        remove();
    }

    private boolean remove() {
        if (!mShowing) {
            return false;
        }
        // Cleared before the fade-out starts, so taps during the fade-out are ignored.
        mShowing = false;
        // The popup leaves the hierarchy at once; it is only drawn until the fade-out ends.
        mParent.startViewTransition(mRoot);
        mParent.removeView(mRoot);
        Animation fadeOut = AnimationUtils.loadAnimation(mParent.getContext(),
                R.anim.setting_popup_shrink_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends the transition, so the parent stops drawing the detached view.
                mParent.endViewTransition(mRoot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRoot.startAnimation(fadeOut);
        return true;
    }
}
