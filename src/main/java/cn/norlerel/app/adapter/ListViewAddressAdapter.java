/*
 * Binds a list of user addresses to rows built from a caller-supplied layout, one row per entry.
 * getView inflates that layout only when the list offers no recycled row. It keeps the two
 * looked-up text views in a ListItemView stored as the row's tag, and on every call refills them
 * from the address at that position.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.UserAddress;

import java.util.List;

public class ListViewAddressAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private Context context; // 运行上下文
	private List<UserAddress> listItems; // 数据集合
	private int itemViewResource; // 自定义项视图源
	
	static class ListItemView {
		private TextView tvAddress;
		private TextView tvDefault;
	}

	public ListViewAddressAdapter(Context context, List<UserAddress> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return listItems != null ? listItems.size() : 0;
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int arg0) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.tvAddress = (TextView) convertView.findViewById(R.id.address_name);// 地址
			listItemView.tvDefault = (TextView) convertView.findViewById(R.id.address_defalut);// 默认
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		UserAddress userAddress = listItems.get(position);
		// The marker is set in both branches because a recycled row may still show the marker from
		// the address it held before.
		boolean isDefault = userAddress.isDefault();
		if (isDefault) {
			listItemView.tvDefault.setVisibility(View.VISIBLE);
		} else {
			listItemView.tvDefault.setVisibility(View.GONE);
		}
		listItemView.tvAddress.setText(userAddress.getAddress());

		return convertView;
	}
}
