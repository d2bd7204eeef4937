package cn.norlerel.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Hands the view given to setView its horizontal drags: while a drag that starts on it moves
 * sideways, the containers between (the scroll view, the pull-to-refresh) do not intercept.
 */
public class LayersLayout extends RelativeLayout {

	private View mView;
	private boolean mOnView;
	private float mDownX;
	private float mDownY;

	public LayersLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(View view) {
		mView = view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mView != null && mView.getParent() != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mDownX = ev.getX();
				mDownY = ev.getY();
				Rect r = new Rect();
				mView.getDrawingRect(r);
				// Turns the view's rect into this layout's coordinates. mView must be a descendant
				// of this layout.
				offsetDescendantRectToMyCoords(mView, r);
				mOnView = r.contains((int) mDownX, (int) mDownY);
			} else if (mOnView && ev.getActionMasked() == MotionEvent.ACTION_MOVE
					&& Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				// The request passes up to every ancestor and lasts until the gesture ends.
				mView.getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
