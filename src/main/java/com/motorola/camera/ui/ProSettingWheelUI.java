/*
 * Drives a pro-mode panel of five circular seek bars (exposure compensation, ISO, shutter time,
 * white balance and manual focus), each with a flag view, and maps each bar's angle onto the
 * matching camera setting and back. Camera state entries and exits decide when the panel is shown,
 * reset or hidden. The wheel listener callbacks turn touches into setting writes and dispatch an
 * update event. Every wheel spans -mMarkDegree to +mMarkDegree with its allowed values spaced
 * evenly. The interval fields filled by the get...Rotation methods are reused by the reverse
 * lookups, so a rotation getter has to run before them. The static text map and the bundle on the
 * opened state carry shown labels and the clicked wheel between calls.
 */
package com.motorola.camera.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ExposureCompSetting;
import com.motorola.camera.settings.FocusModeSetting;
import com.motorola.camera.settings.IsoSetting;
import com.motorola.camera.settings.QcExposureTimeSetting;
import com.motorola.camera.settings.QcManualFocusSetting;
import com.motorola.camera.settings.SettingMedia;
import com.motorola.camera.settings.WhiteBalanceSetting;
import com.motorola.camera.ui.v3.uicomponents.AbstractComponent;
import com.motorola.camera.ui.v3.widgets.ProRotateImageView;
import com.motorola.camera.ui.v3.widgets.RotateImageView;
import com.motorola.camera.ui.v3.widgets.RotateTextView;
import com.motorola.camera.ui.v3.widgets.gl.textures.ProSideBarTexture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProSettingWheelUI extends AbstractComponent
        implements BigCircleSeekBarView.OnBigWheelBarChangeListener {
    private static final String TAG = ProSettingWheelUI.class.getSimpleName();

    /**
     * Keys of the bundle stored on SETTINGS_PRO_WHEEL_OPENED: the click index is read on state
     * entry into mCurBigIndex, while the other two booleans are written through
     * setProWheelOpenStateValues.
     */
    public final static String M_CLICK_INDEX = "Current_click_index";    //Click index
    public final static String M_NEED_SHOW = "Need_Show";              //Reference need init.
    public final static String M_RESET = "Reset_update_parameters";       //Need update big wheel view

    /**
     * Wheel kinds are numbered from 1, and kind k sits at position k-1 in mBigWheel and
     * mBigWheelFlag because initViewIfNeed adds views in the order EXP, ISO, SHUTTER, WB, MF; for
     * example, shutter (3) is at position 2.
     */
    public final static int M_INT_EXP_WHEEL = 1;     //The exposure kind
    public final static int M_INT_ISO_WHEEL = 2;     //The ISO kind
    public final static int M_INT_SHUTTER_WHEEL = 3; //The shutter kind
    public final static int M_INT_WB_WHEEL = 4;      //The white balance kind
    public final static int M_INT_MF_WHEEL = 5;      //The MF kind
    public final static String SPACE = " ";
    /**
     * Half-span of every wheel in degrees: an angle of -mMarkDegree is the first allowed value and
     * +mMarkDegree the last. It is read from a dimension resource when the panel opens, and lazily
     * in updateMF if still zero.
     */
    private int mMarkDegree; //Set the seek bar as two ends of vertical
    /**
     * Degrees between adjacent allowed values, set by the rotation getters as
     * 2*mMarkDegree/(count-1); for example, mMarkDegree 60 with 5 values gives 30. The update and
     * flag methods read these fields to find which value an angle falls on.
     */
    private float mIntervalDegreeWB; //White Banlance Seek bar
    private float mIntervalDegreeIso; //ISO Seek Bar
    private float mIntervalDegreeShutter; //Shutter Seek bar
    //Exposure Compensation Seek bar the exposure compensation value
    private ExposureCompSetting mExposureCompSetting;
    //Exposure Time shutter speed Seek bar , the shutter speed value
    private QcExposureTimeSetting mExposureTimeSetting;
    /**
     * Keys shared by mMapKey2Resource, mSettingViewsMap and isSettingSupported.
     */
    public enum WHEEL_TYPE {
        EXP, ISO, SHUTTER, MF, WB;
    }
    //String resource id of the white balance tip text
    public static int mBarWbFlag = 176;
    /**********
     * All the views initial
     **********/
    private static final List<States> sInflationStates;
    /**
     * Static, so the labels outlive any one instance. It is seeded at class load with the zero
     * exposure string and the auto label, then rewritten by changeSettingFlag, the exposure string
     * updaters and the reset methods. White balance has no entry here; its tip lives in mBarWbFlag
     * instead.
     */
    public final static HashMap<WHEEL_TYPE, String> mMapKey2Resource =
            new HashMap<WHEEL_TYPE, String>() {
                {
                    put(WHEEL_TYPE.EXP, getExposureCompString(0f));
                    put(WHEEL_TYPE.ISO, CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));
                    put(WHEEL_TYPE.SHUTTER, CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));
                    put(WHEEL_TYPE.MF, CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));
                }
            };
    private RelativeLayout bigWheelRootLayout = null;
    private BigCircleSeekBarView mBigWheelWB = null;
    private BigCircleSeekBarView mBigWheelISO = null;
    private BigCircleSeekBarView mBigWheelEXP = null;
    private BigCircleSeekBarView mBigWheelShutter = null;
    private BigCircleSeekBarView mBigWheelMF = null;
    private ArrayList<BigCircleSeekBarView> mBigWheel = null;
    private ArrayList<View> mBigWheelFlag = null;
    private ProRotateImageView mBigWheelWBFlag = null;
    private RotateTextView mBigWheelISOFlag = null;
    private RotateTextView mBigWheelEXPFlag = null;
    private RotateTextView mBigWheelShutterFlag = null;
    private ProRotateImageView mBigWheelMFFlag = null;
    /**
     * Pairs each wheel kind with its seek bar and flag view, so that visibility can be set per
     * kind; it is built at the end of initViewIfNeed.
     */
    Map<WHEEL_TYPE, Pair<View, View>> mSettingViewsMap;
    private RotateImageView mBigWheelReset = null;
    private RotateImageView mBigWheelClose = null;

    static {
        // Only entering the opened pro-wheel state triggers inflation of the view stub.
        List<States> aStates = new ArrayList<>();
        aStates.add(States.SETTINGS_PRO_WHEEL_OPENED);
        sInflationStates = Collections.unmodifiableList(aStates);
    }
    /**
     * True while the panel was opened for one wheel only; reset and close return it to false.
     */
    private boolean mIsSingleShow = false;
    /**
     * Set once the whole panel has been laid out with support-based visibility, so later
     * whole-panel openings skip that work until a reset clears it.
     */
    private boolean mIsFirstShow = false;
    /**
     * Clicked wheel kind from the state bundle; -1 (no bundle) and 0 both mean the whole panel.
     */
    private int mCurBigIndex = -1;
    /**
     * Held true between touch-down and touch-up, so a state exit does not hide the panel under the
     * user's finger.
     */
    private boolean mTouching = false;

    public ProSettingWheelUI(View parentView, EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    public void onCameraStateEntry(States state) {
        super.onCameraStateEntry(state);
        switch (state) {

            case SETTINGS_PRO_WHEEL_OPENED: {

                // Reset first, so that an opening without bundle data falls into the whole-panel
                // branch.
                mCurBigIndex = -1;
                Bundle bundle = (Bundle) state.getStateData();
                // A bundle means the opener named a wheel; marks on every wheel are re-initialised
                // before its index is read.
                if (bundle != null) {
                    for (BigCircleSeekBarView bigWheel : mBigWheel) {
                        bigWheel.initMark();
                    }
                    mCurBigIndex = bundle.getInt(M_CLICK_INDEX);
                }

                // Loaded before any rotation getter runs in this branch, because all angle maths
                // depends on it.
                mMarkDegree = CameraApp.getInstance().getResources().
                        getDimensionPixelSize(R.dimen.promode_wheel_start_degree);
               /*
                * mChangeStep stores the MF seek bar change step,
                * initial MF step is the start degree
                */
                mChangeStep = -mMarkDegree;

                animateShow();
                showOrHideSettings();
                showProModePanel();
                // For the whole panel, only the first opening since a reset clears single-wheel
                // state and applies support-based visibility; later openings only re-rotate the
                // bars and refresh their flags.
                if (isWholeShowBigWheel()) {
                    if (!mIsFirstShow) {
                        cleanProMode();
                        showOrHideBigWheelView();
                        mIsFirstShow = true;
                    }
                    rotationView();
                    updateSettingFlag();
                } else {
                    mIsFirstShow = false;
                    if (mCurBigIndex == 0) {
                        mIsSingleShow = false;
                    } else {
                        mIsSingleShow = true;
                    }
                    updateSettingFlag();
                    // Kind k is shown at list position k-1; for example, click index 4 (white
                    // balance) shows position 3 and hides the others.
                    showSideBarItem(mCurBigIndex - 1);
                }
                break;
            }
            // Entering pro mode resets flag views and shared labels, then rotates the bars to the
            // camera's current values without writing settings.
            case  MODE_SETUP:
                if (isProMode()) {
                    initDefaultValue();
                    rotationView();
                }
                break;
            // Switching camera resets every wheel and writes the default values back into the
            // settings.
            case SWITCH_CAMERA_CLOSE:
                if (isProMode()) {
                    cleanUp();
                }
                break;
            // Clears single-wheel state and drops the stored bundle, so the next opening without
            // data shows the whole panel.
            case IDLE:
                if (isProMode()) {
                    cleanProMode();
                }
                break;
            case  ERROR:
                if (isProMode()) {
                    resetAllDefaultValue();
                }
                break;
            // Exposure may have changed outside the wheel, so the label is rebuilt from the
            // setting before the flags are redrawn.
            case EXPOSURE_COMP_SET:
            case DTFE_ENABLE_ROI_ASSIGN_AREAS:
            case EXPOSURE_COMP_CANCEL_AUTO_FOCUS:
            case EXPOSURE_CANCEL_EXPOSURE_LOCK:
                if (isProMode()) {
                    updateExposureCompStringFromSetting();
                    updateSettingFlag();
                }
                break;
            case  CLOSE:
                // Nothing can be hidden before the stub has been inflated.
                if (isViewStubInflated()) {
                    animateHide();
                }
                break;

        }

    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        // the cases are raw state ordinals
        switch (state.ordinal()) {

            // Same refresh as the exposure-related states on entry.
            case 182:
            case 78:
                if (isProMode()) {
                    updateExposureCompStringFromSetting();
                    updateSettingFlag();
                }
                break;
            case 164:
                // Skipped while a wheel is being touched; mTouching is cleared again in
                // onBigWheelTouchUp.
                if (isViewStubInflated() && !mTouching) {
                    animateHide();
                }
                break;

        }
    }

    @Override
    protected void inflateViewStub() {
        // Clearing mViewStub marks the views as present; rotate checks it before touching any
        // view. Views are found first, then the shared labels are reset, then the flags are
        // oriented.
        mParentView = mViewStub.inflate();
        mViewStub = null;
        initViewIfNeed();
        resetSidebarDefaultValue();
        updateLayout();
    }

    @Override
    protected List<States> viewStubInflationStates() {
        return sInflationStates;
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // Before inflation there are no flag views to orient; the orientation is applied later by
        // inflateViewStub.
        if (mViewStub != null) {
            return;
        }
        updateLayout();
    }
    private void updateLayout() {
        // Each flag is null-checked because the lookups in initViewIfNeed may have found nothing.
        if (mBigWheelWBFlag != null) {
            mBigWheelWBFlag.setOrientation(mOrientation);
        }
        if (mBigWheelISOFlag != null) {
            mBigWheelISOFlag.setOrientation(mOrientation);
        }
        if (mBigWheelEXPFlag != null) {
            mBigWheelEXPFlag.setOrientation(mOrientation);
        }
        if (mBigWheelShutterFlag != null) {
            mBigWheelShutterFlag.setOrientation(mOrientation);
        }
        if (mBigWheelMFFlag != null) {
            mBigWheelMFFlag.setOrientation(mOrientation);
        }
    }

    private void showProModePanel() {
        /*
         * Show the pro mode panel
         */

        if (bigWheelRootLayout != null) {
            // Raises the panel above its sibling views in the parent layout, then reveals the
            // reset button.
            bigWheelRootLayout.bringToFront();
            if (mBigWheelReset != null) {
                mBigWheelReset.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Touches only views, the shared labels and the bundle; unlike resetAllDefaultValue, it writes
     * no camera setting.
     */
    private void initDefaultValue() {

        mIsFirstShow = false;
        resetFlagDefaultValue();
        resetSidebarDefaultValue();
        cleanProMode();
    }

    private void cleanProMode() {
        mIsSingleShow = false;
        mCurBigIndex = -1;
        // Clearing the stored data makes both onCameraStateEntry and setProWheelOpenStateValues
        // see no bundle until a new one is set.
        final Bundle bundle = (Bundle) States.SETTINGS_PRO_WHEEL_OPENED.getStateData();
        if (bundle != null) {
            States.SETTINGS_PRO_WHEEL_OPENED.setStateData(null);
        }
    }

    private void cleanUp() {
        mIsFirstShow = false;
        resetAllDefaultValue();
    }

    /**
     * Each step is null-checked, so this returns false while settings or the mode setting are not
     * yet available.
     */
    public static boolean isProMode() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        return null != settings && null != settings.getModeSetting() &&
                settings.getModeSetting().isProMode();
    }
    private boolean isWholeShowBigWheel(){
        // -1 means no wheel was named, and 0 is treated the same way.
        return -1 == mCurBigIndex || mCurBigIndex == 0 ;
    }

    private void showOrHideSettings() {

        // Only hides unsupported kinds and never shows any; showOrHideBigWheelView does both.
        for (WHEEL_TYPE key : mSettingViewsMap.keySet()) {
            View wheel = mSettingViewsMap.get(key).first ;
            View flag = mSettingViewsMap.get(key).second ;
            if (null != wheel && !isSettingSupported(key)) {
                wheel.setVisibility(View.INVISIBLE);
                flag.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void updateSettingFlag() {
        // Each getter runs before changeSettingFlag, so the interval fields are fresh when the
        // flag lookup uses them; the current setting is drawn as if its wheel had just moved
        // there.
        changeSettingFlag(mBigWheelEXP, getExposureRotation());
        changeSettingFlag(mBigWheelISO, getISORotation());
        changeSettingFlag(mBigWheelMF, getMFRotation());
        changeSettingFlag(mBigWheelWB, getWBRotation());
        changeSettingFlag(mBigWheelShutter, getShutterRatation());
    }

    private void showSideBarItem(int index) {

        // Nothing is done before the views have been looked up.
        if (mBigWheel == null) {
            return;
        }
        int length = mBigWheel.size();

        // Every wheel and flag is hidden first; only the entry at index is rotated to its setting
        // and shown again.
        for (int i = 0; i < length; i++) {
            mBigWheel.get(i).setVisibility(View.INVISIBLE);
            mBigWheelFlag.get(i).setVisibility(View.INVISIBLE);
            if (i == index) {
                // The switch reads mCurBigIndex while the loop matches index, and callers pass
                // mCurBigIndex - 1, so both name the same kind.
                switch (mCurBigIndex) {
                    case M_INT_EXP_WHEEL:
                        if (!isSettingSupported(WHEEL_TYPE.EXP)) {
                            // continue moves to the next loop iteration, so an unsupported wheel
                            // stays hidden.
                            continue;
                        }
                        mBigWheel.get(index).rotationBarView(getExposureRotation());
                        break;
                    case M_INT_ISO_WHEEL:
                        if (!isSettingSupported(WHEEL_TYPE.ISO)) {
                            continue;
                        }
                        mBigWheel.get(index).rotationBarView(getISORotation());
                        break;
                    case M_INT_SHUTTER_WHEEL:
                        if (!isSettingSupported(WHEEL_TYPE.SHUTTER)) {
                            continue;
                        }
                        mBigWheel.get(index).rotationBarView(getShutterRatation());
                        break;
                    case M_INT_WB_WHEEL:
                        if (!isSettingSupported(WHEEL_TYPE.WB)) {
                            continue;
                        }
                        mBigWheel.get(index).rotationBarView(getWBRotation());
                        break;
                    case M_INT_MF_WHEEL:
                        if (!isSettingSupported(WHEEL_TYPE.MF)) {
                            continue;
                        }
                        mBigWheel.get(index).rotationBarView(getMFRotation());
                        break;
                    default:
                        break;

                }
                // Reached after a supported kind has been rotated, or for a kind outside 1..5
                // without any rotation.
                mBigWheel.get(index).setVisibility(View.VISIBLE);
                mBigWheelFlag.get(index).setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Rotates each supported seek bar view according to the current setting values.
     */
    private void rotationView() {
        if (null != mBigWheelWB  && isSettingSupported(WHEEL_TYPE.WB)) {
            mBigWheelWB.rotationBarView(getWBRotation());
        }
        if (null != mBigWheelISO  && isSettingSupported(WHEEL_TYPE.ISO)) {
            mBigWheelISO.rotationBarView(getISORotation());
        }
        if (null != mBigWheelEXP && isSettingSupported(WHEEL_TYPE.EXP)) {
            mBigWheelEXP.rotationBarView(getExposureRotation());
        }
        if (null != mBigWheelShutter && isSettingSupported(WHEEL_TYPE.SHUTTER)) {
            mBigWheelShutter.rotationBarView(getShutterRatation());
        }
        if (null != mBigWheelMF && isSettingSupported(WHEEL_TYPE.MF)) {
            mBigWheelMF.rotationBarView(getMFRotation());
        }
    }

    /**
     * Gives the MF wheel angle. Under continuous-picture focus, the angle is the last MF wheel
     * position in mChangeStep, snapped to the auto end when it is at or below the middle of the
     * first gap. Otherwise the MF value is spread over the span after the first stepSpacing; for
     * example, with mMarkDegree 60, spacing 20 and range 0..100, value 50 gives 50*100/100-40 =
     * 10.
     */
    private float getMFRotation() {

        AppSettings appSettings = CameraApp.getInstance().getSettings();
        QcManualFocusSetting qcManualFocusSetting = appSettings.getQcManualFocusSetting();
        final FocusModeSetting focusModeSetting = appSettings.getFocusModeSetting();
        String currentMF = qcManualFocusSetting.getValue();
        String focusMode = focusModeSetting.getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "focusMode: " + focusMode + ",currentMF = " + currentMF);
        }
        // With no MF value yet, the auto end of the wheel is returned.
        if (null == currentMF) {
            return -mMarkDegree;
        }
        int currentMFValue = Integer.valueOf(currentMF);
        float degreeMF;
        int stepSpacing = CameraApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);
        final int firstStepValue = -mMarkDegree + stepSpacing;
        // Middle of the first gap, between the auto end and the first manual step; for example,
        // (-60 + -40)/2 = -50. Integer division truncates toward zero.
        int mInfinityStep = (-mMarkDegree + firstStepValue) / 2;
        // All three conditions are needed: a known focus mode, device support for
        // continuous-picture focus, and continuous-picture being the current mode.
        if (null != focusMode && isContainsConFocusMode() && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
            //when step <= mInfinityStep,reset Seekbar to -mMarkDegree, not change FocusMode.
            if (mChangeStep <= mInfinityStep) {
                degreeMF = -mMarkDegree;
            } else {
                degreeMF = mChangeStep;
            }

        } else {
            float maxFocusDistance = Float.valueOf(qcManualFocusSetting.getMaxValue());
            float focusStep = Float.valueOf(qcManualFocusSetting.getMinValue());
            //calculate the degree, skipping the first step's range
            degreeMF = currentMFValue * (2 * mMarkDegree - stepSpacing) / (maxFocusDistance - focusStep)
                    - mMarkDegree + stepSpacing;
        }
        return degreeMF;
    }

    /**
     *
     * @return true while support continuous-picture focus, or else false
     */
    private boolean isContainsConFocusMode() {
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        return appSettings.getFocusModeSetting().getSupportedValues()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Places the current exposure time by its index in the allowed list, and also stores the
     * interval that getShutterValue and changeSettingFlag reuse. For example, with mMarkDegree 60
     * and 7 values the interval is 20, so index 3 gives 0. Math.max keeps a one-entry list from
     * dividing by zero.
     */
    private float getShutterRatation() {
        float degree;
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        mExposureTimeSetting = appSettings.getQcExposureTimeSetting();
        String currentExposureTime = mExposureTimeSetting.getValue();
        mIntervalDegreeShutter = (2.0f * mMarkDegree) /
                Math.max(1.0f, (mExposureTimeSetting.getAllowedSupportedValues().size() - 1.0f));
        degree = (-mMarkDegree) + mIntervalDegreeShutter *
                mExposureTimeSetting.getAllowedSupportedValues().indexOf(currentExposureTime);
        return degree;
    }

    /**
     * Same index-to-angle mapping for ISO, storing mIntervalDegreeIso for updateISO and the flag
     * lookup. For example, 4 values with mMarkDegree 60 give an interval of 40, and index 2 gives
     * 20.
     */
    private float getISORotation() {
        float degree;
        IsoSetting isoSetting = CameraApp.getInstance().getSettings().getIsoSetting();
        String currentISO = isoSetting.getValue();
        int allowedSupportedValueSize = isoSetting.getAllowedSupportedValues().size();
        mIntervalDegreeIso = (2.0f * mMarkDegree) / (allowedSupportedValueSize - 1);
        degree = (-mMarkDegree) + mIntervalDegreeIso * isoSetting.getAllowedSupportedValues().indexOf(currentISO);
        return degree;
    }


    /**
     * Same index-to-angle mapping for white balance, storing mIntervalDegreeWB for
     * updateWhiteBalance and the flag lookup.
     */
    private float getWBRotation() {
        float degree;
        WhiteBalanceSetting whiteBalanceSetting = CameraApp.getInstance().getSettings().getWhiteBalanceSetting();
        String currentWB = whiteBalanceSetting.getValue();
        List<String> allowedSupportedValues = whiteBalanceSetting.getAllowedSupportedValues();
        int allowedSupportedValueSize = allowedSupportedValues.size();
        mIntervalDegreeWB = (2.0f * mMarkDegree) / (allowedSupportedValueSize - 1);
        degree = (-mMarkDegree) + mIntervalDegreeWB * allowedSupportedValues.indexOf(currentWB);
        return degree;
    }

    /**
     * Compensation is linear over [min, max] rather than over a value list. For example, min -6,
     * max 6 and mMarkDegree 60 give 10 degrees per unit, so value 0 sits at 0. Math.max avoids
     * dividing by zero when min equals max.
     */
    private float getExposureRotation() {
        float degree;
        mExposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
        int currentExposureComp = mExposureCompSetting.getValue();
        int minExposureComp = mExposureCompSetting.getMinValue();
        int maxExposureComp = mExposureCompSetting.getMaxValue();
        float intervalExposure = (float) (2 * mMarkDegree) / Math.max(1, (maxExposureComp - minExposureComp));
        degree = (-mMarkDegree) + intervalExposure * (currentExposureComp - minExposureComp);
        return degree;
    }

    private void initViewIfNeed() {
        // Both lists are recreated on each call, and a view is only added to them while its field
        // is still null; the order of these additions fixes position k-1 for kind k.
        mBigWheel = new ArrayList<>();
        mBigWheelFlag = new ArrayList<>();

        if (bigWheelRootLayout == null) {
            bigWheelRootLayout = mParentView.findViewById(R.id.camera_setting_big_wheel_root_layout);
        }

        if (mBigWheelEXP == null) {
            mBigWheelEXP = mParentView.findViewById(R.id.cameraSettingBigWheelExposure);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelEXP.getLayoutParams();
            // Only the exposure wheel gets a fixed bottom margin; each other wheel uses
            // WHEEL_SPACING minus its own height, which offsets it from the previous one.
            lp.bottomMargin = ProSideBarTexture.WHEEL_BOTTOM_MARGIN;
            mBigWheelEXP.setLayoutParams(lp);
            mBigWheel.add(mBigWheelEXP);
        }
        // Listeners are rebound on every call, even for views that were found earlier.
        mBigWheelEXP.setOnBigWheelBarChangeListener(this);
        if (mBigWheelISO == null) {
            mBigWheelISO = mParentView.findViewById(R.id.cameraSettingBigWheelISO);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelISO.getLayoutParams();
            lp.bottomMargin = ProSideBarTexture.WHEEL_SPACING - lp.height;
            mBigWheelISO.setLayoutParams(lp);
            mBigWheel.add(mBigWheelISO);
        }
        mBigWheelISO.setOnBigWheelBarChangeListener(this);
        if (mBigWheelShutter == null) {
            mBigWheelShutter = mParentView.findViewById(R.id.cameraSettingBigWheelShutter);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelShutter.getLayoutParams();
            lp.bottomMargin = ProSideBarTexture.WHEEL_SPACING - lp.height;
            mBigWheelShutter.setLayoutParams(lp);
            mBigWheel.add(mBigWheelShutter);
        }
        mBigWheelShutter.setOnBigWheelBarChangeListener(this);
        if (mBigWheelWB == null) {
            mBigWheelWB = mParentView.findViewById(R.id.cameraSettingBigWheelWB);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelWB.getLayoutParams();
            lp.bottomMargin = ProSideBarTexture.WHEEL_SPACING - lp.height;
            mBigWheelWB.setLayoutParams(lp);
            mBigWheel.add(mBigWheelWB);
        }
        mBigWheelWB.setOnBigWheelBarChangeListener(this);
        if (mBigWheelMF == null) {
            mBigWheelMF = mParentView.findViewById(R.id.cameraSettingBigWheelMF);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelMF.getLayoutParams();
            lp.bottomMargin = ProSideBarTexture.WHEEL_SPACING - lp.height;
            mBigWheelMF.setLayoutParams(lp);
            mBigWheel.add(mBigWheelMF);
        }
        mBigWheelMF.setOnBigWheelBarChangeListener(this);
        if (null == mBigWheelEXPFlag) {
            mBigWheelEXPFlag = mParentView.findViewById(R.id.camera_bigwheel_exposure_flag);
            mBigWheelFlag.add(mBigWheelEXPFlag);
        }
        if (null == mBigWheelISOFlag) {
            mBigWheelISOFlag = mParentView.findViewById(R.id.camera_bigwheel_iso_flag);
            mBigWheelFlag.add(mBigWheelISOFlag);
        }
        if (null == mBigWheelShutterFlag) {
            mBigWheelShutterFlag = mParentView.findViewById(R.id.camera_bigwheel_shutter_flag);
            mBigWheelFlag.add(mBigWheelShutterFlag);
        }
        if (mBigWheelWBFlag == null) {
            mBigWheelWBFlag = mParentView.findViewById(R.id.camera_bigwheel_whiteblance);
            mBigWheelFlag.add(mBigWheelWBFlag);
        }
        if (mBigWheelMFFlag == null) {
            mBigWheelMFFlag = mParentView.findViewById(R.id.camera_bigwheel_mf_flag);
            mBigWheelFlag.add(mBigWheelMFFlag);
        }
        if (mBigWheelReset == null) {
            mBigWheelReset = mParentView.findViewById(R.id.bigWheelReset);
        }
        // The reset and close buttons share the same top margin from the side-bar texture
        // constants.
        mBigWheelReset.setOnClickListener(this::onResetClick);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBigWheelReset.getLayoutParams();
        lp.topMargin = ProSideBarTexture.WHEEL_BUTTON_MARGIN;
        mBigWheelReset.setLayoutParams(lp);
        if (mBigWheelClose == null) {
            mBigWheelClose = mParentView.findViewById(R.id.bigWheelClose);
        }
        mBigWheelClose.setOnClickListener(this::onCloseClick);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mBigWheelClose.getLayoutParams();
        lp1.topMargin = ProSideBarTexture.WHEEL_BUTTON_MARGIN;
        mBigWheelClose.setLayoutParams(lp1);

        // Rebuilt on every call from the current fields, with all five kinds present.
        mSettingViewsMap = new HashMap<>();
        mSettingViewsMap.put(WHEEL_TYPE.MF, new Pair<>(mBigWheelMF, mBigWheelMFFlag));
        mSettingViewsMap.put(WHEEL_TYPE.SHUTTER, new Pair<>(mBigWheelShutter, mBigWheelShutterFlag));
        mSettingViewsMap.put(WHEEL_TYPE.EXP, new Pair<>(mBigWheelEXP, mBigWheelEXPFlag));
        mSettingViewsMap.put(WHEEL_TYPE.ISO, new Pair<>(mBigWheelISO, mBigWheelISOFlag));
        mSettingViewsMap.put(WHEEL_TYPE.WB, new Pair<>(mBigWheelWB, mBigWheelWBFlag));

    }


    /**
     * Ignores clicks while the button is hidden. It then resets either the single open wheel or
     * all wheels, flags the reset in the bundle, and dispatches the update event with a sound.
     * Afterwards the panel counts as a whole-panel view.
     */
    private void onResetClick (View view) {
        if (view.getVisibility() != View.VISIBLE) return ;
        resetDefaultValue();
        setProWheelOpenStateValues(M_RESET, true);
        updateWheel();

        mIsSingleShow = false;
    }

    /**
     * Clears the shared labels only if every wheel already sits at its default angle, then asks
     * the state machine to close the panel.
     */
    private void onCloseClick (View view) {
        mIsSingleShow = false;
        resetSideBarMapValue();
        mEventHandler.dispatchEvent(new Event(Event.ACTION.SETTINGS_PRO_WHEEL_CLOSED));
    }

    //all sidebar value reset to default values.
    private void resetAllDefaultValue(){
        resetSidebarDefaultValue();
        resetExp();
        resetISO();
        resetShutterSpeed();
        resetMF();
        resetWB();
    }


    /**
     * Uses exact float comparison: exposure counts as default at the centre, 0, and every other
     * wheel at -mMarkDegree. Each getter also refreshes its interval field as a side effect.
     */
    private void resetSideBarMapValue() {
        if (getExposureRotation() ==0 && getISORotation() == - mMarkDegree
                && getShutterRatation() == - mMarkDegree && getMFRotation() ==  - mMarkDegree
        && getWBRotation() == - mMarkDegree) {
            resetSidebarDefaultValue();
        }
    }

    /**
     * Angle 0 maps to the middle of the compensation range; for example, min -6 and max 6 give
     * round(-6 + 0.5*12) = 0.
     */
    private void resetExp() {
        if (null != mBigWheelEXP) {
            mBigWheelEXP.rotationBarView(0f);
            updateWhiteExposure(0f);
        }
        if (null != mBigWheelEXPFlag) {
            mBigWheelEXPFlag.setText(getExposureCompString(0f));
        }

    }


    private void resetISO() {
        if (null != mBigWheelISO) {
            // At -mMarkDegree the first bin matches, so the first allowed ISO value is written,
            // provided the ISO interval has been computed.
            mBigWheelISO.rotationBarView(-mMarkDegree);
            updateISO(- mMarkDegree);
        }
        if (null != mBigWheelISOFlag) {
            mBigWheelISOFlag.setText(CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
    }


    private void resetShutterSpeed() {
        if (null != mBigWheelShutter) {
            // Writes the first allowed exposure time, or the fallback value from getShutterValue
            // if no bin matches.
            mBigWheelShutter.rotationBarView(-mMarkDegree);
            updateShutterSpeed(-mMarkDegree);
        }
        if (null != mBigWheelShutterFlag) {
            mBigWheelShutterFlag.setText(CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
    }


    private void resetMF() {
        // Skipped when continuous-picture focus is not offered; otherwise updateMF(-mMarkDegree)
        // selects continuous-picture focus with MF value 0.
        if (isSettingSupported(WHEEL_TYPE.MF)) {
            if (null != mBigWheelMF) {
                mBigWheelMF.rotationBarView(-mMarkDegree);
                updateMF(-mMarkDegree);
            }
            if (null != mBigWheelMFFlag) {
                mBigWheelMFFlag.setImageResource(R.drawable.camera_pro_setting_flag_auto);
            }
        }
    }


    private void resetWB() {
        if (null != mBigWheelWB) {
            mBigWheelWB.rotationBarView(-mMarkDegree);
            updateWhiteBalance(-mMarkDegree);
        }
        if (null != mBigWheelWBFlag) {
            mBigWheelWBFlag.setImageResource(R.drawable.camera_pro_setting_flag_auto);
        }
    }

    private void resetDefaultValue() {
        // When a single wheel is open, only that wheel and its label return to default.
        if (mIsSingleShow) {
            resetSingleSideBar();
        } else {
            resetSidebarDefaultValue();
            resetExp();
            resetISO();
            resetShutterSpeed();
            resetMF();
            resetWB();
        }

    }

    /**
     * Resets the shared labels and the white balance tip only; views and camera settings are left
     * unchanged.
     */
    private void resetSidebarDefaultValue() {
        if (mMapKey2Resource != null) {
            mMapKey2Resource.put(WHEEL_TYPE.EXP, getExposureCompString(0f));
            mMapKey2Resource.put(WHEEL_TYPE.ISO, CameraApp.getInstance().
                    getString(R.string.pro_side_bar_auto));
            mMapKey2Resource.put(WHEEL_TYPE.SHUTTER, CameraApp.getInstance().
                    getString(R.string.pro_side_bar_auto));
            mMapKey2Resource.put(WHEEL_TYPE.MF, CameraApp.getInstance().
                    getString(R.string.pro_side_bar_auto));
        }
        mBarWbFlag = 176;
    }

    /**
     * Resets the flag views only; the shared labels and settings are left unchanged.
     */
    private void resetFlagDefaultValue() {
        if (null != mBigWheelEXPFlag) {
            mBigWheelEXPFlag.setText(getExposureCompString(0f));
        }
        if (null != mBigWheelISOFlag) {
            mBigWheelISOFlag.setText(CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
        if (null != mBigWheelShutterFlag) {
            mBigWheelShutterFlag.setText(CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
        if (null != mBigWheelMFFlag) {
            mBigWheelMFFlag.setImageResource(R.drawable.camera_pro_setting_flag_auto);
        }
        if (null != mBigWheelWBFlag) {
            mBigWheelWBFlag.setImageResource( R.drawable.camera_pro_setting_flag_auto);
        }
    }

    private void resetSingleSideBar() {
        if ( mBigWheel == null) return;

        // The loop matches at most one position, mCurBigIndex - 1, so an index of 0 or -1 resets
        // nothing; for example, index 4 resets only white balance.
        for (int i = 0; i < mBigWheel.size(); i++) {
            if (i != mCurBigIndex - 1) {
                continue;
            }
            switch (mCurBigIndex) {
                case M_INT_EXP_WHEEL:
                    mMapKey2Resource.put(WHEEL_TYPE.EXP, getExposureCompString(0f));
                    resetExp();

                    break;
                case M_INT_ISO_WHEEL:
                    mMapKey2Resource.put(WHEEL_TYPE.ISO, CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));
                    resetISO();
                    break;
                case M_INT_SHUTTER_WHEEL:
                    mMapKey2Resource.put(WHEEL_TYPE.SHUTTER, CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));

                    resetShutterSpeed();
                    break;
                case M_INT_WB_WHEEL:
                    mBarWbFlag = 176;
                    resetWB();

                    break;
                case M_INT_MF_WHEEL:
                    mMapKey2Resource.put(WHEEL_TYPE.MF,CameraApp.getInstance().
                            getString(R.string.pro_side_bar_auto));
                    resetMF();
                    break;
                default:
                    break;

            }
        }
    }


    /**
     * The setting is written even when unchanged; the return value tells the caller whether the
     * value differs from the previous one.
     */
    private boolean updateShutterSpeed (float rotation) {

        boolean ret = false;
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        mExposureTimeSetting = appSettings.getQcExposureTimeSetting();
        String currentExposureTime = getShutterValue(rotation);
        String previousExposureTime = mExposureTimeSetting.getValue();
        ret = !currentExposureTime.equals(previousExposureTime);
        mExposureTimeSetting.setValue(currentExposureTime);
        return ret;
    }


    /**
     * Each allowed value owns a half-open bin of one interval centred on its angle, so an angle on
     * a boundary goes to the upper value. For example, with mMarkDegree 60 and interval 20, angle
     * 9 is slot 3 and angle 10 is slot 4. Outside every bin, the first exposure-time constant is
     * returned.
     */
    private String getShutterValue(float rotation) {
        List<String> mExposureTimeSupportValues = CameraApp.getInstance().getSettings()
                .getQcExposureTimeSetting().getAllowedSupportedValues();
        for (int i = 0; i < mExposureTimeSupportValues.size(); i++) {
            float degree = (float) (-mMarkDegree) + mIntervalDegreeShutter * i;
            if (rotation >= degree - mIntervalDegreeShutter / 2 && rotation < degree + mIntervalDegreeShutter / 2) {
                return mExposureTimeSupportValues.get(i);
            }
        }
        return QcExposureTimeSetting.ExposureValue.EXPOSURE_TIME_0.mStringValue;
    }
    //MF seek bar change step, starts at -mMarkDegree
    private int mChangeStep;
    /**
     * Also records the step in mChangeStep for getMFRotation. With continuous-picture support, a
     * step inside the first gap picks continuous focus (at or below the gap middle, MF 0) or
     * manual focus at the minimum value, and only a focus mode change counts as a change. Beyond
     * the gap, focus goes to manual and the step maps linearly to the MF range.
     */
    private boolean updateMF(int step) {
        boolean isChange = false;
        mChangeStep = step;
        CameraApp cameraApp = CameraApp.getInstance();
        QcManualFocusSetting qcManualFocusSetting = cameraApp.getSettings().getQcManualFocusSetting();
        FocusModeSetting focusModeSetting = cameraApp.getSettings().getFocusModeSetting();
        // Fills the half-span if no opening has loaded it yet, since every bound below depends on
        // it.
        mMarkDegree = 0 == mMarkDegree ? CameraApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.promode_wheel_start_degree) : mMarkDegree;
        int maxStepValue = Integer.valueOf(qcManualFocusSetting.getMaxValue());
        int minStepValue = Integer.valueOf(qcManualFocusSetting.getMinValue());

        int stepSpacing = CameraApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);

        final int firstStepValue = -mMarkDegree + stepSpacing;
        int mInfinityStep = (-mMarkDegree + firstStepValue) / 2;

        String curFocusMode = qcManualFocusSetting.getValue();
        String currentFocusMode = focusModeSetting.getValue();
        if (focusModeSetting.getSupportedValues().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // Example with mMarkDegree 60 and spacing 20: step -55 is at or below -50, so
            // continuous focus is chosen; step -45 gives manual focus at the minimum value.
            if (step == -mMarkDegree|| step < firstStepValue) {
                if (step <= mInfinityStep) { //the step is in the infinity area, switch to continuous-picture
                    focusModeSetting.setValue(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    // Only the value written here becomes 0; the range below is not used on this
                    // path.
                    minStepValue = 0; //when continuous-picture, value of MF should be 0
                } else {
                    focusModeSetting.setValue("manual");

                }
                qcManualFocusSetting.setValue(String.valueOf(minStepValue));
                if (!currentFocusMode.equals(focusModeSetting.getValue())) {
                    isChange = true;
                }
                return isChange;
            } else { //it is not in the incontinuous-pcture's range, should set manual mode
                focusModeSetting.setValue("manual");
            }
        } else { //do not support continuous-pcture, set defalult mode
            // Without continuous-picture support, the default focus mode is applied, but only if
            // the device offers it.
            String defaultFocusMode = focusModeSetting.getDefaultValue();
            if (focusModeSetting.getSupportedValues().contains(defaultFocusMode)) {
                focusModeSetting.setValue(defaultFocusMode);
            }
        }
        //calculate the MF value, skipping the first step's range
        int degreeMF = (((mChangeStep + mMarkDegree) - stepSpacing) * (maxStepValue - minStepValue) / (2 * mMarkDegree - stepSpacing)) + minStepValue;
        String curValue = String.valueOf(degreeMF);
        qcManualFocusSetting.setValue(curValue);
        // curFocusMode holds the MF value read before the write, so this detects a changed focus
        // distance.
        if (!curValue.equals(curFocusMode)) {
            isChange = true;
        }
        if (!currentFocusMode.equals(focusModeSetting.getValue())) {
            isChange = true;
        }
        return isChange;
    }


    /**
     * Synchronized on this instance. The angle is converted to a compensation index and written
     * even when unchanged; with no setting available, it returns false without writing.
     */
    private synchronized boolean updateWhiteExposure(float rotation) {

        boolean ret = false;
        mExposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
        if( mExposureCompSetting == null){
            if (Util.DEBUG) {
                Log.d(TAG, "updateWhiteExposure mExposureCompSetting == null");
            }
            return ret;
        }

        final int value = getExposureCompIndexFromWheelPos (rotation);
        if (Util.DEBUG) {Log.d(TAG, "before: " + String.valueOf(mExposureCompSetting.getValue()));}

        ret = (value != mExposureCompSetting.getValue());
        mExposureCompSetting.setValue(value);
        return ret;
    }


    /**
     * Receives an angle already truncated to int. When several bins match, the last one wins; when
     * none does, "auto" is written.
     */
    private boolean updateWhiteBalance(int rotation) {

        boolean ret = false;
        String currentWB = "";
        float degree;
        AppSettings appSettings =  CameraApp.getInstance().getSettings();
        WhiteBalanceSetting whiteBalanceSetting = appSettings.getWhiteBalanceSetting();
        List<String> WhiteBalanceSupportValues = whiteBalanceSetting.getAllowedSupportedValues();
        currentWB = "auto";
        for (int i = 0; i < WhiteBalanceSupportValues.size(); i++) {
            degree = (float) (-mMarkDegree) + mIntervalDegreeWB * i;
            if (rotation >= degree - mIntervalDegreeWB / 2 && rotation < degree + mIntervalDegreeWB / 2) {
                currentWB = WhiteBalanceSupportValues.get(i);
            }
        }

        if (Util.DEBUG) {Log.d(TAG, "before: " + whiteBalanceSetting.getValue());}
        ret = !currentWB.equals(whiteBalanceSetting.getValue());

        whiteBalanceSetting.setValue(currentWB);
        return ret;
    }

    /**
     * Same bin lookup as for white balance, on the unrounded angle, falling back to "auto".
     */
    private boolean updateISO(float rotation) {

        boolean ret = false;
        String currentISO = "";
        float degree;
        IsoSetting isoSetting = CameraApp.getInstance().getSettings().getIsoSetting();
        List<String> isoSupportValues = isoSetting.getAllowedSupportedValues();

        currentISO = "auto";
        for (int i = 0; i < isoSupportValues.size(); i++) {
            degree = (float) (-mMarkDegree) + mIntervalDegreeIso * i;
            if (rotation >= degree - mIntervalDegreeIso / 2 && rotation < degree + mIntervalDegreeIso / 2) {
                currentISO = isoSupportValues.get(i);

            }
        }

        if (Util.DEBUG) {Log.d(TAG, "before: " + isoSetting.getValue());}
        ret = !currentISO.equals(isoSetting.getValue());

        isoSetting.setValue(currentISO);
        return ret;

    }

    /**
     * Time and angle of the last applied drag update, used to throttle onBigWheelBarChanging.
     */
    long mStartTime = 0;
    float mLastValue = 0;

    @Override
    public void onBigWheelBarChanging(View view, float curDegree) {
        long curTime = SystemClock.uptimeMillis();
        // A drag is applied at most once per 600 ms of uptime, and only after the bar has moved
        // more than half a degree; for example, a move 200 ms after the last applied one is
        // ignored.
        if (curTime - mStartTime > 600 && Math.abs(curDegree - mLastValue) > 0.5f) {
            if (Util.DEBUG) {Log.d(TAG, "onBigWheelBarChanging: in " + SystemClock.uptimeMillis());}
            changeSettingFlag(view, curDegree);
            onBigWheelBarChanged(view, curDegree);
            mStartTime = curTime;
            mLastValue = curDegree;
        }
        if (Util.DEBUG) {Log.d(TAG, "ProDeBug00 onBigWheelBarChanging");}

    }

    @Override
    public void onBigWheelBarChanged(View view, float curDegree) {
        // Every wheel is hidden, and only the one that moved is shown again while its setting is
        // written.
        boolean isChanged = false;
        for(View v : mBigWheel){
            v.setVisibility(View.INVISIBLE);
        }
        // White balance and manual focus receive this truncated angle; the other wheels get the
        // exact float.
        int curStep = (int) curDegree;
        switch (view.getId()) {
            case R.id.cameraSettingBigWheelExposure:
                mBigWheelEXP.setVisibility(View.VISIBLE);
                isChanged = updateWhiteExposure(curDegree);
                break;
            case R.id.cameraSettingBigWheelISO:
                mBigWheelISO.setVisibility(View.VISIBLE);
                isChanged = updateISO(curDegree);
                break;
            case R.id.cameraSettingBigWheelShutter:
                mBigWheelShutter.setVisibility(View.VISIBLE);
                isChanged = updateShutterSpeed(curDegree);
                break;
            case R.id.cameraSettingBigWheelWB:
                mBigWheelWB.setVisibility(View.VISIBLE);
                isChanged = updateWhiteBalance(curStep);
                break;
            case R.id.cameraSettingBigWheelMF:
                mBigWheelMF.setVisibility(View.VISIBLE);
                isChanged = updateMF(curStep);
                break;
        }

        // A changed setting is pushed through an update event. Otherwise the bars snap back to the
        // angle of the stored value, for the whole panel or for the single wheel.
        if (isChanged == true) {
            updateWheel();
        } else if (isWholeShowBigWheel()){
            rotationView();
        } else {
            showSideBarItem(mCurBigIndex - 1);
        }
    }

    /**
     * The bundle always names ISO with the wheel style, whichever wheel changed.
     */
    private void updateWheel() {
        //Play the Camera Beep Sound
        SettingSoundPlayer.play(SettingSoundPlayer.Sound.CAMERA_WHEEL);
        Bundle settingBundle = new Bundle();
        settingBundle.putInt("setting_style", Event.SettingStyle.SETTING_WHEEL.ordinal());
        settingBundle.putSerializable("setting", AppSettings.SETTING.ISO);
        mEventHandler.dispatchEvent(new Event(Event.ACTION.SETTINGS_PRO_WHEEL_UPDATE_PARAM, settingBundle));
    }


    @Override
    public void onBigWheelTouchDown(View view) {

        // Every bar and flag is hidden except the touched wheel, and the bundle's need-show flag
        // is cleared while the finger is down.
        mTouching = true;
        //make the other pro bars disappear and show its textView
        for (View v : mBigWheel) {
            v.setVisibility(View.INVISIBLE);
        }
        for (View v : mBigWheelFlag) {
            v.setVisibility(View.INVISIBLE);
        }
        switch (view.getId()) {
            case R.id.cameraSettingBigWheelExposure:
                mBigWheelEXP.setVisibility(View.VISIBLE);
                mBigWheelEXPFlag.setVisibility(View.VISIBLE);
                break;
            case R.id.cameraSettingBigWheelISO:
                mBigWheelISO.setVisibility(View.VISIBLE);
                mBigWheelISOFlag.setVisibility(View.VISIBLE);
                break;
            case R.id.cameraSettingBigWheelShutter:
                mBigWheelShutter.setVisibility(View.VISIBLE);
                mBigWheelShutterFlag.setVisibility(View.VISIBLE);
                break;
            case R.id.cameraSettingBigWheelWB:
                mBigWheelWB.setVisibility(View.VISIBLE);
                mBigWheelWBFlag.setVisibility(View.VISIBLE);
                break;
            case R.id.cameraSettingBigWheelMF:
                mBigWheelMF.setVisibility(View.VISIBLE);
                mBigWheelMFFlag.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        setProWheelOpenStateValues(M_NEED_SHOW, false);
    }


    @Override
    public void onBigWheelTouchUp(View view, float curDegree) {

        // All supported wheels are shown again unless the panel was opened for a single wheel
        // after the whole panel was last reset.
        if (!mIsSingleShow || mIsFirstShow) {
            showOrHideBigWheelView();
        }

        // The flag shows the label for the release angle.
        changeSettingFlag(view, curDegree);

        if (mIsSingleShow) {
            // In single-wheel mode, the bundle records that the wheel should be shown again.
            setProWheelOpenStateValues(M_NEED_SHOW, true);
        }

        mTouching = false;
    }

    private void setProWheelOpenStateValues(String key, boolean value) {
        // store the bundle data
        final Bundle curBundle = (Bundle) States.SETTINGS_PRO_WHEEL_OPENED.getStateData();
        // Nothing is stored while the state has no bundle, for example after cleanProMode.
        if (curBundle == null) return;
        curBundle.putInt("setting_style", Event.SettingStyle.SETTING_WHEEL.ordinal());
        curBundle.putBoolean(key, value);
        curBundle.putSerializable("setting", AppSettings.SETTING.ISO);
        States.SETTINGS_PRO_WHEEL_OPENED.setStateData(curBundle);

    }
    private void showOrHideBigWheelView() {
        for (WHEEL_TYPE key : mSettingViewsMap.keySet()) {
            View wheel = mSettingViewsMap.get(key).first ;
            View flag = mSettingViewsMap.get(key).second ;
            // A wheel that was not found stays untouched; otherwise it and its flag follow
            // isSettingSupported for that kind.
            if (null != wheel) {
                if (isSettingSupported(key)) {
                    wheel.setVisibility(View.VISIBLE);
                    flag.setVisibility(View.VISIBLE);
                } else {
                    wheel.setVisibility(View.INVISIBLE);
                    flag.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    private void changeSettingFlag(View view, float curDegree) {
        if (null == view) {
            return;
        }

        // resId and text keep these values when no bin or MF case matches the angle.
        int resId = -1;
        String text = "";
        switch (view.getId()) {
            case R.id.cameraSettingBigWheelISO:
                if (!isSettingSupported(WHEEL_TYPE.ISO)) {
                    return;
                }

                CameraApp cameraApp = CameraApp.getInstance();
                IsoSetting isoSetting = cameraApp.getSettings().getIsoSetting();
                List<String> isoSupporteValues = isoSetting.getAllowedSupportedValues();
                float mISODegree;
                // Same half-open bins as updateISO; the last matching bin's string resource
                // becomes the label.
                for (int i = 0; i < isoSupporteValues.size(); i++) {
                    mISODegree = (float) (-mMarkDegree) + mIntervalDegreeIso * i;
                    if (curDegree >= mISODegree - mIntervalDegreeIso / 2 && curDegree < mISODegree + mIntervalDegreeIso / 2) {
                        text = cameraApp.getString(isoSetting.getAllowedSupportedStrings().get(i));
                    }

                }

                mBigWheelISOFlag.setText(text);
                mMapKey2Resource.put(WHEEL_TYPE.ISO, text);
                break;

            case R.id.cameraSettingBigWheelExposure:
                if (!isSettingSupported(WHEEL_TYPE.EXP)) {
                    return;
                }
                // The exposure label is computed from the angle and stored in the shared map
                // before it is shown.
                updateExposureCompStringFromWheel(curDegree);
                mBigWheelEXPFlag.setText(mMapKey2Resource.get(WHEEL_TYPE.EXP));
                break;

            case R.id.cameraSettingBigWheelWB:
                if (!isSettingSupported(WHEEL_TYPE.WB)) {
                    return;
                }
                List<String> wbSupportedValues = CameraApp.getInstance().getSettings().getWhiteBalanceSetting().getAllowedSupportedValues();
                // If no bin matches, the tip resets to the same value as resetSidebarDefaultValue
                // while the drawable id stays -1.
                int wbTipTextId = 176;
                float wbDegree;
                for (int i = 0; i < wbSupportedValues.size(); i++) {
                    wbDegree = (float) (-mMarkDegree) + mIntervalDegreeWB * i;
                    if (curDegree >= wbDegree - mIntervalDegreeWB / 2 && curDegree < wbDegree + mIntervalDegreeWB / 2) {
                        SettingMedia settingMedia = WhiteBalanceSetting.getSettingMedia(wbSupportedValues.get(i));
                        resId = settingMedia.mFlagDrawable;
                        wbTipTextId = settingMedia.mString;
                    }

                }
                mBigWheelWBFlag.setImageResource(resId);
                mBarWbFlag = wbTipTextId;
                break;

            case R.id.cameraSettingBigWheelShutter:
                if (!isSettingSupported(WHEEL_TYPE.SHUTTER)) {
                    return;
                }

                cameraApp = CameraApp.getInstance();
                QcExposureTimeSetting qcExposureTimeSetting = cameraApp.getSettings().getQcExposureTimeSetting();
                List<String> shutterSpeedSupportValues = qcExposureTimeSetting.getAllowedSupportedValues();
                List<Integer> shutterSpeedSupportStrings = qcExposureTimeSetting.getAllowedSupportedStrings();
                float shutterDegree;
                // Bins follow mIntervalDegreeShutter, as in getShutterValue, with label resources
                // taken at the same index.
                for (int i = 0; i < shutterSpeedSupportValues.size(); i++) {
                    shutterDegree = (float) (-mMarkDegree) + mIntervalDegreeShutter * i;
                    if (curDegree >= shutterDegree - mIntervalDegreeShutter / 2 && curDegree < shutterDegree + mIntervalDegreeShutter / 2) {
                        text = cameraApp.getString(shutterSpeedSupportStrings.get(i));
                    }
                }
                mBigWheelShutterFlag.setText(text);
                mMapKey2Resource.put(WHEEL_TYPE.SHUTTER, text);
                break;
            case R.id.cameraSettingBigWheelMF:
                if (!isSettingSupported(WHEEL_TYPE.MF)) {
                    return;
                }
                //record change steps
                mChangeStep = (int)curDegree;
                //change flag
                int lengthStepSpacing = CameraApp.getInstance().getResources().
                        getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);

                // The MF icon is chosen by exact position: the auto end, the first manual step,
                // the range up to the far end, or the far end itself. Angles between the auto end
                // and the first step match none of these.
                final int firstStepValue = -mMarkDegree + lengthStepSpacing;
                if (-mMarkDegree == mChangeStep) {
                    resId = R.drawable.camera_pro_setting_flag_auto;
                    text = CameraApp.getInstance().getString(R.string.pro_side_bar_auto);
                } else if (firstStepValue == mChangeStep) {
                    resId = R.drawable.camera_prosetting__mf_start_flag;
                    text = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_start_flag);
                } else if (mChangeStep > firstStepValue && mChangeStep < mMarkDegree) {
                    resId = R.drawable.camera_pro_setting_flag_m;
                    text = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_m_flag);
                } else if (mChangeStep == mMarkDegree) {
                    resId = R.drawable.camera_pro_setting_flag_mf_infinity;
                    text = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_max_flag);
                }
                mBigWheelMFFlag.setImageResource(resId);
                mMapKey2Resource.put(WHEEL_TYPE.MF, text);
                break;
            default:
                break;
        }


    }

    /**
     * get current exposure comp index depend on wheel's position
     *
     * @param wheelPosDegree : wheel's position
     * @return : current index
     */
    private int getExposureCompIndexFromWheelPos(float wheelPosDegree) {
        ExposureCompSetting exposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
        int minExposureCompValue = exposureCompSetting.getMinValue();
        int maxExposureCompValue = exposureCompSetting.getMaxValue();
        // For example, mMarkDegree 60, min -6 and max 6 with angle 30 gives round(-6 + 90/120*12)
        // = 3.
        return Math.round(minExposureCompValue + (wheelPosDegree + mMarkDegree) / (2 * mMarkDegree)
                * (maxExposureCompValue - minExposureCompValue));
    }

    /**
     * set exposure comp string safely.
     *
     * @param wheelPosDegree : if called from wheel UI, get it from wheel.
     */
    private void updateExposureCompStringFromWheel(float wheelPosDegree) {
        ExposureCompSetting exposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
        int currentComp = getExposureCompIndexFromWheelPos(wheelPosDegree);
        // The index is scaled by the exposure step for display; for example, index 2 with step 0.5
        // gives 1.0.
        float expValue = currentComp * exposureCompSetting.getExposureStep();
        mMapKey2Resource.put(WHEEL_TYPE.EXP, getExposureCompString(expValue));
    }

    /**
     * Set exposure comp string from setting.
     */
    private void updateExposureCompStringFromSetting() {
        ExposureCompSetting exposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
        float expValue = exposureCompSetting.getValue() * exposureCompSetting.getExposureStep();
        mMapKey2Resource.put(WHEEL_TYPE.EXP, getExposureCompString(expValue));
    }




    public static String getExposureCompString(float value) {
        // Rounds to two decimals and always prints a decimal point; for example, 0.6666 gives
        // "0.67" and 0 gives "0.0".
        return String.valueOf(Math.round(value * 100.0) / 100.0);
    }

    public static boolean isSettingSupported(WHEEL_TYPE key) {
        // ISO, shutter and white balance need more than one allowed value, and exposure needs a
        // real range and a non-zero step. Manual focus depends only on continuous-picture focus
        // being offered.
        switch (key) {
            case EXP:

                ExposureCompSetting exposureCompSetting = CameraApp.getInstance().getSettings().getExposureCompSetting();
                return exposureCompSetting.getMaxValue() > exposureCompSetting.getMinValue()
                        && exposureCompSetting.getExposureStep() != 0;

            case ISO:
                return CameraApp.getInstance().getSettings().getIsoSetting().
                        getAllowedSupportedValues().size() > 1;

            case SHUTTER:
                return CameraApp.getInstance().getSettings().getQcExposureTimeSetting().
                        getAllowedSupportedValues().size() > 1;

            case MF:
                return CameraApp.getInstance().getSettings().getFocusModeSetting().
                        getSupportedValues().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            case WB:
                return CameraApp.getInstance().getSettings().getWhiteBalanceSetting().
                        getAllowedSupportedValues().size() > 1;

        }
        return false;

    }
}
