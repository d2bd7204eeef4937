/*
 * Lists one shop's products next to its category list and keeps the user's picks in step with a
 * cart stored per shop. onCreate reads the Market from the intent and builds the views; initData
 * then loads categories on a worker thread (categoryRunnable hands off to categoryHandler) and
 * loads product pages through getDataTask. productMap, keyed by product uuid, holds the current
 * selection: operateAdd and operateMinus change it and redraw the totals, while judgeProductAdd
 * and judgeProductMinus write the same change to DBOperate. initDBData, onResume and
 * onActivityResult rebuild productMap from the stored cart or from a list another screen returns.
 * initView has to run before initDBData, because initDBData uses the adapter that initData
 * creates.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import cn.norlerel.app.adapter.ListViewCategoryAdapter;
import cn.norlerel.app.adapter.ListViewProductAdapter;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Cart;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.ProductCategory;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketProductsListActivity extends BaseActivity {

	private TextView activityName;
	private Button btnShowMarketDetails;
	private Market market;
	private Button btnSearchMarket;
	private TextView tvTotalPrice;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private PullToRefreshListView productList;
	/**
	 * Number of products already shown before a page is appended; onPostExecute uses it to detect
	 * a short final page.
	 */
	private int lvProductSumData;
	/**
	 * When true, the next fetched page replaces productListAll; when false, it is appended. It is
	 * also passed to getProductList.
	 */
	private boolean mIsStart = false;
	/**
	 * 1-based page number sent to getProductList with a page size of 10. Pull-down resets it to 1
	 * and pull-up increments it.
	 */
	private int pageIndex = 1;
	/**
	 * Category filter for product fetches; it stays null until a category row is clicked.
	 */
	private String categoryUuid;
	private int defaultImg = R.drawable.no_photo;
	private List<ProductCategory> categoryList = new ArrayList<ProductCategory>();
	private List<Product> productListAll = new ArrayList<Product>();
	private ListView lvCategory;
	private ListViewCategoryAdapter categoryAdapter;
	private ListViewProductAdapter productAdapter;
	private ListView mListView;
	private AppContext appContext;
	/**
	 * Used as the request code for child screens and also matched against the resultCode in
	 * onActivityResult.
	 */
	private static final int PRODUCT_LIST_CODE = 1;
	private Button btnShowCart;
	private TextView tvCount;
	private LinearLayout llCart;
	private static final int PROMPT_SHOP_CLOSED = 0;
	private static final int PROMPT_LONG_DISTANCE = 1;
	private TextView tvScore;
	private TextView tvAltitude;
	private TextView tvSpeed;
	private TextView tvSpeaker;
	private LinearLayout llSpeaker;
	private ImageView ivCloseSpeaker;
	private LinearLayout llScore;
	/**
	 * Selected products with their buy counts, keyed by uuid. The same map goes to productAdapter
	 * through its constructor and setProductMap, so the list rows can show the counts.
	 */
	private Map<String, Product> productMap = new HashMap<String, Product>();
	private ImageButton ibPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_productlist);
		this.market = (Market) getIntent().getSerializableExtra("market");
		appContext = (AppContext) getApplication();
		initView();
		// A shop out of delivery range is checked first, so its stored cart is neither loaded nor
		// created here.
		if(market.getDistance() > market.getExpressRange()){
			openShopPrompt(PROMPT_LONG_DISTANCE);
		}else{
			// A "stop" status or a time outside the opening hours shows the closed prompt instead
			// of loading the cart.
			if(!market.getMarketStatus().equals("stop") && StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())){
				initDBData();
			}else{
				openShopPrompt(PROMPT_SHOP_CLOSED);
			}
		}
	}

	private void initView() {

		this.btnShowMarketDetails = (Button) this
				.findViewById(R.id.btn_show_marketdetails);
		this.btnShowMarketDetails.setVisibility(View.VISIBLE);
		this.btnShowMarketDetails.setOnClickListener(clickListener);

		this.btnSearchMarket = (Button) this.findViewById(R.id.btn_search);
		this.btnSearchMarket.setVisibility(View.VISIBLE);
		this.btnSearchMarket.setOnClickListener(clickListener);

		this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		this.activityName = (TextView) this.findViewById(R.id.acitivity_name);
		llSpeaker = (LinearLayout) this.findViewById(R.id.ll_speaker);
		// The notice text is still set when empty; only its bar is hidden.
		if(StringUtils.isEmpty(market.getNoticeContent())){
			llSpeaker.setVisibility(View.GONE);
		}
		tvSpeaker = (TextView) this.findViewById(R.id.tv_speaker);
		tvSpeaker.setText(market.getNoticeContent());
		ivCloseSpeaker = (ImageView) this.findViewById(R.id.iv_close_speaker);
		ivCloseSpeaker.setOnClickListener(clickListener);
		llCart = (LinearLayout) this.findViewById(R.id.ll_cart);
		tvCount = (TextView) this.findViewById(R.id.tv_count);
		tvTotalPrice = (TextView) this.findViewById(R.id.tv_total_money);
		btnShowCart = (Button) this.findViewById(R.id.btn_show_cart);

		tvScore = (TextView) this.findViewById(R.id.tv_score);
		tvScore.setText(String.valueOf(market.getScore()));
		tvAltitude = (TextView) this.findViewById(R.id.tv_altitude);
		tvAltitude.setText(String.valueOf(market.getServerScore()));
		tvSpeed = (TextView) this.findViewById(R.id.tv_speed);
		tvSpeed.setText(String.valueOf(market.getExpressScore()));
		llScore = (LinearLayout) this.findViewById(R.id.ll_score);
		
		ibPhone = (ImageButton) this.findViewById(R.id.ib_phone);
		ibPhone.setOnClickListener(clickListener);

		this.lvCategory = (ListView) this.findViewById(R.id.lv_category);
		this.productList = (PullToRefreshListView) this.findViewById(R.id.lv_product);
		this.activityName.setText(market.getName());
		this.btnShowCart.setOnClickListener(clickListener);

		// Pull-up is disabled and scroll loading is enabled, so further pages are requested by
		// scrolling rather than by a pull gesture.
		productList.setPullLoadEnabled(false);
		productList.setScrollLoadEnabled(true);

		// Creates productAdapter, which initDBData and onResume later use.
		initData();

		this.productList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Row 1 shows the score bar and rows past 5 hide it. For first visible rows 0 and
				// 2 to 5 the bar keeps its last state, which avoids flicker near the top.
				if(firstVisibleItem == 1){
					llScore.setVisibility(View.VISIBLE);
				}
				if(firstVisibleItem > 5){
					llScore.setVisibility(View.GONE);
				}
				
				
			}
		});
	}

	/**
	 * Either loads the saved lines of this shop's cart into productMap, or creates an empty cart
	 * row with total 0. In both cases the bottom bar is then redrawn from productMap.
	 */
	public void initDBData() {
		boolean cartExists = DBOperate.isCartExists(market.getUuid(),
				MarketProductsListActivity.this);
		if (cartExists) {
			getCartItemList();
		} else {
			Cart cart = new Cart();
			cart.setShopuuid(market.getUuid());
			cart.setShopName(market.getName());
			cart.setTotalPrice(0.0);
			cart.setImagePath(market.getBigImage());
			cart.setCreateTime(StringUtils.getCurrentDateTime());
			DBOperate.createCart(cart, MarketProductsListActivity.this);
		}
		updateBottomPrice(productMap);
		productAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode. Any child finishing with PRODUCT_LIST_CODE must
		// put a "productList" extra in data, and that list fully replaces the current selection.
		switch (resultCode) {
		case PRODUCT_LIST_CODE:
			List<Product> plist = data.getExtras().getParcelableArrayList(
					"productList");
			int size = plist.size();
			productMap.clear();
			for (int i = 0; i < size; i++) {
				Product p = plist.get(i);
				productMap.put(p.getUuid(), p);
			}
			productAdapter.notifyDataSetChanged();
			updateBottomPrice(productMap);
			break;
		default:
			break;
		}
	}

	private void initData() {
		this.productAdapter = new ListViewProductAdapter(this,
				this.productListAll, R.layout.product_list_item, productMap,
				market);
		// The category list arrives later on the main thread through categoryHandler, so
		// lvCategory has no adapter until then.
		new Thread(this.categoryRunnable).start();

		this.mListView = this.productList.getRefreshableView();
		// Sets a 1-pixel light-gray divider and turns off fading edges and the cache colour hint
		// for the product list.
		this.mListView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.lightgray)));
		this.mListView.setDividerHeight(1);
		this.mListView.setFadingEdgeLength(0);
		this.mListView.setCacheColorHint(0);
		this.mListView.setAlwaysDrawnWithCacheEnabled(true);
		this.mListView.setFooterDividersEnabled(false);
		this.mListView.setAdapter(this.productAdapter);
		this.mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Product product = (Product) parent.getAdapter()
								.getItem(position);
						loadProductDetailDialog(product);
					}
				});
		productList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts from page 1 and sets mIsStart so the result replaces
						// the list.
						mIsStart = true;
						pageIndex = 1;
						new getDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up asks for the next page and clears mIsStart so the result is
						// appended.
						mIsStart = false;
						pageIndex++;
						new getDataTask().execute();
					}
				});
		setLastUpdateTime();
		// Requests the first refresh, which loads page 1 through the pull-down listener.
		productList.doPullRefreshing(true, 500);

		this.lvCategory
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long l) {
						ProductCategory productCategory = (ProductCategory) adapterView
								.getAdapter().getItem(position);
						// Sets the new filter and empties the visible list, then refreshes with
						// mIsStart true, so the filtered result replaces what was shown.
						categoryUuid = productCategory.getUuid();
						mIsStart = true;
						productListAll.clear();
						productAdapter.notifyDataSetChanged();
						productList.doPullRefreshing(true, 500);
						categoryAdapter.setCheckedView(view);
						categoryAdapter.setCheckedPosition(position);
					}
				});
	}

	/**
	 * Sums buyNum and buyNum × price over the selection. For example, 2 items at 3.5 and 1 at 4.0
	 * give a count of 3 and a total of 11.0. With a minimum order (startexpressprice) of 15, the
	 * cart button is disabled and shows the 4.0 still needed. The total is also written to the
	 * stored cart.
	 */
	private void updateBottomPrice(Map<String, Product> pMap) {
		int total_count = 0;
		double total_price = 0.00;
		for (Map.Entry<String, Product> p : pMap.entrySet()) {
			total_count += p.getValue().getBuyNum();
			total_price += p.getValue().getBuyNum() * p.getValue().getPrice();
		}
		// An empty selection gives a count of 0 and hides the cart bar.
		if (total_count <= 0) {
			llCart.setVisibility(View.GONE);
		} else {
			llCart.setVisibility(View.VISIBLE);
		}
		tvCount.setText(String.valueOf(total_count));

		// Reaching the minimum exactly counts as enough: a total of 15.0 against 15 enables the
		// button.
		if (total_price >= market.getStartexpressprice()) {
			btnShowCart.setText(R.string.cart_select_ok);
			btnShowCart.setClickable(true);
			btnShowCart.setBackgroundResource(R.drawable.btn_cart_submit);
		} else {
			String format = this.getResources().getString(
					R.string.cart_need2send);
			btnShowCart.setClickable(false);
			btnShowCart.setText(String.format(format,
					market.getStartexpressprice() - total_price));
			btnShowCart.setBackgroundResource(R.drawable.button_cart_disabled);
		}

		// The double is concatenated as is, so 11.0 shows as "￥11.0".
		tvTotalPrice.setText("￥" + total_price);
		DBOperate.updateCartTotalPrice(this, market.getUuid(), total_price);
	}

	/**
	 * 根据商品信息加载商品信息弹窗
	 * @param product
	 */
	private void loadProductDetailDialog(final Product product) {
		// The dialog is shown first so that its window exists before the custom layout replaces
		// the content.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();

		window.setContentView(R.layout.dialog_product_detail);
		final TextView tvProductName = (TextView) window.findViewById(R.id.tv_product_name);
		final Button btnClose = (Button) window.findViewById(R.id.btn_close);
		final Button btnAdd2Cart = (Button) window.findViewById(R.id.btn_add2cart);
		final ImageView ivProductImage = (ImageView) window.findViewById(R.id.iv_product_image);
		final TextView tvProductPrice = (TextView) window.findViewById(R.id.tv_product_price);
		final TextView tvProductIntro = (TextView) window.findViewById(R.id.tv_product_intro);
		
		final LinearLayout llOperate = (LinearLayout) window.findViewById(R.id.ll_operate);
		final ImageButton btnMinus = (ImageButton) window.findViewById(R.id.btn_product_minus);
		final TextView tvNum = (TextView) window.findViewById(R.id.tv_buy_num);
		final ImageButton btnAdd = (ImageButton) window.findViewById(R.id.btn_product_add);

		// The same range, status and opening-hours checks as onCreate; a shop that cannot sell
		// shows no buying controls.
		if(market.getDistance() > market.getExpressRange() || market.getMarketStatus().equals("stop") || !StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())){
			btnAdd2Cart.setVisibility(View.GONE);
			llOperate.setVisibility(View.GONE);
		}
		
		String imageUrl = URLs.URL_WEBSITE + product.getBigImage();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(defaultImg)
		.showImageOnFail(defaultImg)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		ImageLoader.getInstance().displayImage(imageUrl, ivProductImage,options);
		tvProductName.setText(product.getTitle());
		tvProductPrice.setText("￥" + product.getPrice());
		tvProductIntro.setText(product.getSummary());

		// Falls back to the adapter's map when productMap is null.
		if (productMap == null) {
			productMap = productAdapter.getProductMap();
		}
		// A product already selected opens with the counter instead of the add button, showing
		// this product object's buyNum.
		if (productMap.containsKey(product.getUuid())) {
			btnAdd2Cart.setVisibility(View.GONE);
			llOperate.setVisibility(View.VISIBLE);
			tvNum.setText(String.valueOf(product.getBuyNum()));
		}
		
		// The first add sets buyNum to 1 through operateAdd, then stores the line.
		btnAdd2Cart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnAdd2Cart.setVisibility(View.GONE);
				llOperate.setVisibility(View.VISIBLE);
				operateAdd(product.getUuid(),product);
				judgeProductAdd(product);
			}
		});
		btnMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The count is read back from the on-screen text. Dropping from 1 to 0 brings back
				// the add button and resets the text to "1", so the next open or add starts from
				// 1.
				int count = Integer.parseInt(tvNum.getText().toString());
				count--;
				tvNum.setText(String.valueOf(count));
				if(count < 1){
					btnAdd2Cart.setVisibility(View.VISIBLE);
					llOperate.setVisibility(View.GONE);
					tvNum.setText(String.valueOf(1));
				}else{
					btnAdd2Cart.setVisibility(View.GONE);
					llOperate.setVisibility(View.VISIBLE);
				}
				// operateMinus runs after the text update; at buyNum 1 it removes the product, and
				// judgeProductMinus then deletes the stored line.
				operateMinus(product.getUuid(), product);
				judgeProductMinus(product);
			}
		});
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds one on screen, then makes the same increment in productMap and the
				// database.
				int count = Integer.parseInt(tvNum.getText().toString());
				tvNum.setText(String.valueOf(count + 1));
				operateAdd(product.getUuid(), product);
				judgeProductAdd(product);
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});

	}

	/**
	 * 添加商品
	 * @param currentUuid 当前商品uuid
	 * @param product
	 */
	private void operateAdd(String currentUuid, Product product) {
		// A product not yet in the map starts at 1 whatever buyNum it carried before; one already
		// in the map is incremented, for example 2 becomes 3.
		if (productMap.containsKey(currentUuid)) {
			product.setBuyNum(product.getBuyNum() + 1);
		} else {
			product.setBuyNum(1);
		}
		// Stores the same Product instance, so the buyNum change is visible through both the list
		// item and the map.
		productMap.put(currentUuid, product);
		productAdapter.setProductMap(productMap);
		updateBottomPrice(productMap);
		productAdapter.notifyDataSetChanged();
	}


	/**
	 * At buyNum 1 or less the product is removed from the map without changing its buyNum, so it
	 * still holds 1. Above that it is decremented, for example 3 becomes 2. The totals are redrawn
	 * before the adapter is given the map.
	 */
	private void operateMinus(String currentUuid, Product product) {

		if (product.getBuyNum() <= 1) {
			productMap.remove(currentUuid);
		} else {
			product.setBuyNum(product.getBuyNum() - 1);
			productMap.put(currentUuid, product);
		}
		updateBottomPrice(productMap);
		productAdapter.setProductMap(productMap);
		productAdapter.notifyDataSetChanged();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		productList.setLastUpdatedLabel(text);
	}

	/**
	 * A time of 0 yields an empty label; any other time is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * The view becomes visible only when the show animation ends.
	 */
	private void showLayout(View v) {
		Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.layout_show);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(anim);
	}
	
	/**
	 * The view is set to GONE only once the hide animation ends, so it stays visible while
	 * animating out.
	 */
	private void hideLayout(View v) {
		Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.layout_hide);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(anim);
	}
	/**
	 * The existence check uses only the product uuid. An existing line gets the new count;
	 * otherwise a line is added under this shop's uuid.
	 */
	private void judgeProductAdd(Product product) {
		if (DBOperate.isCartDetailExists(product.getUuid(), this)) {
			DBOperate.updateCartDetailNum(this, product.getUuid(),
					product.getBuyNum());
		} else {
			DBOperate.addCartItem(market.getUuid(), product, this);
		}
	}

	private void judgeProductMinus(Product product) {
		// Mirrors operateMinus: a product that left the selection loses its stored line, any other
		// count is written through.
		if (!productMap.containsKey(product.getUuid())) {
			DBOperate.delCartDetail(this, product.getUuid());
		} else {
			DBOperate.updateCartDetailNum(this, product.getUuid(),
					product.getBuyNum());
		}
	}
	
	/**
	 * 获取购物车列表
	 */
	private void getCartItemList() {
		// Merges stored lines into productMap without clearing it, so callers that need a fresh
		// selection clear the map first, as onResume does.
		List<Product> cartDetailList = DBOperate.getCartDetailList(this, market.getUuid());
		int size = cartDetailList.size();
		for(int i = 0; i < size; i++){
			Product product = cartDetailList.get(i);
			productMap.put(product.getUuid(), product);
		}
	}
	
	public void openShopPrompt(int type) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Touching outside does not close the prompt; the OK button dismisses it, while the screen
		// itself stays open.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		Window window = alertDialog.getWindow();

		window.setContentView(R.layout.app_prompt);

		final TextView tvContent = (TextView) window.findViewById(R.id.prompt_content);
		// Any type other than PROMPT_LONG_DISTANCE gets the shop-closed text.
		if(type == PROMPT_LONG_DISTANCE){
			tvContent.setText("亲，您不在该商店的配送范围内哦！");
		}else{
			tvContent.setText("店铺休息中，暂时不支持购买！");	
		}
		
		final Button btnOK = (Button) window.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});

		final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		// The prompt layout has a cancel button that is hidden here, so OK is the only button
		// shown.
		btnCancel.setVisibility(View.GONE);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btn_show_marketdetails:
				UIHelper.showMarketDetail(MarketProductsListActivity.this,
						market, null);
				break;
			case R.id.btn_search:
				intent = new Intent(MarketProductsListActivity.this,
						MarketProductSearchActivity.class);
				// Hands the current selection to the search screen, which can send back an updated
				// "productList" through onActivityResult.
				List<Product> plist = new ArrayList<Product>();
				for (Product p : productMap.values()) {
					plist.add(p);
				}
				intent.putExtra("market", market);
				intent.putParcelableArrayListExtra("productList",
						(ArrayList<? extends Parcelable>) plist);
				startActivityForResult(intent, PRODUCT_LIST_CODE);
				break;
			case R.id.iv_close_speaker:
				llSpeaker.setVisibility(View.GONE);
				break;
			case R.id.ib_phone:
				UIHelper.dialPhone(MarketProductsListActivity.this, market.getMarketPhone());
				break;
			case R.id.btn_show_cart:
				intent = new Intent(MarketProductsListActivity.this,
						MarketCartListActivity.class);
				// The cart screen gets the lines read from the database rather than productMap;
				// judgeProductAdd and judgeProductMinus keep the two in step.
				List<Product> cartDetailList = DBOperate.getCartDetailList(MarketProductsListActivity.this,market.getUuid());
				intent.putExtra("market", market);
				intent.putExtra("isFromMarket", true);
				intent.putParcelableArrayListExtra("productList", (ArrayList<? extends Parcelable>) cartDetailList);
				startActivityForResult(intent, PRODUCT_LIST_CODE);
				break;
			}
		}
	};

	/**
	 * 生成商品分类列表数据线程
	 */
	private Runnable categoryRunnable = new Runnable() {
		@Override
		public void run() {
			// msg.what carries the list size, or -1 after any exception, for categoryHandler to
			// test.
			Message msg = new Message();
			try {
				List<ProductCategory> list = appContext.getCategoryList(market.getUuid());
				msg.what = list.size();
				msg.obj = list;
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = -1;
				msg.obj = e;
			}
			categoryHandler.sendMessage(msg);
		}
	};

	/**
	 * 商品分类列表处理函数
	 */
	public Handler categoryHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An empty list (what = 0) still counts as success and installs an empty adapter; only
			// a failure shows the no-data toast.
			if (msg.what >= 0) {
				categoryList = (List<ProductCategory>) msg.obj;
				categoryAdapter = new ListViewCategoryAdapter(
						MarketProductsListActivity.this, categoryList,
						R.layout.product_category_item);
				lvCategory.setAdapter(categoryAdapter);
			} else {
				UIHelper.ToastMessage(MarketProductsListActivity.this,
						R.string.app_no_data);
			}
		}
	};

	/**
	 * 选中的产品处理
	 */
	public Handler cartHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replaces productMap with the message's map and recomputes the totals from it.
			productMap = (Map<String, Product>) msg.obj;
			updateBottomPrice(productMap);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// On each return to the screen the selection is read back from the stored cart and the
		// totals redrawn while the shop can take orders.
		if(market.getDistance() < market.getExpressRange() && !market.getMarketStatus().equals("stop") && StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())){
			// Clearing first drops lines removed on another screen, such as the cart screen,
			// before the stored cart is read back. It also makes the first resume after initDBData
			// harmless.
			productMap.clear();
			getCartItemList();
			updateBottomPrice(productMap);
		}
		
		// Runs on every resume, including for shops that cannot sell, so rows redraw with whatever
		// productMap holds.
		productAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获得商品列表
	 * 
	 */
	private class getDataTask extends AsyncTask<Void, Void, List<Product>> {

		@Override
		protected List<Product> doInBackground(Void... params) {
			List<Product> list = null;
			try {
				// Page size 10 matches the 10 that onPostExecute uses to detect the last page. An
				// AppException is caught and logged, and the task returns null.
				list = appContext.getProductList(pageIndex, 10, market.getUuid(), categoryUuid, mIsStart);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Product> result) {
			boolean hasMoreData = true;
			// A null result means getProductList threw; the shown list is kept unchanged, the
			// failure is shown and paging goes on after the last page shown.
			if (result != null) {
				if (mIsStart) {
					// A first page, after pull-down or a category change, replaces everything
					// shown.
					productListAll.clear();
					productListAll.addAll(result);
				} else {
					lvProductSumData = productListAll.size();
					int end = lvProductSumData + result.size();
					// A page shorter than 10 ends paging. For example, 20 shown plus 7 returned
					// gives 27, which is below 30, so there is no more data. A full page of 10
					// keeps paging on, and the next fetch may then come back empty.
					if (end < lvProductSumData + 10) {
						hasMoreData = false;
					}
					productListAll.addAll(result);
				}
			} else {
				// Rounds the shown count up to whole pages. For example, 25 items give (25+9)/10 =
				// 3 and 20 items give 2, so the next pull-up asks again for the page after that.
				pageIndex = (productListAll.size() + 9) / 10;
				UIHelper.ToastMessage(MarketProductsListActivity.this, R.string.app_loading_fail);
			}
			productAdapter.notifyDataSetChanged();
			// Both completion calls are made whichever gesture started the load, so neither
			// refresh indicator is left spinning.
			productList.onPullDownRefreshComplete();
			productList.onPullUpRefreshComplete();
			productList.setHasMoreData(hasMoreData);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}
}
