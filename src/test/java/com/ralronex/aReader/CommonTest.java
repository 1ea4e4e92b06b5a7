/*
 * Exercises Common's static network, cache and text members directly, with no screen in between,
 * against the test server. Each test leans on state that Common keeps from one call to the next:
 * the logged-in user that userReg sets, feedSettings filled from the type list, the cache time in
 * theSettings that isFileOutdate reads, and the files under C_Cache_FeedPath. Order inside each
 * test matters, because a later call reads what an earlier one wrote or registered.
 */
package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/**
 * Common's network members against the server stand-in, and the rules of its cache and text
 * helpers that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest extends AppTestBase {

	@Test
	public void feedsCarryWhatTheScreensRead() {
		RSSFeed types = Common.getFeedByURL(Common.C_SiteName_EXT + Common.C_URL_TYPELIST, -1);
		// The type list has eight categories, and getTypeByTitle maps each title back to an ID
		// equal to its position, so the third title gives "2".
		assertEquals(8, types.getItemcount());
		for (int i = 0; i < types.getItemcount(); i++)
			assertEquals(String.valueOf(i), Common.getTypeByTitle(types.getItem(i).getTitle()).GetID());
		// After the type list is fetched, Common.feedSettings holds the same eight entries, and an
		// unknown title gives null rather than a default type.
		assertEquals(8, Common.feedSettings.getItemcount());
		assertNull(Common.getTypeByTitle("no such category"));

		RSSFeed page1 = Common.getFeed(app(), "0", 1, 40, -1);
		RSSFeed page2 = Common.getFeed(app(), "0", 2, 40, -1);
		// A page holds at most 40 rows: page 1 is full and page 2 holds the remainder, so category
		// 0 has between 41 and 79 articles.
		assertEquals(40, page1.getItemcount());
		assertTrue(page2.getItemcount() > 0 && page2.getItemcount() < 40);
		RSSItem first = page1.getItem(0);
		assertEquals("City opens new river park", first.getTitle());
		assertEquals("Ann Lee", first.getAuthor());
		assertTrue(first.getImgUrl().endsWith("/img/red.png"));
		// getImgUrl_O carries all of the article's pictures joined by "|"; this article has two.
		assertEquals(2, first.getImgUrl_O().split("\\|").length);
		// Dates come back as month/day/year, then the weekday, then the time.
		assertTrue(first.getPubdate().matches("\\d\\d/\\d\\d/2026 \\w+ \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(Common.getImage(first.getImgUrl(), false));
		// An unknown category gives an empty feed, not null, unlike a search with no match further
		// down.
		assertEquals(0, Common.getFeed(app(), "999", 1, 40, -1).getItemcount());

		// This overload returns at most four rows, and each of them has a picture URL.
		RSSFeed focus = Common.getFeed(app(), "0_0.xml", 2);
		assertTrue(focus.getItemcount() <= 4);
		for (int i = 0; i < focus.getItemcount(); i++)
			assertFalse("".equals(focus.getItem(i).getImgUrl()));
		assertTrue(Common.getContentByLnkID(first.getLnk_id()).contains("<img src=\"http://"));

		// The search ignores case: MARS finds a title containing Mars, and a word with no match
		// gives null.
		RSSFeed found = Common.getFeedByURL(Common.C_SiteName + Common.C_URL_Discovery + "&u=0&w=MARS", 0);
		assertTrue(found.getItem(0).getTitle().contains("Mars"));
		assertNull(Common.getFeedByURL(Common.C_SiteName + Common.C_URL_Discovery + "&u=0&w=zzqq", 0));
	}

	@Test
	public void accountAndPostErrorsTheScreensCannotReach() {
		// On success userReg returns an empty string and logs the new user in, writing user.xml
		// with the email as the first item's title.
		assertEquals("", Common.userReg("ann@test.com", "pw1", "Ann"));
		String ann = Common.getCurrentUserId();
		assertEquals("ann@test.com", Common.FeedRead("user.xml").getItem(0).getTitle());
		// Registering the same email again returns a message and leaves the logged-in user
		// unchanged.
		assertFalse("a taken name", "".equals(Common.userReg("ann@test.com", "pw2", "Ann2")));
		assertEquals(ann, Common.getCurrentUserId());
		assertNull(Common.getUser("9999"));

		// The picture is uploaded first so that the post can name it through "it"; the post's
		// picture later comes back 40 wide, the width that was uploaded.
		assertTrue(Common.uploadFile(Common.C_SiteName + "/facade/sf.ashx", Common.getColorImage(40, 30, ""), "p1.jpg"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lid", "0"));
		params.add(new BasicNameValuePair("ct", "hello circle"));
		params.add(new BasicNameValuePair("it", "p1.jpg"));
		params.add(new BasicNameValuePair("uid", ann));
		assertEquals("", Common.uploadContent(Common.C_SiteName + "/facade/su.ashx", params));
		RSSItem post = Common.getFeed_UGC(false, app(), "my", ann, ann, 1, 20, -1).getItem(0);
		assertEquals(40, Common.getImage(post.getImgUrl(), false).getWidth());
		assertEquals("0", Common.getBadge("ugc", post.getLnk_id()));

		// Registering Bo makes Bo the current user, so the delete runs as someone who does not own
		// Ann's post; it answers with an error text and the post stays.
		assertEquals("", Common.userReg("bo@test.com", "pw", "Bo"));
		assertTrue("not the owner", Common.entityDelete("t_lnkugc", "lnk_id", post.getLnk_id()).contains("error"));
		assertEquals(1, Common.getFeed_UGC(false, app(), "my", ann, ann, 1, 20, -1).getItemcount());
	}

	@Test
	public void cacheKeepsPicturesAndAgesByTheSettings() {
		RSSFeed feed = new RSSFeed();
		RSSItem item = new RSSItem();
		item.setTitle("with picture");
		item.setImg(Common.getColorImage(30, 20, ""));
		feed.addItem(item);
		Common.FeedWrite(feed, "pic.xml");
		// FeedWrite leaves the item's Bitmap in place, and the written file keeps the picture as
		// well, read back 30 wide.
		assertNotNull("the written feed keeps its picture", item.getImg());
		assertEquals(30, Common.FeedRead("pic.xml").getItem(0).getImg().getWidth());
		assertFalse(Common.isFileOutdate("pic.xml"));
		// A file that does not exist counts as outdated.
		assertTrue(Common.isFileOutdate("missing.xml"));
		// At 121 minutes old the file is past the default cache time of 120 minutes; raising that
		// to 180 makes the same file fresh again.
		new File(Common.C_Cache_FeedPath, "pic.xml").setLastModified(System.currentTimeMillis() - 121 * 60 * 1000L);
		assertTrue(Common.isFileOutdate("pic.xml"));
		Common.theSettings.setCache_time(180);
		assertFalse(Common.isFileOutdate("pic.xml"));

		// ClearCacheFile removes cached feeds but keeps settings.ini.
		Common.FileObjectWrite(Common.theSettings, "settings.ini");
		Common.ClearCacheFile(app());
		assertFalse(Common.isFileExists("pic.xml"));
		assertTrue(Common.isFileExists("settings.ini"));
	}

	@Test
	public void textHelpers() throws Exception {
		// A URL is cut out up to the next space, which leaves the two spaces that surrounded it;
		// with "<a href" the tag is removed and its text stays.
		assertEquals("see  now", Common.fiterStringFromTag("see http://x.com/a now", "http://"));
		assertEquals("hi @Ann!", Common.fiterStringFromTag("hi <a href='u.aspx?id=1'>@Ann</a>!", "<a href"));
		assertEquals("a<b & 'c'", Common.getHtmlOrg("a&lt;b &amp; &#39;c&#39;"));
		assertTrue(Common.emailFormatCheck("a.b@c.com"));
		assertFalse(Common.emailFormatCheck("a.b@c"));
		assertTrue(Common.getTimeDisplay(Common.getDateNow()).endsWith("seconds ago"));
		// Text that cannot be read as a date is returned unchanged.
		assertEquals("bad date", Common.getTimeDisplay("bad date"));
		// The first address of the "|" list is returned, and arrImg_O keeps both addresses.
		assertEquals("http://h/a.png", Common.getDefault_ImgURL_O("http://h/a.png|http://h/b.png", true));
		assertEquals(2, Common.arrImg_O.length);

		// text split into several chunks, and a short one, still reach the item
		RSSHandler handler = new RSSHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// The parser may hand "Big &amp; small" to the handler over several characters calls, and
		// the title shows that they are joined; a pubDate that does not parse is kept as written.
		factory.newSAXParser().parse(new InputSource(new StringReader("<rss><channel><title>c</title><item>"
				+ "<title>Big &amp; small</title><clicks>7</clicks><pubDate>not a date</pubDate>"
				+ "</item></channel></rss>")), handler);
		RSSItem item = handler.getFeed().getItem(0);
		assertEquals("Big & small", item.getTitle());
		assertEquals("7", item.getClicks());
		assertEquals("not a date", item.getPubdate());

		// a date is shown in the device's own time zone
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// Tokyo is nine hours ahead of GMT, so 14:00 GMT shows as 23:00 on the same day; the
			// finally block restores the default zone so that later tests see their own.
			assertEquals("12/16/2026 Wed 23:00:00", handler.formatDate("Wed, 16 Dec 2026 14:00:00 GMT"));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}
}
