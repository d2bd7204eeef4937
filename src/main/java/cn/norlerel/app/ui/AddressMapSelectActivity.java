/*
 * Lets the user pick a delivery point on a Baidu map and returns its latitude, longitude and
 * address text to the caller. A one-shot location fix fills the coordinates and the address field,
 * then stops the client. On the first fix, or after the current-location button, it also centres
 * the map. Whenever the user finishes moving the map, the new centre becomes the chosen point and
 * is reverse-geocoded into the editable address field. Submit checks the network and a non-empty
 * address, then sends RESULT_OK with the three extras. The coordinates are shared state written by
 * both the location listener and the map-move listener.
 */
package cn.norlerel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.MyIcon;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class AddressMapSelectActivity extends BaseActivity implements
        OnGetGeoCoderResultListener {
    private TextView activity_name;
    public AppContext appContext;
    private Button btnSubimit;
    private Button btnCurrentLocation;// 当前位置定位，在地图中实现
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;

    // 定位相关
    LocationClient mLocClient;
    private GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用

    /**
     * Cleared by the first fix received, so only that fix recentres the map automatically.
     */
    private boolean isFirstLoc = true;// 是否首次定位
    /**
     * Set by requestLocation and cleared by the next fix, which then recentres the map as well.
     */
    private boolean isRequest = false; // 是否手动触发请求定位

    /**
     * Stays 0.0 until a location fix or a finished map move sets it; whichever happened last is
     * what submit sends.
     */
    private double currentLatitude = 0.0d;// 当前维度
    private double currentLongitude = 0.0d;// 当前经度
    private String address;

    EditText showAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmapselect);
        appContext = (AppContext) getApplicationContext();
        initMapView();
        getCurrentLocation();
    }

    /**
     * 初始化MapView控件
     */
    private void initMapView() {
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);// 逆地理编码
        MyIcon myIcon = new MyIcon(this);
        // The MyIcon view is added on top of the whole window at match-parent size, above the
        // layout set in onCreate.
        this.getWindow().addContentView(myIcon, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        btnCurrentLocation = (Button) findViewById(R.id.current_location);
        btnCurrentLocation.setOnClickListener(clickListener);

        activity_name = (TextView) findViewById(R.id.acitivity_name);
        activity_name.setText(R.string.activity_map);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        showAddr = (EditText) findViewById(R.id.showAddr);
        mMapView = (MapView) findViewById(R.id.bmapView);
        /**
         * 长按执行事件方法
         */
        mMapView.setLongClickable(true);

        btnSubimit = (Button) findViewById(R.id.submit_button);
        btnSubimit.setOnClickListener(clickListener);

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);

        mBaiduMap.setOnMapStatusChangeListener(changeListener);
        // 设置缩放级别
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16f);
        // Sets the initial zoom level to 16 before any location is known.
        mBaiduMap.setMapStatus(msu);
    }


    /**
     * 百度地图监听事件
     */
    private BaiduMap.OnMapStatusChangeListener changeListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        	// Clearing the text lets the "locating" hint show while the map moves, until the
        	// reverse-geocode result arrives.
        	showAddr.setText("");
            showAddr.setHint(R.string.map_locating);
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // The selected point is the map centre, not a tapped position.
            LatLng target = mBaiduMap.getMapStatus().target;
            currentLatitude = target.latitude;
            currentLongitude = target.longitude;
            // 调用逆地理编码
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(target));
            showAddr.setHint(R.string.address_detailsaddress_prompt);
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }
    };
    /**
     * 点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit_button:// 提交按钮
                    if (!appContext.isNetworkConnected()) {
                        UIHelper.ToastMessage(AddressMapSelectActivity.this,
                                R.string.network_not_connected);
                    } else {
                        // Trimmed first, so an address of only spaces is rejected as empty.
                        address = showAddr.getText().toString().trim();
                        if (StringUtils.isEmpty(address)) {
                            // 提示输入
                            UIHelper.ToastMessage(AddressMapSelectActivity.this,
                                    R.string.address_add_prompt_null);
                        } else {
                            Intent intent = new Intent();
                            // 传递数据
                            intent.putExtra("latitude", currentLatitude);
                            intent.putExtra("longitude", currentLongitude);
                            intent.putExtra("address", address);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
                case R.id.current_location:// 当前位置
                    // The listener stops the client after each fix, so it is started again here;
                    // requestLocation only asks for a fix while the client is started.
                    mLocClient.start();
                    requestLocation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取当前位置
     */
    private void getCurrentLocation() {
        mLocClient = new LocationClient(this); // 声明LocationClient类
        MyLocationListener myListener = new MyLocationListener();
        mLocClient.registerLocationListener(myListener); // 注册监听函数
        // Location options come from the application object rather than being built here.
        LocationClientOption option = appContext.getLocationClientOption();
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a null or failed result the field keeps its current text, which is empty after a map
        // move.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
            return;
        }
        // This local variable shadows the field of the same name; the field is only set on submit.
        String address = result.getAddress();
        showAddr.setText(address);
    }

    /**
     * 添加请求定位监听事件
     */
    public void requestLocation() {
        // 显示定位
        UIHelper.ToastMessage(this, R.string.map_locating);
        isRequest = true;
        // 若定位客户端开启，则请求
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.requestLocation();
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // 位置为空时不处理
            if (location == null)
                return;
            // Overwrites any point picked by moving the map with the device's own position.
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            // 设置定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 设置定位方向
                    .direction(100).latitude(currentLatitude)
                    .longitude(currentLongitude).build();
            mBaiduMap.setMyLocationData(locData);
            // 首次定位或手动请求定位时移动地图中心
            if (isFirstLoc || isRequest) {
                isFirstLoc = false;
                isRequest = false;
                LatLng ll = new LatLng(currentLatitude, currentLongitude);
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
            // The fix's address text replaces whatever is in the field.
            showAddr.setText(location.getAddrStr());
            // Stopped after one fix; the current-location button must start it again.
            mLocClient.stop();
        }
    }

    @Override
    protected void onPause() {
        // The map view is paused and resumed together with the activity.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // 停止定位
        if (mLocClient != null)
            mLocClient.stop();
        // The geocoder and the map view are released here, after the location client is stopped.
        mSearch.destroy();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        super.onDestroy();
    }
}
