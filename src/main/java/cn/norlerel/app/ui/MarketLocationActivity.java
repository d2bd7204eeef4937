/*
 * Reads the market from the intent, titles the screen with its name, marks its coordinates on the
 * map and centres there, forwarding the lifecycle calls to the MapView.
 */
package cn.norlerel.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Market;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * The map centred on the market (the "market" extra) with its marker.
 */
public class MarketLocationActivity extends BaseActivity {

	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_location);
		// The extra must be present; a missing market fails at the next line.
		Market market = (Market) getIntent().getSerializableExtra("market");
		((TextView) findViewById(R.id.acitivity_name)).setText(market.getName());
		mMapView = (MapView) findViewById(R.id.bmapView);
		BaiduMap map = mMapView.getMap();
		LatLng point = new LatLng(market.getLatitude(), market.getLongitude());
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(16f));
		map.addOverlay(new MarkerOptions().position(point)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
		// Centring is a separate status update after the zoom, so the camera ends at zoom 16 over
		// the marker.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view keeps its own rendering state and must receive resume, pause and destroy
		// from the activity.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
