/*
 * Sends each request over HttpURLConnection and turns the reply into app beans. params builds a
 * form map, and open posts it UTF-8 encoded, or sends a plain GET when there is no map. http then
 * reads the whole body as one JSONObject, and data or dataList take out the payload only when
 * status is true. Path values are URL-encoded by encode and appended to the base URL. Every
 * failure becomes an AppException. A false status gives null, an empty list, or a User or
 * Operation built from the reply, depending on the method.
 */
package cn.norlerel.app.api;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.bean.Banner;
import cn.norlerel.app.bean.Comment;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.MarketList;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.ProductCategory;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.bean.UserAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器接口：表单参数（UTF-8）以 POST 发送，不带参数的请求为 GET；回复为 JSON（status、msg、data 或 dataList）。
 * 网络或解析错误抛出 AppException。
 */
public class ApiClient {

	/**
	 * Used for both the connect and the read timeout, in milliseconds. One request can wait up to
	 * 15 s to connect and up to 15 s for each read.
	 */
	private static final int TIMEOUT = 15000;

	/** 键值交替的参数表 */
	private static Map<String, Object> params(Object... keyValues) {
		// Arguments must alternate key and value: params("a", 1, "b", 2) gives {a=1, b=2}. An odd
		// count throws ArrayIndexOutOfBoundsException, a non-string key throws ClassCastException,
		// and a repeated key keeps its last value. Because the map is a HashMap, fields are not
		// sent in argument order.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static InputStream open(String url, Map<String, ?> params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (params != null) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// Null values are sent as empty strings rather than the text "null". Other values
				// go through String.valueOf, so true becomes "true" and a latitude of 31.5 becomes
				// "31.5".
				Object value = e.getValue() == null ? "" : e.getValue();
				// A separator goes before every pair except the first, giving a=1&b=2.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
			// Enabling output makes the request a POST; without params the connection keeps its
			// default GET.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
		}
		// An HTTP error status makes getInputStream throw an IOException, which http turns into an
		// AppException.
		return conn.getInputStream();
	}

	private static JSONObject http(String url, Map<String, ?> params) throws AppException {
		try {
			InputStream in = open(url, params);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads until the stream ends, and decodes as UTF-8 only after all bytes are
			// collected, so a multi-byte character split across two reads stays intact.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			// A body that is not a JSON object throws JSONException here, which is reported as an
			// AppException.
			return new JSONObject(buf.toString("UTF-8"));
		} catch (Exception e) {
			throw AppException.parse(e);
		}
	}

	private static String encode(String pathValue) throws AppException {
		try {
			// A null value throws inside URLEncoder and comes out as an AppException.
			return URLEncoder.encode(pathValue, "UTF-8");
		} catch (Exception e) {
			throw AppException.parse(e);
		}
	}

	/** status 为 false 时为空 */
	private static JSONArray dataList(JSONObject json) {
		// optBoolean is false when status is missing, and a missing dataList also falls back here.
		// Either way callers loop over an empty array instead of checking for null.
		JSONArray list = json.optBoolean("status") ? json.optJSONArray("dataList") : null;
		return list == null ? new JSONArray() : list;
	}

	/** status 为 false 时为 null */
	private static JSONObject data(JSONObject json) {
		// Also null when status is true but data is absent or is not an object.
		return json.optBoolean("status") ? json.optJSONObject("data") : null;
	}

	private static MarketList marketList(String url, Map<String, Object> params) throws AppException {
		try {
			// MarketList.parse may throw its own exceptions and the catch wraps them, while an
			// AppException from http passes through unchanged.
			return MarketList.parse(http(url, params));
		} catch (Exception e) {
			throw AppException.parse(e);
		}
	}

	public static User login(String loginId, String md5Password) throws AppException {
		// The User is built from the full reply whether or not status is true;
		// AppContext.loginVerify checks status afterwards.
		return new User(http(URLs.USER_LOGIN_URL, params("phone", loginId, "pwd", md5Password)));
	}

	/** params: phone, pwd, vrfcode */
	public static User register(Map<String, Object> params) throws AppException {
		return new User(http(URLs.REGISTER_URL, params));
	}

	/** params: phone, pwd, vrfcode */
	public static User resetPassword(Map<String, Object> params) throws AppException {
		return new User(http(URLs.RESTET_PASSWORD_URL, params));
	}

	/** params: uuid, oldpwd, newpwd */
	public static Operation changePassword(Map<String, Object> params) throws AppException {
		return new Operation(http(URLs.CHANGE_PASSWORD_URL, params));
	}

	public static Operation sendVerifyCode(AppContext appContext, String phone) throws AppException {
		// A GET with the encoded phone appended to the URL path; no form body is sent.
		return new Operation(http(URLs.GET_VERIFY_CODE_URL + encode(phone), null));
	}

	public static List<Banner> getBannerList(AppContext appContext) throws AppException {
		JSONArray array = dataList(http(URLs.BANNER_URL, null));
		List<Banner> list = new ArrayList<Banner>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Banner.parse(array.optJSONObject(i)));
		}
		return list;
	}

	public static Banner getBannerDetail(String uuid) throws AppException {
		JSONObject data = data(http(URLs.BANNER_DETAILS + encode(uuid), null));
		// Unlike getMarketDetails, a false status here still returns an object, not null.
		return data == null ? new Banner() : Banner.parse(data);
	}

	public static String getServiceProtocol() throws AppException {
		// Reads data as plain text instead of going through data(), so status is not checked.
		return http(URLs.SERVICE_PROTOCAL, null).optString("data");
	}

	public static MarketList getRecommendMarketList(int pageIndex, int pageSize, double latitude, double longitude,
			int type) throws AppException {
		// type 0 selects the supermarket recommendation URL and every other value the restaurant
		// one, so 1 and 2 both go to restaurants.
		return marketList(type == 0 ? URLs.RECOMMEND_MARKET : URLs.RECOMMEND_RESTAURANT, params("pageIndex",
				pageIndex, "pageSize", pageSize, "latitude", latitude, "longitude", longitude));
	}

	/** 附近的商户，按距离排序；keyword 为空时不过滤 */
	public static MarketList getMarketList(int pageIndex, int pageSize, double latitude, double longitude, int type,
			String keyword) throws AppException {
		// Same type split as above; keyword is always sent, so an empty string reaches the server
		// as keyword=.
		return marketList(type == 0 ? URLs.MARKET_LIST : URLs.RESTAURANT_LIST, params("pageIndex", pageIndex,
				"pageSize", pageSize, "latitude", latitude, "longitude", longitude, "keyword", keyword));
	}

	public static MarketList getMarketFavoriteList(String userUuid, int pageIndex, int pageSize, String type)
			throws AppException {
		return marketList(URLs.MARKET_FAVORITE_LIST, params("userUuid", userUuid, "pageIndex", pageIndex, "pageSize",
				pageSize, "type", type));
	}

	public static Market getMarketDetails(AppContext appContext, String uuid) throws AppException {
		JSONObject data = data(http(URLs.MARKET_DETAIL + encode(uuid), null));
		// A false status gives null here, so callers must check before reading any field.
		return data == null ? null : Market.parseMarketList(data);
	}

	public static Operation isMarketFavorite(AppContext appContext, String userUuid, String marketUuid)
			throws AppException {
		return new Operation(http(URLs.MARKET_FAVORITE, params("userUuid", userUuid, "marketUuid", marketUuid)));
	}

	public static Operation setMarketFavorite(AppContext appContext, String userUuid, String marketUuid)
			throws AppException {
		return new Operation(http(URLs.MARKET_SET_FAVORITE, params("userUuid", userUuid, "marketUuid", marketUuid)));
	}

	public static Operation cancelMarketFavorite(AppContext appContext, String userUuid, String marketUuid)
			throws AppException {
		return new Operation(http(URLs.MARKET_CANCEL_FAVORITE, params("userUuid", userUuid, "marketUuid",
				marketUuid)));
	}

	/** 第一项为“全部” */
	public static List<ProductCategory> getCategoryList(String marketUuid) throws AppException {
		try {
			// Wrapped like marketList, so parse errors from ProductCategory also come out as
			// AppException.
			return ProductCategory.parseList(http(URLs.MARKET_CATEGORY_LIST, params("marketUuid", marketUuid)));
		} catch (Exception e) {
			throw AppException.parse(e);
		}
	}

	/** categoryUuid、keyword 为空时不过滤 */
	public static List<Product> getProductList(int pageIndex, int pageSize, String marketUuid, String categoryUuid,
			String keyword) throws AppException {
		// Empty strings for categoryUuid or keyword go out as empty form fields, and open turns
		// nulls into empty fields as well.
		JSONArray array = dataList(http(URLs.MARKET_PRODUCT_LIST, params("pageIndex", pageIndex, "pageSize",
				pageSize, "marketUuid", marketUuid, "categoryUuid", categoryUuid, "keyword", keyword)));
		List<Product> list = new ArrayList<Product>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Product.parse(array.optJSONObject(i)));
		}
		return list;
	}

	public static List<Comment> getCommentList(AppContext appContext, String marketUuid, int pageIndex, int pageSize)
			throws AppException {
		JSONArray array = dataList(http(URLs.MARKET_COMMENT_LIST, params("marketUuid", marketUuid, "pageIndex",
				pageIndex, "pageSize", pageSize)));
		List<Comment> list = new ArrayList<Comment>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Comment.parse(array.optJSONObject(i)));
		}
		return list;
	}

	public static List<UserAddress> getAddressList(AppContext appContext, String userUuid) throws AppException {
		// userUuid goes in the URL path with no form, so this request is a GET.
		JSONArray array = dataList(http(URLs.ADDRESS_MANAGE_LIST + encode(userUuid), null));
		List<UserAddress> list = new ArrayList<UserAddress>();
		for (int i = 0; i < array.length(); i++) {
			list.add(UserAddress.parse(array.optJSONObject(i)));
		}
		return list;
	}

	/** 没有默认地址时为 null */
	public static UserAddress getUserDefaultAddress(AppContext appContext, String userUuid) throws AppException {
		JSONObject data = data(http(URLs.GET_DEFAULT_ADDRESS, params("userUuid", userUuid)));
		return data == null ? null : UserAddress.parse(data);
	}

	public static Operation submitAddress(String userUuid, String address, boolean isDefault, String linkman,
			String linkphone, String linkmobile, double latitude, double longitude) throws AppException {
		return new Operation(http(URLs.ADDRESS_MANAGE_ADD, params("userUuid", userUuid, "address", address,
				"isDefault", isDefault, "linkman", linkman, "phone", linkphone, "mobile", linkmobile, "addressLat",
				latitude, "addressLng", longitude)));
	}

	public static Operation updateAddress(String uuid, String address, boolean isDefault, String linkman,
			String linkphone, String linkmobile, double latitude, double longitude) throws AppException {
		// The address uuid goes in the path while the fields go in a POST body; isDefault is sent
		// as "true" or "false".
		return new Operation(http(URLs.ADDRESS_MANAGE_UPDATE + encode(uuid), params("address", address,
				"isDefault", isDefault, "linkman", linkman, "phone", linkphone, "mobile", linkmobile, "addressLat",
				latitude, "addressLng", longitude)));
	}

	public static Operation delAddress(String uuid) throws AppException {
		return new Operation(http(URLs.ADDRESS_MANAGE_DELETE, params("uuid", uuid)));
	}

	/**
	 * 提交订单（products 为 "uuid:数量,..."），商户由商品决定；orderType 不发送（调用方总是传 0）。payType 0 货到付款，1 在线支付。失败时为 null。
	 */
	public static Order submitOrder(String userUuid, int orderType, int payType, String leaveword,
			String addressUuid, List<Product> productList) throws AppException {
		// Joins each product as uuid:buyNum with commas. For example, uuid A with 2 and B with 1
		// gives "A:2,B:1", and an empty list sends an empty string.
		StringBuilder products = new StringBuilder();
		for (Product p : productList) {
			products.append(products.length() == 0 ? "" : ",").append(p.getUuid()).append(':').append(p.getBuyNum());
		}
		// The StringBuilder itself is passed as the value; open converts it with String.valueOf.
		JSONObject data = data(http(URLs.ORDER_COMMIT, params("userUuid", userUuid, "payType", payType,
				"leaveword", leaveword, "addressUuid", addressUuid, "products", products)));
		return data == null ? null : Order.parse(data);
	}

	public static List<Order> getOrderList(String userUuid, int pageIndex, int pageSize, String status)
			throws AppException {
		JSONArray array = dataList(http(URLs.ORDER_LIST, params("userUuid", userUuid, "pageIndex", pageIndex,
				"pageSize", pageSize, "status", status)));
		List<Order> list = new ArrayList<Order>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Order.parse(array.optJSONObject(i)));
		}
		return list;
	}

	public static Order getOrderDetails(AppContext appContext, String uuid) throws AppException {
		JSONObject data = data(http(URLs.ORDER_DETAIL + encode(uuid), null));
		return data == null ? null : Order.parse(data);
	}

	/** 确认收货 */
	public static Operation setRecieve(String orderUuid, String userUuid) throws AppException {
		return new Operation(http(URLs.ORDER_CONFIRM, params("uuid", orderUuid, "userUuid", userUuid)));
	}

	/** 评价（分数 1 到 5），订单随之完成 */
	public static Operation submitEvaluate(String userUuid, String orderUuid, String content,
			String descriptionScore, String expressScore, String serviceScore) throws AppException {
		// The order goes under the key uuid and the user under userUuid, the same as in
		// setRecieve.
		return new Operation(http(URLs.ORDER_EVALUATE_COMMIT, params("userUuid", userUuid, "uuid", orderUuid,
				"content", content, "descriptionScore", descriptionScore, "expressScore", expressScore,
				"serviceScore", serviceScore)));
	}

	public static Operation submitFeedback(String platform, String content, String userUuid) throws AppException {
		return new Operation(http(URLs.FEEDBACK_URL, params("platform", platform, "content", content, "userUuid",
				userUuid)));
	}

	/** type 0 超市，1 餐馆 */
	public static Operation applyMarket(String shopname, String linkmobile, String linkphone, String linkman,
			String address, int type) throws AppException {
		// The two contact numbers go out under mobile and phone, the same keys the address calls
		// use.
		return new Operation(http(URLs.MARKET_APPLY, params("shopname", shopname, "mobile", linkmobile, "phone",
				linkphone, "linkman", linkman, "address", address, "type", type)));
	}
}
