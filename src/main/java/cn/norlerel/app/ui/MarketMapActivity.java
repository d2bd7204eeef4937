/*
 * Shows nearby shops of one kind on a map around the device's location, and lets the user open a
 * shop's panel, product list or details. onCreate sets up the map and a location client. onStart
 * starts the client. Each fix in MyLocationListener recenters the map when needed, stops the
 * client and starts a thread that fetches shops around the stored coordinates. The fetch result
 * travels as a Message to handler, which redraws all markers through setOverLay, each marker
 * carrying its Market in a bundle. Tapping a marker opens an info window and fills the shop panel
 * through popupInfo; tapping the map hides both.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;

import java.util.List;

public class MarketMapActivity extends BaseActivity {

	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	public AppContext appContext;
	private RelativeLayout rlMerchantInfo;
	/**
	 * Shop kind from the "shop_type" extra. 0 picks the market title and any other value the
	 * restaurant title; the value is passed unchanged to the shop query.
	 */
	private int shopType = 0;
	/**
	 * Both fields are overwritten on each pass of setOverLay, so after a redraw they hold the last
	 * shop and marker added. The marker click handler reads its own shop from the marker's bundle
	 * instead.
	 */
	private Market market;
	private Marker marker;
	private LocationClient mLocClient;
	/**
	 * Last fix written by the location listener. Both stay 0.0 until a fix arrives, and they serve
	 * as the centre of the shop query and the start point of navigation.
	 */
	private double currentLatitude,currentLongitude;
	private boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Set by requestLocation and cleared by the next fix, so a manual request recenters the map
	 * once, just as the first fix does.
	 */
	private boolean isRequest = false;// 是否手动触发请求定位
	private Button btnCurrentLocation;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.current_location:
				// The listener stops the client after every fix, so the button restarts it first;
				// requestLocation only sends its request when the client reports being started.
				mLocClient.start();
				requestLocation();
				break;
			}
		}
	};
	private BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {

		@Override
		public boolean onMapPoiClick(MapPoi arg0) {
			return false;
		}

		@Override
		public void onMapClick(LatLng arg0) {
			// A tap on empty map closes both the shop panel and the info window opened by a marker
			// tap.
			rlMerchantInfo.setVisibility(View.GONE);
			mBaiduMap.hideInfoWindow();
		}

	};

	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(final Marker marker) {
			// setOverLay stored the Market in the marker's bundle under this same key.
			final Market market = (Market) marker.getExtraInfo().get("market");

			// 创建InfoWindow展示的view
			TextView location = new TextView(getApplicationContext());
			location.setBackgroundResource(R.drawable.location_tips);
			location.setPadding(30, 20, 30, 50);
			location.setText(market.getName());
			// 为弹出的InfoWindow添加点击事件
			LatLng ll = marker.getPosition();
			// The marker position is moved 47 screen pixels up and converted back to map
			// coordinates, so the window sits above the marker icon instead of on its anchor.
			// Because the shift is in pixels, its map distance changes with zoom.
			android.graphics.Point p = mBaiduMap.getProjection()
					.toScreenLocation(ll);
			p.y -= 47;
			LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);

			InfoWindow mInfoWindow = new InfoWindow(location, llInfo,
					new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							mBaiduMap.hideInfoWindow();
						}
					});
			mBaiduMap.showInfoWindow(mInfoWindow);
			// 显示商店的信息
			rlMerchantInfo.setVisibility(View.VISIBLE);
			popupInfo(rlMerchantInfo, market);
			// Returning true marks the tap as handled here.
			return true;
		}
	};

	// 加载商店的数据到地图中
	private Runnable loadMarketsRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// Runs on a worker thread started for each location fix, so the blocking fetch
				// stays off the UI thread. Its list, or its exception, reaches the UI only through
				// handler.
				List<Market> list = appContext.getMarketDataList(
						1, 50, currentLatitude, currentLongitude, true,shopType);
				// On success what carries the list size. An empty list gives 0, which still
				// reaches setOverLay and just clears the map; -1 is kept for failure.
				msg.what = list.size();
				msg.obj = list;
			} catch (AppException e) {
				e.printStackTrace();
				msg.what = -1;
				msg.obj = e;
			}
			Bundle params = new Bundle();
			msg.setData(params);
			handler.sendMessage(msg);

		}
	};

	private Handler handler = new Handler() {
		// Created on the main thread during field setup, so messages are handled there, where map
		// overlays may be changed.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what >= 0) {
				setOverLay((List<Market>) msg.obj);
			} else if (msg.what == -1) {
				// 加载异常
				UIHelper.ToastMessage(
						MarketMapActivity.this,
						getResources().getText(R.string.app_data_load_wrong)
								.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidumap);
		appContext = (AppContext) getApplicationContext();
		// 获取是哪一种商店
		shopType = getIntent().getIntExtra("shop_type", 0);
		initMapView();
		// getCurrentLocation only configures the client; onStart, which follows onCreate, starts
		// it.
		getCurrentLocation();
	}

	/**
	 * 初始化地图View、添加事件监听
	 */
	private void initMapView() {
		// 显示返回按钮
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		rlMerchantInfo = (RelativeLayout) findViewById(R.id.rl_merchant_info);

		// 设置窗口标题
		TextView titleTv = (TextView) findViewById(R.id.acitivity_name);
		titleTv.setText(shopType == 0 ? R.string.home_near_market
				: R.string.home_near_restaurant);
		btnCurrentLocation = (Button) findViewById(R.id.current_location);
		btnCurrentLocation.setOnClickListener(clickListener);
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 把地图比例缩放到16
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
		mBaiduMap.setMapStatus(msu);
		// 设置地图的Marker监听事件
		mBaiduMap.setOnMarkerClickListener(markerClickListener);
		// 设置地图事件监听（点到空白处消失Marker的详细信息）
		mBaiduMap.setOnMapClickListener(mapClickListener);
	}

	/**
	 * 获取当前的位置信息
	 */
	private void getCurrentLocation() {
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new MyLocationListener());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms interval, though the listener calls stop on each fix it receives.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
	}

	/**
	 * 在地图上绘制一组点
	 */
	private void setOverLay(List<Market> marketList) {
		// 清掉现有的Marker，再添加新的
		mBaiduMap.clear();
		for (int i = 0, size = marketList.size(); i < size; i++) {
			market = marketList.get(i);
			LatLng point = new LatLng(market.getLatitude(),
					market.getLongitude());
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_gcoding);
			// Every marker gets the same icon and its own Bundle holding the Market, which
			// markerClickListener reads back.
			OverlayOptions option = new MarkerOptions().position(point).icon(
					bitmap);
			marker = (Marker) mBaiduMap.addOverlay(option);
			Bundle bundle = new Bundle();
			bundle.putSerializable("market", market);
			marker.setExtraInfo(bundle);
		}
	}

	protected void popupInfo(RelativeLayout mMarkerLy, final Market market) {
		// The holder is built on the first call and kept in the panel's tag, so the findViewById
		// lookups run once and later calls reuse it.
		if (mMarkerLy.getTag() == null) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.merchantName = (TextView) mMarkerLy
					.findViewById(R.id.merchant_name);
			viewHolder.merchantLocation = (TextView) mMarkerLy
					.findViewById(R.id.merchant_location);
			viewHolder.merchantSendprice = (TextView) mMarkerLy
					.findViewById(R.id.merchant_sendprice);
			viewHolder.merchantDistance = (TextView) mMarkerLy
					.findViewById(R.id.merchant_distance);
			viewHolder.btnEnterMarket = (Button) mMarkerLy
					.findViewById(R.id.btn_enter_market);
			viewHolder.btnShowDetails = (Button) mMarkerLy
					.findViewById(R.id.btn_showdetails);
			mMarkerLy.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) mMarkerLy.getTag();
		viewHolder.merchantName.setText(market.getName());
		viewHolder.merchantLocation.setText(market.getAddress());
		// The format takes the start price, the express price and the express range as a friendly
		// distance, in that order.
		String format = getResources().getString(R.string.market_show_sendinfo);
		viewHolder.merchantSendprice
				.setText(String.format(format, market.getStartexpressprice(),
						market.getExpressprice(),
						StringUtils.friendly_distance(market.getExpressRange())));
		viewHolder.merchantDistance.setText(StringUtils.friendly_distance(market.getDistance()));
		
		// Listeners are replaced on every call, so both buttons act on the shop shown most
		// recently.
		viewHolder.btnEnterMarket.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.showMarketProductList(MarketMapActivity.this, market);				
			}
		});
		viewHolder.btnShowDetails.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.showMarketDetail(MarketMapActivity.this, market, null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}

	/**
	 * 开始百度地图导航
	 * 
	 * @param merchantLatitide
	 * @param merchantLongitude
	 */
	public void startNavi(double merchantLatitide, double merchantLongitude) {
		// Navigation starts from the last fix, or from 0,0 if no fix has arrived yet.
		LatLng pt1 = new LatLng(currentLatitude, currentLongitude);
		LatLng pt2 = new LatLng(merchantLatitide, merchantLongitude);
		// 构建 导航参数
		NaviPara para = new NaviPara();
		para.startPoint = pt1;
		para.startName = "从这里开始";
		para.endPoint = pt2;
		para.endName = "到这里结束";

		// If the Baidu Maps app cannot navigate, a dialog offers to install it or to fall back to
		// web navigation between the same two points.
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaiduMapNavigation.getLatestBaiduMapApp(MarketMapActivity.this);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The web fallback gets a fresh NaviPara holding only the two points,
							// without the start and end names.
							NaviPara para = new NaviPara();
							para.startPoint = pt1;
							para.endPoint = pt2;
							BaiduMapNavigation.openWebBaiduMapNavi(para, MarketMapActivity.this);
						}
					});

			builder.create().show();
		}
	}

	@Override
	protected void onStart() {
		// 开启图层定位
		mBaiduMap.setMyLocationEnabled(true);
		// The client is created in onCreate; it is started only if it is not already running.
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// 关闭图层定位
		mBaiduMap.setMyLocationEnabled(false);
		// Stopping the client here pairs with the start in onStart, so no fixes arrive while the
		// activity is hidden.
		mLocClient.stop();
		super.onStop();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null)
				return;
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(currentLatitude).longitude(currentLongitude)
					.build();
			mBaiduMap.setMyLocationData(locData);
			// Only the first fix, or the one after requestLocation, moves the camera. Other fixes
			// just update the location dot.
			if (isFirstLoc || isRequest) {
				isFirstLoc = false;
				isRequest = false;
				LatLng ll = new LatLng(currentLatitude, currentLongitude);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			// After this stop, a new start is needed for the next fix, either from onStart or from
			// the button. Every fix also starts a new shop fetch around it.
			mLocClient.stop();
			// 定位到指定坐标后，加载
			new Thread(loadMarketsRunnable).start();
		}

	}

	public void requestLocation() {
		UIHelper.ToastMessage(MarketMapActivity.this, R.string.map_locating);
		isRequest = true;
		// If the client is not running, the flag still stays set, so the next fix that arrives
		// recenters the map.
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.requestLocation();
		}

	}

	private class ViewHolder {
		TextView merchantName;
		TextView merchantLocation;
		TextView merchantSendprice;
		TextView merchantDistance;
		Button btnEnterMarket;
		Button btnShowDetails;
	}

}
