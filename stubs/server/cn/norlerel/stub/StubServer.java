// Stand-in for the shop's back end: the server ApiClient calls, on an in-memory store from stubs/server/seed.json.
package cn.norlerel.stub;

/*
 * Contract. Paths under market.url (/market/api/...); parameters come as a form (POST) or query (GET).
 * Replies are JSON {status: boolean, msg: text} plus data (one record) or dataList (records, paged by
 * pageIndex from 1 and pageSize). Markets carry distance in metres from latitude/longitude (haversine),
 * nearest first, and evaluateCount; type 0 market, 1 restaurant. Passwords are kept as MD5 hex.
 *  user/login phone, pwd (MD5) -> data {uuid, loginId}     user/register phone, pwd, vrfcode -> data user
 *  user/resetPassword phone, pwd, vrfcode                   user/changePassword uuid, oldpwd, newpwd
 *  verify/sendCode?phone= -> prints the code it made (SMS stand-in); StubServer.lastCode(phone) reads it
 *  banner/list -> dataList    banner/detail/{uuid} -> data {uuid, title, image, content (HTML)}
 *  service/getServiceProtocol -> data (HTML)    suggestion/submit platform, content, userUuid
 *  apply/submit shopname, mobile, phone, linkman, address, type
 *  {market|restaurant}/search/{recommend|list} latitude, longitude, keyword (name contains) -> dataList
 *  market/search/info/{uuid} -> data    market/search/category marketUuid -> dataList {uuid, name, productnumber}
 *  market/search/productlist marketUuid, categoryUuid, keyword -> dataList products
 *  favorite/market/{isFavorite|submit|removeFavorite} userUuid, marketUuid    favorite/market/list userUuid, type
 *  order/getMarketEvaluateDetailList marketUuid -> dataList {username, phone, createTime, score, content}
 *  user/address/list/{userUuid} -> dataList    user/address/getDefaultAddress userUuid -> data
 *  user/address/add userUuid, address, isDefault, linkman, phone, mobile, addressLat, addressLng
 *  user/address/update/{uuid} (same fields)    user/address/delete uuid
 *  order/create userUuid, payType (0 cash on delivery -> status 1, 1 online -> status 0), leaveword, addressUuid,
 *    products "uuid:num,..." -> data order     order/info?uuid= -> data order    order/list userUuid, status ("" all)
 *  order/setRecieve uuid, userUuid (status 2 -> 3)
 *  order/evaluate userUuid, uuid, content, descriptionScore, expressScore, serviceScore (status 3 -> 4, adds a comment)
 * Also /app/MobileAppVersion.xml: <android><versionCode>... as bean.Update reads it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static StubServer running;
	private final JSONObject seed;
	private final List<JSONObject> markets, users, addresses, orders, comments, banners;
	private final List<JSONObject> categories = new ArrayList<JSONObject>(), products = new ArrayList<JSONObject>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>(), applies = new ArrayList<JSONObject>();
	private final Set<String> favorites = new HashSet<String>();
	private int nextId = 100;

	/** Starts the server once per class loader; if another instance already listens there, that one serves. */
	public static synchronized StubServer start(int port) throws Exception {
		if (running == null) {
			running = new StubServer();
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				server.createContext("/", running);
				server.start();
			} catch (BindException e) {
				// another instance listens on the port already and serves
			}
		}
		return running;
	}

	/** Last verification code sent to the phone: kept in a system property, shared by every class loader. */
	public String lastCode(String phone) {
		return System.getProperty("stub.sms." + phone);
	}

	/** The versionCode the version file serves (the seed's until set). */
	public void setVersionCode(int versionCode) {
		System.setProperty("stub.versionCode", String.valueOf(versionCode));
	}

	private StubServer() throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		markets = list(seed.getJSONArray("markets"));
		users = list(seed.getJSONArray("users"));
		addresses = list(seed.getJSONArray("addresses"));
		comments = list(seed.getJSONArray("comments"));
		banners = list(seed.getJSONArray("banners"));
		orders = new ArrayList<JSONObject>();
		for (JSONObject m : markets) {
			JSONArray goods = seed.getJSONArray("goods").getJSONArray(m.getInt("type"));
			for (int c = 0; c < goods.length(); c++) {
				String cat = m.getString("uuid") + "-c" + (c + 1);
				JSONArray items = goods.getJSONObject(c).getJSONArray("products");
				categories.add(new JSONObject().put("uuid", cat).put("name", goods.getJSONObject(c).getString("name"))
						.put("shopUuid", m.getString("uuid")).put("productnumber", items.length()));
				for (int i = 0; i < items.length(); i++) {
					JSONArray it = items.getJSONArray(i);
					String uuid = m.getString("uuid") + "-p" + (c + 1) + (i + 1);
					products.add(new JSONObject().put("uuid", uuid).put("shopUuid", m.getString("uuid"))
							.put("categoryUuid", cat).put("title", it.getString(0)).put("price", it.getDouble(1))
							.put("summary", it.getString(2)).put("description", it.getString(2))
							.put("sellNum", it.getInt(3)).put("bigImage", "/upload/" + uuid + ".jpg")
							.put("smallImage", "/upload/" + uuid + ".jpg"));
				}
			}
		}
		for (JSONObject o : list(seed.getJSONArray("orders"))) {
			orders.add(fillOrder(o));
		}
		JSONArray fav = seed.getJSONArray("favorites");
		for (int i = 0; i < fav.length(); i++) {
			favorites.add(fav.getJSONArray(i).getString(0) + "|" + fav.getJSONArray(i).getString(1));
		}
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/app/MobileAppVersion.xml")) {
				JSONObject v = seed.getJSONObject("version");
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<norlerel><android><versionCode>"
						+ System.getProperty("stub.versionCode", v.getString("versionCode")) + "</versionCode><versionName>"
						+ v.getString("versionName") + "</versionName><downloadUrl>" + v.getString("downloadUrl")
						+ "</downloadUrl><updateLog>" + v.getString("updateLog") + "</updateLog></android></norlerel>")
						.getBytes("UTF-8");
			} else if (path.startsWith("/market/api/")) {
				body = api(path.substring("/market/api/".length()), params(ex)).toString().getBytes("UTF-8");
			} else if (path.startsWith("/market/upload/") && !path.contains("..")
					&& Files.isRegularFile(Paths.get("stubs/server", path.substring("/market".length())))) {
				body = Files.readAllBytes(Paths.get("stubs/server", path.substring("/market".length())));
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml; charset=UTF-8"
					: path.endsWith(".png") ? "image/png" : "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private JSONObject api(String a, Map<String, String> p) throws Exception {
		if (a.equals("user/login")) {
			JSONObject u = find(users, "loginId", p.get("phone"));
			if (u == null || !u.getString("pwd").equals(p.get("pwd"))) {
				return reply(false, "用户名或密码错误");
			}
			return reply(true, "登录成功").put("data", user(u));
		}
		if (a.equals("verify/sendCode")) {
			String phone = p.get("phone");
			if (phone == null || !phone.matches("1\\d{10}")) {
				return reply(false, "手机号码格式不正确");
			}
			String code = String.format("%06d", new Random().nextInt(1000000));
			System.setProperty("stub.sms." + phone, code);
			System.out.println("[stub server] SMS to " + phone + ": verification code " + code);
			return reply(true, "验证码已发送");
		}
		if (a.equals("user/register") || a.equals("user/resetPassword")) {
			String phone = p.get("phone");
			JSONObject u = find(users, "loginId", phone);
			if (p.get("vrfcode") == null || !p.get("vrfcode").equals(lastCode(phone))) {
				return reply(false, "验证码错误");
			}
			if (a.equals("user/register") && u != null) {
				return reply(false, "该手机号已注册");
			}
			if (u == null && a.equals("user/resetPassword")) {
				return reply(false, "该手机号未注册");
			}
			if (u == null) {
				u = new JSONObject().put("uuid", "u" + nextId++).put("loginId", phone);
				users.add(u);
			}
			u.put("pwd", md5(p.get("pwd")));
			System.clearProperty("stub.sms." + phone);
			return reply(true, a.equals("user/register") ? "注册成功" : "密码重置成功").put("data", user(u));
		}
		if (a.equals("user/changePassword")) {
			JSONObject u = find(users, "uuid", p.get("uuid"));
			if (u == null || !u.getString("pwd").equals(md5(p.get("oldpwd")))) {
				return reply(false, "原密码错误");
			}
			u.put("pwd", md5(p.get("newpwd")));
			return reply(true, "密码修改成功");
		}
		if (a.equals("banner/list")) {
			return page(banners, p);
		}
		if (a.startsWith("banner/detail/")) {
			JSONObject b = find(banners, "uuid", a.substring("banner/detail/".length()));
			return b == null ? reply(false, "数据不存在") : reply(true, "").put("data", b);
		}
		if (a.equals("service/getServiceProtocol")) {
			return reply(true, "").put("data", seed.getString("protocol"));
		}
		if (a.equals("suggestion/submit") || a.equals("apply/submit")) {
			(a.startsWith("apply") ? applies : feedbacks).add(new JSONObject(p));
			return reply(true, "提交成功");
		}
		if (a.matches("(market|restaurant)/search/(recommend|list)")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			String keyword = p.get("keyword") == null ? "" : p.get("keyword");
			for (JSONObject m : markets) {
				if (m.getInt("type") == (a.startsWith("market") ? 0 : 1) && m.getString("name").contains(keyword)) {
					list.add(market(m, p));
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject x, JSONObject y) {
					return Double.compare(x.optDouble("distance"), y.optDouble("distance"));
				}
			});
			return page(list, p);
		}
		if (a.startsWith("market/search/info/")) {
			JSONObject m = find(markets, "uuid", a.substring("market/search/info/".length()));
			return m == null ? reply(false, "数据不存在") : reply(true, "").put("data", market(m, p));
		}
		if (a.equals("market/search/category")) {
			return page(filter(categories, "shopUuid", p.get("marketUuid")), null);
		}
		if (a.equals("market/search/productlist")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject x : filter(products, "shopUuid", p.get("marketUuid"))) {
				if ((empty(p.get("categoryUuid")) || x.getString("categoryUuid").equals(p.get("categoryUuid")))
						&& (empty(p.get("keyword")) || x.getString("title").contains(p.get("keyword")))) {
					list.add(x);
				}
			}
			return page(list, p);
		}
		if (a.startsWith("favorite/market/")) {
			String key = p.get("userUuid") + "|" + p.get("marketUuid");
			if (a.endsWith("isFavorite")) {
				return reply(favorites.contains(key), "");
			}
			if (a.endsWith("submit")) {
				favorites.add(key);
				return reply(true, "收藏成功");
			}
			if (a.endsWith("removeFavorite")) {
				return reply(favorites.remove(key), "已取消收藏");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject m : markets) {
				if (favorites.contains(p.get("userUuid") + "|" + m.getString("uuid"))
						&& (empty(p.get("type")) || p.get("type").equals(m.getString("type")))) {
					list.add(market(m, p));
				}
			}
			return page(list, p);
		}
		if (a.equals("order/getMarketEvaluateDetailList")) {
			return page(newestFirst(filter(comments, "marketUuid", p.get("marketUuid"))), p);
		}
		if (a.startsWith("user/address/list/")) {
			return page(filter(addresses, "userUuid", a.substring("user/address/list/".length())), null);
		}
		if (a.equals("user/address/getDefaultAddress")) {
			for (JSONObject x : filter(addresses, "userUuid", p.get("userUuid"))) {
				if (x.getBoolean("isDefault")) {
					return reply(true, "").put("data", x);
				}
			}
			return reply(false, "没有默认地址");
		}
		if (a.equals("user/address/add") || a.startsWith("user/address/update/")) {
			JSONObject x = a.endsWith("add") ? new JSONObject().put("uuid", "a" + nextId++).put("userUuid",
					p.get("userUuid")) : find(addresses, "uuid", a.substring("user/address/update/".length()));
			if (x == null) {
				return reply(false, "地址不存在");
			}
			boolean isDefault = Boolean.parseBoolean(p.get("isDefault"));
			if (isDefault) {
				for (JSONObject other : filter(addresses, "userUuid", x.getString("userUuid"))) {
					other.put("isDefault", false);
				}
			}
			x.put("address", p.get("address")).put("linkman", p.get("linkman")).put("phone", p.get("phone"))
					.put("mobile", p.get("mobile")).put("isDefault", isDefault)
					.put("addressLat", Double.parseDouble(p.get("addressLat")))
					.put("addressLng", Double.parseDouble(p.get("addressLng")));
			if (a.endsWith("add")) {
				addresses.add(x);
			}
			return reply(true, "保存成功");
		}
		if (a.equals("user/address/delete")) {
			return reply(addresses.remove(find(addresses, "uuid", p.get("uuid"))), "");
		}
		if (a.equals("order/create")) {
			JSONObject address = find(addresses, "uuid", p.get("addressUuid"));
			if (find(users, "uuid", p.get("userUuid")) == null || address == null || empty(p.get("products"))) {
				return reply(false, "订单信息不完整");
			}
			int id = nextId++;
			JSONObject o = fillOrder(new JSONObject().put("uuid", "o" + id).put("userUuid", p.get("userUuid"))
					.put("addressUuid", address.getString("uuid")).put("payMethod", Integer.parseInt(p.get("payType")))
					.put("orderStatus", "0".equals(p.get("payType")) ? 1 : 0).put("createTime", now())
					.put("leaveword", p.get("leaveword")).put("lines", p.get("products")));
			orders.add(o);
			return reply(true, "下单成功").put("data", o);
		}
		if (a.equals("order/info")) {
			JSONObject o = find(orders, "uuid", p.get("uuid"));
			return o == null ? reply(false, "订单不存在") : reply(true, "").put("data", o);
		}
		if (a.equals("order/list")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : filter(orders, "userUuid", p.get("userUuid"))) {
				if (empty(p.get("status")) || p.get("status").equals(o.getString("orderStatus"))) {
					list.add(o);
				}
			}
			return page(newestFirst(list), p);
		}
		if (a.equals("order/setRecieve") || a.equals("order/evaluate")) {
			JSONObject o = find(orders, "uuid", p.get("uuid"));
			int from = a.endsWith("setRecieve") ? 2 : 3;
			if (o == null || !o.getString("userUuid").equals(p.get("userUuid")) || o.getInt("orderStatus") != from) {
				return reply(false, "订单状态不允许此操作");
			}
			o.put("orderStatus", from + 1);
			if (from == 3) {
				int score = Math.round((Integer.parseInt(p.get("descriptionScore"))
						+ Integer.parseInt(p.get("expressScore")) + Integer.parseInt(p.get("serviceScore"))) / 3f);
				comments.add(new JSONObject().put("marketUuid", o.getString("marketUuid")).put("username", JSONObject.NULL)
						.put("phone", find(users, "uuid", p.get("userUuid")).getString("loginId")).put("createTime", now())
						.put("score", score).put("content", empty(p.get("content")) ? JSONObject.NULL : p.get("content")));
			}
			return reply(true, from == 2 ? "已确认收货" : "评价成功");
		}
		return reply(false, "未知接口 " + a);
	}

	/** Fills an order's products, totals, market and receiver from its lines "uuid:num,..." and address. */
	private JSONObject fillOrder(JSONObject o) throws Exception {
		JSONArray list = new JSONArray();
		double sum = 0;
		for (String line : o.getString("lines").split(",")) {
			String[] un = line.split(":");
			JSONObject x = new JSONObject(find(products, "uuid", un[0]).toString()).put("buyNum", Integer.parseInt(un[1]));
			sum += x.getDouble("price") * x.getInt("buyNum");
			list.put(x);
		}
		JSONObject m = find(markets, "uuid", list.getJSONObject(0).getString("shopUuid"));
		JSONObject address = find(addresses, "uuid", o.getString("addressUuid"));
		return o.put("productList", list).put("num", (o.getString("createTime") + o.getString("uuid")).replaceAll("\\D", ""))
				.put("marketUuid", m.getString("uuid")).put("marketName", m.getString("name"))
				.put("marketImage", "/upload/" + m.getString("uuid") + ".jpg").put("expressPrice", m.getDouble("expressprice"))
				.put("totalMoney", Math.round((sum + m.getDouble("expressprice")) * 100) / 100.0)
				.put("name", address.getString("linkman")).put("phone", address.getString("mobile"))
				.put("address", address.getString("address"));
	}

	private JSONObject market(JSONObject m, Map<String, String> p) throws Exception {
		JSONObject x = new JSONObject(m.toString()).put("bigImage", "/upload/" + m.getString("uuid") + ".jpg")
				.put("evaluateCount", filter(comments, "marketUuid", m.getString("uuid")).size());
		if (!empty(p.get("latitude")) && !empty(p.get("longitude"))) {
			double r = Math.PI / 180, lat = Double.parseDouble(p.get("latitude")), lng = Double.parseDouble(p.get("longitude"));
			double h = Math.pow(Math.sin((m.getDouble("latitude") - lat) * r / 2), 2) + Math.cos(lat * r)
					* Math.cos(m.getDouble("latitude") * r) * Math.pow(Math.sin((m.getDouble("longitude") - lng) * r / 2), 2);
			x.put("distance", Math.round(2 * 6371000 * Math.asin(Math.sqrt(h))));
		}
		return x;
	}

	private static JSONObject user(JSONObject u) throws Exception {
		return new JSONObject().put("uuid", u.getString("uuid")).put("loginId", u.getString("loginId"));
	}

	private static JSONObject reply(boolean status, String msg) throws Exception {
		return new JSONObject().put("status", status).put("msg", msg);
	}

	/** One page of the list (all of it when p is null) as dataList. */
	private static JSONObject page(List<JSONObject> list, Map<String, String> p) throws Exception {
		int size = p == null || empty(p.get("pageSize")) ? list.size() : Integer.parseInt(p.get("pageSize"));
		int from = p == null || empty(p.get("pageIndex")) ? 0 : (Integer.parseInt(p.get("pageIndex")) - 1) * size;
		return reply(true, "").put("dataList", new JSONArray(list.subList(Math.min(from, list.size()),
				Math.min(from + size, list.size()))));
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject x, JSONObject y) {
				return y.optString("createTime").compareTo(x.optString("createTime"));
			}
		});
		return list;
	}

	private static List<JSONObject> list(JSONArray array) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static List<JSONObject> filter(List<JSONObject> list, String key, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject x : list) {
			if (x.optString(key).equals(value)) {
				found.add(x);
			}
		}
		return found;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		List<JSONObject> found = filter(list, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** Query and form parameters. */
	private static Map<String, String> params(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + buf.toString("UTF-8")).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}
}
