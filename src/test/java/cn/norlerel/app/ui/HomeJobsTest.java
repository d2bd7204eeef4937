/*
 * Robolectric tests that drive the launcher and the screens it opens (city picker, banner details,
 * search, market list, market map, market location) against the server that TestSupport.server
 * starts for each test, then check what the views show. Shared helpers do the repeated work: home
 * builds the launcher and returns once three recommendations show, dragToEnd and rows drive and
 * read a pull-to-refresh list, and page reads a screen's private pageIndex by reflection. Most
 * steps tap a view, take the intent that the tap started (through follow or
 * getNextStartedActivity) and only then build the next screen from it. Each test calls server
 * before it builds its first activity.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.follow;
import static cn.norlerel.app.TestSupport.idle;
import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.waitFor;
import static cn.norlerel.app.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshListView;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshWebView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

/** Jobs 4 to 8 and 15, from Home's taps, and the paging under jobs 1 and 7. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/** Page 1 of the markets around the README's fix, nearest first; 西四便民超市 (Beijing) is on page 2. */
	static final String MARKETS = "鼓楼生鲜超市,天一便利店,江北百货超市,段塘邻里超市,百丈便利店,四明生鲜店,望春生鲜超市,"
			+ "孔浦百货商店,南部商务区超市,东部新城便利店";

	/** The launcher with its recommendations loaded. */
	public static FragmentMainActivity home(String city) throws Exception {
		TestSupport.server(city);
		final FragmentMainActivity a = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// home returns only when the recommend-market row holds exactly three children, so
				// callers can tap a recommendation at once.
				return ((ViewGroup) a.findViewById(R.id.rl_recommend_market)).getChildCount() == 3;
			}
		});
		return a;
	}

	/**
	 * Sends a DOWN and an UP at the same point 50 ms apart straight to the view, so its own touch
	 * handling sees a tap at (x, y); marketMap needs this because performClick carries no
	 * coordinates.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Finger drags up the whole list (at least one) until its last row shows, then time for the page it asks for. */
	static void dragToEnd(Activity a) throws Exception {
		View v = a.findViewById(R.id.market_list);
		ListView lv = ((PullToRefreshListView) v).getRefreshableView();
		// n == 0 forces at least one drag; after that the list is dragged again only while its
		// last visible position is before the adapter's last row, with 10 drags at most. For
		// example, 10 rows with row 6 last visible means another drag, and a visible row 9 stops
		// the loop.
		for (int n = 0; n == 0 || n < 10 && lv.getLastVisiblePosition() < lv.getAdapter().getCount() - 1; n++) {
			long t = SystemClock.uptimeMillis();
			// The DOWN lands one pixel above the bottom edge so that it falls inside the view.
			int y = v.getHeight() - 1;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
			// Each MOVE is 50 px higher and 100 ms later; for a height of 801, y starts at 800,
			// the moves reach 750, 700, … 50, and the loop ends with y = 50, where the UP is also
			// sent.
			for (; y > 50; y -= 50) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y - 50, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, y, 0));
		}
		// A real 500 ms sleep gives the page that the drag asked for time to arrive before callers
		// read the list.
		Thread.sleep(500);
	}

	static int page(Activity a) {
		// Reads the screen's private pageIndex by reflection; a screen without that field makes
		// ReflectionHelpers throw.
		return ReflectionHelpers.<Integer>getField(a, "pageIndex");
	}

	static String names(Adapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item is cast to Market, and the names are joined with commas and no trailing
			// comma, which is the same form as MARKETS.
			s.append(i == 0 ? "" : ",").append(((Market) adapter.getItem(i)).getName());
		}
		return s.toString();
	}

	/** The names the list shows once it holds n (its pull-down starts 500 ms after the fix). */
	static String rows(Activity a, final int n) throws Exception {
		// Lets 600 ms pass before polling, past the 500 ms delay after which the list starts its
		// first load.
		idle(600);
		final ListView lv = ((PullToRefreshListView) a.findViewById(R.id.market_list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the first load, and the count must equal n exactly, so
				// the wait goes on while the list still holds fewer rows.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
			}
		});
		return names(lv.getAdapter());
	}

	/** Job 4: the title city opens the city screen; a tap returns the city and Home reloads for it. */
	@Test
	public void cityScreen() throws Exception {
		final FragmentMainActivity home = home("宁波市");
		// Two rounds, each opened again from the title: pick 0 is the located city row (宁波) and
		// pick 1 is the first catalogue row (北京市). After the second round, Home is on Beijing.
		for (int pick = 0; pick < 2; pick++) {
			home.findViewById(R.id.location_head_button).performClick();
			// The popped intent is used twice: to build the city screen and to hand its result
			// back through receiveResult.
			Intent request = shadowOf(home).getNextStartedActivity();
			CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, request).setup().get();
			ListView lv = (ListView) cities.findViewById(R.id.lv_city);
			assertEquals("宁波", text(lv.getChildAt(0), R.id.lng_city));
			assertEquals("B 北京市", text(lv.getChildAt(1), R.id.catalog) + " " + text(lv.getChildAt(1), R.id.title));
			lv.performItemClick(lv.getChildAt(pick), pick, pick);
			assertTrue(cities.isFinishing());
			// Robolectric does not send a finished activity's result to its caller, so the result
			// code and data are delivered to Home by hand.
			shadowOf(home).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
			assertEquals(pick == 0 ? "宁波" : "北京市", text(home, R.id.title_city));
		}
		// After the switch to Beijing, the test waits for Home's reload, which must put 西四便民超市,
		// the Beijing market, first.
		idle(600);
		final ViewGroup markets = (ViewGroup) home.findViewById(R.id.rl_recommend_market);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(markets.getChildAt(0), R.id.iv_info_title).equals("西四便民超市");
			}
		});
	}

	/** Job 5: a banner tap shows its title and HTML, the next one after the auto-flow; unknown: toast. */
	@Test
	public void bannerDetails() throws Exception {
		FragmentMainActivity home = home("宁波市");
		ViewGroup flow = (ViewGroup) home.findViewById(R.id.viewflow);
		String[][] banners = { { "生鲜超市满减", "满 50 元减 10 元" }, { "餐馆新店开业", "全场九折" } };
		for (final String[] banner : banners) {
			// The same child index is tapped in both rounds; the idle(4500) at the end of each
			// round lets the auto-flow move on, so the second tap hits the next banner.
			flow.getChildAt(1).performClick();
			final BannerDetailsActivity details = follow(home, BannerDetailsActivity.class).get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(details, R.id.acitivity_name).equals(banner[0]);
				}
			});
			PullToRefreshWebView web = (PullToRefreshWebView) details.findViewById(R.id.activity_webview);
			// Checks the HTML most recently given to the web view through loadDataWithBaseURL.
			assertTrue(shadowOf(web.getRefreshableView()).getLastLoadDataWithBaseURL().data.contains(banner[1]));
			idle(4500);
		}
		// An unknown uuid, b404, builds the details screen directly, with no tap, and the only
		// check is the error toast.
		Robolectric.buildActivity(BannerDetailsActivity.class,
				new Intent(home, BannerDetailsActivity.class).putExtra("uuid", "b404")).setup();
		waitForToast("数据加载出错");
	}

	/** Job 6: search and its pages, history saved once, history tap, clear; a blank search does nothing. */
	@Test
	public void search() throws Exception {
		FragmentMainActivity home = home("宁波市");
		home.findViewById(R.id.btn_search).performClick();
		SearchActivity search = follow(home, SearchActivity.class).get();
		TextView keyword = (TextView) search.findViewById(R.id.search_auto_text);
		// A keyword of only spaces: the search layout staying visible is how "does nothing" is
		// checked.
		keyword.setText("   ");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_layout).getVisibility());
		String found = "江北百货超市,鼓楼生鲜超市,望春生鲜超市,段塘邻里超市,南部商务区超市,西四便民超市";
		keyword.setText("超市");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals(found, rows(search, 6));
		// Dragging to the end leaves the same six rows but moves pageIndex to 2.
		dragToEnd(search);
		assertEquals(found, rows(search, 6));
		assertEquals(2, page(search));
		// Searching the same keyword again must not add a second history entry; the count of 2
		// below checks this.
		search.findViewById(R.id.btn_search).performClick(); // the same keyword again
		keyword.setText("便");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("百丈便利店,天一便利店,东部新城便利店,西四便民超市", rows(search, 4));

		home.findViewById(R.id.btn_search).performClick();
		search = follow(home, SearchActivity.class).get();
		ListView history = (ListView) search.findViewById(R.id.lv_search_list);
		assertEquals(2, history.getAdapter().getCount());
		// History is newest first, so 便 is row 0 and 超市 is row 1, which the tap at row 1 then
		// reruns.
		assertEquals("便", text(history.getChildAt(0), R.id.search_text));
		history.performItemClick(history.getChildAt(1), 1, 1);
		assertEquals("超市", text(search, R.id.search_auto_text));
		assertEquals(found, rows(search, 6));
		search.findViewById(R.id.btn_clear_history).performClick();
		// The clear empties the same adapter instance the history list already holds.
		assertEquals(0, history.getAdapter().getCount());
	}

	/** Job 7: markets and restaurants nearest first, scrolling to the end; a fix without a city. */
	@Test
	public void marketList() throws Exception {
		FragmentMainActivity home = home("宁波市");
		home.findViewById(R.id.rl_market).performClick();
		MarketListActivity list = follow(home, MarketListActivity.class).get();
		assertEquals("附近超市", text(list, R.id.acitivity_name));
		assertEquals("当前位置：浙江省宁波市海曙区中山西路", text(list, R.id.current_location));
		assertEquals(MARKETS, rows(list, 10));
		// The second drag must change nothing: 11 rows and page 2 both times, so no page 3 is
		// requested or shown.
		for (int i = 0; i < 2; i++) { // page 2 is appended after the first 10 rows; it ends the list: no page 3
			dragToEnd(list);
			assertEquals(MARKETS + ",西四便民超市", rows(list, 11));
			assertEquals(2, page(list));
		}

		home.findViewById(R.id.rl_restaurant).performClick();
		list = follow(home, MarketListActivity.class).get();
		assertEquals("附近餐馆", text(list, R.id.acitivity_name));
		assertEquals("中山西路小馆,海曙快餐,甬城面馆,胡同饺子馆", rows(list, 4));

		// home(null) starts the server with no city, which gives the fix without a city; the toast
		// and the list's first row then come from the market list's fallback.
		home = home(null);
		home.findViewById(R.id.rl_market).performClick();
		list = follow(home, MarketListActivity.class).get();
		assertEquals("定位失败，使用上次的位置", ShadowToast.getTextOfLatestToast());
		assertEquals("定位失败", text(list, R.id.current_location));
		assertTrue(rows(list, 10).startsWith("西四便民超市,"));
	}

	/** Job 8: the type's markers; a marker tap fills the merchant panel; a map tap hides it. */
	@Test
	public void marketMap() throws Exception {
		TestSupport.server("宁波市");
		// Built directly with shop_type 0 rather than through Home, so no launcher is needed.
		MarketListActivity list = Robolectric.buildActivity(MarketListActivity.class,
				new Intent().putExtra("shop_type", 0)).setup().get();
		list.findViewById(R.id.btn_showmap).performClick();
		MarketMapActivity map = follow(list, MarketMapActivity.class).get();
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		final BaiduMap baidu = view.getMap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the map's private markers list by reflection; 11 equals the number of
				// markets listed in marketList over its two pages.
				return ((List<?>) ReflectionHelpers.getField(baidu, "markers")).size() == 11;
			}
		});
		View panel = map.findViewById(R.id.rl_merchant_info);
		// Each row holds latitude, longitude, name, the send-price line and the distance text.
		Object[][] shops = { { 29.8702, 121.5461, "鼓楼生鲜超市", "起送￥20.0 | 配送费￥3.0 | 配送5.0公里内", "293米" },
				{ 29.8655, 121.5418, "天一便利店", "起送￥15.0 | 配送费￥2.0 | 配送3.0公里内", "377米" } };
		for (Object[] shop : shops) {
			// Projects the shop's position to screen pixels and taps 5 px above that point.
			Point p = baidu.getProjection().toScreenLocation(new LatLng((Double) shop[0], (Double) shop[1]));
			tap(view, p.x, p.y - 5);
			assertEquals(View.VISIBLE, panel.getVisibility());
			assertEquals(shop[2], text(panel, R.id.merchant_name));
			assertEquals(shop[3], text(panel, R.id.merchant_sendprice));
			assertEquals(shop[4], text(panel, R.id.merchant_distance));
		}
		panel.findViewById(R.id.btn_enter_market).performClick();
		Intent enter = shadowOf(map).getNextStartedActivity();
		assertEquals(MarketProductsListActivity.class.getName(), enter.getComponent().getClassName());
		// The panel still holds the last tapped shop, 天一便利店, so the entry intent carries its
		// Market, m2.
		assertEquals("m2", ((Market) enter.getSerializableExtra("market")).getUuid());
		panel.findViewById(R.id.btn_showdetails).performClick();
		assertEquals(MarketDetailActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// A tap at (5, 5), far from every marker, must hide the panel.
		tap(view, 5, 5);
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** The rules under jobs 1 and 7: the recommendation is the type's nearest 3; pages follow on. */
	@Test
	public void recommendationAndListPaging() throws Exception {
		TestSupport.server("宁波市");
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// Calls the app's data methods directly, with no UI, at the same position that the next
		// calls use.
		List<Market> recommended = app.getRecommendMarketList(1, 3, 29.8683, 121.5440, 1, false).getMarketList();
		assertEquals("中山西路小馆 甬城面馆", recommended.get(0).getName() + " " + recommended.get(2).getName());
		assertEquals(3, recommended.size());
		String pages = "";
		for (int page = 1; page <= 4; page++) {
			// Pages of 4, with the flag true only for page 1: 11 markets give 4 + 4 + 3, and page
			// 4 returns nothing, so the expected string ends with page 3's three names.
			for (Market m : app.getMarketDataList(page, 4, 29.8683, 121.5440, page == 1, 0)) {
				pages += page + m.getName() + " ";
			}
		}
		assertEquals("1鼓楼生鲜超市 1天一便利店 1江北百货超市 1段塘邻里超市 2百丈便利店 2四明生鲜店 2望春生鲜超市 2孔浦百货商店 "
				+ "3南部商务区超市 3东部新城便利店 3西四便民超市 ", pages);
	}

	/** Job 15: the detail's location row shows the map centred on the market with its marker. */
	@Test
	public void marketLocation() throws Exception {
		TestSupport.server("宁波市");
		// Each pair is a uuid and its expected "lat,lng", compared as the text of Java's double
		// concatenation, so 29.889 must print exactly that way.
		String[][] shops = { { "m3", "29.889,121.552" }, { "r2", "29.8712,121.548" } };
		for (String[] shop : shops) {
			final MarketDetailActivity detail = Robolectric.buildActivity(MarketDetailActivity.class,
					new Intent().putExtra("uuid", shop[0])).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The detail must have loaded its name before its location row is clicked and
					// before its title is compared.
					return text(detail, R.id.tv_market_name).length() > 0;
				}
			});
			detail.findViewById(R.id.rl_market_location).performClick();
			MarketLocationActivity location = follow(detail, MarketLocationActivity.class).get();
			assertEquals(text(detail, R.id.tv_market_name), text(location, R.id.acitivity_name));
			BaiduMap map = ((MapView) location.findViewById(R.id.bmapView)).getMap();
			List<Marker> markers = ReflectionHelpers.getField(map, "markers");
			// Both the map's centre and its first marker must equal the shop's coordinates.
			LatLng centre = map.getMapStatus().target, marker = markers.get(0).getPosition();
			assertEquals(1, markers.size());
			assertEquals(shop[1], centre.latitude + "," + centre.longitude);
			assertEquals(shop[1], marker.latitude + "," + marker.longitude);
		}
	}
}
