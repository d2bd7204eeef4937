/*
 * Lists a market's products with image, name, sales count and price, and lets the user put them in
 * the cart and change their count. The cart is a uuid-keyed productMap that the caller hands in
 * and keeps sharing. getItem prefers the map's product, so counts survive rebinding. Each add or
 * minus click updates the map, shows or collapses the row's count controls, posts the map to a
 * MarketProductsListActivity context's cartHandler, and mirrors the count into the CartDetail
 * table through DBOperate. When a row is inflated for a market that is out of delivery range,
 * stopped or outside its hours, its cart controls are set to GONE.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.ui.MarketProductsListActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ListViewProductAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private List<Product> mData;
	private Map<String, Product> productMap;
	/**
	 * Read for the range and opening check at inflation, and as the shop uuid for new table rows.
	 */
	private Market market;

	/**
	 * productMap is shared with the caller and must be non-null; a MarketProductsListActivity
	 * context also gets the map through its cartHandler.
	 */
	public ListViewProductAdapter(Context context, List<Product> data,
			int resource, Map<String, Product> productMap, Market market) {

		mContext = context;
		itemViewResource = resource;
		listContainer = LayoutInflater.from(context);
		mData = data;
		this.market = market;
		this.productMap = productMap;
	}

	public void setData(List<Product> data) {
		mData = data;
		// The map is kept across the swap, so products already in the cart show their counts in
		// the new list by uuid.
		notifyDataSetInvalidated();
	}

	public void setProductMap(Map<String, Product> productMap) {
		this.productMap = productMap;
	}

	public Map<String, Product> getProductMap() {
		return this.productMap;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		Product product = mData.get(position);
		// The cart's copy carries the current buyNum, so a rebound row shows the count the user
		// chose.
		if (productMap.containsKey(product.getUuid())) {
			product = productMap.get(product.getUuid());
		}
		return product;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = listContainer.inflate(itemViewResource, null);

			holder.productImage = (ImageView) convertView
					.findViewById(R.id.product_image);
			holder.productName = (TextView) convertView
					.findViewById(R.id.product_name);
			holder.productSellNum = (TextView) convertView
					.findViewById(R.id.product_sell_num);
			holder.productPrice = (TextView) convertView
					.findViewById(R.id.product_price);
			holder.btnProductMinus = (ImageButton) convertView
					.findViewById(R.id.btn_product_minus);
			holder.tvBuyNum = (TextView) convertView
					.findViewById(R.id.tv_buy_num);
			holder.btnProductAdd = (ImageButton) convertView
					.findViewById(R.id.btn_product_add);
			// Checked only when a view is inflated. A market whose distance exceeds its express
			// range, whose status is "stop", or that StringUtils reports closed loses the minus,
			// count and add controls.
			if (market.getDistance() > market.getExpressRange()
					|| market.getMarketStatus().equals("stop")
					|| !StringUtils.isMarketOpen(market.getStartTime(),
							market.getEndTime())) {
				holder.btnProductMinus.setVisibility(View.GONE);
				holder.tvBuyNum.setVisibility(View.GONE);
				holder.btnProductAdd.setVisibility(View.GONE);
			}
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String currentUuid = mData.get(position).getUuid();

		final Product product = (Product) getItem(position);

		String bigImageUrl = URLs.URL_WEBSITE + product.getBigImage();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_photo)
				.showImageOnFail(R.drawable.no_photo).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(bigImageUrl, holder.productImage, options);
		holder.productName.setText(product.getTitle());
		String sell_num_str = mContext.getResources().getString(
				R.string.market_product_sellnum);
		// The sales count is read from the list entry, not from the cart's copy.
		holder.productSellNum.setText(String.format(sell_num_str,
				mData.get(position).getSellNum()));
		holder.productPrice.setText("￥" + product.getPrice());

		// Every bind sets the controls for this row's cart state, so a recycled view that showed
		// an in-cart row is reset by hideOperate.
		if (productMap.containsKey(currentUuid)) {
			showOperate(holder);

			holder.tvBuyNum.setText(productMap.get(currentUuid).getBuyNum()
					+ "");
		} else {
			hideOperate(holder);

		}

		final ViewHolder finalHolder = holder;

		holder.btnProductAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The first click on a gray plus turns the row into a counter at 1, and each later
				// click adds 1.
				showOperate(finalHolder);
				// 将购买过的Product存储起来
				if (productMap.containsKey(currentUuid)) {
					product.setBuyNum(product.getBuyNum() + 1);
				} else {
					product.setBuyNum(1);
				}
				productMap.put(currentUuid, product);
				finalHolder.tvBuyNum.setText(String.valueOf(product.getBuyNum()));

				Message msg = new Message();
				msg.obj = productMap;
				// For any other context the post is skipped, but the table is still updated.
				if (mContext instanceof MarketProductsListActivity) {
					((MarketProductsListActivity) mContext).cartHandler
							.sendMessage(msg);
				}
				judgeProductAdd(product);

			}
		});

		holder.btnProductMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// At 1 the entry leaves the map and the row collapses, so judgeProductMinus below
				// deletes the table row.
				if (product.getBuyNum() <= 1) {
					hideOperate(finalHolder);
					productMap.remove(currentUuid);
				} else {
					// For example, a count of 3 becomes 2; the entry stays in the map and the
					// table row is updated.
					product.setBuyNum(product.getBuyNum() - 1);
					productMap.put(currentUuid, product);
					finalHolder.tvBuyNum
							.setText(product.getBuyNum() + "");
				}
				Message msg = new Message();
				msg.obj = productMap;
				if (mContext instanceof MarketProductsListActivity) {
					((MarketProductsListActivity) mContext).cartHandler
							.sendMessage(msg);
				}

				// judgeProductMinus reads the map after the change, so it sees the removal made
				// above.
				judgeProductMinus(product);
			}
		});

		return convertView;
	}

	/**
	 * 添加购物车时 显示添加按钮 加 值 减
	 * 
	 * @param holder
	 */
	private void showOperate(ViewHolder holder) {
		holder.tvBuyNum.setVisibility(View.VISIBLE);
		holder.btnProductMinus.setVisibility(View.VISIBLE);
		holder.btnProductAdd.setBackgroundResource(R.drawable.btn_add);
	}

	/**
	 * 未添加购物车时 灰色加号
	 * 
	 * @param holder
	 */
	private void hideOperate(ViewHolder holder) {
		holder.tvBuyNum.setVisibility(View.INVISIBLE);
		holder.btnProductMinus.setVisibility(View.INVISIBLE);
		holder.btnProductAdd.setBackgroundResource(R.drawable.btn_add_gray);
		// Resets the text so that a recycled view does not show an old count.
		holder.tvBuyNum.setText("0");
	}

	class ViewHolder {
		ImageView productImage;
		TextView productName;
		TextView productSellNum;
		TextView productPrice;
		TextView tvBuyNum;
		ImageButton btnProductMinus;
		ImageButton btnProductAdd;
	}

	/**
	 * 对CartDetail表数据进行更新或者添加操作
	 * 
	 * @param product
	 */
	private void judgeProductAdd(Product product) {
		if (DBOperate.isCartDetailExists(product.getUuid(), mContext)) {
			DBOperate.updateCartDetailNum(mContext, product.getUuid(),
					product.getBuyNum());
		} else {
			// New table rows are filed under this adapter's market uuid.
			DBOperate.addCartItem(market.getUuid(), product, mContext);
		}

	}

	/**
	 * 对CartDetail表数据进行删除或者更新操作
	 * 
	 * @param product
	 */
	private void judgeProductMinus(Product product) {

		if (!productMap.containsKey(product.getUuid())) {
			// 将数据库中该条数据移除
			DBOperate.delCartDetail(mContext, product.getUuid());
		} else {
			DBOperate.updateCartDetailNum(mContext, product.getUuid(),
					product.getBuyNum());
		}
	}

}
