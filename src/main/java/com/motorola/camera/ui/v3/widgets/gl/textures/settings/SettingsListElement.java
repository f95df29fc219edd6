/*
 * Base for one OpenGL-drawn row of a settings list, combining a separator line, an icon, a title
 * and a touch-feedback texture that it creates, loads, draws and unloads together. setViewSize
 * must be called before loadTexture, which otherwise throws. loadTexture then reads the surface
 * density, runs the initializeSetting hook and loads every child texture. Subclasses fill in
 * initializeSetting, refreshValue and updateTranslations to set values and place the children,
 * while clicks become renderer events posted to the main thread.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TouchFeedbackTexture;

import java.util.Map;

public abstract class SettingsListElement extends Texture
{
    protected static final String TAG =
            SettingsListElement.class.getSimpleName();

    public static final float PADDING_LEFT_ITEM = 56f;
    /**
     * Row height in density-independent units; setViewSize multiplies it by the surface density,
     * so at density 2.625 a row starts 147 pixels tall, though subclasses may recompute the height
     * afterwards.
     */
    protected static final float HEIGHT = 56f;

    protected static final float FONT_SIZE_SUBTITLE = 14f;
    protected static final float PADDING = 16f;
    protected static final float SEPARATOR_SIZE = 0.5f;
    protected static final String SPACE = " ";
    protected static final float LINE_SPACING = 4f;

    private static final int SEPARATOR_COLOR =
            CameraApp.getInstance().getColor(R.color.settings_separator);
    protected static final int TITLE_TEXT_COLOR =
            CameraApp.getInstance().getColor(R.color.normal_list_item_color);
    protected static final int SUBTITLE_TEXT_COLOR =
            CameraApp.getInstance().getColor(R.color.secondary_list_color);
    protected static final int DISABLED_TEXT_COLOR =
            CameraApp.getInstance().getColor(R.color.disabled_list_color);

    protected AppSettings.SETTING mSetting;
    protected SettingListElementTitle mTitle;

    protected FrameTexture mSeparator;
    protected ResourceTexture mIconTex;
    protected TouchFeedbackTexture mTouchTex;

    protected PreviewSize mViewSize;
    protected float mDensity;
    /**
     * Bound to the main looper so that events sent through dispatchViaHandler reach the renderer
     * on the main thread, whatever thread the touch or click arrives on.
     */
    protected Handler mHandler =
            new Handler(Looper.getMainLooper());
    protected Object mValue;
    protected boolean mIsRTL = false;

    public SettingsListElement(iRenderer renderer, String title,
            boolean hasSeparator,
            int iconResource, AppSettings.SETTING setting) {
        super(renderer);
        mSetting = setting;
        mSeparator = new FrameTexture(mRenderer, SEPARATOR_COLOR, false);
        mSeparator.setVisibility(hasSeparator);
        mIconTex = new ResourceTexture(mRenderer, iconResource);
        mTitle = new SettingListElementTitle(mRenderer, title);
        mTouchTex = new TouchFeedbackTexture(mRenderer);

        // Read once from the app configuration at construction; subclasses use it to mirror icon
        // and text positions to the right-hand side.
        mIsRTL = CameraApp.getInstance().getResources()
                .getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void loadTexture() {
        // mViewSize is set only by setViewSize and cleared by unloadTexture, so each load must
        // follow a fresh setViewSize call.
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        mDensity = mRenderer.getSurfaceDensity();

        // first inflate the values
        initializeSetting(true);

        mTitle.loadTexture();
        mSeparator.loadTexture();
        mIconTex.loadTexture();
        // The feedback texture takes the full row size from getLayoutSize, so it covers the whole
        // element.
        mTouchTex.setPreScale(1f, 1f, 1f);
        mTouchTex.setViewSize(new PreviewSize((int) getLayoutSize().x,
                (int) getLayoutSize().y));
        mTouchTex.loadTexture();
        mTouchTex.setInitialAlpha(0.3f);
        mTouchTex.setVisibility(true);
    }

    public TouchFeedbackTexture getTouchTex() {
        return mTouchTex;
    }

    @Override
    public void unloadTexture() {
        mTouchTex.unloadTexture();
        mIconTex.unloadTexture();
        mSeparator.unloadTexture();
        mTitle.unloadTexture();
        mViewSize = null;
    }

    @Override
    protected void onDraw(float[] vPMatrix, float[] pMatrix) {
        if (!isVisible()) {
            return;
        }

        // Children are drawn with this element's model matrix applied on top of the incoming
        // view-projection, so their post-translations are offsets from the row centre.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vPMatrix);

        // Touch feedback is drawn first, so the title, separator and icon are drawn after it.
        mTouchTex.draw(mMvpMatrix, pMatrix);
        mTitle.draw(mMvpMatrix, pMatrix);

        mSeparator.draw(mMvpMatrix, pMatrix);
        mIconTex.draw(mMvpMatrix, pMatrix);
    }

    @Override
    public void onPreDraw(float[] vPMatrix, float[] pMatrix) {
        super.onPreDraw(vPMatrix, pMatrix);
        mTouchTex.onPreDraw(vPMatrix, pMatrix);
        mTitle.onPreDraw(vPMatrix, pMatrix);
        mIconTex.onPreDraw();
    }

    @Override
    public PointF getLayoutSize() {
        // An unset or invalid size yields (0, 0), which also makes getRect an empty rectangle.
        if (!PreviewSize.isValid(mViewSize)) {
            return new PointF();
        }

        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfWidth = getLayoutSize().x / 2f;
        float halfHeight = getLayoutSize().y / 2f;
        // The rectangle is centred on the origin with y growing upward; a 1080 by 112 row gives
        // left -540, top 56, right 540, bottom -56.
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    public void setViewSize(PreviewSize viewSize) {
        float density = mRenderer.getSurfaceDensity();
        // Only the width comes from the caller; the height is reset to HEIGHT times density,
        // truncated to an int, before initializeSetting lets the subclass recompute its layout.
        mViewSize = new PreviewSize(viewSize.width, (int) (HEIGHT * density));
        initializeSetting(true);
    }

    public AppSettings.SETTING getSetting() {
        return mSetting;
    }

    /**
     * Default behavior is to dispatch an event in response to a click
     */
    public void onClick() {
        // Without an override, a click only asks for settings parameters to be applied, with no
        // update type.
        Event evt = new Event(Event.ACTION.SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                ISetting.UpdateType.NONE);
        dispatchViaHandler(evt);
    }

    public void onDown() {
        // by default do nothing
    }

    public void onUp() {
        // by default do nothing
    }

    public void resetTouchFeedback() {
        mTouchTex.resetFeedback();
    }

    public void initializeSetting(boolean refreshVal) {
        // By default do nothing
    }

    public void refreshValue() {
        // by default do nothing
    }

    public void showSeparator(boolean show) {
        mSeparator.setVisibility(show);
    }

    protected void dispatchViaHandler(final Event event) {
        // Posting defers the dispatch until the main looper runs it, after the current call has
        // returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(event);
            }
        });
    }

    /**
     * Update any state based on sizes or other geometry aspects
     */
    protected abstract void updateTranslations();

    /**
     * Set the title text and update the layout
     */
    public void setTitle(String title) {
        mTitle.setTitle(title);
        // The title's scaled width and height feed into the child positions, so the layout is
        // recomputed after every title change.
        updateTranslations();
    }

    /**
     * Get the last known value of this list element.
     */
    public Object getValue() {
        // The base class never assigns this, so it stays null unless a subclass stores a value.
        return mValue;
    }

    /**
     * Get the value strings for multiple values. (May be overridden)
     */
    public Map<Object,String> getValueStrings() {
        // Base rows have no value list and return null, so callers must handle a null map.
        return null;
    }

    /**
     * Set the CameraType to the title. Used to indicated the application mode
     * that the setting will set
     * @param type
     */
    public void setTitleCameraType(SettingListElementTitle.CameraType type) {
        mTitle.setCameraType(type);
        updateTranslations();
    }
}
