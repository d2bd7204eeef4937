/*
 * Shows the cart of one market as a list, lets the user change quantities through a product
 * dialog, and keeps the footer totals, the submit button and the stored cart in step. The product
 * list and the market arrive as intent extras. When the screen was not opened from the market
 * cart, the market is fetched again on a background thread, and handler rebuilds the list through
 * initData on success. Quantity changes go through operateAdd and operateMinus, which edit
 * productMap, recompute totals in updateBottomPrice and, outside the market-cart case, copy the
 * change into the database. Leaving returns the current product list as the result.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewProduct2Adapter;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MarketCartListActivity extends BaseActivity {

	/**
	 * Message codes that detailRunnable sends to handler.
	 */
	private final static int LOAD_FAIL=0x0000;
	private final static int LOAD_SUCCESS=0x0001;
	/**
	 * Used as the result code, not a request code, in back2Activity.
	 */
	private static final int PRODUCT_LIST_CODE = 1;
	private TextView activityName;

	private TextView tvCount;// 购物车内总量
	private TextView tvTotalPrice;// 总金额
	private Button btnSubmit;// 下单
	private LinearLayout llCart;//底部布局

	private AppContext appContext;
	private ListView mListView;
	private PullToRefreshListView productList;// 产品列表
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private boolean mIsStart = true;
	/**
	 * Backing list of the adapter; it is replaced by the intent's "productList" extra in onCreate,
	 * rebuilt from productMap by cartHandler, and handed to the caller or the order screen as an
	 * ArrayList.
	 */
	private List<Product> productListAll = new ArrayList<Product>();
	private ListViewProduct2Adapter productAdapter;
	private int lvProductSumData;// 后面数据之和
	private Market market;
	private int defaultImg = R.drawable.no_photo;
	/**
	 * Read from the "isFromMarket" extra; when false, the market is fetched again and every
	 * quantity change is also written to the database.
	 */
	private boolean isFromMarket = false;// 用于判断是否从超级市场购物车跳转过来
	/**
	 * Cart keyed by product uuid; it is assigned only in cartHandler from the message object, and
	 * the dialog and quantity methods read and edit it.
	 */
	private Map<String, Product> productMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_productlist2);
		// getExtras() is used without a null check, so the launching intent must carry the extras
		// "market", "isFromMarket" and "productList".
		market = (Market) getIntent().getSerializableExtra("market");
		appContext = (AppContext) getApplication();
		isFromMarket = getIntent().getExtras().getBoolean("isFromMarket");
		productListAll = getIntent().getExtras().getParcelableArrayList(
				"productList");
		if (!isFromMarket) {// 如果不是从超级市场购物车跳转过来，则再加载一次商户详细信息
			// The fetch runs off the UI thread, and its outcome comes back through handler, which
			// calls initData a second time on success.
			new Thread(detailRunnable).start();
		}
		initView();
		initData();
	}

	/**
	 * 初始化视图控件
	 */
	private void initView() {
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		activityName = (TextView) findViewById(R.id.acitivity_name);
		llCart=(LinearLayout) findViewById(R.id.ll_cart);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_money);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(clickListener);
		productList = (PullToRefreshListView) findViewById(R.id.lv_product);
		activityName.setText(R.string.market_cart);
		productList.setPullLoadEnabled(false);
		productList.setScrollLoadEnabled(true);
	}

	/**
	 * 初始化数据控件
	 */
	private void initData() {
		// 产品列表
		productAdapter = new ListViewProduct2Adapter(this, productListAll,
				R.layout.product2_list_item);
		mListView = productList.getRefreshableView();
		mListView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.lightgray)));
		mListView.setDividerHeight(1);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setFooterDividersEnabled(false);
		mListView.setAdapter(productAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Product product = (Product) parent.getAdapter().getItem(
						position);
				loadProductDetailDialog(product);
			}
		});
		// 设置滑动监听
		productList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = true;
						new getDataTask().execute();
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = false;
						new getDataTask().execute();
					}
				});

		setLastUpdateTime();

		// An empty incoming list starts a pull-down refresh at once, which runs getDataTask.
		if (productListAll.size() <= 0)
			productList.doPullRefreshing(true, 500);
	}
	
	/**
	 * 更新购物车底部数据
	 * 
	 * @param pMap
	 */
	private void updateBottomPrice(Map<String, Product> pMap) {
		// Sums quantity and quantity times price over every cart entry; for example, two items at
		// 3.5 and one at 8 give a count of 3 and a price of 15.0.
		int total_count = 0;
		double total_price = 0;
		for (Map.Entry<String, Product> p : pMap.entrySet()) {
			total_count += p.getValue().getBuyNum();
			total_price += p.getValue().getBuyNum()
					* p.getValue().getPrice();
		}
		// The cart footer is hidden whenever the summed quantity is zero.
		if (total_count <= 0)
			llCart.setVisibility(View.GONE);
		else
			llCart.setVisibility(View.VISIBLE);
		
		// Example: a start-delivery price of 20 with a total of 15 disables submit and formats the
		// missing 5.0 into cart_need2send.
		if (total_price >= market.getStartexpressprice()) {// 金额大于起送价，可以下单
			btnSubmit.setText(R.string.order_settle_account);
			btnSubmit.setClickable(true);
			btnSubmit.setBackgroundResource(R.drawable.btn_cart_submit);
		} else {
			String format = getResources().getString(
					R.string.cart_need2send);
			btnSubmit.setClickable(false);
			btnSubmit.setText(String.format(format,
					market.getStartexpressprice() - total_price));
			btnSubmit.setBackgroundResource(R.drawable.button_cart_disabled);
		}
		tvCount.setText(String.valueOf(total_count));
		tvTotalPrice.setText("￥" + total_price);
		
		// The computed total is stored under this market's uuid on every call, in both entry
		// modes.
		DBOperate.updateCartTotalPrice(this, market.getUuid(), total_price);
	}


	/**
	 * 点击商品弹出框
	 * 
	 * @param product
	 */
	private void loadProductDetailDialog(Product product) {
		// The dialog is shown first, then its window content is replaced with the custom layout,
		// and all views are looked up from that window.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_product_detail);

		TextView tvProductName = (TextView) window
				.findViewById(R.id.tv_product_name);
		Button btnClose = (Button) window.findViewById(R.id.btn_close);
		final Button btnAdd2Cart = (Button) window
				.findViewById(R.id.btn_add2cart);
		ImageView ivProductImage = (ImageView) window
				.findViewById(R.id.iv_product_image);
		TextView tvProductPrice = (TextView) window
				.findViewById(R.id.tv_product_price);
		TextView tvProductIntro = (TextView) window
				.findViewById(R.id.tv_product_intro);
		final LinearLayout llOperate = (LinearLayout) window
				.findViewById(R.id.ll_operate);
		final ImageButton btnMinus = (ImageButton) window
				.findViewById(R.id.btn_product_minus);
		final TextView tvNum = (TextView) window
				.findViewById(R.id.tv_buy_num);
		final ImageButton btnAdd = (ImageButton) window
				.findViewById(R.id.btn_product_add);
		final String imageUrl = URLs.URL_WEBSITE
				+ product.getBigImage();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImg).showImageOnFail(defaultImg)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imageUrl, ivProductImage,
				options);

		tvProductName.setText(product.getTitle());
		tvProductPrice.setText("￥" + product.getPrice());
		tvProductIntro.setText(product.getSummary());
		
		// A product already in productMap opens with the quantity controls and its current count
		// instead of the add button.
		if( productMap.containsKey(product.getUuid()) ){
			btnAdd2Cart.setVisibility(View.GONE);
			llOperate.setVisibility(View.VISIBLE);
			tvNum.setText(String.valueOf(product.getBuyNum()));
		}

		btnAdd2Cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAdd2Cart.setVisibility(View.GONE);
				llOperate.setVisibility(View.VISIBLE);
				operateAdd(product.getUuid(), product);
			}
		});

		btnMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is parsed back from tvNum's text, so that label must hold a plain
				// integer.
				int count = Integer.parseInt(tvNum.getText().toString());
				count--;
				tvNum.setText(String.valueOf(count));
				// Going below 1 switches back to the add button and resets the label to 1, while
				// operateMinus drops the product from productMap.
				if (count < 1) {
					btnAdd2Cart.setVisibility(View.VISIBLE);
					llOperate.setVisibility(View.GONE);
					tvNum.setText(String.valueOf(1));
				} else {
					btnAdd2Cart.setVisibility(View.GONE);
					llOperate.setVisibility(View.VISIBLE);
				}
				operateMinus(product.getUuid(), product);
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the label is bumped here; the stored quantity changes in operateAdd.
				int count = Integer.parseInt(tvNum.getText().toString());
				tvNum.setText(String.valueOf(count + 1));
				operateAdd(product.getUuid(), product);
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Takes a Map<String, Product> from msg.obj as the cart, rebuilds the list from its values in
	 * the map's iteration order, then refreshes the list and the totals.
	 */
	public Handler cartHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 更新购物车
			productMap = (Map<String, Product>) msg.obj;
			productListAll.clear();
			for (Product p : productMap.values()) {
				productListAll.add(p);
			}
			productAdapter.notifyDataSetChanged();
			updateBottomPrice(productMap);
		};
	};

	/**
	 * Increments an existing entry or starts a new one at 1, mutating the Product passed in and
	 * storing it under currentUuid before totals and list are refreshed.
	 */
	private void operateAdd(String currentUuid, Product product) {
		// 更新购物车
		if (productMap.containsKey(currentUuid)) {
			product.setBuyNum(product.getBuyNum() + 1);
		} else {
			product.setBuyNum(1);
		}
		productMap.put(currentUuid, product);
		updateBottomPrice(productMap);
		productAdapter.notifyDataSetChanged();
		if (!isFromMarket) {
			judgeProductAdd(product);
		}
	}

	/**
	 * A product at quantity 1 or less is removed from the map and keeps its buyNum; otherwise
	 * buyNum drops by one.
	 */
	private void operateMinus(String currentUuid, Product product) {
		// 更新购物车
		if (product.getBuyNum() <= 1) {
			productMap.remove(currentUuid);
		} else {
			product.setBuyNum(product.getBuyNum() - 1);
			productMap.put(currentUuid, product);
		}
		updateBottomPrice(productMap);
		productAdapter.notifyDataSetChanged();
		if (!isFromMarket) {
			judgeProductMinus(product);
		}

	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		productList.setLastUpdatedLabel(text);
	}

	/**
	 * Zero yields an empty label; any other time is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	/**
	 * 后退按钮
	 * 
	 * @param v
	 */
	@Override
	public void btnReturn(View v) {
		back2Activity();
	}

	/**
	 * Back goes through back2Activity so the list is returned; false is returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
			back2Activity();
		}
		return false;
	}

	/**
	 * 返回上一页面并回传商品列表
	 */
	private void back2Activity() {
		// The cast relies on productListAll being an ArrayList, as getParcelableArrayList returns
		// and as the field's initial value is.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("productList",
				(ArrayList<Product>) productListAll);
		setResult(PRODUCT_LIST_CODE, intent);
		finish();
	}

	/**
	 * 下单按钮
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			// Submit is clickable only when updateBottomPrice found the total at or above the
			// start-delivery price.
			case R.id.btn_submit:
				if (appContext.isLogin()) {
					Intent intent = new Intent(MarketCartListActivity.this,
							MarketOrderConfirmActivity.class);
					intent.putParcelableArrayListExtra("productList",
							(ArrayList<Product>) productListAll);
					intent.putExtra("market", market);
					startActivity(intent);
				} else {
					UIHelper.showLoginActivity(MarketCartListActivity.this);
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Updates the stored quantity if the product already has a cart row, otherwise adds a row
	 * under the current market's uuid.
	 */
	private void judgeProductAdd(Product product) {
		if (DBOperate.isCartDetailExists(product.getUuid(), this)) {
			DBOperate.updateCartDetailNum(this, product.getUuid(),product.getBuyNum());
		} else {
			DBOperate.addCartItem(market.getUuid(), product, this);
		}
	}

	private void judgeProductMinus(Product product) {
		// Runs after operateMinus: a product that left the map loses its row, otherwise the new
		// count is stored.
		if (!productMap.containsKey(product.getUuid())) {
			DBOperate.delCartDetail(this, product.getUuid());
		} else {
			DBOperate.updateCartDetailNum(this, product.getUuid(), product.getBuyNum());
		}
	}

	/**
	 * 加载商户详细信息
	 */
	private Runnable detailRunnable=new Runnable() {
		
		@Override
		public void run() {
			try {
				// If the call throws, market keeps its previous value and LOAD_FAIL is sent.
				market = ApiClient
						.getMarketDetails(appContext, market.getUuid());
			} catch (AppException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(LOAD_FAIL);
				return;
			}
			// A null response is reported as a failure, the same as an exception.
			if (market != null)
				handler.sendEmptyMessage(LOAD_SUCCESS);
			else
				handler.sendEmptyMessage(LOAD_FAIL);
		}
	};

	/**
	 * 任务处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FAIL:
				UIHelper.ToastMessage(MarketCartListActivity.this, R.string.app_loading_fail);
				break;
			case LOAD_SUCCESS:
				// initData rebuilds the adapter and listeners now that the market has been fetched
				// again.
				initData();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Loads nothing new: doInBackground returns the current list only in market-cart mode and
	 * onPostExecute ignores the result, so a refresh only redraws the list and ends the
	 * indicators.
	 */
	private class getDataTask extends AsyncTask<Void, Void, List<Product>> {
		@Override
		protected List<Product> doInBackground(Void... params) {

			List<Product> newData = null;
			if (isFromMarket)// 超级市场购物车
				newData = productListAll;
			return newData;
		}

		@Override
		protected void onPostExecute(List<Product> result) {
			productAdapter.notifyDataSetChanged();
			// Both completion calls run, so the indicator stops whichever direction started the
			// task.
			productList.onPullDownRefreshComplete();
			productList.onPullUpRefreshComplete();
			setLastUpdateTime();

			super.onPostExecute(result);
		}
	}

}
