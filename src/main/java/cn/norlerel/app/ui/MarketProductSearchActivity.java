/*
 * Searches one market's products by a typed keyword and lets the user change cart quantities from
 * a product detail dialog. On create, the cart rows stored for the market are loaded into
 * productMap, keyed by product uuid. The same map is handed to the list adapter, so list rows and
 * the dialog read one cart state. The search button stores the keyword and starts a pull refresh,
 * whose listener runs getDataTask off the UI thread and then refills productListAll on it. In the
 * dialog, each quantity change first updates productMap and the adapter, then copies the new count
 * into the stored cart rows.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cn.norlerel.app.adapter.ListViewProductAdapter;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.ClearAutoCompleteEditText;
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

/**
 * 商品搜索
 */
public class MarketProductSearchActivity extends BaseActivity {

	private AppContext appContext;
	private ClearAutoCompleteEditText searchText;
	private Button btnSearchOver;

	private String keyword; //关键字

	private Market market;
	/**
	 * Backing list shared with productAdapter; it is refilled in place and never replaced, so the
	 * adapter always sees the same instance.
	 */
	private List<Product> productListAll = new ArrayList<Product>(); //店铺商品列表
	private ListViewProductAdapter productAdapter;
	private PullToRefreshListView productList;
	private ListView lvSearchListView,mListView;
	/**
	 * True for a pull-down and false for a pull-up; getDataTask reads it in the background and
	 * passes it on to the search call.
	 */
	private boolean mIsStart = true;
	private int defaultImg = R.drawable.no_photo;
	/**
	 * Pattern for the pull-to-refresh "last updated" label: month-day, then hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * The value's buyNum is the quantity in the cart, and a uuid missing from the map means the
	 * product is not in the cart.
	 */
	private Map<String, Product> productMap = new HashMap<String, Product>(); //store all product in the cart

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_search);
		appContext = (AppContext) getApplication();
		// The intent must carry the market, because initView reads its uuid straight away.
		market = (Market) getIntent().getSerializableExtra("market");
		initView();
		initData();
	}

	private void initView() {

		//put cartdetail into map
		List<Product> cartDetailList = DBOperate.getCartDetailList(this, market.getUuid());
		int size = cartDetailList.size();
		for (int i = 0; i < size; i++) {
			Product product = cartDetailList.get(i);
			productMap.put(product.getUuid(), product);
		}


		searchText = (ClearAutoCompleteEditText) findViewById(R.id.search_auto_text); 
		btnSearchOver = (Button) findViewById(R.id.btn_search_over); 
		lvSearchListView = (ListView) findViewById(R.id.lv_search_list); 
		btnSearchOver.setOnClickListener(clickListener);

		productAdapter = new ListViewProductAdapter(this, productListAll, R.layout.product_list_item, productMap, market);
		productList = (PullToRefreshListView) findViewById(R.id.lv_product);
		// Turns on pull-up, so either pull direction can start a search.
		productList.setPullLoadEnabled(true);
	}

	private void initData() {
		// productList is looked up in initView, so initData must run after it.
		mListView = productList.getRefreshableView();
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.lightgray)));
		mListView.setDividerHeight(1);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setFooterDividersEnabled(false);
		mListView.setAdapter(productAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position,
					long id) {
				// The item is taken from the adapter of the clicked view, not by indexing
				// productListAll.
				Product product = (Product) adapterView.getAdapter().getItem(position);
				loadProductDetailDialog(product);
			}

		});

		productList
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Both directions run the same task; only mIsStart differs.
				mIsStart = true;
				new getDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mIsStart = false;
				new getDataTask().execute();
			}
		});

	}

	private class getDataTask extends
	AsyncTask<Void, Void, List<Product>> {

		@Override
		protected List<Product> doInBackground(Void... params) {
			// Stays null when the search throws, which onPostExecute shows as a failed search.
			List<Product> list = null;
			try {
				// Always requests the first page of at most 50 items, using the keyword the search
				// button last stored.
				list = appContext.getProductSearchList(1, 50, market.getUuid(), keyword, mIsStart);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Product> result) {
			// Cleared before checking result, so a failed search empties the list instead of
			// leaving old hits on screen, and says that it failed.
			productListAll.clear();
			if (result != null) {
				productListAll.addAll(result);
			} else {
				UIHelper.ToastMessage(MarketProductSearchActivity.this, R.string.app_loading_fail);
			}
			productAdapter.notifyDataSetChanged();

			// Both refresh states are finished, whichever direction started the task.
			productList.onPullDownRefreshComplete();
			productList.onPullUpRefreshComplete();
			// The label is stamped even when the search failed.
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_search_over:
				// Trimmed, so input made only of spaces counts as empty and starts no search.
				keyword = searchText.getText().toString().trim();
				if(!StringUtils.isEmpty(keyword)) {
					// Starts a pull-down refresh from code, which reaches onPullDownToRefresh and
					// so runs getDataTask with mIsStart true.
					productList.doPullRefreshing(true, 500);
				}
				break;
			default:
				break;
			}
		}
	};

	/** 
	 * description：商品详细信息
	 * @param product
	 */
	private void loadProductDetailDialog(final Product product) {
		// The window's content is replaced after show(), and every view below is looked up in that
		// window.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_product_detail);

		TextView tvProductName = (TextView) window.findViewById(R.id.tv_product_name); //商品名称
		Button btnClose = (Button) window.findViewById(R.id.btn_close); //关闭
		final Button btnAdd2Cart = (Button) window.findViewById(R.id.btn_add2cart); //添加到购物车
		ImageView ivProductImage = (ImageView) window.findViewById(R.id.iv_product_image); //商品图片
		TextView tvProductPrice = (TextView) window.findViewById(R.id.tv_product_price);  //商品价格
		TextView tvProductIntro = (TextView) window.findViewById(R.id.tv_product_intro);  //商品简介
		final LinearLayout llOperate = (LinearLayout) window.findViewById(R.id.ll_operate); //商品操作
		ImageButton btnMinus = (ImageButton) window.findViewById(R.id.btn_product_minus); //商品减少
		final TextView tvNum = (TextView) window.findViewById(R.id.tv_buy_num); //商品购买数量
		ImageButton btnAdd = (ImageButton) window.findViewById(R.id.btn_product_add); //商品增加

		// The product's image path is appended to the site base URL.
		String imageUrl = URLs.URL_WEBSITE+product.getBigImage();
		// 使用DisplayImageOption显示图片
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(defaultImg)
		.showImageOnFail(defaultImg)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// Shows the placeholder while loading and on failure, caches in memory and on disk, and
		// decodes as RGB_565.
		ImageLoader.getInstance().displayImage(imageUrl, ivProductImage, options);
		tvProductName.setText(product.getTitle());
		tvProductPrice.setText("￥"+product.getPrice());
		tvProductIntro.setText(product.getSummary());
		if(productMap == null) {
			productMap = productAdapter.getProductMap();
		}
		// For a product already in the cart, the add button gives way to the quantity row, and the
		// count comes from the clicked product's own buyNum; otherwise the layout defaults stay.
		if(productMap.containsKey(product.getUuid())) {
			btnAdd2Cart.setVisibility(View.GONE);
			llOperate.setVisibility(View.VISIBLE);
			tvNum.setText(product.getBuyNum()+"");
		}


		//click the add2cart button
		btnAdd2Cart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// tvNum is not set here, so the quantity row keeps whatever text it already
				// showed.
				btnAdd2Cart.setVisibility(View.GONE);
				llOperate.setVisibility(View.VISIBLE);
				operateAdd(product.getUuid(), product);
				judgeProductAdd(product);
			}
		});

		btnMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The displayed text, not buyNum, decides which controls show. For example, "1"
				// becomes 0, so the add button returns and the text is reset to 1 for the next
				// add.
				int count = Integer.parseInt(tvNum.getText().toString());
				count--;
				tvNum.setText(String.valueOf(count));
				if(count < 1) {
					btnAdd2Cart.setVisibility(View.VISIBLE);
					llOperate.setVisibility(View.GONE);
					tvNum.setText(String.valueOf(1));
				} else {
					btnAdd2Cart.setVisibility(View.GONE);
					llOperate.setVisibility(View.VISIBLE);
				}

				// Order matters: operateMinus reads buyNum before changing it, and
				// judgeProductMinus then reads the updated map. With buyNum 1, the map entry is
				// removed, so the stored row is also deleted. With buyNum 3, both set the count
				// to 2.
				operateMinus(product.getUuid(), product);
				judgeProductMinus(product);

			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = Integer.parseInt(tvNum.getText().toString());
				// The text goes up by one on its own; operateAdd makes the matching step on the
				// product.
				tvNum.setText(String.valueOf(count+1));

				operateAdd(product.getUuid(), product);
				judgeProductAdd(product);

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
	 * Adds one unit. If the uuid is already in the map, buyNum is incremented; otherwise it starts
	 * at 1 whatever it held before (for example 4 becomes 1). The given object then replaces any
	 * entry stored under the uuid.
	 */
	private void operateAdd(String currentUuid, Product product) {
		if(productMap.containsKey(currentUuid)) {
			product.setBuyNum(product.getBuyNum()+1);
		} else {
			product.setBuyNum(1);
		}

		productMap.put(currentUuid, product);

		// The adapter gets the same map back and redraws, so the row counts match the dialog.
		productAdapter.setProductMap(productMap);
		productAdapter.notifyDataSetChanged();
	}

	private void operateMinus(String currentUuid, Product product) {
		// At buyNum 1 or less the entry is dropped and buyNum is left unchanged; otherwise it is
		// decremented and stored again.
		if(product.getBuyNum() <= 1) {
			productMap.remove(currentUuid);
		} else {
			product.setBuyNum(product.getBuyNum()-1);
			productMap.put(currentUuid, product);
		}

		productAdapter.setProductMap(productMap);
		productAdapter.notifyDataSetChanged();
	}

	/** 
	 * description:  if the product exists in cartdetail,  
	 * then update, else insert into cartdetail
	 * @param product
	 */
	private void judgeProductAdd(Product product) {
		// Must run after operateAdd, so the stored count is the new buyNum.
		if(DBOperate.isCartDetailExists(product.getUuid(), this)) {
			DBOperate.updateCartDetailNum(this, product.getUuid(), product.getBuyNum());
		} else {
			DBOperate.addCartItem(market.getUuid(), product, this);
		}
	}

	/** 
	 * description:if the product number in the cart is less than 1, then delete cartdetail
	 * otherwise update cartdetail number
	 * @param product
	 */
	private void judgeProductMinus(Product product) {
		// Relies on operateMinus having run first: if the uuid is absent from the map, the last
		// unit was removed.
		if(!productMap.containsKey(product.getUuid())) {
			DBOperate.delCartDetail(this, product.getUuid());
		} else {
			DBOperate.updateCartDetailNum(this, product.getUuid(), product.getBuyNum());
		}
	}



	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		productList.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero gives an empty label; setLastUpdateTime passes the current time, so it does not
		// reach this branch.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
}
