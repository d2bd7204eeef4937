/*
 * Fills a new row's SwipeMenu with items; SwipeMenuListView calls it once per created row.
 */
package cn.norlerel.app.widget.swipmenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
