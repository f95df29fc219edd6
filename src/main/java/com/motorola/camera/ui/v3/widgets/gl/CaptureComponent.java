package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * This is the parent class for all components that provide feedback for capture time operations.
 */
public abstract class CaptureComponent extends iGlComponent {
    /** The different animation type **/
    protected static final int FOCUS_ANIM = 1;
    protected static final int MULTI_SHOT_ANIM = 2;

    public static final int CAP_ANIM_TYPE_SHUTTER = 0;
    public static final int CAP_ANIM_TYPE_IND_SHUTTER = 1;
    public static final int CAP_ANIM_TYPE_BLACK_BLINK = 2;

    protected AnimationTracker mAnimationTracker;

    protected PointF mTouch;

    protected DisplayMetrics mDisplayMetrics;

    public CaptureComponent(
            iTextureManager textureManager,
            iRenderer renderer) {
        super(textureManager, renderer);
        mTouch = new PointF();
        mAnimationTracker = new AnimationTracker();
        mDisplayMetrics = CameraApp.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Advances the capture animations once per frame before drawing.
     */
    @Override
    public synchronized boolean  onPreDraw(
            float[] projectionMatrix,
            float[] viewMatrix,
            float[] modelMatrix) {
        mAnimationTracker.animationUpdate(projectionMatrix);
        return false;
    }

    public static int getAnimationType() {
        AppSettings settings = CameraApp.getInstance().getSettings();

        String bgpFrameworkVal = settings.getBackgroundProcessingSetting().getFrameworkDefaultValue();
        // Comparing against the literal treats a null value as off.
        boolean bgpFrameworkOn = "on".equals(bgpFrameworkVal);
        String qcZslVal = settings.getQcZslSetting().getValue();
        boolean qcZslOn = "on".equals(qcZslVal);

        if (bgpFrameworkOn && !qcZslOn) {
            return CAP_ANIM_TYPE_BLACK_BLINK;
        } else {
            return CAP_ANIM_TYPE_BLACK_BLINK;
        }
    }

    private static final float TOUCH_OFFSET_PCT = 0.65f;

    /** 
     * Customize touch focus offset.
     * @param orginalPos: touch position from Android event input.
     * @param radius: the radius of focus circle
     * @return PointF: the new focus position after offset
     */
    protected PointF applyTouchOffset(PointF orginalPos, float radius) {
        // Make each animation offset itself from the point of the touch.
        PointF baseTouch = new PointF(orginalPos.x, orginalPos.y);
        // Moves the point 0.65 inch away from the finger, in a direction that depends on
        // orientation. Example: ydpi 400 at orientation 0 adds 260 px to y. Any other orientation
        // value leaves the point unmoved.
        switch (mOrientation) {
            case 0:
                baseTouch.y += mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT;
                break;

            case 90:
                baseTouch.x -= mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT;
                break;

            case 180:
                baseTouch.y -= mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT;
                break;

            case 270:
                baseTouch.x += mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT;
                break;

            default:
        }

        // Touch offset applied. Now limit the focus location within the preview rectangle
        float curWidth = mViewSize.width/2f;
        float curHeight = mViewSize.height/2f;

        // Clamps the point so the whole circle stays inside the view. The bottom bound is raised
        // by the TSB offset. Example: width 1080, radius 100 limits x to [-440, 440]. If the
        // radius exceeds the half size, the upper bound wins.
        baseTouch.x = Math.min(curWidth-radius, Math.max(-curWidth+radius, baseTouch.x));
        baseTouch.y = Math.min(curHeight-radius, Math.max(-curHeight+radius+mRenderer.getTsbOffsetBasedOnOrientation().y, baseTouch.y));

        return baseTouch;
    }

    /**
     * Transforms the touch coordinates to be relative to the center of the
     * view and applies the result as post translation to the textures.
     *
     * @param origTouch the original touch coordinates
     */
    protected synchronized void setTouchLocation(PointF origTouch, Texture[] textures) {
        if (!isTexInitialized()) {
            return;
        }

        // Every early exit here zeroes mTouch, so the next call starts from the centre.
        if ((textures == null) || (textures.length == 0)
                || (textures[0].isVisible()) || (mViewSize == null)
                || (origTouch == null)) {
            // There is still an animation in flight. Do not change the touch. Just start from scratch next time.
            mTouch.x = 0;
            mTouch.y = 0;
            return;
        }

        AppSettings settings = CameraApp.getInstance().getSettings();
        MeteringAreasSetting meteringAreasSetting = settings
                .getMeteringAreasSetting();

        boolean isTouchToFocusEnable = settings.getTouchToFocusSetting()
                .getValue().booleanValue();

        RectF touchRect = meteringAreasSetting.getTouchRect();
        if (touchRect == null) {
            // No touch rect - place the textures at the center
            isTouchToFocusEnable = false;
        } else {
            // Use the center of the metering touch rect
            origTouch.set(touchRect.centerX(), touchRect.centerY());
        }
        // invert our y coord on screen, as opengl's -y is up and y below,
        // opposite to android's coordinate system
        mTouch.x = isTouchToFocusEnable ? origTouch.x - mViewSize.width / 2f : 0;
        // With touch-to-focus off or no touch rect, the textures sit at the centre, shifted up by
        // the TSB offset.
        mTouch.y = isTouchToFocusEnable ? -origTouch.y + mViewSize.height / 2f :
                0 + mRenderer.getTsbOffsetIfNotWideScreen();

        for (Texture texture : textures) {
            texture.setPostTranslation(mTouch.x, mTouch.y, 0f);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "touch: " + origTouch + " mapped to: " + mTouch);
        }
    }
}
