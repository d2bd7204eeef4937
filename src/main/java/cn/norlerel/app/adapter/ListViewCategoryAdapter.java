/*
 * Lists a market's product categories and marks one of them as chosen. checkedPosition decides
 * which row is painted white on each getView, and setCheckedPosition moves that mark and redraws
 * the list. Rows whose category has no uuid hide the product count.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.ProductCategory;

import java.util.List;

/**
 * A market's categories (全部 first, checked at the start): name and product count; the chosen
 * row is white, the others grey.
 */
public class ListViewCategoryAdapter extends BaseAdapter {
	private static final int CHECKED_COLOR = 0xFFFFFFFF;
	private static final int NORMAL_COLOR = 0xFFEEEEEE;
	private LayoutInflater listContainer;
	private List<ProductCategory> listItems;
	private int itemViewResource;
	/**
	 * Starts at 0, so the first row shows as chosen before any tap.
	 */
	private int checkedPosition = 0;

	public ListViewCategoryAdapter(Context context, List<ProductCategory> data, int resource) {
		this.listContainer = LayoutInflater.from(context);
		this.listItems = data;
		this.itemViewResource = resource;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent view, so the row's root layout params are not applied.
			convertView = listContainer.inflate(itemViewResource, null);
		}
		ProductCategory category = listItems.get(position);
		((TextView) convertView.findViewById(R.id.tv_category_name)).setText(category.getName());
		TextView count = (TextView) convertView.findViewById(R.id.tv_category_count);
		// 全部 has no uuid and no count of its own.
		count.setVisibility(category.getUuid() == null ? View.GONE : View.VISIBLE);
		// The text is set even when the count is hidden, so a recycled row that is shown again
		// never keeps a stale count.
		count.setText(String.valueOf(category.getProductNumber()));
		convertView.setBackgroundColor(position == checkedPosition ? CHECKED_COLOR : NORMAL_COLOR);
		return convertView;
	}

	/**
	 * Paints one view white at once without changing checkedPosition, so the next redraw still
	 * follows the stored position.
	 */
	public void setCheckedView(View view) {
		view.setBackgroundColor(CHECKED_COLOR);
	}

	public void setCheckedPosition(int position) {
		checkedPosition = position;
		notifyDataSetChanged();
	}
}
