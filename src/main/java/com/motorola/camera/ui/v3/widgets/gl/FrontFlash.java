/*
 * Imitates a flash for front-camera captures by fading a full-screen colored overlay to 0.8 alpha
 * and forcing screen brightness to full, then restoring both afterwards. Camera state changes
 * drive it: the brightness at camera open is saved, preview and settings states recompute whether
 * auto mode should fire from the ambient lux reported through Notifier, and the single-shot
 * precapture state tags its state data and schedules the fade. The overlay color comes from an XML
 * config parsed when textures load, and the overlay is padded to the view's size for the current
 * rotation. Leaving capture, errors and closing undo the flash.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FlashSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.PaddedResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Region;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FrontFlash extends iGlComponent implements Notifier.Listener {
    private static final String TAG = FrontFlash.class.getSimpleName();

    private static final long FADE_DURATION = 300;
    private static final float FADE_MAX_ALPHA = 0.8f;
    /**
     * Auto mode fires only when the last reported lux is below this; mLux starts at
     * Integer.MAX_VALUE, so auto never fires before the first lux update.
     */
    private static final int MIN_LUX_FOR_FLASH = 16;
    private static final float FULL_BRIGHTNESS = 1.0f;

    public static final String FRONT_FLASH = "FRONT_FLASH";
    private static final String CAMERA_IQ_CONFIG = "/system/etc/camera/camera_iq_config.xml";
    private static final String TAG_FLASH_COLOR = "color";
    private float mStoredBrightness;
    /**
     * Overlay color unless the config file supplies a parsable color.
     */
    private int mFlashColor = -10057;//default flash color
    /**
     * Slot 1 holds the fade-in; onPreDraw advances it each frame.
     */
    protected AnimationTracker mAnimationTracker = new AnimationTracker();
    private int mLux = Integer.MAX_VALUE;
    /**
     * Auto-mode decision from checkAuto, cleared when preview restarts, the camera switches, or an
     * error or close occurs.
     */
    private boolean mAutoShouldFire;
    private PaddedResourceTexture mTexture;
    /**
     * True from the moment a fade is started until hideFlash runs; gates the hides on capture exit
     * and close so brightness is restored only after it was forced.
     */
    private boolean mFlashFired;

    protected FrontFlash(final iTextureManager textureManager,
            final iRenderer renderer) {
        super(textureManager, renderer);
        mTexture = new PaddedResourceTexture(renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mTexture.loadTexture();
        mTexture.setResource(R.drawable.cmra2_texture_100);
        mTexture.setMask(true);
        mTexture.setVisibility(false);
        mTexture.setAlpha(0);
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setRotation(mOrientation, 0, 0, 1);
        // Parsed before setBackgroundColor so a color from the config file replaces the default.
        parseFlashColor();
        mTexture.setBackgroundColor(mFlashColor);

        setFlashPadding();

        // Lux updates reach onUpdate while textures are loaded; unloadTextures removes this
        // listener.
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_LUX_INTPART, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_LUX_INTPART, this);
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projMatrix,
            float[] textureMatrix) {
        // Advances the fade every frame before drawing; the return tells whether the overlay is
        // visible.
        mAnimationTracker.animationUpdate(viewMatrix);
        return mTexture.mVisible;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        setFlashPadding();
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setRotation(orientation, 0, 0, 1);
        // Screen width and height swap between 0/180 and 90/270, so padding must be recomputed.
        setFlashPadding();
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projMatrix,
            final float[] screenMatrix) {
        mTexture.draw(viewMatrix, screenMatrix);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case INIT_OPEN_CAMERA:
            // Saved so hideFlash can restore the brightness in effect when the camera opened.
            mStoredBrightness = mRenderer.getScreenBrightness();
            break;
        case INIT_START_PREVIEW:
        case SWITCH_START_PREVIEW:
        case SETTINGS_UPDATE_PARAMS:
        case SETTINGS_UPDATE_START_PREVIEW:
            // Reset before recomputing so a decision made for the previous camera or settings is
            // dropped.
            mAutoShouldFire = false;
            checkAuto();
            break;
        case SWITCH_CAMERA_CLOSE:
            mAutoShouldFire = false;
            break;
        case ERROR:
        case CLOSE:
        case EXIT:
            if (isTexInitialized() && mFlashFired) {
                hideFlash();
            }
            mAutoShouldFire = false;
            break;
        case SS_PRECAPTURE_SETUP:
            if (!isTexInitialized() || !isFrontFlashEnabled()) {
                break;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "show");
            }

            // Marks this state's data with FRONT_FLASH so readers of it know a front flash is in
            // use; a bundle is created when the state had none.
            Bundle data = (Bundle) state.getStateData();
            if (data == null) {
                data = new Bundle(1);
            }
            data.putBoolean(FRONT_FLASH, true);
            state.setStateData(data);

            // The fade begins 100 ms later through mHandler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateShow(mTexture);
                }
            }, 100);
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        if (!isTexInitialized()) {
            return;
        }
        // Hides once the capture state ends, restoring brightness and clearing alpha.
        if (States.SS_CAPTURE.equals(state) && mFlashFired) {
            hideFlash();
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        // data is the integer lux for ENV_LUX_INTPART; each update re-evaluates the auto decision.
        mLux = (int) data;
        checkAuto();
    }

    private boolean isFrontFlashEnabled() {
        FlashSetting flashMode = CameraApp.getInstance().getSettings()
                .getFlashSetting();
        // Flash type 1 is required both for this forced-on case and for auto in checkAuto.
        return ("on".equals(flashMode.getValue()) &&
                flashMode.getType() == 1) || mAutoShouldFire;
    }

    private synchronized void animateShow(final Texture texture) {
        // Skips when already fully shown: visible with alpha within 0.00001 of 0.8. A partly faded
        // overlay is faded again from its current alpha.
        if (!isTexInitialized() || (texture.isVisible() && Math.abs(texture.getAlpha() - FADE_MAX_ALPHA) < 0.00001)) {
            return;
        }

        // Cancels any fade still in slot 1 so only one runs at a time.
        mAnimationTracker.cancelAnimation(1);
        mRenderer.setScreenBrightness(FULL_BRIGHTNESS);

        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                synchronized (FrontFlash.this) {
                    texture.setVisibility(true);
                }
                mRenderer.requestRenderContinuesly(FrontFlash.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(FrontFlash.this);
            }
        }, FADE_DURATION, texture.getAlpha(), FADE_MAX_ALPHA,
                Animation.RepeatMode.RESTART, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(texture, mOrientation);
        mAnimationTracker.addAnimation(anim, 1);
        // Set as soon as the fade is started, so a hide arriving during the 300 ms fade still
        // restores brightness.
        mFlashFired = true;
    }

    private synchronized void hideFlash() {
        if (Util.DEBUG) {
            Log.d(TAG, "hide");
        }
        mRenderer.setScreenBrightness(mStoredBrightness);
        mTexture.setVisibility(false);
        // Alpha back to 0 so the next show fades in from transparent instead of being skipped.
        mTexture.setAlpha(0f);
        mFlashFired = false;
    }

    private void checkAuto() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        FlashSetting flashMode = settings.getFlashSetting();
        boolean isFrontCamera = settings.getCameraIdSetting().isFrontCamera();
        boolean isHdrOn = "on".equals(settings.getHdrSetting().getValue());
        boolean isAuto = "auto".equals(flashMode.getValue());

        // HDR on disables auto flash.
        boolean frontFlashAuto = isFrontCamera && !isHdrOn &&
                isAuto && 1 == flashMode.getType();

        // Example: front camera, HDR off, flash "auto", type 1 and lux 10 gives true; lux 16 or
        // HDR on gives false.
        mAutoShouldFire = frontFlashAuto && mLux < MIN_LUX_FOR_FLASH;
        if (Util.VERBOSE) {
            Log.v(TAG, "checkAuto -> mAutoShouldFile:" +
                    mAutoShouldFire + " = frontFlashAuto:" + frontFlashAuto + " && LUX:" + mLux + "<" + MIN_LUX_FOR_FLASH);
        }
    }

    private void setFlashPadding() {
        PointF size = mTexture.getScaledSize();
        float density = mRenderer.getSurfaceDensity();
        // Orientation 0 or 180 takes the view's height as screen width. Example: view 1080 wide by
        // 1920 high, texture 100x100, density 3: height padding (1920-100)/6 ≈ 303.3, width
        // padding (1080-100)/6 ≈ 163.3.
        int screenWidth  = mOrientation == 0 || mOrientation == 180 ? mViewSize.height : mViewSize.width;
        int screenHeight = mOrientation == 0 || mOrientation == 180 ? mViewSize.width : mViewSize.height;
        float height = (screenWidth - size.y) / (2 * density);
        float width = (screenHeight - size.x) / (2 * density);
        // Horizontal value passed first and third, vertical second and fourth.
        mTexture.setPadding(new Region(width, height, width, height));
    }

    private class SaxDefaultHandler extends DefaultHandler {
        /**
         * Name of the most recently opened element; set to null by endElement so text between
         * elements is ignored.
         */
        String preTag = "";

        @Override
        public void startElement(String uri, String localName,
                String name, Attributes atts)
                throws SAXException {
            preTag = name;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (TextUtils.isEmpty(preTag)) {
                return;
            }

            // Only text inside a color element is used; Color.parseColor accepts forms such as
            // #RRGGBB, and an unparsable value keeps the previous color.
            if (TextUtils.equals(TAG_FLASH_COLOR, preTag)) {
                String flashColor = new String(ch, start, length);
                if (Util.DEBUG) {
                    Log.d(TAG, "FlashColor:" + flashColor);
                }
                if (TextUtils.isEmpty(flashColor)) {
                    return;
                }
                try {
                    mFlashColor = Color.parseColor(flashColor);
                } catch (IllegalArgumentException e) {
                    if (Util.DEBUG) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            preTag = null;
        }
    }

    private void parseFlashColor() {
        File iqFile = new File(CAMERA_IQ_CONFIG);
        // A missing file or any parse failure leaves mFlashColor unchanged; errors are logged only
        // when Util.DEBUG is set.
        if (iqFile.exists()) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                sp.parse(iqFile, new SaxDefaultHandler());
            } catch (ParserConfigurationException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, e.getMessage());
                }
            } catch (SAXException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, e.getMessage());
                }
            } catch (IOException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else if (Util.DEBUG) {
            Log.d(TAG, "camera_iq_config.xml doesn't exist");
        }
    }
}
