/*
 * A curved seek bar: it strokes a fixed arc near the top of a very large circle, adds a wider
 * background arc while touched, and spreads text or bitmap marks evenly between -mStartDegrees and
 * +mStartDegrees, picking the mark set from a styled TYPE attribute. A child BigBarView is rotated
 * about the circle's center to follow the finger. On release its angle is snapped to a step
 * computed from the size of the matching setting's range, then reported through
 * OnBigWheelBarChangeListener. Only the two-argument constructor builds the resources, paints,
 * geometry, marks, bar and touch listener, and it must do so in its fixed order.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.ExposureCompSetting;
import com.motorola.camera.settings.IsoSetting;
import com.motorola.camera.settings.QcExposureTimeSetting;
import com.motorola.camera.settings.WhiteBalanceSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * view for wheel UI, your need add this view initilized when you want to show
 * the wheel UI.
 *
 * @see BigBarView. big wheel is use rotation the BigBarView to show
 *      bar.{@link BigBarView}.
 */
public class BigCircleSeekBarView extends RelativeLayout {

    /********************
     * Constants
     ********************/
    public static final String TAG = BigCircleSeekBarView.class.getSimpleName();

    /**
     * Multiplied by mDensity in initPaint to give the mark text size in pixels.
     */
    private static final float SMALL_TEXT_SIZE = 9.0f;

    /**
     * Canvas arc angles run clockwise from the positive x axis, so -130 to -50 (with SWEEP_ANGLE)
     * is an arc centered on -90, straight up, symmetric about the top of the circle.
     */
    private static final float START_ANGLE = -130.0f;

    private static final float SWEEP_ANGLE = 80.0f;

    /**
     * It is used to set the offset border of the wheel item when the operation of
     * the click item on the wheel
     */
    private static final int OFFSET_TO_LINE_CLICK = 30;

    /**
     * It is used to set the offset border of the wheel item when the operation of
     * slide the wheel
     */
    private static final int OFFSET_TO_LINE_MOVE = 90;

    /********************
     * Variables
     ********************/
    private Context mContext; // context

    /**
     * Set only by the two-argument constructor; every geometry, paint and drawing helper reads it.
     */
    private Resources mResources; // Resource manager

    /**
     * Placeholder until calculateBigWheelPos sets it to half the circle rectangle's width;
     * isTouchOnLine compares touch distances against it.
     */
    private int circleR = 1; // radius of the big wheel

    /**
     * Static, so every instance shares cX and cY, and each constructed wheel overwrites the value
     * the others read in touch handling and drawing.
     */
    private static float cX; // X coordinate of the big wheel center

    private static float cY; // Y coordinate of the big wheel center

    /**
     * Written in onLayout and read only in a debug log.
     */
    float viewHeight = 0; // height of the control

    /**
     * Each mark list is filled by its initXxxMark method and read by the matching drawXxxMark;
     * only the list for the current TYPE gets entries.
     */
    private List<Bitmap> mWhiteBlanceBitmaps = new ArrayList<Bitmap>(); // White balance

    /**
     * Holds exactly three bitmaps after initMFMark: the auto icon, a start icon and an infinity
     * icon.
     */
    private List<Bitmap> mMfBitmaps = new ArrayList<Bitmap>();

    private List<String> mISOStrings = new ArrayList<String>(); // ISO

    private List<String> mExpStrings = new ArrayList<String>(); // Exposure

    private List<String> mShutterStrings = new ArrayList<String>(); // Shutter speed

    /**
     * Created in initBarView and inserted as child 0, so getChildAt(0) in rotationChildView and
     * onLayout is this bar.
     */
    public BigBarView mBarView; // view of the big wheel bar

    /**
     * indicator don't know which kind the wheel will show
     */
    private static final int NOT_SET = -1;

    /**
     * Read from index 20 of the BigWheel styled attributes; it selects which marks are built and
     * drawn and how getMiniRotation sizes a step.
     */
    private int TYPE = NOT_SET;

    private static final int EXPOSURE = 0;

    private static final int ISO = 1;

    private static final int SHUTTER = 2;

    private static final int MF = 3;

    private static final int WB = 4;

    /**
     * Strokes the always-visible arc and is also the paint passed when drawing mark bitmaps.
     */
    private Paint mWhitePaint = new Paint();

    /**
     * Its stroke is the background stroke dimension, wider than the white arc's, and it is drawn
     * only while mIsCanshowBlackCircle is true.
     */
    private Paint mBlackPaint = new Paint();

    private TextPaint mTextPaint = new TextPaint();

    /**
     * it contains little circle's coordinates
     */
    private Path mLiteCircleLinePath = new Path();

    /**
     * it contains big circle's coordinates
     */
    private Path mBlackCircleLinePath = new Path();

    /**
     * it is used to represent little circle position
     */
    private RectF rectLiteCircleRectF = new RectF();

    /**
     * it is used to represent big circle position
     */
    private RectF blackCircleRectF = null;

    /**
     * indicator ,determine whether can show the big circle's path
     */
    private boolean mIsCanshowBlackCircle = false;

    /**
     * indicator ,determine whether the wheel is moving
     */
    private boolean mIsMoving = false;

    /**
     * Display width in pixels; calculateBigWheelPos sizes the circle from it, so getScreenSize
     * must run first.
     */
    private int mScreenWidth = 0; // screen width

    /**
     * Half the usable angular range: the bar is clamped to ±mStartDegrees and marks run from
     * -mStartDegrees to +mStartDegrees. It is read with getDimensionPixelSize and used directly as
     * degrees.
     */
    private int mStartDegrees; // big wheel start angle

    /**
     * Vertical offset at which BigBarView draws its bitmap inside its own bounds.
     */
    private float mBigBarViewFromTop;

    /**
     * Pixels per density unit; scales the touch tolerance bands and the text size.
     */
    private float mDensity;

    /**
     * declare the TypeArray member use to store all the attribute
     */
    private TypedArray mArrayBigWheel = null;

    /**
     * bounds of the measured mark text
     */
    Rect mBoundsRect = new Rect();

    /**
     * you can register OnBigWheelBarChangeListener to manage the listenter
     */
    private OnBigWheelBarChangeListener mOnBigWheelBarChangeListener = null;

    /**
     * Stores only the context; no resources, paints, geometry, bar or touch listener are set up
     * here.
     */
    public BigCircleSeekBarView(Context context) {
        super(context);
        this.mContext = context;

    }

    /**
     * The order matters: initPaint needs mResources and mDensity, calculateBigWheelPos needs
     * mScreenWidth from getScreenSize, and initBarView reads drawable ids from the TypedArray that
     * initTypedArray obtains.
     */
    public BigCircleSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        this.mResources = mContext.getResources();

        mDensity = getContext().getResources().getDisplayMetrics().density;

        initPaint();

        getScreenSize();

        calculateBigWheelPos();

        initTypedArray(attrs);

        initBarView(context, attrs);

        // set OnTouchListener
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    /**
     * Like the one-argument constructor, it stores only the context and performs none of the
     * setup.
     */
    public BigCircleSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

    }

    /**
     * return true indicate that touch happen in the wheel path, so will response
     * the touch operation
     *
     * @param event
     * @return
     */
    private boolean isTouchOnLine(MotionEvent event) {
        // The touch counts as on the arc when its distance from the center is within a
        // density-scaled band around circleR. For example, at density 2 the click band is 60 px,
        // so with circleR 1154 a touch 1100 px from the center (difference 54) is accepted.
        int distance = distance2Point((int) cX, (int) cY, (int) event.getX(),
                (int) event.getY());
        if (Util.DEBUG) {
            Log.d(TAG, "Circle R : " + circleR + "  dis: " + distance);
        }
        int OFFSET_TO_LINE;
        // mIsMoving is true during a drag, so later move events get the wider 90-unit band and a
        // finger drifting off the arc keeps turning the bar.
        if (mIsMoving) {
            OFFSET_TO_LINE = Math.round(mDensity * OFFSET_TO_LINE_MOVE);
        } else {
            OFFSET_TO_LINE = Math.round(mDensity * OFFSET_TO_LINE_CLICK);
        }
        if (Math.abs(circleR - distance) <= OFFSET_TO_LINE) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Euclidean distance between the two points, computed in float and truncated to an int.
     */
    private int distance2Point(int x1, int y1, int x2, int y2) {
        float distance;
        float temp;
        float dx = x1 - x2;
        float dy = y1 - y2;
        temp = dx * dx + dy * dy;
        distance = (float) Math.sqrt(temp);
        return (int) distance;
    }

    /**
     * Events on the arc drive down, move and up handling; off the arc only ACTION_UP is handled,
     * so a drag that leaves the band still settles on a step.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        if (Util.DEBUG) {
            Log.d(TAG, "onTouch()CX : " + cX + "CY : " + cY);
        }
        float rotationValue;
        float absoluteValue;

        if (Util.DEBUG) {
            Log.d(TAG,
                    "BigCircleSeekBarView-onTouch-- RawY: " + event.getRawY() + " Y : "
                            + event.getRawX());
        }
        if (isTouchOnLine(event)) {
            if (Util.DEBUG) {
                Log.d(TAG, "touch on line");
            }

            switch (event.getAction()) {
                // The listener hears the touch-down before the bar jumps to the touch angle and
                // switches to its pressed bitmap; invalidate then redraws with the background arc
                // shown.
                case MotionEvent.ACTION_DOWN:
                    if (mOnBigWheelBarChangeListener != null) {
                        mOnBigWheelBarChangeListener.onBigWheelTouchDown(v);
                    }
                    rotationChildView(event);
                    mIsCanshowBlackCircle = true;
                    mIsMoving = false;
                    invalidate();
                    return true;

                case MotionEvent.ACTION_UP:
                    mIsMoving = false;
                    rotationValue = mBarView.getRotation();
                    // For example, with mStartDegrees 40 and five allowed ISO values the step is
                    // 80 / 4 = 20; a rotation of 13 gives round(53 / 20) = 3, so the bar settles
                    // at 3 × 20 − 40 = 20.
                    absoluteValue = getMiniRotation();
                    // The rotation is shifted by mStartDegrees so the left end is zero, rounded
                    // to a whole number of the per-step angle from getMiniRotation, then shifted
                    // back. It stays within ±mStartDegrees because rotationChildView clamped it.
                    float upRotationValue = Math.round((rotationValue + mStartDegrees)
                            / absoluteValue) * absoluteValue - mStartDegrees;
                    // setRotation turns about the pivot, so the pivot is set to the wheel center
                    // again before applying the snapped angle.
                    mBarView.setPivotX(cX);
                    mBarView.setPivotY(cY);
                    mBarView.setRotation(upRotationValue);
                    // Any state other than DOWN or MOVE makes BigBarView draw its normal bitmap
                    // again.
                    mBarView.setCurrentState(MotionEvent.ACTION_UP);
                    if (Util.DEBUG) {
                        Log.d(TAG, "MotionEvent.ACTION_UP : " + mBarView.getRotation());
                    }

                    // onBigWheelBarChanged is called before onBigWheelTouchUp, and both receive
                    // the same snapped angle.
                    if (mOnBigWheelBarChangeListener != null) {
                        mOnBigWheelBarChangeListener.onBigWheelBarChanged(this,
                                upRotationValue);
                        mOnBigWheelBarChangeListener.onBigWheelTouchUp(v,
                                upRotationValue);
                    }

                    mIsCanshowBlackCircle = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    mIsCanshowBlackCircle = true;
                    mIsMoving = true;
                    rotationChildView(event);
                    rotationValue = mBarView.getRotation();
                    absoluteValue = getMiniRotation();
                    // There is no Math.round here, so dividing and multiplying by the step cancel
                    // out and listeners receive the unsnapped, continuous angle while dragging.
                    float moveRotationValue = (rotationValue + mStartDegrees)
                            / absoluteValue * absoluteValue - mStartDegrees;
                    if (mOnBigWheelBarChangeListener != null) {
                        mOnBigWheelBarChangeListener.onBigWheelBarChanging(this,
                                moveRotationValue);
                    }
                    return true;
            }
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "not touch on line");
            }
            // A release away from the arc follows the same snapping and reporting steps as a
            // release on it.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                rotationValue = mBarView.getRotation();
                absoluteValue = getMiniRotation();
                float upRotationValue = Math.round((rotationValue + mStartDegrees)
                        / absoluteValue) * absoluteValue - mStartDegrees;
                mBarView.setPivotX(cX);
                mBarView.setPivotY(cY);
                mBarView.setRotation(upRotationValue);
                mBarView.setCurrentState(MotionEvent.ACTION_UP);
                if (Util.DEBUG) {
                    Log.d(TAG, "MotionEvent.ACTION_UP : " + mBarView.getRotation());
                }

                if (mOnBigWheelBarChangeListener != null) {
                    mOnBigWheelBarChangeListener.onBigWheelBarChanged(this,
                            upRotationValue);
                    mOnBigWheelBarChangeListener.onBigWheelTouchUp(v,
                            upRotationValue);
                }

                mIsCanshowBlackCircle = false;
                return true;
            }
        }

        // Reached for any other action, such as cancel, and for non-up events off the arc;
        // returning false leaves the event unconsumed.
        return false;
    }

    /**
     * get big wheel start angle , center of big wheel position, and calclute
     * coordinates of the big wheel
     */
    private void calculateBigWheelPos() {
        // Read here because the arc geometry and the angle range are set up together.
        mStartDegrees = mResources
                .getDimensionPixelSize(R.dimen.promode_wheel_start_degree);
        // horizontal overhang of the circle beyond each screen edge
        float SMALL_CIRCLE_WIDTH = (2308 - mScreenWidth) >> 1;
        int wheelTopMargin = mResources
                .getDimensionPixelSize(R.dimen.promode_wheel_top_margin);
        // The rectangle is a square whose side is mScreenWidth plus twice the overhang, and whose
        // top sits at wheelTopMargin. For example, with a screen 1080 px wide the overhang is 614,
        // the square runs from -614 to 1694, the center x is 540 and the radius is 1154.
        rectLiteCircleRectF.set(-SMALL_CIRCLE_WIDTH, wheelTopMargin, mScreenWidth
                + SMALL_CIRCLE_WIDTH, SMALL_CIRCLE_WIDTH * 2 + mScreenWidth
                + wheelTopMargin);
        // Only the top 80 degrees of this large circle is added to the path, and that is the part
        // that shows on screen.
        mLiteCircleLinePath.addArc(rectLiteCircleRectF, START_ANGLE, SWEEP_ANGLE);

        // The rectangle is grown by half the background stroke on every side, so the black
        // stroke's inner edge falls on the white arc's center line and the black arc sits just
        // outside it.
        if (blackCircleRectF == null) {
            blackCircleRectF = new RectF(rectLiteCircleRectF);
            int halfBackgroudStrokeWidth = mResources
                    .getDimensionPixelSize(R.dimen.promode_wheel_background_stroke) / 2;
            blackCircleRectF.set(blackCircleRectF.left - halfBackgroudStrokeWidth,
                    blackCircleRectF.top - halfBackgroudStrokeWidth,
                    blackCircleRectF.right + halfBackgroudStrokeWidth,
                    blackCircleRectF.bottom + halfBackgroudStrokeWidth);
        }
        mBlackCircleLinePath.addArc(blackCircleRectF, START_ANGLE, SWEEP_ANGLE);

        // cX, cY and circleR come from the white arc's rectangle, and the touch test, the rotation
        // pivot and all mark drawing depend on them.
        cX = rectLiteCircleRectF.centerX();
        cY = rectLiteCircleRectF.centerY();
        circleR = (int) (rectLiteCircleRectF.width() / 2);
    }

    /**
     * Takes the width from the resources' display metrics, not from the view's measured size.
     */
    private void getScreenSize() {
        DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
        mScreenWidth = outMetrics.widthPixels;
    }

    /**
     * The TypedArray is kept in a field because initBarView later reads drawable ids at indexes 0
     * and 1 from it; TYPE must be read before initMark dispatches on it.
     */
    public void initTypedArray(AttributeSet attrs) {
        mArrayBigWheel = getContext().obtainStyledAttributes(attrs,
                R.styleable.BigWheel);
        TYPE = mArrayBigWheel.getInt(20, NOT_SET);

        // add mark
        initMark();
    }

    private void initBarView(Context context, AttributeSet attrs) {
        // The bar fills this layout, and inserting it at index 0 keeps it as child 0 for
        // rotationChildView and onLayout.
        LayoutParams lp = new LayoutParams(context, attrs);

        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;

        mBarView = new BigBarView(context);
        // NOT_SET is the default resource id when the attribute is absent.
        mBarView.setDrawableID(mArrayBigWheel.getResourceId(0, NOT_SET));
        mBarView.setPressedDrawableID(mArrayBigWheel.getResourceId(1, NOT_SET));
        mBigBarViewFromTop = mResources
                .getDimension(R.dimen.promode_slider_top_margin);
        addView(mBarView, 0, lp);
    }

    /**
     * An unknown TYPE, including NOT_SET, builds no marks, so onDraw draws only the arcs.
     */
    public void initMark() {
        switch (TYPE) {
            case EXPOSURE:
                initExpMark();
                break;

            case ISO:
                initISOMark();
                break;

            case SHUTTER:
                initShutterMark();
                break;

            case MF:
                initMFMark();
                break;

            case WB:
                initWhiteBlanceMark();
                break;

            default:
                break;
        }
    }

    /**
     * init manual focus mark
     */
    private void initMFMark() {
        // The list is cleared and refilled at fixed indexes; drawMFMark expects index 1 to be the
        // start icon and the last index to be infinity.
        mMfBitmaps.clear();
        mMfBitmaps.add(0, BitmapFactory.decodeResource(getResources(),
                R.drawable.camera_prosetting__auto_floag));
        mMfBitmaps.add(1, BitmapFactory.decodeResource(getResources(),
                R.drawable.camera_prosetting__mf_start));
        mMfBitmaps.add(2, BitmapFactory.decodeResource(getResources(),
                R.drawable.camera_prosetting__mf_infinity));
    }

    /**
     * init exposure mark
     */
    private void initExpMark() {
        // The setting's min and max are counted in steps; multiplying by the step size and
        // rounding gives whole labels. For example, a step of 1/3 with a range of -6..6 yields the
        // labels -2, -1, 0, 1, 2, while getMiniRotation still snaps in 12 steps.
        mExpStrings.clear();
        ExposureCompSetting expSetting = CameraApp.getInstance().getSettings()
                .getExposureCompSetting();
        float mExposureStep = expSetting.getExposureStep();
        int tempMinValue = expSetting.getMinValue();
        int mMinValue = Math.round(tempMinValue * mExposureStep);
        int mMaxValue = Math.round(expSetting.getMaxValue() * mExposureStep);

        for (int i = 0; i <= mMaxValue - mMinValue; i++) {
            mExpStrings.add(i, Integer.toString(i + mMinValue));
        }
    }

    /**
     * Produces at most two labels: the auto string at index 0 and, if the setting's max value is
     * in its allowed values, that value's label at index 1. drawShutterMark therefore places them
     * at the two ends of the range.
     */
    private void initShutterMark() {
        mShutterStrings.clear();
        CameraApp mActivity = CameraApp.getInstance();
        QcExposureTimeSetting shutterTimeSetting = CameraApp.getInstance()
                .getSettings().getQcExposureTimeSetting();
        mShutterStrings.add(0,
                mActivity.getString(R.string.pro_side_bar_auto));
        String maxShutterValue = CameraApp.getInstance().getSettings()
                .getQcExposureTimeSetting().getMaxValue();
        if (shutterTimeSetting.getAllowedSupportedStrings() != null) {
            int index = shutterTimeSetting.getAllowedSupportedValues().indexOf(
                    maxShutterValue);
            if (index != -1) {
                mShutterStrings.add(
                        1,
                        mActivity.getString(shutterTimeSetting
                                .getAllowedSupportedStrings().get(index)));
            }
        }
    }

    /**
     * Builds one label per allowed ISO value by resolving the string resource id at the same index
     * in the allowed strings list, so that list must be at least as long as the values list.
     */
    private void initISOMark() {
        mISOStrings.clear();
        CameraApp mActivity = CameraApp.getInstance();
        IsoSetting mIsoSetting = mActivity.getSettings().getIsoSetting();

        List<String> mIsoValues = mIsoSetting.getAllowedSupportedValues();
        for (int i = 0; i < mIsoValues.size(); i++) {
            String s = mActivity.getString(mIsoSetting
                    .getAllowedSupportedStrings().get(i));
            mISOStrings.add(i, s);
        }
    }

    /**
     * Decodes one bitmap per allowed white balance value, in the same order, from the drawable of
     * that value's setting media.
     */
    private void initWhiteBlanceMark() {
        mWhiteBlanceBitmaps.clear();
        CameraApp mActivity = CameraApp.getInstance();
        WhiteBalanceSetting mWhiteBalanceSetting = mActivity.getSettings()
                .getWhiteBalanceSetting();
        List<String> whiteBalanceArray = mWhiteBalanceSetting.getAllowedSupportedValues();

        for (int i = 0; i < whiteBalanceArray.size(); i++) {
            int drawableId = WhiteBalanceSetting
                    .getSettingMedia(whiteBalanceArray.get(i)).mDrawable;
            mWhiteBlanceBitmaps.add(i,
                    BitmapFactory.decodeResource(getResources(), drawableId));
        }
    }

    /**
     * The step is the full range of 2 × mStartDegrees divided by the number of intervals.
     * Math.max(1, ...) keeps a single-value setting from dividing by zero. Exposure counts raw
     * steps (max − min) rather than list entries, and MF and unknown types snap to whole degrees.
     */
    private float getMiniRotation() {
        float result;
        switch (TYPE) {
            case EXPOSURE:
                ExposureCompSetting expSetting = CameraApp.getInstance().getSettings()
                        .getExposureCompSetting();
                int range = Math
                        .max(1,
                                expSetting.getMaxValue()
                                        - expSetting.getMinValue());
                result = 2 * mStartDegrees * 1.0f / range;
                break;
            case SHUTTER:
                QcExposureTimeSetting shutterSetting = CameraApp.getInstance()
                        .getSettings().getQcExposureTimeSetting();
                result = 2 * mStartDegrees
                        * 1.0f
                        / Math.max(1, shutterSetting.getAllowedSupportedValues()
                                .size() - 1);
                break;
            case ISO:
                IsoSetting isoSetting = CameraApp.getInstance().getSettings().getIsoSetting();
                result = 2 * mStartDegrees * 1.0f
                        / Math.max(1, isoSetting.getAllowedSupportedValues().size() - 1);
                break;
            case MF:
                result = 1;
                break;
            case WB:
                WhiteBalanceSetting mWhiteBalanceSetting = CameraApp.getInstance()
                        .getSettings().getWhiteBalanceSetting();
                result = 2 * mStartDegrees * 1.0f
                        / Math.max(1, mWhiteBalanceSetting.getAllowedSupportedValues()
                                .size() - 1);
                break;
            default:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * The touch angle is clamped to ±mStartDegrees before rotating child 0 about the wheel center.
     * The event's action is then passed as the bar state, so DOWN and MOVE show the pressed
     * bitmap.
     */
    private void rotationChildView(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        if (Util.DEBUG) {
            Log.d(TAG, "onTouch(), touch X : " + touchX + "  touch Y : " + touchY
                    + "  bottom : " + viewHeight);
        }
        float rotationValue = calRotation(cX, cY, touchX, touchY);
        if (rotationValue > mStartDegrees) {
            rotationValue = mStartDegrees;
        }
        if (rotationValue < -mStartDegrees) {
            rotationValue = -mStartDegrees;
        }
        View childView = getChildAt(0);
        childView.setPivotX(cX);
        childView.setPivotY(cY);
        childView.setRotation(rotationValue);
        mBarView.setCurrentState(event.getAction());
    }

    /**
     * Needs mResources and mDensity, which the constructor sets before calling it.
     */
    private void initPaint() {
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setColor(mResources
                .getColor(R.color.big_wheel_white_paint_color));
        mWhitePaint.setStrokeWidth(mResources
                .getDimensionPixelSize(R.dimen.promode_wheel_stroke));
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint.setAntiAlias(true);
        mBlackPaint.setColor(mResources
                .getColor(R.color.big_wheel_black_paint_color));
        mBlackPaint.setStrokeWidth(mResources
                .getDimensionPixelSize(R.dimen.promode_wheel_background_stroke));
        mBlackPaint.setStyle(Paint.Style.STROKE);

        mTextPaint.drawableState = getDrawableState();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(SMALL_TEXT_SIZE * mDensity);
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        mTextPaint.setTypeface(tf);
        mTextPaint.setColor(mResources
                .getColor(R.color.big_wheel_white_paint_color));
    }

    /**
     * angle in degrees of the touch point around the wheel center, measured
     * from the vertical axis
     */
    private float calRotation(float centerX, float centerY, float touchX, float touchY) {
        float rotation;
        // Dividing by cY − touchY makes a point above the center give atan values of 0 straight
        // up, positive to the right and negative to the left. For example, a touch 100 px right of
        // and 100 px above the center gives tan 1, which is 45 degrees. On the center's own row
        // the float division yields infinity, which is ±90 when dx is nonzero.
        float tan = (touchX - centerX) / (centerY - touchY);
        rotation = (float) (Math.atan(tan) * 180 / Math.PI);
        return rotation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Util.DEBUG) {
            Log.d(TAG, "onMeasure() ==  getTop() : " + getTop() + ", getRight() : "
                    + getRight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Util.DEBUG) {
            Log.d(TAG, "onDraw() ==  getTop() : " + getTop() + ", getRight() : "
                    + getRight());
        }
        // The white arc is always drawn; the background arc is drawn only between touch-down and
        // release.
        canvas.drawPath(mLiteCircleLinePath, mWhitePaint);

        if (mIsCanshowBlackCircle) {
            canvas.drawPath(mBlackCircleLinePath, mBlackPaint);
        }
        switch (TYPE) {
            case EXPOSURE:
                drawExpMark(canvas);
                break;

            case ISO:
                drawISOMark(canvas);
                break;

            case MF:
                drawMFMark(canvas);
                break;

            case SHUTTER:
                drawShutterMark(canvas);
                break;

            case WB:
                drawWhiteBlanceMark(canvas);
                break;

            default:
                break;
        }
    }

    /**
     * draw white blance mark for big wheel
     *
     * @param canvas
     */
    private void drawWhiteBlanceMark(Canvas canvas) {
        // Bitmaps are spaced evenly from -mStartDegrees to +mStartDegrees. With a single entry the
        // spacing is a float division by zero, but it is computed only after that entry is drawn
        // and is never used.
        float degrees = -(mStartDegrees);
        int length = mWhiteBlanceBitmaps.size();

        for (int i = 0; i < length; i++) {
            drawRotateBitmap(canvas, mWhiteBlanceBitmaps.get(i), degrees);
            degrees += 2 * mStartDegrees * 1.0f / (length - 1);
        }
    }

    /**
     * draw mark for MF mode
     *
     * @param canvas
     */
    private void drawMFMark(Canvas canvas) {
        // The first icon sits at -mStartDegrees, the second is offset from it by the step-spacing
        // dimension used as degrees, and the last is pinned to +mStartDegrees.
        float degrees = -(mStartDegrees);
        float marginStepTick = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);
        if (mMfBitmaps == null) {
            return;
        }
        int length = mMfBitmaps.size();
        if (length <= 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            if (1 == i) {
                degrees += marginStepTick;
                drawRotateBitmap(canvas, mMfBitmaps.get(i), degrees);
            } else if (i == (length - 1)) {
                degrees = mStartDegrees;
                drawRotateBitmap(canvas, mMfBitmaps.get(i), degrees);
            } else {
                drawRotateBitmap(canvas, mMfBitmaps.get(i), degrees);
            }
        }
    }

    /**
     * draw mark for shutter
     *
     * @param canvas
     */
    private void drawShutterMark(Canvas canvas) {
        // With two labels, auto and max, the spacing is the whole range, so they land at the two
        // ends.
        float degrees = -(mStartDegrees);
        int length = mShutterStrings.size();

        for (int i = 0; i < length; i++) {
            drawRotateText(canvas, mShutterStrings.get(i), degrees);
            degrees += 2 * mStartDegrees * 1.0f / (length - 1);
        }
    }

    /**
     * draw mark for exposure
     *
     * @param canvas
     */
    private void drawExpMark(Canvas canvas) {
        // Labels are evenly spaced; their count comes from rounded EV values, not from the finer
        // snapping steps.
        float degrees = -(mStartDegrees);
        int length = mExpStrings.size();

        for (int i = 0; i < length; i++) {
            drawRotateText(canvas, mExpStrings.get(i), degrees);
            degrees += 2 * mStartDegrees * 1.0f / (length - 1);
        }
    }

    /**
     * draw mark for ISO
     *
     * @param canvas
     */
    private void drawISOMark(Canvas canvas) {
        // One label per allowed ISO value with the same spacing getMiniRotation uses, so each
        // snapped position lines up with a label.
        float degrees = -(mStartDegrees);
        int length = mISOStrings.size();

        for (int i = 0; i < length; i++) {
            drawRotateText(canvas, mISOStrings.get(i), degrees);
            degrees += 2 * mStartDegrees * 1.0f / (length - 1);
        }
    }

    /**
     * The canvas is rotated about the wheel center, and the bitmap is drawn horizontally centered
     * at the top margin, so it lands on the arc at that angle. save and restore keep each rotation
     * from carrying into the next mark.
     */
    private void drawRotateBitmap(Canvas canvas, Bitmap bitmap, float startDegree) {
        float barMarginTop = mResources
                .getDimension(R.dimen.promode_step_top_margin);
        canvas.save();
        canvas.rotate(startDegree, cX, cY);
        canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2.0f, barMarginTop,
                mWhitePaint);
        canvas.restore();
    }

    /**
     * The bounds of the text are measured so it can be centered horizontally. The baseline is
     * placed at the margin plus the text height, which puts the top of the glyphs near the margin.
     */
    private void drawRotateText(Canvas canvas, String text, float startDegree) {
        float barMarginTop = mResources
                .getDimension(R.dimen.promode_step_top_margin);
        canvas.save();
        canvas.rotate(startDegree, cX, cY);
        mTextPaint.getTextBounds(text, 0, text.length(), mBoundsRect);
        // draw text.
        canvas.drawText(text, (getWidth() - mBoundsRect.width()) / 2.0f, barMarginTop
                + mBoundsRect.height(), mTextPaint);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Util.DEBUG) {
            Log.d(TAG, "onAttachedToWindow");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Util.DEBUG) {
            Log.d(TAG, "onFinishInflate");
        }
    }

    /**
     * Only child 0 is laid out and super is not called. Because getTop() equals t by this point,
     * the bar's top is 0, while l, r and b are passed through unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View c = getChildAt(0);
        c.layout(l, t - getTop(), r, b);
        viewHeight = getHeight();
    }

    /**
     * Sets the bar angle directly, without clamping, snapping or listener calls.
     */
    public void rotationBarView(float rotation) {
        mBarView.setPivotX(cX);
        mBarView.setPivotY(cY);
        mBarView.setRotation(rotation);
    }

    /**
     * BigBarView is seek bar, you need add this view to the
     * {@link BigCircleSeekBarView} control.
     *
     */
    public class BigBarView extends ImageView {

        /**
         * normal
         */
        private static final int RES_ID = 0;

        /**
         * pressed
         */
        private static final int PRESSED_RED_ID = 1;

        /**
         * Chosen on each draw from mSelector according to CURRENT_STATE.
         */
        private Bitmap mBitmap = null; // store the bitmap which current display

        /**
         * Holds the last MotionEvent action passed in; it starts as NOT_SET, which shows the
         * normal bitmap.
         */
        private int CURRENT_STATE = NOT_SET;

        /**
         * Decoded bitmaps indexed by RES_ID for the normal state and PRESSED_RED_ID for the
         * pressed state.
         */
        private Bitmap[] mSelector = new Bitmap[2];

        /**
         * Resource ids stored at the same indexes as the mSelector bitmaps.
         */
        private int[] resID = new int[2];

        /**
         * Created only by the two-argument constructor; the wheel uses the one-argument
         * constructor, which leaves mPaint null, and Canvas.drawBitmap accepts a null Paint.
         */
        private Paint mPaint;

        public BigBarView(Context context) {
            super(context);
        }

        public BigBarView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public BigBarView(Context context, AttributeSet attrs) {
            super(context, attrs);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }

        public void setPressedDrawableID(int drawable) {
            resID[PRESSED_RED_ID] = drawable;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    drawable);
            mSelector[PRESSED_RED_ID] = bitmap;
            invalidate();
        }

        public void setDrawableID(int drawable) {
            resID[RES_ID] = drawable;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    drawable);
            mSelector[RES_ID] = bitmap;
            invalidate();
        }

        /**
         * Invalidates only when the state actually changes, so repeated move events don't force
         * redraws.
         */
        public void setCurrentState(int state) {
            if (state != CURRENT_STATE) {
                CURRENT_STATE = state;
                invalidate();
            }
        }

        /**
         * Nothing beyond the ImageView content is drawn unless both bitmaps are present and not
         * recycled. The pressed bitmap is used during DOWN and MOVE, and the image is centered
         * horizontally at the outer view's mBigBarViewFromTop; rotation comes from the view's own
         * rotation.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (Util.DEBUG) {
                Log.d(TAG, "onDraw bitmap");
            }
            super.onDraw(canvas);
            if (mSelector[RES_ID] == null || mSelector[RES_ID].isRecycled()) {
                return;
            }

            if (mSelector[PRESSED_RED_ID] == null
                    || mSelector[PRESSED_RED_ID].isRecycled()) {
                return;
            }
            if (CURRENT_STATE == MotionEvent.ACTION_DOWN
                    || CURRENT_STATE == MotionEvent.ACTION_MOVE) {
                mBitmap = mSelector[PRESSED_RED_ID];
            } else {
                mBitmap = mSelector[RES_ID];
            }

            canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2.0f,
                    mBigBarViewFromTop, mPaint);
        }

    }

    /**
     * you can register this listener, when the BigBarView changed you can get
     * the changed angle under the listener.
     *
     */
    public interface OnBigWheelBarChangeListener {
        /**
         * Called in this order: onBigWheelTouchDown on a touch-down on the arc,
         * onBigWheelBarChanging on each move with the unsnapped angle, then onBigWheelBarChanged
         * and onBigWheelTouchUp on release with the snapped angle.
         */
        public void onBigWheelTouchDown(View v);

        public void onBigWheelTouchUp(View v, float angle);

        public void onBigWheelBarChanging(View v, float angle);

        public void onBigWheelBarChanged(View v, float angle);
    }

    /**
     * Holds a single listener; a new one replaces the old, and null stops notifications.
     */
    public void setOnBigWheelBarChangeListener(
            OnBigWheelBarChangeListener listener) {
        this.mOnBigWheelBarChangeListener = listener;
    }

}
