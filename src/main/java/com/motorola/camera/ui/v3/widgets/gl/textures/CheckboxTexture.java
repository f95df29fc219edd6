/*
 * A checkbox row with a check icon on the left and a text label to its right, built on
 * SelectedButtonTexture. The inner icon flips its checked state on a single tap, and its touch
 * rect reaches beyond its drawn size. Touches are mapped back into the texture's own coordinates
 * before they reach the touch behavior, and hit testing uses either the icon's rect alone or the
 * whole row, enlarged.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class CheckboxTexture extends SelectedButtonTexture {

	private static final String TAG = CheckboxTexture.class.getSimpleName();
	private boolean mOnlyIconClicked = false;
	// Scale of the check icon's size used to enlarge its touch area.
	private static final float SENSITIVITY = 1.0f;

	private class InternalCheckTexture extends CheckTexture {

		public InternalCheckTexture(iRenderer renderer, boolean forceLoad) {
			super(renderer, forceLoad);
		}

		@Override
		protected void setupCheckRes() {
			mCheckOnRes = 93;
			mCheckOffRes = 92;
		}

	    /*
	     * (non-Javadoc)
	     * @see com.motorola.camera.ui.v3.widgets.gl.textures.ButtonTexture#onSingleTap
	     */
	    @Override
	    protected void onSingleTap(PointF p, long timeRelative, long timeSensor) {
	        setChecked(!mChecked);
	    }

	    /*
	     * (non-Javadoc)
	     * @see com.motorola.camera.ui.v3.widgets.gl.textures.ButtonTexture#getRect()
	     */
	    @Override
	    public RectWrapper getRect() {
	        PointF size = getLayoutSize();
	        RectWrapper currentRect = super.getRect();
	        // Negative insets grow the rect on every side; with SENSITIVITY 1.0, a 48 by 48 icon
	        // adds 48 on each edge of the rect returned by super.
	        currentRect.inset(-size.x*SENSITIVITY, -size.y*SENSITIVITY);
	        return currentRect;
	    }
	}

	public void setOnlyIconClicked(boolean onlyIconClicked) {
		mOnlyIconClicked = onlyIconClicked;
	}

	public CheckboxTexture(iRenderer renderer, boolean forceLoad) {
		// The default row is 240 by 56 dp, so a density of 2.0 gives 480 by 112 pixels.
		this(renderer, new PreviewSize((int) (renderer.getSurfaceDensity() *
			240f), (int) (renderer.getSurfaceDensity() * 56f)), forceLoad);
	}

	public CheckboxTexture(iRenderer renderer, PreviewSize size, boolean forceLoad) {
		super(renderer);
		mCheckIcon = new InternalCheckTexture(mRenderer, forceLoad);
		setViewSize(size);
	}

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.SelectedButtonTexture#updateViewSize()
     */
	@Override
	protected void updateViewSize() {
		// Height becomes the taller of the icon and the scaled text, and the width is left as set.
		mViewSize.height = (int) (mCheckIcon.getLayoutSize().y > mText.getScaledHeight() ?
				mCheckIcon.getLayoutSize().y : mText.getScaledHeight());
	}

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.SelectedButtonTexture#updateTranslations()
     */
	@Override
	protected void updateTranslations() {
		updateViewSize();
		// Centring the icon at -width/2 plus half its width puts its left edge on the row's left
		// edge.
		mCheckIcon.setPostTranslation(
				-mViewSize.width/2f + mCheckIcon.getLayoutSize().x/2f,
				0f, 0f);

		// The text starts 16 dp past the icon's right edge; its vertical offset is half the height
		// difference, so a 48 icon and 20 text give 14.
		mText.setPostTranslation(-mViewSize.width/2f + mCheckIcon.getLayoutSize().x +
					mDensity*16f + mText.getScaledWidth()/2f,
				-mText.getScaledHeight()/2f + mCheckIcon.getLayoutSize().y/2f, 0f);
	}
    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.SelectedButtonTexture#onUiEvent(MotionEvent)
     */
    @Override
    public boolean onUiEvent(MotionEvent e) {
        // A hidden checkbox reports every event as unhandled.
        if (!mVisible) {
            return false;
        }

        MotionEvent ue = undoMotionEventTransforms(e);
        boolean handled = mTouchBehavior.onTouch(ue);
        // The transformed copy is recycled once the touch behavior has used it.
        ue.recycle();
        return handled;
    }
    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.ButtonTexture#getLayoutSize()
     */
    @Override
    public PointF getLayoutSize(){
    	return new PointF(mRenderer.getSurfaceDensity() * 240, mCheckIcon.getLayoutSize().y);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.v3.widgets.gl.textures.SelectedButtonTexture#getRect()
     */
    @Override
    public RectWrapper getRect() {
        if (mOnlyIconClicked){
        	return mCheckIcon.getRect();
        }
        else{
        	PointF size = getLayoutSize();
        	RectWrapper currentRect = super.getRect();
        	// With density 2.0 the layout is 480 wide, so the rect grows by 288 on each side
        	// horizontally.
        	currentRect.inset(-0.6f*size.x, -0.4f*size.y);
        	return currentRect;
        }
    }
}
