/*
 * A cell variant that puts its label at the left of the content box and its icon at the right
 * edge, on one line. Its size is the measured text width plus a gap and a 32-unit icon.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

public class BitmapTextHorizonCell extends BitmapTextCell {
    private static final float ICON_SIZE = 32F;
    private static final float PAD_GAP = 4F;

    public BitmapTextHorizonCell(iRenderer renderer, TextTexture textTex,
                                 int unSelectedRes, int selectRes){
        super(renderer, textTex, unSelectedRes, selectRes);
    }

    @Override
    public PointF getContentSize() {
        // Width is text width + DP(PAD_GAP) + DP(ICON_SIZE), and height is the icon size whatever
        // the text height. For example, 60-wide text gives 96 by 32 when DP leaves values
        // unchanged.
        PointF result = mTextTexture.getLayoutSize();
        PointF endSize = new PointF(result.x, result.y);
        endSize.x += DP(PAD_GAP);
        endSize.x += DP(ICON_SIZE);
        endSize.y = DP(ICON_SIZE);
        return endSize;
    }

    @Override
    public void updateContentBox(float x, float y) {
        // The parent call stacks text and icon vertically; those translations are cleared here and
        // replaced with a side-by-side placement.
        super.updateContentBox(x, y);
        mTextTexture.clearTranslation();
        mUnSelectedTexture.clearTranslation();
        mSelectedTexture.clearTranslation();

        PointF size = mTextTexture.getLayoutSize();
        mTextTexture.setPostTranslation(mContentBox.left + size.x / 2,
                mContentBox.top - DP(ICON_SIZE) / 2, 0);
        mUnSelectedTexture.setPostTranslation(mContentBox.right -DP(ICON_SIZE) / 2,
                mContentBox.top - DP(ICON_SIZE) / 2, 0);
        mSelectedTexture.setPostTranslation(mContentBox.right -DP(ICON_SIZE) / 2,
                mContentBox.top - DP(ICON_SIZE) / 2, 0);
    }
}
