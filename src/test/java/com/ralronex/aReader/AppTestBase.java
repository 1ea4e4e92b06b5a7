package com.ralronex.aReader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * Runs the app against the server stand-in started in this JVM on a free port, on Wi-Fi, with
 * nobody logged in and an empty cache.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, new File("stubs/server/data"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetApp() {
		Common.C_SiteName = server.url();
		Common.C_SiteName_EXT = server.url();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Common.feedUser = null;
		Common.bmSplash = null;
		Common.bmPublish = null;
		Common.badge_Ugc = 0;
		Common.arrImg_O = new String[0];
		Common.InitParas(RuntimeEnvironment.getApplication());
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** type -1: no network. */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper and lets the app's threads work until cond holds (20 s at most). */
	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper's clock run on by ms. */
	static void later(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger dragged down across the view by dy pixels, as a person pulls a list to refresh it. */
	static void pull(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 50 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50 + dy, 0));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity act, int id) {
		return text(act.getWindow().getDecorView(), id);
	}

	/** Draws the activity's window into a PNG, as a person would see it. */
	static File saveScreen(Activity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		int w = Common.screenWidth, h = Common.screenHeight;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File f = new File("target/screens", name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
