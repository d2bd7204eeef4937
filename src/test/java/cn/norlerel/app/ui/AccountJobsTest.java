/*
 * Drives the account screens through Robolectric against a server from TestSupport: registration
 * with a code countdown, login, password reset and change, the Mine tab's entries, and push tags
 * per login. Each test starts signed out, opens the main activity on the Mine tab through mine(),
 * then builds the activities that taps start and waits for toasts. Tests that change a password
 * first register a random phone. The fields hold the server, the application object and the main
 * controller, which mine() replaces on each call.
 */
package cn.norlerel.app.ui;

import static cn.norlerel.app.TestSupport.open;
import static cn.norlerel.app.TestSupport.text;
import static cn.norlerel.app.TestSupport.type;
import static cn.norlerel.app.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;
import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.common.MD5;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.stub.StubServer;

/** Jobs 22 to 26; password changes and resets use users registered here, so the seed user keeps 123456. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Used to read the code last sent to a phone, so a test can type the right code or a surely
	 * wrong one.
	 */
	private StubServer server;
	private AppContext app;
	/**
	 * Set by mine(); tests that call pause().resume() on it must have called mine() first.
	 */
	private ActivityController<FragmentMainActivity> main;

	@Before
	public void signOut() throws Exception {
		server = TestSupport.server("宁波市");
		app = (AppContext) RuntimeEnvironment.getApplication();
		// Signs out so each test starts from the signed-out Mine layout, whatever the previous
		// test left behind.
		app.Logout();
		// Cleared so a test can tell whether a login sent tags: null means none were set since.
		JPushInterface.tags = null;
	}

	/** The main screen on the Mine tab. */
	private View mine() {
		// setup() takes the activity through create, start and resume before the tab is clicked.
		main = Robolectric.buildActivity(FragmentMainActivity.class).setup();
		main.get().findViewById(R.id.tab_mine).performClick();
		// Runs pending main-looper tasks so the Mine fragment is in place before its views are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The root view that holds rl_order; tests find every Mine entry through it.
		return main.get().findViewById(R.id.rl_order).getRootView();
	}

	private static CharSequence error(Activity a, int id) {
		// Reads the inline error on the field, which is null when none is set.
		return ((EditText) a.findViewById(id)).getError();
	}

	private static String newPhone() {
		// 159 followed by eight zero-padded digits makes 11 digits; for example, 42 gives
		// 15900000042.
		return String.format("159%08d", new Random().nextInt(100000000));
	}

	/** Registers a new user through the server and returns its phone. */
	private String newUser(String password) throws Exception {
		String phone = newPhone();
		// Fails the test at once if registration does not report success.
		assertTrue(TestSupport.register(app, phone, password).status);
		return phone;
	}

	/** The get-code button: disabled with the seconds left, or enabled with its label. */
	private static void assertCounting(Activity a, boolean counting) {
		Button b = (Button) a.findViewById(R.id.btn_verifycode);
		// Counting means disabled, so the enabled state must be the opposite of counting.
		assertEquals(!counting, b.isEnabled());
		// The counting pattern needs exactly two digits before 秒, so a label such as 9秒 would not
		// match; the label is also the message that shows on failure.
		assertTrue(b.getText().toString(), b.getText().toString().matches(counting ? "\\d\\d秒" : "获取验证码"));
	}

	private static boolean canLogin(String phone, String password) throws Exception {
		// Logs in through the API without the UI, sending the MD5 hex of the password as
		// loginVerify is sent in modifyPassword.
		return ApiClient.login(phone, MD5.get32MD5(password)).status;
	}

	/** Job 22 (and the rule: the countdown is kept when the screen is reopened within 60 s). */
	@Test
	public void registerWithCodeCountdownAndWrongCode() throws Exception {
		mine();
		RegisterActivity register = open(main.get(), R.id.btn_reg, RegisterActivity.class);
		register.findViewById(R.id.btn_reg).performClick();
		// Tapping register with an empty phone sets an inline error before any request is made.
		assertEquals("请输入手机号", error(register, R.id.login_id));
		String phone = newPhone();
		type(register, R.id.login_id, phone);
		register.findViewById(R.id.btn_verifycode).performClick();
		// The countdown starts only once the send toast has shown, so the test waits for it before
		// checking the button.
		waitForToast("验证码已发送");
		assertCounting(register, true);
		register.findViewById(R.id.btn_back).performClick();
		// Back finishes the screen while the countdown is still running.
		assertTrue(register.isFinishing());

		register = open(main.get(), R.id.btn_reg, RegisterActivity.class);
		// A new instance still shows the countdown, so its state outlives the activity that
		// started it.
		assertCounting(register, true);
		type(register, R.id.login_id, phone);
		type(register, R.id.login_password, "abc123");
		String code = server.lastCode(phone);
		// Chooses a code that surely differs from the one sent: 111111 if the real code is 000000,
		// otherwise 000000.
		type(register, R.id.reg_verifycode, code.equals("000000") ? "111111" : "000000");
		register.findViewById(R.id.btn_reg).performClick();
		waitForToast("验证码错误");
		assertFalse(register.isFinishing());
		// Advancing the main looper by 60 seconds runs the countdown to its end and re-enables the
		// button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertCounting(register, false);

		// The code first sent is still accepted after the countdown has ended and after a wrong
		// try.
		type(register, R.id.reg_verifycode, code);
		register.findViewById(R.id.btn_reg).performClick();
		waitForToast("注册成功");
		assertTrue(register.isFinishing());
		assertTrue(canLogin(phone, "abc123"));
	}

	/** Job 23: empty fields prompt; a wrong password shows the server's message; success keeps the user and the name. */
	@Test
	public void loginPromptsFailsThenSignsInAndRemembersName() throws Exception {
		mine();
		LoginActivity login = open(main.get(), R.id.btn_login, LoginActivity.class);
		login.findViewById(R.id.btn_login).performClick();
		// The phone is checked first; the password error comes only once a phone is typed.
		assertEquals("请输入手机号", error(login, R.id.login_username));
		type(login, R.id.login_username, "13800000000");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", error(login, R.id.login_password));
		type(login, R.id.login_password, "654321");
		login.findViewById(R.id.btn_login).performClick();
		// The server's message for a wrong password is shown as a toast, and the app stays signed
		// out.
		waitForToast("用户名或密码错误");
		assertFalse(app.isLogin());
		type(login, R.id.login_password, "123456");
		login.findViewById(R.id.btn_login).performClick();
		waitForToast("登录成功");
		assertTrue(login.isFinishing());
		// u1 is the uuid that the server returns for phone 13800000000.
		assertEquals("u1", AppContext.user.uuid);

		// The Mine tab must show the phone as the name after the pause and resume.
		main.pause().resume();
		assertEquals("13800000000", text(main.get(), R.id.mine_show_name));
		// A fresh login screen is prefilled with the phone last used.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000000", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
	}

	/** Job 24: from the login screen; the new password is asked for; the reset opens the main screen. */
	@Test
	public void forgetPasswordResetsIt() throws Exception {
		// The password starts as old111, so the reset never touches the shared seed account.
		String phone = newUser("old111");
		mine();
		LoginActivity login = open(main.get(), R.id.btn_login, LoginActivity.class);
		// The reset screen is reached from the login screen, not straight from Mine.
		ForgetPasswordActivity forget = open(login, R.id.btn_forgetpassword, ForgetPasswordActivity.class);
		type(forget, R.id.login_id, phone);
		forget.findViewById(R.id.btn_verifycode).performClick();
		waitForToast("验证码已发送");
		type(forget, R.id.reg_verifycode, server.lastCode(phone));
		forget.findViewById(R.id.btn_reg).performClick();
		// With a valid code but no new password, submit sets an error on the password field.
		assertEquals("请输入新密码", error(forget, R.id.login_password));
		type(forget, R.id.login_password, "new222");
		forget.findViewById(R.id.btn_reg).performClick();
		waitForToast("密码重置成功");
		assertTrue(forget.isFinishing());
		// After the reset, the screen finishes and starts the main activity.
		assertEquals(FragmentMainActivity.class.getName(),
				shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
		assertTrue(canLogin(phone, "new222"));
		// Both checks go through the API: the new password works and the old one no longer does.
		assertFalse(canLogin(phone, "old111"));
	}

	/** Job 25: signed in, from Mine; a wrong old password toasts failure; success closes. */
	@Test
	public void modifyPassword() throws Exception {
		String phone = newUser("old333");
		// Signs in through AppContext without the UI; the false flag is passed as it stands.
		app.loginVerify(phone, MD5.get32MD5("old333"), false);
		mine();
		PwdModifyActivity modify = open(main.get(), R.id.rl_pwd_modify, PwdModifyActivity.class);
		type(modify, R.id.modify_old_pwd, "wrong");
		type(modify, R.id.modify_new_pwd, "new444");
		modify.findViewById(R.id.btn_modify_pwd).performClick();
		// A wrong old password keeps the screen open for another try.
		waitForToast("密码修改失败");
		assertFalse(modify.isFinishing());
		type(modify, R.id.modify_old_pwd, "old333");
		modify.findViewById(R.id.btn_modify_pwd).performClick();
		waitForToast("密码修改成功");
		assertTrue(modify.isFinishing());
		assertTrue(canLogin(phone, "new444"));
		app.Logout();
	}

	/** Job 26 (and the rule: login first where the code asks): the entries signed out, then signed in. */
	@Test
	public void mineEntriesAskLoginWhereNeeded() throws Exception {
		// entries and signedIn are parallel arrays, with index i of one matching index i of the
		// other; the first six entries need a login.
		int[] entries = { R.id.rl_order, R.id.ll_wait2pay, R.id.ll_wait2get, R.id.rl_collect, R.id.rl_address_manage,
				R.id.rl_pwd_modify, R.id.rl_feedback, R.id.rl_join, R.id.btn_head_setting, R.id.btn_reg };
		Class<?>[] signedIn = { OrderListActivity.class, OrderListActivity.class, OrderListActivity.class,
				MarketCollectActivity.class, AddressManageActivity.class, PwdModifyActivity.class,
				FeedbackActivity.class, ApplyJoinActivity.class, SettingActivity.class, RegisterActivity.class };
		View mine = mine();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_unlogin).getVisibility());
		for (int i = 0; i < entries.length; i++) {
			mine.findViewById(entries[i]).performClick();
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			// Signed out, indexes 0 to 5 must open LoginActivity instead of their target; for
			// example, rl_collect at 3 goes to login and rl_feedback at 6 goes to
			// FeedbackActivity.
			Class<?> expected = i < 6 ? LoginActivity.class : signedIn[i];
			assertEquals(expected.getName(), intent.getComponent().getClassName());
		}
		// Customer service starts a dial intent that holds the number, not a direct call.
		mine.findViewById(R.id.rl_linkservice).performClick();
		Intent dial = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());

		TestSupport.login(app);
		// The resume refreshes the tab for the signed-in state before the entries are clicked
		// again.
		main.pause().resume();
		for (int i = 0; i < 6; i++) {
			mine.findViewById(entries[i]).performClick();
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(signedIn[i].getName(), intent.getComponent().getClassName());
			// The three order entries (rl_order, ll_wait2pay, ll_wait2get) pass a status extra of
			// "", "0" and "2".
			if (i < 3) {
				assertEquals(new String[] { "", "0", "2" }[i], intent.getStringExtra("status"));
			}
		}
	}

	/** Rule: the push tags go once per login; the logout confirm signs out and a new login sends them again. */
	@Test
	public void pushTagsOncePerLoginAndLogout() throws Exception {
		TestSupport.login(app);
		View mine = mine();
		// The tag is the user's uuid and 0 joined by an underscore, so u1 gives u1_0.
		assertEquals(Collections.singleton("u1_0"), JPushInterface.tags);
		JPushInterface.tags = null;
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A second resume while still signed in must not send the tags again.
		assertNull(JPushInterface.tags);

		mine.findViewById(R.id.rl_logout).performClick();
		// Cancel in the confirm dialog keeps the user signed in.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(app.isLogin());
		mine.findViewById(R.id.rl_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isLogin());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_unlogin).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.rl_logout).getVisibility());
		// With the uuid now null, string concatenation gives the tag null_0.
		assertEquals(Collections.singleton("null_0"), JPushInterface.tags);

		TestSupport.login(app);
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A new login sends the tags again on the next resume.
		assertEquals(Collections.singleton("u1_0"), JPushInterface.tags);
	}
}
