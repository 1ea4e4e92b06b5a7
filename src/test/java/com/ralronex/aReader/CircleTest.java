/*
 * Robolectric tests drive the circle screens (UGCActivity, ItemDetailActivity, actImageHandle,
 * ImgSwitchActivity) against the HTTP server that AppTestBase starts, seeding users, posts, likes,
 * follows, comments and wall pictures through Common's upload and feed calls. They then act on the
 * views with clicks, touch events and activity results, and check both what the views show and
 * what the server answers afterwards. login makes the new user Common's current user, so later
 * post and setFollow calls run as whoever logged in last. The app loads on its own threads, so
 * every check of loaded data goes through waitFor. Activities the app starts are caught as intents
 * with getNextStartedActivity and built by hand with Robolectric.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralronex.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CircleTest extends AppTestBase {

	/** Registers and logs in a user; answers the uid. */
	static String login(String name) {
		// Drops any user left over from an earlier login. userReg must then answer an empty
		// string, and the uid returned is whoever Common now reports as current.
		Common.feedUser = null;
		assertEquals("", Common.userReg(name + "@mail.test", "pw", name));
		return Common.getCurrentUserId();
	}

	/**
	 * A 40 x 30 picture in a single color, so a pixel read from the server's copy shows which
	 * picture came back.
	 */
	static Bitmap picture(int color) {
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	/**
	 * Pairs consecutive arguments as name and value, so form("a", "1", "b", "2") gives a=1 and
	 * b=2. An odd count throws at kv[i + 1].
	 */
	static List<NameValuePair> form(String... kv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return params;
	}

	/** The logged-in user posts text with a picture. */
	static void post(String text) {
		// Posts as the current user with the default single red picture.
		post(Common.getCurrentUserId(), text);
	}

	/** uid posts text with a picture of each color (one red picture when none is named). */
	static void post(String uid, String text, int... colors) {
		// Each picture is uploaded first under a fresh GUID name ending in .jpg. The text post
		// then names them joined by "|", so two colors send it=g1.jpg|g2.jpg. Each upload must
		// succeed, and the post must answer an empty string.
		List<String> files = new ArrayList<String>();
		// With no colors named, one red picture is used, so every post carries at least one
		// picture.
		for (int color : colors.length > 0 ? colors : new int[] { Color.RED }) {
			files.add(Common.getGUID() + ".jpg");
			assertTrue(Common.uploadFile(Common.C_SiteName + "/facade/sf.ashx", picture(color), files.get(files.size() - 1)));
		}
		assertEquals("", Common.uploadContent(Common.C_SiteName + "/facade/su.ashx",
				form("ct", text, "it", String.join("|", files), "uid", uid)));
	}

	/**
	 * Answers -1 while the list has no adapter, so waits on "> 0" or "== n" keep polling until the
	 * app sets one. Footer rows such as "more" are left out, so the count covers posts only.
	 */
	static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/**
	 * Adapter items are maps, and the "description" key holds the post text that the tests
	 * compare.
	 */
	static String row(ListView list, int i) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("description");
	}

	/** Picks a kind of posts from the message-type menu and waits for its first row. */
	static void showKind(UGCActivity act, int id, String first) {
		// The first row is compared as well as the count, because the previous kind's list can
		// have the same size before the new one arrives.
		ListView list = act.findViewById(R.id.itemlist);
		click(act, R.id.btn_msg_type);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		menu.findViewById(id).performClick();
		waitFor(first, () -> rows(list) > 0 && first.equals(row(list, 0)));
	}

	@Test
	public void circleListsEachKindPagesRefreshesAndOpensAnotherUsersPage() throws Exception {
		String dan = login("dan");
		// Holds the link id of d3, caught right after the third post while it is still dan's
		// newest.
		String d3 = "";
		for (int i = 1; i <= 21; i++) {
			post("d" + i);
			d3 = i == 3 ? newestPostOf(dan) : d3;
		}
		post("hi @eve");
		String eve = login("eve");
		post("e1");
		// This request is what puts d3 into eve's "like" list, as showKind for btn_msg_like checks
		// further down.
		Common.uploadContent(Common.C_SiteName + Common.C_RECMD_URL, form("lid", d3, "uid", eve, "tid", "1", "aid", "1", "act", "1"));
		Common.setFollow(eve, dan, "set");

		UGCActivity act = Robolectric.buildActivity(UGCActivity.class).setup().get();
		ListView list = act.findViewById(R.id.itemlist);
		// 23 posts exist (22 by dan, 1 by eve), but the first page holds 20 rows. e1 is the
		// newest, so it comes first.
		waitFor("all posts", () -> rows(list) == 20);
		saveScreen(act, "circle_all");
		assertEquals("e1", row(list, 0));

		showKind(act, R.id.btn_msg_follow, "hi @eve");
		assertEquals(20, rows(list));
		// Scrolls to the end and idles so the footer row is laid out as the last child. Clicking
		// that row asks for the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(list.getChildCount() - 1).performClick();
		waitFor("the next page", () -> rows(list) == 22);
		// Newest first, row 0 is "hi @eve", rows 1 to 20 run d21 down to d2, and row 21 is d1.
		assertEquals("d1", row(list, 21));
		// a page that does not come adds nothing, and "more" can be pressed again
		Common.C_SiteName = "http://localhost:1";
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(list.getChildCount() - 1).performClick();
		waitFor("the failed page", () -> app().getString(R.string.showMore).equals(text(act, R.id.txtMore)));
		assertEquals(22, rows(list));
		// Restores the server address before the remaining kinds are loaded.
		Common.C_SiteName = server.url();
		showKind(act, R.id.btn_msg_my, "e1");
		// eve has posted only e1, so "my" holds a single row.
		assertEquals(1, rows(list));
		showKind(act, R.id.btn_msg_like, "d3");
		showKind(act, R.id.btn_msg_at, "hi @eve");
		assertEquals(1, rows(list));

		// a pull from the top of the list brings the newest
		showKind(act, R.id.btn_msg_follow, "hi @eve");
		// Posted under dan's uid directly, because eve is still the current user.
		post(dan, "fresh");
		View pull = act.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// Down at y 100, a move to 400 and an up: a 300-pixel pull. Advancing the looper one
		// second lets the refresh run any delayed steps before the wait.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the fresh post", () -> "fresh".equals(row(list, 0)));

		// dan's avatar opens his page
		list.getChildAt(0).findViewById(R.id.img_head).performClick();
		// The avatar click starts UGCActivity for the row's author, named in the ugc_uid extra.
		Intent page = shadowOf((Activity) act).getNextStartedActivity();
		assertEquals(dan, page.getStringExtra("ugc_uid"));
		ActivityController<UGCActivity> hisPage = Robolectric.buildActivity(UGCActivity.class, page).setup();
		UGCActivity his = hisPage.get();
		ListView hisList = his.findViewById(R.id.itemlist);
		TextView name = his.findViewById(R.id.txt_userinfo_username);
		// The list and the header name load separately, so the wait covers both.
		waitFor("his posts", () -> rows(hisList) == 20 && name.getText().length() > 0);
		saveScreen(his, "circle_dan");
		assertEquals("dan", name.getText().toString());
		// back on his page from a post's detail, the header is still his
		hisPage.pause();
		openRow(his, 0).finish();
		hisPage.resume();
		assertEquals("dan", name.getText().toString());
	}

	/**
	 * Answers the editor's source dialog: the camera hands bm back, the gallery (bm null) gives
	 * Robolectric's 100 x 100 picture.
	 */
	static void pick(actImageHandle editor, Bitmap bm) {
		// In the source dialog, item 0 is the camera and item 1 is the gallery. The intent the
		// editor started is checked by action, then fed a result: the camera's bitmap in the
		// "data" extra, or a content Uri for the gallery. The final idle lets the editor show the
		// picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(bm != null ? 0 : 1);
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(bm != null ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, pick.getAction());
		Intent data = bm != null ? new Intent().putExtra("data", bm) : new Intent().setData(Uri.parse("content://media/7"));
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the editor the caller started and picks a picture there. */
	static actImageHandle pickInEditor(Activity caller, Bitmap bm) {
		// The caller must have just started the editor. Its intent is turned into a live activity
		// so the pick can be answered.
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(actImageHandle.class.getName(), started.getComponent().getClassName());
		actImageHandle editor = Robolectric.buildActivity(actImageHandle.class, started).setup().get();
		pick(editor, bm);
		return editor;
	}

	@Test
	public void publishPostWithPictureFromEditor() throws Exception {
		// Publishing checks its inputs in order: empty text gives contentfile_null first, and text
		// without a picture then gives imagefile_null.
		login("cat");
		ActivityController<UGCActivity> ctl = Robolectric.buildActivity(UGCActivity.class).setup();
		UGCActivity act = ctl.get();
		click(act, R.id.btn_publish);
		View write = act.findViewById(R.id.tlay_write);
		click(act, R.id.btn_write_publish);
		assertEquals(app().getString(R.string.contentfile_null), ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.txt_content)).setText("my first post");
		click(act, R.id.btn_write_publish);
		assertEquals(app().getString(R.string.imagefile_null), ShadowToast.getTextOfLatestToast());

		write.findViewById(R.id.btn_cam1).performClick();
		// The list activity is paused while the editor is in front and resumed after it finishes,
		// as when returning from another screen.
		ctl.pause();
		actImageHandle editor = pickInEditor(act, null);
		click(editor, R.id.btn_confirm);
		assertTrue(editor.isFinishing());
		ctl.resume();
		saveScreen(act, "write");
		click(act, R.id.btn_write_publish);
		waitFor("the post", () -> app().getString(R.string.publish_success).equals(ShadowToast.getTextOfLatestToast()));
		// Reads back the first page of cat's own posts from the server.
		RSSFeed mine = Common.getFeed_UGC(false, act, "my", Common.getCurrentUserId(), "0", 1, 20, 0);
		assertEquals("my first post", mine.getItem(0).getDescription());
		// A width of 100 matches the gallery picture that pick delivers when bm is null.
		assertEquals(100, Common.getImage(mine.getItem(0).getImgUrl()).getWidth());
	}

	/**
	 * An action that needs a login shows please_login_or_reg and starts LoginRegActivity.
	 */
	static void assertLoginOpened(Activity act) {
		assertEquals(app().getString(R.string.please_login_or_reg), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(LoginRegActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withoutLoginTheCircleOnlyListsAndAsksToLogIn() throws Exception {
		// nia posts so the list is not empty, then is logged out by clearing feedUser, so the
		// activity starts with nobody logged in.
		login("nia");
		post("open to all");
		Common.feedUser = null;
		UGCActivity act = Robolectric.buildActivity(UGCActivity.class).setup().get();
		ListView list = act.findViewById(R.id.itemlist);
		waitFor("all posts", () -> rows(list) > 0);
		click(act, R.id.btn_msg_type);
		// Cleared so the check below sees only the toast from choosing "my".
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_my).performClick();
		assertEquals(app().getString(R.string.please_login_or_reg), ShadowToast.getTextOfLatestToast());
		click(act, R.id.btn_publish);
		assertLoginOpened(act);
		click(act, R.id.btn_write_publish);
		assertLoginOpened(act);
		// logged in from here, the circle lists the user's own posts
		assertTrue(Common.userLogin("nia@mail.test", "pw"));
		// The login happens directly through Common, then RESULT_OK is delivered as
		// LoginRegActivity's answer. That result is how the activity learns a user is now logged
		// in.
		shadowOf((Activity) act).receiveResult(new Intent(act, LoginRegActivity.class), Activity.RESULT_OK, null);
		showKind(act, R.id.btn_msg_my, "open to all");
		// Logged out again, so the like in the detail and the send in the viewer must both ask to
		// log in.
		Common.feedUser = null;

		ItemDetailActivity detail = openRow(act, 0);
		click(detail, R.id.lay_like);
		assertLoginOpened(detail);
		// The viewer is built without an intent and shows the addresses in Common.arrImg_O, so one
		// picture is set here.
		Common.arrImg_O = new String[] { server.url() + "/img/red.png" };
		ImgSwitchActivity viewer = Robolectric.buildActivity(ImgSwitchActivity.class).setup().get();
		click(viewer, R.id.btn_send);
		assertLoginOpened(viewer);
	}

	/**
	 * Throws ClassCastException if the ImageView's drawable is not a BitmapDrawable.
	 */
	static Bitmap shown(Activity act, int id) {
		return ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The width the picture takes on the screen. */
	static float shownWidth(Activity act, int id) {
		// The drawable's bounds are mapped through the image matrix, so any scaling the ImageView
		// applies counts. A 200-pixel bitmap drawn at scale 1 gives 200.
		ImageView iv = act.findViewById(id);
		RectF r = new RectF(iv.getDrawable().getBounds());
		iv.getImageMatrix().mapRect(r);
		return r.width();
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}

	/** Taps the filter at position in the editor's gallery, scrolled there as a finger would. */
	static void tapFilter(actImageHandle editor, int position) {
		// setSelection scrolls the item into view and the idle lays it out, so its child exists at
		// index position minus the first visible position. The latest dialog closing marks the end
		// of the filter's work.
		Gallery gal = editor.findViewById(R.id.gal_filter);
		gal.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View item = gal.getChildAt(position - gal.getFirstVisiblePosition());
		gal.performItemClick(item, position, position);
		waitFor("the filter", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void editorZoomsTurnsFiltersResetsAndHandsBack() throws Exception {
		// Built without an intent and with no picture picked yet.
		actImageHandle editor = Robolectric.buildActivity(actImageHandle.class).setup().get();
		// nothing to edit or hand back before a picture is picked
		click(editor, R.id.btn_zoom_in);
		click(editor, R.id.btn_confirm);
		// With no picture, confirm keeps the editor open and shows an alert, which is dismissed
		// before rechoice.
		assertTrue(!editor.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(editor, R.id.btn_rechoice);
		// A 200 x 100 picture in one color is handed back through the camera path.
		pick(editor, Bitmap.createScaledBitmap(picture(Color.rgb(200, 40, 40)), 200, 100, false));
		assertEquals(200, shown(editor, R.id.img).getWidth());
		assertEquals(200, shownWidth(editor, R.id.img), 0.5);
		click(editor, R.id.btn_zoom_in);
		// Here each zoom step changes the width by 10 pixels: 200 to 210, then two steps out to
		// 190.
		assertEquals(210, shown(editor, R.id.img).getWidth());
		assertEquals(210, shownWidth(editor, R.id.img), 0.5);
		click(editor, R.id.btn_zoom_out);
		click(editor, R.id.btn_zoom_out);
		assertEquals(190, shown(editor, R.id.img).getWidth());
		click(editor, R.id.btn_rotate_right);
		// After a right turn, the 190-pixel width becomes the height.
		assertEquals(190, shown(editor, R.id.img).getHeight());
		click(editor, R.id.btn_rotate_left);
		assertEquals(190, shown(editor, R.id.img).getWidth());
		Bitmap plain = shown(editor, R.id.img);

		tapFilter(editor, 6); // Oil
		saveScreen(editor, "editor_oil");
		assertTrue(shown(editor, R.id.img) != plain);
		tapFilter(editor, 6);
		// Tapping the same filter again gives back the very same unfiltered bitmap, not a copy.
		assertTrue(shown(editor, R.id.img) == plain);
		tapFilter(editor, 1); // Gray
		int px = shown(editor, R.id.img).getPixel(50, 50);
		// A gray pixel has equal channels, so red equals blue.
		assertEquals(Color.red(px), Color.blue(px));
		click(editor, R.id.btn_reset);
		click(editor, R.id.btn_confirm);
		assertTrue(editor.isFinishing());
		// After reset, the bitmap handed to Common.bmPublish has the picked picture's color again.
		assertEquals(Color.rgb(200, 40, 40), Common.bmPublish.getPixel(50, 50));
	}

	/** from sends a picture to the users named in to, as ImgSwitchActivity does. */
	static String sendWall(String from, String to, String img) {
		// The "to" field takes names in the "@name " form that the viewer's friend picker writes.
		return Common.uploadContent(Common.C_SiteName + Common.C_SENDWALL_URL, form("uid", from, "to", to, "url", server.url() + "/img/" + img));
	}

	@Test
	public void wallRowsAcceptOrIgnoreAndMarksShowWhatIsNew() throws Exception {
		// gus sends fay three pictures in the order green, yellow, teal. Newest first, the wall
		// rows are teal, yellow, green.
		String gus = login("gus");
		post("old news from gus");
		String fay = login("fay");
		sendWall(gus, "@fay ", "green.png");
		sendWall(gus, "@fay ", "yellow.png");
		sendWall(gus, "@fay ", "teal.png");
		UGCActivity act = Robolectric.buildActivity(UGCActivity.class).setup().get();
		View newMark = act.findViewById(R.id.txt_new_notify);
		waitFor("the new mark", () -> newMark.getVisibility() == View.VISIBLE);
		ListView list = act.findViewById(R.id.itemlist);
		waitFor("all posts", () -> rows(list) > 0);

		// a post by someone else shows as a badge on the next check
		post(gus, "news from gus");
		TextView badge = act.findViewById(R.id.tv_badge_ugc);
		// Lets the main looper's clock run 15 seconds, so delayed work the activity has posted can
		// run. The badge then counts gus's one new post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		click(act, R.id.btn_msg_type);
		// Opening the menu hides the list screen's mark, while the menu's wall entry still shows
		// it.
		assertEquals(View.GONE, newMark.getVisibility());
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.txt_new_notify_wall).getVisibility());
		menu.findViewById(R.id.btn_msg_wall).performClick();
		waitFor("the wall", () -> rows(list) == 3 && "wall".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("title")));
		saveScreen(act, "circle_wall");
		View newest = list.getChildAt(0), middle = list.getChildAt(1);
		assertEquals(View.VISIBLE, newest.findViewById(R.id.txt_new_notify).getVisibility());
		middle.findViewById(R.id.txt_accept).performClick();
		// the picture comes off the UI thread, then the dialog shows
		assertEquals(menu, ShadowDialog.getLatestDialog());
		waitFor("the accept dialog", () -> ShadowDialog.getLatestDialog() != menu);
		Dialog accept = ShadowDialog.getLatestDialog();
		accept.findViewById(R.id.btn_confirm).performClick();
		// Accepting the middle row sets the wallpaper to yellow.
		assertEquals(Common.getImage(server.url() + "/img/yellow.png").getPixel(0, 0), HostShadows.Wallpaper.bitmap.getPixel(0, 0));

		// a row's Ignore drops that row, not the row bound last, on screen and on the server
		newest.findViewById(R.id.txt_ignore).performClick();
		waitFor("the ignore dialog", () -> ShadowDialog.getLatestDialog() != accept);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// Called by hand, as focus returning after the dialog would, before the row count is read.
		act.onWindowFocusChanged(true);
		assertEquals(2, rows(list));
		// Ignoring the teal row leaves yellow, then green.
		String img = server.url() + "/img/", kept = img + "yellow.png|" + img + "green.png";
		assertEquals(kept, ((Map<?, ?>) list.getAdapter().getItem(0)).get(RSSItem.IMG_URL) + "|"
				+ ((Map<?, ?>) list.getAdapter().getItem(1)).get(RSSItem.IMG_URL));
		RSSFeed[] walls = new RSSFeed[1];
		// A one-element array lets the lambda keep the last feed it read. The wait allows for the
		// ignore to reach the server from another thread.
		waitFor("the server's walls", () -> (walls[0] = Common.getFeed_UGC(false, act, "wall", fay, "0", 1, 20, 0)).getItemcount() == 2
				&& "1".equals(walls[0].getItem(0).getCategory()));
		assertEquals(kept, walls[0].getItem(0).getImgUrl() + "|" + walls[0].getItem(1).getImgUrl());
		assertEquals("1", Common.getUrlResponse(Common.C_SiteName + Common.C_URL_New_Notify + "&type=5&uid=" + fay));
	}

	static String newestPostOf(String uid) {
		// The first page of uid's own posts, at page size 1, gives the newest post's link id.
		return Common.getFeed_UGC(false, app(), "my", uid, uid, 1, 1, 0).getItem(0).getLnk_id();
	}

	static void comment(String uid, String lid, String text) {
		// Comments on post lid as uid and expects an empty string back.
		assertEquals("", Common.uploadContent(Common.C_SiteName + "/facade/su_cmt.ashx", form("lid", lid, "tid", "1", "ct", text, "uid", uid)));
	}

	/** Opens the detail of the list's row i as a tap would. */
	static ItemDetailActivity openRow(UGCActivity act, int i) {
		// performItemClick takes the row's view. The detail activity the app starts is caught and
		// built.
		ListView list = act.findViewById(R.id.itemlist);
		list.performItemClick(list.getChildAt(i), i, i);
		Intent detail = shadowOf((Activity) act).getNextStartedActivity();
		return Robolectric.buildActivity(ItemDetailActivity.class, detail).setup().get();
	}

	@Test
	public void detailLikesFollowsCommentsSharesAndShowsThePicture() throws Exception {
		// ivy gets a blue head picture, posts with the default red picture and adds 21 comments.
		// jon, logged in last, opens the post as someone other than its author.
		String ivy = login("ivy");
		assertTrue(Common.uploadFile(Common.C_SiteName + "/facade/sh.ashx", picture(Color.BLUE), "ivy.jpg"));
		assertTrue(Common.saveProfile("headimage", ivy, "ivy.jpg"));
		post("Look at this");
		String lid = newestPostOf(ivy);
		for (int i = 1; i <= 21; i++)
			comment(ivy, lid, "c" + i);
		String jon = login("jon");
		UGCActivity ugc = Robolectric.buildActivity(UGCActivity.class).setup().get();
		ListView posts = ugc.findViewById(R.id.itemlist);
		waitFor("the post", () -> rows(posts) > 0 && "Look at this".equals(row(posts, 0)));
		ItemDetailActivity act = openRow(ugc, 0);
		TextView likes = act.findViewById(R.id.tv_liked_count);
		ListView comments = act.findViewById(R.id.lst_comments);
		TextView author = act.findViewById(R.id.txt_username);
		waitFor("picture, comments and follow state", () -> rows(comments) == 20 && "ivy".equals(author.getText().toString())
				&& Color.blue(shown(act, R.id.img_head).getPixel(15, 15)) > 200
				&& act.findViewById(R.id.btn_ugc_follow).getVisibility() == View.VISIBLE
				&& Color.green(shown(act, R.id.img).getPixel(5, 5)) < 20); // red, not the placeholder
		saveScreen(act, "detail");
		assertEquals("Look at this", ((TextView) act.findViewById(R.id.txt_content)).getText().toString());
		// The post starts with no likes. Each tap on lay_like toggles between "0 Likes" and "1
		// Likes".
		assertEquals("0 Likes", likes.getText().toString());

		click(act, R.id.lay_like);
		waitFor("the like", () -> likes.getText().toString().equals("1 Likes"));
		assertEquals("1,1,0", Common.getFeed_UGC(false, act, "all", jon, "0", 1, 1, 0).getItem(0).getCategory());
		click(act, R.id.lay_like);
		waitFor("the unlike", () -> likes.getText().toString().equals("0 Likes"));

		click(act, R.id.btn_ugc_follow);
		// The follow and unfollow buttons swap visibility, and setFollow with "get" reads the
		// state back from the server.
		assertEquals("1", Common.setFollow(jon, ivy, "get"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_ugc_unfollow).getVisibility());
		click(act, R.id.btn_ugc_unfollow);
		assertEquals("0", Common.setFollow(jon, ivy, "get"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_ugc_follow).getVisibility());

		comments.setSelection(comments.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		comments.getChildAt(comments.getChildCount() - 1).performClick();
		// Newest first, c21 to c2 fill the first page of 20, and the next page adds c1 at row 20.
		waitFor("the next page", () -> rows(comments) == 21 && "c1".equals(row(comments, 20)));

		click(act, R.id.btnComment);
		EditText box = act.findViewById(R.id.txt_comment);
		// A 141-character comment is refused with over_length before anything is sent.
		box.setText("x".repeat(141));
		click(act, R.id.btn_comments);
		assertEquals(app().getString(R.string.over_length), ShadowToast.getTextOfLatestToast());
		box.setText("nice one");
		click(act, R.id.btn_comments);
		assertEquals(app().getString(R.string.publish_success), ShadowToast.getTextOfLatestToast());
		// The new comment goes to the top of the list at once and is also the server's newest.
		assertEquals("nice one", row(comments, 0));
		assertEquals("nice one", Common.getFeed_Comment(act, lid, "1", 1, 1, 0).getItem(0).getDescription());

		// others share it
		assertEquals(app().getString(R.string.share), ((TextView) act.findViewById(R.id.btn_ugc_delete)).getText().toString());
		// For a reader who is not the author, the button that deletes for the owner is labelled
		// share and opens the share dialog.
		click(act, R.id.btn_ugc_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_to).performClick();
		assertEquals(app().getString(R.string.share_d1page_success), ShadowToast.getTextOfLatestToast());
		assertTrue(Common.getFeed_UGC(false, act, "all", jon, "0", 1, 1, 0).getItem(0).getCategory().endsWith(",1"));

		click(act, R.id.img);
		// The click on the picture shows the large view after a delay, so the looper's clock runs
		// half a second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big.isShowing());
		assertTrue(((ImageView) big.findViewById(R.id.iv_img)).getDrawable() != null);
	}

	@Test
	public void ownerDeletesThePostAndTheListDropsIt() throws Exception {
		// kim posts two entries so the list still has a row once "to delete" is removed.
		login("kim");
		post("to keep");
		post("to delete");
		UGCActivity ugc = Robolectric.buildActivity(UGCActivity.class).setup().get();
		ListView posts = ugc.findViewById(R.id.itemlist);
		waitFor("the post", () -> rows(posts) > 0 && "to delete".equals(row(posts, 0)));
		int before = rows(posts);
		ItemDetailActivity act = openRow(ugc, 0);
		assertEquals(app().getString(R.string.delete), ((TextView) act.findViewById(R.id.btn_ugc_delete)).getText().toString());
		// For the owner, the button deletes at once, shows delete_success and finishes the detail.
		click(act, R.id.btn_ugc_delete);
		assertEquals(app().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		// Robolectric does not pass the finished activity's result back, so it is delivered to the
		// list by hand, and the list drops the row on receiving it.
		shadowOf((Activity) ugc).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		assertEquals(before - 1, rows(posts));
		assertTrue(!"to delete".equals(row(posts, 0)));
		assertTrue(!"to delete".equals(Common.getFeed_UGC(false, ugc, "all", "0", "0", 1, 1, 0).getItem(0).getDescription()));
	}

	/**
	 * A horizontal drag at y 200 with one midway move. From 300 to 50 goes left, the next picture;
	 * from 50 to 300 goes right, the previous one.
	 */
	static void swipe(View v, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/**
	 * The title is read only after loading ends, so a title left from the previous picture does
	 * not pass.
	 */
	static void waitForTitle(ImgSwitchActivity act, String title) {
		TextView tv = act.findViewById(R.id.txt_title);
		waitFor(title, () -> !act.isLoading && tv.getVisibility() == View.VISIBLE && title.equals(tv.getText().toString()));
	}

	@Test
	public void severalPicturesOpenTheViewerToSwipeSaveSetSendAndShare() throws Exception {
		// max follows lee, so lee is the single friend the viewer's @ picker lists. max's three
		// pictures are red, green and blue, and the third address is kept as blue.
		String lee = login("lee");
		String max = login("max");
		post(max, "three pictures", Color.RED, Color.GREEN, Color.BLUE);
		RSSItem newest = Common.getFeed_UGC(false, app(), "my", max, max, 1, 1, 0).getItem(0);
		String lid = newest.getLnk_id(), blue = newest.getImgUrl_O().split("\\|")[2];
		Common.setFollow(max, lee, "set");
		UGCActivity ugc = Robolectric.buildActivity(UGCActivity.class).setup().get();
		ListView posts = ugc.findViewById(R.id.itemlist);
		waitFor("the post", () -> rows(posts) > 0 && "three pictures".equals(row(posts, 0)));
		ItemDetailActivity detail = openRow(ugc, 0);
		TextView count = detail.findViewById(R.id.imgCount);
		waitFor("the picture count", () -> count.getVisibility() == View.VISIBLE);
		assertEquals("3 pictures", count.getText().toString());
		click(detail, R.id.img);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		// For a post with several pictures, the tap on the picture opens the viewer for that
		// post's lid.
		assertEquals(lid, viewer.getStringExtra("lid"));

		ImgSwitchActivity act = Robolectric.buildActivity(ImgSwitchActivity.class, viewer).setup().get();
		waitForTitle(act, "1 / 3");
		View switcher = act.findViewById(R.id.imgSwitcher);
		swipe(switcher, 300, 50);
		waitForTitle(act, "2 / 3");
		LinearLayout dots = act.findViewById(R.id.lay_slidecount);
		assertEquals(3, dots.getChildCount());
		saveScreen(act, "viewer"); // the first drawing starts the slide-in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		saveScreen(act, "viewer");
		swipe(switcher, 50, 300);
		// Two rightward swipes from picture 2 go to 1 and then wrap round to 3.
		waitForTitle(act, "1 / 3");
		swipe(switcher, 50, 300);
		waitForTitle(act, "3 / 3");

		switcher.performClick();
		click(act, R.id.btn_saveas);
		String saved = ShadowToast.getTextOfLatestToast();
		// The toast names the saved file after its first colon, and that file must not be empty.
		assertTrue(saved, new File(saved.substring(saved.indexOf(':') + 1)).length() > 0);
		click(act, R.id.btn_makedesktop);
		// Setting the wallpaper uses the picture on screen, the blue third one.
		assertEquals(Common.getImage(blue).getPixel(0, 0), HostShadows.Wallpaper.bitmap.getPixel(0, 0));
		click(act, R.id.btn_zoomin);
		waitFor("the zoom dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_img) != null);

		click(act, R.id.btn_send);
		assertEquals(View.VISIBLE, act.findViewById(R.id.lay_comment_submit).getVisibility());
		EditText to = act.findViewById(R.id.txt_comment);
		to.setText("lee");
		click(act, R.id.btn_confirm);
		// A name typed without "@" is refused with at_null.
		assertEquals(app().getString(R.string.at_null), ShadowToast.getTextOfLatestToast());
		to.setText("");
		click(act, R.id.btn_at);
		ListView friends = ShadowDialog.getLatestDialog().findViewById(R.id.itemlist);
		assertEquals(1, friends.getCount());
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		// Picking from the friend list writes "@lee ", which confirm accepts.
		assertEquals("@lee ", to.getText().toString());
		click(act, R.id.btn_confirm);
		waitFor("the sending", () -> app().getString(R.string.at_success).equals(ShadowToast.getTextOfLatestToast()));
		RSSFeed wall = Common.getFeed_UGC(false, act, "wall", lee, "0", 1, 20, 0);
		// The picture sent lands on lee's wall under its full-size address.
		assertEquals(blue, wall.getItem(0).getImgUrl());

		click(act, R.id.btn_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_to).performClick();
		assertEquals(app().getString(R.string.share_d1page_success), ShadowToast.getTextOfLatestToast());

		// a blank address among the pictures: the swipe to it ends at once, and the next one goes on
		Common.arrImg_O = new String[] { newest.getImgUrl_O().split("\\|")[0], " ", blue };
		ImgSwitchActivity gap = Robolectric.buildActivity(ImgSwitchActivity.class, viewer).setup().get();
		waitForTitle(gap, "1 / 3");
		View gapSwitcher = gap.findViewById(R.id.imgSwitcher);
		swipe(gapSwitcher, 300, 50);
		waitFor("the blank step", () -> !gap.isLoading);
		swipe(gapSwitcher, 300, 50);
		waitForTitle(gap, "3 / 3");
	}
}
