/*
 * Shows a list of apps read from an RSS feed that is cached in the file appunion.xml. onCreate
 * wires the views and calls ShowApp, which displays the cached feed and, if the cache is missing
 * or outdated, calls refresh. refresh fetches the feed on a background thread and posts the result
 * to lHandler on the main thread. lHandler stores it in feed, writes it to the cache on another
 * thread and rebuilds the list. Tapping an item logs the click off the main thread and opens its
 * link.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

public class actAppUnion extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {	
	RSSFeed feed;
	String sFileName = "appunion.xml";
	ListView itemlist;
	SimpleAdapter listAdapter;	
	Button btnRefresh;	
	Context context;
	PullToRefreshView mPullToRefreshView;
	RelativeLayout layLoading;
	WebView wvLoading ;
	  private static final int MSG_SUCCESS = 0; 	        
	    private static final int MSG_FAILURE = 1;  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appunion);
		context = actAppUnion.this;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(actAppUnion.this);
		mPullToRefreshView.setOnFooterRefreshListener(actAppUnion.this);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(btnRefresh_listener);
		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		wvLoading = (WebView) findViewById(R.id.wvLoading);
		// The WebView plays the animated GIF from the app's assets; the transparent background
		// lets the layout behind it show through.
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		wvLoading.setBackgroundColor(Color.TRANSPARENT);
		layLoading.setVisibility(View.GONE);
		itemlist = (ListView) findViewById(R.id.itemlist);
		itemlist.setOnItemClickListener(itemlist_OnItemClickListener);		

		// 返回建
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs last, so every view that showListView and refresh use is already bound.
		ShowApp();
	}
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // After the 1 s delay, refresh only starts the background fetch, so the header indicator
        // completes before the new feed arrives.
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {            	
            	refresh();
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }
	private View.OnClickListener btnRefresh_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refresh();
		}
	};
	private AdapterView.OnItemClickListener itemlist_OnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			System.out.println("sssssLinkClick:");
			String sLink = feed.getItem(position).getLink();
			// Final so the anonymous Runnable can capture it; the log call runs on its own thread
			// and does not hold up opening the link.
			final String lnk_id = feed.getItem(position).getLnk_id();
			try {
				
				new Thread(new Runnable(){
					public void run () {
						Common.LogLinkClick(lnk_id,"2");
					}
				}).start();
				// Any exception here, such as ActivityNotFoundException when no app handles the
				// link, is caught and only printed.
				Uri uri = Uri.parse(sLink);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);

			} catch (Exception ex) {
				System.out.println("error itemlist_OnItemClickListener:" + sLink
						+ "," + ex.getMessage());
			}
		}
	};

	private SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// Returning true tells SimpleAdapter the view is bound, and false makes it apply its
			// default binding. So null data leaves the view untouched, while a String for an
			// ImageView sets the dash image and then gets the default binding.
			boolean isSet = data == null;
			if (data != null) {
				if (view instanceof ImageView) {
					ImageView iv = ((ImageView) view);
					if (data instanceof Bitmap) {
						Bitmap bImg = (Bitmap) data;
						iv.setImageBitmap(bImg);
						isSet = true;
					} else if (data instanceof String) {
						iv.setImageBitmap(Common.getDashImage());
						isSet = false;
					}
				}
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					String addText = (String) data;
					String value = Common.fiterStringFromTag(addText, "<a href");
					value = value.replace("<br>", "");
					
					tv.setText(value);
					isSet = true;
				}
			}
			return isSet;
		}
	};

	private void ShowApp() {
		feed = Common.FeedRead(sFileName);
		if (feed != null) {

			showListView(false, true);
		}

		// Refreshes even when a cached feed was shown if Common.isFileOutdate reports it stale;
		// e.g. an outdated cache appears at once and is then replaced by the fetched feed.
		if (Common.isFileOutdate(sFileName) || feed == null) {
			refresh();
		}
	}

	private void refresh() {
		btnRefresh.setVisibility(View.GONE);
		layLoading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {				

				// Whatever getFeedByURL returns is posted with MSG_SUCCESS; lHandler treats a null
				// result as no data and shows a toast.
				String urlString = Common.C_SiteName + Common.C_URL_APP;
				actAppUnion.this.lHandler.obtainMessage(MSG_SUCCESS,
						Common.getFeedByURL(urlString,-1)).sendToTarget();

			}
		}).start();

	}

	private Handler lHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// Restores the button and hides the loading view whatever the result, undoing what
				// refresh did.
				btnRefresh.setVisibility(View.VISIBLE);
				layLoading.setVisibility(View.GONE);
				if (msg.obj != null) {
					feed = (RSSFeed) msg.obj;
					if (feed != null) {
						// The cache write runs on its own thread and reads the feed field when it
						// runs.
						new Thread(new Runnable() {
							public void run() {
								Common.FeedWrite(feed, sFileName);
							}
						}).start();
					}

					showListView(false, false);
				} else {
					Toast.makeText(context, R.string.data_null,
							Toast.LENGTH_SHORT).show();
				}

				break;

			default:

				break;

			}

		}
	};

	private void showListView(boolean showDefault, boolean isCacheData) {
		try {
			// With showDefault, the list shows a single placeholder item titled with the
			// dataRefresh string.
			if (showDefault) {
				feed = new RSSFeed();
				RSSItem item = new RSSItem();
				item.setTitle(getResources().getString(R.string.dataRefresh));
				item.setDescription("");
				feed.addItem(item);
			}
			// The adapter is given the picture's URL and finds a cached item's picture by it; the
			// picture itself (key "image") would be bound as text.
			listAdapter = new syncSimpleAdapter(actAppUnion.this, feed
					.getAllItemsForListView(), R.layout.vlist_app, new String[] {
					"title", "category", "description", "img" }, new int[] {
					R.id.title, R.id.category, R.id.description, R.id.img }, 3,
					feed, sFileName, isCacheData,100, true);			
			// The adapter binds each key to the view id at the same index, e.g. "category" to
			// R.id.category. If building it throws, the error is printed and the button and
			// loading view are left as they were.
			itemlist.setAdapter(listAdapter);
			btnRefresh.setVisibility(View.VISIBLE);
			layLoading.setVisibility(View.GONE);
		} catch (Exception e) {
			System.out.println("error showListView:" + e.getMessage());
		}
	}
}
