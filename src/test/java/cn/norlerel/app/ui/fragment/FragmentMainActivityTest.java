/*
 * Tests the Home tab of the main activity against a local server: what launch shows, a pull-down
 * reload, the prompt for a location fix without a city, and the login gate on the order and
 * favourite buttons. Most tests get an already loaded Home from HomeJobsTest.home, passing a city
 * name, or null for a fix without a city. Loading is asynchronous, so the tests poll view state
 * with waitFor before asserting.
 */
package cn.norlerel.app.ui.fragment;

import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.waitFor;
import static cn.norlerel.app.ui.HomeJobsTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.ui.CitySelectActivity;
import cn.norlerel.app.ui.LoginActivity;
import cn.norlerel.app.ui.MarketCollectActivity;
import cn.norlerel.app.ui.OrderListActivity;
import cn.norlerel.app.widget.ViewFlow;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainActivityTest {

	/** Job 1: the launcher opens Home with the fix's city, the banners and 3 + 3 recommendations. */
	@Test
	public void startShowsCityBannersAndRecommendations() throws Exception {
		TestSupport.server("宁波市");
		final FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		final ViewGroup markets = (ViewGroup) activity.findViewById(R.id.rl_recommend_market);
		final ViewGroup restaurants = (ViewGroup) activity.findViewById(R.id.rl_recommend_rest);
		final ViewFlow banners = (ViewFlow) activity.findViewById(R.id.viewflow);
		// Waits until both lists hold three rows and at least one banner exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return markets.getChildCount() == 3 && restaurants.getChildCount() == 3 && banners.getChildCount() > 0;
			}
		});
		// The server is seeded with "宁波市", yet the title shows "宁波" without the last character.
		assertEquals("宁波", ((TextView) activity.findViewById(R.id.title_city)).getText().toString());
		assertEquals("鼓楼生鲜超市", ((TextView) markets.getChildAt(0).findViewById(R.id.iv_info_title)).getText().toString());
		// The second restaurant is closed, so its status label is shown.
		assertEquals("休息中", ((TextView) restaurants.getChildAt(1).findViewById(R.id.tv_status)).getText().toString());
		assertEquals(android.view.View.VISIBLE, restaurants.getChildAt(1).findViewById(R.id.tv_status).getVisibility());
	}

	/** Job 2: a pull down reloads the banners and both lists and sets the last-updated label. */
	@Test
	public void pullDownReloads() throws Exception {
		final FragmentMainActivity activity = home("宁波市");
		final ViewGroup markets = (ViewGroup) activity.findViewById(R.id.rl_recommend_market);
		final ViewGroup restaurants = (ViewGroup) activity.findViewById(R.id.rl_recommend_rest);
		final ViewGroup banners = (ViewGroup) activity.findViewById(R.id.viewflow);
		// Keeps the current child views. A reload replaces them, so a reload is detected by
		// identity, not by content.
		final View market = markets.getChildAt(0), restaurant = restaurants.getChildAt(0), banner = banners.getChildAt(1);
		ViewGroup pull = (ViewGroup) activity.findViewById(R.id.home_scrollview);
		// The first child of the pull view is its refresh header.
		final View header = pull.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag: down at y 100, six moves from 150 to 400 in steps of 50, each 100 ms
		// apart, then up at 400.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 400; y += 50) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		// Right after release the header is still visible while the reload runs.
		assertEquals(View.VISIBLE, header.getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return markets.getChildAt(0) != market && restaurants.getChildAt(0) != restaurant
						&& banners.getChildAt(1) != banner && header.getVisibility() == View.GONE;
			}
		});
		assertEquals(3, markets.getChildCount());
		assertEquals(3, restaurants.getChildCount());
		// The header's second child shows the time, as two-digit month-day and hour:minute after
		// the label.
		assertTrue(((TextView) ((ViewGroup) header).getChildAt(1)).getText().toString().matches("最后更新：\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	/** Job 3: a fix without a city prompts; Cancel closes, OK opens the city screen. */
	@Test
	public void locationWithoutCityPrompts() throws Exception {
		FragmentMainActivity activity = home(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("定位失败，是否手动选择城市？", text(dialog.getWindow().getDecorView(), R.id.prompt_content));
		// Cancel must close the prompt and start no activity.
		dialog.getWindow().findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A fresh Home for the OK path, since the first prompt is gone.
		activity = home(null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getWindow().findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		Intent request = shadowOf(activity).getNextStartedActivity();
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, request).setup().get();
		ListView lv = (ListView) cities.findViewById(R.id.lv_city);
		assertEquals("定位失败", text(lv.getChildAt(0), R.id.lng_city));
		// The first row shows that location failed. Tapping it must not close the city screen.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertFalse(cities.isFinishing());
		// The third row is a real city. Its result, fed back below, sets the title to "长沙市".
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		shadowOf(activity).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("长沙市", text(activity, R.id.title_city));
	}

	/** Job 9: orders and favourites open login when signed out, their lists when signed in; exchange toasts. */
	@Test
	public void orderCollectExchange() throws Exception {
		FragmentMainActivity activity = home("宁波市");
		AppContext app = (AppContext) activity.getApplication();
		app.Logout();
		// Expected target per press: while logged out, both buttons open login; while logged in,
		// they open their lists.
		Class<?>[] opens = { LoginActivity.class, LoginActivity.class, OrderListActivity.class, MarketCollectActivity.class };
		for (int i = 0; i < 4; i++) {
			// Logs in before the third press, so presses 2 and 3 see a logged-in user.
			if (i == 2) {
				TestSupport.login(app);
			}
			// Even presses hit the order button, odd presses hit the favourite button.
			activity.findViewById(i % 2 == 0 ? R.id.btn_show_order : R.id.btn_collect).performClick();
			assertEquals(opens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		app.Logout();
		// The exchange button only shows the in-development toast, here while logged out.
		activity.findViewById(R.id.btn_exchange).performClick();
		assertEquals("开发中....", ShadowToast.getTextOfLatestToast());
	}
}
