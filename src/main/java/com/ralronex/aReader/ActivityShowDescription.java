/*
 * Shows one article. onCreate copies the intent's string extras into rssItem, takes the picture
 * passed in through Common.bmSplash, sets up the buttons, and starts a thread that fetches the
 * content and logs the click. The text comes back through cHandler on the UI thread, which puts
 * the article's picture URLs into Common.arrImg_O and renders the HTML. If no picture came with
 * the intent, cHandler loads the first URL on a second thread, and iHandler shows it at the top.
 * Both handlers are fields, so they are bound to the thread that creates the activity.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralronex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The article screen: title, date, author, picture and content, with its comments, share and
 * original link. The picture comes through Common.bmSplash; its URLs go to Common.arrImg_O.
 */
public class ActivityShowDescription extends Activity {
	private static final int MSG_SUCCESS = 0;
	Context context;
	public RSSItem rssItem = new RSSItem();
	// the article's first large picture; URLImageParser sets it when the intent brought none
	public Bitmap bImg_Cur = null;
	ImageView img;
	TextView txtContent;
	RelativeLayout layLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlink);
		context = this;

		Intent intent = getIntent();
		rssItem.setLnk_id(getExtra(intent, "lnk_id"));
		rssItem.setTitle(getExtra(intent, "title"));
		rssItem.setDescription(getExtra(intent, "description"));
		rssItem.setLink(getExtra(intent, "link"));
		rssItem.setPubdate(getExtra(intent, "pubdate"));
		rssItem.setAuthor(getExtra(intent, "author"));
		rssItem.setImgUrl(getExtra(intent, "imgurl"));
		rssItem.setCategory(getExtra(intent, "category"));
		// The picture is passed in through a static and cleared right after, so the next article
		// screen won't show it; null means none came.
		bImg_Cur = Common.bmSplash;
		rssItem.setImg(bImg_Cur);
		Common.bmSplash = null;

		((TextView) findViewById(R.id.txt_title)).setText(rssItem.getTitle());
		((TextView) findViewById(R.id.txt_pubdate)).setText(rssItem.getPubdate());
		((TextView) findViewById(R.id.txt_pub)).setText(rssItem.getAuthor());
		txtContent = (TextView) findViewById(R.id.txt_content);
		txtContent.setTextSize(Common.theSettings.getText_size());
		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		WebView wvLoading = (WebView) findViewById(R.id.wvLoading);
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		wvLoading.setBackgroundColor(Color.TRANSPARENT);

		img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cHandler fills arrImg_O once the content arrives; while the list is empty, a tap
				// opens nothing.
				if (Common.arrImg_O.length > 0)
					startActivity(new Intent(context, ImgSlideActivity.class));
			}
		});
		// Without a picture the view is hidden, and iHandler checks that hidden state before
		// showing a picture it loads later.
		if (bImg_Cur != null)
			img.setImageBitmap(Common.ImgScale(bImg_Cur, "W", Common.screenWidth));
		else
			img.setVisibility(View.GONE);
		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_comments)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(context, actComments.class);
				it.putExtra("lnk_id", rssItem.getLnk_id());
				startActivity(it);
			}
		});
		((Button) findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.showShareDialog(context, ActivityShowDescription.this, "0", rssItem.getLnk_id(),
						rssItem.getTitle(), bImg_Cur, rssItem.getLink(), rssItem.getImgUrl(), 0, null);
			}
		});
		findViewById(R.id.img_Open).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getExtra turns a missing link into "", so the open button then does nothing.
				if (!"".equals(rssItem.getLink()))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rssItem.getLink())));
			}
		});

		// the content and the click count go over the network, off the UI thread
		new Thread(new Runnable() {
			public void run() {
				String content = Common.getContentByLnkID(rssItem.getLnk_id());
				// getContentByLnkID gives "" when the request fails, so the list's description is
				// shown in place of the content.
				cHandler.obtainMessage(MSG_SUCCESS, "".equals(content) ? rssItem.getDescription() : content)
						.sendToTarget();
				Common.LogLinkClick(rssItem.getLnk_id(), "2");
			}
		}).start();
	}

	/**
	 * Missing extras become "" instead of null, so the "".equals checks and the split in cHandler
	 * work on every field.
	 */
	private static String getExtra(Intent intent, String name) {
		String s = intent.getStringExtra(name);
		return s == null ? "" : s;
	}

	private Handler iHandler = new Handler() {
		public void handleMessage(Message msg) {
			// URLImageParser may have taken a picture of the content first; the top one still shows
			if (msg.obj != null && img.getVisibility() != View.VISIBLE) {
				bImg_Cur = (Bitmap) msg.obj;
				rssItem.setImg(bImg_Cur);
				img.setImageBitmap(Common.ImgScale(bImg_Cur, "W", Common.screenWidth));
				img.setVisibility(View.VISIBLE);
			}
		}
	};

	private Handler cHandler = new Handler() {
		public void handleMessage(Message msg) {
			String content = msg.obj.toString();
			// the article's pictures: the list's picture, then those inside the content
			List<String> urls = new ArrayList<String>();
			// "a.jpg| b.jpg" gives a.jpg and b.jpg; an empty imgurl splits into one blank entry,
			// which the trim check drops.
			for (String url : rssItem.getImgUrl().split("\\|"))
				if (!"".equals(url.trim()))
					urls.add(url.trim());
			// Captures the quoted src of each img tag, whatever attributes come before it: <img
			// alt="x" src='p.jpg'> yields p.jpg; URLs already in the list are skipped.
			Matcher m = Pattern.compile("<img[^>]+src=['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE).matcher(content);
			while (m.find())
				if (!urls.contains(m.group(1)))
					urls.add(m.group(1));
			Common.arrImg_O = urls.toArray(new String[urls.size()]);
			// This runs only when the intent brought no picture; the first URL is loaded off the
			// UI thread, and iHandler may receive null if that load fails.
			if (bImg_Cur == null && urls.size() > 0) {
				final String url = urls.get(0);
				new Thread(new Runnable() {
					public void run() {
						iHandler.obtainMessage(MSG_SUCCESS, Common.getImage(url, false)).sendToTarget();
					}
				}).start();
			}

			// URLImageParser loads the content's own pictures into the text view.
			txtContent.setText(Html.fromHtml(content, new URLImageParser(txtContent, context), null));
			layLoading.setVisibility(View.GONE);
		}
	};
}
