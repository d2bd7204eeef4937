/*
 * Lists nearby markets, or restaurants when the shop_type extra is non-zero, in a pull-to-refresh
 * list paged ten at a time. initView starts a location client. Each fix, or a failed fix with
 * stored fallback coordinates, calls initData, which attaches the adapter and triggers a pull-down
 * refresh. Refreshes and scroll loads run GetDataTask, which fetches a page for the current
 * coordinates and merges it into lvMarketData, the list the adapter shows. pageIndex and mIsStart
 * are set by the refresh callbacks on the UI thread and read by the background fetch.
 */
package cn.norlerel.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewMarketAdapter;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarketListActivity extends BaseActivity {
	/**
	 * 0 selects markets; any other value selects restaurants, for the title, the fetch and the
	 * map.
	 */
	private int shopType = 0;
	private TextView activityName;
	private Button btnShowMap;
	private TextView currentLocation;
	private PullToRefreshListView marketList;
	private ListView mListView;
	private View.OnClickListener clickListener;
	private AppContext appContext;
	private int lvMarketSumData;
	private ListViewMarketAdapter marketAdapter;
	private double latitude;
	private double longitude;
	/**
	 * Formats the last-update label, e.g. "03-07 14:05".
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True for a pull-down refresh, which replaces the list; false for a scroll load, which
	 * appends a page.
	 */
	private boolean mIsStart = true;
	/**
	 * Skips locating on the automatic refresh that each fix starts, because that refresh already
	 * follows a fresh fix.
	 */
	private boolean isFirstRequest = true;
	/**
	 * One-based page number sent with the next fetch.
	 */
	private int pageIndex = 1;
	/**
	 * Backing list shared with marketAdapter; it is changed only in onPostExecute, on the UI
	 * thread.
	 */
	private List<Market> lvMarketData = new ArrayList<Market>();
	public LocationClient mLocClient =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketlist);
		appContext = (AppContext) getApplication();
		shopType = getIntent().getIntExtra("shop_type", 0);
		initView();
	}

	private void initView() {
		activityName = ((TextView) findViewById(R.id.acitivity_name));
		activityName.setText(shopType == 0 ? R.string.home_near_market : R.string.home_near_restaurant);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		btnShowMap = (Button) findViewById(R.id.btn_showmap);
		btnShowMap.setVisibility(View.VISIBLE);
		currentLocation = ((TextView) findViewById(R.id.current_location));
		btnShowMap.setOnClickListener(clickListener);
		marketList = (PullToRefreshListView) findViewById(R.id.market_list);
		marketList.setPullLoadEnabled(false);
		marketList.setScrollLoadEnabled(true);
		marketAdapter = new ListViewMarketAdapter(this, lvMarketData, R.layout.market_list_item);
		mLocClient = ((AppContext) getApplication()).getLocationClient();
		LocationClientOption option = ((AppContext)getApplication()).getLocationClientOption();
		mLocClient = new LocationClient(this);
		// The listener is registered before start so the first fix reaches it.
		mLocClient.registerLocationListener(new MyLocationListener());
		mLocClient.setLocOption(option);
		mLocClient.start();
		mListView = marketList.getRefreshableView();
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// parent.getAdapter() is the adapter the ListView uses; when header or footer
				// views are added it wraps marketAdapter and returns null for those rows, which
				// the check skips.
				Market market = (Market) parent.getAdapter().getItem(position);
				if(market != null){
					UIHelper.showMarketProductList(view.getContext(), market);
				}
			}
		});
		marketList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A manual pull restarts locating while still fetching with the old coordinates;
				// the resulting fix calls initData and refreshes again.
				if(!isFirstRequest){
					mLocClient.start();
				}
				isFirstRequest = false;
				mIsStart = true;
				pageIndex = 1;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsStart = false;
				pageIndex++;
				new GetDataTask().execute();
			}
		});
	}
	
	private void initData() {
		// Setting the adapter here also marks that a fix or fallback has arrived, which onRestart
		// checks.
		mListView.setAdapter(marketAdapter);
		setLastUpdateTime();
		marketList.doPullRefreshing(true, 500);
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		marketList.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A zero time yields an empty label instead of the epoch date.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, List<Market>> {

		@Override
		protected List<Market> doInBackground(Void... params) {
			List<Market> newData = null;
			try {
				// The page size 10 must match the 10 used in onPostExecute for the last-page test
				// and the page recount.
				newData = appContext.getMarketDataList(pageIndex, 10, latitude, longitude, mIsStart, shopType);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return newData;
		}

		@Override
		protected void onPostExecute(List<Market> result) {
			boolean hasMoreData = true;
			if (mIsStart) {
				// A failed refresh (null) keeps the list shown, and paging goes on after its last
				// page.
				if(null != result){
					lvMarketData.clear();
					lvMarketData.addAll(result);
				}
			} else if (null != result) {
				// Example: 20 items shown and 7 returned gives end 27 < 30, so there are no more
				// pages.
				lvMarketSumData = lvMarketData.size();
				int end = lvMarketSumData + result.size();
				// A page shorter than the 10 asked for is the last one.
				if (end < lvMarketSumData + 10) {
					hasMoreData = false;
				}
				lvMarketData.addAll(result);
			}
			// After a failure hasMoreData stays true, so scrolling can try again.
			if (result == null) {
				// Recomputes the last loaded page as the ceiling of size/10: 23 items give 3, so
				// the next scroll asks for page 4; 30 items after a failed page-4 request give 3,
				// so page 4 is asked again.
				pageIndex = (lvMarketData.size() + 9) / 10;
				UIHelper.ToastMessage(MarketListActivity.this, R.string.app_loading_fail);
			}
			marketAdapter.notifyDataSetChanged();
			marketList.onPullDownRefreshComplete();
			marketList.onPullUpRefreshComplete();
			marketList.setHasMoreData(hasMoreData);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Marks that the refresh initData starts follows this fix, so onPullDownToRefresh does
			// not restart locating.
			isFirstRequest = true;
			if (location == null || TextUtils.isEmpty(location.getCity())) {
				UIHelper.ToastMessage(MarketListActivity.this, R.string.map_locate_fail);
				initData();
				currentLocation.setText(R.string.current_location_fail);
				// Both stored properties must parse as doubles, or parseDouble throws.
				latitude = Double.parseDouble(appContext.getProperty("current_latitude"));
				longitude = Double.parseDouble(appContext.getProperty("current_longitude"));
				// Locating stops after one result; a later manual pull starts it again.
				mLocClient.stop();
			} else {
				String locationTip = getResources().getString(R.string.current_location_show);
				currentLocation.setText(String.format(locationTip,location.getAddrStr()));
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				initData();
				mLocClient.stop();
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy may run without the client having been created.
		if (mLocClient != null){
			mLocClient.stop();
		}
	}
	
	@Override
	public void onStop() {
		// Stops locating whenever the activity leaves the screen; the initial list load depends on
		// a fix, so onRestart starts locating again while none has come.
		mLocClient.stop();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The adapter is null only when initData never ran, which is the case the onStop comment
		// describes.
		if (mListView.getAdapter() == null) {
			mLocClient.start();
		}
	}

	/**
	 * 点击事件
	 */
	{
		clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_showmap:
					UIHelper.showMarketMap(MarketListActivity.this, shopType);
					break;
				default:
					break;
				}
			}
		};
	}
}
