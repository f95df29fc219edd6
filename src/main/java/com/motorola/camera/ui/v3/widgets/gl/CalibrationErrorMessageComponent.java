/*
 * Shows a red, bold text label with a shadow when a calibration-status notification arrives with a
 * positive code, and hides it again after a fixed delay. loadTextures prepares the label hidden,
 * places it for the current orientation and subscribes to ENV_CAL_STATUS; unloadTextures
 * unsubscribes, so updates only arrive while the texture is loaded. onUpdate turns the error
 * code's bits into readable causes, sets the text, repositions the label and schedules its
 * dismissal. The label's position depends on both the orientation and the text's measured size, so
 * it is recomputed on rotation, on surface change and whenever the text changes.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

/**
 * Shows a temporary message when the camera reports calibration problems.
 */
public class CalibrationErrorMessageComponent extends iGlComponent
                                              implements Notifier.Listener {

    /**
     * Scaled by display density in getErrorMessageLocation and used only to lift the label in the
     * 180 degree case.
     */
    private static final float RECORD_BUTTON_HEIGHT = 90.0f;

    private static final String TAG = CalibrationErrorMessageComponent.class.getSimpleName();
    private static final String mErrorMessage = "Camera issue due to ";
    /**
     * Milliseconds before a shown message is hidden again by the posted runnable.
     */
    private static final int DISMISS_DELAY = 4000;
    /**
     * Inset applied, after density scaling, in the 0 and 90 degree placements.
     */
    private static final float EDGE_TEXT_PADDING = 25f;
    private static final String DEFAULT_ERROR_MSG = "This imaging sensor on this unit has calibration issues ";
    private static final String COMMA_SEPARATOR = " , ";
    private final float mDensity;
    /**
     * Created in the constructor with a placeholder text; onUpdate replaces that text before the
     * label is ever made visible.
     */
    private TextTexture mLabelTexture;

    public CalibrationErrorMessageComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mDensity = CameraApp.getInstance().getResources().getDisplayMetrics().density;
        mLabelTexture = new TextTexture(
                mRenderer, DEFAULT_ERROR_MSG, 12.0f,
                Color.RED,
                Color.TRANSPARENT);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States newState) {
    }

    @Override
    public void onCameraStateExit(States lastState) {
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        mLabelTexture.draw(viewMatrix, projectionMatrix);
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        // Returns true whenever the label has any text, so the constructor's default text keeps
        // this true even while the label is hidden.
        return !mLabelTexture.getText().isEmpty();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        /* reapply the orientation dependent placement */
        onRotate(mOrientation);
    }

    @Override
    public synchronized boolean loadTextures() {
        mLabelTexture.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mLabelTexture.loadTexture();
        mLabelTexture.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        // Starts hidden; the label appears only after onUpdate receives a positive code.
        mLabelTexture.setVisibility(false);
        mLabelTexture.setDisplayOrientation(mOrientation);
        mLabelTexture.setPreRotation(mOrientation, 0, 0, 1);
        // Set after loadTexture because the location is derived from the label's layout size.
        mLabelTexture.setPostTranslation(getErrorMessageLocation());
        // Registered last, once the texture is configured; onUpdate also ignores notifications
        // until the texture is initialized.
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_CAL_STATUS, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mLabelTexture.unloadTexture();
        // Unsubscribes so that no further updates reach an unloaded texture.
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_CAL_STATUS, this);
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mLabelTexture.setDisplayOrientation(orientation);
        mLabelTexture.setPreRotation(orientation, 0, 0, 1);
        // The same three placement steps as in loadTextures, now applied for the new orientation.
        mLabelTexture.setPostTranslation(getErrorMessageLocation());
    }

    @Override
    public synchronized void onUpdate(Notifier.TYPE aType, Object aData) {
        if (!isTexInitialized()) {
            return;
        }
        if (Notifier.TYPE.ENV_CAL_STATUS.equals(aType)) {
            // Unboxes the payload, so the notification data must be an Integer for this type.
            final int errorCode = (int) aData;
            // Zero or a negative code hides the label immediately; only a positive code shows a
            // message.
            if (errorCode > 0) {
                mLabelTexture.setText(mErrorMessage + getErrorMessage(errorCode));
                // Repositioned after setText because the new text changes the layout size that the
                // placement is computed from.
                mLabelTexture.setPostTranslation(getErrorMessageLocation());
                mLabelTexture.setVisibility(true);
                // Each positive code posts its own hide after DISMISS_DELAY, running on the
                // component's handler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLabelTexture.setVisibility(false);
                    }
                }, DISMISS_DELAY);
            } else {
                mLabelTexture.setVisibility(false);
            }
        }
    }

    /**
     * Returns a zero vector before the texture is initialized, and also for any orientation other
     * than 0, 90, 180 or 270. The x and y of the layout size are read unrotated, so x is the
     * text's length. For example, with density 2, a text width of 300 and a y offset of 0, the 180
     * degree case gives y = 2*90 + 0 - 300 = -120.
     */
    private Vector3F getErrorMessageLocation() {
        final Vector3F location = new Vector3F();
        if (!isTexInitialized()) {
            return location;
        }
        final PointF tsbOffsetPx = mRenderer.getTsbOffsetBasedOnOrientation();
        final PointF textLayoutSize = mLabelTexture.getLayoutSize();
        /* use unrotated layout size values */
        final float mTsbHeightPadding = tsbOffsetPx.y;
        final float translateX = - textLayoutSize.y/2.0f;
        final float translateY = mDensity * RECORD_BUTTON_HEIGHT + mTsbHeightPadding - textLayoutSize.x;
        switch (mOrientation) {
            case 90:
                location.set(- textLayoutSize.x/2.0f + mDensity * EDGE_TEXT_PADDING,
                             0, 0);
                break;
            case 270:
                location.set(textLayoutSize.x/2.0f,
                             0, 0);
                break;
            case 180:
                location.set(translateX ,
                             translateY,
                             0);
                break;
            case 0:
                location.set(textLayoutSize.y/2.0f,
                        textLayoutSize.x - mDensity * EDGE_TEXT_PADDING,
                             0f);
                break;
            default:
                break;
        }
        return location;
    }

    /**
     * Walks the code one bit at a time from the least significant bit, appending a cause for bit
     * 0x01 or 0x02 and clearing every bit it inspects. For example, code 3 yields "bad AWB
     * calibration , bad AF calibration": bit 1 appends AWB, leaving 2 with a non-empty message, so
     * a comma is added; bit 2 then appends AF and leaves 0. A code with only unknown bits, such as
     * 4, yields an empty string. The loop ends for any positive int because the tested bit climbs
     * until every set bit has been cleared.
     */
    private String getErrorMessage(int errorCode) {
        String message = "";
        /* first error bit check from the lsb */
        final int flagCheck = 0x01;
        int copyOfErrorCode = errorCode;
        int bitFlagCheck = flagCheck;
        while (copyOfErrorCode > 0) {
            // A bit that is not set gives 0 and falls into the default case, which clears nothing
            // and only advances.
            switch (copyOfErrorCode & bitFlagCheck) { /* bit to be checked */
                case 0x01:
                    message = message + "bad AWB calibration";
                    copyOfErrorCode &= ~0x01; /* clear the current bit */
                    break;
                case 0x02:
                    message = message + "bad AF calibration";
                    copyOfErrorCode &= ~0x02; /* clear the current bit */
                    break;
                default:
                    /* clear unknown bits as well so the loop ends */
                    copyOfErrorCode &= ~bitFlagCheck;
                    break;
            }
            /* move on to the next bit */
            bitFlagCheck <<= 0x01;
            /* separate messages with commas while bits remain */
            if (copyOfErrorCode != 0 && !message.isEmpty()) {
                message += COMMA_SEPARATOR;
            }
        }
        return message;
    }

}
