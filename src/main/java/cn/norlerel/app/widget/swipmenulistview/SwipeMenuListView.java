/*
 * Wraps the app's adapter so that each row is a MenuRow: the app's view at full width, followed by
 * a menu bar past the right edge. A swipe scrolls the row horizontally to show the bar. On a down,
 * onInterceptTouchEvent records the touched row and closes any other open row. isSwipe then
 * decides the direction once, and onTouchEvent cancels the list's own handling and scrolls the
 * row, clamped to the menu width. On release the row snaps open or shut. mOpen tracks the one open
 * row, and a menu tap closes it and reports the row position and item index.
 */
package cn.norlerel.app.widget.swipmenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows, swiped left, show the menu made by the SwipeMenuCreator beside them;
 * a tap on a menu item calls the OnMenuItemClickListener.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private final int mSlop;
	private SwipeMenuCreator mCreator;
	private OnMenuItemClickListener mListener;
	/**
	 * Null when the down point is not on a MenuRow, such as empty space below the rows.
	 */
	private MenuRow mTouched;
	private MenuRow mOpen;
	private float mDownX;
	private float mDownY;
	/**
	 * The touched row's offset at the down, so a swipe on an open row continues from its open
	 * position.
	 */
	private int mStartScroll;
	private int mDir; // 1 horizontal, -1 vertical, 0 not yet known
	/**
	 * Set once the list's own handling has been cancelled for this gesture.
	 */
	private boolean mSwiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	/** Wraps each row of the adapter in a row holding the content and its menu. */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Observers are registered on the app's adapter, so its change notifications refresh this
		// list.
		super.setAdapter(new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// This adapter returns only MenuRows, so a recycled view can always be cast.
				MenuRow row = (MenuRow) convertView;
				// The row's old content goes to the app's adapter as its convertView, so it can
				// reuse it.
				View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
				if (row == null) {
					row = new MenuRow(getContext());
				} else if (row.getChildAt(0) != content) {
					row.removeViewAt(0);
				}
				// Reused content still has the row as its parent and is left in place. A new view
				// is added with its own height, or with wrap content when it has no layout params.
				if (content.getParent() == null) {
					ViewGroup.LayoutParams lp = content.getLayoutParams();
					row.addView(content, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height));
				}
				// Updated on every bind, so a menu tap reports the row's current position.
				row.position = position;
				row.scrollTo(0, 0);
				return row;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDir = 0;
			mSwiping = false;
			// pointToPosition gives an adapter position or -1. Subtracting the first visible
			// position gives a child index, e.g. position 12 with first 10 is child 2. An
			// out-of-range index yields null.
			View v = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
			mTouched = v instanceof MenuRow ? (MenuRow) v : null;
			mStartScroll = mTouched == null ? 0 : mTouched.getScrollX();
			// A down on any other place closes the open row. A down on the open row keeps it, so a
			// swipe can close it.
			if (mOpen != null && mOpen != mTouched) {
				mOpen.scrollTo(0, 0);
				mOpen = null;
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// On the first swipe move, the list is sent a cancel copy so it drops its pressed state
		// and scrolling.
		if (action == MotionEvent.ACTION_MOVE && !mSwiping && isSwipe(ev)) {
			mSwiping = true;
			// the list stops its own tap / scroll handling
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!mSwiping) {
			return super.onTouchEvent(ev);
		}
		// Example: menuWidth 200, start 0, finger moved 120 left gives x 120. From open at 200, a
		// 50 move right gives 150.
		int x = Math.max(0, Math.min(mTouched.menuWidth, mStartScroll - (int) (ev.getX() - mDownX)));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			// Snaps at half the menu width: 120 of 200 opens fully to 200, and 80 closes to 0.
			x = x > mTouched.menuWidth / 2 ? mTouched.menuWidth : 0;
			mOpen = x > 0 ? mTouched : null;
		}
		mTouched.scrollTo(x, 0);
		return true;
	}

	/** The first move past the slop decides: horizontal on a row with a menu is a swipe. */
	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (mDir == 0 && (dx > mSlop || dy > mSlop)) {
			// Decided once per gesture: with a slop of 16, a dx of 20 and dy of 5 on a row with a
			// menu gives 1. Vertical moves, or rows without a menu, give -1, and the list scrolls
			// normally.
			mDir = dx > dy && mTouched != null && mTouched.menuWidth > 0 ? 1 : -1;
		}
		return mDir == 1;
	}

	/** A row: the adapter's view, then the menu items just past the right edge. */
	private class MenuRow extends LinearLayout implements View.OnClickListener {
		final SwipeMenu menu = new SwipeMenu();
		final int menuWidth;
		int position;

		MenuRow(Context context) {
			super(context);
			if (mCreator != null) {
				// With no creator the menu is empty, menuWidth is 0 and no swipe is recognised.
				mCreator.create(menu);
			}
			LinearLayout bar = new LinearLayout(context);
			int width = 0;
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView view = new ImageView(context);
				view.setImageResource(item.icon);
				view.setScaleType(ImageView.ScaleType.CENTER);
				view.setBackground(item.background);
				// The item index, read back in onClick.
				view.setTag(i);
				view.setOnClickListener(this);
				bar.addView(view, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
				width += item.width;
			}
			// The sum of the item widths, e.g. two 180 px items give 360.
			menuWidth = width;
			addView(bar, new LayoutParams(width, LayoutParams.MATCH_PARENT));
		}

		@Override
		public void onClick(View v) {
			// The row closes before the listener hears of the tap.
			scrollTo(0, 0);
			mOpen = null;
			if (mListener != null) {
				mListener.onMenuItemClick(position, menu, (Integer) v.getTag());
			}
		}
	}
}
