/*
 * Drives the discovery screen and the app list screen under Robolectric against the test server,
 * reading rows straight from each list's adapter. The helpers turn a row into facts that can be
 * checked: the text it highlights, the resource its badge drawable came from, and a pixel of a
 * picture file. Both screens keep their lists as cache files (discovery.xml and appunion.xml). The
 * tests therefore open each screen a second time to check the kept list, and they age or remove
 * those files to force a reload.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralronex.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends AppTestBase {

	/**
	 * Builds a new row view on each call by passing no view to reuse, so the row reflects the
	 * adapter's current data.
	 */
	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	/** The part of the row's text drawn in the highlight colour. */
	static String marked(View row, int id) {
		// The view's text must be Spanned; the method returns only the text under the first
		// ForegroundColorSpan, or "" when there is no such span.
		Spanned s = (Spanned) ((TextView) row.findViewById(id)).getText();
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		return spans.length == 0 ? "" : s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString();
	}

	static int badge(View row) {
		// Compares drawables by the resource id that Robolectric records when a drawable is
		// created from a resource.
		return shadowOf(((ImageView) row.findViewById(R.id.img_hot)).getDrawable()).getCreatedFromResId();
	}

	/** The colour of a picture of the server's data. */
	static int pixel(String name) throws Exception {
		// Reads the top-left pixel of a picture in the server's data folder, so it can be matched
		// against the bitmap that a row shows.
		byte[] b = Files.readAllBytes(new File("stubs/server/data/img/" + name).toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length).getPixel(0, 0);
	}

	static void search(actDiscovery act, String keyword) {
		((EditText) act.findViewById(R.id.txt_keyword)).setText(keyword);
		act.findViewById(R.id.btn_refresh).performClick();
		// The refresh button is hidden while a search runs, so its return marks the end of the
		// search.
		waitFor("the search to end", () -> act.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
	}

	@Test
	public void discoveryShowsHotListSearchesAndOpensArticles() throws Exception {
		actDiscovery act = Robolectric.buildActivity(actDiscovery.class).setup().get();
		ListView hot = act.findViewById(R.id.lst_hot);
		ListView results = act.findViewById(R.id.itemlist);
		waitFor("the hot list", () -> hot.getAdapter() != null);
		// hot articles, then hot keywords, in the site's order; the first three get rank badges
		assertEquals(5, hot.getAdapter().getCount());
		assertEquals("Mars rover finds ice", text(row(hot, 0), R.id.txt_title));
		assertEquals("football", text(row(hot, 4), R.id.txt_title));
		assertEquals(R.drawable.rank_1, badge(row(hot, 0)));
		assertEquals(R.drawable.rank_3, badge(row(hot, 2)));
		assertEquals(R.drawable.rank_11, badge(row(hot, 3)));
		// the list is kept once its pictures are in
		waitFor("discovery.xml", () -> {
			// Each poll lets 200 ms pass so the picture loads can finish, because the file only
			// appears after they do.
			later(200);
			return Common.isFileExists("discovery.xml");
		});
		saveScreen(act, "discovery_hot");

		search(act, "river");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(View.GONE, hot.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("City opens new river park", text(row(results, 0), R.id.title));
		assertEquals("river", marked(row(results, 0), R.id.title));
		assertEquals("river", marked(row(results, 0), R.id.description));
		saveScreen(act, "discovery_results");
		// Back from the results restores the hot list instead of closing the screen.
		act.onBackPressed();
		assertEquals(View.VISIBLE, hot.getVisibility());
		assertEquals(View.GONE, results.getVisibility());
		assertTrue(!act.isFinishing());

		// a hot keyword searches it
		shadowOf(hot).performItemClick(4);
		// Row 4 is a keyword: clicking it fills the keyword box and runs the search, which for
		// this keyword gives two results.
		waitFor("the keyword's results", () -> results.getVisibility() == View.VISIBLE);
		assertEquals("football", ((EditText) act.findViewById(R.id.txt_keyword)).getText().toString());
		assertEquals("Football: home side wins", text(row(results, 0), R.id.title));
		assertEquals(2, results.getAdapter().getCount());
		act.onBackPressed();

		// a hot article opens the article screen with its picture
		shadowOf(hot).performItemClick(1);
		// Row 1 is an article: it opens ActivityShowDescription with its lnk_id and title, and
		// leaves its picture in Common.bmSplash.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityShowDescription.class.getName(), it.getComponent().getClassName());
		assertEquals("301", it.getStringExtra("lnk_id"));
		assertEquals("Phone battery lasts a week", it.getStringExtra("title"));
		assertNotNull(Common.bmSplash);

		// opened again, the kept list shows without asking the server, pictures and all
		actDiscovery again = Robolectric.buildActivity(actDiscovery.class).setup().get();
		ListView hot2 = again.findViewById(R.id.lst_hot);
		// The second instance reads discovery.xml, so after 500 ms its hot list already has an
		// HtmlAdapter, with pictures and rank badges in place.
		later(500);
		assertTrue(hot2.getAdapter() instanceof HtmlAdapter);
		assertEquals("Phone battery lasts a week", text(row(hot2, 1), R.id.txt_title));
		assertNotNull(((ImageView) row(hot2, 1).findViewById(R.id.img)).getDrawable());
		assertEquals(R.drawable.rank_2, badge(row(hot2, 1)));
	}

	@Test
	public void discoveryWarnsOfEmptyKeywordAndNoResult() {
		actDiscovery act = Robolectric.buildActivity(actDiscovery.class).setup().get();
		ListView hot = act.findViewById(R.id.lst_hot);
		waitFor("the hot list", () -> hot.getAdapter() != null);
		// A keyword made only of spaces counts as empty and produces the kwyword_null toast.
		search(act, "  ");
		assertEquals(app().getString(R.string.kwyword_null), ShadowToast.getTextOfLatestToast());
		search(act, "no such words");
		assertEquals(app().getString(R.string.discovery_noresult), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, hot.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.itemlist).getVisibility());

		// a pull with the server down gives the search button back, and the hot list still opens its rows
		Common.C_SiteName = "http://localhost:1";
		// Nothing listens on port 1, so the pull's request fails; loading hides, the search button
		// comes back, and the kept hot list still opens its articles.
		pull(act.findViewById(R.id.main_pull_refresh_view), 390);
		later(1000);
		waitFor("the failed refresh", () -> act.findViewById(R.id.layLoading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_refresh).getVisibility());
		act.onBackPressed();
		shadowOf(hot).performItemClick(1);
		assertEquals("301", shadowOf(act).getNextStartedActivity().getStringExtra("lnk_id"));
	}

	@Test
	public void appListShowsKeptListRefreshesAndOpensLinks() throws Exception {
		actAppUnion act = Robolectric.buildActivity(actAppUnion.class).setup().get();
		ListView list = act.findViewById(R.id.itemlist);
		waitFor("the app list", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("aReader", text(row(list, 0), R.id.title));
		assertEquals("Send pictures to friends", text(row(list, 1), R.id.category));
		waitFor("the pictures", () -> {
			later(200);
			// The pictures count as finished once iRunning has dropped to 0.
			return ((syncSimpleAdapter) list.getAdapter()).iRunning == 0;
		});
		saveScreen(act, "applist");

		// a row opens its page, and the click is counted on the server
		shadowOf(list).performItemClick(1);
		assertEquals("https://example.com/photowall", shadowOf(act).getNextStartedActivity().getDataString());
		// The server counts the click, and its app feed reports 1 for the second app.
		waitFor("the click count", () -> "1".equals(Common.getFeedByURL(server.url() + Common.C_URL_APP, -1).getItem(1).getClicks()));
		// the download button opens the download link
		View row0 = row(list, 0);
		// A second row is built after row0, and the check confirms that row0's button still opens
		// row0's own download link.
		row(list, 1);
		row0.findViewById(R.id.btn_download).performClick();
		assertEquals(server.url() + "/d1page.apk", shadowOf(act).getNextStartedActivity().getDataString());

		// opened again within the cache time: the kept list at once, pictures and all, no refresh
		actAppUnion again = Robolectric.buildActivity(actAppUnion.class).setup().get();
		ListView list2 = again.findViewById(R.id.itemlist);
		// When the screen is opened again within the cache time, the list is present on creation
		// with loading hidden, and its picture matches teal.png.
		assertEquals(2, list2.getAdapter().getCount());
		assertEquals(View.GONE, again.findViewById(R.id.layLoading).getVisibility());
		later(100);
		View kept = row(list2, 0);
		later(100);
		assertEquals(pixel("teal.png"), ((BitmapDrawable) ((ImageView) kept.findViewById(R.id.img)).getDrawable())
				.getBitmap().getPixel(0, 0));
		saveScreen(again, "applist_kept");

		// the refresh button and a pull both load it anew
		again.findViewById(R.id.btn_refresh).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.layLoading).getVisibility());
		waitFor("the refresh", () -> again.findViewById(R.id.layLoading).getVisibility() == View.GONE);
		File f = new File(Common.C_Cache_FeedPath, "appunion.xml");
		// The file is aged by a minute so the wait below can tell that the pull rewrote it, since
		// the new time must fall within the last 30 seconds.
		f.setLastModified(System.currentTimeMillis() - 60000);
		pull(again.findViewById(R.id.main_pull_refresh_view), 390);
		assertEquals(app().getString(R.string.pull_to_refresh_refreshing_label),
				text(again.findViewById(R.id.main_pull_refresh_view), R.id.pull_to_refresh_text));
		later(1000);
		waitFor("the pull's refresh", () -> f.lastModified() > System.currentTimeMillis() - 30000);

		// an outdated list is shown and loaded anew
		f.setLastModified(System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
		// Three hours is past the 120-minute default cache time, so the kept list shows at once
		// and is then loaded again.
		actAppUnion old = Robolectric.buildActivity(actAppUnion.class).setup().get();
		assertEquals(2, ((ListView) old.findViewById(R.id.itemlist)).getAdapter().getCount());
		waitFor("the new list", () -> f.lastModified() > System.currentTimeMillis() - 60000);
	}

	@Test
	public void appListTellsWhenServerIsDown() {
		// Nothing answers on port 1, so the screen shows data_null and sets no adapter.
		Common.C_SiteName = "http://localhost:1";
		actAppUnion act = Robolectric.buildActivity(actAppUnion.class).setup().get();
		waitFor("the answer", () -> act.findViewById(R.id.layLoading).getVisibility() == View.GONE);
		assertEquals(app().getString(R.string.data_null), ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) act.findViewById(R.id.itemlist)).getAdapter());
	}
}
