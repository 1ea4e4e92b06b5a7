/*
 * Robolectric tests that drive the login and registration screen and the profile tab through their
 * views. They check the toasts shown and the user Common holds, both in memory as feedUser and on
 * disk in user.xml. Several answers arrive off the UI thread, so tests reset the toast record
 * before an action and give waitFor the condition that ends the wait instead of reading at once.
 * State is shared through Common's statics and system properties, so tests set feedUser to null
 * before each new login.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralronex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

	/**
	 * Resolves a string resource so that assertions compare against the same text the screens
	 * show.
	 */
	static String text(int resId) {
		return app().getString(resId);
	}

	static void type(android.app.Activity act, int id, String s) {
		((EditText) act.findViewById(id)).setText(s);
	}

	/** Fills the registration form, confirms and answers the toast. */
	static String register(LoginRegActivity act, String name, String pwd, String confirm, String nick) {
		ShadowToast.reset();
		type(act, R.id.txt_username, name);
		type(act, R.id.txt_password, pwd);
		type(act, R.id.txt_password_confirm, confirm);
		type(act, R.id.txt_nickname, nick);
		act.findViewById(R.id.btn_confirm).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registrationChecksInOrderThenLogsInAndSaves() throws Exception {
		LoginRegActivity act = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		act.findViewById(R.id.txt_toregister).performClick();
		saveScreen(act, "register");
		// 41 letters plus a ten-character domain give a 51-character address, which is kept while
		// the other fields change.
		String n51 = "a".repeat(41) + "@mail.test";
		// Each call mends the field the previous one was refused for. The sequence therefore fixes
		// the order of the form's checks: password, confirmation, nickname length, username, empty
		// or spaced nickname, empty username, address form.
		assertEquals(text(R.string.password_null), register(act, n51, "", "", "李四李四李四"));
		assertEquals(text(R.string.confirm_password_error), register(act, n51, "pw", "px", "李四李四李四"));
		// six characters, twelve bytes in GB2312
		assertEquals(text(R.string.nickname_error), register(act, n51, "pw", "pw", "李四李四李四"));
		assertEquals(text(R.string.username_error), register(act, n51, "pw", "pw", ""));
		assertEquals(text(R.string.nickname_null), register(act, "", "pw", "pw", ""));
		assertEquals(text(R.string.nickname_space), register(act, "", "pw", "pw", "li si"));
		assertEquals(text(R.string.username_null), register(act, "", "pw", "pw", "lisi"));
		assertEquals(text(R.string.email_check), register(act, "lisi", "pw", "pw", "lisi"));
		// A valid form; its toast is read only after waitFor sees the activity finishing.
		register(act, "lisi@mail.test", "pw", "pw", "李四");
		waitFor("the registration", act::isFinishing);
		assertEquals(text(R.string.reg_success), ShadowToast.getTextOfLatestToast());
		// The stored user keeps the nickname as the description of its first item, while the
		// logged-in feed keeps the address as its title.
		RSSFeed saved = Common.FeedRead("user.xml");
		assertEquals("李四", saved.getItem(0).getDescription());
		assertEquals("lisi@mail.test", Common.feedUser.getItem(0).getTitle());
	}

	@Test
	public void loginWithPasswordThenThroughOtherPlatforms() throws Exception {
		// The account exists before the screen opens, and clearing feedUser starts the test logged
		// out.
		Common.userReg("wang@mail.test", "secret", "wang");
		Common.feedUser = null;
		LoginRegActivity act = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		type(act, R.id.txt_username, "wang@mail.test");
		type(act, R.id.txt_password, "wrong");
		act.findViewById(R.id.btn_confirm_login).performClick();
		// A wrong password only toasts: the screen stays open and nobody is logged in.
		waitFor("the refusal", () -> text(R.string.loginerror).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!act.isFinishing());
		assertNull(Common.feedUser);
		type(act, R.id.txt_password, "secret");
		act.findViewById(R.id.btn_confirm_login).performClick();
		waitFor("the login", act::isFinishing);
		assertEquals("wang", Common.feedUser.getItem(0).getDescription());

		// a sign-in cancelled at the platform leaves nobody logged in
		Common.feedUser = null;
		System.clearProperty("sharesdk.uid");
		act = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		act.findViewById(R.id.tvWeibo).performClick();
		// Idling the main looper runs the posted work, so a login, had one happened, would show in
		// feedUser.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Common.feedUser);

		// From here the properties carry a platform uid and name, and the name becomes the
		// nickname. The finally block clears both so that later tests see neither.
		System.setProperty("sharesdk.uid", "w77");
		System.setProperty("sharesdk.name", "weiboman");
		try {
			act.findViewById(R.id.tvWeibo).performClick();
			LoginRegActivity weibo = act;
			waitFor("the Weibo login", weibo::isFinishing);
			assertEquals("weiboman", Common.feedUser.getItem(0).getDescription());
			String weiboId = Common.getCurrentUserId();

			// The same uid on another platform yields a different user id, so the id depends on
			// the platform as well.
			System.setProperty("sharesdk.name", "qqman");
			Common.feedUser = null;
			LoginRegActivity qq = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
			qq.findViewById(R.id.tvQq).performClick();
			waitFor("the QQ login", qq::isFinishing);
			assertEquals("qqman", Common.feedUser.getItem(0).getDescription());
			assertTrue(!weiboId.equals(Common.getCurrentUserId()));

			Common.feedUser = null;
			LoginRegActivity other = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
			other.findViewById(R.id.tvOther).performClick();
			// Kept so the test can check that this wait, started by the popup click, also ends
			// with the chosen platform's login.
			Dialog first = other.dlgProgress;
			Dialog plat = ShadowDialog.getLatestDialog();
			plat.findViewById(R.id.tvTwitter).performClick();
			waitFor("the Twitter login", other::isFinishing);
			// The name property still holds the second name, so that is the nickname stored for
			// this login.
			assertEquals("qqman", Common.FeedRead("user.xml").getItem(0).getDescription());
			assertTrue(!plat.isShowing());
			assertTrue("the popup's wait is over too", !first.isShowing());

			// the Weibo login button signs in as well
			Common.feedUser = null;
			LoginRegActivity button = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
			button.findViewById(R.id.btn_weibo_login).performClick();
			waitFor("the Weibo button's login", button::isFinishing);
			// With the same uid, the login button and the first platform entry give the same user
			// id.
			assertEquals(weiboId, Common.getCurrentUserId());

			// with the site down the wait ends with an error, and nobody is logged in
			Common.feedUser = null;
			// Nothing is expected to answer at this local address, so the login's server call
			// fails.
			Common.C_SiteName_EXT = "http://localhost:1";
			LoginRegActivity down = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
			down.findViewById(R.id.tvQq).performClick();
			waitFor("the refusal", () -> text(R.string.loginerror).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(!down.dlgProgress.isShowing());
			assertTrue(!down.isFinishing());
			assertNull(Common.feedUser);
		} finally {
			System.clearProperty("sharesdk.uid");
			System.clearProperty("sharesdk.name");
		}
	}

	/**
	 * Idles the main looper after the click so that work the button posts runs before the caller
	 * checks.
	 */
	static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the reset dialog that is showing, confirms it and waits for any toast, since the
	 * answer comes asynchronously.
	 */
	static String resetPassword(String old, String pwd, String confirm) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.txt_old_password)).setText(old);
		((EditText) dlg.findViewById(R.id.txt_password)).setText(pwd);
		((EditText) dlg.findViewById(R.id.txt_password_confirm)).setText(confirm);
		ShadowToast.reset();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("the answer", () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileTakesHeadPictureResetsPasswordAndLogsOut() throws Exception {
		// CircleTest.login returns the user id; the address shown in the profile is the given name
		// with the test domain.
		String uid = CircleTest.login("hal");
		ActivityController<UGCActivity> ctl = Robolectric.buildActivity(UGCActivity.class).setup();
		UGCActivity act = ctl.get();
		// Index 2 of the tab widget opens the profile, whose fields are under tlay_userinfo.
		act.getTabWidget().getChildAt(2).performClick();
		View profile = act.findViewById(R.id.tlay_userinfo);
		assertEquals("hal@mail.test", ((EditText) profile.findViewById(R.id.txt_username)).getText().toString());
		CircleTest.click(act, R.id.btn_user_save);
		assertEquals(text(R.string.imagehead_null), ShadowToast.getTextOfLatestToast());

		CircleTest.click(act, R.id.btn_headimage_sel);
		// The activity is paused while the picture is chosen and edited, and resumed after the
		// editor confirms, as if it had gone to the background.
		ctl.pause();
		actImageHandle editor = CircleTest.pickInEditor(act, CircleTest.picture(Color.GREEN));
		CircleTest.click(editor, R.id.btn_confirm);
		ctl.resume();
		saveScreen(act, "profile");
		ShadowToast.reset();
		act.findViewById(R.id.btn_user_save).performClick();
		// sent off the UI thread: the answer comes later
		assertEquals(0, ShadowToast.shownToastCount());
		waitFor("the save", () -> text(R.string.saveSuccess).equals(ShadowToast.getTextOfLatestToast()));
		RSSFeed hal = Common.getUser(uid);
		int px = hal.getItem(0).getImg().getPixel(20, 20); // JPEG
		// Thresholds rather than exact green allow for the loss in the stored picture.
		assertTrue(Color.green(px) > 250 && Color.red(px) < 5);
		assertTrue(Common.FeedRead("user.xml").getItem(0).getImg() != null);

		// a second visit keeps the head picture, and saving it unchanged is refused
		act = Robolectric.buildActivity(UGCActivity.class).setup().get();
		act.getTabWidget().getChildAt(2).performClick();
		CircleTest.click(act, R.id.btn_user_save);
		assertEquals(text(R.string.imagehead_nochange), ShadowToast.getTextOfLatestToast());

		CircleTest.click(act, R.id.btn_reset_password);
		// A wrong old password toasts but keeps the dialog open; only a matching old password and
		// confirmation change the password and close the dialog.
		assertEquals(text(R.string.password_error), resetPassword("wrong", "new", "new"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(text(R.string.confirm_password_error), resetPassword("pw", "new", "old"));
		assertEquals(text(R.string.reset_success), resetPassword("pw", "new", "new"));
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The password is kept as the link of the stored user's first item, and logging in with it
		// succeeds.
		assertEquals("new", Common.FeedRead("user.xml").getItem(0).getLink());
		assertTrue(Common.userLogin("hal@mail.test", "new"));

		CircleTest.click(act, R.id.btn_user_logout);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(Common.feedUser);
		assertTrue(act.isFinishing());
		// Rereading the settings as at startup still finds nobody, so logging out also cleared the
		// stored user.
		Common.InitParas(app()); // the next start
		assertNull(Common.feedUser);
	}
}
