package cn.norlerel.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Binds shops to list rows showing name, rating, sales count, delivery info, distance, a status
 * badge and a remote image. Rows are reused through a ListItemView kept in each row's tag, and
 * every call refills the fields from the market at that position. Texts come from format strings
 * in the app resources, and distances go through StringUtils.friendly_distance. The image is
 * fetched asynchronously through the shared ImageLoader.
 */
public class ListViewMarketAdapter extends BaseAdapter {
	private int defaultImg = R.drawable.shop_no_photo;
	private LayoutInflater listContainer;
	private Context context; // 运行上下文
	private List<Market> listItems; // 数据集合
	private int itemViewResource; // 自定义项视图源

	static class ListItemView {
		private TextView title;
		private TextView totalSell;
		private RatingBar rbScore;
		private TextView exprssprice;
		private ImageView images;
		private TextView distance;
		private TextView tvStatus;
	}

	public ListViewMarketAdapter(Context context, List<Market> data, int resource) {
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
			listItemView.title = (TextView) convertView.findViewById(R.id.iv_info_title);
			listItemView.totalSell = (TextView) convertView.findViewById(R.id.iv_already_sell);
			listItemView.exprssprice = (TextView) convertView.findViewById(R.id.iv_market_sendinfo);
			listItemView.rbScore = (RatingBar) convertView.findViewById(R.id.rb_market_rating);
			listItemView.distance = (TextView) convertView.findViewById(R.id.iv_market_distance);
			listItemView.images = (ImageView) convertView.findViewById(R.id.iv_info_image);
			listItemView.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置数据
		Market market = listItems.get(position);
		String tipsImage = market.getBigImage();
		
		listItemView.title.setText(market.getName());
		listItemView.title.setTag(market);
		// The badge is hidden only when the status equals "open" and isMarketOpen accepts the
		// start and end times. A "stop" status or a false isMarketOpen shows it. Status is
		// compared by calling equals on the returned string, so it must not be null.
		if(market.getMarketStatus().equals("open") && StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())){
			listItemView.tvStatus.setVisibility(View.GONE);
		}else if(market.getMarketStatus().equals("stop") || !StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())){
			listItemView.tvStatus.setVisibility(View.VISIBLE);
		}
		// The score is narrowed to float because RatingBar.setRating takes a float.
		listItemView.rbScore.setRating((float) market.getScore());
		String format = context.getResources().getString(R.string.market_already_sell);
		// The sale-volume resource must hold a placeholder that accepts the value returned by
		// getSaleVolume.
		listItemView.totalSell.setText(String.format(format,market.getSaleVolume()));
		
		format = context.getResources().getString(R.string.market_show_sendinfo);
		// The send-info format receives three values in this order: starting delivery price,
		// delivery price, and the delivery range made readable by friendly_distance.
		listItemView.exprssprice.setText(String.format(format,market.getStartexpressprice(),market.getExpressprice(),StringUtils.friendly_distance(market.getExpressRange())));
		listItemView.distance.setText(StringUtils.friendly_distance(market.getDistance()));
		
		// The raw relative image path is also kept as the image view's tag.
		listItemView.images.setTag(tipsImage);
		// Relative image path appended to the site base URL.
		String imageUrl = URLs.URL_WEBSITE + tipsImage;
		// Same placeholder for loading and failure, memory and disk caching, and RGB_565 decoding
		// at two bytes per pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultImg).showImageOnFail(defaultImg).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imageUrl, listItemView.images, options);
		return convertView;
	}
}
