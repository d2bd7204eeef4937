/*
 * Feeds a city picker list whose first row is the current located city and whose other rows are
 * the given cities in their given order, grouped under letter headers. initCityList builds the
 * backing list by putting a City made from the app's stored location properties in front, both in
 * the constructor and in updateListView. Row 0 uses a location layout and every other row a city
 * layout. A city row shows its letter header only when it is the first row from index 1 whose
 * pinyin starts with that letter, and sections are identified by the character code of the
 * uppercased first pinyin letter.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.bean.City;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<City> list = null;
	private Context mContext;
	private AppContext appContext;

	// 两个布局类型
	final int VIEW_TYPE = 2;

	public SortAdapter(Context mContext, List<City> list) {
		appContext = (AppContext) mContext.getApplicationContext();
		this.mContext = mContext;
		this.list = initCityList(list);
	}

	/**
	 * 更新城市列表，加入当前定位城市
	 * 
	 * @param list
	 */
	public void updateListView(List<City> list) {
		this.list = initCityList(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	@Override
	public int getSectionForPosition(int position) {
		// getView calls this only for positions from 1. For example, pinyin "beijing" gives 'B',
		// code 66.
		return list.get(position).getPinyi().toUpperCase().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// Starts at 1 to skip the location row and returns -1 when no city starts with that
		// letter. For rows [location, beijing, baoding, changsha], section 66 gives 1.
		for (int i = 1; i < getCount(); i++) {
			String sortStr = list.get(i).getPinyi();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 提取英文的首字母，非英文字母用#代替。
	 * 
	 * @param str
	 * @return
	 */
	private String getAlpha(String str) {
		// The string needs a non-space character. For example, " xian" gives "X", and a string
		// starting with a digit gives "#".
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	/**
	 * 第一项为定位城市布局返回1，其余城市项返回0
	 */
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 1 : 0;
	}

	/**
	 * 表示Adapter显示的总布局数目 我们现在是两个
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		View mView = view;
		int type = getItemViewType(position);
		// 当前布局为顶部当前地理位置布局
		if (type == 1) {
			LocationViewHolder topViewHolder;
			if (mView == null) {
				topViewHolder = new LocationViewHolder();
				mView = LayoutInflater.from(mContext).inflate(
						R.layout.cityselect_frist_item, null);
				topViewHolder.tvAlpha = (TextView) mView
						.findViewById(R.id.alpha);
				topViewHolder.tvLoationTitle = (TextView) mView
						.findViewById(R.id.lng_city);

				mView.setTag(topViewHolder);
			} else {
				topViewHolder = (LocationViewHolder) mView.getTag();
			}

			// The stored city is read again on every bind. When it is present it also renames the
			// list's first City; when it is absent a failure text is shown.
			String cityName = appContext.getProperty("local_city");
			if (cityName == null) {
				cityName = "定位失败";
			} else {
				City city = list.get(position);
				city.setName(cityName);
			}
			topViewHolder.tvLoationTitle.setText(cityName);
			topViewHolder.tvAlpha.setVisibility(View.VISIBLE);
			topViewHolder.tvAlpha.setText("定位城市");
		}
		// 当前布局为子Item布局
		else {
			final City mContent = list.get(position);
			ViewHolder viewHolder = null;
			if (mView == null) {
				viewHolder = new ViewHolder();
				mView = LayoutInflater.from(mContext).inflate(
						R.layout.cityselect_item, null);
				viewHolder.tvTitle = (TextView) mView.findViewById(R.id.title);
				viewHolder.tvLetter = (TextView) mView
						.findViewById(R.id.catalog);

				mView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) mView.getTag();
			}
			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(mContent.getPinyi().toUpperCase()
						.substring(0, 1));
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}

			viewHolder.tvTitle.setText(this.list.get(position).getName());
		}
		return mView;
	}

	static final class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	static final class LocationViewHolder {
		TextView tvAlpha;
		TextView tvLoationTitle;
	}

	private List<City> initCityList(List<City> list) {
		List<City> addList = new ArrayList<City>();

		// Both coordinate properties must hold parseable numbers, or parseDouble throws.
		double currentLatitude = Double.parseDouble(appContext
				.getProperty("current_latitude"));
		double currentLongitude = Double.parseDouble(appContext
				.getProperty("current_longitude"));
		String cityName = appContext.getProperty("local_city");

		// A fresh location entry is built on each call, and the caller's cities are copied after
		// it into a new list rather than modified.
		City c = new City(cityName, "", currentLatitude, currentLongitude);
		addList.add(c);
		addList.addAll(list);

		return addList;
	}
}
