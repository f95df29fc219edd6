/*
 * Shows the panorama saving screen (a progress bar, a message, a preview of the captured mosaic
 * and a cancel button) and keeps their placement in step with the device orientation and the
 * panning direction. Three static tables, keyed by orientation (0, 90, 180 or 270) and direction,
 * hold the size, rotation, RelativeLayout rules and bottom margin for each view; updateLayout
 * looks up the current key and applies it through applyLayoutParams. Camera state changes register
 * and unregister the component with Notifier, and onUpdate feeds it preview bitmaps, saving
 * progress and motion deltas. Motion deltas only set mDirection; the layout changes on the next
 * rotate, preview update or inflation. The view fields stay null until inflateViewStub runs, so
 * the layout and progress calls need the stub inflated first.
 */
package com.motorola.camera.ui.v3.uicomponents.panorama;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.uicomponents.AbstractComponent;
import com.motorola.camera.ui.v3.widgets.PanoProgressBar;
import com.motorola.camera.ui.v3.widgets.RotateLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the panorama saving UI: a progress bar, a preview of the mosaic
 * and a cancel button.
 */
public class PanoSavingUIComponent extends AbstractComponent implements Notifier.Listener {
    private static final String TAG = "PanoSavingUIComponent";
    /**
     * Progress bar placement per (orientation, direction). Each row lists all four ALIGN_PARENT
     * verbs, so applying a row also clears rules left over from the previous key.
     */
    private static final Map<ParamKey, CustomLayoutParams> mProgressBarParams = new HashMap<ParamKey, CustomLayoutParams>();
    /**
     * Message placement per (orientation, direction). Each row covers the same six verbs, so a new
     * row replaces the old anchoring instead of adding to it.
     */
    private static final Map<ParamKey, CustomLayoutParams> mMessageParams = new HashMap<ParamKey, CustomLayoutParams>();
    /**
     * Cancel button placement, anchored to the progress bar's outer layout by id. For example, at
     * (0, HORIZONTAL) it sits RIGHT_OF the bar and is vertically centered; at (0, VERTICAL) it
     * sits BELOW the bar and is horizontally centered.
     */
    private static final Map<ParamKey, CustomLayoutParams> mCancelParams = new HashMap<ParamKey, CustomLayoutParams>();
    /**
     * Returned by viewStubInflationStates. It lists only PANO_INIT and is wrapped unmodifiable so
     * callers cannot change it.
     */
    private static final List<States> sInflationStates;
    static {
        List<States> states = new ArrayList<States>();
        states.add(States.PANO_INIT);
        sInflationStates = Collections.unmodifiableList(states);
        // Resources are read while the class loads, so CameraApp.getInstance() must already return
        // a live instance before this class is first touched.
        float horizontalMargin = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.panorama_progressbar_margin);
        // Used as the bottom margin for every progress bar row except (0, HORIZONTAL) and (270,
        // VERTICAL), which use horizontalMargin.
        float problemMargin = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.panorama_progressbar_margin_normal);
        // Only 0, 90, 180 and 270 are keys. Any other orientation makes the lookups in
        // updateLayout return null, and updateLayout then fails when it reads params.mOrientation.
        // Lookups build a fresh ParamKey, so they depend on ParamKey comparing by value.
        mProgressBarParams.put(new ParamKey(0, Direction.HORIZONTAL), new CustomLayoutParams(
                MATCH_PARENT, WRAP_CONTENT, 0, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 1},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 0}
            }, horizontalMargin));
        // A vertical pan in portrait draws the bar rotated 90 degrees, full height, against the
        // right edge. This row is the same as (90, HORIZONTAL), because both describe the same
        // physical layout.
        mProgressBarParams.put(new ParamKey(0, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, MATCH_PARENT, 90, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 1},
                {ALIGN_PARENT_TOP, 0}
            }, problemMargin));
        mProgressBarParams.put(new ParamKey(90, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, MATCH_PARENT, 90, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 1},
                {ALIGN_PARENT_TOP, 0}
            }, problemMargin));
        mProgressBarParams.put(new ParamKey(90, Direction.VERTICAL), new CustomLayoutParams(
                MATCH_PARENT, WRAP_CONTENT, 180, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 1}
            }, problemMargin));
        mProgressBarParams.put(new ParamKey(180, Direction.HORIZONTAL), new CustomLayoutParams(
                MATCH_PARENT, WRAP_CONTENT, 180, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 1}
            }, problemMargin));
        mProgressBarParams.put(new ParamKey(180, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, MATCH_PARENT, 270, new int[][] {
                {ALIGN_PARENT_LEFT, 1},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 0}
            }, problemMargin));
        mProgressBarParams.put(new ParamKey(270, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, MATCH_PARENT, 270, new int[][] {
                {ALIGN_PARENT_LEFT, 1},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 0}
            }, problemMargin));
        // (270, VERTICAL) is the same as (0, HORIZONTAL): a full-width bar with no rotation,
        // pinned to the bottom.
        mProgressBarParams.put(new ParamKey(270, Direction.VERTICAL), new CustomLayoutParams(
                MATCH_PARENT, WRAP_CONTENT, 0, new int[][] {
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_BOTTOM, 1},
                {ALIGN_PARENT_RIGHT, 0},
                {ALIGN_PARENT_TOP, 0}
            }, horizontalMargin));
        // At 0 degrees the message sits at the top, horizontally centered, whichever way the user
        // pans.
        mMessageParams.put(new ParamKey(0, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 0, new int[][] {
                {ALIGN_PARENT_TOP, 1},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        mMessageParams.put(new ParamKey(0, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 0, new int[][] {
                {ALIGN_PARENT_TOP, 1},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        mMessageParams.put(new ParamKey(90, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {ALIGN_PARENT_TOP, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_LEFT, 1},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 0},
                {CENTER_VERTICAL, 1}
            }, 0));
        mMessageParams.put(new ParamKey(90, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {ALIGN_PARENT_TOP, 0},
                {ALIGN_PARENT_BOTTOM, 1},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        mMessageParams.put(new ParamKey(180, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 180, new int[][] {
                {ALIGN_PARENT_TOP, 0},
                {ALIGN_PARENT_BOTTOM, 1},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        mMessageParams.put(new ParamKey(180, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 180, new int[][] {
                {ALIGN_PARENT_TOP, 0},
                {ALIGN_PARENT_BOTTOM, 1},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        mMessageParams.put(new ParamKey(270, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 270, new int[][] {
                {ALIGN_PARENT_TOP, 0},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 1},
                {CENTER_HORIZONTAL, 0},
                {CENTER_VERTICAL, 1}
            }, 0));
        mMessageParams.put(new ParamKey(270, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 270, new int[][] {
                {ALIGN_PARENT_TOP, 1},
                {ALIGN_PARENT_BOTTOM, 0},
                {ALIGN_PARENT_LEFT, 0},
                {ALIGN_PARENT_RIGHT, 0},
                {CENTER_HORIZONTAL, 1},
                {CENTER_VERTICAL, 0}
            }, 0));
        // The non-zero anchor values are view ids. applyLayoutParams passes them as the rule's
        // anchor, and 0 clears that relation.
        mCancelParams.put(new ParamKey(0, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 0, new int[][] {
                {RIGHT_OF, R.id.pano_saving_progress_bar_layout},
                {LEFT_OF, 0},
                {ABOVE, 0},
                {BELOW, 0},
                {CENTER_VERTICAL, 1},
                {CENTER_HORIZONTAL, 0}
            }, 0));
        mCancelParams.put(new ParamKey(0, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 0, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, 0},
                {ABOVE, 0},
                {BELOW, R.id.pano_saving_progress_bar_layout},
                {CENTER_VERTICAL, 0},
                {CENTER_HORIZONTAL, 1}
            }, 0));
        mCancelParams.put(new ParamKey(90, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, 0},
                {ABOVE, R.id.pano_saving_progress_bar_layout},
                {BELOW, 0},
                {CENTER_VERTICAL, 0},
                {CENTER_HORIZONTAL, 1}
            }, 0));
        mCancelParams.put(new ParamKey(90, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, R.id.pano_saving_progress_bar_layout},
                {LEFT_OF, 0},
                {ABOVE, 0},
                {BELOW, 0},
                {CENTER_VERTICAL, 1},
                {CENTER_HORIZONTAL, 0}
            }, 0));
        mCancelParams.put(new ParamKey(180, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, R.id.pano_saving_progress_bar_layout},
                {ABOVE, 0},
                {BELOW, 0},
                {CENTER_VERTICAL, 1},
                {CENTER_HORIZONTAL, 0}
            }, 0));
        mCancelParams.put(new ParamKey(180, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, 0},
                {ABOVE, R.id.pano_saving_progress_bar_layout},
                {BELOW, 0},
                {CENTER_VERTICAL, 0},
                {CENTER_HORIZONTAL, 1}
            }, 0));
        mCancelParams.put(new ParamKey(270, Direction.HORIZONTAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, 0},
                {ABOVE, 0},
                {BELOW, R.id.pano_saving_progress_bar_layout},
                {CENTER_VERTICAL, 0},
                {CENTER_HORIZONTAL, 1}
            }, 0));
        mCancelParams.put(new ParamKey(270, Direction.VERTICAL), new CustomLayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 90, new int[][] {
                {RIGHT_OF, 0},
                {LEFT_OF, R.id.pano_saving_progress_bar_layout},
                {ABOVE, 0},
                {BELOW, 0},
                {CENTER_VERTICAL, 1},
                {CENTER_HORIZONTAL, 0}
            }, 0));
    }

    /**
     * All view fields below are set in inflateViewStub and stay null until then.
     */
    private PanoProgressBar mProgressBar;
    private RotateLayout mProgressLayout;
    private RelativeLayout mProgressSubLayout;
    private RotateLayout mMessageLayout;
    private RotateLayout mPreviewImageLayout;
    private ImageView mPreviewImage;
    private ImageView mCancelButton;

    //Direction the user is panning in, relative to the current orientation.
    //Determines whether the progress bar is drawn vertically or horizontally.
    private Direction mDirection = Direction.HORIZONTAL;
    /**
     * Stays 0 until the first PANO_PREVIEW arrives. Until then updateLayout rotates the preview by
     * mOrientation + 360.
     */
    private int mCapturedOrientation;

    /**
     * Only stores the parent view and handler through AbstractComponent. No views are looked up
     * here.
     */
    public PanoSavingUIComponent(View parentView, EventListener handler) {
        super(parentView, handler);
    }

    /**
     * The stub is inflated exactly when mViewStub becomes null (inflateViewStub clears it). Until
     * then the view fields are null, so the rotation is recorded but the layout update is skipped.
     * It will be applied when inflateViewStub calls updateLayout.
     */
    @Override
    public void rotate(int orientation) {
        if (Util.VERBOSE) Log.v(TAG, "rotate: " + orientation);
        super.rotate(orientation);
        if (mViewStub != null) {
            return;
        }
        updateLayout();
    }

    /**
     * Listeners are added at PANO_INIT and removed at PANO_CLEANUP, ERROR or CLOSE. Between those
     * states onUpdate receives preview, motion and saving-progress updates.
     */
    @Override
    public void onCameraStateEntry(States state) {
        super.onCameraStateEntry(state);
        switch (state) {
            case PANO_INIT:
                Notifier.getInstance().addListener(Notifier.TYPE.PANO_PREVIEW, this);
                Notifier.getInstance().addListener(Notifier.TYPE.PANO_PROGRESS, this);
                Notifier.getInstance().addListener(Notifier.TYPE.PANO_SAVING_PROGRESS, this);
                break;
            // mProgressBar is used without a null check, so the stub must already be inflated when
            // saving starts. viewStubInflationStates names PANO_INIT for that.
            case PANO_SAVING:
                mProgressBar.reset();
                show();
                break;
            case PANO_CLEANUP:
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_PREVIEW, this);
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_PROGRESS, this);
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_SAVING_PROGRESS, this);
                break;
            // ERROR and CLOSE can happen before inflation, so the view is removed and the bar is
            // reset only when the stub exists. This avoids touching a null mProgressBar.
            case ERROR:
            case CLOSE:
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_PREVIEW, this);
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_PROGRESS, this);
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_SAVING_PROGRESS, this);
                if (isViewStubInflated()) {
                    remove();
                    mProgressBar.reset();
                }
                break;
        }
    }

    /**
     * Hides the saving UI, if it is inflated, as the preview start-up state ends. Later,
     * PANO_SAVING shows it again.
     */
    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        switch (state) {
            case PANO_INIT_START_PREVIEW:
                if (isViewStubInflated()) {
                    remove();
                }
                break;
        }
    }

    /**
     * The notification's runtime type depends on notificationType. PANO_PREVIEW and PANO_PROGRESS
     * carry a Bundle, and PANO_SAVING_PROGRESS carries an Integer. A mismatched payload throws
     * ClassCastException.
     */
    @Override
    public void onUpdate(Notifier.TYPE notificationType, Object notification) {
        switch (notificationType) {
            case PANO_PREVIEW:
                // The preview bitmap and captured orientation are stored first, so updateLayout
                // computes the preview rotation from the new mCapturedOrientation.
                handleMosaicPreviewImage((Bundle) notification);
                updateLayout();
                break;
            case PANO_SAVING_PROGRESS:
                // Compared against the maximum of 100 set in inflateViewStub.
                mProgressBar.setProgress(((Integer) notification).intValue());
                break;
            // Only mDirection changes here. Nothing is relaid out until the next updateLayout.
            case PANO_PROGRESS:
                Bundle motion = (Bundle) notification;
                float deltaX = motion.getFloat("progressX");
                float deltaY = motion.getFloat("progressY");
                // Deltas are in sensor axes, so which axis counts as vertical swaps with the
                // orientation. Example: orientation 0, deltaX 5, deltaY -2 gives 5 > 2, so
                // VERTICAL. At orientation 90 the same deltas give 5 < 2, which is false, so
                // HORIZONTAL. Equal magnitudes give HORIZONTAL in both cases.
                final boolean isPortrait = mOrientation == 0 || mOrientation == 180;
                final boolean isVertical = isPortrait ? Math.abs(deltaX) > Math.abs(deltaY)
                        : Math.abs(deltaX) < Math.abs(deltaY);
                mDirection = isVertical ? Direction.VERTICAL : Direction.HORIZONTAL;
                break;
        }
    }

    /**
     * Replaces the stub with its inflated view and clears mViewStub. This marks the component as
     * inflated for rotate.
     */
    @Override
    protected void inflateViewStub() {
        mParentView = mViewStub.inflate();
        mViewStub = null;
        mProgressBar = mParentView.findViewById(R.id.pano_saving_progress_bar);
        mProgressLayout = mParentView.findViewById(R.id.pano_saving_progress_bar_layout);
        mProgressSubLayout = mParentView.findViewById(R.id.pano_saving_sub_layout);
        mMessageLayout = mParentView.findViewById(R.id.pano_saving_msg_layout);

        mPreviewImageLayout = mParentView.findViewById(R.id.pano_saving_image_rotate_layout);
        mPreviewImage = mParentView.findViewById(R.id.pano_saving_preview_image);

        // The cancel button dispatches a review cancel event.
        mCancelButton = mParentView.findViewById(R.id.pano_review_cancel_button);
        // Clicking dispatches REVIEW_CANCEL through the component's event handler. The button does
        // not hide or reset anything itself.
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEventHandler.dispatchEvent(new Event(Event.ACTION.REVIEW_CANCEL));
            }
        });

        // Colors are taken from resources. The indicator width of 20 and the maximum of 100 mean
        // saving progress values are percentages.
        Resources res = CameraApp.getInstance().getResources();
        mProgressBar.setBackgroundColor(res
                .getColor(R.color.pano_progress_empty));
        mProgressBar.setDoneColor(res
                .getColor(R.color.pano_progress_done));
        mProgressBar.setIndicatorColor(res
                .getColor(R.color.pano_progress_indication));
        mProgressBar.setIndicatorWidth(20);
        mProgressBar.setMaxProgress(100);

        // Places every view for the orientation and direction current at inflation. Without this
        // the views keep their XML layout until the next rotate or preview update.
        updateLayout();
    }

    /**
     * Consulted by AbstractComponent to decide which state entries cause inflation.
     */
    @Override
    protected List<States> viewStubInflationStates() {
        return sInflationStates;
    }

    /**
     * Reads "orientation" and "preview" from the Bundle. It sets the bitmap before the rotation so
     * the rotated layout shows the new image.
     */
    private void handleMosaicPreviewImage(Bundle motion) {
        mCapturedOrientation = motion.getInt("orientation");
        if (Util.VERBOSE) Log.v(TAG, "mOrientation: " + mOrientation + ", captured orientation: " + mCapturedOrientation);
        Bitmap capture = motion.getParcelable("preview");
        mPreviewImage.setImageBitmap(capture);

        //Rotates the preview to match the orientation the mosaic was captured in
        mPreviewImageLayout.setOrientation(mOrientation + (360 - mCapturedOrientation));
    }

    /**
     * Needs the views inflated and mOrientation set to one of 0, 90, 180 or 270. Otherwise a view
     * field or a looked-up row is null. Size and rules go on the inner sub layout, while the
     * rotation goes on the outer RotateLayout that the cancel button's rules name as their anchor.
     */
    public void updateLayout() {
        CustomLayoutParams params = mProgressBarParams.get(new ParamKey(mOrientation, mDirection));
        CustomLayoutParams messageParams = mMessageParams.get(new ParamKey(mOrientation, mDirection));
        CustomLayoutParams cancelParams = mCancelParams.get(new ParamKey(mOrientation, mDirection));

        applyLayoutParams(mProgressSubLayout, params);
        mProgressLayout.setOrientation(params.mOrientation);

        applyLayoutParams(mMessageLayout, messageParams);
        mMessageLayout.setOrientation(messageParams.mOrientation);

        // The cancel rules apply only size and placement. The button is not rotated here.
        applyLayoutParams(mCancelButton, cancelParams);
        // Recomputed on every layout pass, so the preview follows device rotation relative to the
        // orientation it was captured in.
        mPreviewImageLayout.setOrientation(mOrientation + (360 - mCapturedOrientation));
    }

    /**
     * The view's existing params must be RelativeLayout.LayoutParams, or the cast throws. They are
     * edited in place and set back through setLayoutParams to request a new layout. The row's
     * rotation field is not used here; callers apply it separately.
     */
    private static void applyLayoutParams(View v, CustomLayoutParams params) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
        lp.width = params.mWidth;
        lp.height = params.mHeight;
        for (int[] rule : params.mRules) {
            // 1 enables the rule; any other value is used as the rule's anchor (0 clears it)
            if (rule[1] == 1) {
                // The single-argument addRule turns the verb on with RelativeLayout's TRUE value.
                // For example, {ALIGN_PARENT_BOTTOM, 1} pins the view to the bottom.
                lp.addRule(rule[0]);
            } else {
                // With 0, the verb is cleared. With a view id, the view is anchored to that view,
                // as in {BELOW, R.id.pano_saving_progress_bar_layout}.
                lp.addRule(rule[0], rule[1]);
            }
        }
        // Cast to int. The values come from getDimensionPixelSize, which already returns whole
        // pixels, or are 0.
        lp.bottomMargin = (int) params.mMargin;
        v.setLayoutParams(lp);
    }
}
