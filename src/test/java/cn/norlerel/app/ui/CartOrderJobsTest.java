/*
 * Runs the cart and order flows in a tall window, using the market helpers from MarketJobsTest
 * (market, products, tap, click, rows, bar, stored, until, row) and follow to build the activity
 * the previous one started. Cart edits are checked in two places: in the bar text on screen and in
 * the stored cart lines read by stored and DBOperate. Worked prices appear in the comments below:
 * an apple costs 6.5, an orange 8.0, a yogurt 5.5 and water 2.0. Tests that sign in sign out at
 * the end.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.find;
import static cn.norlerel.app.TestSupport.follow;
import static cn.norlerel.app.TestSupport.idle;
import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.ui.MarketJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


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
import cn.norlerel.app.common.MD5;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;

/** Jobs 16 to 18: a market's cart, the Cart tab, order confirm and success. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CartOrderJobsTest {

	/**
	 * The application object used for login, logout and the cart database checks.
	 */
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

	/** Job 16: the bar opens the cart; + / - / delete change lines, totals, stored cart; settle; back. */
	@Test
	public void marketCartChangesLinesAndSettles() throws Exception {
		// Signed out, so settling later must send the user to login first.
		app.Logout();
		ActivityController<MarketProductsListActivity> list = market(false, 0);
		ListView products = products(list.get());
		// Two apples at 6.5 and one orange at 8.0 give 3 items for 21.0.
		tap(products, R.id.btn_product_add, "红富士苹果", "红富士苹果", "砂糖橘");
		click(list.get(), R.id.btn_show_cart);
		Intent carting = shadowOf(list.get()).getNextStartedActivity();
		// The product list is paused and stopped as if the cart covered it, then restarted once
		// the cart's result comes back.
		list.pause().stop();
		MarketCartListActivity cart = Robolectric.buildActivity(MarketCartListActivity.class, carting).setup().get();
		ListView lines = rows(cart, R.id.lv_product, R.id.product_name, "砂糖橘");
		// The bar reads count, total, then the action; here 2 × 6.5 + 8.0 = 21.0.
		assertEquals("3 ￥21.0 去结算", bar(cart, R.id.btn_submit));
		tap(lines, R.id.btn_product_add, "砂糖橘");
		tap(lines, R.id.btn_product_minus, "红富士苹果");
		// One more orange and one apple fewer gives 6.5 + 2 × 8.0 = 22.5, with the count still 3.
		assertEquals("3 ￥22.5 去结算", bar(cart, R.id.btn_submit));
		tap(lines, R.id.iv_delete_product, "砂糖橘");
		// Backing out of the delete dialog leaves the line in place, so the second tap must show
		// the dialog again.
		getLatestDialog().onBackPressed();
		idle(20);
		tap(lines, R.id.iv_delete_product, "砂糖橘");
		assertTrue(getLatestDialog().isShowing());
		assertEquals("确定从购物车删除该商品吗？", text(getLatestDialog(), R.id.prompt_content));
		click(getLatestDialog(), R.id.btn_ok);
		idle(20);
		assertEquals(1, lines.getChildCount());
		// One apple at 6.5 is under the minimum of 20.00, so the bar shows 13.50 short and cannot
		// be clicked.
		assertEquals("1 ￥6.5 还差￥13.50起送 红富士苹果 x1", bar(cart, R.id.btn_submit) + " " + stored("m1"));
		assertFalse(find(cart, R.id.btn_submit).isClickable());
		tap(lines, R.id.btn_product_add, "红富士苹果", "红富士苹果", "红富士苹果");
		// Four apples make 26.0, over the minimum, so the bar offers settling again.
		assertEquals("4 ￥26.0 去结算 红富士苹果 x4", bar(cart, R.id.btn_submit) + " " + stored("m1"));

		click(cart, R.id.btn_submit);
		// Settling while signed out opens the login screen first.
		follow(cart, LoginActivity.class);
		TestSupport.login(app);
		click(cart, R.id.btn_submit);
		assertEquals("x4", text(follow(cart, MarketOrderConfirmActivity.class).get(), R.id.tv_buy_num));
		// btnReturn with a null view sets the result and finishes; the result is then passed to
		// the list by hand.
		cart.btnReturn(null);
		shadowOf(list.get()).receiveResult(carting, shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
		list.restart().resume();
		// After the restart, the product list's bar follows the cart edits: 4 items for 26.0.
		assertEquals("4 ￥26.0 选好了", bar(list.get(), R.id.btn_show_cart));
		app.Logout();
	}

	/** Job 17: the Cart tab lists carts above 0; a row opens its cart (edits stored), the shop its detail. */
	@Test
	public void cartTabListsCartsAboveZero() throws Exception {
		// Only opening and closing m1's list is enough for a cart to exist under m1, as the check
		// below shows.
		market(false, 0).pause().stop().destroy();
		ActivityController<MarketProductsListActivity> m2 = market(false, 1);
		ListView products = products(m2.get());
		// Two bottles at 2.0 give the 4.0 that the Cart tab shows.
		tap(products, R.id.btn_product_add, "矿泉水", "矿泉水");
		m2.pause().stop().destroy();
		assertTrue(DBOperate.isCartExists("m1", app));

		ActivityController<FragmentMainActivity> main = Robolectric.buildActivity(FragmentMainActivity.class).setup();
		click(main.get(), R.id.tab_cart);
		idle(20);
		ListView carts = (ListView) find(main.get(), R.id.lv_cart);
		// Only m2 is listed; m1's cart exists but holds nothing.
		assertEquals(1, carts.getChildCount());
		assertEquals("天一便利店 ￥4.0", text(carts.getChildAt(0), R.id.tv_market_title) + " "
				+ text(carts.getChildAt(0), R.id.order_price));
		carts.performItemClick(carts.getChildAt(0), 0, 0);
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		// Cart-tab rows open the cart with isFromMarket false; the default of true makes the check
		// fail if the extra is missing.
		assertFalse(opened.getBooleanExtra("isFromMarket", true));
		MarketCartListActivity cart = Robolectric.buildActivity(MarketCartListActivity.class, opened).setup().get();
		until(cart, R.id.btn_submit, "还差");
		ListView lines = rows(cart, R.id.lv_product, R.id.product_name, "矿泉水");
		// 4.0 against a minimum of 15.00 leaves 11.00 short.
		assertEquals("2 ￥4.0 还差￥11.00起送", bar(cart, R.id.btn_submit));
		tap(lines, R.id.btn_product_add, "矿泉水");
		assertEquals("矿泉水 x3", stored("m2"));
		// Taken out in the dialog, then added again from the dialog and from the row: stored again.
		lines.performItemClick(row(lines, "矿泉水"), 0, 0);
		Dialog d = getLatestDialog();
		click(d, R.id.btn_product_minus);
		click(d, R.id.btn_product_minus);
		click(d, R.id.btn_product_minus);
		assertEquals("", stored("m2"));
		click(d, R.id.btn_add2cart);
		assertEquals("矿泉水 x1", stored("m2"));
		// This minus takes the count back to 0 before closing, so three row taps give 3.
		click(d, R.id.btn_product_minus);
		click(d, R.id.btn_close);
		tap(lines, R.id.btn_product_add, "矿泉水", "矿泉水", "矿泉水");
		assertEquals("矿泉水 x3", stored("m2"));
		cart.btnReturn(null);
		main.pause().resume();
		idle(20);
		// Back on the tab, the price follows the stored cart: 3 × 2.0 = 6.0.
		assertEquals("￥6.0", text(carts.getChildAt(0), R.id.order_price));
		// The shop header in the row opens the market's detail, not its cart.
		find(carts.getChildAt(0), R.id.ll_order_market).performClick();
		until(follow(main.get(), MarketDetailActivity.class).get(), R.id.tv_market_name, "天一便利店");
	}

	/** Job 18: no address prompts; default and chosen address, pay type, message, total with fee; success. */
	@Test
	public void orderConfirmSubmitsAndShowsSuccess() throws Exception {
		ActivityController<MarketProductsListActivity> list = market(false, 0);
		String phone = "13566660006";
		// A newly registered user has no addresses, so the first confirm screen has none to show.
		String user = TestSupport.register(app, phone, "abc123").uuid;
		assertTrue(app.loginVerify(phone, MD5.get32MD5("abc123"), false).status);
		// Two apples at 6.5 and two yogurts at 5.5 make 24.0 in goods.
		tap(products(list.get()), R.id.btn_product_add, "红富士苹果", "红富士苹果", "原味酸奶", "原味酸奶");
		click(list.get(), R.id.btn_show_cart);
		MarketCartListActivity cart = follow(list.get(), MarketCartListActivity.class).get();
		rows(cart, R.id.lv_product, R.id.product_name, "原味酸奶");
		click(cart, R.id.btn_submit);
		MarketOrderConfirmActivity noAddress = follow(cart, MarketOrderConfirmActivity.class).get();
		click(noAddress, R.id.btn_submit);
		assertEquals("请选择收货地址", text(null, 0));
		// Without an address, submit starts no activity.
		assertNull(shadowOf(noAddress).getNextStartedActivity());

		// The first address is saved as the default and the second is not; the cart's submit is
		// tapped again to get a fresh confirm screen.
		ApiClient.submitAddress(user, "药行街 1号", true, "王五", "", phone, 29.87, 121.54);
		ApiClient.submitAddress(user, "药行街 2号", false, "赵六", "", "13566660007", 29.87, 121.54);
		click(cart, R.id.btn_submit);
		MarketOrderConfirmActivity c = follow(cart, MarketOrderConfirmActivity.class).get();
		until(c, R.id.tv_reciver, "收货人：王五 13566660006");
		// 13.0 + 11.0 in goods plus a fee of 3.0 gives 27.0.
		assertEquals("￥3.0 ￥27.0", text(c, R.id.tv_sendprice) + " " + text(c, R.id.tv_total_money));
		click(c, R.id.tv_change_address);
		Intent choosing = shadowOf(c).getNextStartedActivity();
		AddressSelectActivity select = Robolectric.buildActivity(AddressSelectActivity.class, choosing).setup().get();
		until(select, R.id.address_name, "药行街 1号");
		ListView addresses = (ListView) find(select, R.id.address_list);
		// The second row, the address that is not the default, is picked.
		addresses.performItemClick(addresses.getChildAt(1), 1, 0);
		shadowOf(c).receiveResult(choosing, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("收货人：赵六 13566660007", text(c, R.id.tv_reciver));
		// The payment option that the success screen shows as 在线支付.
		click(c, R.id.rl_alipay);
		((TextView) find(c, R.id.et_leaveword)).setText("请放门口");
		click(c, R.id.btn_submit);
		until(null, 0, "订单提交成功");
		OrderSuccessActivity done = follow(c, OrderSuccessActivity.class).get();
		// The product count is 2, one row per kind of product rather than per item.
		assertEquals("合计：￥27.0|支付方式：在线支付|收货人：赵六|买家留言：请放门口|2", text(done, R.id.tv_order_totalmoney) + "|"
				+ text(done, R.id.tv_order_paymethod) + "|" + text(done, R.id.tv_order_user) + "|"
				+ text(done, R.id.tv_order_leaveword) + "|" + ((ViewGroup) find(done, R.id.ll_product)).getChildCount());
		// A successful order removes m1's cart from the database and leaves no stored lines.
		assertFalse(DBOperate.isCartExists("m1", done));
		assertEquals("", stored("m1"));
		done.btnReturn(null);
		// Return from the success screen starts the main activity and finishes.
		follow(done, FragmentMainActivity.class);
		assertTrue(done.isFinishing());
		app.Logout();
	}
}
