/*
 * Exercises DBOperate's database helpers with the Robolectric application context. It checks that
 * search history holds each keyword once until cleared, using the same exists check as
 * SearchActivity. It creates cart rows with product lines, updates counts and totals, checks
 * listing and order, and deletes lines and carts. It also checks the city list read from the app's
 * asset.
 */
package cn.norlerel.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.norlerel.app.bean.Cart;
import cn.norlerel.app.bean.City;
import cn.norlerel.app.bean.Product;

@RunWith(RobolectricTestRunner.class)
public class DBOperateTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The de-duplication lives in this check, not in addSearchHistory.
	 */
	private void search(String keyword) {
		// as SearchActivity saves a keyword
		if (!DBOperate.isSearchContentExists(keyword, context)) {
			DBOperate.addSearchHistory(keyword, context);
		}
	}

	@Test
	public void searchHistoryKeepsEachKeywordOnceUntilCleared() {
		search("苹果");
		search("牛奶");
		search("苹果");
		// Three searches with two distinct keywords give two entries.
		assertEquals(2, DBOperate.getSearchHistoryList(null, context).size());
		DBOperate.delSearchHistory(context);
		assertTrue(DBOperate.getSearchHistoryList(null, context).isEmpty());
		assertFalse(DBOperate.isSearchContentExists("苹果", context));
	}

	/**
	 * Creates a cart with a zero total and an image path built from the shop id.
	 */
	private void createCart(String shopuuid, String name) {
		Cart cart = new Cart();
		cart.setShopuuid(shopuuid);
		cart.setShopName(name);
		cart.setTotalPrice(0.0);
		cart.setImagePath("/img/" + shopuuid + ".jpg");
		cart.setCreateTime("2024-05-01 10:00:00");
		DBOperate.createCart(cart, context);
	}

	@Test
	public void cartLinesAndTotals() {
		createCart("s1", "好又多超市");
		createCart("s2", "面馆");
		assertTrue(DBOperate.isCartExists("s1", context));
		// Carts created with a zero total are not listed yet.
		assertTrue(DBOperate.getCartList(context).isEmpty());

		Product product = new Product();
		product.setUuid("p1");
		product.setBuyNum(1);
		product.setPrice(3.5);
		product.setTitle("苹果");
		product.setSmallImage("/s/p1.jpg");
		product.setDescription("红富士");
		DBOperate.addCartItem("s1", product, context);
		// The count is set by product id, replacing the 1 it was added with.
		DBOperate.updateCartDetailNum(context, "p1", 3);
		assertEquals(3, DBOperate.getCartItemDetail(context, "p1").getBuyNum());
		assertEquals("苹果", DBOperate.getCartItemDetail(context, "p1").getTitle());
		List<Product> lines = DBOperate.getCartDetailList(context, "s1");
		assertEquals(1, lines.size());
		assertEquals("苹果 红富士 /s/p1.jpg", lines.get(0).getTitle() + " " + lines.get(0).getDescription() + " "
				+ lines.get(0).getSmallImage());
		assertEquals(3.5, lines.get(0).getPrice(), 0.001);

		DBOperate.updateCartTotalPrice(context, "s1", 10.5);
		DBOperate.updateCartTotalPrice(context, "s2", 8.0);
		List<Cart> carts = DBOperate.getCartList(context);
		// Both carts are listed once their totals are set, including s2, which has no lines.
		assertEquals(2, carts.size());
		// s2, with total 8.0, comes before s1, with total 10.5.
		assertEquals("面馆", carts.get(0).getShopName());
		assertEquals(10.5, carts.get(1).getTotalPrice(), 0.001);

		DBOperate.delCartDetail(context, "p1");
		assertFalse(DBOperate.isCartDetailExists("p1", context));
		DBOperate.delCart(context, "s2");
		assertFalse(DBOperate.isCartExists("s2", context));
		// s1 stays listed even after its only line is deleted.
		assertEquals("s1", DBOperate.getCartList(context).get(0).getShopuuid());
	}

	@Test
	public void citiesComeFromTheAsset() {
		List<City> cities = DBOperate.getCityList(context);
		assertTrue(cities.size() > 30);
		boolean ningbo = false;
		for (City city : cities) {
			// The full name and the pinyin from getPinyi must both match on one entry.
			ningbo |= city.getName().equals("宁波市") && city.getPinyi().equals("ningbo");
		}
		assertTrue(ningbo);
	}
}
