/*
 * Tests the pull-to-refresh widgets by sending synthetic touch drags to real widget instances
 * hosted in a fresh activity. A listener counts pull-down and pull-up calls in a shared array.
 * JUnit builds a new test instance per test, so the counts start at zero in each test.
 */
package cn.norlerel.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshScrollView;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	/**
	 * Index 0 counts pull-down refreshes, index 1 counts pull-up loads.
	 */
	final int[] calls = new int[2]; // down, up

	<V extends View> PullToRefreshBase.OnRefreshListener<V> counter() {
		return new PullToRefreshBase.OnRefreshListener<V>() {
			public void onPullDownToRefresh(PullToRefreshBase<V> v) {
				calls[0]++;
			}

			public void onPullUpToRefresh(PullToRefreshBase<V> v) {
				calls[1]++;
			}
		};
	}

	static void show(View v) {
		// Hosts the view in a new activity and idles so it is measured and laid out before any
		// touch.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(v);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch drag from y0 to y1 in steps of 50 px, then idle. */
	static void drag(View v, int y0, int y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		int y = y0;
		// y moves 50 px per step and must hit y1 exactly, so y1 - y0 must be a multiple of 50 or
		// the loop never ends. Example: 100 to 400 gives six moves.
		while (y != y1) {
			y += y1 > y0 ? 50 : -50;
			t += 100;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		// The up event comes 500 ms after the last move.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullDownRefreshes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshScrollView pull = new PullToRefreshScrollView(a, null);
		pull.setOnRefreshListener(this.<ScrollView>counter());
		View content = new View(a);
		// The content is taller than the screen, so the view is scrollable while the pull starts
		// at the top.
		content.setMinimumHeight(3000);
		pull.getRefreshableView().addView(content);
		show(pull);
		drag(pull, 100, 400);
		assertEquals(1, calls[0]);
	}

	@Test
	public void scrollToEndLoadsMoreOnlyWithMoreData() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] rows = new String[40];
		java.util.Arrays.fill(rows, "row");
		PullToRefreshListView pull = new PullToRefreshListView(a);
		pull.setScrollLoadEnabled(true);
		pull.setOnRefreshListener(this.<ListView>counter());
		pull.getRefreshableView().setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, rows));
		show(pull);
		// With no more data, scrolling to the end must not ask for more.
		pull.setHasMoreData(false);
		drag(pull, 400, -4000);
		assertEquals(0, calls[1]);
		// Drags back up to the top before more data is allowed, so the next drag scrolls to the
		// end again.
		drag(pull, 0, 4000);
		pull.setHasMoreData(true);
		drag(pull, 400, -4000);
		assertEquals(1, calls[1]);
		// None of the drags, including the one back to the top, counted as a pull-down.
		assertEquals(0, calls[0]);
	}
}
