/*
 * Lays out mode item textures in a vertical column and sizes the list's off-screen texture. layout
 * measures the widest item and the total height with padding between items, then places each item
 * by its justification, with the first item at the top while the list is visible. When the list is
 * hidden, each item is placed at half its own height instead. resizeFbo runs only while mResizeFbo
 * is set; it sizes the off-screen texture from mSize plus room for the mode switch, then rebuilds
 * the projection.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;

import com.motorola.camera.ui.v3.widgets.gl.ModeSwitch;
import com.motorola.camera.ui.v3.widgets.gl.TextureManager;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

/**
 * List of mode items laid out from top to bottom. The off-screen texture (FBO) is sized to
 * leave room for the mode switch.
 */
public class ModeListTexture extends ListTexture {

    /**
     * Padding in dp, scaled by density, added to the mode switch height.
     */
    private static final float LIST_ITEM_PADDING = 24.0f;

    private static final String TAG = ModeListTexture.class.getSimpleName();

    public ModeListTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent component) {
        super(textureManager, renderer, component);
    }

    @Override
    protected synchronized void layout() {
        // First pass; items with no layout size yet (null) are skipped in both passes. With three
        // items 50 high and padding 10, the height is 50 * 3 + 2 * 10 = 170.
        int currentIndex = getAdapter().size() - 1;
        float listWidth = 0.0f;
        float listHeight = 0.0f;
        float translationOffset = 0.0f;
        // Retrieving the layout size for every texture
        while (currentIndex >= 0) {
            Texture texture = getAdapter().get(currentIndex);

            if (texture.getLayoutSize() != null) {
                if (listWidth < texture.getLayoutSize().x) {
                    listWidth = texture.getLayoutSize().x;
                }
                listHeight += texture.getLayoutSize().y;
                if (currentIndex != getAdapter().size() - 1) {
                    listHeight += mLayoutSpec.getItemPadding();
                }
            }
            currentIndex--;
        }

        currentIndex = getAdapter().size() - 1;
        float translationX = 0.0f;

        while (currentIndex >= 0) {
            // Positioning the texture and set the translation
            Texture texture = getAdapter().get(getAdapter().size() - 1 - currentIndex);
            float translationY = 0.0f;
            float translationZ = 0.0f;

            if (texture.getLayoutSize() != null) {
                if (mLayoutSpec.getJustify() == LayoutSpec.Justify.CENTER) {
                    translationX = 0.0f;
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                    translationX = texture.getLayoutSize().x / 2.0f - listWidth / 2.0f;
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                    translationX = listWidth / 2.0f - texture.getLayoutSize().x / 2.0f;
                }

                if (isVisible()) {
                    // With heights of 50, padding 10 and a total of 170, item 0 is centred at 85 -
                    // 25 = 60, item 1 at 85 - 60 - 25 = 0 and item 2 at -60.
                    translationY = -translationOffset - texture.getLayoutSize().y / 2.0f
                            + listHeight / 2.0f;
                    translationOffset += texture.getLayoutSize().y;
                    if (currentIndex != 0) {
                        translationOffset += mLayoutSpec.getItemPadding();
                    }
                    texture.setPostTranslation(translationX, translationY, translationZ);
                } else {
                    // While hidden, the offset still grows so that mSize.y is right, but each item
                    // sits at half its own height instead of being stacked.
                    translationOffset += texture.getLayoutSize().y;
                    if (currentIndex != 0) {
                        translationOffset += mLayoutSpec.getItemPadding();
                    }
                    texture.setPostTranslation(translationX, texture.getLayoutSize().y / 2.0f,
                            translationZ);
                }
            }
            currentIndex--;
        }
        mSize.x = listWidth;
        // Equals listHeight: both loops add padding after every measured item except the last
        // index.
        mSize.y = translationOffset;

    }

    @Override
    protected void resizeFbo() {
        // Resizes only after mResizeFbo was set; it is cleared at the end, so repeat calls do
        // nothing.
        if (!mResizeFbo) {
            return;
        }

        // With an empty adapter, the off-screen texture keeps its previous size.
        if (mAdapter.size() > 0) {
                mOffScreenTexture.setSize(getOnScreenSizeModeList());
        }

        mOffScreenTexture.setViewScale();
        mOffScreenTexture.resizeTexture();
        setupFboProjection();
        mResizeFbo = false;
    }

    private Point getOnScreenSizeModeList() {
        // Add additional space to the off screen texture to allow the mode switch.
        float height = 2 * (((ModeSwitch) mTextureManager
                .getComponent(TextureManager.DrawOrder.MODE_SWITCH)).getLayoutSize().y + LIST_ITEM_PADDING
                * mRenderer.getSurfaceDensity());
        return new Point((int) mSize.x, (int) height + (int) mSize.y);
    }
}
