/*
 * Holds the measurements and directions for one top-bar control list, created only through the
 * nested Builder. The Builder collects unscaled lengths and two LayoutDirection values. The
 * private constructor then multiplies each length by the renderer's surface density, so the
 * getters return density-scaled floats, while the directions pass through unchanged. No method
 * changes a value after construction.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class TopBarControlsSpec {

    public enum LayoutDirection {
        START,
        END
    }

    /**
     * Each setter stores one value and returns the builder for chaining, and any field never set
     * keeps its default below. The renderer is read only by the spec constructor, so build can be
     * called repeatedly, each call producing a new spec from the current values.
     */
    public static class Builder {

        /**
         * Defaults: both directions are START; list start margin, width, start padding and gap are
         * 0; the top margin is 34, the height 40 and the widget width 24, all in unscaled units.
         */
        private LayoutDirection listDirection = LayoutDirection.START;
        private float listMarginStart = 0;
        private float listMarginTop = TopBarControlSpecFactory.MARGIN_TOP;
        private float width = 0;
        private float height = TopBarControlSpecFactory.ITEM_HEIGHT;
        private float paddingStart = 0;
        private float gap = 0;
        private float widgetWidth = TopBarControlSpecFactory.ICON_WIDTH;
        private LayoutDirection direction = LayoutDirection.START;
        private final iRenderer mRenderer;

        public Builder(final iRenderer renderer) {
            mRenderer = renderer;
        }

        public Builder listDirection(LayoutDirection dir) {
            listDirection = dir;
            return this;
        }

        public Builder listMarginStart(float padding) {
            listMarginStart = padding;
            return this;
        }

        public Builder listMarginTop(float margin) {
            listMarginTop = margin;
            return this;
        }

        public Builder width(float w) {
            width = w;
            return this;
        }

        public Builder height(float h) {
            height = h;
            return this;
        }

        public Builder paddingStart(float padding) {
            paddingStart = padding;
            return this;
        }

        public Builder gap(float g) {
            gap = g;
            return this;
        }

        public Builder widgetWidth(float iconWidth) {
            widgetWidth = iconWidth;
            return this;
        }

        public Builder direction(LayoutDirection dir) {
            direction = dir;
            return this;
        }

        public TopBarControlsSpec build() {
            return new TopBarControlsSpec(mRenderer, listDirection, listMarginStart, listMarginTop, width, height, paddingStart, gap, widgetWidth, direction);
        }
    }

    private LayoutDirection mListDirection;
    private float mListMarginStart;
    private float mListMarginTop;
    private float mWidth;
    private float mHeight;
    private float mPaddingStart;
    private float mGap;
    private float mIconWidth;
    private LayoutDirection mDirection;

    private TopBarControlsSpec(iRenderer renderer, LayoutDirection listDirection,
                               float listMarginStart, float listMarginTop,
                               float width, float height, float paddingStart, float gap,
                               float iconWidth, LayoutDirection direction) {
        mListDirection = listDirection;
        // All eight lengths are multiplied by the surface density here, so the getters return
        // scaled values while the Builder's inputs stay unscaled. With a density of 3, a width of
        // 180 reads back as 540 and the default top margin of 34 as 102.
        mListMarginStart = renderer.getSurfaceDensity() * listMarginStart;
        mListMarginTop = renderer.getSurfaceDensity() * listMarginTop;
        mWidth = renderer.getSurfaceDensity() * width;
        mHeight = renderer.getSurfaceDensity() * height;
        mPaddingStart = renderer.getSurfaceDensity() * paddingStart;
        mGap = renderer.getSurfaceDensity() * gap;
        mIconWidth = renderer.getSurfaceDensity() * iconWidth;
        mDirection = direction;
    }

    public LayoutDirection getListDirection() {
        return mListDirection;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getPaddingStart() {
        return mPaddingStart;
    }

    public float getGap() {
        return mGap;
    }

    public float getWidgetWidth() {
        return mIconWidth;
    }

    public float getListMarginStart() {
        return mListMarginStart;
    }

    public float getListMarginTop() {
        return mListMarginTop;
    }

    public LayoutDirection getDirection() {
        return mDirection;
    }
}
