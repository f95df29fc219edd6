package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * TextTexture represents a texture that has some text and it provides logic to modify it.
 */
public class TextTexture extends BitmapTexture {

    /** Tag for logging **/
    private static final String TAG = TextTexture.class.getSimpleName();

    /** No word wrap width. */
    public static final int NO_WORD_WRAP_WIDTH = -1;

    /** Epsilon tolerance for text size */
    private static final float EPSILON = 0.03f;

    /** Sans Serif Typeface. */
    public static final Typeface SANS_SERIF_LIGHT =
            Typeface.create("sans-serif-light", Typeface.NORMAL);

    /** Sans Serif medium Typeface. */
    public static final Typeface SANS_SERIF_MEDIUM =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /** Sans Serif bold Typeface. */
    public static final Typeface SANS_SERIF_BOLD =
            Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Sans Serif Typeface. Also, default Typeface
     */
    public static final Typeface SANS_SERIF =
            Typeface.create("sans-serif", Typeface.NORMAL);

    /** Value to paint on the bitmap. */
    protected String mValue;

    /** Background color. */
    protected int mBColor;

    /** Paint to draw the string. */
    protected TextPaint mTextPaint = new TextPaint();

    /** Word wrap width in px. */
    protected int mWordWrapWidth = NO_WORD_WRAP_WIDTH;

    /**
     * Line spacing multiplier passed to StaticLayout; 1.0 keeps normal spacing.
     */
    protected float mLineSpaceMultiplier = 1.0f;

    /** Shadow x displacement. */
    private float mShadowDx = 0;

    /** Fixed bitmap, which holds the texture. */
    protected Bitmap mFixedBitmap;

    /** Is rtl text */
    private boolean mRtl = false;

    /**
     * Set if text is RTL text.
     * @param rtl
     */
    public void setRtl(boolean rtl) {
        // This does not redraw. The layout uses ALIGN_OPPOSITE from the next updateTexture on.
        mRtl = rtl;
    }

    /**
     * Creates a {@code TextTexture} with default values for shadow.
     * @param renderer {@code iRenderer}
     * @param value String to display.
     * @param textSize font size.
     * @param textColor text color.
     * @param bColor background color.
     */
    public
    TextTexture(
            iRenderer renderer,
            String value,
            float textSize,
            int textColor,
            int bColor) {
        this(renderer, value, textSize, textColor, bColor, null, 0.0f, 0.0f, 0.0f, 0);
    }

    /**
     * Creates a TextTexture will all the parameters.
     * @param renderer {@code iRenderer}
     * @param value String to display.
     * @param textSize font size.
     * @param textColor text color.
     * @param bColor background color.
     * @param typeface Optional typeface for the given text.
     * @param shadowRadius radius of the shadow.
     * @param shadowDx x displacement of the shadow.
     * @param shadowDy y displacement of the shadow.
     * @param shadowColor color of the shadow.
     */
    public
    TextTexture(
            iRenderer renderer,
            String value,
            float textSize,
            int textColor,
            int bColor,
            Typeface typeface,
            float shadowRadius,
            float shadowDx,
            float shadowDy,
            int shadowColor) {
        super(renderer);

        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        //Set text-size in pixels considering the surface density.
        mTextPaint.setTextSize(textSize * mRenderer.getSurfaceDensity());
        mTextPaint.setAntiAlias(true);
        if (typeface != null) {
            mTextPaint.setTypeface(typeface);
        }
        // The short constructor passes a radius of 0, so no shadow layer is set. mShadowDx is
        // still stored and widens the layout.
        if(shadowRadius >= 0.001f){
            mTextPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        mShadowDx = shadowDx;
        mValue = value;
        mBColor = bColor;
        mTextPaint.setColor(textColor);
        updateTexture();
    }

    public
    @Override void setBackgroundColor(int color) {
        if(mBColor != color) {
            mBColor = color;
            updateTexture();
        }
    }

    /**
     * Get the current text value of the texture.
     * @return
     */
    public String getText(){
        return mValue;
    }

    /**
     * Sets a new text color.
     * @param color color.
     */
    public
    void setTextColor(int color) {
        if (mTextPaint.getColor() != color) {
            mTextPaint.setColor(color);
            updateTexture();
        }
    }

    /**
     * Sets the text size.
     * @param textSize text size.
     */
    public
    void setTextSize(float textSize) {
        //Compare new text-size, considering the surface density.
        if (Math.abs(mTextPaint.getTextSize() - mRenderer.getSurfaceDensity() * textSize)
                > EPSILON) {
            //Set text-size in pixels considering the surface density.
            mTextPaint.setTextSize(textSize * mRenderer.getSurfaceDensity());
            updateTexture();
        }
    }

    /**
     * Sets a new String for the texture.
     * @param text text value to show on the texture
     */
    public
    void setText(String text) {
        if (mValue == null || !mValue.equals(text)) {
            mValue = text;
            updateTexture();
        }
    }

    /**
     * Sets a new Typeface for the current string.
     * @param typeface
     */
    public
    void setTypeface(Typeface typeface) {
        // Typefaces are compared by reference.
        if (mTextPaint.getTypeface() != typeface) {
            mTextPaint.setTypeface(typeface);
            updateTexture();
        }
    }

    /**
     * Sets how to align the text when there is layout change
     */
    public void setTextAlign(Paint.Align align) {
        if (mTextPaint != null && mTextPaint.getTextAlign() != align) {
            mTextPaint.setTextAlign(align);
            updateTexture();
        }
    }

    /**
     * Set the shadow layer parameters of the paint used to draw the text.
     * @param radius radius of the shadow.
     * @param dx x displacement of the shadow.
     * @param dy y displacement of the shadow.
     * @param color color of the shadow.
     */
    public
    void setShadowLayer(float radius, float dx, float dy, int color) {
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        // The shadow dx is kept because both the layout width and the horizontal offset depend on
        // it.
        mShadowDx = dx;
        updateTexture();
    }

    /**
     * Set the fixed boundaries the bitmap that's going to be created.
     * @param point point  containing the width and the height.
     */
    public
    void setFixedBoundarySize(Point point) {
        // This does not redraw. The new size takes effect at the next updateTexture.
        mFixedBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
    }

    /**
     * Updates the word wrap width.
     * @param wordWrapWidth word wrap width.
     */
    public
    void setWordWrapWidth(int wordWrapWidth) {
        // NO_WORD_WRAP_WIDTH makes the layout exactly as wide as the text plus the shadow dx.
        mWordWrapWidth = wordWrapWidth;
        updateTexture();
    }

    /**
     * Gets the word wrap width for the text
     * @return
     */
    public int getWordWrapWidth() {
        return mWordWrapWidth;
    }

    /**
     * Set the new line spacing multiplier.
     * @param lineSpaceMultiplier new line spacing multiplier.
     */
    public void setLineSpacingMultiplier(float lineSpaceMultiplier) {
        mLineSpaceMultiplier = lineSpaceMultiplier;
        updateTexture();
    }

    /**
     * Gets the width and height of the layout for the string.
     * @param text
     * @return
     */
    public
    Point getLayoutSize(String text) {
        StaticLayout layout = getLayout(text);
        return new Point(layout.getWidth(), layout.getHeight());
    }

    /**
     * Gets the text size of the actual String.
     * @param text
     * @return
     */
    public
    Point getTextSize(String text) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        float width = mTextPaint.measureText(text);
        // The padding is 2 px in width and 4 px in height, so a measured width of 50.7 gives 52. A
        // null text throws.
        return new Point((int) width + 2, bounds.height() + 4);
    }

    /**
     * Loads the texture into GL.
     */
    @Override public synchronized void loadTexture() {
        // Redraws whenever mDirty is clear, so the upload always sees a freshly drawn bitmap.
        if(!mDirty) {
            updateTexture();
        }
        super.loadTexture();
    }

    @Override public synchronized void unloadTexture() {
        super.unloadTexture();
        // After this, redraws use layout-sized bitmaps until setFixedBoundarySize is called again.
        if(mFixedBitmap != null){
            mFixedBitmap.recycle();
            mFixedBitmap = null;
        }
    }

    @Override protected void setBlendFunc() {
        if(mBColor != Color.TRANSPARENT){
            //Will draw the background of the bitmap as well (using default blending).
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }else{
            int color = mTextPaint.getColor();
            // With a transparent background the result is src * paint color + dst * (1 - src
            // alpha), so the text is tinted by the paint color.
            GLES20.glBlendColor(Color.red(color), Color.green(color), Color.blue(color),
                    Color.alpha(color));
            GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override protected void resetBlendFunc() {
        mRenderer.resetBlendFunc();
    }

    public String toString() {
        return super.toString() + ", value:" + mValue +
                ", wordWrapWidth:" + mWordWrapWidth +
                ", lineSpacingMult:" + mLineSpaceMultiplier +
                ", fixedBitmap:" + (mFixedBitmap != null ?
                mFixedBitmap.getWidth() + "x" + mFixedBitmap.getHeight() : "no");
    }

    /**
     * Redraws the text into the bitmap of the texture.
     */
    protected
    void updateTexture() {

        // A null or empty value leaves the current bitmap as it is. This includes a setText(null)
        // call.
        if(mValue == null || mValue.isEmpty()){
            return;
        }

        StaticLayout layout = getLayout(mValue);
        //Check to paint the text taking into account the text align
        Paint.Align align = mTextPaint.getTextAlign();

        Bitmap bitmap;
        boolean usingFixedBitmap = mFixedBitmap != null;

        if(usingFixedBitmap){
            bitmap = mFixedBitmap;
        }else{
            bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // SRC mode overwrites alpha as well, so a reused fixed bitmap loses the previous text even
        // when the background is transparent.
        canvas.drawColor(mBColor, PorterDuff.Mode.SRC);

        //Translate the canvas for either using a fixed bitmap or a dynamic bitmap.
        //If we are using a fixed boundary the translation should take into account the bitmap.
        float dx = align == Paint.Align.LEFT ? 0 :
                align == Paint.Align.CENTER ? bitmap.getWidth()/2.0f : bitmap.getWidth();

        //Move over by half of the shadow offset.
        dx -= mShadowDx / 2;

        // For example, a 200 px fixed bitmap with CENTER align and a shadow dx of 4 gives a
        // translation of 100 - 2 = 98.
        canvas.translate(dx, 0);

        layout.draw(canvas);

        if (Util.VERBOSE) Log.v(TAG, "updateTexture -> bitmap:" + bitmap.getWidth() + "x" +
                bitmap.getHeight() + " " + this);

        // The second argument is true only for a bitmap created here. The fixed bitmap is reused
        // on every redraw.
        setBitmap(bitmap, !usingFixedBitmap);
    }

    protected StaticLayout getLayout(String text){
        // The layout works on a copy, so later changes to mTextPaint do not reach a layout that
        // has already been built.
        TextPaint paint = new TextPaint(mTextPaint);

        //If no word wrap width is set, set the layout width to the total width of the string
        int width = mWordWrapWidth == NO_WORD_WRAP_WIDTH ?
                (int) Math.ceil(Layout.getDesiredWidth(text, paint)+mShadowDx) : mWordWrapWidth;

        return new StaticLayout(text,
                paint,
                width,
                mRtl ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL,
                mLineSpaceMultiplier,
                0.0f,
                false);
    }

    public boolean containsRtlChar(String text){
        int value = 0;
        for(int i = 0; i < text.length(); i++){
            value = Character.getDirectionality(text.codePointAt(i));
            // Values 1, 2, 16 and 17 are Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            // RIGHT_TO_LEFT_ARABIC, RIGHT_TO_LEFT_EMBEDDING and RIGHT_TO_LEFT_OVERRIDE. The first
            // match returns, and an empty string gives false.
            if(value == 1 || value == 2 || value == 16 || value == 17){
                //Found an RTL char.
                return true;
            }
        }
        return false;
    }
}
