/*
 * Checks the launcher screen against the stub server: it shows the server's background, the count
 * sentence and the covers strip without overlap, and the start button opens actGroup. A second
 * stub server, serving a temporary folder with two dated articles, shows that only today's
 * articles are counted.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.ralronex.R;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses window coordinates, so views with different parents can be compared.
	 */
	static Rect bounds(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	@Test
	public void launcherShowsServerBackgroundCountAndCoversThenOpensGroupOnTap() throws Exception {
		ActivityController<Splash> ctl = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = ctl.get();
		TextView tvCount = splash.findViewById(R.id.tv_count);
		waitFor("the count sentence", () -> tvCount.getText().toString().contains("articles"));
		View count = splash.findViewById(R.id.lay_count);
		assertEquals(View.VISIBLE, count.getVisibility());
		// Fetches the background the server serves and keeps its first pixel, which identifies it
		// on the screen.
		int bg = Common.getImage(server.url() + Common.C_URL_BG_PUSH, false).getPixel(0, 0);
		View main = splash.findViewById(R.id.layMain);
		waitFor("the server's background", () -> {
			Drawable d = main.getBackground();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == bg;
		});

		// the covers' strip and the count line both show
		View strip = splash.findViewById(R.id.lay_gallary);
		// Covers come only after ten seconds of clock time.
		later(10000);
		waitFor("the covers", () -> strip.getVisibility() == View.VISIBLE);
		saveScreen(splash, "start_covers");
		assertEquals(View.VISIBLE, count.getVisibility());
		// The count line and the covers strip must not overlap; if they do, the message shows both
		// rectangles.
		assertTrue(bounds(count) + " " + bounds(strip), !Rect.intersects(bounds(count), bounds(strip)));

		splash.findViewById(R.id.img_start).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(actGroup.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void countLineCountsTodaysArticlesOnly() throws Exception {
		// Copies the other data files from the stub data and writes articles.txt with two rows:
		// one stamped now and one a day earlier, both in UTC, so only one of them falls on today.
		File data = tmp.newFolder();
		for (String name : new String[] { "categories.txt", "apps.txt", "site.txt" })
			Files.copy(new File("stubs/server/data", name).toPath(), new File(data, name).toPath());
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		Files.writeString(new File(data, "articles.txt").toPath(), "1|0|" + f.format(now) + "|A|Today|d|||\n"
				+ "2|0|" + f.format(now.minusDays(1)) + "|A|Yesterday|d|||\n");
		StubServer other = StubServer.start(0, data);
		try {
			// Both site fields point at the second server, so the splash's requests go to it.
			Common.C_SiteName = other.url();
			Common.C_SiteName_EXT = other.url();
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			TextView tvCount = splash.findViewById(R.id.tv_count);
			waitFor("the count sentence", () -> tvCount.getText().length() > 0);
			// Only today's article is counted; yesterday's is left out.
			assertEquals("1 articles, 0 posts", tvCount.getText().toString());
		} finally {
			// Stopped in finally, so a failed check does not leave the server running.
			other.stop();
		}
	}
}
