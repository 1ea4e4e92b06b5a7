package com.ralronex.aReader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralronex.R;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): starts the server stand-in on the port
 * of the app's site setting, then the launcher activity under Robolectric; prints what its first
 * screen shows and saves it as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.website)).getPort();
		StubServer server = null;
		try {
			server = StubServer.start(port, new File("stubs/server/data"));
		} catch (Exception e) {
			System.out.println("a server already listens on port " + port);
		}
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		TextView tvCount = splash.findViewById(R.id.tv_count);
		AppTestBase.waitFor("the server's sentence", () -> tvCount.getText().length() > 0);
		System.out.println("The first screen shows:");
		print(splash.getWindow().getDecorView());
		System.out.println("Saved " + AppTestBase.saveScreen(splash, "start").getAbsolutePath());
		if (server != null)
			server.stop();
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}
