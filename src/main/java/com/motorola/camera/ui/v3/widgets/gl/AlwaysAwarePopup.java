/*
 * Shows a popup of actions for objects the scanning engine recognizes in the camera preview, and
 * handles picking an action, dragging the popup away, and timed collapse and dismissal. The
 * detector callback is registered in loadTexturesDeferred and removed in unloadTextures, and it
 * feeds each tidbit in. In IDLE a result with actions is animated in from the detected object's
 * position. Raw barcode data is instead packed into a result intent, followed by a scan-complete
 * event. Touch handling shares the down/up/dismissed flags across the gesture, and each animation
 * is registered with mAnimationTracker, which onPreDraw advances every frame.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.zxing.ResultMetadataType;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.OnAlwaysAwareActionListener;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.RawData;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.AlwaysAwareActionsTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.Map;

/**
 * A GL component whose drawing, touch and key handling all go through one
 * AlwaysAwareActionsTexture; as the OnAlwaysAwareActionListener it receives chosen actions in
 * onActionSelected.
 */
public class AlwaysAwarePopup extends iGlComponent implements OnAlwaysAwareActionListener
{
    private static final String TAG = AlwaysAwarePopup.class.getSimpleName();

    /* initial animation scaling */
    private static final float SCALE_INITIAL = 0.4f;

    /**
     * Shared duration of the translate and scale entry animations started in showResult.
     */
    private static final long ALWAYSAWARE_POPUP_ANIMATION_DURATION = 250;

    /**
     * This extra will contain the result format sent with the {@link Activity#RESULT_OK} result.
     */
    public static final String EXTRA_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    /**
     * This extra will contain the result string sent with the {@link Activity#RESULT_OK} result.
     */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    /**
     * This extra will contain the result bytes sent with the {@link Activity#RESULT_OK} result.
     */
    public static final String EXTRA_SCAN_RESULT_BYTES = "SCAN_RESULT_BYTES";

    /**
     * This extra will contain the UPC EAN extension sent with the {@link Activity#RESULT_OK}
     * result.
     */
    public static final String EXTRA_SCAN_RESULT_UPC_EAN_EXTENSION = "SCAN_RESULT_UPC_EAN_EXTENSION";

    /**
     * This extra will contain the barcode orientation sent with the {@link Activity#RESULT_OK}
     * result.
     */
    public static final String EXTRA_SCAN_RESULT_ORIENTATION = "SCAN_RESULT_ORIENTATION";

    /**
     * This extra will contain the error correction level sent with the {@link Activity#RESULT_OK}
     * result.
     */
    public static final String EXTRA_SCAN_RESULT_ERROR_CORRECTION_LEVEL = "SCAN_RESULT_ERROR_CORRECTION_LEVEL";

    /**
     * Prefix is appended with an integer. Each byte array has a key in the form
     * "SCAN_RESULT_BYTE_SEGMENTS_" + i where the [i] corresponds to the index in the BYTE_SEGMENTS
     * list.
     */
    public static final String EXTRA_SCAN_RESULT_BYTE_SEGMENTS_PREFIX = "SCAN_RESULT_BYTE_SEGMENTS_";

    /**
     * Most recent tidbit, replaced by both new and updated results and cleared when the camera
     * leaves IDLE; its mAlwaysAwareData.mAction is set before every analytics log.
     */
    private Tidbit mLastResult;
    /**
     * Handler.postDelayed takes milliseconds: an untouched popup collapses 10 s after showing and
     * is dismissed 5 s after that, 15 s in all.
     */
    private static final int DISMISS_DELAY = 5000;
    private static final int COLLAPSE_DELAY = 10000;

    // True as soon as showing a new result, false as soon as actions are taken
    private boolean mNoActionTaken = true;

    /**
     * Texture used to draw the result details and actions.
     */
    private final AlwaysAwareActionsTexture mActionsTexture;

    // used to track bottom sheet animations
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Minimum finger travel in pixels before the popup follows a drag; a release inside it is
     * passed to the texture as a tap.
     */
    private static final float DRAG_THRESHOLD = 10f;

    /**
     * Fade-out zone before the slide-off end point, multiplied by the surface density in
     * animateTo, so at density 3 it spans 144 px.
     */
    private static final float FADE_DIST = 48f;

    /**
     * animateTo derives duration as distance / velocity, so a 540 px slide takes 360 ms.
     */
    private static final float SLIDE_VELOCITY = 1.5f;     // px/ms

    /**
     * Set only when the texture accepted the ACTION_DOWN, so move and up handling can measure
     * delta from it.
     */
    private PointF mOnDownOrigin;
    private boolean mOnDownHandled = false;
    private boolean mOnUpHandled = false;
    /**
     * Set by a swipe past the dismiss threshold; blocks touch and stops updated tidbits from
     * reshowing the popup until onNewTidbit clears it.
     */
    private boolean mWasDismissed = false;

    /**
     * Last state passed to onCameraStateEntry; onNewTidbit only acts while it is IDLE or
     * IDLE_BARCODE_SERVICE.
     */
    private States mState;

    /**
     * Switches to the compact layout, reruns onRotate so the position is recomputed from the new
     * layout size, then chains the dismiss timer.
     */
    private Runnable mCollapseRunnable = new Runnable() {
        @Override
        public void run() {
            mActionsTexture.setCollapsedMode();
            onRotate(mOrientation);
            mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY);
        }
    };

    /**
     * Timed dismissal animates without fading; dismissButton logs analytics if the user never
     * chose an action.
     */
    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissButton(true, false);
        }
    };
    /**
     * Receives results from ScanningEngine between loadTexturesDeferred and unloadTextures.
     */
    private final ScanningEngine.DetectorCallback mDetectorCallback = new ScanningEngine.DetectorCallback() {
        @Override
        public void onObjectDetected()
        {
            super.onObjectDetected();
        }

        @Override
        public void onNewTidbit(Tidbit newTidbit)
        {
            super.onNewTidbit(newTidbit);
            mWasDismissed = false;
            // Results arriving in any other camera state are ignored, though mWasDismissed is
            // still reset.
            if (States.IDLE == mState || States.IDLE_BARCODE_SERVICE == mState) {
                // A popup already on screen is never replaced; the tidbit is dropped.
                if (!mActionsTexture.isVisible()) {
                    mLastResult = newTidbit;

                    boolean isRawData = mLastResult.mData.getKind() ==
                            ITidbitData.Kind.RawData;

                    // A non-raw result with an empty action list shows nothing, while raw barcode
                    // data proceeds even without actions.
                    if (!isRawData && mLastResult.getAllActions().size() < 1) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "no actions available " + newTidbit.toString());
                        }
                    } else {
                        mRenderer.playHaptic(0);

                        /* if in barcode service mode, pass the detected barcode data */
                        if (isRawData) {
                            /* the result is returned, so an action was taken */
                            mNoActionTaken = false;

                            Util.ReturnResult returnResult = new Util.ReturnResult();
                            Intent resultIntent = buildServiceModeResult((RawData)newTidbit.mData);
                            returnResult.setResultData(resultIntent);
                            // -1 is the value of Activity.RESULT_OK, matching the extras
                            // documented above.
                            returnResult.setResult(-1);
                            CameraApp.getInstance().setReturnResult(returnResult);

                            /* update checkin data */
                            mLastResult.mAlwaysAwareData.mAction = AlwaysAwareData.Actions.SERVICE_MODE.mCheckInData;
                            CameraApp.getInstance().getAnalytics().logAlwaysAwareObject(mLastResult);

                            // Returns control with the packaged result instead of showing the
                            // popup.
                            mRenderer.dispatchEvent(new Event(Event.ACTION.SCAN_COMPLETE));
                        } else {
                            // Reset so a later timeout or swipe on this result is logged as no
                            // action taken.
                            mNoActionTaken = true;
                            showResult();
                            restartDelays();
                        }
                    }
                }
            }
        }

        @Override
        public void onUpdatedTidbit(Tidbit updatedTidbit)
        {
            super.onUpdatedTidbit(updatedTidbit);
            // The latest data is always kept; it is reshown only if the popup is hidden and was
            // not swiped away. Routing through onNewTidbit reapplies the state and action checks.
            mLastResult = updatedTidbit;
            if (!mActionsTexture.isVisible() && !mWasDismissed) {
                onNewTidbit(updatedTidbit);
            }
        }
    };

    /**
     * The anonymous texture subclass makes a title tap cancel both timers and expand a collapsed
     * popup; timers are not restarted, so the popup then stays until an action, swipe or state
     * change.
     */
    protected AlwaysAwarePopup(iTextureManager textureManager, iRenderer renderer)
    {
        super(textureManager, renderer);
        mActionsTexture = new AlwaysAwareActionsTexture(textureManager, mRenderer, this, this) {
            @Override
            public void onTitleClicked() {
                synchronized (mActionsTexture) {
                    clearDelays();
                    if (mActionsTexture.isCollapsed()) {
                        setFullMode();
                    }
                }
            }
        };
    }

    @Override
    public void onActionSelected(TidbitAction selectedAction)
    {
        // Any selection stops the collapse and dismiss timers.
        clearDelays();

        // A multi-intent opens its sub-list inside the popup, which stays visible; the back key
        // returns to the full list via onKeyEvent.
        if (selectedAction.mType == TidbitAction.Type.MULTI_INTENT) {
            mActionsTexture.showMultiActions((MultiIntentAction) selectedAction);
        } else {
            mActionsTexture.setVisibility(false);
            mNoActionTaken = false;

            /* update analytics */
            mLastResult.mAlwaysAwareData.mAction = selectedAction.mResource.getCheckinCode();
            CameraApp.getInstance().getAnalytics().logAlwaysAwareObject(mLastResult);

            switch (selectedAction.mType) {
                case INTENT:
                    IntentAction intentAction = (IntentAction)selectedAction;

                    boolean canLaunch = true;
                    // Web search only launches with an active, connected network; otherwise a
                    // toast is shown and nothing starts.
                    if (intentAction.mResource == TidbitAction.Resource.SEARCH) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)CameraApp
                                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        canLaunch = activeNetwork != null && activeNetwork.isConnected();

                        if (!canLaunch) {
                            Notifier.getInstance().notify(
                                    Notifier.TYPE.SHOW_TOAST,
                                    R.string.dialog_no_active_data_connection);
                        }
                    } else if (intentAction.mResource == TidbitAction.Resource.CONTACT) {
                        // Contact actions are replaced by a version that also carries the tidbit's
                        // image.
                        intentAction = Contact.getContactActionWithImage(mLastResult, intentAction);
                    }

                    if (canLaunch) {
                        mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                                intentAction.getData(), // intent to launch
                                null, // don't show this onscreen
                                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE, // no callback
                                0));
                    }
                    break;
                case CLIPBOARD:
                    ClipboardManager clipboard = (ClipboardManager)CameraApp.getInstance()
                            .getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The action's data is a ClipData for this type; a toast confirms the copy.
                    clipboard.setPrimaryClip((ClipData)selectedAction.getData());
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.aware_action_clipboard);
                    break;
                case WIFI_AP:
                    // Wi-Fi connection is handled by whoever listens for this event, with the
                    // action data attached.
                    mRenderer.dispatchEvent(new Event(Event.ACTION.ALWAYS_AWARE_CONNECT_WIFI,
                            selectedAction.getData()));
                    break;
                // Reached only through the first branch, which already handled it.
                case MULTI_INTENT:
                    break;
            }
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Order matters: the texture is sized, loaded, hidden and positioned before the detector
     * callback is registered, so no tidbit arrives before the texture exists.
     */
    @Override
    public synchronized boolean loadTexturesDeferred()
    {
        mActionsTexture.setViewSize(mViewSize);
        mActionsTexture.loadTexture();
        mActionsTexture.setVisibility(false);
        onRotate(mOrientation);
        ScanningEngine.getInstance().addCallback(mDetectorCallback);

        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        // Nothing was registered or loaded, so there is nothing to undo.
        if (!isTexInitialized()) {
            return;
        }

        ScanningEngine.getInstance().removeCallback(mDetectorCallback);
        mActionsTexture.unloadTexture();
    }

    /**
     * Tracks one gesture across calls: ACTION_DOWN is accepted only if the texture takes it, MOVE
     * drags along one axis, and UP either taps, springs back or slides off and dismisses.
     */
    @Override
    public boolean onUiEvent(MotionEvent motionEvent)
    {
        // At 0 and 180 degrees the drag follows screen X; at 90 and 270 it follows screen Y, the
        // popup's own horizontal axis when rotated.
        boolean isDraggable = (mOrientation == 0 || mOrientation == 180);
        Vector3F position;

        if (mActionsTexture.isVisible() && !mWasDismissed) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mOnDownHandled = mActionsTexture.onUiEvent(motionEvent);
                if (mOnDownHandled) {
                    mOnDownOrigin = new PointF(motionEvent.getX(), motionEvent.getY());
                }
                // Returning false when the texture refuses the down leaves the rest of the gesture
                // to other components.
                return mOnDownHandled;
            }
            else if (mOnDownHandled && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                float delta = 0;
                if (isDraggable) {
                    delta = motionEvent.getX() - mOnDownOrigin.x;
                } else {
                    delta = motionEvent.getY() - mOnDownOrigin.y;
                }
                // Example: a 25 px move exceeds the 10 px threshold, so the pressed highlight is
                // cleared and the popup is drawn 25 px from its resting position.
                if (Math.abs(delta) > DRAG_THRESHOLD) {
                    mActionsTexture.resetTouchFeedback();
                    position = getTexturePosition();
                    if (isDraggable) {
                        mActionsTexture.setPostTranslation(position.x + delta, position.y, position.z);
                    } else {
                        mActionsTexture.setPostTranslation(position.x, position.y + delta, position.z);
                    }
                }
                // Moves below the threshold are still consumed so the gesture stays with this
                // component.
                return true;
            }
            else if (mOnDownHandled && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mOnUpHandled = true;
                float delta = 0;
                if (isDraggable) {
                    delta = motionEvent.getX() - mOnDownOrigin.x;
                } else {
                    delta = motionEvent.getY() - mOnDownOrigin.y;
                }
                if (Math.abs(delta) > DRAG_THRESHOLD) {
                    // One third of the view along the drag axis: with a 1080 px wide view, a 200
                    // px drag springs back and a 500 px drag slides off.
                    float threshold = isDraggable ? mViewSize.width / 3.0f : mViewSize.height / 3.0f;
                    if (Math.abs(delta) <= threshold) {
                        // if x < threshold, animate back to origin
                        position = getTexturePosition();
                        animateTo(mActionsTexture, position, SLIDE_VELOCITY, false);
                    }
                    else {
                        // else animate off-screen and dismiss
                        position = getTexturePosition();
                        Vector3F end;
                        if (isDraggable) {
                            // Positions are offsets from the view centre, so half the view size
                            // places the popup's centre at the screen edge.
                            float xEnd = delta > 0 ? mViewSize.width : -mViewSize.width;
                            end = new Vector3F(xEnd / 2.0f, position.y, position.z);
                        } else {
                            float yEnd = delta > 0 ? mViewSize.height : -mViewSize.height;
                            end = new Vector3F(position.x, yEnd / 2.0f, position.z);
                        }
                        if (Math.abs(delta) > mViewSize.width / 3.0f) {
                            // The swipe action code is set here so the log made by dismissButton
                            // at the end of the slide records it.
                            mWasDismissed = true;
                            mLastResult.mAlwaysAwareData.mAction = AlwaysAwareData.Actions.SWIPE_TO_DISMISS.mCheckInData;
                            animateTo(mActionsTexture, end, SLIDE_VELOCITY, true);
                        }
                    }
                    return true;
                } else {
                    // A short press-and-release is a tap, so the texture handles it as a click.
                    return mActionsTexture.onUiEvent(motionEvent);
                }
            }
        } else if (mActionsTexture.isVisible() && mOnDownHandled && !mOnUpHandled) {
            return true;
        }

        // Flags reset whenever this component declines an event, so the next gesture starts clean.
        mOnUpHandled = false;
        mOnDownHandled = false;

        return false;
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event)
    {
        // Back closes only the multi-action sub-list, on key release; otherwise the key is left to
        // others.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP &&
                mActionsTexture.isMultiView()) {
            mActionsTexture.setFullMode();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreDraw(float[] uiMatrix, float[] texMatrix, float[] transformMatrix)
    {
        // The texture updates first, then tracked animations advance; the return value reports
        // whether the popup is visible.
        mActionsTexture.onPreDraw(uiMatrix, transformMatrix);
        mAnimationTracker.animationUpdate(uiMatrix);
        return mActionsTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize newSize)
    {
        if (!isTexInitialized()) {
            return;
        }

        /* Need to adjust the position for new size */
        onRotate(mOrientation);
    }

    @Override
    public void onDrawFbo(float[] uiMatrix, float[] texMatrix, float[] transformMatrix)
    {
        mActionsTexture.drawFbo(uiMatrix, transformMatrix);
    }

    @Override
    public synchronized void onDraw(float[] uiMatrix, float[] texMatrix, float[] transformMatrix)
    {
        mActionsTexture.draw(uiMatrix, transformMatrix);
    }

    @Override
    public void onCameraStateEntry(States state)
    {
        // The state is recorded before the switch, so the IDLE checks in onNewTidbit see it at
        // once.
        mState = state;

        switch(state) {
            case CLOSE:
            case ERROR:
                // On CLOSE or ERROR the popup is hidden immediately, without animation or
                // analytics; the fall-through into default does nothing more.
                synchronized(this) {
                    if (mActionsTexture != null) {
                        mActionsTexture.setVisibility(false);
                    }
                }
            default:
                break;
        }
    }


    @Override
    public void onCameraStateExit(States state)
    {
        // Leaving IDLE fades the popup out and drops the result, so a later updated tidbit is
        // needed to show anything again.
        if (States.IDLE.equals(state)) {
            dismissButton(true, true);
            mLastResult = null;
        }
    }

    /**
     * Cancels both timers and logs the result if it is still visible with no action taken,
     * covering timeouts, swipes and leaving IDLE. It then hides the texture with or without
     * animation, holding the same lock as the synchronized methods.
     */
    private void dismissButton(boolean animate, boolean fadeOut)
    {
        synchronized (this) {
            if (isTexInitialized()) {
                clearDelays();

                if (mActionsTexture.isVisible() && mNoActionTaken) {
                    CameraApp.getInstance().getAnalytics().logAlwaysAwareObject(mLastResult);
                }

                if (animate) {
                    mActionsTexture.animateHide(fadeOut);
                } else {
                    mActionsTexture.setVisibility(false);
                }
            }
        }
    }
    /**
     * A hidden popup is not repositioned here; showResult applies rotation and position when it
     * next appears.
     */
    @Override
    public synchronized void onRotate(int rotation)
    {
        super.onRotate(rotation);

        if (isTexInitialized()) {
            if (mActionsTexture.isVisible()) {
                mActionsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
                mActionsTexture.setPostTranslation(getTexturePosition());
            }
        }
    }

    /**
     * Rest position as an offset from the view centre for the current orientation. The rotated
     * cases use the layout height along X because the texture is pre-rotated; an orientation
     * outside 0, 90, 180 and 270 gives null.
     */
    private Vector3F getTexturePosition()
    {
        Vector3F position = null;

        float adj = 0f;
        if (mOrientation == 90 || mOrientation == 270) {
            RectF rect = new RectF(CameraApp.getInstance().getPreviewRect());
            // Centres a sideways popup on the preview: a 1920 px view with a 1440 px preview at
            // top 0 gives 240.
            adj = ((mViewSize.height - rect.height()) / 2f) - rect.top;
        }

        switch (mOrientation) {
            case 0:
                iGlComponent glComponent = mTextureManager.getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
                float topY = 0;
                SettingTopBar stb = (SettingTopBar)glComponent;
                if (stb.isVisible()) {
                    topY = stb.getLayoutSize().y;
                }
                // The popup sits below whichever is lower: the visible top setting bar or the
                // preview's top edge. Example: view 1920, topY 200, layout height 300 gives y =
                // 960 - 200 - 150 = 610.
                topY = Math.max(CameraApp.getInstance().getPreviewRect().top, topY);
                position = new Vector3F(0, mViewSize.height / 2.0f -
                        topY -
                        mActionsTexture.getLayoutSize().y / 2.0f, 0);
                break;

            case 90:
                position = new Vector3F(-mViewSize.width / 2f + mActionsTexture.getLayoutSize().y / 2f, adj, 0f);
                break;

            case 180:
                glComponent = mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
                ShutterButton tsb = (ShutterButton)glComponent;
                // Places the popup relative to the shutter button, corrected by the renderer's
                // orientation-based offset, with its centre half a layout height further along.
                float offset = tsb.getPosition().y + mViewSize.height / 2f - Math.abs(tsb.getPosition().y) -
                        mRenderer.getTsbOffsetBasedOnOrientation().y;
                position = new Vector3F(0,
                        offset + mActionsTexture.getLayoutSize().y / 2f,
                        0);
                break;

            case 270:
                position = new Vector3F(mViewSize.width / 2f - mActionsTexture.getLayoutSize().y / 2f, adj, 0f);
                break;
        }

        return position;
    }

    /**
     * Starts the popup at the detected object's centre, scaled small, and animates it to its rest
     * position while growing to full size.
     */
    private void showResult()
    {
        Rect rect = mLastResult.getImageRect();
        PointF start = new PointF(rect.centerX(), rect.centerY());
        Vector3F adj = new Vector3F();

        try {
            // Maps preview-frame pixels to view pixels; the frame is landscape, so its height
            // spans the view width and the x and y coordinates swap. A 1280x720 frame in a 1080 px
            // view gives scale 1.5.
            float scale = (float)mViewSize.width /
                    CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue().height;
            adj = new Vector3F(
                    mViewSize.width / 2f - start.y * scale,
                    mViewSize.height / 2f - start.x * scale,
                    0);
        } catch (Exception e) {
            // Any failure, for example a missing preview size, leaves adj as the
            // default-constructed vector.
            if (Util.DEBUG) {
                Log.d(TAG, "Error calculating result position, using origin");
            }
        }

        mActionsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

        mActionsTexture.setPostTranslation(adj);
        mActionsTexture.setTitle(mLastResult.mData.getAllActionsInfo());
        mActionsTexture.setButtons(mLastResult.getAllActions());
        Vector3F targetPos = getTexturePosition();
        // targetPos becomes the offset from the starting point to the rest position, which the
        // translate animation is given.
        targetPos.subtract(adj);

        TranslateAnimation translateAnimation =
            new TranslateAnimation(new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(AlwaysAwarePopup.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
                    }
            }, ALWAYSAWARE_POPUP_ANIMATION_DURATION, targetPos, Animation.RepeatMode.RESTART, 0);

        ScaleAnimation scaleAnimation =
            new ScaleAnimation(new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Showing only when scaling starts keeps the popup from appearing full
                        // size before the first animation frame.
                        mActionsTexture.setVisibility(true);
                        mRenderer.requestRenderContinuesly(AlwaysAwarePopup.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
                    }
            }, ALWAYSAWARE_POPUP_ANIMATION_DURATION, SCALE_INITIAL, 1.0f, Animation.RepeatMode.RESTART, 0);

        // Movement slows as it arrives while growth speeds up, so both finish together within the
        // same duration.
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        translateAnimation.startAnimation(mActionsTexture, mOrientation);
        scaleAnimation.startAnimation(mActionsTexture, mOrientation);

        // Slots 0 and 1 let both entry animations run at once; animateTo also uses slot 0.
        mAnimationTracker.addAnimation(translateAnimation, 0);
        mAnimationTracker.addAnimation(scaleAnimation, 1);
    }

    private void restartDelays() {
        clearDelays();
        // Only the collapse timer is posted; the collapse runnable posts the dismiss timer when it
        // fires.
        mHandler.postDelayed(mCollapseRunnable, COLLAPSE_DELAY);
    }

    private void clearDelays() {
        mHandler.removeCallbacks(mCollapseRunnable);
        mHandler.removeCallbacks(mDismissRunnable);
    }

    /**
     * Animates the popup along the drag axis only, from its current translation to endPos on that
     * axis. When doDismiss is set, it fades near the end and dismisses when finished.
     */
    private void animateTo(final Texture tex, Vector3F endPos, float velocity, final boolean doDismiss) {
        // must match the drag axis used in onUiEvent
        boolean isDraggable = (mOrientation == 0 || mOrientation == 180);
        Vector3F startPos = tex.getPostTranslation();
        float start = 0f;
        float end = 0f;
        if (isDraggable) {
            start = startPos.x;
            end = endPos.x;
        } else {
            start = startPos.y;
            end = endPos.y;
        }
        final float src = start;
        final float dest = end;
        final boolean isPortrait = isDraggable;
        final float density = mRenderer.getSurfaceDensity();
        GeneralAnimation.GeneralAnimationCallback animCallback = new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuesly(AlwaysAwarePopup.this);
            }

            @Override
            public void applyValue(Animation anim, float value) {
                Vector3F post = tex.getPostTranslation();
                if (isPortrait) {
                    tex.setPostTranslation(value, post.y, post.z);
                } else {
                    tex.setPostTranslation(post.x, value, post.z);
                }

                // dest != src guards the division. Inside the fade zone alpha is the remaining
                // fraction of the whole path: src 100, dest 540 and value 470 give 70 / 440, about
                // 0.16.
                if (doDismiss && (dest != src) && (Math.abs(dest - value) < (FADE_DIST * density))) {
                    float alpha = (dest - value) / (dest - src);
                    alpha = Math.max(alpha, 0f);
                    alpha = Math.min(alpha, 1f);
                    tex.setAlpha(alpha);
                }
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
                if (doDismiss) {
                    // Hides without animation, since the popup is already off-screen; the log made
                    // here carries the swipe action code.
                    dismissButton(false, false);
                }
            }
        };
        // Duration in ms is distance / velocity: a 300 px return at 1.5 px/ms takes 200 ms, and
        // equal start and end give zero.
        Animation slideAnim =
            new GeneralAnimation(animCallback, (long) (Math.abs(end - start) / velocity),
                    start, end, Animation.RepeatMode.RESTART, 0);

        slideAnim.startAnimation(tex, mOrientation);

        mAnimationTracker.addAnimation(slideAnim, 0);
    }

    /**
     * Packs a decoded barcode into intent extras using the keys above. Raw bytes are added only if
     * non-empty, and metadata entries only when present. Byte segments get keys numbered from 0 in
     * iteration order.
     */
    private static Intent buildServiceModeResult(RawData barcode) {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_SCAN_RESULT, barcode.mText);
        intent.putExtra(EXTRA_SCAN_RESULT_FORMAT, barcode.mFormat.toString());

        byte[] rawBytes = barcode.mRawBytes;
        if (rawBytes != null && rawBytes.length > 0) {
          intent.putExtra(EXTRA_SCAN_RESULT_BYTES, rawBytes);
        }
        Map<ResultMetadataType,?> metadata = barcode.mMetadata;
        if (metadata != null) {
          if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
            intent.putExtra(EXTRA_SCAN_RESULT_UPC_EAN_EXTENSION,
                           metadata.get(ResultMetadataType.UPC_EAN_EXTENSION).toString());
          }
          Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
          if (orientation != null) {
            intent.putExtra(EXTRA_SCAN_RESULT_ORIENTATION, orientation.intValue());
          }
          String ecLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
          if (ecLevel != null) {
            intent.putExtra(EXTRA_SCAN_RESULT_ERROR_CORRECTION_LEVEL, ecLevel);
          }
          @SuppressWarnings("unchecked")
          Iterable<byte[]> byteSegments = (Iterable<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
          if (byteSegments != null) {
            int i = 0;
            for (byte[] byteSegment : byteSegments) {
              intent.putExtra(EXTRA_SCAN_RESULT_BYTE_SEGMENTS_PREFIX + i, byteSegment);
              i++;
            }
          }
        }

        if (Util.DEBUG) {
            Log.d(TAG, EXTRA_SCAN_RESULT + ": " + barcode.mText);
            Log.d(TAG, EXTRA_SCAN_RESULT_FORMAT + ": " + barcode.mFormat.toString());
        }

        return intent;
    }
}
