package cn.norlerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.norlerel.app.ui.fragment.FragmentMainActivity;
import cn.norlerel.stub.StubServer;

/**
 * The README's start command: starts the stub server, then the app as Android starts it (the
 * Application and the launcher activity from the manifest), lets it run for a few seconds, the
 * main looper's clock keeping pace, and saves the screen to target/start.png. It is a start, not a
 * test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start(18080);
		FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		// The duration comes from the system property start.seconds, 5 by default.
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
		while (System.currentTimeMillis() < end) {
			// Advancing the looper by 50 ms while sleeping 50 ms keeps its clock in step with real
			// time, so delayed posts fire while worker threads answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		// Needs the laid-out decor view. The w360dp-h1000dp-xhdpi qualifiers give a 720 x 2000
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
