/*
 * Robolectric tests for a market's product list and cart bar, the product dialog, product search,
 * the market detail and comments, and favourites, all against the test server. market() starts the
 * server, builds Home, taps a recommended shop and returns the product list's controller; stored
 * reads the cart lines that DBOperate keeps, so the cart outlives each screen within a test. names
 * and row read only laid-out list children, not the adapter, which is why the tall w400dp-h1200dp
 * qualifiers are set. The favourite tests sign in or out and restore the server's favourites in
 * finally blocks.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.find;
import static cn.norlerel.app.TestSupport.follow;
import static cn.norlerel.app.TestSupport.idle;
import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;

/** Jobs 10 to 14: a market's products, the product dialog, product search, market detail, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MarketJobsTest {

	/**
	 * in is an Object because callers pass activities, dialogs and views alike.
	 */
	static void click(Object in, int id) {
		find(in, id).performClick();
	}

	static void until(final Object in, final int id, final String start) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll first runs idle(20), then checks only a prefix, so a start such as
				// "138" matches "138*****000".
				idle(20);
				return text(in, id).startsWith(start);
			}
		});
	}

	/** The list under a PullToRefreshListView, once its first row names the given one. */
	static ListView rows(Activity a, int id, int nameId, String first) throws Exception {
		// Lets 600 ms pass before waiting, past the list's delayed first load.
		idle(600);
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		until(lv, nameId, first);
		return lv;
	}

	static ListView products(Activity a) throws Exception {
		return rows(a, R.id.lv_product, R.id.product_name, "红富士苹果");
	}

	static String names(ListView lv, int nameId) {
		String s = "";
		// Only laid-out children are read, so rows scrolled out of view are left out.
		for (int i = 0; i < lv.getChildCount(); i++) {
			s += (i == 0 ? "" : " ") + text(lv.getChildAt(i), nameId);
		}
		return s;
	}

	static View row(ListView lv, String name) {
		// The position in the space-split names is used as the child index; an absent name gives
		// -1, getChildAt returns null, and the caller's findViewById throws.
		return lv.getChildAt(Arrays.asList(names(lv, R.id.product_name).split(" ")).indexOf(name));
	}

	/** Taps the button of each named row in turn. */
	static void tap(ListView lv, int buttonId, String... names) {
		for (String name : names) {
			row(lv, name).findViewById(buttonId).performClick();
			// idle(20) after each tap lets the row's count update before the next name is looked
			// up again.
			idle(20);
		}
	}

	/** Home, then the recommended market (or restaurant) at that place: its product list. */
	static ActivityController<MarketProductsListActivity> market(boolean restaurant, int index) throws Exception {
		TestSupport.server("宁波市");
		FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		ViewGroup shops = (ViewGroup) main.findViewById(restaurant ? R.id.rl_recommend_rest : R.id.rl_recommend_market);
		// The wait ends when the first recommended card shows 中山西路小馆 or 鼓楼生鲜超市; index then picks
		// the card whose rl_item is tapped.
		until(shops, R.id.iv_info_title, restaurant ? "中山西路小馆" : "鼓楼生鲜超市");
		find(shops.getChildAt(index), R.id.rl_item).performClick();
		// Returns the controller, not the activity, so a test can drive its lifecycle, as
		// productSearchAddsFromRowsAndDialog does.
		return follow(main, MarketProductsListActivity.class);
	}

	/** The stored cart lines of a shop, newest first. */
	static String stored(String shop) {
		String s = "";
		for (Product p : DBOperate.getCartDetailList(RuntimeEnvironment.getApplication(), shop)) {
			// Lines are joined as "title xN" with ", "; an empty cart gives "".
			s += (s.isEmpty() ? "" : ", ") + p.getTitle() + " x" + p.getBuyNum();
		}
		return s;
	}

	static String bar(Object screen, int buttonId) {
		// Count, total and the button's text, joined by single spaces.
		return text(screen, R.id.tv_count) + " " + text(screen, R.id.tv_total_money) + " " + text(screen, buttonId);
	}

	/** Job 10: categories, row + and -, the stored cart, the bar's total and shortfall, notice and phone. */
	@Test
	public void productListChangesQuantitiesAndCartBar() throws Exception {
		MarketProductsListActivity a = market(false, 0).get();
		products(a);
		ListView categories = (ListView) find(a, R.id.lv_category);
		assertEquals("全部 水果 粮油 饮料", names(categories, R.id.tv_category_name));
		// Index 3 is 饮料 in the list checked just above.
		categories.performItemClick(categories.getChildAt(3), 3, 0);
		ListView products = rows(a, R.id.lv_product, R.id.product_name, "矿泉水");
		assertEquals("矿泉水 原味酸奶", names(products, R.id.product_name));
		tap(products, R.id.btn_product_add, "矿泉水", "矿泉水", "原味酸奶");
		// Two waters and one yogurt make 3 items and ￥9.5; 鼓楼生鲜超市's ￥20.0 minimum leaves 20 − 9.5
		// = 10.50 to go, and the button is not clickable.
		assertEquals("3 ￥9.5 还差￥10.50起送", bar(a, R.id.btn_show_cart));
		assertFalse(find(a, R.id.btn_show_cart).isClickable());

		categories.performItemClick(categories.getChildAt(1), 1, 0);
		products = products(a);
		tap(products, R.id.btn_product_add, "砂糖橘", "砂糖橘");
		// Two 砂糖橘 raise the total from 9.5 to 25.5, so each costs 8.0; 25.5 reaches the minimum,
		// the button turns to 选好了 and becomes clickable.
		assertEquals("5 ￥25.5 选好了", bar(a, R.id.btn_show_cart));
		assertTrue(find(a, R.id.btn_show_cart).isClickable());
		tap(products, R.id.btn_product_minus, "砂糖橘");
		// One 砂糖橘 fewer gives 17.5, which is 2.50 short of 20.
		assertEquals("1 还差￥2.50起送", text(row(products, "砂糖橘"), R.id.tv_buy_num) + " " + text(a, R.id.btn_show_cart));
		// Stored lines are newest first, so the 砂糖橘 line, changed last, leads.
		assertEquals("砂糖橘 x1, 原味酸奶 x1, 矿泉水 x2", stored("m1"));
		tap(products, R.id.btn_product_minus, "砂糖橘");
		// Taking the count down to 0 removes the line instead of storing x0.
		assertEquals("原味酸奶 x1, 矿泉水 x2", stored("m1"));

		click(a, R.id.iv_close_speaker);
		assertEquals(View.GONE, find(a, R.id.ll_speaker).getVisibility());
		click(a, R.id.ib_phone);
		assertEquals("tel:0574-87110001", shadowOf(a).getNextStartedActivity().getDataString());

		// Opened again, a row in the cart shows its count and the server's sales figure.
		a = market(false, 0).get();
		products(a);
		categories = (ListView) find(a, R.id.lv_category);
		categories.performItemClick(categories.getChildAt(3), 3, 0);
		View water = row(rows(a, R.id.lv_product, R.id.product_name, "矿泉水"), "矿泉水");
		assertEquals("2 已售300", text(water, R.id.tv_buy_num) + " " + text(water, R.id.product_sell_num));
	}

	/** Job 10's prompts: an out-of-range market and a stopped restaurant say why and offer no buying. */
	@Test
	public void closedOrOutOfRangeMarketOffersNoBuying() throws Exception {
		// The market at index 2 is out of range: the prompt dialog shows as soon as the list
		// opens.
		MarketProductsListActivity far = market(false, 2).get();
		assertEquals("亲，您不在该商店的配送范围内哦！", text(getLatestDialog(), R.id.prompt_content));
		ListView products = products(far);
		assertEquals(View.GONE, row(products, "香蕉").findViewById(R.id.btn_product_add).getVisibility());
		// A row tap still opens the product dialog, but without its add-to-cart button.
		products.performItemClick(row(products, "香蕉"), 1, 0);
		assertEquals(View.GONE, find(getLatestDialog(), R.id.btn_add2cart).getVisibility());

		MarketProductsListActivity stopped = market(true, 1).get();
		assertEquals("店铺休息中，暂时不支持购买！", text(getLatestDialog(), R.id.prompt_content));
		products = rows(stopped, R.id.lv_product, R.id.product_name, "牛肉面");
		assertEquals(View.GONE, row(products, "牛肉面").findViewById(R.id.btn_product_add).getVisibility());
		// Neither shop may have a stored cart; the far activity is passed as the Context.
		assertFalse(DBOperate.isCartExists("m3", far) || DBOperate.isCartExists("r3", far));
	}

	/** Job 11: a product tap opens its dialog; add to cart, + and - change the count and the stored cart. */
	@Test
	public void productDialogAddsAndChangesQuantity() throws Exception {
		// Index 1 is market m2, whose cart stored("m2") reads.
		MarketProductsListActivity a = market(false, 1).get();
		ListView products = products(a);
		products.performItemClick(row(products, "香蕉"), 1, 0);
		Dialog d = getLatestDialog();
		assertEquals("香蕉 ￥4.8 约 500 克", text(d, R.id.tv_product_name) + " " + text(d, R.id.tv_product_price) + " "
				+ text(d, R.id.tv_product_intro));
		click(d, R.id.btn_add2cart);
		assertEquals("香蕉 x1", stored("m2"));
		click(d, R.id.btn_product_add);
		click(d, R.id.btn_product_add);
		click(d, R.id.btn_product_minus);
		// Add to cart, +, + and − leave 2 bananas, and the bar shows 2 × 4.8 = ￥9.6.
		assertEquals("2 香蕉 x2 2 ￥9.6", text(d, R.id.tv_buy_num) + " " + stored("m2") + " " + text(a, R.id.tv_count) + " "
				+ text(a, R.id.tv_total_money));
		click(d, R.id.btn_product_minus);
		click(d, R.id.btn_product_minus);
		// Two more − taps go from 2 to 0: the add-to-cart button comes back and the stored cart is
		// empty.
		assertEquals(View.VISIBLE, find(d, R.id.btn_add2cart).getVisibility());
		assertEquals("", stored("m2"));
	}

	static void search(Activity s, String keyword) {
		((TextView) find(s, R.id.search_auto_text)).setText(keyword);
		// The product search screen submits with btn_search_over, not btn_search.
		click(s, R.id.btn_search_over);
	}

	/** Job 12: search, counts by row and dialog; back, the list shows the stored cart. */
	@Test
	public void productSearchAddsFromRowsAndDialog() throws Exception {
		// The controller is kept so the list can be paused and stopped while search runs, then
		// restarted and resumed.
		ActivityController<MarketProductsListActivity> list = market(false, 0);
		ListView products = products(list.get());
		tap(products, R.id.btn_product_add, "香蕉");
		click(list.get(), R.id.btn_search);
		Intent searching = shadowOf(list.get()).getNextStartedActivity();
		list.pause().stop();
		MarketProductSearchActivity s = Robolectric.buildActivity(MarketProductSearchActivity.class, searching).setup().get();
		search(s, "苹果");
		ListView found = products(s);
		tap(found, R.id.btn_product_add, "红富士苹果", "红富士苹果");
		tap(found, R.id.btn_product_minus, "红富士苹果");
		search(s, "香");
		tap(rows(s, R.id.lv_product, R.id.product_name, "香蕉"), R.id.btn_product_minus, "香蕉");
		search(s, "橘");
		found = rows(s, R.id.lv_product, R.id.product_name, "砂糖橘");
		found.performItemClick(found.getChildAt(0), 0, 0);
		click(getLatestDialog(), R.id.btn_add2cart);
		assertEquals("砂糖橘 x1, 红富士苹果 x1", stored("m1"));

		// btnReturn is called with a null View; its result is then handed back to the list by
		// hand, since Robolectric does not do it.
		s.btnReturn(null);
		shadowOf(list.get()).receiveResult(searching, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		list.restart().resume();
		idle(20);
		// One apple and one 砂糖橘 (8.0) make 2 items and ￥14.5, so the apple costs 6.5.
		assertEquals("2 ￥14.5", text(list.get(), R.id.tv_count) + " " + text(list.get(), R.id.tv_total_money));
		// The banana row, from the view object read before search, now hides its count because the
		// banana left the cart during search.
		assertEquals(View.INVISIBLE, row(products, "香蕉").findViewById(R.id.tv_buy_num).getVisibility());
	}

	/** Job 13: the market detail with its notice and 3 comments; the comment screen lists all. */
	@Test
	public void marketDetailShowsInfoAndComments() throws Exception {
		MarketProductsListActivity list = market(false, 0).get();
		click(list, R.id.btn_show_marketdetails);
		MarketDetailActivity d = follow(list, MarketDetailActivity.class).get();
		ViewGroup comments = (ViewGroup) find(d, R.id.ll_comment);
		// The detail shows 3 comments while its summary counts 4; the comment screen below lists
		// all 4.
		until(comments, R.id.tv_comment_name, "138*****000");
		assertEquals(3, comments.getChildCount());
		assertEquals("鼓楼生鲜超市|营业时间：00:00-23:59|浙江省宁波市海曙区中山西路 18号|0574-87110001|共4条评价|138*****000",
				text(d, R.id.tv_market_name) + "|" + text(d, R.id.tv_shop_hours) + "|" + text(d, R.id.tv_market_location)
						+ "|" + text(d, R.id.tv_market_phone) + "|" + text(d, R.id.tv_market_comment) + "|"
						+ text(comments.getChildAt(0), R.id.tv_comment_name));
		// Each arrow tap toggles the notice between 3 lines and 1 line.
		click(d, R.id.iv_market_arrow);
		assertEquals(3, ((TextView) find(d, R.id.tv_speaker)).getMaxLines());
		click(d, R.id.iv_market_arrow);
		assertEquals(1, ((TextView) find(d, R.id.tv_speaker)).getMaxLines());

		click(d, R.id.rl_market_comment);
		// The prefix "138" is enough to wait for the first comment's masked name.
		ListView all = rows(follow(d, ShopEvaluateActivity.class).get(), R.id.common_list, R.id.tv_comment_name, "138");
		assertEquals("138*****000 阿明 137*****002 小王", names(all, R.id.tv_comment_name));
		assertEquals("好评!", text(all.getChildAt(2), R.id.tv_comment_content));
	}

	/** Job 14: the star toggles the favourite through the server; favourites by type open a shop. */
	@Test
	public void favouriteToggleAndFavouritesList() throws Exception {
		// The finally block sets m1 back as u1's favourite and logs out, so later tests start
		// signed out with m1 still a favourite.
		AppContext app = TestSupport.login((AppContext) RuntimeEnvironment.getApplication());
		try {
			MarketProductsListActivity list = market(false, 0).get();
			click(list, R.id.btn_show_marketdetails);
			final View star = follow(list, MarketDetailActivity.class).get().findViewById(R.id.btn_collect);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The full star's drawable shows that m1 starts as a favourite before the
					// first tap.
					return shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.btn_collect_full;
				}
			});
			// The first tap removes the favourite; the favourites list opened after it must then
			// lack 鼓楼.
			star.performClick();
			until(null, 0, "未收藏");
			FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
			click(main, R.id.btn_collect);
			MarketCollectActivity c = follow(main, MarketCollectActivity.class).get();
			assertFalse(names(rows(c, R.id.market_list, R.id.iv_info_title, "中山西路小馆"), R.id.iv_info_title).contains("鼓楼"));

			// The same detail's star, still alive behind the favourites screen, sets the favourite
			// again; switching tabs reloads the list.
			star.performClick();
			until(null, 0, "已收藏");
			click(c, R.id.rb_collect_market);
			rows(c, R.id.market_list, R.id.iv_info_title, "鼓楼生鲜超市");
			click(c, R.id.rb_collect_restaurant);
			ListView shops = rows(c, R.id.market_list, R.id.iv_info_title, "中山西路小馆");
			shops.performItemClick(shops.getChildAt(0), 0, 0);
			assertEquals("中山西路小馆", text(follow(c, MarketProductsListActivity.class).get(), R.id.acitivity_name));
		} finally {
			ApiClient.setMarketFavorite(app, "u1", "m1");
			app.Logout();
		}
	}

	/** Job 14 signed out: the star opens login; signed in there, the star sets the favourite on the server. */
	@Test
	public void starAfterSigningInFromIt() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		TestSupport.server("宁波市");
		// The detail for m2 is built directly while signed out, so the star starts the login
		// screen.
		MarketDetailActivity detail = Robolectric.buildActivity(MarketDetailActivity.class,
				new Intent().putExtra("uuid", "m2")).setup().get();
		click(detail, R.id.btn_collect);
		LoginActivity login = follow(detail, LoginActivity.class).get();
		TestSupport.type(login, R.id.login_username, "13800000000");
		TestSupport.type(login, R.id.login_password, "123456");
		click(login, R.id.btn_login);
		until(null, 0, "登录成功");
		try {
			// After login, the star on the same detail instance now sets the favourite.
			click(detail, R.id.btn_collect);
			until(null, 0, "已收藏");
			assertTrue(ApiClient.isMarketFavorite(app, "u1", "m2").status);
		} finally {
			// The finally block cancels the favourite and logs out, so later tests see m2 as not a
			// favourite.
			ApiClient.cancelMarketFavorite(app, "u1", "m2");
			app.Logout();
		}
	}
}
