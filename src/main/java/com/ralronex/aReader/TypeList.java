/*
 * Shows a grid of feed categories and keeps it up to date. onCreate fills the shared feed field
 * from the cached top.xml, falling back to Common.getFeed_TypeList_Settings(), and draws it with
 * showGridView. refreshData then fetches a new feed on a worker thread when the cache is outdated,
 * the refresh button is pressed or the list is pulled, and mHandler stores the result in feed and
 * redraws on the main thread. makeAddFeedItem keeps a trailing add entry whenever
 * Common.feedSettings still has categories. showMoreAdd moves a chosen category from that list
 * into the grid and saves both files. The user header is shown or hidden from Common.feedUser on
 * resume and after a successful activity result.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

public class TypeList extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	PullToRefreshView mPullToRefreshView;
	
	public static TypeList typelist_act;
	Context context;

	GridView gridview;
	RelativeLayout layTitlebar;
	ImageButton btnCam;
	RelativeLayout layLoading;
	FrameLayout frmLoading;
	TextView txtLoadingToday,txtError;
	WebView wvLoading;
	ProgressDialog pBarDownload;
	RSSFeed feed;
	ImageView img_Cam_Head, imgDelete;
	Button btnEdit;
	SimpleAdapter listAdapter;

	private static final int MSG_SUCCESS = 0;// 获取目录成功的标识
	private static final int MSG_FAILURE = 1;// 获取失败的标识

	private Handler dHandler = new Handler();// 执行线程
	/**
	 * Set to true when refreshData starts a fetch, and back to false when mHandler receives a
	 * MSG_SUCCESS message.
	 */
	boolean isLoading = false;
	boolean canUpgrade = false;

	/**
	 * Image quality handed to syncSimpleAdapter; it is the user setting, raised to 3 whenever
	 * Common.bWIFI is set.
	 */
	int C_IMG_Q;
	Button btnRefresh, btnLogin;

	LinearLayout layUserInfo,layUserInfo_no,layReg;
	TextView txt_UserInfo_Username,txt_toregister;
	EditText txtNickname,txtUsername,txtPassword,txtPassword_Confirm;
	ImageView img_UserInfo_Headimage,img_UserInfo_Headimage_no;

	String sUsername,sNickname,sPassword,sPassword_Confirm;
	
	AlertDialog dlgLogin;
	Dialog dlgProgress;
	boolean isLoginMode=true;
	int iCurClip = 0;
	String[] arrClip = null;
	private static int cImgHeight = 120;

	public static final int REQUEST_CODE_LOGIN_REG = 1;
	public static final int REQUEST_CODE_UGC_OPEN = 2;
	
	// Handle Msg
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only MSG_SUCCESS is handled, and any other what value is ignored. A non-null obj
			// replaces feed, and the grid is rebuilt with isCacheData false because the data has
			// just come from the network.
			switch (msg.what) {
			case MSG_SUCCESS: {// 获取新闻集合成功
				if (msg.obj != null) {
					feed = (RSSFeed) msg.obj;
					isLoading = false;
					System.out.println("error main 2");
					showGridView(false);
				} else {
					// a failed fetch keeps the grid and gives the refresh button back
					isLoading = false;
					layLoading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(TypeList.this, R.string.dataAlert, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
		}
	};

	/**
	 * Opens the address stored in the clicked view's tag with ACTION_VIEW. A null tag or no
	 * activity able to handle the intent throws, and the exception is only printed.
	 */
	private View.OnClickListener txtLoadingToday_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(v.getTag().toString());
				intent.setData(content_url);
				startActivity(intent);
			} catch (Exception ex) {
				System.out.println("error txtLoadingToday_listener:"
						+ ex.getMessage());
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.typelist);

		// Kept for the listeners and for refreshData, which use it for toasts, animations and the
		// network check.
		context = this;
		// Any exception during setup is printed and swallowed, so views after the failing step
		// stay unbound.
		try {

			// Pull Refresh
	        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	        mPullToRefreshView.setOnHeaderRefreshListener(this);
	        mPullToRefreshView.setOnFooterRefreshListener(this);
			
			// Btn
			btnRefresh = (Button) findViewById(R.id.btn_refresh);
			btnRefresh.setOnClickListener(btnRefresh_listener);
			btnLogin = (Button) findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(btnLogin_listener);

			layTitlebar = (RelativeLayout) findViewById(R.id.lay_titlebar);

			// User Info
			layUserInfo = (LinearLayout) findViewById(R.id.lay_user_info);
			layUserInfo.setOnClickListener(layUserInfo_listener);
			layUserInfo_no = (LinearLayout) findViewById(R.id.lay_user_info_no);
			layUserInfo_no.setOnClickListener(layUserInfo_no_listener);
			txt_UserInfo_Username = (TextView) findViewById(R.id.txt_userinfo_username);
			img_UserInfo_Headimage = (ImageView) findViewById(R.id.img_userinfo_headimage);
			img_UserInfo_Headimage_no = (ImageView) findViewById(R.id.img_userinfo_headimage_no);
			img_UserInfo_Headimage_no.setImageBitmap(Common.getRoundBitmap(Common.getNoheadImage()));

			// Loading
			gridview = (GridView) findViewById(R.id.gridview);
			gridview.setOnItemClickListener(grd_OnItemClickListener);
			gridview.setOnItemLongClickListener(vgrid_OnItemLongClickListener);
			layLoading = (RelativeLayout) findViewById(R.id.layLoading);
			wvLoading = (WebView) findViewById(R.id.wvLoading);
			wvLoading.loadUrl("file:///android_asset/loading.gif");

			// Transparent background
			wvLoading.setBackgroundColor(Color.TRANSPARENT);
			txtLoadingToday = (TextView) findViewById(R.id.txt_loading);
			txtLoadingToday.setOnClickListener(txtLoadingToday_listener);
			frmLoading = (FrameLayout) findViewById(R.id.frm_loading);

			// The cached top.xml wins; only when FeedRead returns null is the default settings
			// feed used, and the grid is drawn once from cache before any network work.
			feed = Common.FeedRead("top.xml");
			if (feed == null) {
				feed = Common.getFeed_TypeList_Settings();
			}
			showGridView(true);

			// The network is hit on start only when Common.isFileOutdate reports top.xml as
			// outdated. Otherwise the cached grid stays until the user refreshes.
			if (Common.isFileOutdate("top.xml"))
				refreshData();
		} catch (Exception ex) {
			System.out.println("error TypeList onCreate" + ex.getMessage());
		}
	}

	// 1秒后完成刷新
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// refreshData runs on the UI thread 1000 ms after the pull. It only starts the worker
		// thread and returns, so onFooterRefreshComplete is called before the new feed arrives.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshData();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Same delayed refresh as the footer pull, ending with the header's completion call.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshData();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	private View.OnClickListener btnLogin_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener btnSearch_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TypeList.this,actDiscovery.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener btnWrite_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TypeList.this,UGCActivity.class);
			intent.putExtra("tabIndex", 1);
			startActivity(intent);
		}
	};

	private View.OnClickListener layUserInfo_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TypeList.this,SettingsActivity.class);
			// REQUEST_CODE_UGC_OPEN makes onActivityResult redraw the user header when
			// SettingsActivity finishes with RESULT_OK.
			startActivityForResult(intent,REQUEST_CODE_UGC_OPEN);
		}
	};

	private View.OnClickListener layUserInfo_no_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TypeList.this,LoginRegActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The switch has just a default branch, so every request code
		// takes the same path: the header is shown when Common.feedUser is non-null and hidden
		// when it is null.
		if (resultCode == Activity.RESULT_OK) {
			try {
				super.onActivityResult(requestCode, resultCode, data);
				switch (requestCode) {
				default:
					if(Common.feedUser == null){
						this.hideUserInfo();
					}else{
						this.showUserInfo(false);
					}
					break;
				}
			} catch (Exception ex) {
				System.out.println("error onActivityResult:" + ex.getMessage());
			}
		}
	}
	
	/**
	 * Fills the header from the first item of Common.feedUser, using its description as the name
	 * and its image scaled by height. With isLogined true the height is btnRefresh's current
	 * height, or 36 raw pixels when it is 0 because layout has not happened yet. With false it is
	 * 36 dp converted by dip2px. Any exception, such as from an empty feedUser, is swallowed and
	 * leaves the header half updated.
	 */
	public void showUserInfo(boolean isLogined){
		try {
			layUserInfo.setVisibility(View.VISIBLE);
			layUserInfo_no.setVisibility(View.GONE);
			txt_UserInfo_Username.setText(Common.feedUser.getItem(0).getDescription());
			
			Bitmap bmImg;
			if (isLogined){
				bmImg = Common.ImgScale(Common.feedUser.getItem(0).getImg(),
						"H",btnRefresh.getHeight() > 0 ? btnRefresh.getHeight() : 36);
			}
			else
				bmImg = Common.ImgScale(Common.feedUser.getItem(0).getImg(),
					"H",Common.dip2px(context, 36.0F));
			img_UserInfo_Headimage.setImageBitmap(Common.getRoundBitmap(bmImg));
		}catch(Exception ex){}
	}
	
	private void hideUserInfo(){
		layUserInfo.setVisibility(View.GONE);
		layUserInfo_no.setVisibility(View.VISIBLE);
		txt_UserInfo_Username.setText("");
		img_UserInfo_Headimage.setImageBitmap(null);
	}
	
	/**
	 * The refresh button is hidden and the loader shown before the network check, so both cases
	 * start from the same loading state.
	 */
	private void refreshData() {
		btnRefresh.setVisibility(View.GONE);
		layLoading.setVisibility(View.VISIBLE);

		boolean bNetReady = Common.checkNetworkInfo(context);

		isLoading = true;
		if (!bNetReady) {
			// showGridView also hides the loader and shows the refresh button again. It is skipped
			// when there is no feed to draw.
			if (feed != null)
				showGridView(true);
			layLoading.setVisibility(View.GONE);
			Toast.makeText(
					TypeList.this, R.string.dataAlert,
					Toast.LENGTH_SHORT).show();
		} else {
			// The worker thread touches no views. Its result reaches the UI only through mHandler.
			new Thread(new Runnable() {
				public void run() {
					RSSFeed feedType;
					int iImg_Q = Common.theSettings.getImg_Q();
					if (Common.bWIFI || iImg_Q != 0)// WIFI or image quality not lowest
						feedType = Common.getFeedByURL(
								Common.C_SiteName_EXT
										+ Common.C_URL_TYPELIST, -1);
					else
						feedType = Common.getFeed_TypeList_Settings();

					// Sent from the worker thread, so mHandler applies the result on the main
					// thread; a null feedType only ends the loading there.
					mHandler.obtainMessage(MSG_SUCCESS, feedType).sendToTarget();
				}
			}).start();
		}
	}

	/**
	 * The type is stored under both "type" and "typeTitle" in a Bundle nested under the extra key
	 * "Android.intent.extra.type", so the receiving activity must read the Bundle from that key.
	 */
	public void ShowRssReaderActivity(Intent intent, String type) {
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("typeTitle", type);
		intent.putExtra(
				"Android.intent.extra.type", b);
		startActivity(intent);
	}

	private void showGridView(boolean isCacheData) {
		try {
			// Called before Common.bWIFI is read below; its return value is ignored here.
			Common.checkNetworkInfo(context);
			makeAddFeedItem();

			C_IMG_Q = Common.theSettings.getImg_Q();
			// Picks the adapter. For example, quality 0 on WiFi becomes 3 and uses
			// syncSimpleAdapter with the img_O column, and quality 2 off WiFi keeps 2. Quality 0
			// off WiFi uses a plain SimpleAdapter on the "image" column with viewBinder.
			if (Common.bWIFI || C_IMG_Q != 0) {
				if (Common.bWIFI)
					C_IMG_Q = 3;

				listAdapter = new syncSimpleAdapter(this, feed.getAllItemsForListView(),
						R.layout.vgrid, new String[] { "img_O", "title" },
						new int[] { R.id.img_full, R.id.title }, C_IMG_Q, feed,
						"top.xml", isCacheData, 0, true);
			}
			else {
				listAdapter = new SimpleAdapter(this,
						feed.getAllItemsForListView(), R.layout.vgrid,
						new String[] { "image", "title" }, new int[] {
								R.id.img_full, R.id.title });
				listAdapter.setViewBinder(viewBinder);
			}
			gridview.setAdapter(listAdapter);

			// Reached only when building the adapter succeeded. On an exception the loader keeps
			// its current visibility and a long toast is shown.
			layLoading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			System.out.println("error TypeList showGridView:" + ex.getMessage()+ ",feed-"+feed);
			Toast.makeText(
					TypeList.this, R.string.dataAlert,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Keeps the trailing add entry in step with Common.feedSettings. If the last item is the add
	 * entry and feedSettings is empty, it is removed, so 5 items become 4. If the last item is
	 * something else and feedSettings has items, a new add entry is appended.
	 */
	private void makeAddFeedItem() {
		RSSItem item = feed.getItem(feed.getItemcount() - 1);
		if (item != null)// last item
		{
			// Compared against the localized string resource, so the add entry is recognised by
			// its title text in the current language.
			if (item.getTitle().equals(getResources().getString(R.string.addItem))) {
				if (Common.feedSettings.getItemcount() <= 0) {
					feed.removeItemAt(feed.getItemcount() - 1);
				}
			}
			else if (Common.feedSettings.getItemcount() > 0) {
				RSSItem item2 = new RSSItem();
				item2.setTitle(getResources().getString(R.string.addItem));
				Bitmap bmCur = BitmapFactory.decodeResource(getResources(),
						android.R.drawable.ic_input_add);
				item2.setImg(bmCur);
				// "+" shows the add icon; the grid binds the img_O column
				item2.setImgUrl_O("+");
				feed.addItem(item2);
			}
		}
	}

	private View.OnClickListener btnRefresh_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshData();
		}
	};

	private AdapterView.OnItemClickListener grd_OnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				
				// The grow and fade animations run together on the tapped cell before the next
				// screen opens.
				AnimationSet anims=new AnimationSet(true);
				anims.addAnimation(AnimationUtils.loadAnimation(context, R.anim.to_large));
				anims.addAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_out));
				view.setAnimation(anims);
				
				// Opens the add dialog only for the last cell carrying the add title. For example,
				// with 6 items that is position 5. Any other cell is looked up by its title to get
				// the type ID.
				if (position + 1 == feed.getItemcount()
						&& feed.getItem(position).getTitle()
								.equals(TypeList.this.getResources().getString(R.string.addItem))) {
					showMoreAdd();
				} else {
					final String sType = Common.getTypeByTitle(feed.getItem(position)
							.getTitle()).GetID();
					final Intent typeIntent = new Intent(view.getContext(),
							RssReaderActivity.class);
					ShowRssReaderActivity(typeIntent, sType);
				}
			} catch (Exception ex) {
				// Any exception in the lookup or launch ends in this toast instead of a crash.
				Toast.makeText(
						context, R.string.dataAlert,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private AdapterView.OnItemLongClickListener vgrid_OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	private View.OnClickListener imgDelete_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlgProgress = Common.getProgressDialog(context);
			dlgProgress.show();

			// The tag must hold a decimal index into feed; any other text makes parseInt throw.
			int idx_type = Integer.parseInt(v.getTag().toString());
			Common.feedSettings.addItem(feed.copy().getItem(idx_type));
			feed.removeItemAt(idx_type);
			showGridView(true);

			Common.FeedWrite(Common.feedSettings, "top_settings.xml");

			dlgProgress.cancel();
		}
	};

	/**
	 * Handles only ImageView with Bitmap, String or null data. A Bitmap is shown as is, and
	 * anything else gets a 400x400 image from getColorImage. Returning false for the title
	 * TextView leaves it to SimpleAdapter's default binding.
	 */
	private SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			if ((view instanceof ImageView)
					&& (data instanceof Bitmap || data instanceof String || data == null)) {
				ImageView iv = (ImageView) view;
				Bitmap bImg;
				if (data instanceof Bitmap) {
					bImg = (Bitmap) data;
					iv.setImageBitmap(bImg);
				}
				else {
					bImg = Common.getColorImage(400, 400, "");
					iv.setImageBitmap(bImg);
				}
				
				return true;
			} else {
				return false;
			}
		}
	};

	private void showMoreAdd() {
		// With no categories left to add, only the noMore toast is shown; otherwise the dialog
		// lists feedSettings titles in order, so which matches an index in feedSettings.
		if (Common.feedSettings.getItemcount() == 0) {
			Toast.makeText(
					TypeList.this, R.string.noMore,
					Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(TypeList.this).setTitle(
					R.string.pleaseSelect).setItems(
					Common.feedSettings.getItemsTitle(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the position of the clicked item
							RSSItem item = Common.feedSettings.getItem(which);
							Common.feedSettings.removeItem(item);

							Common.FeedWrite(Common.feedSettings,
									"top_settings.xml");
							// Inserting at the last index keeps the trailing add entry last. The
							// item is removed from feedSettings and saved, and the grid with it
							// saved as top.xml, before the grid is rebuilt.
							feed.addItemAt(feed.getItemcount() - 1, item);
							Common.FeedWrite(feed, "top.xml");
							showGridView(true);
						}
					}).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshed on every resume, so a login made in LoginRegActivity, which is started without
		// a result, shows once this screen returns.
		if(Common.feedUser == null){
			this.hideUserInfo();
		}else{
			this.showUserInfo(false);
		}
		
		super.onResume();
	}
}
