/*
 * A table cell that stacks a text label under an icon and swaps both the icon image and the text
 * color with the cell's selected flag. updateContentBox places the icon in a band at the top of
 * the content box and centers the text below it. loadTexture, unloadTexture, onPreDraw, drawFbo
 * and onDraw call the base cell first, then handle the text and whichever of the two icons matches
 * mSelected.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

public class BitmapTextCell extends TableCell {
    /**
     * ICON_SIZE and PAD_GAP go through DP before use: the icon band is ICON_SIZE tall and PAD_GAP
     * separates it from the text.
     */
    private static final float ICON_SIZE = 40F;
    private static final float PAD_GAP = 4F;

    protected ResourceTexture mSelectedTexture;
    protected ResourceTexture mUnSelectedTexture;
    protected TextTexture mTextTexture;
    private int mSelectedColor;
    private int mUnSelectedColor;

    public BitmapTextCell(iRenderer renderer, TextTexture textTex, int unSelectedRes, int selectRes){
        super(renderer);

        this.mTextTexture = textTex;
        this.mUnSelectedTexture = new ResourceTexture(mRenderer, unSelectedRes);
        this.mSelectedTexture = new ResourceTexture(mRenderer, selectRes);
    }

    @Override
    public void updateContentBox(float x, float y) {
        super.updateContentBox(x, y);

        // The placement below starts from cleared translations each time layout runs.
        mTextTexture.clearTranslation();
        mUnSelectedTexture.clearTranslation();
        mSelectedTexture.clearTranslation();

        // A fixed content width caps the wrap width, so the label height measured next already
        // includes any wrapping.
        if(mContentFixed != null) {
            mTextTexture.setWordWrapWidth((int)mContentFixed.x);
        }
        PointF size = mTextTexture.getLayoutSize();
        float centerX = mContentBox.left + (mContentBox.right - mContentBox.left) / 2;
        // The text center is the box top minus icon, gap and half the text height. For example, if
        // DP gives 40 and 4, the top is 100 and the label is 20 tall, the center is
        // 100-40-4-10=46. That puts the text's top edge just under the gap.
        mTextTexture.setPostTranslation(centerX,
                mContentBox.top - DP(ICON_SIZE) - DP(PAD_GAP) - size.y / 2, 0);
        // Both icons share one spot, centered on the icon-plus-gap band: 100-20-2=78 in the same
        // example. Only one of them is drawn at a time.
        mUnSelectedTexture.setPostTranslation(centerX ,
                mContentBox.top - DP(ICON_SIZE) / 2 - DP(PAD_GAP) / 2, 0);
        mSelectedTexture.setPostTranslation(centerX,
                mContentBox.top - DP(ICON_SIZE) / 2 - DP(PAD_GAP) / 2, 0);
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    @Override
    public void setSelected(boolean selected){
        super.setSelected(selected);

        // The colors are ints that stay 0 until setSelectedColor or setUnSelectedColor is called.
        if(selected){
            mTextTexture.setTextColor(mSelectedColor);
        }else{
            mTextTexture.setTextColor(mUnSelectedColor);
        }
    }

    public void setUnSelectedColor(int color) {
        mUnSelectedColor = color;
    }

    @Override
    public PointF getContentSize() {
        // The size comes from the fixed content size alone; the text and icons are not measured
        // here.
        return mContentFixed;
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        this.mUnSelectedTexture.loadTexture();
        this.mSelectedTexture.loadTexture();
        this.mTextTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        this.mUnSelectedTexture.unloadTexture();
        this.mSelectedTexture.unloadTexture();
        this.mTextTexture.unloadTexture();
    }

    @Override
    public void drawFbo(float[] vpMatrix, float[] cameraPosition) {
        super.drawFbo(vpMatrix, cameraPosition);

        mTextTexture.drawFbo(vpMatrix, cameraPosition);
        // The text is drawn before the icon, and mSelected chooses which icon image appears.
        if(mSelected){
            this.mSelectedTexture.drawFbo(vpMatrix, cameraPosition);
        }else{
            this.mUnSelectedTexture.drawFbo(vpMatrix, cameraPosition);
        }
    }

    @Override
    public void onPreDraw(float[] vpMatrix, float[] cameraPosition) {
        super.onPreDraw(vpMatrix, cameraPosition);

        mTextTexture.onPreDraw(vpMatrix, cameraPosition);
        if(mSelected){
            this.mSelectedTexture.onPreDraw(vpMatrix, cameraPosition);
        }else{
            this.mUnSelectedTexture.onPreDraw(vpMatrix, cameraPosition);
        }
    }

    @Override
    public void onDraw(float[] vpMatrix, float[] cameraPosition) {
        super.onDraw(vpMatrix, cameraPosition);

        mTextTexture.draw(vpMatrix, cameraPosition);
        if(mSelected){
            this.mSelectedTexture.draw(vpMatrix, cameraPosition);
        }else{
            this.mUnSelectedTexture.draw(vpMatrix, cameraPosition);
        }
    }
}
