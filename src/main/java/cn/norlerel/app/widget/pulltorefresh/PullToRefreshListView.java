/*
 * Puts a ListView under the pull header. Its own scroll listener loads more when the list stops
 * scrolling at its last item or scrolls down to its last row, then passes every call on to the
 * app's listener. startLoading's guards make sure the repeated onScroll calls start at most one
 * load until it completes.
 */
package cn.norlerel.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private AbsListView.OnScrollListener mScrollListener;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener is set here because the ListView exists only after the base constructor has
		// created it.
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
					startLoading(true);
				}
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// scrolled down to the last row
				if (first > 0 && first + visible >= total) {
					// first > 0 skips a list shown from its first row; e.g. first 5, visible 6,
					// total 11 gives 11 >= 11 and loads.
					startLoading(true);
				}
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, first, visible, total);
				}
			}
		});
	}

	/** The app's own listener; it still gets every call. */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// Stored rather than set on the ListView, whose listener slot the wrapper above keeps.
		mScrollListener = listener;
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		// An empty list counts as at the top. Otherwise the first row must be showing, with its
		// top no higher than the list's top padding.
		return lv.getChildCount() == 0
				|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListAdapter adapter = getRefreshableView().getAdapter();
		// For example, 20 items with last visible position 19 is ready; an empty or missing
		// adapter never is.
		return adapter != null && adapter.getCount() > 0
				&& getRefreshableView().getLastVisiblePosition() >= adapter.getCount() - 1;
	}
}
