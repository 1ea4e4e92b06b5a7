/*
 * Covers the settings screen, the start screens and their menus, the upgrade check, and the main
 * tab group, each against the test server under Robolectric. Settings are saved to settings.ini
 * and read back by other screens. The tests therefore check both the stored object and its effect:
 * the article's text size, the age at which a cached list counts as outdated, and the app list's
 * pictures. setNetwork switches the connection type, because image quality, offline download and
 * the automatic upgrade offer all depend on Wi-Fi. Started activities and services are only
 * recorded by Robolectric, so the tests read them from the shadow, and the one service they need
 * is built and handled by hand.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralronex.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes the class of the next recorded activity start; the call consumes that record, so each
	 * check sees the start after it.
	 */
	static String next(android.app.Activity act) {
		return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
	}

	static SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void settingsShowSaveAndTakeEffect() throws Exception {
		SettingsActivity st = settings();
		// The defaults are image quality L, text size M, and a cache time of 120 minutes.
		assertTrue(((RadioButton) st.findViewById(R.id.rbt_img_Q_L)).isChecked());
		assertTrue(((RadioButton) st.findViewById(R.id.rbt_size_M)).isChecked());
		assertEquals("120", text(st, R.id.txt_cache_time));
		saveScreen(st, "settings");

		((RadioButton) st.findViewById(R.id.rbt_img_Q_N)).setChecked(true);
		((RadioButton) st.findViewById(R.id.rbt_size_H)).setChecked(true);
		((EditText) st.findViewById(R.id.txt_cache_time)).setText("1");
		st.findViewById(R.id.btn_save).performClick();
		assertEquals(app().getString(R.string.saveSuccess), ShadowToast.getTextOfLatestToast());
		SettingsObject kept = (SettingsObject) Common.FileObjectRead("settings.ini");
		// Quality N is stored as 0, size H as 20, and the cache time exactly as typed.
		assertEquals(0, kept.getImg_Q());
		assertEquals(20, kept.getText_size());
		assertEquals(1, kept.getCache_time());
		((EditText) st.findViewById(R.id.txt_cache_time)).setText("");
		// An empty cache time fails to save and leaves settings.ini unchanged, so the cache time
		// is still 1.
		st.findViewById(R.id.btn_save).performClick();
		assertEquals(app().getString(R.string.saveFailed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((SettingsObject) Common.FileObjectRead("settings.ini")).getCache_time());
		// A new settings screen shows the saved values, which proves they come from settings.ini
		// and not from the previous screen.
		SettingsActivity again = settings();
		assertTrue(((RadioButton) again.findViewById(R.id.rbt_img_Q_N)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rbt_size_H)).isChecked());
		assertEquals("1", text(again, R.id.txt_cache_time));

		// text size in the article
		Intent it = new Intent(app(), ActivityShowDescription.class).putExtra("lnk_id", "1").putExtra("title", "t");
		TextView content = Robolectric.buildActivity(ActivityShowDescription.class, it).setup().get().findViewById(R.id.txt_content);
		// Size H gives the article text a size of 20 sp.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app().getResources().getDisplayMetrics()),
				content.getTextSize(), 0.01);
		// cache time: a list kept two minutes ago is outdated now
		File f = new File(Common.C_Cache_FeedPath, "appunion.xml");
		Common.FeedWrite(Common.getFeedByURL(server.url() + Common.C_URL_APP, -1), "appunion.xml");
		// A file two minutes old is outdated against a one-minute cache time.
		f.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000L);
		assertTrue(Common.isFileOutdate("appunion.xml"));
		// image quality "none" off Wi-Fi: the app list shows the stand-in picture, not the app's
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		f.delete();
		actAppUnion apps = Robolectric.buildActivity(actAppUnion.class).setup().get();
		ListView list = apps.findViewById(R.id.itemlist);
		waitFor("the app list and its pictures", () -> {
			later(100);
			return list.getAdapter() != null && ((syncSimpleAdapter) list.getAdapter()).iRunning == 0;
		});
		ImageView img = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img);
		assertEquals(Common.getDefaultImage().getPixel(0, 0), ((android.graphics.drawable.BitmapDrawable) img.getDrawable())
				.getBitmap().getPixel(0, 0));

		// back to defaults shows them, and saving keeps them
		again.findViewById(R.id.btn_back_default).performClick();
		assertTrue(((RadioButton) again.findViewById(R.id.rbt_img_Q_L)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rbt_size_M)).isChecked());
		assertEquals("120", text(again, R.id.txt_cache_time));
		// Back to defaults only changes the screen; saving writes 120 again, which makes the
		// two-minute-old appunion.xml fresh.
		again.findViewById(R.id.btn_save).performClick();
		assertEquals(120, ((SettingsObject) Common.FileObjectRead("settings.ini")).getCache_time());
		assertFalse(Common.isFileOutdate("appunion.xml"));
	}

	@Test
	public void settingsClearCacheOfflineDownloadAndLogout() throws Exception {
		// A kept discovery.xml makes the offline size non-zero before clearing; after clearing,
		// the text reads Offline_size followed by "0 k.".
		Common.FeedWrite(Common.getFeedByURL(server.url() + Common.C_URL_HOT, 3), "discovery.xml");
		SettingsActivity st = settings();
		later(100);
		TextView size = st.findViewById(R.id.txt_offlinedown);
		String before = size.getText().toString();
		assertTrue(before, before.startsWith(app().getString(R.string.Offline_size)) && !before.endsWith(" 0 k."));
		st.findViewById(R.id.btn_clearCache).performClick();
		assertEquals(app().getString(R.string.clearCacheOK), ShadowToast.getTextOfLatestToast());
		assertEquals(app().getString(R.string.Offline_size) + "0 k.", size.getText().toString());
		assertFalse(Common.isFileExists("discovery.xml"));

		// offline download: off Wi-Fi it only says so, on Wi-Fi it keeps the news for reading
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		st.findViewById(R.id.btn_Offline_down).performClick();
		Intent svc;
		// The button records a service start without running it. The loop skips any other recorded
		// services until it reaches the one for serOfflineDown, which is then built and handled
		// directly.
		while (!(svc = shadowOf(st).getNextStartedService()).getComponent().getClassName().endsWith("serOfflineDown"))
			;
		Robolectric.buildIntentService(serOfflineDown.class, svc).create().get().onHandleIntent(svc);
		// Without Wi-Fi the service only shows the Offline_alert warning and writes nothing.
		assertEquals(app().getString(R.string.Offline_alert), ShadowToast.getTextOfLatestToast());
		assertFalse(Common.isFileExists("top.xml"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		st.findViewById(R.id.btn_Offline_down).performClick();
		// Handled again on Wi-Fi with the same intent, the service keeps top.xml, the category
		// file 0.xml and the article 1.lnk.
		Robolectric.buildIntentService(serOfflineDown.class, svc).create().get().onHandleIntent(svc);
		later(300);
		assertTrue(Common.isFileExists("top.xml") && Common.isFileExists("0.xml") && Common.isFileExists("1.lnk"));
		assertFalse(size.getText().toString().endsWith(" 0 k."));
		assertEquals(View.VISIBLE, st.findViewById(R.id.btn_Offline_down).getVisibility());
		saveScreen(st, "settings_offline");

		// nobody logged in: no account row, logout disabled
		assertEquals(View.GONE, st.findViewById(R.id.lay_UserInfo).getVisibility());
		assertFalse(st.findViewById(R.id.btn_logout).isEnabled());
		assertEquals(app().getString(R.string.unlogin), text(st, R.id.btn_logout));

		// Registering logs Menu Ann in, and a new settings screen then shows the account row with
		// her name.
		assertEquals("", Common.userReg("menu_ann", "pw1", "Menu Ann"));
		SettingsActivity mine = settings();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.lay_UserInfo).getVisibility());
		assertEquals("Menu Ann", text(mine, R.id.btn_myInfo));
		saveScreen(mine, "settings_user");
		mine.findViewById(R.id.btn_myInfo).performClick();
		Intent my = shadowOf(mine).getNextStartedActivity();
		assertEquals(UGCActivity.class.getName(), my.getComponent().getClassName());
		// The name opens UGCActivity on tab 2.
		assertEquals(2, my.getIntExtra("tabIndex", 0));

		mine.findViewById(R.id.btn_logout).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.logout_confirm), shadowOf(dlg).getMessage().toString());
		// Declining the confirmation keeps the user; accepting it clears feedUser, sets the user
		// id to "0" and closes the screen.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		later(0);
		assertEquals("Menu Ann", Common.feedUser.getItem(0).getDescription());
		mine.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		later(0);
		assertEquals(null, Common.feedUser);
		assertEquals("0", Common.getCurrentUserId());
		assertTrue(mine.isFinishing());
	}

	@Test
	public void splashMenusOpenEachSection() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE); // no upgrade check on start
		ActivityController<Splash> ctl = Robolectric.buildActivity(Splash.class).setup();
		Splash s = ctl.get();
		saveScreen(s, "splash_menu");
		s.findViewById(R.id.img_menu).performClick();
		// The menu button starts an animation on the menu layout.
		assertTrue(s.findViewById(R.id.lay_menu_start).getAnimation() != null);
		int[] menu = { R.id.mnu_news, R.id.mnu_ugc, R.id.mnu_discovery, R.id.mnu_app, R.id.mnu_settings };
		Class<?>[] screens = { TypeList.class, UGCActivity.class, actDiscovery.class, actAppUnion.class, SettingsActivity.class };
		for (int i = 0; i < menu.length; i++) {
			s.findViewById(menu[i]).performClick();
			assertEquals(screens[i].getName(), next(s));
		}
		// while a section shows, the start screen's countdown waits; it runs again on return
		ctl.pause();
		later(10000);
		assertEquals(null, shadowOf(s).getNextStartedActivity());
		ctl.resume();
		later(10000);
		assertEquals(actGroup.class.getName(), next(s));
		s.findViewById(R.id.mnu_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(" v1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
		about.findViewById(R.id.btn_cancel).performClick();
		assertFalse(about.isShowing());

		shadowOf(s).clickMenuItem(R.id.mnuSettings);
		assertEquals(SettingsActivity.class.getName(), next(s));
		shadowOf(s).clickMenuItem(R.id.mnuAbout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Cancelling the exit dialog keeps the screen open, while confirming it finishes the
		// screen.
		shadowOf(s).clickMenuItem(R.id.mnuExit);
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.btn_cancel).performClick();
		assertFalse(s.isFinishing());
		shadowOf(s).clickMenuItem(R.id.mnuExit);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(s.isFinishing());

		// back once warns, back again within two seconds exits the app
		Splash b = Robolectric.buildActivity(Splash.class).setup().get();
		// The first back press only shows exit_confirm.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app().getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		SecurityManager sm = System.getSecurityManager();
		// This replacement SecurityManager allows every permission but turns System.exit into an
		// exception carrying the exit status. That lets the test see the second back press call
		// exit(0) without ending the JVM, and the finally block restores the original manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(sm);
		}
		assertTrue(b.isFinishing());
	}

	@Test
	public void upgradeDownloadsAndInstallsANewerVersionOnly() throws Exception {
		// the server has version 3, the app 1: on Wi-Fi the start screen offers it by itself
		Splash s = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the upgrade offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.doNewVersionUpdate), shadowOf(offer).getMessage().toString());
		// After the automatic offer is declined, the menu asks again; accepting downloads the
		// package into the app's files and starts an install view for it. The saved bytes equal
		// the server's file.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(s).clickMenuItem(R.id.mnuUpgrade);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the install", () -> shadowOf(s).peekNextStartedActivity() != null);
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = app().getFileStreamPath("d1page.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/d1page.apk").toPath()), Files.readAllBytes(apk.toPath()));

		// a server with the app's own version: the menu says there is nothing newer
		File data = tmp.newFolder();
		for (String name : new String[] { "categories.txt", "apps.txt", "articles.txt", "site.txt" })
			Files.copy(new File("stubs/server/data", name).toPath(), new File(data, name).toPath());
		File site = new File(data, "site.txt");
		Files.writeString(site.toPath(), Files.readString(site.toPath()).replace("ver|3", "ver|1"));
		StubServer same = StubServer.start(0, data);
		try {
			// Both site settings point at the second server so the menu's check reaches it, and
			// the finally block stops it.
			Common.C_SiteName = same.url();
			Common.C_SiteName_EXT = same.url();
			shadowOf(s).clickMenuItem(R.id.mnuUpgrade);
			assertEquals(app().getString(R.string.notNewVersionShow),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			same.stop();
		}
	}

	@Test
	public void startScreenAndMainGroupOpenTheSections() throws Exception {
		actStart tapped = Robolectric.buildActivity(actStart.class).setup().get();
		// Tapping the picture and then the count starts actGroup only once and finishes the
		// screen, so the second tap starts nothing more.
		later(2000);
		waitFor("the count", () -> text(tapped, R.id.tv_count).contains("articles"));
		saveScreen(tapped, "actstart");
		tapped.findViewById(R.id.img_welcome).performClick();
		tapped.findViewById(R.id.lay_count).performClick();
		Intent group = shadowOf(tapped).getNextStartedActivity();
		assertEquals(actGroup.class.getName(), group.getComponent().getClassName());
		assertEquals(null, shadowOf(tapped).getNextStartedActivity());
		assertTrue(tapped.isFinishing());
		actStart waited = Robolectric.buildActivity(actStart.class).setup().get();
		// Left alone, the screen has started nothing at 9,900 ms and starts actGroup at 10,000 ms.
		later(9900);
		assertEquals(null, shadowOf(waited).getNextStartedActivity());
		later(100);
		assertEquals(actGroup.class.getName(), next(waited));
		actStart left = Robolectric.buildActivity(actStart.class).setup().get();
		// Back before the countdown ends stops it, so nothing starts after ten seconds.
		left.onBackPressed();
		later(10000);
		assertEquals(null, shadowOf(left).getNextStartedActivity());

		// the main group: a tab for each section, each showing its own screen with the server's data
		CircleTest.login("gia");
		CircleTest.post("hello from the group");
		// The group is built from the intent that the tapped start screen sent.
		actGroup g = Robolectric.buildActivity(actGroup.class, group).setup().get();
		TabHost tabs = g.getTabHost();
		TabWidget bar = tabs.getTabWidget();
		int[] labels = { R.string.typelist, R.string.happening, R.string.discovery, R.string.app_union, R.string.settings };
		// There are five tabs, each visible with its section's label, and the first one shows the
		// news categories.
		assertEquals(labels.length, bar.getTabCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(View.VISIBLE, bar.getChildTabViewAt(i).getVisibility());
			assertEquals(app().getString(labels[i]), text(bar.getChildTabViewAt(i), R.id.ugc_tab_text));
		}
		GridView grid = tabs.getCurrentView().findViewById(R.id.gridview);
		waitFor("the categories", () -> grid.getCount() > 0);
		assertEquals("Headlines", NewsTest.title(grid.getAdapter(), 0));
		saveScreen(g, "group_news");
		bar.getChildTabViewAt(1).performClick();
		ListView posts = tabs.getCurrentView().findViewById(R.id.itemlist);
		waitFor("the circle list", () -> CircleTest.rows(posts) > 0);
		assertEquals("hello from the group", CircleTest.row(posts, 0));
		bar.getChildTabViewAt(2).performClick();
		ListView hot = tabs.getCurrentView().findViewById(R.id.lst_hot);
		waitFor("the hot list", () -> hot.getAdapter() != null && hot.getCount() > 0);
		assertEquals("Mars rover finds ice", NewsTest.title(hot.getAdapter(), 0));
		bar.getChildTabViewAt(3).performClick();
		ListView apps = tabs.getCurrentView().findViewById(R.id.itemlist);
		waitFor("the app list", () -> apps.getAdapter() != null);
		assertEquals("aReader", NewsTest.title(apps.getAdapter(), 0));
		saveScreen(g, "group_apps");
		// The last tab is the settings screen, tagged "settings", and it shows the default cache
		// time of 120.
		bar.getChildTabViewAt(4).performClick();
		assertEquals("120", text(tabs.getCurrentView(), R.id.txt_cache_time));
		assertEquals("settings", tabs.getCurrentTabTag());
	}
}
