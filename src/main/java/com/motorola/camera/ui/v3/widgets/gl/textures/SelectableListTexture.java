/*
 * Stacks the adapter's child textures in one vertical column. layout() first measures the widest
 * child and the total height, then places each child with a post-translation relative to the
 * column's centre and records the column size in mSize. resizeFbo() then sizes the off-screen
 * texture from that recorded size, so it reflects the most recent layout() call.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

public class SelectableListTexture extends ListTexture {

    private static final String TAG = SelectableListTexture.class.getSimpleName();

    protected SelectableListTexture(iTextureManager textureManager,
            iRenderer renderer, iGlComponent backPath) {
        super(textureManager, renderer, backPath);
    }

    @Override
    protected synchronized void layout() {

        float widthSize = 0;
        float heightSize = 0;
        // First pass: the width is that of the widest child, and the height is the sum of child
        // heights plus one item padding per gap. Children without a layout size are skipped.
        for (int i = getAdapter().size()-1;  i >= 0; i--)
        {
            Texture child = getAdapter().get(i);
            if (child.getLayoutSize() != null) {
                if (widthSize < child.getLayoutSize().x) {
                    widthSize = child.getLayoutSize().x;
                }
                heightSize += child.getLayoutSize().y;
                if (i != (getAdapter().size()-1)) {
                    heightSize += mLayoutSpec.getItemPadding();
                }
            }
        }

        float graphicsY = 0;
        float graphicsX = 0;
        for (int i = getAdapter().size()-1; i >= 0; i--) {
            // The loop counts down, but the child index is size-1-i, so children are placed in
            // adapter order with child 0 first. Because of this, i == 0 is the last child, which
            // gets no trailing padding.
            Texture child = getAdapter().get(getAdapter().size() - 1 - i);
            if (child.getLayoutSize() != null) {
                // X is relative to the column's centre. LEFT moves a narrower child so its left
                // edge meets the column's: a width of 100 and a child of 60 give 30 - 50 = -20.
                // RIGHT mirrors that, and CENTER keeps 0.
                if (mLayoutSpec.getJustify() == LayoutSpec.Justify.CENTER) {
                    graphicsX = 0;
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                    graphicsX = child.getLayoutSize().x / 2 - widthSize / 2;
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                    graphicsX = widthSize / 2 - child.getLayoutSize().x / 2;
                }

                if (isVisible()) {
                    float h = child.getLayoutSize().y;
                    // Y is measured down from the top edge at heightSize/2. With heights 10 and 20
                    // and padding 5, heightSize is 35, the first child centres at 12.5 and the
                    // second at -7.5.
                    float y = -graphicsY - h / 2 + heightSize / 2;
                    child.setPostTranslation(graphicsX, y, 0);

                    graphicsY += child.getLayoutSize().y;
                    if (i != 0) {
                        graphicsY += mLayoutSpec.getItemPadding();
                    }
                } else {
                    // A hidden list still advances graphicsY, so mSize keeps the full height, but
                    // each child is placed half its own height above the origin.
                    graphicsY += child.getLayoutSize().y;
                    if (i != 0) {
                        graphicsY += mLayoutSpec.getItemPadding();
                    }

                    child.setPostTranslation(graphicsX, child.getLayoutSize().y / 2, 0);
                }
            }
        }

        mSize.x = widthSize;
        mSize.y = graphicsY;
    }

    @Override
    protected void resizeFbo() {
        if (Util.DEBUG) {
            Log.v(TAG, "enter into resizeFbo");
        }

        if (!(mResizeFbo)) {
            return;
        }

        // With an empty adapter, mResizeFbo stays set, so a later call tries the resize again.
        if (mAdapter.size() > 0) {
            mOffScreenTexture.setSize(getOnScreenSizeOfList());
            mOffScreenTexture.setViewScale();
            mOffScreenTexture.resizeTexture();
            setupFboProjection();
            mResizeFbo = false;
        }
    }

    /**
     * The float size is truncated, so 35.7 becomes 35.
     */
    protected Point getOnScreenSizeOfList() {
        return new Point((int)mSize.x, (int)mSize.y);
    }

}
