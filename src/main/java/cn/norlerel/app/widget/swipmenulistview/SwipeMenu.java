package cn.norlerel.app.widget.swipmenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items shown beside one row of a SwipeMenuListView. */
public class SwipeMenu {

	/**
	 * MenuRow lays items out in this order, and an item's index here is the index passed to
	 * onMenuItemClick.
	 */
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
