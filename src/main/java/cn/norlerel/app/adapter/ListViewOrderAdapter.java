package cn.norlerel.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Binds orders to list rows showing shop name, total, creation time, status text from
 * StringUtils.show_orderType and the shop image. Each row also has two action buttons whose
 * visibility depends on the numeric order status. Rows are reused through a ListItemView in each
 * row's tag, and every bind refills all fields and replaces all three click listeners, each
 * capturing the current order. The shop area opens the shop detail, the confirm button opens the
 * order detail by uuid, and the evaluate button hands the whole order to the evaluation screen.
 */
public class ListViewOrderAdapter extends BaseAdapter {
	private int defaultImg = R.drawable.no_photo_640_480;
	private LayoutInflater listContainer;
	private Context context; // 运行上下文
	private List<Order> listItems; // 数据集合
	private int itemViewResource; // 自定义项视图源

	static class ListItemView {
		private Button btnConfirmGoods;
		private Button btnEvaluate;
		private TextView name;
		private TextView status;
		private TextView time;
		private TextView price;
		private LinearLayout llOrderMarket;
		private ImageView images;
	}

	public ListViewOrderAdapter(Context context, List<Order> data, int resource) {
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
			listItemView.status = (TextView) convertView.findViewById(R.id.order_status);
			listItemView.price = (TextView) convertView.findViewById(R.id.order_price);
			listItemView.time = (TextView) convertView.findViewById(R.id.order_time);
			listItemView.images = (ImageView) convertView.findViewById(R.id.iv_market_image);
			listItemView.llOrderMarket = (LinearLayout) convertView.findViewById(R.id.ll_order_market);
			listItemView.btnEvaluate = (Button) convertView.findViewById(R.id.btn_evaluate);
			listItemView.btnConfirmGoods = (Button) convertView.findViewById(R.id.btn_confirm);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置数据
		final Order order = listItems.get(position);
		int orderStatus = order.getOrderStatus();
		String tipsImage = order.getMarketImage();
		listItemView.name.setText(order.getMarketName());
		listItemView.name.setTag(order);
		listItemView.price.setText("￥"+order.getTotalMoney());
		// Only the first 19 characters of the creation time are shown, so the string must be at
		// least 19 long or substring throws.
		listItemView.time.setText(order.getCreateTime().substring(0, 19));
		// The numeric status is turned into display text by show_orderType.
		listItemView.status.setText(StringUtils.show_orderType(orderStatus));
		// The relative image path is appended to the site base URL.
		String imageUrl = URLs.URL_WEBSITE + tipsImage;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultImg).showImageOnFail(defaultImg).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imageUrl, listItemView.images, options);
		listItemView.llOrderMarket.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				UIHelper.showMarketDetail(context, null, order.getMarketUuid());
			}
		});

		// Status 2 shows the confirm button and status 3 the evaluate button, so at most one shows
		// and any other status hides both. Both states are set because a recycled row may still
		// show a button from its earlier order.
		listItemView.btnConfirmGoods.setVisibility(orderStatus==2?View.VISIBLE:View.GONE);
		// Reset on every bind so the button acts on the order this row now shows.
		listItemView.btnConfirmGoods.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showOrderDetail(context, order.getUuid());
			}

		});
		
		listItemView.btnEvaluate.setVisibility(orderStatus==3?View.VISIBLE:View.GONE);
		listItemView.btnEvaluate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the order object itself, not just its uuid as the confirm button does.
				UIHelper.showOrderEvaluate(context, order);
			}
			

		});
		return convertView;
	}
}
