/*
 * Wraps a subclass-made view under a hidden header in a vertical layout and turns vertical drags
 * into refresh or load-more callbacks. Touch events reach handlePull from both the intercept and
 * the touch handler. handlePull records the down point and picks a direction once the move passes
 * the touch slop and the subclass says its view is at the top, or at the end with pull loading on.
 * A release past the threshold then calls startRefreshing or startLoading. mRefreshing gates both
 * paths: it is set when a callback fires and cleared only by the matching complete method, which
 * the app must call.
 */
package cn.norlerel.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header (state text and last-updated label) above a refreshable view. A pull down while the
 * view is at its top starts a refresh; a pull up at its end (when pull loading is on) or
 * reaching its end (when scroll loading is on) loads more while there is more data.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final LinearLayout mHeader;
	private final TextView mStateText;
	private final TextView mTimeText;
	/**
	 * A move must exceed this many pixels before handlePull picks a direction.
	 */
	private final int mSlop;
	/**
	 * The release distance in pixels, also used for the header padding.
	 */
	private final int mThreshold;
	private OnRefreshListener<T> mListener;
	private boolean mPullLoadEnabled;
	private boolean mScrollLoadEnabled;
	private boolean mHasMoreData = true;
	private boolean mRefreshing;
	private float mDownY;
	/**
	 * Reset to 0 on every down and after every up or cancel; while it is non-zero, intercepting
	 * takes the gesture from the child view.
	 */
	private int mPulling; // 1 down, -1 up, 0 none

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels; at density 2.0 this is 120 px, so the header gets 20 px of top and
		// bottom padding.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(VERTICAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, mThreshold / 6, 0, mThreshold / 6);
		mStateText = new TextView(context);
		mTimeText = new TextView(context);
		mTimeText.setTextSize(12);
		mHeader.addView(mStateText);
		mHeader.addView(mTimeText);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// This runs inside the base constructor, so a subclass override must not rely on its own
		// fields, which are not yet assigned.
		mRefreshableView = createRefreshableView(context);
		// A height of 0 with weight 1 lets the view fill the height left below the header.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	/**
	 * Pull-up never starts unless a subclass overrides this.
	 */
	protected boolean isReadyForPullUp() {
		return false;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		mScrollLoadEnabled = enabled;
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mTimeText.setText("最后更新：" + label);
	}

	/** Starts a pull-down refresh after the delay, as if the user had pulled. */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		// The runnable runs on the UI thread through the view's handler, so the callback fires
		// there after the delay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing();
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	/**
	 * Only the flag is cleared, since a pull up never shows the header.
	 */
	public void onPullUpRefreshComplete() {
		mRefreshing = false;
	}

	private void startRefreshing() {
		// The flag is set before the callback so that a pull made during it is refused. It stays
		// set until onPullDownRefreshComplete.
		mRefreshing = true;
		showHeader("正在刷新...");
		if (mListener != null) {
			mListener.onPullDownToRefresh(this);
		}
	}

	/** Loads more; called by a pull up, or by the list reaching its end with scroll loading. */
	void startLoading(boolean byScroll) {
		// A pull-up call passes byScroll false, so it skips the scroll-loading check. A call from
		// the list's end with scroll loading off returns early.
		if (mRefreshing || !mHasMoreData || mListener == null || (byScroll && !mScrollLoadEnabled)) {
			return;
		}
		mRefreshing = true;
		mListener.onPullUpToRefresh(this);
	}

	private void showHeader(String state) {
		mStateText.setText(state);
		mHeader.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true once a direction is chosen, so the rest of the gesture comes to
		// onTouchEvent instead of the child.
		return handlePull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handlePull(ev);
		return true;
	}

	private boolean handlePull(MotionEvent ev) {
		// Positive when the finger has moved down. On a down event this uses the previous
		// gesture's start and is ignored.
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The direction is chosen only once per gesture and never while refreshing; with a
			// slop of 16, a dy of 20 at the top picks 1.
			if (mPulling == 0 && !mRefreshing) {
				if (dy > mSlop && isReadyForPullDown()) {
					mPulling = 1;
				} else if (dy < -mSlop && mPullLoadEnabled && isReadyForPullUp()) {
					mPulling = -1;
				}
			}
			if (mPulling == 1) {
				// The label switches at the threshold; with a threshold of 120, a dy of 100 shows
				// the first text and 130 the second.
				showHeader(dy >= mThreshold ? "松开后刷新" : "下拉可以刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never refreshes or loads; it only hides a shown header.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (mPulling == 1 && up && dy >= mThreshold) {
				startRefreshing();
			} else if (mPulling == 1) {
				mHeader.setVisibility(GONE);
			} else if (mPulling == -1 && up && dy <= -mThreshold) {
				startLoading(false);
			}
			mPulling = 0;
			break;
		}
		return mPulling != 0;
	}
}
