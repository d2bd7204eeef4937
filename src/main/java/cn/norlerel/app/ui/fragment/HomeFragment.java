/*
 * Builds the home screen: a pull-to-refresh scroll view holding an auto-advancing banner carousel,
 * entry buttons and two recommendation lists loaded through the app context. On creation it
 * inflates the content, starts a banner load on an AsyncTask and starts the location client. The
 * first location callback records coordinates and launches two worker threads. Those threads fetch
 * the lists and post them to two handlers, which rebuild the rows. The latitude, longitude and
 * isRefresh fields are shared between the UI callbacks and those worker threads. A pull-down
 * refresh repeats the banner and list loads; a city picked in CitySelectActivity replaces the
 * coordinates and then requests such a refresh.
 */
package cn.norlerel.app.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ImageAdapter;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Banner;
import cn.norlerel.app.bean.City;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.MarketList;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.OrderType;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.ui.CitySelectActivity;
import cn.norlerel.app.widget.CircleFlowIndicator;
import cn.norlerel.app.widget.LayersLayout;
import cn.norlerel.app.widget.ViewFlow;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshScrollView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {

	private AppContext appContext;
    /**
     * Formats the last-update label as month-day and hour:minute, with no year.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private String cityName;
	/**
	 * Coordinates read by both recommendation loaders; they stay at the Java default 0.0 until a
	 * location fix or a picked city sets them.
	 */
	private double latitude, longitude;
	private LocationClient mLocClient;
	private AlertDialog alertDialog;
	private City city;
	private TextView titleCity;
	/**
	 * Passed to the list loader as its last argument; it is false for the first loads, and once a
	 * pull refresh sets it, nothing in this class sets it back.
	 */
	private boolean isRefresh = false;
	/**
	 * Message codes sent by the two loader runnables; the handlers act only on LOAD_SUCCESS, so a
	 * failed load leaves the rows already shown in place.
	 */
	private final int LOAD_SUCCESS = 1;
	private final int LOAD_FAILURE = 0;
	private LayersLayout layersLayout;
	private List<Banner> listBanners;
	private ViewFlow viewFlow;
	private CircleFlowIndicator indic;
	private RelativeLayout rlMarket, rlRestaurant;
	private Button btnSearch, btnShowOrder, btnCollectList, btnExchange;
	private LinearLayout rlRecommendRest, rlRecommendMarket, llLocation;
	private ScrollView mScrollView;
	private PullToRefreshScrollView mPullScrollView;
	/**
	 * Request code for the city picker, used both by the title location button and by the
	 * location-failure dialog.
	 */
	private static final int REQUEST_CITY_SELECT = 1;
	/**
	 * Placeholder drawable shown while a row image loads and again if that image fails.
	 */
	private int defaultImg = R.drawable.shop_no_photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		appContext = (AppContext) getActivity().getApplication();
		initView(v);
		return v;
	}

	private void initView(View v) {
		layersLayout = (LayersLayout) v.findViewById(R.id.layerslayout);
		mPullScrollView = (PullToRefreshScrollView) v.findViewById(R.id.home_scrollview);
		btnSearch = (Button) v.findViewById(R.id.btn_search);
		llLocation = (LinearLayout) v.findViewById(R.id.location_head_button);
		titleCity = (TextView) v.findViewById(R.id.title_city);
		mLocClient = appContext.getLocationClient();
		// The last selected city is shown at once, before any location fix replaces it.
		cityName = appContext.getProperty("select_city");
		titleCity.setText(cityName);

		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull refresh reloads the banners and both recommendation lists. Only the
				// banner task ends the refresh animation.
				// This is set before the threads start, so they ask for fresh lists.
				isRefresh = true;
				new BannerThread().execute();
				new Thread(recommendMarketThread).start();
				new Thread(recommendRestThread).start();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}

		});

		// Content is added to the inner scroll view before the banner task starts, because
		// initHomeContent assigns viewFlow, indic and the list containers that the task and the
		// handlers use later.
		mScrollView = mPullScrollView.getRefreshableView();
		mScrollView.setVerticalScrollBarEnabled(false);
		mScrollView.setFadingEdgeLength(0);
		mScrollView.addView(initHomeContent());
		
		new BannerThread().execute();
		
		setLastUpdateTime();

		// The listener is registered and the options are set before start(), so the first fix
		// reaches MyLocationListener, which then starts the recommendation loads.
		mLocClient.registerLocationListener(new MyLocationListener());
		LocationClientOption option = appContext.getLocationClientOption();
		mLocClient.setLocOption(option);
		mLocClient.start();

		llLocation.setOnClickListener(clickListener);
		btnSearch.setOnClickListener(clickListener);
	}

	/**
	 * Inflates the scrollable body through the layout inflater service and keeps references to the
	 * carousel, its indicator, both list containers and the entry buttons; every clickable view
	 * shares clickListener, which dispatches on view id.
	 */
	private View initHomeContent() {
		View view = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_home_content, null);
		viewFlow = (ViewFlow) view.findViewById(R.id.viewflow);
		indic = (CircleFlowIndicator) view.findViewById(R.id.viewflowindic);
		rlMarket = (RelativeLayout) view.findViewById(R.id.rl_market);
		rlRestaurant = (RelativeLayout) view.findViewById(R.id.rl_restaurant);
		rlRecommendMarket = (LinearLayout) view.findViewById(R.id.rl_recommend_market);
		rlRecommendRest = (LinearLayout) view.findViewById(R.id.rl_recommend_rest);
		btnShowOrder = (Button) view.findViewById(R.id.btn_show_order);
		btnCollectList = (Button) view.findViewById(R.id.btn_collect);
		btnExchange = (Button) view.findViewById(R.id.btn_exchange);

		rlMarket.setOnClickListener(clickListener);
		rlRestaurant.setOnClickListener(clickListener);
		btnShowOrder.setOnClickListener(clickListener);
		btnCollectList.setOnClickListener(clickListener);
		btnExchange.setOnClickListener(clickListener);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent leaves the title and coordinates unchanged.
		if (data == null) {
			return;
		} else {
			
			// The picked City comes from the "city" extra; its coordinates replace the fields
			// before the pull refresh is requested, so loads started by that refresh read the new
			// city.
			city = (City) data.getExtras().get("city");
			titleCity.setText(city.getName());
			latitude = city.getLatitude();
			longitude = city.getLongitude();
			setLastUpdateTime();
			mPullScrollView.doPullRefreshing(true, 500);
			
		}
		
	}
	
	/**
	 * Shows the location-failure prompt at most once at a time: a non-null alertDialog skips
	 * building a second one, and both buttons set it back to null so a later failure can show it
	 * again.
	 */
	private void loadLocationFailDialog() {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			// show() comes before setContentView on the dialog window, and the text and buttons
			// are then looked up in that custom layout.
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.app_prompt);
			TextView title = (TextView) window.findViewById(R.id.prompt_content);
			title.setText(R.string.app_location_fail);
			Button btnOK = (Button) window.findViewById(R.id.btn_ok);

			btnOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					
					Intent intent = new Intent(getActivity(), CitySelectActivity.class);
					// Opens the city picker. The result comes back in onActivityResult with
					// REQUEST_CITY_SELECT as the request code.
					startActivityForResult(intent, REQUEST_CITY_SELECT);
					
					// Cleared after dismissing so the next call to loadLocationFailDialog builds a
					// fresh dialog.
					alertDialog = null;
				}
			});

			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					alertDialog = null;
				}
			});
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullScrollView.setLastUpdatedLabel(text);
	}

	/**
	 * A time of 0 yields an empty label; any other value is formatted with mDateFormat. Callers
	 * here always pass System.currentTimeMillis().
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * One listener for every home button, chosen by view id. The order list and collection screens
	 * send a signed-out user to the login screen instead.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_search:
				UIHelper.showSearch(getActivity());
				break;
			case R.id.location_head_button:
				 Intent intent = new Intent(getActivity(), CitySelectActivity.class);
				 startActivityForResult(intent, REQUEST_CITY_SELECT);
				 
				break;
			// Type 0 here and 1 below follow the same split as the fifth argument of
			// recommendMarketThread and recommendRestThread.
			case R.id.rl_market:
				UIHelper.showMarketList(getActivity(), 0);
				break;
			case R.id.rl_restaurant:
				UIHelper.showMarketList(getActivity(), 1);
				break;
			case R.id.btn_show_order:
				if (appContext.isLogin())
					UIHelper.showOrderList(getActivity(), OrderType.ORDER_STATUS_ALL.getValue());
				else
					UIHelper.showLoginActivity(getActivity());
				break;
			case R.id.btn_collect:
				if (appContext.isLogin())
					UIHelper.showMarketCollect(getActivity());
				else
					UIHelper.showLoginActivity(getActivity());
				break;
			case R.id.btn_exchange:
				UIHelper.ToastMessage(getActivity(), "开发中....");
				break;
			}
		}
	};
	
    /**
     * Runs on a plain worker thread. It sends LOAD_SUCCESS with the list only when the result is
     * non-null and non-empty, otherwise LOAD_FAILURE. An AppException is only printed, so no
     * message is sent and the shown rows stay.
     */
    private Runnable recommendMarketThread = new Runnable() {
		
		@Override
		public void run() {
			try {
				MarketList mMarketList = appContext.getRecommendMarketList(1, 3, latitude, longitude, 0, isRefresh);
				Message message = new Message();
				if (mMarketList != null && mMarketList.getMarketList().size() > 0) {
					message.obj = mMarketList.getMarketList();
					message.what = LOAD_SUCCESS;
				} else {
					message.what = LOAD_FAILURE;
				}
				marketHandler.sendMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same as recommendMarketThread except that the fifth argument is 1 and the result goes to
	 * restHandler.
	 */
	private Runnable recommendRestThread = new Runnable() {
		
		@Override
		public void run() {
			try {
				MarketList mMarketList = appContext.getRecommendMarketList(1, 3, latitude, longitude, 1, isRefresh);
				Message message = new Message();
				if (mMarketList != null && mMarketList.getMarketList().size() > 0) {
					message.obj = mMarketList.getMarketList();
					message.what = LOAD_SUCCESS;
				} else {
					message.what = LOAD_FAILURE;
				}
				restHandler.sendMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that created the fragment; that is where the row views are inflated and added.
	 */
	private Handler marketHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_SUCCESS:
				// Old rows are removed first, so a reload replaces the list instead of appending
				// to it.
				rlRecommendMarket.removeAllViews();
				List<Market> marketList = (List<Market>) msg.obj;
				int marketSize = marketList.size();
				for (int i = 0; i < marketSize; i++) {
					// Declared final so that each row's click listener keeps its own Market.
					final Market market = marketList.get(i);
					View marketView = View.inflate(getActivity(), R.layout.market_list_item, null);
					RelativeLayout rlItem = (RelativeLayout) marketView.findViewById(R.id.rl_item);
					ImageView ivMarketImage = (ImageView) marketView.findViewById(R.id.iv_info_image);
					TextView marketName = (TextView) marketView.findViewById(R.id.iv_info_title);
					RatingBar ratingBar = (RatingBar) marketView.findViewById(R.id.rb_market_rating);
					TextView sellNum = (TextView) marketView.findViewById(R.id.iv_already_sell);
					TextView sendInfo = (TextView) marketView.findViewById(R.id.iv_market_sendinfo);
					TextView distance = (TextView) marketView.findViewById(R.id.iv_market_distance);

					// The market's image path is joined onto URLs.URL_WEBSITE. The loader caches
					// the image in memory and on disc and decodes it as an RGB_565 bitmap.
					String imgUrl = URLs.URL_WEBSITE + market.getBigImage();
					DisplayImageOptions options = new DisplayImageOptions.Builder()///
							.showImageOnLoading(defaultImg)///
							.showImageOnFail(defaultImg).cacheInMemory(true).cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(imgUrl, ivMarketImage, options);
					marketName.setText(market.getName());
					String string = getResources().getString(R.string.market_already_sell);
					sellNum.setText(String.format(string, market.getSaleVolume()));
					ratingBar.setRating((float) market.getScore());
					string = getResources().getString(R.string.market_show_sendinfo);
					// The send-info format gets the start price, the delivery price and the
					// friendly form of the delivery range, in that order.
					sendInfo.setText(String.format(string, market.getStartexpressprice(),
							market.getExpressprice(),
							StringUtils.friendly_distance(market.getExpressRange())));
					distance.setText(StringUtils.friendly_distance(market.getDistance()));
					
					rlItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UIHelper.showMarketProductList(v.getContext(), market);
						}
					});
					rlRecommendMarket.addView(marketView);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the second list's rows the same way as marketHandler and also shows or hides a status
	 * label on each row.
	 */
	private Handler restHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_SUCCESS:
				rlRecommendRest.removeAllViews();
				List<Market> marketList = (List<Market>) msg.obj;
				int marketSize = marketList.size();
				for (int i = 0; i < marketSize; i++) {
					final Market market = marketList.get(i);
					View marketView = View.inflate(getActivity(), R.layout.market_list_item, null);
					RelativeLayout rlItem = (RelativeLayout) marketView.findViewById(R.id.rl_item);
					ImageView ivMarketImage = (ImageView) marketView.findViewById(R.id.iv_info_image);
					TextView marketName = (TextView) marketView.findViewById(R.id.iv_info_title);
					RatingBar ratingBar = (RatingBar) marketView.findViewById(R.id.rb_market_rating);
					TextView sellNum = (TextView) marketView.findViewById(R.id.iv_already_sell);
					TextView sendInfo = (TextView) marketView.findViewById(R.id.iv_market_sendinfo);
					TextView distance = (TextView) marketView.findViewById(R.id.iv_market_distance);
					TextView tvStatus = (TextView) marketView.findViewById(R.id.tv_status);

					String imgUrl = URLs.URL_WEBSITE + market.getBigImage();
					DisplayImageOptions options = new DisplayImageOptions.Builder()///
							.showImageOnLoading(defaultImg)///
							.showImageOnFail(defaultImg).cacheInMemory(true).cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(imgUrl, ivMarketImage, options);
					marketName.setText(market.getName());
					String string = getResources().getString(R.string.market_already_sell);
					sellNum.setText(String.format(string, market.getSaleVolume()));
					ratingBar.setRating((float) market.getScore());
					string = getResources().getString(R.string.market_show_sendinfo);
					sendInfo.setText(String.format(string, market.getStartexpressprice(),
							market.getExpressprice(),
							StringUtils.friendly_distance(market.getExpressRange())));
					distance.setText(StringUtils.friendly_distance(market.getDistance()));
					
					rlItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UIHelper.showMarketProductList(v.getContext(), market);
						}
					});
					
					// "open" always hides the status label and "stop" always shows it. Any other
					// status falls back to StringUtils.isMarketOpen with the start and end times,
					// and the label is shown when that returns false.
					if (market.getMarketStatus().equals("open")) {
						tvStatus.setVisibility(View.GONE);
					} else if (market.getMarketStatus().equals("stop")) {
						tvStatus.setVisibility(View.VISIBLE);
					} else {
						if (StringUtils.isMarketOpen(market.getStartTime(), market.getEndTime())) {
							tvStatus.setVisibility(View.GONE);
						} else {
							tvStatus.setVisibility(View.VISIBLE);
						}
					}
					rlRecommendRest.addView(marketView);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handles one location callback, then unregisters itself and stops the client, so later fixes
	 * do not reach this listener.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix counts as usable only when it carries a non-empty city name.
			if (location != null && !TextUtils.isEmpty(location.getCity())) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				// The loaders start after the coordinates are written to the fields, so they query
				// around this fix.
				new Thread(recommendMarketThread).start();
				new Thread(recommendRestThread).start();
				
				// The parsed name is stored as both local_city and select_city, and the
				// coordinates are saved as strings alongside it.
				cityName = StringUtils.parseCityName(location.getCity());
				appContext.setProperty("local_city", cityName);
				appContext.setProperty("select_city", cityName);
				appContext.setProperty("current_latitude", String.valueOf(latitude));
				appContext.setProperty("current_longitude", String.valueOf(longitude));
				titleCity.setText(cityName);
				mLocClient.unRegisterLocationListener(this);
				mLocClient.stop();
			} else {
				mLocClient.unRegisterLocationListener(this);
				mLocClient.stop();
				
				// On failure the loaders still run with whatever the fields hold: 0.0 unless a
				// city was picked earlier. The fixed values below go only into the properties, not
				// into latitude and longitude.
				new Thread(recommendMarketThread).start();
				new Thread(recommendRestThread).start();
				loadLocationFailDialog();
				appContext.setProperty("current_latitude", String.valueOf(39.929983));
				appContext.setProperty("current_longitude", String.valueOf(116.395636));
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}
	
	@Override
	public void onStop() {
		mLocClient.stop();
		super.onStop();
	}
	
	/**
	 * Loads banners off the UI thread, then in onPostExecute rebuilds the carousel and ends the
	 * pull refresh.
	 */
	private final class BannerThread extends AsyncTask<String, Void, List<Banner>> {

		@Override
		protected List<Banner> doInBackground(String... params) {
			try {
				// Runs off the UI thread. The list is kept in a field, so a failed refresh shows
				// again whatever the last load left there.
				listBanners = ApiClient.getBannerList(appContext);
				return listBanners;
			} catch (Exception e) {
				// fall back to a single placeholder banner
				if (listBanners == null) {
					listBanners = new ArrayList<Banner>();
					// An empty Banner is added so the adapter and indicator never get a
					// zero-length list; later failures add none.
					Banner banner = new Banner();
					listBanners.add(banner);
				}
				return listBanners;
			}
		}

		@Override
		protected void onPostExecute(List<Banner> result) {
			super.onPostExecute(result);
			// A new adapter is set on every load, so a refresh replaces the banners rather than
			// merging them.
			viewFlow.setAdapter(new ImageAdapter(getActivity(), result));
			viewFlow.setmSideBuffer(result.size());// 实际图片张数
			viewFlow.setFlowIndicator(indic);
			viewFlow.setTimeSpan(4500);
			// The start position is a multiple of the banner count: 3 banners give 3000, and the
			// single placeholder gives 1000.
			viewFlow.setSelection(result.size() * 1000); // 设置初始位置
			viewFlow.startAutoFlowTimer(); // 启动自动播放
			layersLayout.setView(viewFlow);
			// Ends the pull animation here for both the first load and a pull refresh, then stamps
			// the label with the finish time.
			mPullScrollView.onPullDownRefreshComplete();
			setLastUpdateTime();
		}
	}
}
