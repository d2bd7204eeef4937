/*
 * Shows a market search screen: llSearchLayout holds the saved-history list and a text box with
 * suggestions, and a pull-to-refresh list shows paged market results. A search, started from the
 * button or from a history row, sets keyword, hides llSearchLayout and starts a refresh of the
 * results list. The pull-down listener resets to page 1 and the pull-up listener moves to the next
 * page; each launches GetDataTask. GetDataTask fetches ten markets for keyword on a background
 * thread and merges them into lvMarketData on the UI thread. pageIndex, mIsNewSearch and keyword
 * are shared state: the listeners and click handlers set them, and the task reads them.
 */
package cn.norlerel.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewMarketAdapter;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.SearchHistory;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.ClearAutoCompleteEditText;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 市场搜索列表
 */
public class SearchActivity extends BaseActivity {
	private PullToRefreshListView marketList;
	private ListView mListView;
	private LinearLayout llSearchLayout;
	private ClearAutoCompleteEditText searchText;
	private Button btnSearch;
	private Button btnClearHistory;
	private ListView lvSearchListView;
	/**
	 * Backing list owned by marketAdapter; GetDataTask clears or appends to it and then calls
	 * notifyDataSetChanged so the rows follow.
	 */
	private List<Market> lvMarketData;
	private ListViewMarketAdapter marketAdapter;
	/**
	 * Row count before the latest page is appended, used by the has-more check in onPostExecute.
	 */
	private int lvMarketSumData;
	private List<SearchHistory> searchHistoryList;
	private String keyword;
	private SimpleAdapter historyAdapter;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True makes the next GetDataTask result replace the list; false makes it append. It is also
	 * passed to the fetch itself.
	 */
	private boolean mIsNewSearch = true;
	/**
	 * 1-based number of the page the next GetDataTask requests, with ten rows per page.
	 */
	private int pageIndex = 1;
	private AppContext appContext;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		appContext = (AppContext) getApplication();
		lvMarketData = new ArrayList<Market>();
		initView();
	}

	private void initView() {
		llSearchLayout = (LinearLayout) findViewById(R.id.ll_search_layout);

		marketList = (PullToRefreshListView) findViewById(R.id.market_list);
		marketList.setPullLoadEnabled(false);
		marketList.setScrollLoadEnabled(true);
		marketAdapter = new ListViewMarketAdapter(SearchActivity.this,lvMarketData, R.layout.market_list_item);

		searchText = (ClearAutoCompleteEditText) findViewById(R.id.search_auto_text);
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnClearHistory = (Button) findViewById(R.id.btn_clear_history);
		btnSearch.setOnClickListener(clickListener);
		btnClearHistory.setOnClickListener(clickListener);
		lvSearchListView = (ListView) findViewById(R.id.lv_search_list);
		// History is read from the database here; later reloads replace searchHistoryList rather
		// than change it in place.
		searchHistoryList = DBOperate.getSearchHistoryList(searchHistoryList, SearchActivity.this);
		setListViewData();
		searchText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Rebuilds the suggestion adapter on every touch so it follows the current
				// searchHistoryList; returning false lets the text box still handle the touch as
				// usual.
				initAutoComplete("history", searchText);
				return false;
			}
		});

		mListView = marketList.getRefreshableView();
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose item is null are ignored; otherwise the product list of the tapped
				// market opens.
				Market market = (Market) parent.getAdapter().getItem(position);
				if(market != null)
					UIHelper.showMarketProductList(view.getContext(), market);
			}
		});
		marketList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down is a new search, so the task will replace lvMarketData with page 1.
				mIsNewSearch = true;
				pageIndex = 1;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up reads the page after the last one loaded. pageIndex is incremented
				// before the task runs, so the task reads the new value.
				mIsNewSearch = false;
				pageIndex++ ;
				new GetDataTask().execute();
			}
		});

		// 设置已经加载的数据
		mListView.setAdapter(marketAdapter);
		setLastUpdateTime();
	}

	/**
	 * 设置历史搜索数据
	 */
	private void setListViewData() {
		// Builds one map per history entry under the key search_text, which the SimpleAdapter
		// binds to the R.id.search_text view. A new adapter replaces the old one on each call, so
		// the view shows exactly the current searchHistoryList.
		int count = searchHistoryList.size();
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		for (int i = 0; i < count; i++) {
			Map<String, String> map;
			map = new HashMap<String, String>();
			map.put("search_text", searchHistoryList.get(i).getName());
			dataList.add(map);
		}
		historyAdapter = new SimpleAdapter(this, dataList,
				R.layout.search_list_item, new String[] { "search_text" },
				new int[] { R.id.search_text });
		lvSearchListView.setAdapter(historyAdapter);
		lvSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 获取搜索关键字
				Map<String, String> keyMap = (Map<String, String>) parent.getAdapter().getItem(position);
				// keyword is what GetDataTask searches for, so it must be set before the refresh
				// starts.
				keyword = keyMap.get("search_text");

				if(!StringUtils.isEmpty(keyword)){
					searchText.setText(keyword);
					llSearchLayout.setVisibility(View.GONE);
					marketAdapter.notifyDataSetChanged();
					// Unlike the search button, old results are not cleared first; they stay on
					// screen until a new-search result replaces them.
					marketList.doPullRefreshing(true, 500);
				}
			}
		});
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * 自动补全自动完成的内容
	 */
	private void initAutoComplete(String field, ClearAutoCompleteEditText autoCompleteTextView) {
		// Copies each history name into an array for a one-line dropdown adapter; with an empty
		// history nothing is set and the box keeps whatever adapter it already had.
		int count = searchHistoryList.size();
		if (count > 0) {
			String[] histories = new String[count];
			for (int i = 0; i < count; i++) {
				histories[i] = searchHistoryList.get(i).getName();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, histories);
			autoCompleteTextView.setAdapter(adapter);
			autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ClearAutoCompleteEditText auto = (ClearAutoCompleteEditText) v;
					if (hasFocus) {
						auto.showDropDown(); // 自动显示DropDown下拉的内容
					}
				}
			});
		}
	}

	/**
	 * 按钮的处理
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_search:
				// 点击搜索按钮，按输入的文字搜索
				String content = searchText.getText().toString().trim();
				// Blank or whitespace-only input does nothing.
				if (!StringUtils.isEmpty(content)) {

					// 保存输入记录的方法
					if (!DBOperate.isSearchContentExists(content,SearchActivity.this)){
						DBOperate.addSearchHistory(content, SearchActivity.this);
					}
					// Reloads history so the suggestions built on the next touch include this
					// entry.
					searchHistoryList = null;
					searchHistoryList = DBOperate.getSearchHistoryList(searchHistoryList, SearchActivity.this);
					// 隐藏搜索内容
					llSearchLayout.setVisibility(View.GONE);

					keyword = content;
					// Old results are cleared and shown empty before the new search is fetched.
					lvMarketData.clear();
					marketAdapter.notifyDataSetChanged();
					marketList.doPullRefreshing(true, 500);
				}
				break;
			case R.id.btn_clear_history:
				// 清空搜索记录
				DBOperate.delSearchHistory(SearchActivity.this);
				searchHistoryList = null;
				searchHistoryList = DBOperate.getSearchHistoryList(searchHistoryList, SearchActivity.this);
				// Rebuilds the history view from the reloaded list.
				setListViewData();
				break;

			default:
				break;
			}
		}
	};

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		marketList.setLastUpdatedLabel(text);
	}

	/**
	 * Returns an empty string for 0; any other time is shown as month-day and 24-hour time in the
	 * MM-dd HH:mm pattern.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	/**
	 * Fetches one page of results off the UI thread and applies it on the UI thread; a null result
	 * means the fetch failed.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Market>> {

		@Override
		protected List<Market> doInBackground(Void... params) {
			List<Market> lvData = null;
			try {
				// Requests page pageIndex with ten rows; an AppException is printed and leaves
				// lvData null.
				lvData = appContext.getMarketSearchList(pageIndex, 10, 29.888907, 121.554809, mIsNewSearch, keyword);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return lvData;
		}

		@Override
		protected void onPostExecute(List<Market> result) {
			boolean isHasMoreData = true;// 上拉加载功能,默认为开启
			// 下拉刷新数据
			// A failed refresh (null) keeps the list shown, and paging goes on after its last page.
			if(mIsNewSearch){
				if(result != null) {
					lvMarketData.clear();
					lvMarketData.addAll(result);
				}
			}
			else if(result != null){
				lvMarketSumData = lvMarketData.size();
				int moreSize = lvMarketSumData + result.size();
				// The test reduces to result.size() < 10, so a short page is taken as the last
				// one. Example: 20 rows shown and 7 returned gives 27 < 30, so loading more is
				// turned off.
				if(moreSize < lvMarketSumData + 10) {
					isHasMoreData = false;
				}
				lvMarketData.addAll(result);
			}

			if (result == null) {
				// After a failure, pageIndex becomes the number of pages held, rounding up.
				// Example: 20 rows give (20+9)/10 = 2, so the next pull-up fetches page 3; with no
				// rows it becomes 0 and the next pull-up fetches page 1.
				pageIndex = (lvMarketData.size() + 9) / 10;
				UIHelper.ToastMessage(SearchActivity.this, R.string.app_loading_fail);
			}
			// 通知listview刷新数据
			marketAdapter.notifyDataSetChanged();
			// Both indicators are cleared, since the same task serves pull-down and pull-up.
			marketList.onPullDownRefreshComplete();
			marketList.onPullUpRefreshComplete();
			marketList.setHasMoreData(isHasMoreData);

			// 设置最后更新时间
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

}
