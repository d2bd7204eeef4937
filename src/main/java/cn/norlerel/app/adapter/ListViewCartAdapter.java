/*
 * Binds cart entries to list rows showing shop name, total price, creation time and a remote shop
 * image. Rows are reused through a ListItemView kept in each row's tag, and every call refills all
 * widgets for the cart at that position. The image is loaded asynchronously through the shared
 * ImageLoader instance. Tapping a row's shop area opens that cart's shop detail through UIHelper
 * with this adapter's context.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Cart;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.UIHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ListViewCartAdapter extends BaseAdapter {
	/**
	 * Placeholder drawable shown while an image loads and again if loading fails.
	 */
	private int defaultImg = R.drawable.no_photo_640_480;
	private LayoutInflater listContainer;
	private Context context; // 运行上下文
	private List<Cart> listItems; // 数据集合
	private int itemViewResource; // 自定义项视图源

	static class ListItemView {
		private TextView name;
		private TextView time;
		private TextView price;
		private LinearLayout llOrderMarket;
		private ImageView images;
	}

	public ListViewCartAdapter(Context context, List<Cart> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	public int getCount() {
		return listItems != null ? listItems.size() : 0;
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.name = (TextView) convertView.findViewById(R.id.tv_market_title);
			listItemView.price = (TextView) convertView.findViewById(R.id.order_price);
			listItemView.time = (TextView) convertView.findViewById(R.id.order_time);
			listItemView.images = (ImageView) convertView.findViewById(R.id.iv_market_image);
			listItemView.llOrderMarket = (LinearLayout) convertView.findViewById(R.id.ll_order_market);
			// Storing the holder as the tag lets later calls with this row skip the findViewById
			// lookups.
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置数据
		final Cart cart = listItems.get(position);
		String tipsImage =  cart.getImagePath();
		listItemView.name.setText(cart.getShopName());
		listItemView.name.setTag(cart);
		listItemView.price.setText("￥"+cart.getTotalPrice());
		// Only the first 19 characters of the creation time are shown, so the string must be at
		// least 19 long or substring throws.
		listItemView.time.setText(cart.getCreateTime().substring(0, 19));
		// The image path is treated as relative and appended to the site base URL.
		String imageUrl = URLs.URL_WEBSITE + tipsImage;
		// Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
		// per pixel instead of the four of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultImg).showImageOnFail(defaultImg).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imageUrl, listItemView.images, options);
		// The listener is replaced on every bind so that a recycled row opens the shop of the cart
		// it now shows, captured through the final local, and not an earlier one.
		listItemView.llOrderMarket.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				UIHelper.showMarketDetail(context, null, cart.getShopuuid());
			}
		});
		return convertView;
	}
}
