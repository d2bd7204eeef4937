/*
 * Tests two touch-driven widgets, a list whose rows swipe open a menu and the ViewFlow pager,
 * using TestSupport.touch. touch presses at a given y and moves through the given x positions.
 * Each widget is hosted in one activity built per test instance and laid out by idling the main
 * looper before any touch.
 */
package cn.norlerel.app.widget;

import static cn.norlerel.app.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.norlerel.app.widget.swipmenulistview.SwipeMenu;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuCreator;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuItem;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuListView;

@RunWith(RobolectricTestRunner.class)
public class SwipeAndFlowTest {

	final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
	final String[] rows = { "r0", "r1", "r2", "r3", "r4" };

	@Test
	public void swipeLeftThenTapMenuItem() {
		// -1 marks a listener that was never called.
		final int[] got = { -1, -1 };
		SwipeMenuListView list = new SwipeMenuListView(a, null);
		list.setMenuCreator(new SwipeMenuCreator() {
			public void create(SwipeMenu menu) {
				SwipeMenuItem item = new SwipeMenuItem(a);
				item.setBackground(new ColorDrawable(0xFFF93F25));
				// The menu is 150 px wide, which is why an opened row scrolls by exactly 150.
				item.setWidth(150);
				menu.addMenuItem(item);
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				got[0] = position;
				got[1] = index;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, rows));
		a.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(2);
		// Touches at the vertical middle of the third row.
		int y = (row.getTop() + row.getBottom()) / 2;
		int w = list.getWidth();
		// Drags left 190 px from near the right edge, past the 150 px menu width, so the menu
		// opens fully.
		touch(list, y, w - 10, w - 60, w - 200);
		assertEquals(150, row.getScrollX());
		// A tap 50 px from the right edge falls inside the open menu. Its first item is index 0 of
		// row 2.
		touch(list, y, w - 50);
		assertEquals(2, got[0]);
		assertEquals(0, got[1]);
	}

	@Test
	public void swipeMovesPage() {
		ViewFlow flow = new ViewFlow(a, null);
		flow.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, rows));
		flow.setmSideBuffer(rows.length);
		// Starts on page r2.
		flow.setSelection(2);
		a.setContentView(flow);
		shadowOf(Looper.getMainLooper()).idle();
		int w = flow.getWidth();
		// A swipe leftwards across the width moves on one page, to r3.
		touch(flow, 20, w - 10, w - 60, 10);
		assertEquals("r3", current(flow));
		// Two swipes rightwards move back two pages, to r1.
		touch(flow, 20, 10, 60, w - 10);
		touch(flow, 20, 10, 60, w - 10);
		assertEquals("r1", current(flow));
	}

	static String current(ViewFlow flow) {
		for (int i = 0; i < flow.getChildCount(); i++) {
			// The page whose left edge is at 0 is the one on screen. With none there, the method
			// returns null.
			if (flow.getChildAt(i).getLeft() == 0) {
				return ((TextView) flow.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}
}
