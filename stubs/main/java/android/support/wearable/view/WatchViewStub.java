/*
 * Stand-in for android.support.wearable.view.WatchViewStub (wearable support library, not served
 * here), written from its callers: a frame that inflates into itself the layout given by its
 * app:rectLayout or app:roundLayout attribute (round on a round screen) once it is attached to a
 * window, then calls its OnLayoutInflatedListener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private static final String ATTR_RECT_LAYOUT = "rectLayout";
    private static final String ATTR_ROUND_LAYOUT = "roundLayout";

    private int mRectLayout;
    private int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if (ATTR_RECT_LAYOUT.equals(name)) {
                    mRectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if (ATTR_ROUND_LAYOUT.equals(name)) {
                    mRoundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    /**
     * If the layout is already inflated the listener is called at once.
     */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated) {
            inflateLayout();
        }
    }

    private void inflateLayout() {
        // Roundness comes from the Configuration here. The wearable library decides it from the
        // window insets it is given.
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && mRoundLayout != 0 ? mRoundLayout : mRectLayout;
        if (layout == 0) {
            layout = mRoundLayout;
        }
        if (layout == 0) {
            throw new IllegalStateException("WatchViewStub has no rectLayout or roundLayout");
        }
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        mInflated = true;
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
