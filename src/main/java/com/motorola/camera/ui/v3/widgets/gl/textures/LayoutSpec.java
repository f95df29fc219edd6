/*
 * Holds the values ListTexture.layout reads: the justification picks each item's x within the
 * widest item, and the padding goes only between consecutive items, never before the first or
 * after the last.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

/**
 * How a list places its items: the horizontal justification and the gap between items, in
 * pixels. Immutable; made with {@link Builder}.
 */
public class LayoutSpec {

    /**
     * LEFT and RIGHT align items with the edge of the widest item; CENTER leaves every item's x at
     * 0.
     */
    public enum Justify {
        LEFT, CENTER, RIGHT
    }

    private final Justify mJustify;

    private final float mItemPadding;

    private LayoutSpec(Justify justify, float itemPadding) {
        mJustify = justify;
        mItemPadding = itemPadding;
    }

    public Justify getJustify() {
        return mJustify;
    }

    public float getItemPadding() {
        return mItemPadding;
    }

    /**
     * Defaults: centred, no padding.
     */
    public static class Builder {
        private Justify mJustify = Justify.CENTER;

        /**
         * Defaults to 0, so items touch.
         */
        private float mItemPadding;

        public Builder justify(Justify justify) {
            mJustify = justify;
            return this;
        }

        public Builder itemPadding(float itemPadding) {
            mItemPadding = itemPadding;
            return this;
        }

        public LayoutSpec build() {
            return new LayoutSpec(mJustify, mItemPadding);
        }
    }
}
