/*
 * setSelection rebuilds the children as the current page plus up to one neighbour on each side,
 * and onLayout lays them out around it. A horizontal drag is intercepted, scrolls the row and, on
 * release, may turn the page; the auto-flow runnable re-posts itself and advances while no drag is
 * in progress.
 */
package cn.norlerel.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Pages over an adapter side by side: the current page and its neighbours. A horizontal swipe
 * moves to the next or previous page; the auto-flow timer moves to the next page every time
 * span; the indicator shows the position modulo the side buffer (the real page count).
 */
public class ViewFlow extends FrameLayout {

	private final int mSlop;
	private Adapter mAdapter;
	private CircleFlowIndicator mIndicator;
	/**
	 * Real page count for the indicator, which lights dot mPosition % mSideBuffer, for example 7 %
	 * 3 = 1; it must be above 0.
	 */
	private int mSideBuffer = 1;
	private long mTimeSpan = 3000;
	private int mPosition;
	/**
	 * Index among the children of the page at mPosition: 1 when a previous page was added, else 0.
	 */
	private int mCurrentChild;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	private final Runnable mAutoFlow = new Runnable() {
		@Override
		public void run() {
			// Does not wrap after the last page, but keeps re-posting itself.
			if (!mDragging && mAdapter != null && mPosition + 1 < mAdapter.getCount()) {
				setSelection(mPosition + 1);
			}
			postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		setSelection(0);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		// Removing the pending run first keeps repeated calls from running two timers.
		removeCallbacks(mAutoFlow);
		postDelayed(mAutoFlow, mTimeSpan);
	}

	/** Shows the page at position, with its neighbours beside it. */
	public void setSelection(int position) {
		mPosition = position;
		removeAllViews();
		scrollTo(0, 0);
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			return;
		}
		mCurrentChild = position > 0 ? 1 : 0;
		// For example, position 0 of 5 adds pages 0 and 1, and position 4 adds pages 3 and 4.
		for (int p = Math.max(0, position - 1); p <= Math.min(count - 1, position + 1); p++) {
			addView(mAdapter.getView(p, null, this));
		}
		updateIndicator();
	}

	private void updateIndicator() {
		if (mIndicator != null) {
			mIndicator.setCurrent(mSideBuffer, mPosition % mSideBuffer);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			int x = (i - mCurrentChild) * w;
			getChildAt(i).layout(x, 0, x + w, bottom - top);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - mDownX);
			// A drag means the finger moved past the touch slop and more sideways than up or down;
			// until then the children get the touches.
			mDragging = dx > mSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			scrollTo((int) -dx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			// A release past a quarter of the width turns the page: at width 400, a drag of -120
			// passes -100 and shows the next page; otherwise the row snaps back.
			if (dx < -getWidth() / 4 && mPosition + 1 < count) {
				setSelection(mPosition + 1);
			} else if (dx > getWidth() / 4 && mPosition > 0) {
				setSelection(mPosition - 1);
			} else {
				scrollTo(0, 0);
			}
			break;
		}
		return true;
	}
}
