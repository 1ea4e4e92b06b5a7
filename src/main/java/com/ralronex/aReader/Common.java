/*
 * Static state shared by the screens, plus helpers for the server, the cache, pictures, dialogs
 * and text. InitParas must run first: it stores the application context that the picture, dialog
 * and text helpers use, and it sets the cache folder and settings that reads and freshness checks
 * depend on. Server calls go through execute, with its timeouts and a status check; the public
 * wrappers turn failures into "", null, false or an "error:" text instead of throwing. Feeds are
 * parsed with SAX through RSSHandler and cached by Java serialization, with their pictures carried
 * as PNG bytes.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

/**
 * Shared state and helpers of every screen: the server's addresses and calls, the feed cache,
 * pictures, dialogs and text helpers.
 */
public class Common {
	// The site comes from the resource string "website"; tests may point both at their own server.
	public static String C_SiteName = "";
	/**
	 * InitParas fills both site fields only while this one is empty, so a value set earlier is
	 * kept; getSite prefers C_SiteName and falls back to this one.
	 */
	public static String C_SiteName_EXT = "";
	/**
	 * These paths are appended to getSite(); the ones that already carry a query must take further
	 * parameters with "&".
	 */
	public static final String C_URL_TYPELIST = "/facade/typelist.ashx";
	public static final String C_URL_HOT = "/facade/hot.ashx";
	public static final String C_URL_APP = "/facade/app.ashx";
	public static final String C_URL_Discovery = "/facade/search.ashx?p=1";
	public static final String C_PushURL = "/facade/push.ashx?v=1";
	public static final String C_URL_COUNT = "/facade/count.ashx";
	public static final String C_URL_BG_PUSH = "/facade/bg.ashx";
	public static final String C_RECMD_URL = "/facade/recmd.ashx";
	public static final String C_SENDWALL_URL = "/facade/wall.ashx";
	public static final String C_URL_New_Notify = "/facade/notify.ashx?v=1";
	public static final String C_URL_AcceptWall = "/facade/acceptwall.ashx?v=1";
	public static final String C_URL_WEIBO_LOGIN = "/facade/sdklogin.ashx";
	/**
	 * Empty until InitParas runs; every cache read, write, size check and clear resolves file
	 * names against this folder.
	 */
	public static String C_Cache_FeedPath = "";

	/**
	 * A one-item feed: item 0's lnk_id is the user id, which getCurrentUserId returns, and its
	 * title is the login name.
	 */
	public static RSSFeed feedUser = null;
	public static boolean bIsLogin = false;
	/**
	 * Read from settings.ini by InitParas; loadImages and isFileOutdate dereference it, so it must
	 * be set before they run.
	 */
	public static SettingsObject theSettings = null;
	/**
	 * The categories waiting off the grid, matched by title in getFeed_TypeList_Settings.
	 */
	public static RSSFeed feedSettings = null;
	public static List<CItem> listTypes = new ArrayList<CItem>();
	public static boolean bWIFI = false;
	public static boolean bMobile = false;
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	/**
	 * Picture URLs of the current article, set by the article screen and by getDefault_ImgURL_O
	 * when setList is true.
	 */
	public static String[] arrImg_O = new String[0];
	/**
	 * Passes a picture from one screen to the next; the article screen takes it and sets it back
	 * to null.
	 */
	public static Bitmap bmSplash = null;
	public static Bitmap bmPublish = null;
	public static int badge_Ugc = 0;
	public static NotificationManager nm = null;
	public static BroadcastReceiver mReceiver = null;
	public static ProgressBar progressBar = null;
	public static TextView tvProgress = null;
	public static Button btnProgress = null;

	/**
	 * Holds the application context, so this long-lived static keeps no Activity; getDefaultImage,
	 * the toasts and getTimeDisplay need it.
	 */
	static Context context = null;
	/**
	 * A title's index is its category id: InitParas gives the title at index i the id
	 * String.valueOf(i).
	 */
	static final int[] C_TYPE_TITLES = { R.string.title_000, R.string.title_001, R.string.title_002,
			R.string.title_003, R.string.title_004, R.string.title_005, R.string.title_006,
			R.string.title_007, R.string.title_008, R.string.title_009, R.string.title_010,
			R.string.title_011, R.string.title_012, R.string.title_013, R.string.title_014,
			R.string.title_015 };
	// the first categories stand on the grid until the user changes it, the others can be added
	static final int C_TYPES_ON_GRID = 8;
	/**
	 * getDateNow writes this pattern and getTimeDisplay parses it, both in the default locale, so
	 * the day name must match that locale.
	 */
	static final String C_DATE_FORMAT = "MM/dd/yyyy EEE HH:mm:ss";

	/**
	 * Must run before the first screen: screen size, site, cache folder, settings, the logged-in
	 * user, the categories and the network state; then starts the push service.
	 */
	public static void InitParas(Context ctx) {
		// Stored first, because the settings and feed reads below may already need the context
		// through other helpers.
		context = ctx.getApplicationContext();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		if ("".equals(C_SiteName_EXT)) {
			C_SiteName_EXT = ctx.getString(R.string.website);
			C_SiteName = C_SiteName_EXT;
		}
		// The cache folder must exist and C_Cache_FeedPath must be set before the FileObjectRead
		// and FeedRead calls that follow.
		File cache = new File(ctx.getCacheDir(), "feed");
		cache.mkdirs();
		C_Cache_FeedPath = cache.getAbsolutePath();

		Object obj = FileObjectRead("settings.ini");
		// If settings.ini is missing or unreadable, the defaults of a new SettingsObject are used.
		theSettings = obj == null ? new SettingsObject() : (SettingsObject) obj;
		feedUser = FeedRead("user.xml");
		// Login state is simply whether user.xml could be read back as a feed.
		bIsLogin = feedUser != null;

		listTypes = new ArrayList<CItem>();
		for (int i = 0; i < C_TYPE_TITLES.length; i++)
			listTypes.add(new CItem(String.valueOf(i), ctx.getString(C_TYPE_TITLES[i])));
		feedSettings = FeedRead("top_settings.xml");
		// On first run, every category from index C_TYPES_ON_GRID on waits off the grid: with 16
		// titles, ids 8 to 15 go into feedSettings.
		if (feedSettings == null) {
			feedSettings = new RSSFeed();
			for (int i = C_TYPES_ON_GRID; i < listTypes.size(); i++)
				feedSettings.addItem(newTypeItem(listTypes.get(i)));
		}

		// The push service starts only when checkNetworkInfo finds Wi-Fi or mobile data connected.
		if (checkNetworkInfo(ctx))
			ctx.startService(new Intent(ctx, serNotify.class));
	}

	private static RSSItem newTypeItem(CItem type) {
		RSSItem item = new RSSItem();
		item.setLnk_id(type.GetID());
		item.setTitle(type.toString());
		return item;
	}

	/**
	 * Sets bWIFI and bMobile from the active network and returns whether either is up.
	 */
	public static boolean checkNetworkInfo(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean up = info != null && info.isConnected();
		// Only Wi-Fi and mobile count, so any other connected network type makes this return
		// false.
		bWIFI = up && info.getType() == ConnectivityManager.TYPE_WIFI;
		bMobile = up && info.getType() == ConnectivityManager.TYPE_MOBILE;
		return bWIFI || bMobile;
	}

	public static int getVerCode() {
		PackageInfo info = getPackageInfo();
		// If the package info can't be read, getVerCode gives 0 and getVerName "".
		return info == null ? 0 : info.versionCode;
	}

	public static String getVerName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getServerVerCode() {
		try {
			// A failed request gives "", and parseInt then throws, so 0 stands for an unknown
			// server version.
			return Integer.parseInt(getUrlResponse(getSite() + "/facade/ver.ashx").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String getSite() {
		return "".equals(C_SiteName) ? C_SiteName_EXT : C_SiteName;
	}

	// ======================================================================
	// network

	private static byte[] execute(HttpUriRequest request) throws Exception {
		// A new client is built for each call, with a 10 s connect timeout and a 20 s read
		// timeout.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
		HttpResponse response = client.execute(request);
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		// A status other than 200 throws even though the body was read, so callers take the same
		// failure path as for a network error.
		if (response.getStatusLine().getStatusCode() != 200)
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
		return body == null ? new byte[0] : body;
	}

	/**
	 * The answer's text, or "" when the request fails.
	 */
	public static String getUrlResponse(String url) {
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			return new String(execute(new HttpGet(url)), "UTF-8");
		} catch (Exception e) {
			System.out.println("error getUrlResponse:" + url + "," + e.getMessage());
			return "";
		}
	}

	public static String getUrlResponse_HTTPS(String url) {
		return getUrlResponse(url);
	}

	/**
	 * Posts the form; answers the server's text, "" being success for posts and comments, or an
	 * "error" text when the request fails.
	 */
	public static String uploadContent(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			// The form fields are encoded as UTF-8.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return new String(execute(post), "UTF-8");
		} catch (Exception e) {
			// Failure texts start with "error:", which setLoginUser and showShareDialog test for.
			return "error:" + e.getMessage();
		}
	}

	private static String post(String path, String... nameValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments are taken as name/value pairs; a trailing name without a value is dropped:
		// ("a","1","b") posts only a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		return uploadContent(getSite() + path, params);
	}

	/**
	 * Uploads the picture as JPEG under the given file name.
	 */
	public static boolean uploadFile(String url, Bitmap bm, String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The file name goes URL-encoded into the query and the JPEG bytes form the body;
			// success means the trimmed answer is exactly "ok", and a null picture ends in the
			// catch as false.
			HttpPost post = new HttpPost(url + "?name=" + URLEncoder.encode(name, "UTF-8"));
			post.setEntity(new ByteArrayEntity(out.toByteArray()));
			return "ok".equals(new String(execute(post), "UTF-8").trim());
		} catch (Exception e) {
			System.out.println("error uploadFile:" + e.getMessage());
			return false;
		}
	}

	private static RSSFeed parseFeed(String url) {
		try {
			byte[] body = execute(new HttpGet(url));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The whole body is already in memory, so the SAX parse reads a byte stream and
			// RSSHandler builds the feed from it.
			factory.setNamespaceAware(true);
			RSSHandler handler = new RSSHandler();
			factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(body)), handler);
			return handler.getFeed();
		} catch (Exception e) {
			System.out.println("error parseFeed:" + url + "," + e.getMessage());
			return null;
		}
	}

	/**
	 * The feed at url, with the pictures of its first n items loaded; null when the request fails
	 * or the feed holds no item.
	 */
	public static RSSFeed getFeedByURL(String url, int n) {
		RSSFeed feed = parseFeed(url);
		// A feed with no items is treated like a failed request.
		return feed == null || feed.getItemcount() == 0 ? null : loadImages(feed, n);
	}

	// loads the pictures of the feed's first n items
	private static RSSFeed loadImages(RSSFeed feed, int n) {
		// Stops at n or at the item count, whichever is smaller, so n = -1 loads no pictures; a
		// null feed passes through as null.
		for (int i = 0; feed != null && i < n && i < feed.getItemcount(); i++)
			setRSSItemImage(feed.getItem(i), theSettings.getImg_Q());
		return feed;
	}

	/**
	 * One page of a category's articles.
	 */
	public static RSSFeed getFeed(Context ctx, String typeId, int page, int pageSize, int n) {
		return loadImages(parseFeed(getSite() + "/facade/list.ashx?type=" + typeId + "&page=" + page + "&size=" + pageSize), n);
	}

	/**
	 * The feed behind a cache file: kind 3 the category list (top.xml), 1 a category's list
	 * (type.xml), 2 its focus pictures (type_0.xml).
	 */
	public static RSSFeed getFeed(Context ctx, String fileName, int kind) {
		// Kind 3 goes through getFeedByURL, so an empty list gives null; kind 1 turns "5.xml" into
		// category 5, page 1, 40 items; kind 2 turns "5_0.xml" into "5" and asks for its first 4
		// picture articles; any other kind gives null.
		switch (kind) {
		case 3:
			return getFeedByURL(getSite() + C_URL_TYPELIST, -1);
		case 1:
			return getFeed(ctx, fileName.replace(".xml", ""), 1, 40, -1);
		case 2:
			return parseFeed(getSite() + "/facade/list.ashx?img=1&page=1&size=4&type=" + fileName.replace("_0.xml", ""));
		}
		return null;
	}

	/**
	 * A page of the comments on an article (tid 0) or a post (tid 1).
	 */
	public static RSSFeed getFeed_Comment(Context ctx, String lnk_id, String tid, int page, int pageSize, int n) {
		return parseFeed(getSite() + "/facade/comments.ashx?lid=" + lnk_id + "&tid=" + tid + "&page=" + page + "&size=" + pageSize);
	}

	/**
	 * A page of circle posts of one kind (all, follow, my, like, at, wall) as my_id sees uid's
	 * page; bCache takes the cached list while it is fresh.
	 */
	public static RSSFeed getFeed_UGC(boolean bCache, Context ctx, String type, String my_id, String uid,
			int page, int pageSize, int n) {
		// The cache file is named uid.type, e.g. "12.follow"; while it is fresh it is returned for
		// any page, and FeedRead may still give null if the file can't be read.
		if (bCache && !isFileOutdate(uid + "." + type))
			return FeedRead(uid + "." + type);
		return parseFeed(getSite() + "/facade/ugc.ashx?type=" + type + "&me=" + my_id + "&uid=" + uid
				+ "&page=" + page + "&size=" + pageSize);
	}

	/**
	 * The user as a one-item feed with the head picture loaded; null for an unknown user.
	 */
	public static RSSFeed getUser(String uid) {
		RSSFeed feed = parseFeed(getSite() + "/facade/user.ashx?uid=" + uid);
		if (feed == null || feed.getItemcount() == 0)
			return null;
		RSSItem item = feed.getItem(0);
		// The head picture goes into the item's img field.
		if (!"".equals(item.getImgUrl()))
			item.setImg(getImage(item.getImgUrl(), false));
		return feed;
	}

	public static boolean userLogin(String name, String pwd) {
		// setLoginUser returns "" exactly when the login worked.
		return "".equals(setLoginUser(post("/facade/login.ashx", "name", name, "pwd", pwd), name, pwd));
	}

	/**
	 * "" when the account is made and logged in, else the server's message.
	 */
	public static String userReg(String name, String pwd, String nick) {
		return setLoginUser(post("/facade/reg.ashx", "name", name, "pwd", pwd, "nick", nick), name, pwd);
	}

	private static String setLoginUser(String uid, String name, String pwd) {
		// The server answers the user id; an empty answer becomes "error", and an "error..." text
		// is returned as is.
		uid = uid.trim();
		if ("".equals(uid) || uid.startsWith("error"))
			return "".equals(uid) ? "error" : uid;
		RSSFeed feed = getUser(uid);
		if (feed == null)
			return "error";
		// The fetched title is replaced by the login name before the feed is written to user.xml,
		// which InitParas reads at the next start.
		feed.getItem(0).setTitle(name);
		// the password is kept for the reset-password check
		feed.getItem(0).setLink(pwd);
		feedUser = feed;
		bIsLogin = true;
		FeedWrite(feed, "user.xml");
		return "";
	}

	public static boolean saveProfile(String field, String uid, String value) {
		// Saved only when the trimmed answer is "ok".
		return "ok".equals(post("/facade/profile.ashx", "field", field, "uid", uid, "value", value).trim());
	}

	/**
	 * act get, set or un; answers the follow state ("1" or "3" following), "" when it fails.
	 */
	public static String setFollow(String me, String uid, String act) {
		return getUrlResponse(getSite() + "/facade/follow.ashx?me=" + me + "&uid=" + uid + "&act=" + act).trim();
	}

	public static String entityDelete(String table, String key, String id) {
		String sRet = getUrlResponse(getSite() + "/facade/delete.ashx?table=" + table + "&key=" + key + "&id=" + id
				+ "&uid=" + getCurrentUserId());
		// A failed request ("") becomes "error"; any other text is the server's answer.
		return "".equals(sRet) ? "error" : sRet;
	}

	public static String getBadge(String kind, String lnk_id) {
		return getUrlResponse(getSite() + "/facade/badge.ashx?kind=" + kind + "&lid=" + lnk_id).trim();
	}

	public static void LogLinkClick(String lnk_id, String kind) {
		getUrlResponse(getSite() + "/facade/click.ashx?lid=" + lnk_id + "&kind=" + kind);
	}

	/**
	 * The article's content, from its .lnk cache file when offline download stored it.
	 */
	public static String getContentByLnkID(String lnk_id) {
		// Offline download keeps the content as an object in lnk_id.lnk; its toString is the text.
		Object obj = FileObjectRead(lnk_id + ".lnk");
		if (obj != null)
			return obj.toString();
		return getUrlResponse(getSite() + "/facade/content.ashx?lid=" + lnk_id);
	}

	public static String getCurrentUserId() {
		// "0" when nobody is logged in; otherwise item 0's lnk_id.
		return feedUser == null ? "0" : feedUser.getItem(0).getLnk_id();
	}

	// ======================================================================
	// categories

	/**
	 * The categories on the grid without the network: those not waiting in feedSettings.
	 */
	public static RSSFeed getFeed_TypeList_Settings() {
		RSSFeed feed = new RSSFeed();
		// A category is on the grid when feedSettings has no item with its title; with
		// feedSettings null, all of them are.
		for (CItem type : listTypes)
			if (feedSettings == null || feedSettings.getItemByTitle(type.toString()) == null)
				feed.addItem(newTypeItem(type));
		return feed;
	}

	public static CItem getTypeByTitle(String title) {
		// Matches the title text exactly; null when no category has it.
		for (CItem type : listTypes)
			if (type.toString().equals(title))
				return type;
		return null;
	}

	// ======================================================================
	// cache

	/**
	 * Writes a copy of the feed; its pictures are kept as SerBitmap, since a Bitmap can't be
	 * serialized.
	 */
	public static void FeedWrite(RSSFeed feed, String name) {
		if (feed == null)
			return;
		// Works on feed.copy(); each picture is turned into PNG bytes in a SerBitmap before the
		// Bitmap fields of the copy's items are set to null for serialization.
		RSSFeed copy = feed.copy();
		for (int i = 0; copy != null && i < copy.getItemcount(); i++) {
			RSSItem item = copy.getItem(i);
			if (item.getImg() != null)
				item.setsImg(new SerBitmap(BytesBitmap.getBytes(item.getImg()), "img"));
			if (item.getImg_O() != null)
				item.setsImg_O(new SerBitmap(BytesBitmap.getBytes(item.getImg_O()), "img_O"));
			if (item.getImgHead() != null)
				item.setsImgHead(new SerBitmap(BytesBitmap.getBytes(item.getImgHead()), "head"));
			item.setImg(null);
			item.setImg_O(null);
			item.setImgHead(null);
		}
		FileObjectWrite(copy, name);
	}

	public static RSSFeed FeedRead(String name) {
		Object obj = FileObjectRead(name);
		// A missing file, a read error or an object of another type all give null.
		if (!(obj instanceof RSSFeed))
			return null;
		RSSFeed feed = (RSSFeed) obj;
		for (int i = 0; i < feed.getItemcount(); i++) {
			RSSItem item = feed.getItem(i);
			// Rebuilds each Bitmap from the PNG bytes written by FeedWrite.
			if (item.getsImg() != null)
				item.setImg(BytesBitmap.getBitmap(item.getsImg().getBitmapBytes()));
			if (item.getsImg_O() != null)
				item.setImg_O(BytesBitmap.getBitmap(item.getsImg_O().getBitmapBytes()));
			if (item.getsImgHead() != null)
				item.setImgHead(BytesBitmap.getBitmap(item.getsImgHead().getBitmapBytes()));
		}
		return feed;
	}

	public static void FileObjectWrite(Object obj, String name) {
		try {
			// An existing file of the same name is overwritten; failures are only logged.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(C_Cache_FeedPath, name)));
			out.writeObject(obj);
			out.close();
		} catch (Exception e) {
			System.out.println("error FileObjectWrite:" + name + "," + e.getMessage());
		}
	}

	public static Object FileObjectRead(String name) {
		File f = new File(C_Cache_FeedPath, name);
		// A missing file returns null without logging; other read errors are logged and also give
		// null.
		if (!f.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			System.out.println("error FileObjectRead:" + name + "," + e.getMessage());
			return null;
		}
	}

	public static boolean isFileExists(String name) {
		return new File(C_Cache_FeedPath, name).exists();
	}

	/**
	 * Missing, or older than the cache time of the settings (minutes).
	 */
	public static boolean isFileOutdate(String name) {
		File f = new File(C_Cache_FeedPath, name);
		// The cache time is in minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms; the long factor
		// makes the product a long.
		return !f.exists()
				|| System.currentTimeMillis() - f.lastModified() > theSettings.getCache_time() * 60 * 1000L;
	}

	public static long getCacheSize(Context ctx) {
		long size = 0;
		// Sums only the files directly in the cache folder; if the folder can't be listed, the
		// size is 0.
		File[] files = new File(C_Cache_FeedPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			size += files[i].length();
		return size;
	}

	// settings and the login are kept when the cache is cleared
	private static void deleteCacheFiles(long olderThan) {
		File[] files = new File(C_Cache_FeedPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			// settings.ini, user.xml and top_settings.xml always stay; another file goes if its
			// lastModified is at or before olderThan.
			if (!name.equals("settings.ini") && !name.equals("user.xml") && !name.equals("top_settings.xml")
					&& files[i].lastModified() <= olderThan)
				files[i].delete();
		}
	}

	/**
	 * Drops cache files unused for three days.
	 */
	public static void clearCache() {
		// Three days are 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
		deleteCacheFiles(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
	}

	public static void ClearCacheFile(Context ctx) {
		// Long.MAX_VALUE lets every file except the three kept ones pass the age test.
		deleteCacheFiles(Long.MAX_VALUE);
		Toast.makeText(ctx, R.string.clearCacheOK, Toast.LENGTH_SHORT).show();
	}

	// ======================================================================
	// pictures

	public static Bitmap getImage(String url) {
		return getImage(url, false);
	}

	/**
	 * The picture at url; on failure the default picture when useDefault, else null.
	 */
	public static Bitmap getImage(String url, boolean useDefault) {
		Bitmap bm = null;
		try {
			// A null or empty url gives null, or the default picture, without any request.
			if (url != null && !"".equals(url)) {
				byte[] body = execute(new HttpGet(url));
				bm = BitmapFactory.decodeByteArray(body, 0, body.length);
			}
		} catch (Exception e) {
			System.out.println("error getImage:" + url + "," + e.getMessage());
		}
		// The default picture replaces a failed load only when useDefault is true.
		return bm == null && useDefault ? getDefaultImage() : bm;
	}

	public static Bitmap getImageO(String url, boolean useDefault) {
		return getImage(url, useDefault);
	}

	public static Bitmap getImage_Fill(String url) {
		return ImgScale(getImage(url, true), "W", screenWidth);
	}

	public static Bitmap getImageFromUrlList(String[] urls, boolean useDefault) {
		for (int i = 0; urls != null && i < urls.length; i++) {
			// The first URL that decodes wins; each is trimmed before the request.
			Bitmap bm = getImage(urls[i].trim(), false);
			if (bm != null)
				return bm;
		}
		return useDefault ? getDefaultImage() : null;
	}

	/**
	 * The first of the "|"-separated picture URLs; setList keeps all of them in arrImg_O.
	 */
	public static String getDefault_ImgURL_O(String url, boolean setList) {
		if (url == null)
			return "";
		// "a.jpg|b.jpg" returns "a.jpg" and, with setList, stores both entries untrimmed in
		// arrImg_O; "" splits into one empty entry and returns "".
		String[] urls = url.split("\\|");
		if (setList)
			arrImg_O = urls;
		return urls.length > 0 ? urls[0].trim() : "";
	}

	public static String getMaxSizeImageURL(String url) {
		return getDefault_ImgURL_O(url, false);
	}

	/**
	 * The item's picture in quality q: 0 none, 1 and 2 the picture, 3 the original.
	 */
	public static Bitmap getRSSItemImage(RSSItem item, int q) {
		// q comes from the settings' picture quality; at 3 or more, the first original URL is used
		// when one is given, otherwise imgUrl.
		if (q <= 0)
			return null;
		String url = item.getImgUrl();
		if (q >= 3 && !"".equals(item.getImgUrl_O()))
			url = getDefault_ImgURL_O(item.getImgUrl_O(), false);
		return getImage(url, false);
	}

	public static void setRSSItemImage(RSSItem item, int q) {
		item.setImg(getRSSItemImage(item, q));
	}

	public static void setFeedHeadImgByUrl(RSSFeed feed, Bitmap bm, String url) {
		for (int i = 0; feed != null && i < feed.getItemcount(); i++)
			if (feed.getItem(i).getAuthorHeadUrl().equals(url))
				feed.getItem(i).setImgHead(bm);
	}

	public static Bitmap ImgScale(Bitmap bm, String side, int size) {
		return ImageUtil.ImgScale(bm, side, size);
	}

	private static Bitmap clip(Bitmap bm, RectF shape, float radius) {
		// The output is as large as the input and transparent outside the shape.
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(shape, radius, radius, paint);
		// The shape is drawn first; SRC_IN then keeps the picture's pixels only where the shape is
		// opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, 0, 0, paint);
		return out;
	}

	public static Bitmap ImgtoRoundCorner(Bitmap bm, int radius) {
		return bm == null ? null : clip(bm, new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius);
	}

	/**
	 * The picture cut to a circle.
	 */
	public static Bitmap getRoundBitmap(Bitmap bm) {
		if (bm == null)
			return null;
		// A 200 x 100 picture gives d 100, left 50, top 0 and radius 50: the middle square cut to
		// a circle.
		int d = Math.min(bm.getWidth(), bm.getHeight());
		float left = (bm.getWidth() - d) / 2f, top = (bm.getHeight() - d) / 2f;
		return clip(bm, new RectF(left, top, left + d, top + d), d / 2f);
	}

	public static Drawable Bitmap2Drawable(Bitmap bm) {
		// Needs the context stored by InitParas.
		return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
	}

	public static Bitmap Drawable2Bitmap(Drawable d) {
		if (d == null)
			return null;
		// A BitmapDrawable returns its own Bitmap; any other drawable is drawn into a new one at
		// its intrinsic size, at least 1 x 1, since drawables with no intrinsic size report -1.
		if (d instanceof BitmapDrawable)
			return ((BitmapDrawable) d).getBitmap();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		return bm;
	}

	/**
	 * A light grey picture of w x h standing in for one not loaded yet, with the text s on it.
	 */
	public static Bitmap getColorImage(int w, int h, String s) {
		// Each side is at least 1 px; the text is drawn at x 4 with its baseline at half the
		// height.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.rgb(224, 224, 224));
		if (s != null && !"".equals(s)) {
			Paint paint = new Paint();
			paint.setColor(Color.DKGRAY);
			paint.setTextSize(16);
			canvas.drawText(s, 4, bm.getHeight() / 2f, paint);
		}
		return bm;
	}

	public static Bitmap getDefaultImage() {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.img_dft);
	}

	public static Bitmap getDashImage() {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.img_dash);
	}

	public static Bitmap getNoheadImage() {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.nohead);
	}

	/**
	 * Saves the picture in the pictures folder; answers its path, or "" when it fails.
	 */
	public static String saveImage(Bitmap bm, String name, int q) {
		try {
			// The folder aReader on external storage is created when needed; a .png name is saved
			// as PNG, any other as JPEG, with q as quality.
			File dir = new File(Environment.getExternalStorageDirectory(), "aReader");
			dir.mkdirs();
			File f = new File(dir, name);
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, q, out);
			out.close();
			return f.getAbsolutePath();
		} catch (Exception e) {
			System.out.println("error saveImage:" + name + "," + e.getMessage());
			return "";
		}
	}

	public static String imageSaveas(Bitmap bm, String url) {
		if (bm == null)
			bm = getImage(url, false);
		// The file name is the URL's last path segment: ".../pics/a.jpg" gives "a.jpg"; a URL
		// without "/" is used whole.
		String sFile = bm == null ? "" : saveImage(bm, url.substring(url.lastIndexOf("/") + 1), 100);
		Toast.makeText(context, "".equals(sFile) ? context.getString(R.string.saveFailed)
				: context.getString(R.string.saveSuccess) + ":" + sFile, Toast.LENGTH_SHORT).show();
		return sFile;
	}

	public static void putWallpaper(Bitmap bm) {
		boolean ok = false;
		try {
			if (bm != null) {
				// A null picture or an error makes the toast report failure.
				WallpaperManager.getInstance(context).setBitmap(bm);
				ok = true;
			}
		} catch (Exception e) {
			System.out.println("error putWallpaper:" + e.getMessage());
		}
		Toast.makeText(context, ok ? R.string.setSuccess : R.string.setFailed, Toast.LENGTH_SHORT).show();
	}

	public static void putWallpaper(String url) {
		putWallpaper(getImage(url, false));
	}

	/**
	 * Item 0 saves the picture, item 1 makes it the wallpaper.
	 */
	public static String[] getImageOperations() {
		return new String[] { context.getString(R.string.saveas), context.getString(R.string.makeDesktop) };
	}

	// ======================================================================
	// dialogs and views

	private static Dialog newDialog(Context ctx, int layout) {
		// Uses the pop_black style; back or a touch outside closes it.
		Dialog dlg = new Dialog(ctx, R.style.pop_black);
		dlg.setContentView(LayoutInflater.from(ctx).inflate(layout, null));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		return dlg;
	}

	public static Dialog getProgressDialog(Context ctx) {
		return newDialog(ctx, R.layout.dlg_progress);
	}

	/**
	 * The picture over the screen, to save or make the wallpaper; closes the progress dialog.
	 */
	public static Dialog getImageDialog(final Context ctx, final Bitmap bm, final String url, Dialog progress) {
		// The progress dialog is cancelled even when there is no picture, so the caller's spinner
		// always goes away.
		if (progress != null)
			progress.cancel();
		if (bm == null)
			return null;
		final Dialog dlg = newDialog(ctx, R.layout.dlg_image);
		((ImageView) dlg.findViewById(R.id.iv_img)).setImageBitmap(ImgScale(bm, "W", screenWidth));
		dlg.findViewById(R.id.img_saveas).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageSaveas(bm, url);
			}
		});
		dlg.findViewById(R.id.img_putwallpaper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				putWallpaper(bm);
			}
		});
		dlg.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		return dlg;
	}

	/**
	 * The users that uid ("" the logged-in user) follows; a pick writes "@name " into txt.
	 */
	public static Dialog getFriendsDialog(Context ctx, String uid, final EditText txt) {
		final Dialog dlg = newDialog(ctx, R.layout.dlg_friends);
		((TextView) dlg.findViewById(R.id.txt_title)).setText(R.string.friends_choice);
		// "" means the logged-in user.
		String sUid = "".equals(uid) ? getCurrentUserId() : uid;
		RSSFeed feed = parseFeed(getSite() + "/facade/friends.ashx?uid=" + sUid);
		final RSSFeed friends = feed == null ? new RSSFeed() : feed;
		ListView list = (ListView) dlg.findViewById(R.id.itemlist);
		list.setAdapter(new syncSimpleAdapter(ctx, friends.getAllItemsForListView(), R.layout.vlist_friends,
				new String[] { "author_head_url", "title" }, new int[] { R.id.img_head, R.id.txt_username }, 1,
				friends, sUid + ".friends", true, 0, true));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Inserts at the cursor; getSelectionStart gives -1 without a cursor, which
				// Math.max turns into 0.
				txt.getText().insert(Math.max(0, txt.getSelectionStart()), "@" + friends.getItem(position).getTitle() + " ");
				dlg.dismiss();
			}
		});
		return dlg;
	}

	/**
	 * Shares the text (editable) and picture to the app's own site. The handler, when given, hears
	 * 3 on start and 1 or 2 on success or failure; else the result is a toast.
	 */
	public static void showShareDialog(final Context ctx, final Activity act, final String tid, final String lnk_id,
			String text, Bitmap bm, String link, final String imgUrl, int offsetY, final android.os.Handler handler) {
		final Dialog dlg = newDialog(ctx, R.layout.dlg_share_edit);
		// The dialog sits at the top of the window, moved down by offsetY pixels.
		WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = offsetY;
		dlg.getWindow().setAttributes(params);
		((TextView) dlg.findViewById(R.id.txt_title)).setText(R.string.shareTo_d1page);
		((ImageView) dlg.findViewById(R.id.iv_img)).setImageBitmap(ImgScale(bm, "H", dip2px(ctx, 80)));
		final EditText edt = (EditText) dlg.findViewById(R.id.edt_content);
		edt.setText(text == null ? "" : text);
		final CheckBox chk = (CheckBox) dlg.findViewById(R.id.chk_d1page);
		dlg.findViewById(R.id.btn_share_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		dlg.findViewById(R.id.btn_share_to).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a login the dialog stays open, because the return skips dismiss, and the
				// login screen opens.
				if (feedUser == null) {
					Toast.makeText(ctx, R.string.please_login_or_reg, Toast.LENGTH_SHORT).show();
					act.startActivity(new Intent(ctx, LoginRegActivity.class));
					return;
				}
				// With the box unchecked, the button only closes the dialog.
				if (chk.isChecked()) {
					if (handler != null)
						handler.sendEmptyMessage(3);
					String sRet = post(C_RECMD_URL, "t", "share", "lid", lnk_id, "ct", edt.getText().toString(),
							"uid", getCurrentUserId(), "tid", tid, "aid", "0", "act", "1", "img", imgUrl);
					// Success means a non-empty answer that contains no "error".
					boolean ok = !"".equals(sRet) && !sRet.contains("error");
					if (handler != null)
						handler.sendEmptyMessage(ok ? 1 : 2);
					else
						Toast.makeText(ctx, ok ? R.string.share_d1page_success : R.string.share_d1page_failed,
								Toast.LENGTH_SHORT).show();
				}
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * false keeps the dialog open when one of its buttons is pressed, true lets it close again.
	 */
	public static void setDialogButtonEnable(AlertDialog dlg, boolean enable) {
		try {
			// Writes Dialog's private mShowing field by reflection; if the field can't be found or
			// set, the error is only logged and the dialog behaves as usual.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dlg, enable);
		} catch (Exception e) {
			System.out.println("error setDialogButtonEnable:" + e.getMessage());
		}
	}

	/**
	 * Makes the list as high as all its rows, for a list inside a ScrollView.
	 */
	public static void setListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null)
			return;
		int height = 0;
		// Rows are measured at most screen width wide with unlimited height; 3 rows of 50 px with
		// a 1 px divider give 152.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		list.setLayoutParams(params);
	}

	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 80 dp at density 1.5 gives 120.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	// ======================================================================
	// text

	/**
	 * Drops each tag or word that starts with prefix: "<a href" drops the link tags and keeps
	 * their text, "http://" drops the addresses.
	 */
	public static String fiterStringFromTag(String s, String prefix) {
		if (s == null)
			return "";
		// A prefix starting with "<" is taken as a tag; any other prefix is taken as a word.
		boolean tag = prefix.startsWith("<");
		StringBuilder sb = new StringBuilder(s);
		int start;
		while ((start = sb.indexOf(prefix)) >= 0) {
			int end = start + prefix.length();
			while (end < sb.length() && (tag ? sb.charAt(end - 1) != '>' : !Character.isWhitespace(sb.charAt(end)) && sb.charAt(end) != '<'))
				end++;
			sb.delete(start, end);
		}
		// The closing tag comes from the prefix's first word: "<a href" gives "a", so "</a>" is
		// removed as well and the link text stays.
		return tag ? sb.toString().replace("</" + prefix.substring(1).split(" ")[0] + ">", "") : sb.toString();
	}

	public static String getPlainText(String html) {
		return html == null ? "" : Html.fromHtml(html).toString().trim();
	}

	public static String getHtmlOrg(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s == null ? "" : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * "n seconds/minutes/hours ago" for a date shown by RSSHandler within a day, else the date.
	 */
	public static String getTimeDisplay(String pubdate) {
		try {
			// Seconds since pubdate; a future or unparsable date, or one a day or more old, is
			// returned as is; 7200 s gives "2" with the hours-ago text.
			long ago = (System.currentTimeMillis() - new SimpleDateFormat(C_DATE_FORMAT).parse(pubdate).getTime()) / 1000;
			if (ago < 0 || ago >= 24 * 60 * 60)
				return pubdate;
			if (ago < 60)
				return ago + " " + context.getString(R.string.str_secago);
			if (ago < 60 * 60)
				return ago / 60 + " " + context.getString(R.string.str_minsago);
			return ago / 3600 + " " + context.getString(R.string.str_hoursago);
		} catch (Exception e) {
			return pubdate;
		}
	}

	public static String getDateNow() {
		return new SimpleDateFormat(C_DATE_FORMAT).format(new Date());
	}

	public static boolean emailFormatCheck(String s) {
		return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static String getGUID() {
		// A random UUID without its dashes: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int getRandomInt(int min, int max) {
		// Math.max keeps nextInt's bound positive, so max below min gives min; (3, 5) gives 3, 4
		// or 5.
		return min + new Random().nextInt(Math.max(1, max - min + 1));
	}
}
