/*
 * Shows paged comments for one item, chosen by the uuid extra of the starting intent, in a
 * pull-to-refresh list. initView wires the list and its refresh listeners, and initData attaches
 * the adapter and then starts a refresh instead of loading data directly. A pull-down resets to
 * page 1 and a pull-up advances pageIndex; each runs GetDataTask. GetDataTask fetches ten comments
 * in the background and, depending on mIsStart, replaces or extends lvCommentData.
 */
package cn.norlerel.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewShopEvaluateAdapter;
import cn.norlerel.app.bean.Comment;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 商品评论
 */
public class ShopEvaluateActivity extends BaseActivity {
	private PullToRefreshListView commentList;
	private ListView mListView;
	private List<Comment> lvCommentData;
	private ListViewShopEvaluateAdapter commentAdapter;
	private int lvCommentSumData;
	private TextView activityName;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True makes the next result replace the list with page 1; false appends a further page.
	 */
	private boolean mIsStart = true ;
	/**
	 * 1-based page the next GetDataTask requests, ten rows each.
	 */
	private int pageIndex = 1;
	private AppContext appContext;
	private String uuid;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commonlist);
		appContext = (AppContext) getApplication();
		lvCommentData = new ArrayList<Comment>();
		// uuid selects whose comments are fetched; the intent must carry extras holding it.
		uuid = getIntent().getExtras().getString("uuid");
		initView();
		initData();
	}

	private void initView() {
		activityName = (TextView) findViewById(R.id.acitivity_name);
		activityName.setText(R.string.market_comment);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		
		commentList = (PullToRefreshListView) findViewById(R.id.common_list);
		commentList.setPullLoadEnabled(false);
		commentList.setScrollLoadEnabled(true);
		// The adapter wraps lvCommentData itself, so changes to that list show after
		// notifyDataSetChanged.
		commentAdapter = new ListViewShopEvaluateAdapter(ShopEvaluateActivity.this,lvCommentData, R.layout.market_comment_list_item);
		
		mListView = commentList.getRefreshableView();
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsStart = true;
				pageIndex = 1;
				new GetDataTask().execute();
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsStart = false;
				pageIndex++ ;
				new GetDataTask().execute();
				
			}
		});
		
	}
	
	private void initData(){
		// 设置已经加载的数据
		mListView.setAdapter(commentAdapter);	
		setLastUpdateTime();
		// Started after the adapter is set, so the first results land in a list that is already
		// attached.
		commentList.doPullRefreshing(true, 500);
		
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		commentList.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}	
	
	private class GetDataTask extends AsyncTask<Void, Void, List<Comment>> {

		@Override
		protected List<Comment> doInBackground(Void... params) {
			List<Comment> lvData = null;
			try {
				// An AppException is printed and leaves lvData null, which onPostExecute treats as
				// failure.
				lvData = appContext.getCommentDataList(uuid, pageIndex, 10, mIsStart);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return lvData;
		}

		@Override
		protected void onPostExecute(List<Comment> result) {
			boolean isHasMoreData = true;// 上拉加载功能,默认为开启
			// 下拉刷新数据
			// A failed refresh (null) keeps the list shown, and paging goes on after its last page.
			if(mIsStart){
				if(result != null) {
					lvCommentData.clear();
					lvCommentData.addAll(result);
				}
			}
			else if(result != null){
				lvCommentSumData = lvCommentData.size();
				int moreSize = lvCommentSumData + result.size();
				// Same as result.size() < 10, so a page shorter than ten turns off loading more.
				// Example: 10 shown and 4 returned gives 14 < 20.
				if(moreSize < lvCommentSumData + 10) {
					isHasMoreData = false;
				}
				lvCommentData.addAll(result);
			}

			if (result == null) {
				// After a failure, pageIndex becomes the number of pages held, rounding up, so the
				// next pull-up asks for the page after them. Example: 30 rows give (30+9)/10 = 3,
				// then page 4.
				pageIndex = (lvCommentData.size() + 9) / 10;
				UIHelper.ToastMessage(ShopEvaluateActivity.this, R.string.app_loading_fail);
			}
			// 通知listview刷新数据
			commentAdapter.notifyDataSetChanged();
			// Both indicators are cleared, whichever gesture started the task.
			commentList.onPullDownRefreshComplete();
			commentList.onPullUpRefreshComplete();
			commentList.setHasMoreData(isHasMoreData);

			// 设置最后更新时间
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}	

}
