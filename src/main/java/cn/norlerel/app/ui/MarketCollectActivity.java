/*
 * Lists the user's saved markets in pages of ten, filtered by a radio group into all, market or
 * restaurant entries. Pull-down resets to page 1 and replaces the list; pull-up requests the next
 * page and appends it. GetDataTask fetches in the background, and its onPostExecute merges the
 * result and settles pageIndex and the has-more flag. Changing the filter clears the list and
 * starts a fresh refresh, and tapping an entry opens that market's product list.
 */
package cn.norlerel.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewMarketCollectAdapter;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarketCollectActivity extends BaseActivity {

	/**
	 * Values sent as the type argument; type stays empty for the "all" button and at start.
	 */
	private static final String COLLECT_MARKET = "0";
	private static final String COLLECT_RESTAURANT = "1";
	private TextView activityName;
	private RadioGroup radioGroup;
	private AppContext appContext;
	private ListView mListView;
	private PullToRefreshListView marketListView;// 超级市场列表
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private boolean mIsStart = true;
	/**
	 * 1-based page of the latest request, counted in pages of 10 rows.
	 */
	private int pageIndex = 1;
	private String type = "";

	// 超级市场数据
	private List<Market> lvMarketData = new ArrayList<Market>();

	private ListViewMarketCollectAdapter marketAdapter; // 超级市场适配器。
	private int lvMarketSumData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_collect);
		appContext = (AppContext) getApplication();
		initView();
		initData();
	}

	/**
	 * 初始化视图组件
	 */
	private void initView() {
		activityName = (TextView) findViewById(R.id.acitivity_name);
		activityName.setText(R.string.home_collection);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		radioGroup = (RadioGroup) findViewById(R.id.rg_collect_type);
		radioGroup.setOnCheckedChangeListener(checkChangeListener);

		// 商户列表
		marketListView = new PullToRefreshListView(this);
		marketListView = (PullToRefreshListView) findViewById(R.id.market_list);
		marketListView.setPullLoadEnabled(false);
		marketListView.setScrollLoadEnabled(true);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		marketAdapter = new ListViewMarketCollectAdapter(MarketCollectActivity.this, lvMarketData, R.layout.market_list_item);
		mListView = marketListView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setAdapter(marketAdapter);
		// 设置滑动监听
		marketListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = true;
						pageIndex = 1;
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsStart = false;
						// The page counter advances before the request is made; onPostExecute sets it
						// back to the pages shown if the request fails.
						pageIndex = pageIndex + 1;
						new GetDataTask().execute();
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Market market = (Market) parent.getAdapter().getItem(
								position);
						if (market != null) {
							UIHelper.showMarketProductList(view.getContext(), market);
						}
					}
				});

		setLastUpdateTime();
		// 刷新数据
		marketListView.doPullRefreshing(true, 500);
	}

	private class GetDataTask extends AsyncTask<Void, Void, List<Market>> {

		@Override
		protected List<Market> doInBackground(Void... params) {
			// Any AppException is only logged and turns into null, which onPostExecute treats as
			// failure; the request uses the logged-in user's uuid from AppContext.user.
			List<Market> newData = null;
			try {
				newData = appContext.getMarketFavoriteList(AppContext.user.uuid, pageIndex,
						10, mIsStart, type);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return newData;
		}

		@Override
		protected void onPostExecute(List<Market> result) {

			boolean hasmore = true;
			if (mIsStart) {
				// A failed refresh (null) keeps the list shown, and paging goes on after its last
				// page.
				if (result != null) {
					lvMarketData.clear();
					lvMarketData.addAll(result);
				}
			} else if (result != null) {
				lvMarketSumData = lvMarketData.size();
				// Example: 20 rows shown and 7 returned give sumData 27, below 30, so hasmore
				// becomes false.
				int sumData = lvMarketSumData + result.size();
				// A page shorter than the 10 asked for is the last one.
				if (sumData < lvMarketSumData + 10) {
					hasmore = false;
				}
				lvMarketData.addAll(result);
			}
			if (result == null) {
				// Rounds the shown rows up to whole pages: 25 rows give (25 + 9) / 10 = 3, so the
				// next pull-up asks for page 4.
				pageIndex = (lvMarketData.size() + 9) / 10;
				UIHelper.ToastMessage(MarketCollectActivity.this, R.string.app_loading_fail);
			}
			marketAdapter.notifyDataSetChanged();
			marketListView.onPullDownRefreshComplete();
			marketListView.onPullUpRefreshComplete();
			// hasmore stays true after a refresh or a failure, so scroll loading stays available.
			marketListView.setHasMoreData(hasmore);
			setLastUpdateTime();

			super.onPostExecute(result);
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		marketListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	/**
	 * 选择监听
	 */
	private RadioGroup.OnCheckedChangeListener checkChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int i) {
			// Reads the group's checked id rather than the callback argument.
			int radioId = radioGroup.getCheckedRadioButtonId();
			switch (radioId) {
			case R.id.rb_collect_all:
				type="";
				break;
			case R.id.rb_collect_market:
				type = COLLECT_MARKET;
				break;
			case R.id.rb_collect_restaurant:
				type = COLLECT_RESTAURANT;
				break;
			}
			// Old rows are cleared before the refresh, so entries of the previous filter do not
			// stay on screen.
			lvMarketData.clear();
			marketAdapter.notifyDataSetChanged();
			marketListView.doPullRefreshing(true, 500);
		}
	};

	/**
	 * 各种按钮点击监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			}
		}
	};

}
