/*
 * Drives the panorama sweep indicator: a progress bar, two direction arrows and a message box laid
 * out around the preview while a panorama is captured. Camera state changes reach
 * onCameraStateEntry and onCameraStateExit. These register the component for PANO_PROGRESS
 * notifications, show or hide the views and set mCapturing. Each notification then flows through
 * onUpdate into handleMosaicViewFinderInfo. On the first update whose dominant progress exceeds 5,
 * that method picks a sweep direction, moves the views using static tables keyed by screen
 * orientation and direction, and sizes the bar from the preview size; later updates advance the
 * bar, warn about speed or direction and, at the limit, dispatch a shutter event. The views exist
 * only after inflateViewStub, and the only state listed for inflation is PANO_INIT.
 */
package com.motorola.camera.ui.v3.uicomponents.panorama;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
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
 * Implements Notifier.Listener so Notifier can call onUpdate. mCapturing decides whether those
 * calls change anything. All layout and arrow tables are static, so every instance shares them.
 */
public class PanoProgressUIComponent extends AbstractComponent implements Notifier.Listener {

    /**
     * Immutable pair saying which of the two arrow layouts to show. Every entry placed in
     * mArrowVisibilityMap has exactly one of the two flags set.
     */
    private static class ArrowVisibility {
        public ArrowVisibility(boolean left, boolean right) {
            mLeftVisible = left;
            mRightVisible = right;
        }

        public final boolean mLeftVisible;
        public final boolean mRightVisible;
    };

    /**
     * Lookup key for mArrowVisibilityMap, built from the sign of the progress, the screen
     * orientation in degrees and the chosen sweep direction. handleMosaicViewFinderInfo builds a
     * fresh key for each lookup. The map can find entries only because equals and hashCode compare
     * these three values rather than object identity.
     */
    private static class ArrowKey {
        ArrowKey(boolean positionAngle, int orientation, Direction horizontal) {
            super();
            this.mPositionAngle = positionAngle;
            this.mOrientation = orientation;
            this.mDirection = horizontal;
        }

        /**
         * Matches only an object of exactly the same class with all three fields equal; mDirection
         * is compared by reference with ==.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ArrowKey otherKey = (ArrowKey) obj;
            return mOrientation == otherKey.mOrientation && mPositionAngle == otherKey.mPositionAngle
                    && mDirection == otherKey.mDirection;
        }

        /**
         * Combines the fields with the multiply-by-31 scheme, so keys equal under equals hash
         * alike. Example: for (true, 90, d) the first steps give 1 and then 31 * 1 + 90 = 121, and
         * the result is 31 * 121 plus the hash of d. A null direction contributes 0.
         */
        @Override
        public int hashCode() {
            int result = mPositionAngle ? 1 : 0;
            result = 31 * result + mOrientation;
            result = 31 * result + (mDirection != null ? mDirection.hashCode() : 0);
            return result;
        }

        /**
         * True when the truncated dominant progress was positive at the moment the sweep direction
         * was chosen.
         */
        public final boolean mPositionAngle;
        /**
         * Screen orientation in degrees; the map holds entries only for 0, 90, 180 and 270.
         */
        public final int mOrientation;
        public final Direction mDirection;
    };

    // nominal preview resolution covered by the full sweep angle
    private static final int NOM_SWEEP_RESOLUTION = 640;

    // sweep angle for full 'global' view
    private static final int MAX_SWEEP_ANGLE = 160;
    /**
     * Limit on the absolute panning rate, checked on X and Y separately. Exceeding it on either
     * axis alone is enough to show the too-fast message.
     */
    private static final float PANNING_SPEED_THRESHOLD = 2.5f;

    private static final String TAG = PanoProgressUIComponent.class.getSimpleName();

    /**
     * Set by inflateViewStub. This and the other view fields below stay null until then, so any
     * method touching them needs the stub inflated first.
     */
    private PanoProgressBar mProgressBar;
    /**
     * Rotated container of the bar. It receives the rotation from the progress-bar table, but the
     * table's layout params go to mProgressSubLayout instead.
     */
    private RotateLayout mProgressLayout;
    /**
     * RelativeLayout child that the progress-bar table positions. The message-box entries anchor
     * to its id, R.id.pano_progress_sub_layout.
     */
    private RelativeLayout mProgressSubLayout;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    /**
     * Arrow containers. Their visibility comes from mArrowVisibilityMap; their position and
     * rotation come from mLeftArrowParams and mRightArrowParams.
     */
    private RotateLayout mLeftArrowLayout;
    private RotateLayout mRightArrowLayout;
    /**
     * Message box shared by the too-fast, wrong-direction and preparing texts. Unlike the other
     * layouts, it follows rotate() directly.
     */
    private RotateLayout mErrorLayout;
    private TextView mErrorMessageView;

    /**
     * Normal and warning colours for the bar's indicator, read once in inflateViewStub. The
     * warning colour serves both the too-fast and the wrong-direction cases.
     */
    private int mIndicatorColor;
    private int mIndicatorColorFast;
    /**
     * Set on entering PANO_CAPTURE and cleared on leaving it or on entering PANO_CLEANUP, ERROR or
     * CLOSE. While false, progress notifications are ignored.
     */
    private boolean mCapturing;
    /**
     * Sweep limit in the bar's progress units, computed by setMaxSweepAngle. When the progress
     * reaches it in absolute value, the shutter event is dispatched.
     */
    private int mMaxSweepAngle;

    /**
     * Shown in PANO_INIT only for a square preview aspect ratio; hidden for other ratios and on
     * teardown.
     */
    private View mBottomPadding;

    /**
     * Layout tables for the four positioned views, each keyed by screen orientation (0, 90, 180 or
     * 270) and sweep direction. The static block fills all four maps with the same eight keys, and
     * movePanProgressBar relies on that when it reads one entry from each.
     */
    private static final Map<ParamKey, CustomLayoutParams> mProgressBarParams = new HashMap<ParamKey, CustomLayoutParams>();
    private static final Map<ParamKey, CustomLayoutParams> mErrorParams = new HashMap<ParamKey, CustomLayoutParams>();
    private static final Map<ParamKey, CustomLayoutParams> mLeftArrowParams = new HashMap<ParamKey, CustomLayoutParams>();
    private static final Map<ParamKey, CustomLayoutParams> mRightArrowParams = new HashMap<ParamKey, CustomLayoutParams>();

    /**
     * Chooses which arrow to show for a given progress sign, orientation and direction.
     */
    private static final Map<ArrowKey, ArrowVisibility> mArrowVisibilityMap = new HashMap<ArrowKey, ArrowVisibility>();

    /**
     * Unmodifiable list returned by viewStubInflationStates; it holds only PANO_INIT.
     */
    private static final List<States> sInflationStates;
    static {
        // Runs once when the class is loaded and reads dimensions through CameraApp.getInstance(),
        // so the application instance must exist before this class is first used. It builds the
        // inflation list first and then fills every table.
        List<States> states = new ArrayList<States>();
        states.add(States.PANO_INIT);
        sInflationStates = Collections.unmodifiableList(states);

        // getDimensionPixelSize returns whole pixels; the values are kept as float and cast back
        // to int when applied as bottomMargin. panoProgressBarMargin is used only by the two
        // entries that align the bar to the parent bottom; the other six use the normal margin.
        final float panoProgressBarMargin =  CameraApp.getInstance().getResources().getDimensionPixelSize(R.dimen.panorama_progressbar_margin);
        final float panoProgressBarMarginNormal = CameraApp.getInstance().getResources().getDimensionPixelSize(R.dimen.panorama_progressbar_margin_normal);

        // Rule entries: {verb, value}; a value of 1 enables the verb, 0 removes it, any other value is an anchor id
        mProgressBarParams.put(
                new ParamKey(0, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMargin));

        // Full-height variant along the parent's right edge: width wraps and height matches the
        // parent. The third argument is 270 here and 180 for the full-width entries.
        mProgressBarParams.put(
                new ParamKey(0, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMarginNormal));

        mProgressBarParams.put(
                new ParamKey(90, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMarginNormal));

        // Top-edge variant. The margin is still applied as bottomMargin by applyLayoutParams,
        // whichever edge the entry chooses.
        mProgressBarParams.put(
                new ParamKey(90, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 1
                                }
                        },
                        panoProgressBarMarginNormal));

        mProgressBarParams.put(
                new ParamKey(180, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 1
                                }
                        },
                        panoProgressBarMarginNormal));

        // Left-edge variant, shared with (270, HORIZONTAL).
        mProgressBarParams.put(
                new ParamKey(180, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMarginNormal));

        mProgressBarParams.put(
                new ParamKey(270, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMarginNormal));

        // Same values as (0, HORIZONTAL), including the larger bottom-edge margin.
        mProgressBarParams.put(
                new ParamKey(270, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_BOTTOM, 1
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0
                                },
                                {
                                        RelativeLayout.ALIGN_PARENT_TOP, 0
                                }
                        },
                        panoProgressBarMargin));

        // Each message-box entry names the same six verbs, anchoring to the sub-layout on one side
        // and centring on the other axis. The anchor side faces away from the edge the bar takes
        // for the same key: a bottom bar gives ABOVE, right gives LEFT_OF, top gives BELOW and
        // left gives RIGHT_OF. Every margin is 0, so applying an entry also resets bottomMargin to
        // 0.
        mErrorParams.put(
                new ParamKey(0, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Bar on the right edge: the box goes LEFT_OF the sub-layout, centred vertically. (90,
        // HORIZONTAL) repeats this.
        mErrorParams.put(
                new ParamKey(0, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        mErrorParams.put(
                new ParamKey(90, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Bar on the top edge: the box goes BELOW the sub-layout, centred horizontally. (180,
        // HORIZONTAL) repeats this.
        mErrorParams.put(
                new ParamKey(90, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mErrorParams.put(
                new ParamKey(180, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Bar on the left edge: the box goes RIGHT_OF the sub-layout, centred vertically. (270,
        // HORIZONTAL) repeats this.
        mErrorParams.put(
                new ParamKey(180, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        mErrorParams.put(
                new ParamKey(270, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Same as (0, HORIZONTAL): the box sits above the bottom bar.
        mErrorParams.put(
                new ParamKey(270, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.ABOVE, R.id.pano_progress_sub_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Each left-arrow entry anchors beside the bar's layout on one side, centres on the other
        // axis and passes a third argument of 0, 90, 180 or 270. For every key, the right-arrow
        // entry uses the opposite verb (LEFT_OF against RIGHT_OF, BELOW against ABOVE) with the
        // same third argument, so the two arrows flank the bar.
        mLeftArrowParams.put(
                new ParamKey(0, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Bar on the right edge: the left arrow stacks BELOW the bar layout with 90. (90,
        // HORIZONTAL) repeats this.
        mLeftArrowParams.put(
                new ParamKey(0, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        90,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mLeftArrowParams.put(
                new ParamKey(90, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        90,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Bar on the top edge: the left arrow goes RIGHT_OF the bar layout with 180. (180,
        // HORIZONTAL) repeats this.
        mLeftArrowParams.put(
                new ParamKey(90, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        mLeftArrowParams.put(
                new ParamKey(180, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Bar on the left edge: the left arrow goes ABOVE the bar layout with 270. (270,
        // HORIZONTAL) repeats this.
        mLeftArrowParams.put(
                new ParamKey(180, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mLeftArrowParams.put(
                new ParamKey(270, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Same as (0, HORIZONTAL): the left arrow goes LEFT_OF the bar layout with 0.
        mLeftArrowParams.put(
                new ParamKey(270, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Right-arrow entries mirror the left-arrow ones key by key.
        mRightArrowParams.put(
                new ParamKey(0, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Right-edge bar: the right arrow goes ABOVE the bar layout, where the left arrow goes
        // BELOW.
        mRightArrowParams.put(
                new ParamKey(0, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        90,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mRightArrowParams.put(
                new ParamKey(90, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        90,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mRightArrowParams.put(
                new ParamKey(90, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        mRightArrowParams.put(
                new ParamKey(180, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        180,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        mRightArrowParams.put(
                new ParamKey(180, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        mRightArrowParams.put(
                new ParamKey(270, Direction.HORIZONTAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        270,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, 0
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 1
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 0
                                }
                        },
                        0.0f));

        // Mirror of the (270, VERTICAL) left-arrow entry: RIGHT_OF instead of LEFT_OF.
        mRightArrowParams.put(
                new ParamKey(270, Direction.VERTICAL),
                new CustomLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        0,
                        new int[][] {
                                {
                                        RelativeLayout.LEFT_OF, 0
                                },
                                {
                                        RelativeLayout.RIGHT_OF, R.id.pano_pan_progress_bar_layout
                                },
                                {
                                        RelativeLayout.ABOVE, 0
                                },
                                {
                                        RelativeLayout.BELOW, 0
                                },
                                {
                                        RelativeLayout.CENTER_HORIZONTAL, 0
                                },
                                {
                                        RelativeLayout.CENTER_VERTICAL, 1
                                }
                        },
                        0.0f));

        // Each pair of entries flips with the progress sign, and every entry shows exactly one
        // arrow. Positive progress selects the left arrow for (0, HORIZONTAL), (0, VERTICAL), (90,
        // HORIZONTAL) and (270, VERTICAL) and the right arrow for the other four keys; negative
        // progress selects the other arrow.
        mArrowVisibilityMap.put(new ArrowKey(true, 0, Direction.HORIZONTAL),
                new ArrowVisibility(true, false));
        mArrowVisibilityMap.put(new ArrowKey(false, 0, Direction.HORIZONTAL),
                new ArrowVisibility(false, true));

        mArrowVisibilityMap.put(new ArrowKey(true, 0, Direction.VERTICAL),
                new ArrowVisibility(true, false));
        mArrowVisibilityMap.put(new ArrowKey(false, 0, Direction.VERTICAL),
                new ArrowVisibility(false, true));

        mArrowVisibilityMap.put(new ArrowKey(true, 90, Direction.HORIZONTAL),
                new ArrowVisibility(true, false));
        mArrowVisibilityMap.put(new ArrowKey(false, 90, Direction.HORIZONTAL),
                new ArrowVisibility(false, true));

        // The mapping flips relative to (90, HORIZONTAL): positive progress shows the right arrow.
        mArrowVisibilityMap.put(new ArrowKey(true, 90, Direction.VERTICAL),
                new ArrowVisibility(false, true));
        mArrowVisibilityMap.put(new ArrowKey(false, 90, Direction.VERTICAL),
                new ArrowVisibility(true, false));

        // From here through (270, HORIZONTAL), positive progress shows the right arrow.
        mArrowVisibilityMap.put(new ArrowKey(true, 180, Direction.HORIZONTAL),
                new ArrowVisibility(false, true));
        mArrowVisibilityMap.put(new ArrowKey(false, 180, Direction.HORIZONTAL),
                new ArrowVisibility(true, false));

        mArrowVisibilityMap.put(new ArrowKey(true, 180, Direction.VERTICAL),
                new ArrowVisibility(false, true));
        mArrowVisibilityMap.put(new ArrowKey(false, 180, Direction.VERTICAL),
                new ArrowVisibility(true, false));

        mArrowVisibilityMap.put(new ArrowKey(true, 270, Direction.HORIZONTAL),
                new ArrowVisibility(false, true));
        mArrowVisibilityMap.put(new ArrowKey(false, 270, Direction.HORIZONTAL),
                new ArrowVisibility(true, false));

        // Matches (0, HORIZONTAL): positive progress shows the left arrow.
        mArrowVisibilityMap.put(new ArrowKey(true, 270, Direction.VERTICAL),
                new ArrowVisibility(true, false));
        mArrowVisibilityMap.put(new ArrowKey(false, 270, Direction.VERTICAL),
                new ArrowVisibility(false, true));
    }

    /**
     * Passes the stub and event handler to the base class. The views are looked up later in
     * inflateViewStub, not here.
     */
    public PanoProgressUIComponent(View viewstub, EventListener eventHandler) {
        super(viewstub, eventHandler);
    }

    /**
     * The base call runs first. PANO_CLEANUP and ERROR have empty blocks without break, so they
     * fall through to CLOSE and share its teardown.
     */
    @Override
    public void onCameraStateEntry(States cameraState) {
        super.onCameraStateEntry(cameraState);

        switch (cameraState) {
            case PANO_INIT: {
                // Registration happens here, before PANO_CAPTURE sets mCapturing; until then,
                // handleMosaicViewFinderInfo returns at once.
                Notifier.getInstance().addListener(Notifier.TYPE.PANO_PROGRESS, this);

                // mBottomPadding is dereferenced below, so the views must already be inflated when
                // this case runs.
                PreviewSize panoSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
                boolean isSquare = PreviewSize.isAspectRatio(panoSize, PreviewSize.AspectRatio.SQUARE);
                // VISIBLE for square previews and GONE otherwise, so the padding takes no space
                // for other aspect ratios.
                mBottomPadding.setVisibility(isSquare ? View.VISIBLE : View.GONE);
                break;
            }
            case PANO_CAPTURE: {
                // All indicator views start hidden. The bar becomes visible only in
                // handleMosaicViewFinderInfo once progress passes 5, and that method's isShown()
                // check depends on it being GONE here.
                mParentView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mLeftArrowLayout.setVisibility(View.GONE);
                mRightArrowLayout.setVisibility(View.GONE);
                mProgressBar.reset();
                mProgressBar.setIndicatorWidth(20);
                // Provisional limit assuming a horizontal sweep. It is recomputed once
                // handleMosaicViewFinderInfo chooses the actual direction.
                setMaxSweepAngle(Direction.HORIZONTAL);

                mProgressBar.setMaxProgress(mMaxSweepAngle);
                // Set after the bar is configured; from now on, progress notifications are handled
                // against the new limit.
                mCapturing = true;
                break;
            }
            case PANO_GET_PREVIEW: {
                // Reuses the message box for the preparing text, at whatever position
                // movePanProgressBar last applied. The parent view is still visible because
                // leaving PANO_CAPTURE does not hide it.
                mErrorMessageView.setText(R.string.dialog_panorama_preparing_panorama);
                mErrorLayout.setVisibility(View.VISIBLE);
                break;
            }
            case PANO_CLEANUP: {
            }
            case ERROR: {
            }
            case CLOSE: {
                // Unregistering stops further progress callbacks. The view work below is skipped
                // when the stub has not been inflated, because the view fields are still null
                // then.
                Notifier.getInstance().removeListener(Notifier.TYPE.PANO_PROGRESS, this);

                if (isViewStubInflated()) {
                    mParentView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mErrorLayout.setVisibility(View.GONE);
                    mLeftArrowLayout.setVisibility(View.GONE);
                    mRightArrowLayout.setVisibility(View.GONE);
                    mBottomPadding.setVisibility(View.GONE);
                    // Clearing the flag makes any late notification a no-op.
                    mCapturing = false;
                }
                break;
            }
        }
    }

    /**
     * Leaving PANO_CAPTURE hides the bar, arrows and message but keeps the parent visible, so a
     * later PANO_GET_PREVIEW entry can show its text. The parent itself is hidden only when
     * PANO_GET_PREVIEW is left or on teardown.
     */
    @Override
    public void onCameraStateExit(States cameraState){
        super.onCameraStateExit(cameraState);

        switch (cameraState) {
            case PANO_CAPTURE: {
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mLeftArrowLayout.setVisibility(View.GONE);
                mRightArrowLayout.setVisibility(View.GONE);
                // From here on, handleMosaicViewFinderInfo returns at once, so progress updates
                // dispatch no further shutter events.
                mCapturing = false;
                break;
            }
            case PANO_GET_PREVIEW: {
                mParentView.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Only the message box is rotated here. The bar and arrows get their rotation from the tables
     * in movePanProgressBar, which reads mOrientation at the moment the sweep direction is chosen.
     */
    @Override
    public void rotate(int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "rotate: " + orientation);
        }
        super.rotate(orientation);

        // Ignore orientation updates prior to view being inflated
        if (mViewStub != null) {
            return;
        }
        // mViewStub is null only after inflateViewStub, so mErrorLayout exists here. Rotations
        // that arrive before inflation are applied by inflateViewStub from mOrientation.
        mErrorLayout.setOrientation(orientation);
    }

    /**
     * The data is cast to Bundle before the type is checked, so any notification delivered here
     * must carry a Bundle. Only PANO_PROGRESS is registered, in PANO_INIT.
     */
    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        Bundle bundle = (Bundle) data;

        if (type == Notifier.TYPE.PANO_PROGRESS) {
            handleMosaicViewFinderInfo(bundle);
        }
    }

    /**
     * Looks up and caches every child view that the other methods use.
     */
    @Override
    protected void inflateViewStub() {
        // Inflation replaces the stub in the hierarchy. Setting mViewStub to null marks inflation
        // as done, which rotate checks.
        mParentView = mViewStub.inflate();
        mViewStub = null;

        mProgressBar = mParentView.findViewById(R.id.pano_pan_progress_bar);
        mProgressLayout = mParentView.findViewById(R.id.pano_pan_progress_bar_layout);
        mProgressSubLayout = mParentView.findViewById(R.id.pano_progress_sub_layout);
        // The bar's background, done and indicator colours are set once here; later, only the
        // indicator colour switches between mIndicatorColor and mIndicatorColorFast.
        Resources resources = CameraApp.getInstance().getApplicationContext().getResources();
        mIndicatorColor = resources.getColor(R.color.pano_progress_indication);
        mIndicatorColorFast = resources.getColor(R.color.pano_progress_indication_fast);
        mProgressBar.setBackgroundColor(resources.getColor(R.color.pano_progress_empty));
        mProgressBar.setDoneColor(resources.getColor(R.color.pano_progress_done));
        mProgressBar.setIndicatorColor(mIndicatorColor);

        mErrorLayout = mParentView.findViewById(R.id.pano_pan_error_msg_layout);
        mErrorMessageView = mParentView.findViewById(R.id.pano_pan_error_msg);

        mLeftArrowLayout = mParentView.findViewById(R.id.pano_progress_left_arrow_layout);
        mRightArrowLayout = mParentView.findViewById(R.id.pano_progress_right_arrow_layout);

        mLeftArrow = mParentView.findViewById(R.id.pano_progress_left_arrow);
        mRightArrow = mParentView.findViewById(R.id.pano_progress_right_arrow);

        mBottomPadding = mParentView.findViewById(R.id.bottom_padding);

        // Applies any orientation received before inflation, since rotate skipped the message box
        // until now.
        mErrorLayout.setOrientation(mOrientation);
    }

    @Override
    protected List<States> viewStubInflationStates() {
        return sInflationStates;
    }

    /**
     * Handles one progress notification. It reads the rates and progress for both axes and keeps
     * the larger-magnitude progress. On the first significant movement it places the indicator. It
     * then updates the bar and message and fires the shutter at the limit.
     */
    private void handleMosaicViewFinderInfo(Bundle bundle) {
        if (!mCapturing) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "handleMosaicViewFinderInfo");
        }
        // Bundle.getFloat returns 0 for a missing key, so a bundle without progress values yields
        // progress 0 and leaves the bar hidden.
        float panningRateX = bundle.getFloat("panningRateX");
        float panningRateY = bundle.getFloat("panningRateY");
        float progressX = bundle.getFloat("progressX");
        float progressY = bundle.getFloat("progressY");
        if (Util.VERBOSE) {
            Log.v(TAG, "onProgress  panningRateX:" + panningRateX + ", panningRateY:"
                    + panningRateY + ", progressX:" + progressX + ", progressY:" + progressY);
        }

        // Takes the axis with the larger absolute progress and truncates toward zero; ties pick Y.
        // Example: progressX = -7.8 and progressY = 2.0 give progress = -7.
        int progress;
        if (Math.abs(progressX) > Math.abs(progressY)) {
            progress = (int) progressX;
        } else {
            progress = (int) progressY;
        }

        // Runs once per sweep: the bar is hidden on PANO_CAPTURE entry and made visible inside
        // this block, so later calls skip it and the direction, layout and arrows stay fixed. With
        // the -7 example, |progress| > 5 and the block runs; with -5 it would not.
        if (!mProgressBar.isShown() && Math.abs(progress) > 5) {
            Direction direction;
            // At 0 or 180, a dominant X gives VERTICAL and otherwise HORIZONTAL; at 90 or 270, a
            // dominant Y gives VERTICAL and otherwise HORIZONTAL. Equal magnitudes give HORIZONTAL
            // in both branches.
            if (mOrientation == 0 || mOrientation == 180) {
                direction = (Math.abs(progressX) > Math.abs(progressY)) ? Direction.VERTICAL : Direction.HORIZONTAL;
            } else {
                direction = (Math.abs(progressX) < Math.abs(progressY)) ? Direction.VERTICAL : Direction.HORIZONTAL;
            }
            // The layout is applied before the bar becomes visible. The limit is then recomputed
            // for the chosen direction, replacing the HORIZONTAL value set on PANO_CAPTURE entry.
            movePanProgressBar(direction);
            setMaxSweepAngle(direction);

            mProgressBar.setMaxProgress(mMaxSweepAngle);
            mProgressBar.setVisibility(View.VISIBLE);
            // The key uses the sign of the truncated progress, so the -7 example looks up (false,
            // mOrientation, direction). mOrientation must be 0, 90, 180 or 270, the only values
            // with entries.
            ArrowVisibility arrowVisibility = mArrowVisibilityMap.get(new ArrowKey(progress > 0, mOrientation, direction));
            mLeftArrowLayout.setVisibility(arrowVisibility.mLeftVisible ? View.VISIBLE : View.GONE);
            mRightArrowLayout.setVisibility(arrowVisibility.mRightVisible ? View.VISIBLE : View.GONE);
        }

        // The progress is applied before the checks below, and its boolean result decides whether
        // to show the wrong-direction message.
        boolean progressIsUpdated = mProgressBar.setProgress(progress);
        // Speed takes priority: a rate above 2.5 on either axis shows the too-fast message even
        // when setProgress returned false. Otherwise a false result shows the wrong-direction
        // message. Only a true result at normal speed clears the message and restores the normal
        // colour.
        if ((Math.abs(panningRateX) > PANNING_SPEED_THRESHOLD)
                || (Math.abs(panningRateY) > PANNING_SPEED_THRESHOLD)) {
            showTooFastIndication();
        } else if (!progressIsUpdated) {
            showWrongDirectError();
        } else {
            hideTooFastIndication();
        }

        // Checks the limit in either direction. With mMaxSweepAngle 142, a progress of -142 or 150
        // dispatches SHUTTER_BUTTON_CLICKED. The check runs on every handled update, so the event
        // repeats until a state change clears mCapturing.
        if (Math.abs(progress) >= mMaxSweepAngle) {
            mEventHandler.dispatchEvent(new Event(Event.ACTION.SHUTTER_BUTTON_CLICKED));
        }
    }

    /**
     * Shows the wrong-direction text in the message box with the warning indicator colour. Unlike
     * showTooFastIndication, it leaves the arrows' enabled state unchanged.
     */
    private void showWrongDirectError() {
        mProgressBar.setIndicatorColor(mIndicatorColorFast);

        CharSequence text =
                CameraApp.getInstance().getResources().getString(R.string.dialog_panorama_wrong_direction);
        mErrorMessageView.setText(text);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the too-fast text with the warning colour and enables both arrow images;
     * hideTooFastIndication reverses all three. Enabling an arrow inside a GONE layout has no
     * visible effect.
     */
    private void showTooFastIndication() {
        mProgressBar.setIndicatorColor(mIndicatorColorFast);

        CharSequence text =
                CameraApp.getInstance().getResources().getString(R.string.dialog_panorama_too_fast);
        mErrorMessageView.setText(text);
        mErrorLayout.setVisibility(View.VISIBLE);

        mLeftArrow.setEnabled(true);
        mRightArrow.setEnabled(true);
    }

    /**
     * Restores the normal indicator colour, hides the message box and disables both arrow images.
     * Because both messages share the box, this also clears a wrong-direction message.
     */
    private void hideTooFastIndication() {
        mProgressBar.setIndicatorColor(mIndicatorColor);
        mErrorLayout.setVisibility(View.GONE);

        mLeftArrow.setEnabled(false);
        mRightArrow.setEnabled(false);
    }

    /**
     * Moves the message box, both arrows and the bar's sub-layout to the table entries for the
     * current orientation and the given direction, then rotates the bar container and the arrow
     * containers from those same entries. All four lookups use one key, so an orientation other
     * than 0, 90, 180 or 270 finds no entries.
     */
    private void movePanProgressBar(Direction horizontal) {
        if (Util.DEBUG) {
            Log.d(TAG, "movePanProgressBar orientation: " + mOrientation + " horizontal:"
                    + (horizontal == Direction.HORIZONTAL));
        }

        final ParamKey threadMapKey = new ParamKey(mOrientation, horizontal);
        CustomLayoutParams progressBarParams = mProgressBarParams.get(threadMapKey);
        CustomLayoutParams errorParams = mErrorParams.get(threadMapKey);
        CustomLayoutParams leftArrowParams = mLeftArrowParams.get(threadMapKey);
        CustomLayoutParams rightArrowParams = mRightArrowParams.get(threadMapKey);

        // Positions are applied before rotations. The bar's params go to mProgressSubLayout, while
        // its rotation goes to mProgressLayout.
        applyLayoutParams(mErrorLayout, errorParams);
        applyLayoutParams(mLeftArrowLayout, leftArrowParams);
        applyLayoutParams(mRightArrowLayout, rightArrowParams);
        applyLayoutParams(mProgressSubLayout, progressBarParams);

        mProgressLayout.setOrientation(progressBarParams.mOrientation);
        mLeftArrowLayout.setOrientation(leftArrowParams.mOrientation);
        mRightArrowLayout.setOrientation(rightArrowParams.mOrientation);

        mProgressSubLayout.requestLayout();
    }

    /**
     * Overwrites size, rules and bottom margin on the view's existing RelativeLayout.LayoutParams,
     * so the view's parent must be a RelativeLayout. Rules an entry does not name keep their old
     * values, which is why the tables name every verb they use and clear the unused ones with 0.
     * The left, top and right margins are untouched.
     */
    private static void applyLayoutParams(View layout, CustomLayoutParams parameters) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.width = parameters.mWidth;
        layoutParams.height = parameters.mHeight;

        for (final int[] rule : parameters.mRules) {
            // 1 enables the verb; any other value is passed through as the rule's subject
            if (rule[1] == 1) {
                layoutParams.addRule(rule[0]);
            } else {
                layoutParams.addRule(rule[0], rule[1]);
            }
        }
        // Only bottomMargin comes from the table, truncated toward zero. Arrow and message entries
        // pass 0.0f, which resets it.
        layoutParams.bottomMargin = (int) parameters.mMargin;
        // Setting the same object back makes the view take the changed fields and request a new
        // layout.
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Derives the sweep limit from the preview dimension lying along the sweep. At orientation 0
     * or 180, HORIZONTAL uses the preview height and VERTICAL the width; at 90 or 270 it is the
     * reverse. The limit is 640 divided by that dimension, times 160, truncated and capped at 160.
     */
    private void setMaxSweepAngle(Direction horizontal) {
        PreviewSize panoSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
        int width;
        if (mOrientation == 0 || mOrientation == 180) {
            width = (Direction.HORIZONTAL == horizontal) ? panoSize.height : panoSize.width;
        } else {
            width = (Direction.HORIZONTAL == horizontal) ? panoSize.width : panoSize.height;
        }

        // Example: a dimension of 1280 gives 640 / 1280 * 160 = 80; 720 gives 142.2, truncated to
        // 142; 480 gives 213.3, capped to 160. A dimension of 0 makes the float division infinite,
        // the int cast yields Integer.MAX_VALUE, and the cap again gives 160.
        int sweepAngle = (int) (NOM_SWEEP_RESOLUTION / (float) width * MAX_SWEEP_ANGLE);
        sweepAngle = Math.min(sweepAngle, MAX_SWEEP_ANGLE);
        if (Util.VERBOSE) {
            Log.v(TAG, "Max sweep angle: " + sweepAngle);
        }
        // Only stored here. Callers pass it to setMaxProgress themselves, as the PANO_CAPTURE
        // entry and handleMosaicViewFinderInfo do.
        mMaxSweepAngle = sweepAngle;
    }
}
