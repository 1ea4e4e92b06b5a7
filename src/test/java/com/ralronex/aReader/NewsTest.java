/*
 * Drives the news part of the app through Robolectric against the stub server at server.url(): the
 * category grid, the article list with its focus gallery, the article screen, comments, the
 * picture slide, the offline download and push services, and the start screen. Each test builds
 * activities or services, then polls with until, which moves the clock and sleeps so that both
 * background loads and layout passes make progress. settle waits for the app's own threads to go
 * quiet before views are checked, and shot clears animations before saving a screen. Several tests
 * point Common's site fields at localhost:1 so that requests fail and the server looks down.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralronex.R;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestBase {

	// The focus gallery and the start screen's covers animate for ever; with frames that move the
	// clock themselves the looper never goes idle, so frames run only as the test moves the clock.
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/** As waitFor, but moving the clock so that layout passes run too. */
	static void until(String what, BooleanSupplier cond) throws Exception {
		// The limit is twenty seconds of wall time, not Robolectric time, so a condition that
		// never holds fails the test instead of hanging. Each round calls later(50) and then
		// sleeps 20 ms of real time, which gives background threads a chance to run between clock
		// steps.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			later(50);
			Thread.sleep(20);
		}
	}

	/** Waits until for three steps no thread but this one runs the app's code. */
	static void settle() throws Exception {
		// A one-element array holds the count, because the lambda may only capture effectively
		// final locals but has to count across its calls.
		int[] quiet = { 0 };
		until("the app's threads", () -> {
			// Scans the stack of every live thread. A frame from a class under com.ralronex on any
			// thread but the caller's resets the count to zero and returns false.
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement el : e.getValue())
					if (e.getKey() != Thread.currentThread() && el.getClassName().startsWith("com.ralronex"))
						return (quiet[0] = 0) > 0;
			// The condition holds only on the fourth quiet check in a row (the count must pass 3),
			// so a task that leaves app code for a moment between two steps does not count as
			// finished.
			return ++quiet[0] > 3;
		});
	}

	/** Runs the service's work on a thread with a looper, as an IntentService does. */
	static void onWorker(Runnable r) throws Exception {
		android.os.HandlerThread t = new android.os.HandlerThread("worker");
		// The thread is started before getLooper is called, because the looper only exists once
		// the thread runs.
		t.start();
		new android.os.Handler(t.getLooper()).post(r);
		// quitSafely lets the runnable that is already posted finish before the looper stops, so
		// the thread ends only after r has run. The wait on isAlive then marks the work as done.
		t.quitSafely();
		until("the service", () -> !t.isAlive());
	}

	/** The screen as a person sees it once the pictures have faded in. */
	static void shot(android.app.Activity act, String name) throws Exception {
		// Walks the whole view tree breadth-first from the decor view. The loop body queues a
		// view's children, and the update clause then clears that view's animation, so the saved
		// image shows no view caught mid-animation.
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(Arrays.asList(act.getWindow().getDecorView()));
		for (View v; (v = views.poll()) != null; v.clearAnimation())
			for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
				views.add(((android.view.ViewGroup) v).getChildAt(i));
		saveScreen(act, name);
	}

	static String title(Adapter a, int pos) {
		// Adapter rows are maps with a title key. A row that is not a Map throws
		// ClassCastException, and a row with no title gives null.
		return (String) ((java.util.Map<?, ?>) a.getItem(pos)).get("title");
	}

	static Intent started(android.app.Activity act, Class<?> cls) {
		// Takes the next activity that act started, which removes it from the queue, so calls must
		// follow the order in which activities were started. If nothing was started, the intent is
		// null and getComponent throws, which fails the test.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	static Intent category(String type) {
		// Uses the category id as its own title, so a test needs only the id to open a category's
		// article list.
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("typeTitle", type);
		return new Intent(app(), RssReaderActivity.class).putExtra("Android.intent.extra.type", b);
	}

	/**
	 * Category grid from start to end: the local list and then the server's, adding a category
	 * through the pick dialog, opening cells, a second screen that reads top.xml without asking
	 * the server, and failed refreshes with no network and with the server down.
	 */
	@Test
	public void categoryGridRefreshesAddsPickedCategoryAndOpensOne() throws Exception {
		TypeList act = Robolectric.buildActivity(TypeList.class).setup().get();
		GridView grid = act.findViewById(R.id.gridview);
		// the local list at once (eight categories and the add cell), then the server's
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("Headlines", title(grid.getAdapter(), 0));
		// The rows of the local list have an empty img. The first row getting a non-empty img
		// shows that the server's list has replaced them.
		until("the server's list", () -> !"".equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("img")));
		assertEquals("Add", title(grid.getAdapter(), 8));
		// The add cell's picture scale is set only once layout has run, so the app's threads must
		// settle before it is read.
		settle();
		assertEquals(android.widget.ImageView.ScaleType.CENTER,
				((android.widget.ImageView) grid.getChildAt(8).findViewById(R.id.img_full)).getScaleType());
		// top.xml is the saved category list that the second screen reads further down.
		until("top.xml", () -> Common.isFileExists("top.xml"));
		shot(act, "news_types");

		// Position 8 is the add cell. Clicking it opens a dialog with eight choices, with Travel
		// first.
		grid.performItemClick(grid.getChildAt(8), 8, 8);
		ShadowAlertDialog pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(8, pick.getItems().length);
		assertEquals("Travel", pick.getItems()[0]);
		pick.clickOnItem(0);
		// Picking Travel inserts it before the add cell, so the count goes from 9 to 10 with
		// Travel at position 8. top_settings.xml still has 7 entries and none of them is Travel.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("Travel", title(grid.getAdapter(), 8));
		assertEquals(7, Common.FeedRead("top_settings.xml").getItemcount());
		assertNull(Common.FeedRead("top_settings.xml").getItemByTitle("Travel"));

		// Moves the clock before the clicks, so that the grid has a child for the new position 8.
		later(100);
		for (int pos : new int[] { 3, 8 }) {
			grid.performItemClick(grid.getChildAt(pos), pos, pos);
			Bundle b = started(act, RssReaderActivity.class).getBundleExtra("Android.intent.extra.type");
			// The type in the bundle equals the clicked position: a click on 3 sends "3" and a
			// click on 8 sends "8".
			assertEquals(String.valueOf(pos), b.getString("type")); // Technology, the added Travel
		}

		// a fresh top.xml shows at once and the server is not asked
		TypeList again = Robolectric.buildActivity(TypeList.class).setup().get();
		// The new grid's count equals top.xml's item count, which shows that it was built from the
		// saved file.
		assertEquals(Common.FeedRead("top.xml").getItemcount(), ((GridView) again.findViewById(R.id.gridview)).getCount());
		assertEquals("the pick is kept", "Travel", title(((GridView) again.findViewById(R.id.gridview)).getAdapter(), 8));
		assertEquals(View.GONE, again.findViewById(R.id.layLoading).getVisibility());
		// a pull asks the server again; with no network it says so
		setNetwork(-1);
		later(100);
		pull(again.findViewById(R.id.main_pull_refresh_view), 300);
		later(1100);
		assertEquals(app().getString(R.string.dataAlert), ShadowToast.getTextOfLatestToast());
		// with the server down a refresh says so too, and gives the refresh button back
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Common.C_SiteName_EXT = "http://localhost:1";
		// The same toast text is already the latest one, so toasts are cleared; only a new toast
		// from this refresh can then pass the check below.
		ShadowToast.reset();
		again.findViewById(R.id.btn_refresh).performClick();
		// The loading panel hiding marks the end of the refresh, whether it succeeded or failed.
		until("the failed refresh", () -> again.findViewById(R.id.layLoading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_refresh).getVisibility());
		assertEquals(app().getString(R.string.dataAlert), ShadowToast.getTextOfLatestToast());
	}


	/**
	 * Article list for category 0: four pictured articles in the focus gallery, the list rows,
	 * arrows that wrap, opening articles from the gallery and from the list, paging with a double
	 * press of "more", switching categories, the cached list, and a pull that loads from the
	 * server again.
	 */
	@Test
	public void articleListShowsFocusPicturesPagesAndOpensArticles() throws Exception {
		RssReaderActivity act = Robolectric.buildActivity(RssReaderActivity.class, category("0")).setup().get();
		ListView list = act.findViewById(R.id.itemlist);
		Gallery gal = act.findViewById(R.id.focusGallery);
		// (Robolectric tells the spinner's listener twice: on setSelection and on the first layout)
		settle();
		assertEquals("Headlines", ((Spinner) act.findViewById(R.id.Spn_more)).getSelectedItem().toString());
		// four articles with pictures on top, the other 36 of the page below and "more"
		assertEquals(4, gal.getAdapter().getCount());
		assertEquals(37, list.getAdapter().getCount());
		assertEquals("City opens new river park", text(act, R.id.txt_cur_gal));
		assertEquals("Trains run late after snow", title(list.getAdapter(), 0));
		View row = list.getChildAt(1);
		assertEquals("Headline 6", text(row, R.id.title));
		assertEquals("Desk", text(row, R.id.txt_pub));
		// In the first group of focus points, the fourth point is visible, which matches the
		// gallery's four items.
		View dots = ((android.view.ViewGroup) act.findViewById(R.id.lay_focuspoint)).getChildAt(0);
		assertEquals(View.VISIBLE, dots.findViewById(R.id.iv_focuspoint4).getVisibility());
		later(1000);
		shot(act, "news_list");

		// the arrows step through the four pictures and wrap at both ends
		act.findViewById(R.id.img_left).performClick();
		later(100);
		assertEquals("New library hours", text(act, R.id.txt_cur_gal));
		act.findViewById(R.id.img_right).performClick();
		later(100);
		assertEquals(0, gal.getSelectedItemPosition());
		act.findViewById(R.id.txt_cur_gal).performClick();
		Intent top = started(act, ActivityShowDescription.class);
		assertEquals("1", top.getStringExtra("lnk_id"));
		// isTop is 0 for an article opened from the gallery and 1 for one opened from a list row.
		assertEquals(0, top.getIntExtra("isTop", -1));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent it = started(act, ActivityShowDescription.class);
		assertEquals("6", it.getStringExtra("lnk_id"));
		assertEquals("Headline 6", it.getStringExtra("title"));
		assertEquals(1, it.getIntExtra("isTop", -1));

		// "more" pressed twice loads the next page once
		View more = (View) act.findViewById(R.id.txtMore).getParent();
		more.performClick();
		more.performClick();
		until("the next page", () -> list.getAdapter().getCount() > 37);
		// Moves the clock a further 500 after the first growth, so that a second load caused by
		// the double press would have arrived. A count of 43 means that exactly one page of six
		// rows was added.
		later(500);
		assertEquals(43, list.getAdapter().getCount());
		assertEquals("Headline 46", title(list.getAdapter(), 41));

		// another category and back: the cached list shows
		Spinner spn = act.findViewById(R.id.Spn_more);
		// Position 3 is Technology. Its gallery headline shows once its list has loaded.
		spn.setSelection(3);
		until("Technology", () -> "Phone battery lasts a week".equals(text(act, R.id.txt_cur_gal)));
		// 0.xml is category 0's cached list, which the switch back to position 0 reads.
		until("the cache", () -> Common.isFileExists("0.xml"));
		spn.setSelection(0);
		later(100);
		// A list built from the server is wrapped around a syncSimpleAdapter and the cached one is
		// not, so the adapter's class tells the two sources apart.
		BooleanSupplier fromServer = () -> ((android.widget.HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter() instanceof syncSimpleAdapter;
		assertFalse(fromServer.getAsBoolean());
		assertEquals("Trains run late after snow", title(list.getAdapter(), 0));
		// a pull loads the first page from the server again
		act.svALL.scrollTo(0, 0);
		pull(act.findViewById(R.id.main_pull_refresh_view), 300);
		until("the page", fromServer);
		settle();
		// After the pull the list is back to one page: 36 articles plus the "more" row.
		assertEquals(37, list.getAdapter().getCount());
	}

	/**
	 * Article list with the server down from the first load, then back, then down again, and
	 * finally destroyed.
	 */
	@Test
	public void articleListWithTheServerDownAndClosed() throws Exception {
		// the server down: the screen says so and gives the refresh button back
		Common.C_SiteName = "http://localhost:1";
		ActivityController<RssReaderActivity> ctl = Robolectric.buildActivity(RssReaderActivity.class, category("0")).setup();
		RssReaderActivity act = ctl.get();
		View loading = act.findViewById(R.id.layLoading);
		until("the failed load", () -> loading.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_refresh).getVisibility());
		assertEquals(app().getString(R.string.dataAlert), ShadowToast.getTextOfLatestToast());

		// the server back, then down again: the failed refresh keeps the list, and its rows open
		Common.C_SiteName = server.url();
		act.findViewById(R.id.btn_refresh).performClick();
		ListView list = act.findViewById(R.id.itemlist);
		// More than one child means the rows are laid out, so child 1 exists for the later click.
		until("the list", () -> list.getAdapter() != null && list.getChildCount() > 1);
		settle();
		Common.C_SiteName = "http://localhost:1";
		act.findViewById(R.id.btn_refresh).performClick();
		until("the failed refresh", () -> loading.getVisibility() == View.GONE);
		// Child 1 still opens article 6 after the failed refresh, which shows that the earlier
		// rows stayed in place.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("6", started(act, ActivityShowDescription.class).getStringExtra("lnk_id"));

		// closed, the focus pictures stop turning
		ctl.pause().stop().destroy();
		// positionFocus must stay the same across 30000 of clock time after destroy.
		int at = act.positionFocus;
		later(30000);
		assertEquals(at, act.positionFocus);
	}


	/**
	 * Article screen: the text size from the settings, the header fields, the content with its
	 * inline picture, the picture list kept for the slide screen, each action button, and content
	 * taken from the offline cache or from the summary that came with the article.
	 */
	@Test
	public void articleScreenShowsContentInChosenSizeWithItsPicturesAndActions() throws Exception {
		// Set before the screen is built, because the content's text size is checked against 20.
		Common.theSettings.setText_size(20);
		// Fetches category 0's first article the same way the list does, so that it can be handed
		// to ShowDescriptionActivity.
		RSSItem item = Common.getFeed(app(), "0", 1, 40, -1).getItem(0);
		RssReaderActivity list = Robolectric.buildActivity(RssReaderActivity.class, category("0")).get();
		Common.bmSplash = null;
		// The list builds the intent itself, so the test checks the extras that the list really
		// passes.
		list.ShowDescriptionActivity(new Intent(list, ActivityShowDescription.class), item, 1, 0);
		Intent in = started(list, ActivityShowDescription.class);
		ActivityShowDescription act = Robolectric.buildActivity(ActivityShowDescription.class, in).setup().get();
		assertEquals("City opens new river park", text(act, R.id.txt_title));
		assertEquals("Ann Lee", text(act, R.id.txt_pub));
		assertEquals(item.getPubdate(), text(act, R.id.txt_pubdate));
		TextView content = act.findViewById(R.id.txt_content);
		until("the content", () -> content.getText().toString().contains("Entry is free."));
		settle();
		assertEquals(20f, content.getTextSize(), 0.01);
		// the list's picture on top, the content's picture drawn inside the text
		assertEquals(View.VISIBLE, act.findViewById(R.id.img).getVisibility());
		android.text.style.ImageSpan[] pics = ((android.text.Spanned) content.getText()).getSpans(0,
				content.getText().length(), android.text.style.ImageSpan.class);
		assertEquals(1, pics.length);
		URLDrawable pic = (URLDrawable) pics[0].getDrawable();
		assertTrue(pic.drawable instanceof android.graphics.drawable.BitmapDrawable);
		// at the picture's own size, not the placeholder's
		assertEquals(new android.graphics.Rect(0, 0, pic.drawable.getIntrinsicWidth(), pic.drawable.getIntrinsicHeight()), pic.getBounds());
		// arrImg_O holds the article's picture addresses in order; the slide screen reads it.
		assertEquals(Arrays.asList(server.url() + "/img/red.png", server.url() + "/img/green.png"), Arrays.asList(Common.arrImg_O));
		shot(act, "news_article");

		// Each button starts one activity, and started takes them in the order the clicks caused.
		act.findViewById(R.id.img).performClick();
		started(act, ImgSlideActivity.class);
		act.findViewById(R.id.btn_comments).performClick();
		assertEquals("1", started(act, actComments.class).getStringExtra("lnk_id"));
		act.findViewById(R.id.img_Open).performClick();
		// The open button starts a view of the article's link, so it is checked by its data rather
		// than by class.
		assertEquals(item.getLink(), shadowOf(act).getNextStartedActivity().getDataString());
		act.findViewById(R.id.btn_share).performClick();
		assertEquals("City opens new river park", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_content)).getText().toString());

		// the content comes from the offline download's cache when it holds the article; an
		// article the server does not know shows the summary it came with
		Common.FileObjectWrite("<p>Kept for the train.</p>", "3.lnk");
		ActivityShowDescription off = Robolectric.buildActivity(ActivityShowDescription.class,
				new Intent().putExtra("lnk_id", "3")).setup().get();
		until("the cached content", () -> text(off, R.id.txt_content).contains("Kept for the train."));
		ActivityShowDescription none = Robolectric.buildActivity(ActivityShowDescription.class,
				new Intent().putExtra("lnk_id", "999").putExtra("description", "Fans queued.")).setup().get();
		until("the summary", () -> text(none, R.id.txt_content).contains("Fans queued."));
	}

	/**
	 * Comments on article 2: posting needs a login, runs off the UI thread, ignores blank text and
	 * rejects 141 characters. A new screen shows a page of 20 newest plus "more", and a page that
	 * fails to load adds nothing.
	 */
	@Test
	public void commentsPageMoreAndPostingRules() throws Exception {
		actComments act = Robolectric.buildActivity(actComments.class, new Intent().putExtra("lnk_id", "2")).setup().get();
		ListView list = act.findViewById(R.id.lst_comments);
		until("the comments", () -> list.getAdapter() != null);
		// Article 2 starts with no comments, and there is no "more" row.
		assertEquals(0, list.getAdapter().getCount());
		EditText txt = act.findViewById(R.id.txt_comment);
		View send = act.findViewById(R.id.btn_comments);
		txt.setText("first!");
		send.performClick();
		// With no user logged in, a send shows the login toast and starts LoginRegActivity.
		assertEquals(app().getString(R.string.please_login_or_reg), ShadowToast.getTextOfLatestToast());
		started(act, LoginRegActivity.class);

		// An empty string from userReg means success, and it leaves a current user for the posts
		// below.
		assertEquals("", Common.userReg("reader@mail.test", "pw", "Reader"));
		// 22 posts make more than one page of 20.
		for (int i = 1; i <= 22; i++) {
			txt.setText("comment " + i);
			send.performClick();
			// sent off the UI thread: the field clears when the answer comes
			assertEquals("comment " + i, txt.getText().toString());
			until("the comment sent", () -> txt.getText().length() == 0);
		}
		assertEquals(app().getString(R.string.publish_success), ShadowToast.getTextOfLatestToast());
		assertEquals("", txt.getText().toString());
		assertEquals("comment 22", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("description"));
		ShadowToast.reset();
		txt.setText("   ");
		send.performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		txt.setText("x".repeat(141));
		send.performClick();
		assertEquals(app().getString(R.string.over_length), ShadowToast.getTextOfLatestToast());
		// The server holds only the 22 posted comments, so the blank and the overlong texts were
		// never sent.
		assertEquals(22, Common.getFeed_Comment(app(), "2", "0", 1, 40, 0).getItemcount());

		// a page of 20, newest first; "more" adds the older ones
		actComments again = Robolectric.buildActivity(actComments.class, new Intent().putExtra("lnk_id", "2")).setup().get();
		ListView list2 = again.findViewById(R.id.lst_comments);
		until("the comments", () -> list2.getAdapter() != null);
		// 21 rows: the 20 newest comments and the "more" row.
		assertEquals(21, list2.getAdapter().getCount());
		// Renders row 0 directly through the adapter, so the check does not depend on which rows
		// are laid out.
		View row = list2.getAdapter().getView(0, null, list2);
		assertEquals("Reader", text(row, R.id.txt_username));
		assertEquals("comment 22", text(row, R.id.txt_content));
		shot(again, "news_comments");
		((View) again.findViewById(R.id.txtMore).getParent()).performClick();
		// 23 rows: all 22 comments and the "more" row, with the oldest, comment 1, at 21.
		until("the next page", () -> list2.getAdapter().getCount() == 23);
		assertEquals("comment 1", ((java.util.Map<?, ?>) list2.getAdapter().getItem(21)).get("description"));
		// a page that does not come adds nothing, and "more" can be pressed again
		Common.C_SiteName = "http://localhost:1";
		((View) again.findViewById(R.id.txtMore).getParent()).performClick();
		// The label going back to the showMore text marks the end of the failed load.
		until("the failed page", () -> app().getString(R.string.showMore).equals(text(again, R.id.txtMore)));
		assertEquals(23, list2.getAdapter().getCount());

	}

	/**
	 * Picture slide built from arrImg_O: blank entries are dropped, the title counts the position
	 * from 1, and each slide shows its picture.
	 */
	@Test
	public void pictureSlideCountsTheArticlesPictures() throws Exception {
		Common.arrImg_O = new String[] { server.url() + "/img/red.png", " ", server.url() + "/img/green.png" };
		ImgSlideActivity act = Robolectric.buildActivity(ImgSlideActivity.class).setup().get();
		Gallery g = act.findViewById(R.id.gallery);
		until("the pictures", () -> g.getAdapter() != null && g.getChildCount() > 0);
		// the blank address is no picture
		assertEquals(2, g.getAdapter().getCount());
		// The title reads position / count with the first picture as 1, so selecting index 1 later
		// gives "2 / 2".
		assertEquals("1 / 2", text(act, R.id.titleText));
		android.widget.ImageView second = (android.widget.ImageView) g.getAdapter().getView(1, null, g);
		// The second slide's pixel matches green.png, which shows that the blank entry was dropped
		// and not shown as an empty slide.
		assertEquals(DiscoveryTest.pixel("green.png"),
				((android.graphics.drawable.BitmapDrawable) second.getDrawable()).getBitmap().getPixel(0, 0));
		shot(act, "news_slide");
		g.setSelection(1);
		later(100);
		assertEquals("2 / 2", text(act, R.id.titleText));
	}

	/**
	 * Offline download started from the settings screen. On mobile data it only warns; on Wi-Fi it
	 * saves the category list, each category's list and pictures, and each article's content, and
	 * it updates the progress bar and the size line.
	 */
	@Test
	public void offlineDownloadFillsTheCacheOnWifiOnly() throws Exception {
		SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clears services started during setup, so the next started service is the one from the
		// button.
		shadowOf(set).clearStartedServices();
		set.findViewById(R.id.btn_Offline_down).performClick();
		Intent si = shadowOf(set).getNextStartedService();
		assertEquals(serOfflineDown.class.getName(), si.getComponent().getClassName());
		// The service is created directly, and onHandleIntent is run through onWorker on a thread
		// with a looper.
		serOfflineDown svc = Robolectric.buildIntentService(serOfflineDown.class, si).create().get();

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		onWorker(() -> svc.onHandleIntent(si));
		assertEquals(app().getString(R.string.Offline_alert), ShadowToast.getTextOfLatestToast());
		// After the warning, top.xml is absent, so nothing was saved on mobile data.
		assertFalse(Common.isFileExists("top.xml"));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		onWorker(() -> svc.onHandleIntent(si));
		later(500);
		// the category list, each category's list and pictures, each article's content
		assertEquals(8, Common.FeedRead("top.xml").getItemcount());
		// Category 0 gives 40 articles in 0.xml and 4 pictures in 0_0.xml. Article 40 has content
		// saved but 46 does not, so only the first page is cached.
		assertEquals(40, Common.FeedRead("0.xml").getItemcount());
		assertEquals(4, Common.FeedRead("0_0.xml").getItemcount());
		assertEquals(5, Common.FeedRead("6.xml").getItemcount());
		assertEquals(Common.getUrlResponse(server.url() + "/facade/content.ashx?lid=601"), Common.FileObjectRead("601.lnk"));
		assertTrue(Common.isFileExists("46.lnk") == false && Common.isFileExists("40.lnk"));
		// Progress max and value both equal 8, which matches the eight categories in top.xml.
		assertEquals(8, Common.progressBar.getMax());
		assertEquals(8, Common.progressBar.getProgress());
		// The size line must end in a positive whole number followed by " k.".
		assertTrue(text(set, R.id.txt_offlinedown).matches(app().getString(R.string.Offline_size) + "[1-9]\\d* k\\."));
		assertEquals(View.VISIBLE, set.findViewById(R.id.btn_Offline_down).getVisibility());
		((View) set.findViewById(R.id.txt_offlinedown).getParent().getParent()).scrollTo(0, 1000);
		shot(set, "news_offline");
	}

	/**
	 * Push service: the app starts it at launch, its notification opens the article it names, and
	 * with no network InitParas does not start it.
	 */
	@Test
	public void pushServiceStartsWithTheNetworkAndItsNotificationOpensTheArticle() throws Exception {
		// The service started during application setup is the next one queued on the application.
		Intent si = shadowOf((android.app.Application) app()).getNextStartedService();
		assertEquals(serNotify.class.getName(), si.getComponent().getClassName());
		serNotify svc = Robolectric.buildIntentService(serNotify.class, si).create().get();
		onWorker(() -> svc.onHandleIntent(si));
		android.app.NotificationManager nm = (android.app.NotificationManager) app()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Summit ends with a deal", n.tickerText.toString());
		// The notification's pending intent is unwrapped to the intent it would start, and that
		// intent is used to build the article screen.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("101", open.getStringExtra("lnk_id"));
		ActivityShowDescription act = Robolectric.buildActivity(ActivityShowDescription.class, open).setup().get();
		until("the content", () -> text(act, R.id.txt_content).contains("The deal covers five rivers."));

		// with no network the app does not start it
		shadowOf((android.app.Application) app()).clearStartedServices();
		setNetwork(-1);
		// InitParas runs again with no network, and afterwards no service must have been started.
		Common.InitParas(app());
		assertNull(shadowOf((android.app.Application) app()).getNextStartedService());
	}

	/**
	 * Start screen: a badge counts other users' posts, covers come after ten seconds on Wi-Fi and
	 * open articles, and on mobile data with the newest post seen there are neither covers nor
	 * badge.
	 */
	@Test
	public void startScreenShowsCoversAndCircleBadge() throws Exception {
		// Registers a user, uploads a picture and posts content with it, so the start screen has
		// one post to count in its badge.
		assertEquals("", Common.userReg("poster@mail.test", "pw", "Poster"));
		assertTrue(Common.uploadFile(server.url() + "/facade/sf.ashx", Common.getDefaultImage(), "n1.jpg"));
		java.util.List<org.apache.http.NameValuePair> p = new java.util.ArrayList<>();
		for (String[] kv : new String[][] { { "t", "x" }, { "lid", "0" }, { "ct", "Hello" }, { "it", "n1.jpg" },
				{ "uid", Common.getCurrentUserId() } })
			p.add(new org.apache.http.message.BasicNameValuePair(kv[0], kv[1]));
		assertEquals("", Common.uploadContent(server.url() + "/facade/su.ashx", p));

		Splash act = Robolectric.buildActivity(Splash.class).setup().get();
		until("the badge", () -> act.tvBadgeUgc.getVisibility() == View.VISIBLE);
		assertEquals("1", act.tvBadgeUgc.getText().toString());
		// ten seconds on, the covers come
		later(10000);
		// Three covers, clicked by index; index 2 leads to article 601.
		until("the covers", () -> act.layGallary.getChildCount() == 3);
		later(500);
		assertEquals("City opens new river park", act.txtSentence.getText().toString());
		shot(act, "news_cover");
		act.layGallary.getChildAt(2).performClick();
		later(100);
		act.iv.performClick();
		Intent it = started(act, ActivityShowDescription.class);
		assertEquals("601", it.getStringExtra("lnk_id"));
		assertEquals("Football: home side wins", it.getStringExtra("title"));

		// off Wi-Fi no covers; with the newest post seen, no badge
		String me = Common.getCurrentUserId();
		// Saving the current post list under the user's id plus ".all" marks the newest post as
		// seen.
		Common.FeedWrite(Common.getFeed_UGC(false, app(), "all", me, "0", 1, 20, 0), me + ".all");
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Splash off = Robolectric.buildActivity(Splash.class).setup().get();
		// 11000 is more than the ten seconds after which covers come, so their absence is
		// meaningful.
		later(11000);
		settle();
		assertEquals(0, off.layGallary.getChildCount());
		assertEquals(View.GONE, off.tvBadgeUgc.getVisibility());
	}
}
