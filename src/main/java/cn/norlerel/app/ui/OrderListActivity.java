/*
 * Shows the user's orders in a pull-to-refresh list filtered by an order status, loading them ten
 * at a time through AppContext. The status arrives in the intent extras and picks the checked
 * radio button; changing the button swaps the status, empties the list and asks the list to
 * refresh. A pull-down sets mIsStart and resets to page 1, and a scroll-load advances pageIndex.
 * Both run GetDataTask, whose background call reads these fields. Its onPostExecute replaces or
 * appends orders, decides whether more pages remain and updates the last-updated label. Tapping an
 * order opens its detail by uuid.
 */
package cn.norlerel.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewOrderAdapter;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.common.OrderType;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 订单列表
 */

public class OrderListActivity extends BaseActivity {

	private RadioGroup radioGroup;
	private RadioButton rbOrderAll;
	private RadioButton rbOrderPay;
	private RadioButton rbOrderSend;
	private RadioButton rbOrderGet;
	private RadioButton rbOrderEvaluate;
	private TextView activityName;
	private ListViewOrderAdapter orderAdapter;

	private ListView mListView;
	private PullToRefreshListView orderList;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True for a pull-down, which replaces the list, and false for a scroll-load, which appends to
	 * it. The flag is also passed to getOrderList.
	 */
	private boolean mIsStart = false;
	/**
	 * Pages start at 1; a pull-down resets to 1 and each scroll-load moves forward one page; a failed
	 * load sets it to the number of pages shown, so the next scroll-load asks for the page after them.
	 */
	private int pageIndex = 1;
	/**
	 * Number of orders shown before the latest scroll-load was appended; it is used only to work
	 * out hasMore.
	 */
	private int lvOrderSumData;

	private AppContext appContext;

	/**
	 * Holds one of the OrderType values, is sent with each request, and is replaced by the radio
	 * listener.
	 */
	private String status = "";
	/**
	 * Backing list shared with the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged rather than being replaced.
	 */
	private List<Order> lvOrderData = new ArrayList<Order>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderlist);
		appContext = (AppContext) getApplication();
		Bundle bundle = getIntent().getExtras();
		status = bundle.getString("status");
		initView();
		initData();
	}

	private void initView() {
		activityName = (TextView) findViewById(R.id.acitivity_name);
		activityName.setText(R.string.home_order);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		radioGroup = (RadioGroup) findViewById(R.id.rg_order_type);
		rbOrderAll = (RadioButton) findViewById(R.id.rb_order_all);
		rbOrderPay = (RadioButton) findViewById(R.id.rb_order_pay);
		rbOrderSend = (RadioButton) findViewById(R.id.rb_order_send);
		rbOrderGet = (RadioButton) findViewById(R.id.rb_order_get);
		rbOrderEvaluate = (RadioButton) findViewById(R.id.rb_order_evaluate);
		// Buttons are checked before the group listener is attached, so this initial check does
		// not trigger a reload. A status matching no entry leaves every button unchecked.
		if (status.equals(OrderType.ORDER_STATUS_ALL.getValue())) {
			rbOrderAll.setChecked(true);
		} else if (status.equals(OrderType.ORDER_STATUS_PAY.getValue())) {
			rbOrderPay.setChecked(true);
		} else if (status.equals(OrderType.ORDER_STATUS_SEND.getValue())) {
			rbOrderSend.setChecked(true);
		} else if (status.equals(OrderType.ORDER_STATUS_GET.getValue())) {
			rbOrderGet.setChecked(true);
		} else if (status.equals(OrderType.ORDER_STATUS_EVALUATE.getValue())) {
			rbOrderEvaluate.setChecked(true);
		}
		radioGroup.setOnCheckedChangeListener(checkChangeListener);

		orderList = (PullToRefreshListView) findViewById(R.id.market_list);
		orderList.setPullLoadEnabled(false);
		orderList.setScrollLoadEnabled(true);
		orderAdapter = new ListViewOrderAdapter(this, lvOrderData,
				R.layout.myorder_list_item);

		mListView = orderList.getRefreshableView();
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Order order = (Order) parent.getAdapter()
						.getItem(position);
				if (order != null) {
					UIHelper.showOrderDetail(OrderListActivity.this,
							order.getUuid());
				}
			}
		});
		orderList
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
						pageIndex++;
						new GetDataTask().execute();
					}
				});
	}

	private void initData() {
		mListView.setAdapter(orderAdapter);
		setLastUpdateTime();
		orderList.doPullRefreshing(true, 500);
	}

	private class GetDataTask extends AsyncTask<Void, Void, List<Order>> {

		@Override
		protected List<Order> doInBackground(Void... params) {
			List<Order> list = null;
			try {
				// Reads pageIndex, mIsStart and status when it runs; the listeners set them on the
				// main thread just before execute. The page size of 10 here is the one the hasMore
				// test below assumes.
				list = appContext.getOrderList(AppContext.user.uuid, pageIndex, 10,
						mIsStart, status);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return list;
		}

		protected void onPostExecute(List<Order> result) {
			// Stays true after a pull-down or a failed load, so only a short scroll-load page
			// turns off further loading.
			boolean hasMore = true;
			// A failed request keeps the shown orders and shows the failure toast.
			if (mIsStart) {
				if (result != null) {
					lvOrderData.clear();
					lvOrderData.addAll(result);
				}
			} else if (result != null) {
				lvOrderSumData = lvOrderData.size();
				// hasMore is false when fewer than 10 orders come back. With 20 shown and 7
				// returned, 27 < 30, so loading stops; with 10 returned, 30 is not less than 30,
				// so it stays on.
				hasMore = (lvOrderSumData + result.size()) < lvOrderSumData + 10 ? false
						: true;
				lvOrderData.addAll(result);
			}
			if (result == null) {
				// With 25 orders shown, a failed load gives (25 + 9) / 10 = 3, so the next
				// scroll-load increments to page 4. With nothing shown it gives 0, and the next
				// scroll-load asks for page 1.
				pageIndex = (lvOrderData.size() + 9) / 10;
				UIHelper.ToastMessage(OrderListActivity.this, R.string.app_loading_fail);
			}
			orderAdapter.notifyDataSetChanged();
			// Both completion calls are made whichever direction started the load, so neither
			// indicator is left running.
			orderList.onPullDownRefreshComplete();
			orderList.onPullUpRefreshComplete();
			orderList.setHasMoreData(hasMore);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		orderList.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero gives an empty label; the only caller passes the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	private RadioGroup.OnCheckedChangeListener checkChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A checked id outside the five buttons keeps the old status, but the list is still
			// cleared and reloaded.
			int radioButtonId = group.getCheckedRadioButtonId();
			switch (radioButtonId) {
			case R.id.rb_order_all:
				status = OrderType.ORDER_STATUS_ALL.getValue();
				break;
			case R.id.rb_order_pay:
				status = OrderType.ORDER_STATUS_PAY.getValue();
				break;
			case R.id.rb_order_send:
				status = OrderType.ORDER_STATUS_SEND.getValue();
				break;
			case R.id.rb_order_get:
				status = OrderType.ORDER_STATUS_GET.getValue();
				break;
			case R.id.rb_order_evaluate:
				status = OrderType.ORDER_STATUS_EVALUATE.getValue();
				break;

			default:
				break;
			}
			// The old orders are cleared and the adapter is notified before the refresh, so rows
			// from the previous status are not shown while the new ones load.
			lvOrderData.clear();
			orderAdapter.notifyDataSetChanged();
			orderList.doPullRefreshing(true, 500);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			default:
				break;
			}

		}
	};
}
