package cn.norlerel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.MD5;
import cn.norlerel.stub.StubServer;

/** Shared by the screen tests: the stub server, the location fix, sign-in, waiting, screens, views and touches. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub server once and sets the README's location fix (city may be null: no city). */
	public static StubServer server(String city) throws Exception {
		// The location fix comes from system properties; they must be set before the app reads
		// them.
		System.setProperty("location.latitude", "29.8683");
		System.setProperty("location.longitude", "121.5440");
		System.setProperty("location.address", "浙江省宁波市海曙区中山西路");
		if (city == null) {
			System.clearProperty("location.city");
		} else {
			System.setProperty("location.city", city);
		}
		return StubServer.start(18080);
	}

	public static AppContext login(AppContext app) throws Exception {
		app.loginVerify("13800000000", MD5.get32MD5("123456"), true);
		return app;
	}

	/** Registers the phone with the code the stub server sent it. */
	public static User register(AppContext app, String phone, String password) throws Exception {
		ApiClient.sendVerifyCode(app, phone);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("pwd", password);
		// lastCode is the code the stub server recorded for this phone after sendVerifyCode.
		params.put("vrfcode", StubServer.start(18080).lastCode(phone));
		return app.register(params);
	}

	/** Runs the main looper until the condition holds, while worker threads answer; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs the main looper's pending tasks. The sleep then gives worker threads time
			// to post results before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an older toast with the same text does not
				// satisfy the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Runs the main looper ms ahead. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen the activity started last, which must be cls, built as Android builds it. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the last started activity is not cls. intent must not be null, so an activity
		// has to have been started.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Taps the view and opens the screen it starts, which must be cls. */
	public static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		return follow(from, cls).get();
	}

	/** The text of a view (see find); with id 0, of the latest toast. */
	public static String text(Object in, int id) {
		if (id == 0) {
			return String.valueOf(ShadowToast.getTextOfLatestToast());
		}
		View v = find(in, id);
		// A view that is not found reads as an empty string. A view that is not a TextView fails
		// the cast.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	/** The view with that id in an activity, a dialog or a view. */
	public static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Touch events through x, at height y; one point is a tap. */
	public static void touch(View v, int y, int... xs) {
		long t = SystemClock.uptimeMillis();
		// Every event is at height y. The first move is at xs[0], the down point, so one x is a
		// tap with no drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		for (int x : xs) {
			// Events are 50 ms apart.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
		// Runs whatever the touches posted to the main looper, such as click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
