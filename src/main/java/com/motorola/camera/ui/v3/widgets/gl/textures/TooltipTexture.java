/*
 * Draws a tooltip card made of a rounded background, an optional triangular arrow on one side, an
 * optional title, wrapped body text and one or two upper-cased action labels, all under one model
 * matrix. setContent, setArrowDirection and setViewSize update state and rerun layout, which
 * places every child relative to the card's half-width and half-height. layout needs mViewSize and
 * mDensity; mDensity is set only in loadTexture, so layout done before loading uses zero padding.
 * adjustHeight and adjustWidth only grow the view size to fit the measured text. A down event on a
 * visible action label calls the doAction or doSlaveAction hook.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class TooltipTexture extends Texture {

    private final static int BACKGROUND_COLOR = CameraApp.getInstance()
            .getColor(R.color.topbar_list_active_color);
    private final static int TEXT_COLOR = 0xff000000;

    private final static float TEXT_SIZE_SP = 14.0f;
    private final static float TEXT_PADDING_Y = 12.0f; // dp
    private final static float TEXT_PADDING_X = 20.0f; // dp
    private final static float ARROW_THICKNESS = 8.0f; // dp
    private final static float BACKGROUND_RADIUS = 0.05f;

    /**
     * Each constant holds the arrow's visibility, its rotation about Z in degrees, and a unit
     * vector pointing to the card side it sits on; layout multiplies the vector by the half size
     * and applies mArrowPosition along the perpendicular axis.
     */
    public enum ArrowDirection {
        NONE   (false,   0f,  0f,  0f),
        TOP    ( true,   0f,  0f,  1f),
        LEFT   ( true,  90f, -1f,  0f),
        BOTTOM ( true, 180f,  0f, -1f),
        RIGHT  ( true, 270f,  1f,  0f);

        private final boolean mVisibility;
        private final float mRotation;
        private final float mX; // Direction vector based
        private final float mY;

        private ArrowDirection(final boolean visibility,
                final float rotation, final float x, final float y)
        {
            mVisibility = visibility;
            mRotation   = rotation;
            mX          = x;
            mY          = y;
        }
    }

    private final static String EMPTY = "";

    private final RoundedRectangleTexture mBackgroundTexture;
    private final TriangleTexture mArrowTexture;
    private final TextTexture mTextTexture;
    private final TextTexture mActionTextureMaster;
    private final TextTexture mActionTextureSlave;
    private final TextTexture mTitleTexture;
    private ArrowDirection mArrowDirection = ArrowDirection.NONE;
    /**
     * Offset of the arrow along its side, in the same pixel units as the view size, measured from
     * the side's center.
     */
    private float mArrowPosition;
    private PreviewSize mViewSize;
    private float mDensity;
    private boolean mIsLoaded;
    private boolean mIsRtl;

    public TooltipTexture(iRenderer renderer) {
        super(renderer);
        mBackgroundTexture = new RoundedRectangleTexture(mRenderer, BACKGROUND_COLOR,
                                                         false, BACKGROUND_RADIUS);
        mArrowTexture = new TriangleTexture(mRenderer, BACKGROUND_COLOR, false);
        mTextTexture = new TextTexture(mRenderer, EMPTY,
                                       TEXT_SIZE_SP, TEXT_COLOR, 0);
        mActionTextureMaster = new TextTexture(mRenderer, EMPTY,
                                               TEXT_SIZE_SP, TEXT_COLOR, 0);
        mActionTextureSlave = new TextTexture(mRenderer, EMPTY,
                TEXT_SIZE_SP, TEXT_COLOR, 0);
        mTitleTexture = new TextTexture(mRenderer, EMPTY,
                TEXT_SIZE_SP, TEXT_COLOR, 0);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public synchronized void loadTexture() {
        // Direction is reread on every load, and each text child gets its alignment and RTL flag
        // only after its own loadTexture call.
        mIsRtl = CameraApp.getInstance().isRtlLanguage();

        mBackgroundTexture.loadTexture();
        mArrowTexture.loadTexture();
        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mTextTexture.setRtl(mIsRtl);
        mActionTextureMaster.loadTexture();
        mActionTextureMaster.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        mActionTextureMaster.setTextAlign(mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mActionTextureMaster.setRtl(mIsRtl);
        mActionTextureSlave.loadTexture();
        mActionTextureSlave.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        mActionTextureSlave.setTextAlign(mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mActionTextureSlave.setRtl(mIsRtl);
        mTitleTexture.loadTexture();
        mTitleTexture.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        mTitleTexture.setTextAlign(mIsRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mTitleTexture.setRtl(mIsRtl);

        mDensity = mRenderer.getSurfaceDensity();
        mIsLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mArrowTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mActionTextureMaster.unloadTexture();
        mActionTextureSlave.unloadTexture();
        mTitleTexture.unloadTexture();
    }

    @Override
    public void setDisplayOrientation(final int degrees) {
        super.setDisplayOrientation(degrees);
        setPreRotation(degrees, 0f, 0f, 1f);
    }

    public synchronized boolean isLoaded() {
        return mIsLoaded;
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        layout();
    }

    /**
     * w and h are half-extents in pixels; tx and ty turn the dp paddings into pixels; aw and ah
     * are both half the arrow thickness in pixels.
     */
    private void layout() {
        final float w  = mViewSize.width / 2f;
        final float h  = mViewSize.height / 2f;
        final float tx = TEXT_PADDING_X * mDensity;
        final float ty = TEXT_PADDING_Y * mDensity;
        final float aw = (ARROW_THICKNESS * mDensity) / 2f;
        final float ah = (ARROW_THICKNESS * mDensity) / 2f;

        mBackgroundTexture.setPostScale(w, h, 1);

        mArrowTexture.setVisibility(mArrowDirection.mVisibility);
        mArrowTexture.setPreScale(aw * 2f, ah, 1);
        mArrowTexture.setPreRotation(mArrowDirection.mRotation, 0f, 0f, 1f);
        // Example: TOP, w = 300, h = 100, aw = ah = 12 (density 3), offset 50 gives x = 0 * 312 +
        // 1 * 50 = 50 and y = 1 * 112 + 0 = 112, just past the top edge; LEFT gives x = -312 and y
        // = 50.
        mArrowTexture.setPostTranslation(mArrowDirection.mX * (w + aw) + Math.abs(mArrowDirection.mY) * mArrowPosition,
                mArrowDirection.mY * (h + ah) + Math.abs(mArrowDirection.mX) * mArrowPosition, 0);

        // The title's center sits one padding in from the left and top edges, offset by half its
        // own size; RTL negates x to mirror it to the right edge.
        float leftX = -w + tx + mTitleTexture.getLayoutSize().x/2f;

        mTitleTexture.setPostTranslation(mIsRtl ? -leftX : leftX,
                h - ty - mTitleTexture.getLayoutSize().y/2f, 0);

        // The wrap width is the card width minus both horizontal paddings, and it is set before
        // the text's size is read below.
        mTextTexture.setWordWrapWidth(mViewSize.width - (int)(tx * 2));
        leftX = -w + tx + mTextTexture.getLayoutSize().x/2f;

        // The body text sits under the top padding, pushed down by the title's full height only
        // while the title is visible.
        mTextTexture.setPostTranslation(leftX,
                h - ty - mTextTexture.getLayoutSize().y/2f - (mTitleTexture.isVisible() ? mTitleTexture.getLayoutSize().y : 0), 0);

        // The master action's center sits one padding in from the right and bottom edges.
        leftX = w - tx - mActionTextureMaster.getLayoutSize().x/2f;
        mActionTextureMaster.setPostTranslation(mIsRtl ? -leftX : leftX,
                -h + ty + mActionTextureMaster.getLayoutSize().y/2f, 0);

        // The slave action sits to the left of the master, separated by one more padding, e.g. w =
        // 300, tx = 60, master 120 wide, slave 80 wide gives 300 - 120 - 40 - 120 = 20.
        leftX = w - 2*tx - mActionTextureSlave.getLayoutSize().x/2f - mActionTextureMaster.getLayoutSize().x;
        mActionTextureSlave.setPostTranslation(mIsRtl ? -leftX : leftX,
                -h + ty + mActionTextureSlave.getLayoutSize().y/2f, 0);

    }

    /**
     * Needed height is three vertical paddings plus the title (if visible), master action and body
     * text heights. Example at density 3: 108 + 60 + 50 + 200 = 418 against 300 adds 118. The card
     * grows evenly about its center, so a TOP arrow shifts the center down 59 to keep the top edge
     * (and arrow) in place, and a BOTTOM arrow shifts it up 59. The size never shrinks.
     */
    public void adjustHeight() {
        int originalHeight = mViewSize.height;
        int newHeight = (int) (mDensity * (TEXT_PADDING_Y * 3) + (mTitleTexture.isVisible() ? mTitleTexture.getLayoutSize(mTitleTexture.getText()).y : 0) +
                mActionTextureMaster.getLayoutSize(mActionTextureMaster.getText()).y +
                mTextTexture.getLayoutSize(mTextTexture.getText()).y);
        if (newHeight > originalHeight) {
            // From here originalHeight holds the height increase, not the old height.
            originalHeight = newHeight - originalHeight;
            setViewSize(new PreviewSize(mViewSize.width, mViewSize.height + originalHeight));
            if (mArrowDirection == ArrowDirection.TOP) {
                Vector3F translation = getPostTranslation();
                translation.subtract(0, originalHeight/2f, 0);
                setPostTranslation(translation);
            } else if (mArrowDirection == ArrowDirection.BOTTOM) {
                Vector3F translation = getPostTranslation();
                translation.add(0, originalHeight/2f, 0);
                setPostTranslation(translation);
            }
        }
    }

    /**
     * Needed width is three horizontal paddings plus the slave (if visible) and master action
     * widths; only growth is applied, with no translation, so the card widens evenly about its
     * center.
     */
    public void adjustWidth() {
        int originalWidth = mViewSize.width;
        int newWidth = (int) (mDensity * (TEXT_PADDING_X * 3) +
                (mActionTextureSlave.isVisible() ? mActionTextureSlave.getLayoutSize(mActionTextureSlave.getText()).x : 0) +
                mActionTextureMaster.getLayoutSize(mActionTextureMaster.getText()).x);
        if (newWidth > originalWidth) {
            setViewSize(new PreviewSize(mViewSize.width + (newWidth - originalWidth), mViewSize.height));
        }
    }

    /**
     * A titleId of zero or less means no title; actionId must have at least one entry, and only
     * the first two are read.
     */
    public void setContent(int titleId, int contentId, int[] actionId) {
        Resources resources = CameraApp.getInstance().getResources();
        setContent(titleId > 0 ? resources.getString(titleId) : null,
                   resources.getString(contentId),
                   resources.getString(actionId[0]),
                   actionId.length > 1 ? resources.getString(actionId[1]) : null);
    }

    /**
     * masterAction must be non-null because it is upper-cased. A hidden title or slave keeps a
     * one-space text; layout still reads its size, while adjustHeight and adjustWidth skip it
     * because it is invisible.
     */
    public void setContent(final String title, final String mainContent,
            final String masterAction, final String slaveAction)
    {
        mTextTexture.setText(mainContent);
        mActionTextureMaster.setText(masterAction.toUpperCase());
        if (slaveAction == null) {
            mActionTextureSlave.setText(" ");
            mActionTextureSlave.setVisibility(false);
        } else {
            mActionTextureSlave.setText(slaveAction.toUpperCase());
            mActionTextureSlave.setVisibility(true);
        }
        if (title == null) {
            mTitleTexture.setText(" ");
            mTitleTexture.setVisibility(false);
        } else {
            mTitleTexture.setText(title);
            mTitleTexture.setVisibility(true);
        }

        // Need to re-layout, as texture size have changed.
        layout();
    }

    public void setArrowDirection(final ArrowDirection dir, final float offset) {
        mArrowDirection = dir;
        mArrowPosition  = offset;
        layout();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Children take mAlpha as stored by the superclass, not the raw argument.
        mBackgroundTexture.setAlpha(mAlpha);
        mArrowTexture.setAlpha(mAlpha);
        mTextTexture.setAlpha(mAlpha);
        mActionTextureMaster.setAlpha(mAlpha);
        mActionTextureSlave.setAlpha(mAlpha);
        mTitleTexture.setAlpha(mAlpha);
    }

    @Override
    protected void onDraw(float[] pvmMatrix, float[] stMatrix) {
        // Children are drawn in order, so the title and action labels draw over the background and
        // arrow.
        multiplyMatrix(mMvpMatrix, mMMatrix, pvmMatrix);
        mBackgroundTexture.draw(mMvpMatrix, stMatrix);
        mArrowTexture.draw(mMvpMatrix, stMatrix);
        mTextTexture.draw(mMvpMatrix, stMatrix);
        mActionTextureMaster.draw(mMvpMatrix, stMatrix);
        mActionTextureSlave.draw(mMvpMatrix, stMatrix);
        mTitleTexture.draw(mMvpMatrix, stMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        // Unlike the children, this size is the full view size in pixels, not half-extents.
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        Vector3F cp = getPostTranslation();
        Rotation cr = getPreRotation();
        PointF size = getLayoutSize();

        // Width and height swap when the pre-rotation set by setDisplayOrientation is not 0 or
        // 180. For example, 600 by 200 at 90° gives half sizes 100 and 300, and the rect spans
        // cp.x ± 100 and cp.y ± 300, with top = cp.y + h.
        float w = (cr.mRot == 0 || cr.mRot == 180) ? size.x : size.y;
        float h = (cr.mRot == 0 || cr.mRot == 180) ? size.y : size.x;

        w /= 2;
        h /= 2;

        return new RectWrapper(cp.x - w, cp.y + h, cp.x + w, cp.y - h);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {

        if (!isVisible()) {
            return false;
        }

        boolean handled;
        MotionEvent tempEvent = undoMotionEventTransforms(event);

        // The card bounds are tested with the raw event, while the action labels below are tested
        // with the transformed copy. Any action inside the card counts as handled, not only a down
        // event.
        handled = getRect().contains(event.getX(), event.getY());

        if (handled && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mActionTextureMaster.isVisible()
                    && mActionTextureMaster.getRect().
                    contains(tempEvent.getX(), tempEvent.getY())) {
                    doAction();
            }
            if (mActionTextureSlave.isVisible()
                    && mActionTextureSlave.getRect()
                    .contains(tempEvent.getX(), tempEvent.getY())) {
                doSlaveAction();
            }
        }

        // The transformed copy is recycled here, so it must not be used after this point.
        tempEvent.recycle();
        return handled;
    }

    /**
     * Empty hooks for subclasses: doAction runs for the master action, doSlaveAction for the slave.
     */
    protected void doAction() {
    }

    protected void doSlaveAction() {
    }
}
