/*
 * Runs AppContext and ApiClient against the stub server on port 18080. It covers login with an
 * MD5-hashed password, the market list ordered by distance, an order placed and read back, and
 * registration with a sent verification code. setUp logs out before each test so that no login
 * carries over from an earlier one.
 */
package cn.norlerel.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.MD5;
import cn.norlerel.stub.StubServer;

/** AppContext and ApiClient against the stub server (README location 29.8683,121.5440). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private StubServer server;
	private AppContext app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(18080);
		app = (AppContext) RuntimeEnvironment.getApplication();
		app.Logout();
	}

	@Test
	public void loginSendsMd5PasswordAndKeepsUser() throws Exception {
		// A wrong password gives status false and leaves the app logged out.
		assertFalse(app.loginVerify("13800000000", MD5.get32MD5("654321"), true).status);
		assertFalse(app.isLogin());
		User user = app.loginVerify("13800000000", MD5.get32MD5("123456"), true);
		assertEquals("u1", user.uuid);
		// A successful login fills the static AppContext.user and stores the login id as a
		// property.
		assertEquals("13800000000", AppContext.user.loginId);
		assertEquals("13800000000", app.getProperty("user_username"));
	}

	@Test
	public void marketListIsNearestFirst() throws Exception {
		// Page 1 of 10 markets near the location.
		List<Market> list = app.getMarketDataList(1, 10, 29.8683, 121.5440, true, 0);
		assertEquals("鼓楼生鲜超市", list.get(0).getName());
		for (int i = 1; i < list.size(); i++) {
			assertTrue(list.get(i - 1).getDistance() <= list.get(i).getDistance());
		}
		assertEquals(10, list.size());
	}

	@Test
	public void orderIsCreatedAndReadBack() throws Exception {
		User user = app.loginVerify("13800000000", MD5.get32MD5("123456"), false);
		// The first two products of market m1, with buy counts of 2 and 1.
		List<Product> products = new ArrayList<Product>(app.getProductList(1, 10, "m1", null, true).subList(0, 2));
		products.get(0).setBuyNum(2);
		products.get(1).setBuyNum(1);
		Order order = ApiClient.submitOrder(user.uuid, 0, 0, "尽快", "a1", products);
		// A newly submitted order has status 1.
		assertEquals(1, order.getOrderStatus());
		Order read = ApiClient.getOrderDetails(app, order.getUuid());
		assertEquals(order.getNum(), read.getNum());
		assertEquals("m1", read.getMarketUuid());
		assertEquals(2, read.getProductList().size());
		// The line totals plus 3; e.g. prices 5.0 and 2.5 give 10 + 2.5 + 3 = 15.5.
		double expected = 2 * products.get(0).getPrice() + products.get(1).getPrice() + 3;
		assertEquals(expected, read.getTotalMoney(), 0.001);
		// The new order comes first in the user's list for status "1".
		assertEquals(order.getUuid(), app.getOrderList(user.uuid, 1, 10, true, "1").get(0).getUuid());
	}

	@Test
	public void registerIsRefusedForWrongCode() throws Exception {
		String phone = "13900000001";
		assertTrue(ApiClient.sendVerifyCode(app, phone).status);
		String code = server.lastCode(phone);
		assertNotNull(code);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("pwd", "abc123");
		// Appending a digit makes a wrong code. After the refusal, the same params with the real
		// code still register.
		params.put("vrfcode", code + "9");
		User refused = app.register(params);
		assertFalse(refused.status);
		assertEquals("验证码错误", refused.message);
		params.put("vrfcode", code);
		assertTrue(app.register(params).status);
	}
}
