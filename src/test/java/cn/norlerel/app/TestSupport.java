package cn.norlerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import cn.norlerel.app.common.MD5;
import cn.norlerel.stub.StubServer;

/** Shared by the screen tests: the stub server, the location fix, sign-in and waiting for worker threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub server once and sets the README's location fix (city may be null: no city). */
	public static StubServer server(String city) throws Exception {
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

	/** Runs the main looper until the condition holds, while worker threads answer; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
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
}
