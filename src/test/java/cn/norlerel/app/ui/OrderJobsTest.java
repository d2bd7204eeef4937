/*
 * Robolectric tests for Mine's order list, its status tabs, the order detail, confirming receipt
 * and evaluating, all signed in as the seed user through @Before. rows waits until an order's row
 * is laid out and keys the rows by the Order stored in each title's tag; assertRows checks that
 * the status text matches the buttons shown. A tap is followed by next, which checks the started
 * detail intent before the detail is built from it, and submit finishes an evaluation. The paging
 * test registers its own user and places 23 orders, then loads them 10 at a time by dragging.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.idle;
import static cn.norlerel.app.TestSupport.open;
import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.waitFor;
import static cn.norlerel.app.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Comment;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.common.MD5;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

/** Jobs 19 to 21 on the seed orders of u1: o1 (0) and o5 (4) are only read; o3 (2) and o4 (3) are moved on once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class OrderJobsTest {

	/**
	 * Runs before every test: it starts the server for 宁波市, then signs in.
	 */
	@Before
	public void signIn() throws Exception {
		TestSupport.server("宁波市");
		TestSupport.login((AppContext) RuntimeEnvironment.getApplication());
	}

	static Activity mine() {
		FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		// Idling the main looper lets the Mine tab's switch finish before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The list's rows by order uuid, once the order shows (the pull refresh starts after 500 ms). */
	static Map<String, View> rows(Activity list, final String uuid) throws Exception {
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.market_list)).getRefreshableView();
		final Map<String, View> rows = new LinkedHashMap<String, View>();
		idle(600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The map is rebuilt on every poll, so rows from an older layout never remain.
				rows.clear();
				for (int i = 0; i < lv.getChildCount(); i++) {
					View title = lv.getChildAt(i).findViewById(R.id.tv_market_title);
					// Rows without a tv_market_title, such as headers or footers, are skipped;
					// each title's tag must be an Order.
					if (title != null) {
						rows.put(((Order) title.getTag()).getUuid(), lv.getChildAt(i));
					}
				}
				// The wait ends once the wanted uuid is laid out, and every other row present at
				// that moment is returned with it.
				return rows.containsKey(uuid);
			}
		});
		return rows;
	}

	/** Every row shows the status text, a confirm button only at 待领取 and an evaluate button only at 待评价. */
	static void assertRows(Map<String, View> rows, String status) {
		for (View row : rows.values()) {
			String shown = text(row, R.id.order_status);
			// A null status accepts any status text; the failure message is the text actually
			// shown.
			assertTrue(shown, status == null || status.equals(shown));
			// The confirm button is visible exactly when the row shows 待领取, and the evaluate
			// button exactly when it shows 待评价.
			assertEquals(shown.equals("待领取"), row.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
			assertEquals(shown.equals("待评价"), row.findViewById(R.id.btn_evaluate).getVisibility() == View.VISIBLE);
		}
	}

	/** Job 19: Mine's order entry lists the orders; the tabs filter them by status; a row opens its detail. */
	@Test
	public void orderListTabsAndDetail() throws Exception {
		Activity list = open(mine(), R.id.rl_order, OrderListActivity.class);
		Map<String, View> rows = rows(list, "o5");
		assertRows(rows, null);
		assertEquals("已完成", text(rows.get("o5"), R.id.order_status));
		assertEquals("￥42.0", text(rows.get("o5"), R.id.order_price));

		list.findViewById(R.id.rb_order_pay).performClick();
		rows = rows(list, "o1");
		assertRows(rows, "待付款");
		ListView lv = (ListView) rows.get("o1").getParent();
		// Clicks through the ListView that holds the row, at the row's own adapter position.
		lv.performItemClick(rows.get("o1"), lv.getPositionForView(rows.get("o1")), 0);
		Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, next(list, "o1")).setup().get();
		ViewGroup products = products(detail);
		assertEquals(2, products.getChildCount());
		assertEquals("红富士苹果", text(products.getChildAt(0), R.id.product_name));
		// The second product line's total is ￥6.0, and the order total below is ￥22.0.
		assertEquals("￥6.0", text(products.getChildAt(1), R.id.tv_item_total_price));
		assertEquals("订单待付款", text(detail, R.id.tv_order_status_intro));
		assertEquals("合计：￥22.0", text(detail, R.id.tv_order_totalmoney));
		assertEquals("支付方式：在线支付", text(detail, R.id.tv_order_paymethod));
	}

	/** Job 20 (and the rule: receipt then evaluation change the detail): o3 from Mine's 待收货 entry. */
	@Test
	public void confirmReceiptThenEvaluateInDetail() throws Exception {
		Activity list = open(mine(), R.id.ll_wait2get, OrderListActivity.class);
		// The 待收货 entry opens the list with the 待领取 tab already checked.
		assertTrue(((RadioButton) list.findViewById(R.id.rb_order_get)).isChecked());
		Map<String, View> rows = rows(list, "o3");
		assertRows(rows, "待领取");
		// The row's confirm button opens the detail rather than confirming in place; next checks
		// that it targets o3.
		rows.get("o3").findViewById(R.id.btn_confirm).performClick();
		Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, next(list, "o3")).setup().get();
		assertEquals("东北大米", text(products(detail).getChildAt(0), R.id.product_name));
		assertEquals("商家已发货，请确认收货", text(detail, R.id.tv_order_status_intro));
		assertEquals("支付方式：货到付款", text(detail, R.id.tv_order_paymethod));
		final Activity market = open(detail, R.id.rl_market_name, MarketDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "天一便利店".equals(text(market, R.id.tv_market_name));
			}
		});

		// Confirming takes the dialog's OK, then the success toast, before the status text
		// changes.
		detail.findViewById(R.id.btn_confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitForToast("已确认收货");
		assertEquals("已收货，请评价", text(detail, R.id.tv_order_status_intro));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_confirm).getVisibility());
		detail.findViewById(R.id.btn_evaluate).performClick();
		// The evaluate screen is started for a result, which is handed back by hand with null
		// data.
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		Activity evaluate = Robolectric.buildActivity(OrderEvaluateActivity.class, started.intent).setup().get();
		// All three ratings are set to 5 and the text is left empty.
		for (int id : RATINGS) {
			((RatingBar) evaluate.findViewById(id)).setRating(5);
		}
		submit(evaluate, "");
		shadowOf(detail).receiveResult(started.intent, shadowOf(evaluate).getResultCode(), null);
		assertEquals("订单已完成", text(detail, R.id.tv_order_status_intro));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_evaluate).getVisibility());
		// After receipt and evaluation, the server reports o3 at status 4.
		assertEquals(4, ApiClient.getOrderDetails(null, "o3").getOrderStatus());
	}

	/** Job 21: o4's evaluate button in the 待评价 tab; each rating is asked for in order; the server stores the comment. */
	@Test
	public void evaluateFromListAsksRatingsInOrder() throws Exception {
		Activity list = open(mine(), R.id.rl_order, OrderListActivity.class);
		list.findViewById(R.id.rb_order_evaluate).performClick();
		Map<String, View> rows = rows(list, "o4");
		assertRows(rows, "待评价");
		rows.get("o4").findViewById(R.id.btn_evaluate).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		Activity evaluate = Robolectric.buildActivity(OrderEvaluateActivity.class, intent).setup().get();
		assertEquals("甬城面馆", text(evaluate, R.id.tv_market_name));
		assertEquals("￥35.0", text(evaluate, R.id.tv_order_price));
		String[] asks = { "请为商品描述评分", "请为配送速度评分", "请为服务态度评分" };
		for (int i = 0; i < 3; i++) {
			// Each submit with a rating missing asks for the first unset one, in the order
			// describe, speed, service; after each prompt that rating is set to 3 + i, giving 3, 4
			// and 5.
			evaluate.findViewById(R.id.btn_submit).performClick();
			assertEquals(asks[i], ShadowToast.getTextOfLatestToast());
			((RatingBar) evaluate.findViewById(RATINGS[i])).setRating(3 + i);
		}
		submit(evaluate, "馄饨鲜，送得慢了点");
		// The new comment is the first one in r2's first page of 10.
		Comment c = ApiClient.getCommentList(null, "r2", 1, 10).get(0);
		assertEquals("馄饨鲜，送得慢了点", c.getContent());
		// The stored score of 4 is the mean of 3, 4 and 5.
		assertEquals(4, c.getScore(), 0);
		// Reuses the o4 row captured before the evaluation to open the detail.
		ListView lv = (ListView) rows.get("o4").getParent();
		lv.performItemClick(rows.get("o4"), lv.getPositionForView(rows.get("o4")), 0);
		Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, next(list, "o4")).setup().get();
		products(detail);
		assertEquals("订单已完成", text(detail, R.id.tv_order_status_intro));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_evaluate).getVisibility());
	}

	/** The detail screen's intent that the last tap started, for the order. */
	static Intent next(Activity from, String uuid) {
		// Pops the last started intent and asserts that it targets OrderDetailActivity with the
		// expected uuid extra.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(uuid, intent.getStringExtra("uuid"));
		return intent;
	}

	/** The detail's product rows, once the order has loaded. */
	static ViewGroup products(Activity detail) throws Exception {
		final ViewGroup products = (ViewGroup) detail.findViewById(R.id.ll_product);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rows are added only after the order has loaded, so any child means the detail is
				// filled.
				return products.getChildCount() > 0;
			}
		});
		return products;
	}

	/**
	 * The order matches the prompts in evaluateFromListAsksRatingsInOrder, so RATINGS[i] is the
	 * rating that prompt i asks for.
	 */
	static final int[] RATINGS = { R.id.rb_describe, R.id.rb_send_speed, R.id.rb_service };

	/** Types the text and submits; the screen closes with RESULT_OK. */
	static void submit(Activity evaluate, String content) throws Exception {
		((EditText) evaluate.findViewById(R.id.et_evaluate_text)).setText(content);
		// The success toast, a finishing screen and RESULT_OK must all follow the submit.
		evaluate.findViewById(R.id.btn_submit).performClick();
		waitForToast("评价成功");
		assertTrue(evaluate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(evaluate).getResultCode());
	}

	/** Job 19 paging: 23 orders made through the app's calls come 10 a page, the third page too. */
	@Test
	@Config(qualifiers = "w360dp-h640dp") // a phone's height: the end of the list comes by scrolling
	public void orderListLoadsThirdPage() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		String phone = "13566660019";
		// A newly registered user has only the 23 orders placed below, so the counts are exact.
		String user = TestSupport.register(app, phone, "abc123").uuid;
		app.loginVerify(phone, MD5.get32MD5("abc123"), false);
		ApiClient.submitAddress(user, "药行街 9号", true, "王五", "", phone, 29.87, 121.54);
		String address = ApiClient.getUserDefaultAddress(app, user).getUuid();
		// The first product of m1, bought once in each order.
		Product apple = ApiClient.getProductList(1, 1, "m1", null, null).get(0);
		apple.setBuyNum(1);
		Set<String> made = new HashSet<String>();
		for (int i = 0; i < 23; i++) {
			// Uuids are collected in a set, so it holds 23 entries only if every order got its own
			// uuid.
			made.add(ApiClient.submitOrder(user, 0, 1, "", address, Arrays.asList(apple)).getUuid());
		}
		Activity list = open(mine(), R.id.rl_order, OrderListActivity.class);
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.market_list)).getRefreshableView();
		// The first page of 10 loads on its own; each drag then adds a page: 10, 20, then 23 = 10
		// + 10 + 3.
		for (final int n : new int[] { 10, 20, 23 }) {
			if (n > 10) {
				HomeJobsTest.dragToEnd(list);
			}
			idle(600);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
				}
			});
		}
		// Every placed order must be among the 23 rows; removing each row's uuid must empty the
		// set.
		for (int i = 0; i < 23; i++) {
			made.remove(((Order) lv.getAdapter().getItem(i)).getUuid());
		}
		assertTrue(made.isEmpty());
	}
}
