/*
 * Tests the feedback, join-application and settings screens, each opened from its entry on the
 * Mine tab of the main activity while a local StubServer runs and a user is logged in. Each test
 * taps or calls into the screen, waits for asynchronous work with waitFor or waitForToast, then
 * checks the views and what the server stored. The setup must start the server and log in before
 * the activity is built, and it idles the main looper after the tab click so the Mine tab is in
 * place before any test opens an entry.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.open;
import static cn.norlerel.app.TestSupport.waitFor;
import static cn.norlerel.app.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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
import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshWebView;
import cn.norlerel.stub.StubServer;

/** Jobs 30 to 32, each from its entry on the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	StubServer server;
	FragmentMainActivity main;

	@Before
	public void mineTab() throws Exception {
		server = TestSupport.server("宁波市");
		// Login comes before building the activity, so the activity starts with a logged-in user.
		TestSupport.login((AppContext) RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		// Runs the work posted by the tab click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last record the server stored in the named list (feedbacks, applies). */
	@SuppressWarnings("unchecked")
	JSONObject stored(String list) throws Exception {
		// Reads a private list field of StubServer by name; a name that is not a field throws
		// NoSuchFieldException.
		Field f = StubServer.class.getDeclaredField(list);
		f.setAccessible(true);
		List<JSONObject> records = (List<JSONObject>) f.get(server);
		// The list must not be empty: with no record stored, get(-1) throws
		// IndexOutOfBoundsException.
		return records.get(records.size() - 1);
	}

	/** Job 30: empty prompts; two texts go to the server with the user; success toast, field cleared. */
	@Test
	public void feedback() throws Exception {
		FeedbackActivity feedback = open(main, R.id.rl_feedback, FeedbackActivity.class);
		EditText field = (EditText) feedback.findViewById(R.id.feedback);
		// Only spaces must count as empty and give the fill-in prompt.
		field.setText("   ");
		// Calls the submit handler directly, with the field as its View argument, instead of
		// clicking a button.
		feedback.btnSubmitFeedback(field);
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		for (String text : new String[] { "配送很快", "希望多些餐馆" }) {
			field.setText(text);
			feedback.btnSubmitFeedback(field);
			waitForToast("反馈已提交，谢谢！");
			// Clears the recorded toasts, so the toast from the first text cannot satisfy the wait
			// for the second.
			ShadowToast.reset();
			assertEquals("", field.getText().toString());
			// Read after the success toast, when the server has stored this text as its last
			// feedback.
			assertEquals(text, stored("feedbacks").getString("content"));
			assertEquals("u1", stored("feedbacks").getString("userUuid"));
		}
	}

	/** Job 31: fields prompted in order; restaurant type; address picked on the map; stored; success panel. */
	@Test
	public void applyJoin() throws Exception {
		final ApplyJoinActivity join = open(main, R.id.rl_join, ApplyJoinActivity.class);
		// All fields are empty, so the error lands on the shop name first.
		join.findViewById(R.id.submit_button).performClick();
		assertEquals("请填写店铺名称", ((EditText) join.findViewById(R.id.et_shopname)).getError().toString());
		((EditText) join.findViewById(R.id.et_shopname)).setText("阿香面馆");
		((EditText) join.findViewById(R.id.et_linkman)).setText("阿香");
		((EditText) join.findViewById(R.id.et_linkmobile)).setText("13700000009");
		// With name, contact and mobile filled, the next missing field is the address.
		join.findViewById(R.id.submit_button).performClick();
		assertEquals("请填写店铺地址", ((EditText) join.findViewById(R.id.et_detailsaddress)).getError().toString());
		// The restaurant choice, stored later as type "1".
		join.findViewById(R.id.rb_shop_restaurant).performClick();

		join.findViewById(R.id.iv_current_location).performClick();
		// The location icon starts the map picker. That intent is captured here and used both to
		// build the picker and to match its result.
		Intent request = shadowOf(join).getNextStartedActivity();
		AddressMapSelectActivity map = Robolectric.buildActivity(AddressMapSelectActivity.class, request).setup().get();
		// Delivers the location fix that LocationClient posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.submit_button).performClick();
		// Hands the picker's result back to the join screen as if the picker had finished.
		shadowOf(join).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// Holds the fix's default latitude 29.8683 and longitude 121.5440, each printed with six
		// decimals as 29.868300 and 121.544000.
		String picked = "纬度29.868300 经度121.544000 附近";
		assertEquals(picked, ((EditText) join.findViewById(R.id.et_detailsaddress)).getText().toString());

		join.findViewById(R.id.submit_button).performClick();
		// The success panel appears only after the server answers, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return join.findViewById(R.id.ll_apply_success).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, join.findViewById(R.id.ll_applyjoin).getVisibility());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject apply = stored("applies");
		assertEquals("阿香面馆", apply.getString("shopname"));
		assertEquals("13700000009", apply.getString("mobile"));
		assertEquals(picked, apply.getString("address"));
		assertEquals("1", apply.getString("type"));
	}

	/** Job 32: the service protocol from the server; update check with a newer (seed 2) and the same version (1). */
	@Test
	public void settings() throws Exception {
		final SettingActivity setting = open(main, R.id.btn_head_setting, SettingActivity.class);
		ServiceProtocolActivity protocol = open(setting, R.id.tv_service_protocol, ServiceProtocolActivity.class);
		final WebView web = ((PullToRefreshWebView) protocol.findViewById(R.id.activity_webview)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>用户服务协议</h3>"));

		// Clears earlier dialogs so only a dialog from this update check can end the wait.
		ShadowAlertDialog.reset();
		setting.findViewById(R.id.tv_check_update).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		assertEquals("1. 新增餐馆外卖\n2. 修复已知问题", shadowOf(dialog).getMessage().toString());
		// The positive button should open the APK link from the server in a VIEW intent. Idle lets
		// that start run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:18080/app/norlerel-1.1.apk", download.getDataString());

		ShadowAlertDialog.reset();
		// The server's version now equals the app's, so the check must toast and show no dialog.
		server.setVersionCode(1);
		try {
			setting.findViewById(R.id.tv_check_update).performClick();
			waitForToast("当前已是最新版本");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Restores the seeded version 2 even when an assertion above fails.
			server.setVersionCode(2);
		}
	}
}
