/*
 * Exercises the address screens for seed user u1: managing the list (add, detail, modify, swipe
 * delete), picking an address from order confirmation, and choosing a point on the map for the add
 * form. Each test signs in first and opens each screen from the intent the previous one started,
 * with open keeping that intent in request. Results are handed back by hand through result,
 * because the activities are built separately. List checks poll with waitRow until the load shows.
 * After each test, restore deletes the rows added under the test linkman names and resets a1, so
 * the tests do not depend on each other's order.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.touch;
import static cn.norlerel.app.TestSupport.type;
import static cn.norlerel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.UserAddress;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;

/** Jobs 27 to 29. Each test leaves seed user u1 with a1 (restored) as its default and a2. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

	/**
	 * The detail text of the two seed addresses; the helpers find rows by this text.
	 */
	static final String A1 = "浙江省宁波市海曙区中山西路 1号", A2 = "浙江省宁波市海曙区开明街 10号";
	/**
	 * The intent of the screen open built most recently; a test must copy it, as toDetail does,
	 * before the next open overwrites it.
	 */
	Intent request;

	@Before
	public void signIn() throws Exception {
		TestSupport.server("宁波市");
		// Every test needs a signed-in u1, since all address calls use its uuid.
		TestSupport.login((AppContext) RuntimeEnvironment.getApplication());
	}

	@After
	public void restore() throws Exception {
		for (UserAddress a : ApiClient.getAddressList(null, "u1")) {
			// Only rows whose linkman is one of the three names the tests use are deleted, so the
			// seed rows stay.
			if (a.getLinkman().matches("王五|赵六|孙七")) {
				ApiClient.delAddress(a.getUuid());
			}
		}
		// Resets a1's text, default flag, contacts and coordinates, undoing the modify in
		// manageAddModifyDelete and taking back the default mark from a new default row.
		ApiClient.updateAddress("a1", A1, true, "张三", "0574-87000000", "13800000000", 29.8683, 121.5440);
	}

	/** Builds the screen the activity started last; its intent is kept as the request. */
	<T extends Activity> T open(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// opened once.
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), request.getComponent().getClassName());
		// Building with the request intent gives the new activity the extras the app sent.
		return Robolectric.buildActivity(cls, request).setup().get();
	}

	/** The finished screen's result goes back to the caller. */
	static void result(Activity caller, Intent request, Activity done) {
		// Precondition: the screen must already be finishing, so its result is final.
		assertTrue(done.isFinishing());
		// Passes the result code and data to the caller's onActivityResult, as the system would.
		shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The row showing the address, or null. */
	static View row(ListView list, String address) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Compares the address_name text of each child; rows outside the visible area are not
			// children and are not found.
			if (text(list.getChildAt(i), R.id.address_name).equals(address)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static boolean marked(ListView list, String address) {
		// Precondition: the address must be shown, since the row from row is used directly.
		return row(list, address).findViewById(R.id.address_defalut).getVisibility() == View.VISIBLE;
	}

	/** Waits for the (re)loaded list to show, or no longer show, the address. */
	static void waitRow(final ListView list, final String address, final boolean shown) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done once the list has at least two rows and the address's presence equals
				// shown; after a delete, shown is false.
				return list.getChildCount() > 1 && (row(list, address) != null) == shown;
			}
		});
	}

	static void waitFinish(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Add screen from the manage screen's add button: fields, default box, submit; the list reloads. */
	void add(AddressManageActivity manage, String linkman, String address, boolean isDefault) throws Exception {
		manage.findViewById(R.id.btn_add).performClick();
		AddressAddActivity add = open(manage, AddressAddActivity.class);
		type(add, R.id.et_linkman, linkman);
		type(add, R.id.et_linkmobile, "13500000000");
		type(add, R.id.et_detailsaddress, address);
		((CheckBox) add.findViewById(R.id.cb_setdefault)).setChecked(isDefault);
		add.findViewById(R.id.submit_button).performClick();
		// Waits for the add screen to finish before passing its result to the manage screen.
		waitFinish(add);
		result(manage, request, add);
	}

	/** Swipes the row left, taps its delete item, confirms. */
	static void swipeDelete(ListView list, String address) throws Exception {
		View row = row(list, address);
		// y is the row's vertical centre and w the list width, so the touches start near the right
		// edge.
		int y = (row.getTop() + row.getBottom()) / 2, w = list.getWidth();
		// A leftward drag from w-10 through w-60 to w-200 uncovers the row's delete item.
		touch(list, y, w - 10, w - 60, w - 200);
		// A tap at w-20, inside the uncovered item, brings up the confirmation.
		touch(list, y, w - 20);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除该收货地址吗？", text(confirm.getWindow().getDecorView(), R.id.prompt_content));
		confirm.getWindow().findViewById(R.id.btn_ok).performClick();
		// Returns only once the reloaded list no longer shows the address.
		waitRow(list, address, false);
	}

	/** Job 27 from Mine: list with a1 marked; add (a new default takes the mark); detail and modify; swipe delete. */
	@Test
	public void manageAddModifyDelete() throws Exception {
		FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rl_address_manage).performClick();
		AddressManageActivity manage = open(main, AddressManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.address_list);
		// Waiting for A2 makes sure the list has loaded before the marks are checked.
		waitRow(list, A2, true);
		assertTrue(marked(list, A1));
		assertFalse(marked(list, A2));

		manage.findViewById(R.id.btn_add).performClick();
		AddressAddActivity add = open(manage, AddressAddActivity.class);
		type(add, R.id.et_linkman, "王五");
		// With only a linkman filled in, submit sets an error on the mobile field and keeps the
		// screen open.
		add.findViewById(R.id.submit_button).performClick();
		assertEquals("请填写手机号码", ((EditText) add.findViewById(R.id.et_linkmobile)).getError().toString());
		assertFalse(add.isFinishing());
		// Finished by hand, since this attempt sends back no result that the test needs.
		add.finish();

		add(manage, "王五", "宁波市鼓楼 8号", false);
		waitRow(list, "宁波市鼓楼 8号", true);
		// A new default takes the mark from A1 and from the row added earlier.
		add(manage, "赵六", "宁波市天一广场 2号", true);
		waitRow(list, "宁波市天一广场 2号", true);
		assertTrue(marked(list, "宁波市天一广场 2号"));
		assertFalse(marked(list, A1) || marked(list, "宁波市鼓楼 8号"));

		View a1 = row(list, A1);
		// The row's child index is passed as its position.
		list.performItemClick(a1, list.indexOfChild(a1), 0);
		AddressDetailActivity detail = open(manage, AddressDetailActivity.class);
		// Kept because opening the modify screen below overwrites request.
		Intent toDetail = request;
		View shown = detail.getWindow().getDecorView();
		assertEquals("张三", text(shown, R.id.et_linkman));
		// a1 lost its default when the new default row was added, so the detail shows 否.
		assertEquals("否", text(shown, R.id.et_isdefault));
		detail.findViewById(R.id.btn_addModify).performClick();
		AddressModifyActivity modify = open(detail, AddressModifyActivity.class);
		assertEquals(A1, text(modify.getWindow().getDecorView(), R.id.et_detailsaddress));
		type(modify, R.id.et_detailsaddress, A1 + "A座");
		((CheckBox) modify.findViewById(R.id.cb_setdefault)).setChecked(true);
		modify.findViewById(R.id.submit_button).performClick();
		waitFinish(modify);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The detail screen refreshes its shown fields from the modify result, as the next two
		// checks require.
		result(detail, request, modify);
		assertEquals(A1 + "A座", text(shown, R.id.et_detailsaddress));
		assertEquals("是", text(shown, R.id.et_isdefault));
		detail.findViewById(R.id.btn_back).performClick();
		// Back from the detail hands its result to the manage screen, which must then list the
		// modified text.
		result(manage, toDetail, detail);
		waitRow(list, A1 + "A座", true);
		assertTrue(marked(list, A1 + "A座"));
		// Making a1 the default in modify clears the mark from the row that was added as default.
		assertFalse(marked(list, "宁波市天一广场 2号"));

		swipeDelete(list, "宁波市天一广场 2号");
		assertEquals("地址已删除", ShadowToast.getTextOfLatestToast());
		assertTrue(row(list, "宁波市鼓楼 8号") != null && row(list, A2) != null);
		swipeDelete(list, "宁波市鼓楼 8号");
		// Only the two seed rows remain, as at the start.
		assertEquals(2, list.getChildCount());
	}

	/** Job 28 from the order confirm screen: change address, the same list, a tap returns a2 there. */
	@Test
	public void selectReturnsTappedAddress() throws Exception {
		// An empty product list and a blank Market are enough for the screen to load the default
		// address.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketOrderConfirmActivity.class)
				.putParcelableArrayListExtra("productList", new ArrayList<Product>()).putExtra("market", new Market());
		final MarketOrderConfirmActivity confirm = Robolectric.buildActivity(MarketOrderConfirmActivity.class, intent)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the default address a1 has been filled in.
				return text(confirm.getWindow().getDecorView(), R.id.tv_address).equals(A1);
			}
		});
		confirm.findViewById(R.id.tv_change_address).performClick();
		AddressSelectActivity select = open(confirm, AddressSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.address_list);
		waitRow(list, A2, true);
		assertTrue(marked(list, A1));
		View a2 = row(list, A2);
		list.performItemClick(a2, list.indexOfChild(a2), 0);
		// Tapping a row sets result code 2 on the select screen.
		assertEquals(2, shadowOf(select).getResultCode());
		result(confirm, request, select);
		assertEquals(A2, text(confirm.getWindow().getDecorView(), R.id.tv_address));
		// The receiver line shows a2's contact and phone, so the whole address came back, not just
		// its text.
		assertEquals("收货人：李四 13900000000", text(confirm.getWindow().getDecorView(), R.id.tv_reciver));
	}

	/** Job 29 from the add form's location icon: the fix centres and fills; a drag geocodes; empty prompts; 定位 recentres; the pick comes back and is saved. */
	@Test
	public void mapPickFillsAddForm() throws Exception {
		AddressAddActivity add = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
		add.findViewById(R.id.iv_current_location).performClick();
		// The location icon starts the map picker.
		AddressMapSelectActivity map = open(add, AddressMapSelectActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		EditText addr = (EditText) map.findViewById(R.id.showAddr);
		// The initial location centres the map at latitude 29.8683 and fills the text with both
		// coordinates to six decimal places.
		assertEquals(29.8683, mapView.getMap().getMapStatus().target.latitude, 1e-9);
		assertEquals("纬度29.868300 经度121.544000 附近", addr.getText().toString());

		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		// Dragging left from the centre by 200 pixels moves the view east, so the centre's
		// longitude grows.
		touch(mapView, y, x, x - 100, x - 200);
		LatLng moved = mapView.getMap().getMapStatus().target;
		assertTrue(moved.longitude > 121.5440);
		// Submitting with empty text must toast and keep the map open.
		addr.setText("");
		map.findViewById(R.id.submit_button).performClick();
		assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		// The locate button recentres on the fix and rewrites the text from it.
		map.findViewById(R.id.current_location).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(121.5440, mapView.getMap().getMapStatus().target.longitude, 1e-9);
		assertEquals("纬度29.868300 经度121.544000 附近", addr.getText().toString());

		// Dragging right moves the centre west; the latitude in the text stays 29.868300 because
		// the drag is horizontal.
		touch(mapView, y, x, x + 50, x + 100);
		moved = mapView.getMap().getMapStatus().target;
		String picked = addr.getText().toString();
		assertTrue(picked.startsWith("纬度29.868300 经度121.54") && moved.longitude < 121.5440);
		map.findViewById(R.id.submit_button).performClick();
		// The submitted text becomes the add form's detail address.
		result(add, request, map);
		assertEquals(picked, text(add.getWindow().getDecorView(), R.id.et_detailsaddress));

		type(add, R.id.et_linkman, "孙七");
		type(add, R.id.et_linkmobile, "13600000000");
		add.findViewById(R.id.submit_button).performClick();
		waitFinish(add);
		UserAddress saved = null;
		// Keeps the saved row whose address equals the picked text; if several match, the last one
		// wins.
		for (UserAddress a : ApiClient.getAddressList(null, "u1")) {
			saved = picked.equals(a.getAddress()) ? a : saved;
		}
		// The stored coordinates are the map centre after the last drag, not the initial fix.
		assertEquals(moved.latitude, saved.getAddressLat(), 1e-9);
		assertEquals(moved.longitude, saved.getAddressLng(), 1e-9);
	}
}
