/*
 * Draws a settings-list title as one horizontal line of pieces: the title, then, depending on the
 * camera type, an opening bracket text, a camera-type mark and a closing bracket text.
 * updateLayout positions the pieces so the whole line is centred on this texture's origin.
 * getLayoutSize reports the summed width and the taller height. setCameraType swaps the mark, but
 * the old texture is freed and the new one loaded only in the next onPreDraw. The setters and the
 * load, unload and draw calls are synchronized on the instance.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.settings;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.BitmapTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

public class SettingListElementTitle extends Texture {

    /**
     * This text size is used for every text piece. The color is read once from app resources when
     * the class loads.
     */
    protected static final float FONT_SIZE_TITLE = 16.0f;
    protected static final int TITLE_TEXT_COLOR
            = CameraApp.getInstance().getColor(R.color.normal_list_item_color);

    public enum CameraType {
        NONE,
        MOD,
        HASSELBLAD,
        MOD_360
    }

    private TextTexture mTitleTex;
    private TextTexture mBeginParenTex;
    private TextTexture mEndParenTex;
    private BitmapTexture mCameraTypeTex;
    private BitmapTexture mUnloadTex;
    private CameraType mCameraType;
    /**
     * Set when the mark changes, so the next onPreDraw loads the new mark.
     */
    private boolean mTypeNeedsLoaded;
    /**
     * Kept so that a mark created later by setCameraType uses the current color and typeface.
     */
    private int mTextColor = TITLE_TEXT_COLOR;
    private Typeface mTypeface;


    private SettingListElementTitle(iRenderer renderer) {
        super(renderer);
    }

    /***
     * Constructor.
     */
    public SettingListElementTitle(iRenderer renderer, String text) {
        super(renderer);

        mTitleTex = new TextTexture(renderer, text, FONT_SIZE_TITLE, TITLE_TEXT_COLOR, 0);

        mBeginParenTex = new TextTexture(mRenderer, CameraApp.getInstance().getString(
                                    R.string.main_setting_begin_paren_suffix), FONT_SIZE_TITLE,
                                    TITLE_TEXT_COLOR, 0);
        mEndParenTex = new TextTexture(mRenderer, CameraApp.getInstance().getString(
                                    R.string.main_setting_end_paren_suffix), FONT_SIZE_TITLE,
                                    TITLE_TEXT_COLOR, 0);

        // The bracket texts start hidden. Only the HASSELBLAD type shows them.
        mTitleTex.setVisibility(true);
        mBeginParenTex.setVisibility(false);
        mEndParenTex.setVisibility(false);

        // mCameraType is still null at this point, so this call takes the NONE branch, flags a
        // load and lays out the title alone.
        setCameraType(CameraType.NONE);
    }

    public synchronized void setTitle(String text) {
        mTitleTex.setText(text);
        updateLayout();
    }

    public synchronized void setTextColor(int color) {
        mTextColor = color;
        mTitleTex.setTextColor(color);
        mBeginParenTex.setTextColor(color);
        mEndParenTex.setTextColor(color);
        // Only the MOD mark is built as a text texture. Other types use an image or no mark, so
        // the cast is done only for MOD.
        if (CameraType.MOD == mCameraType) {
            ((TextTexture)mCameraTypeTex).setTextColor(color);
        }
    }

    public synchronized void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        mTitleTex.setTypeface(typeface);
        mBeginParenTex.setTypeface(typeface);
        mEndParenTex.setTypeface(typeface);
        if (CameraType.MOD == mCameraType) {
            ((TextTexture)mCameraTypeTex).setTypeface(typeface);
        }
    }


    public synchronized void setCameraType(CameraType type) {

        // Setting the same type returns early, so no texture is replaced or reloaded.
        if (mCameraType == type) {
            return;
        }

        // The outgoing mark is handed to onPreDraw to unload and delete instead of being freed
        // here.
        if (mCameraTypeTex != null) {
            mUnloadTex = mCameraTypeTex;
        }

        switch(type) {

            case MOD:
                // MOD adds a text suffix built with the current color and, if set, the current
                // typeface.
                TextTexture tex = new TextTexture(mRenderer, CameraApp.getInstance().getString(
                                    R.string.main_setting_mod_suffix), FONT_SIZE_TITLE,
                                    mTextColor, 0);
                if (mTypeface != null) {
                    tex.setTypeface(mTypeface);
                }
                tex.setTextColor(mTextColor);
                mCameraTypeTex = tex;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
                break;
            case MOD_360:
                // MOD_360 replaces the title text itself and uses no mark. The title keeps this
                // text after a later type change until setTitle is called.
                mTitleTex.setText(CameraApp.getInstance().getString(R.string.main_setting_mod_360_suffix));
                if (mTypeface != null) {
                    mTitleTex.setTypeface(mTypeface);
                }
                mTitleTex.setTextColor(mTextColor);
                mCameraTypeTex = null;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
                break;
            case HASSELBLAD:
                // HASSELBLAD shows an image mark scaled to 80% between the two bracket texts.
                mCameraTypeTex = new ResourceTexture(mRenderer, 113);
                mCameraTypeTex.setPostScale(0.8f, 0.8f, 1.0f);
                mBeginParenTex.setVisibility(true);
                mEndParenTex.setVisibility(true);
                break;
            default: // NONE
                mCameraTypeTex = null;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
                break;
        }

        if (mCameraTypeTex != null) {
            mCameraTypeTex.setVisibility(true);
        }
        mCameraType = type;
        // This flag is set even when the new mark is null, because onPreDraw checks both the flag
        // and the mark.
        mTypeNeedsLoaded = true;
        updateLayout();
    }

    public synchronized void setWordWrapWidth(int width) {
        mTitleTex.setWordWrapWidth(width);
    }

    public synchronized void setTextAlign(Paint.Align textAlign) {
        mTitleTex.setTextAlign(textAlign);
    }

    @Override
    public synchronized void loadTexture() {
        mTitleTex.loadTexture();
        mBeginParenTex.loadTexture();
        mEndParenTex.loadTexture();
        if (mCameraTypeTex != null) {
            mCameraTypeTex.loadTexture();
        }

        // Positions are recomputed from the sizes the pieces report after loading.
        updateLayout();
    }

    @Override
    public synchronized void unloadTexture() {
        mTitleTex.unloadTexture();
        mBeginParenTex.unloadTexture();
        mEndParenTex.unloadTexture();
        if (mCameraTypeTex != null) {
            mCameraTypeTex.unloadTexture();
        }
    }

    @Override
    public synchronized void onPreDraw(float[] mvpMatrix, float[] matrix) {
        // Deferred cleanup: the mark replaced by setCameraType is unloaded and deleted here, then
        // the new mark is loaded once and the flag cleared.
        if (mUnloadTex != null) {
            mUnloadTex.unloadTexture();
            mUnloadTex.deleteTexture();
            mUnloadTex = null;
        }
        if (mCameraTypeTex != null && mTypeNeedsLoaded) {
            mCameraTypeTex.loadTexture();
            mTypeNeedsLoaded = false;
        }
    }

    @Override
    protected synchronized void onDraw(float[] mvpMatrix, float[] matrix) {

        // The pieces draw with this texture's model matrix folded into the incoming MVP, so their
        // post-translations are relative to this title's own position.
        Matrix.setIdentityM(mMvpMatrix, 0);

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);

        mTitleTex.draw(mMvpMatrix, matrix);
        mBeginParenTex.draw(mMvpMatrix, matrix);
        mEndParenTex.draw(mMvpMatrix, matrix);
        if (mCameraTypeTex != null) {
            mCameraTypeTex.draw(mMvpMatrix, matrix);
        }
    }

    @Override
    public PointF getLayoutSize() {
        // Bracket widths count only while the brackets are visible, and their heights are ignored.
        // The height is the larger of the title and the mark.
        PointF title = mTitleTex.getLayoutSize();
        float beginParenWidth = 0f;
        float endParenWidth = 0f;
        PointF cameraType = null;

        if (mBeginParenTex.isVisible()) {
            beginParenWidth = mBeginParenTex.getScaledWidth();
        }
        if (mEndParenTex.isVisible()) {
            endParenWidth = mEndParenTex.getScaledWidth();
        }
        if (mCameraTypeTex != null) {
            cameraType = mCameraTypeTex.getLayoutSize();
        } else {
            cameraType = new PointF();
        }
        return new PointF(
                title.x + cameraType.x + beginParenWidth + endParenWidth,
                Math.max(title.y, cameraType.y));
    }

    @Override
    public float getScaledHeight() {
        return getLayoutSize().y;
    }

    @Override
    public float getScaledWidth() {
        return getLayoutSize().x;
    }

    protected void updateLayout() {
        // Starts at the left edge of a line centred on zero and places the pieces left to right:
        // title, opening bracket, mark, closing bracket.
        float currentTranslation = -getScaledWidth() / 2;

        currentTranslation = appendTexture(mTitleTex, currentTranslation);
        if (mBeginParenTex.isVisible()) {
            currentTranslation = appendTexture(mBeginParenTex, currentTranslation);
        }
        if (mCameraTypeTex != null) {
            currentTranslation = appendTexture(mCameraTypeTex, currentTranslation);
        }
        if (mEndParenTex.isVisible()) {
            currentTranslation = appendTexture(mEndParenTex, currentTranslation);
        }

    }

    /**
     * Centres tex half its width past the running edge and returns its right edge. Example: a
     * title of 60 and a mark of 20 give a total of 80. The line starts at -40, the title is
     * centred at -10, the mark at 30, and the final edge is 40.
     */
    private static float appendTexture(Texture tex, float currentTranslation) {
        float textureWidth = tex.getLayoutSize().x;
        currentTranslation += textureWidth / 2;
        tex.setPostTranslation(currentTranslation, 0, 0);
        return currentTranslation + textureWidth / 2;
    }
}
