/*
 * Runs a three-tab screen for user posts: a scrolling list of posts, a write tab that publishes
 * text with a picture, and a profile tab for the head image, password and logout. The list's
 * source is chosen by the type popup. It sets ugc_type and ugc_uid and calls ShowUGC, which either
 * reads the cached file named "uid.type" or starts refreshUgc. refreshUgc fetches on a worker
 * thread and hands the feed to lHandler, which caches it and rebuilds the adapter, and paging
 * appends through moreHandler. Pictures come back from actImageHandle through onActivityResult or
 * Common.bmPublish, and C_Tag_Current routes each one to the tab that asked for it. Badge polling
 * runs from onResume until onPause.
 */
package com.ralronex.aReader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements both pull listeners so one PullToRefreshView drives a full reload from the top and
 * the next page from the bottom.
 */
public class UGCActivity extends TabActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	// 定义控件类型
	TabHost mTabHost;
	TabWidget tabWidget;
	Context context;
	TabHost.TabSpec tabUgcAll, tabWrite, tabUserInfo;
	ImageView  img_UserInfo_Headimage;
	ImageView img_UserInfo_Headimage_no;

	
	/**
	 * The list now on screen: replaced by each refresh, extended by each page and shortened when a
	 * detail screen reports a delete. List positions index straight into it because the list has
	 * no header views.
	 */
	RSSFeed feed;
	EditText txtNickname, txtContent;

	WebView wvLoading;
	WebView wvLoading_write;
	Button btnUserSave, btnUserLogout, btnResetPassword;
	Button btnCamHead;
	Button btnWritePublish, btnUgcRefresh;
	TextView txtError, txt_UserInfo_Username,txt_new_notify,txt_new_notify_wall;
	TextView tvBadgeUgc;
	CheckBox  chkImg1;
	ImageView imgCam1;
	ImageButton btnCam1;
	AlertDialog dlgUgcDetail, dlgResetPassword;
	android.app.ProgressDialog dlgPro;
	ScrollView svALL;
	RelativeLayout rLayTitlebar;

	/**
	 * Pending pictures. bimgHead is the profile head waiting to be saved, and bimgCam1 is the
	 * picture for the next post, which publishing requires to be non-null.
	 */
	Bitmap bimgHead, bimgCam1;

	int C_IMG_Q;
	/**
	 * Crop sizes in pixels, sent to actImageHandle as the crop_width and crop_height extras:
	 * 350x350 for a post picture and 120x120 for a head image.
	 */
	int CROP_Width_UGC = 350, CROP_Height_UGC = 350 ; 
	int CROP_Width_Head = 120, CROP_Height_Head = 120 ;
	
	/**
	 * Tab shown first, taken from the "tabIndex" extra and 0 when absent. 0 is the list, 1 the
	 * write tab and 2 the profile tab, following the addTab order in onCreate.
	 */
	int default_tabIndex = 0;
	boolean isLoginMode = true;
	
	// 定义固定变量
	public static final String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell the returning
	 * screens apart.
	 */
	public static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	public static final int REQUEST_CODE_IMAGE_PICKED = 2;
	public static final int REQUEST_CODE_ITEM_DELETE = 3;
	public static final int REQUEST_CODE_LOGIN_REG = 10;
	public static final int REQUEST_CODE_IMAGE = 100;
	/**
	 * Tab tags given to setIndicator. The write and profile tags are also stored in C_Tag_Current
	 * to mark which tab a returned picture belongs to.
	 */
	final String C_Tag_UserInfo = "userinfo";
	final String C_Tag_Write = "write";
	final String C_Tag_Ugc_All = "ugc_all";

	/**
	 * Order matters here. Views are found and listeners wired before the tabs are built. my_id and
	 * ugc_uid must be set before InitPopMsgType, because that method reads them and triggers the
	 * first list load. LoadUserInfo then compares the same two ids.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ugc);
		context = this;

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		txtContent = (EditText) findViewById(R.id.txt_content);

		imgCam1 = (ImageView) findViewById(R.id.img_cam1);
		btnCam1 = (ImageButton) findViewById(R.id.btn_cam1);
		chkImg1 = (CheckBox) findViewById(R.id.chk_img1);

		btnWritePublish = (Button) findViewById(R.id.btn_write_publish);
		btnUgcRefresh = (Button) findViewById(R.id.btn_ugc_refresh);
		
		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		wvLoading = (WebView) findViewById(R.id.wvLoading);
		// The loading indicator is an animated GIF from the assets, played in a WebView with a
		// transparent background. It is hidden until a load starts.
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		wvLoading.setBackgroundColor(Color.TRANSPARENT);
		layLoading.setVisibility(View.GONE);
		
		layLoading_write = (RelativeLayout) findViewById(R.id.layLoading_write);
		wvLoading_write = (WebView) findViewById(R.id.wvLoading_write);
		wvLoading_write.loadUrl("file:///android_asset/loading.gif");
		wvLoading_write.setBackgroundColor(Color.TRANSPARENT);
		layLoading_write.setVisibility(View.GONE);
		
		itemlist = (ListView) findViewById(R.id.itemlist);

		// 添加按钮事件
		btnCam1.setOnClickListener(btnCam_listener);
		chkImg1.setOnCheckedChangeListener(chkImg1_OnCheckedChangeListener);

		btnWritePublish.setOnClickListener(btnWritePublish_listener);
		btnUgcRefresh.setOnClickListener(btnUgcRefresh_listener);

		layUserInfo = (LinearLayout) findViewById(R.id.lay_user_info);
		layUserInfo.setOnClickListener(layUserInfo_listener);
		layUserInfo_no = (LinearLayout) findViewById(R.id.lay_user_info_no);
		layUserInfo_no.setOnClickListener(layUserInfo_no_listener);
		txt_UserInfo_Username = (TextView) findViewById(R.id.txt_userinfo_username);
		img_UserInfo_Headimage = (ImageView) findViewById(R.id.img_userinfo_headimage);
		img_UserInfo_Headimage_no = (ImageView) findViewById(R.id.img_userinfo_headimage_no);
		img_UserInfo_Headimage_no.setImageBitmap(Common.getNoheadImage());		
		
		txtUsername = (EditText) findViewById(R.id.txt_username);
		txtNickname = (EditText) findViewById(R.id.txt_nickname);
		txt_new_notify = (TextView) findViewById(R.id.txt_new_notify);

		// 设置tab选项卡
		default_tabIndex = getIntent().getIntExtra("tabIndex", 0);
		
		mTabHost = getTabHost();
		tabWidget = this.mTabHost.getTabWidget();
		tabUgcAll = setIndicator(R.drawable.tab_ic_list, R.string.homepage,
				R.id.tlay_ugc_all, C_Tag_Ugc_All);
		tabWrite = setIndicator(R.drawable.tab_ic_new, R.string.write,
				R.id.tlay_write, C_Tag_Write);
		tabUserInfo = setIndicator(R.drawable.tab_ic_settings,
				R.string.profile, R.id.tlay_userinfo, C_Tag_UserInfo);
		mTabHost.setOnTabChangedListener(mTabHost_OnTabChange);
		mTabHost.setCurrentTab(default_tabIndex);

		// Paints the first selected tab's background directly rather than relying on the
		// tab-change listener having run for the initial tab.
		tabWidget.getChildAt(default_tabIndex).setBackgroundResource(
				R.drawable.tab_bg_sel);

		Button btnBackUser = (Button) findViewById(R.id.btn_back_user);
		btnBackUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // 返回
			}
		});
		
		Button btnBackWrite = (Button) findViewById(R.id.btn_back_write);
		btnBackWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back on the write tab returns to the list tab instead of closing the screen.
				mTabHost.setCurrentTab(0); // 返回
			}
		});
		
		Button btnPublish = (Button) findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 1 is the write tab, the second tab added above.
				mTabHost.setCurrentTab(1); 
			}
		});
		

		my_id = Common.getCurrentUserId();
		// With no "ugc_uid" extra the screen shows the current user's own posts.
		ugc_uid = (getIntent().getStringExtra("ugc_uid") != null) ? 
				getIntent().getStringExtra("ugc_uid") : my_id;
		
		tvBadgeUgc = (TextView) findViewById(R.id.tv_badge_ugc);

		
		// Also performs the first list load, by selecting a default entry in the type popup.
		InitPopMsgType();
				
		LoadUserInfo();
		
		checkNewNotify();
	}
	
	PullToRefreshView mPullToRefreshView;


	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				showListNextPage();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshUgc();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	
	/**
	 * Works only while Common.bWIFI is true. It first hides both "new" markers, then, for a
	 * logged-in user (id other than "0"), asks the server for a count on a worker thread and
	 * passes the raw response to newHandler.
	 */
	private void checkNewNotify(){

		if(Common.bWIFI){
			txt_new_notify.setVisibility(View.GONE);
			// This marker lives in the popup and is only found in InitPopMsgType, so the null test
			// covers any call made before that.
			if(txt_new_notify_wall != null)
				txt_new_notify_wall.setVisibility(View.GONE);
			
			if(!Common.getCurrentUserId().equals("0")){
					new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Uses C_SiteName as the base address, falling back to
								// C_SiteName_EXT when C_SiteName is empty.
								String url = (Common.C_SiteName.equals("")?Common.C_SiteName_EXT:Common.C_SiteName) + 
								Common.C_URL_New_Notify + "&type=5&uid=" + Common.getCurrentUserId();
								System.out.println("url:" + url);
								newHandler.obtainMessage(MSG_SUCCESS, Common.getUrlResponse(url)).sendToTarget();
							}
					}).start();
			}
		}
		
	}

	/**
	 * Starts badge polling two seconds from now. badgeRunnable then reschedules itself every 15
	 * seconds.
	 */
	private void checkBadge(){
		// 延时2秒
		badgeHandler.postDelayed(badgeRunnable, 2000);
	}
	
	Button btnMsgType;
	private  android.app.Dialog dlgMsgType = null ;
	private  View popMsgType = null ;
	private TextView tvMsg_All = null ;
	private TextView tvMsg_MeAbout = null ;
	private TextView tvMsg_MyFriends = null ;
	private TextView tvMsg_MyShare = null ;
	private TextView tvMsg_MyLike  = null;
	private TextView tvMsg_At  = null;
	private TextView tvMsg_Wall  = null;
	
	/**
	 * Builds the type popup. Each entry's hint text is the ugc_type value it selects, so changing
	 * a hint in the layout changes the request sent. The final lines pick the starting entry, and
	 * those need dlgMsgType to exist already because popMsgType_ItemClickHandler hides it.
	 */
	private void InitPopMsgType(){
		
		btnMsgType = (Button) findViewById(R.id.btn_msg_type);
		btnMsgType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is placed on each tap: docked to the top and pushed down by the
				// button's height plus its top padding so it opens just below the button.
				Window win = dlgMsgType.getWindow();
				//获得窗口的属性
				WindowManager.LayoutParams params = win.getAttributes();
				//设置窗口停靠的方向为顶部停靠，默认就是Gravity.CENTER
				params.gravity = Gravity.TOP ;
				params.x = -params.width ;
				params.y = btnMsgType.getHeight() + btnMsgType.getPaddingTop() ;
				params.alpha = 1.0f ; //设置本身透明度
				// Opening the popup counts as seeing the notification, so the marker next to the
				// button is cleared.
				txt_new_notify.setVisibility(View.GONE);
				win.setAttributes(params) ;
				dlgMsgType.show();
			}
		});

		
		popMsgType = getLayoutInflater().inflate(R.layout.pop_msg_type, null);
		// Assigned only here, so checkNewNotify has to test it for null.
		txt_new_notify_wall = (TextView) popMsgType.findViewById(R.id.txt_new_notify_wall);
		
		tvMsg_All = (TextView)popMsgType.findViewById(R.id.btn_msg_all);
		tvMsg_All.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
			}
		});
		
		tvMsg_MeAbout = (TextView)popMsgType.findViewById(R.id.btn_msg_follow);
		tvMsg_MeAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
			}
		});

		tvMsg_MyShare = (TextView)popMsgType.findViewById(R.id.btn_msg_my);
		tvMsg_MyShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
			}
		});

		
		tvMsg_MyLike = (TextView)popMsgType.findViewById(R.id.btn_msg_like);
		tvMsg_MyLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
			}
		});
		

		tvMsg_At = (TextView)popMsgType.findViewById(R.id.btn_msg_at);
		tvMsg_At.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
			}
		});
		
		tvMsg_Wall = (TextView)popMsgType.findViewById(R.id.btn_msg_wall);
		tvMsg_Wall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMsgType_ItemClickHandler(v);
				// Choosing the wall entry also clears the wall's own "new" marker.
				txt_new_notify_wall.setVisibility(View.GONE);
			}
		});
		
		
		// Cancelable by the back key and by a touch outside, so the popup can be closed without
		// choosing a type.
		dlgMsgType = new android.app.Dialog(this, R.style.pop_black);  
		dlgMsgType.setContentView(popMsgType);
		dlgMsgType.setCancelable(true) ;
		dlgMsgType.setCanceledOnTouchOutside(true);
	
		// Another user's id (not ours and not "0") opens on the tvMsg_MeAbout entry, and every
		// other case opens on tvMsg_All.
		if(!ugc_uid.equals(my_id) && !ugc_uid.equals("0"))
			popMsgType_ItemClickHandler(tvMsg_MeAbout);
		else
			popMsgType_ItemClickHandler(tvMsg_All);
		
	}
	
	/**
	 * Shared handler for every popup entry. It forgets the saved scroll position so the new list
	 * starts at the top, takes the type from the tapped view's hint, and loads. Without a login
	 * only the "all" type loads, and any other type shows a prompt instead.
	 */
	private void popMsgType_ItemClickHandler(View v) {
		TextView tv = (TextView) v;
		morePosition = 0;
		lastListItemIndex = 0;
		lastListTop = 0;
		dlgMsgType.hide();
		ugc_type = tv.getHint().toString();
		
		if (Common.feedUser == null && !ugc_type.equals("all")){
			Toast.makeText(context, R.string.please_login_or_reg, Toast.LENGTH_SHORT)
					.show();
		}
		else{
			
			// A uid of "0" becomes the user's own id, except for the wall, which is always
			// requested with uid "0". For example, with my_id "42", choosing a non-wall type from
			// uid "0" gives uid "42", and choosing the wall then sets uid back to "0".
			ugc_uid = (ugc_uid.equals("0")) ?
					my_id : ugc_uid;
			
			if(tv.getHint().equals("wall")){
				ugc_uid = "0" ;
				}			
			ShowUGC();
			
		}
	}
		
	
	/**
	 * ugc_uid and ugc_type together name the cache file, as ugc_uid + "." + ugc_type, for example
	 * "42.all". Both must be set before ShowUGC or refreshUgc runs.
	 */
	String ugc_type = "follow";
	String ugc_uid = "0";
	/**
	 * Taken once when the activity is constructed, as "0" without a login. onCreate and a return
	 * from the login screen overwrite it with Common.getCurrentUserId().
	 */
	String my_id = Common.feedUser == null ? "0" : Common.feedUser.getItem(0).getLnk_id();
	
	/**
	 * Fills the header with another user's name and head image from the fetched user feed. The
	 * image is scaled to the refresh button's height, or to 36 px while the button is not laid out
	 * yet and reports 0, and then gets rounded corners of radius 5.
	 */
	private Handler uHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:

				RSSFeed uFeed = (RSSFeed) msg.obj;
				
				if (uFeed != null) {
					Bitmap bImg = uFeed.getItem(0).getImg();
					if (bImg != null) {
						bImg = Common.ImgtoRoundCorner(Common.ImgScale(bImg, "H", btnUgcRefresh.getHeight() > 0? 
								btnUgcRefresh.getHeight() : 36),5);
						img_UserInfo_Headimage.setImageBitmap(bImg);
					}
					
					txt_UserInfo_Username.setText(uFeed.getItem(0).getTitle());
				}					
				break;
			default:
				break;
			}
		}
	};

	/**
	 * First visible list position and its top offset in pixels. showListNextPage saves them and
	 * showListView restores them, so the list stays in place after the adapter is rebuilt. Each
	 * refresh and each type change sets them back to 0.
	 */
	int lastListItemIndex = 0;
	int lastListTop = 0;
	
	
	// 显示ListView页
	private Handler lHandler = new Handler() {
		// Receives a full page-1 fetch on the UI thread. The spinner is swapped back for the
		// refresh button first. A null feed, meaning a failed fetch, keeps the old list. Otherwise
		// the new feed is written to the "uid.type" cache on a worker thread and shown through the
		// downloading adapter.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				 
				btnUgcRefresh.setVisibility(View.VISIBLE);
				layLoading.setVisibility(View.GONE);
				
				if (msg != null && msg.obj != null) {
					
					feed = (RSSFeed) msg.obj;
				
					if (feed != null){
						final Thread trFeedWrite = new Thread(new Runnable() {
				            @Override 
					        public void run() {
				            	String sFileName = ugc_uid + "." + ugc_type;
				            	Common.FeedWrite(feed, sFileName);
				            }
	        			});
				        trFeedWrite.start();
					}
					showListView(false,false);
				}
				break;
			default:
				break;
			}
		}
	};

	// 发送微博成功后提示
	
	private Handler mHandler = new Handler() {
		// Receives the publish result. The spinner is always swapped back for the button before
		// the result is read. An empty server response counts as success, and then the text, the
		// picture and the preview size (full width, 400 px high) are reset for the next post.
		public void handleMessage(Message msg) {
            layLoading_write.setVisibility(View.GONE);
            btnWritePublish.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case MSG_SUCCESS:
                	String sRet = msg.obj.toString();
                    if("".equals(sRet)){
                    	showError(R.string.publish_success);
                    	txtContent.setText("");
                    	bimgCam1 = null;
                    	android.view.ViewGroup.LayoutParams paras = imgCam1.getLayoutParams();	
						imgCam1.setImageBitmap(null);						
						paras.width =  ViewGroup.LayoutParams.FILL_PARENT;
						paras.height = 400;
						imgCam1.setLayoutParams(paras);
                    }
                    else showError(R.string.publish_failed);                    
                    break;
                case MSG_FAILURE:
					// For a failure, obj carries a string resource id, which is turned back into
					// an int through its text form.
					showError(Integer.valueOf(msg.obj.toString()));
                    break;
            }
            
        }
    };
	
	/**
	 * Allows only one next-page fetch at a time. showListNextPage sets it and moreHandler clears
	 * it, so pulls or taps made while a page is loading are ignored.
	 */
	private boolean loadingMore = false;
	
	
	// 显示ListView页_more
	private Handler moreHandler = new Handler() {
		// Appends the fetched page to the shown feed and rebuilds the whole adapter, keeping the
		// saved scroll position. tvMore was looked up in showListNextPage before this fetch
		// started.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:

				RSSFeed feedPage = (RSSFeed) msg.obj;

				// a failed fetch adds nothing
				for (int i = 0; feedPage != null && i < feedPage.getItemcount(); i++) {
					feed.addItem(feedPage.getItem(i));
				}

				showListView(false,false);
				tvMore.setText(R.string.showMore);
				loadingMore = false;
				break;
			default:
				break;
			}
		}
	};
	
	private Handler newHandler = new Handler() {
		// Expects the response to be a plain number. Any count above 0 shows both "new" markers,
		// and text that does not parse is only logged.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				 if(msg.obj!=null){
					 String sRet = msg.obj.toString();
					 try {
						 int iCount = Integer.parseInt(sRet);
						 if(iCount >0){
							 txt_new_notify.setVisibility(View.VISIBLE);
							 txt_new_notify_wall.setVisibility(View.VISIBLE);
						 }
					 } catch (Exception e) {
						 System.out.println("error new_notify:" + sRet);
					 }
				 }
				 
				 break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Handles the badge count and also carries badgeRunnable's scheduled posts. A count is shown
	 * only when it is non-empty, not "0" and does not contain "error".
	 */
	Handler badgeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				 String sCount = msg.obj.toString();
				 if(sCount!=null && !sCount.equals("") && !sCount.equals("0") && !sCount.contains("error")){
					 tvBadgeUgc.setText(sCount);
					 tvBadgeUgc.setVisibility(View.VISIBLE);
				 }
				 break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Polls every 15 seconds, but asks the server only on Wi-Fi and while the "all" type is shown.
	 * The newest cached item's lnk_id is sent as the reference point, or "0" when no cache file
	 * exists. The runnable reschedules itself whether or not it fetched, and onPause removes it.
	 */
	Runnable badgeRunnable = new Runnable() {
		public void run() {
			if(Common.bWIFI && ugc_type.equals("all")){
				final Thread trUgcAllBadge = new Thread(new Runnable() {
		            @Override 
			        public void run() {
						String sFileName = ugc_uid + "." + ugc_type;
						RSSFeed feedUgc = Common.FeedRead(sFileName);
						String sRet = Common
								.getBadge("ugc",
										(feedUgc == null) ? "0" : feedUgc.getItem(0).getLnk_id());
						badgeHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();
		            }
        		});
		        trUgcAllBadge.start();

			}
				
			// 延时15秒
			badgeHandler.postDelayed(this, 15000);
		}
	};

	LinearLayout layUserInfo;
	LinearLayout layUserInfo_no;
	/**
	 * Tapping our own header while viewing someone else's posts switches the list back to our own
	 * id and reloads it. On our own list the tap does nothing.
	 */
	private View.OnClickListener layUserInfo_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(! ugc_uid.equals(my_id) ){
				ugc_uid = my_id ;
				refreshUgc();
			}
			
		}
	};
	
	private View.OnClickListener layUserInfo_no_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(context, LoginRegActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN_REG);
		}
	};
	 
	
	RelativeLayout layLoading,layLoading_write ;
	
	// 设置tab选项卡

	private TabHost.OnTabChangeListener mTabHost_OnTabChange = new TabHost.OnTabChangeListener() {
		// Repaints every tab indicator: the current one white on tab_bg_sel and the others grey on
		// repeat_bg_bar. Opening the profile tab refills its fields, and any tab other than the
		// list sends a user without a login to the login screen.
		public void onTabChanged(String tabId) {

			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View view = tabWidget.getChildAt(i);
				TextView tv = (TextView) view.findViewById(R.id.ugc_tab_text);
				if (mTabHost.getCurrentTab() == i) {
					tv.setTextColor(UGCActivity.this.getResources()
							.getColorStateList(android.R.color.white));
					view.setBackgroundResource(R.drawable.tab_bg_sel);
				} else {
					tv.setTextColor(UGCActivity.this.getResources().getColor(
							android.R.color.darker_gray));
					view.setBackgroundResource(R.drawable.repeat_bg_bar);
					
				}
			}

			if (tabId.equals(C_Tag_UserInfo)) {
				// 设置用户信息
				InitUserInfo();
			}

			if (Common.feedUser == null && !tabId.equals(C_Tag_Ugc_All)) {
				Toast.makeText(context, R.string.please_login_or_reg,
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, LoginRegActivity.class);
				startActivityForResult(intent, REQUEST_CODE_LOGIN_REG);
			}
		}
	};

	ListView itemlist;
	View footItemList; 
	/**
	 * Position of the item opened in the detail screen, so the item can be removed if that screen
	 * returns OK.
	 */
	int iCur_Location = 0 ;
	
	private View.OnClickListener btnUgcRefresh_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			refreshUgc();
		}
	};

	/**
	 * Requires a login, non-empty text and a picture, in that order. While uploading, the publish
	 * button is swapped for a spinner until mHandler restores it.
	 */
	private View.OnClickListener btnWritePublish_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (Common.feedUser == null) {
				Toast.makeText(context, R.string.please_login_or_reg,
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, LoginRegActivity.class);
				startActivityForResult(intent, REQUEST_CODE_LOGIN_REG);
			} else {
				final String sPubContent = txtContent.getText().toString();
				if ("".equals(sPubContent)) {
					showError(R.string.contentfile_null);
				} else if (bimgCam1 == null) {
					showError(R.string.imagefile_null);
				} else {
					layLoading_write.setVisibility(View.VISIBLE);
					btnWritePublish.setVisibility(View.GONE);
					
					final Thread trUpload = new Thread(new Runnable() {
			            @Override 
				        public void run() {

							// A new GUID-based file name links the uploaded picture to the content
							// post that refers to it by name.
							String sImageFileName = Common.getGUID() + ".jpg";
							boolean bUpload = false;
							
							// The picture is uploaded only while the checkbox is ticked. When it
							// is not ticked, bUpload stays false and the post ends with the
							// imagefile_error message.
							if(chkImg1.isChecked()) 
					        bUpload = Common.uploadFile(Common.C_SiteName
									+ "/facade/sf.ashx", bimgCam1,
									sImageFileName);
							
							if (bUpload) {

								final String sShareContent_d1 = txtContent
										.getText().toString()
										.replace("'", " \u2019 ");
								// Fields posted with the content: t, lid, ct (the text), it (the
								// uploaded picture's name) and uid (the user's lnk_id).
								final List<NameValuePair> params = new ArrayList<NameValuePair>();
								
								params.add(new BasicNameValuePair("t", "YOUR_UPLOAD_TOKEN"));
								params.add(new BasicNameValuePair("lid", "0"));
								params.add(new BasicNameValuePair("ct", sShareContent_d1));
								params.add(new BasicNameValuePair("it", sImageFileName));
								params.add(new BasicNameValuePair("uid", Common.feedUser.getItem(0).getLnk_id()));
								// 上传内容
								String sRet = Common.uploadContent(
										Common.C_SiteName + "/facade/su.ashx",
										params);
								Log.i("uuuupload:", sRet);
								mHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();

							} else {
								
								mHandler.obtainMessage(MSG_FAILURE, R.string.imagefile_error).sendToTarget();
							}
			            }
	        		});
			        trUpload.start();
					
				}
			}
		}
	};

	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	TextView tvMore;
	/**
	 * Paging state. pageCount is the page to request, starting at 1 and raised by one for each
	 * "more"; pageSize is 20 items a page; morePosition is the list's vertical scroll saved before
	 * paging.
	 */
	private int morePosition = 0, pageCount = 1, pageSize = 20;

	 
	SimpleAdapter listAdapter;
	private AbsListView.OnScrollListener itemlist_onScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	};

	private SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
		// Returning true tells SimpleAdapter the view is bound, and false lets its default binding
		// run. Null data hides the view. A Bitmap goes into an ImageView with a fade-in. A String
		// aimed at an ImageView first sets a 400x400 placeholder and then returns false, so
		// SimpleAdapter's own image binding runs with that text.
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bRet = true;

			if (data == null) {
				view.setVisibility(View.GONE);
			} else {
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					if (data instanceof Bitmap) {
						Bitmap bImg = (Bitmap) data;
						iv.setImageBitmap(bImg);
						
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
						iv.setAnimation(anim);
						return bRet;

					} else if (data instanceof String) {
						bRet = false;
						Bitmap bImg =  Common.getColorImage(400, 400, "");
						iv.setImageBitmap(bImg);

					}
				}
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					// Text is passed through Common.fiterStringFromTag with "<a href", and "<br>"
					// is removed from what remains.
					tv.setText(Common.fiterStringFromTag((String) data,
							"<a href").replace("<br>", ""));
				} else
					bRet = false;
			}
			return bRet;

		}
	};

	/**
	 * Uses the cache only when the cache file is not outdated, a feed is already in memory and no
	 * badge count is pending. Otherwise it reloads from the network. On first entry feed is null,
	 * so the first load always goes to the network.
	 */
	private void ShowUGC() {

		String sFileName = ugc_uid + "." + ugc_type;

		if (!Common.isFileOutdate(sFileName) && feed != null && Common.badge_Ugc <= 0) {
			feed = Common.FeedRead(sFileName);
			if (feed != null)
				showListView(false, true);
		} else
			refreshUgc();
	}

	/**
	 * Starts a full reload from page 1: hides the refresh button and badge, shows the spinner and
	 * clears the saved scroll position. The fetch runs on a worker thread and its result goes to
	 * lHandler. Notifications are checked again at the same time.
	 */
	private void refreshUgc() {
		
		btnUgcRefresh.setVisibility(View.GONE);
		tvBadgeUgc.setVisibility(View.GONE);
		layLoading.setVisibility(View.VISIBLE);
		
		morePosition = 0;
		lastListItemIndex = 0;
		lastListTop = 0;
		pageCount = 1;
		
		final Thread lRefresh = new Thread(new Runnable() {
            @Override 
	        public void run() {
            	
            	lHandler.obtainMessage(
						MSG_SUCCESS,
						Common.getFeed_UGC(false,context, ugc_type, my_id, ugc_uid,
								pageCount, pageSize,-1)).sendToTarget();
            }
		});
        lRefresh.start();
        checkNewNotify();

	}
	
	/**
	 * Rebuilds the list adapter from feed. showDefault replaces feed with a single "refreshing"
	 * item; otherwise the "more" footer is added once. isCacheData picks the bitmap keys
	 * (author_head, image) and a plain SimpleAdapter, or the URL keys (author_head_url, img) and
	 * syncSimpleAdapter, which downloads images into feed and the "uid.type" cache. Any exception
	 * is only logged.
	 */
	private void showListView(boolean showDefault, boolean isCacheData) {

		try {
			
			if (showDefault) {
				feed = new RSSFeed();
				RSSItem item = new RSSItem();
				item.setTitle(getResources().getString(R.string.dataRefresh));
				item.setDescription("");
				feed.addItem(item);
			} else {
				addListMoreFoot();
			}

			if (isCacheData) {
				// 非下载数据(Load自AsyncImageLoader,syncAsyncImageLoader:下载)
				listAdapter = new SimpleAdapter(
						this,
						feed.getAllItemsForListView(),
						R.layout.vlist_ugc_new,
						new String[] { "author", "author_head", "pubdate",
								"description", "image","title" },
						new int[] { R.id.txt_username, R.id.img_head,
								R.id.txt_pubdate, R.id.txt_content, R.id.img,R.id.txt_comment_count });
				
				listAdapter.setViewBinder(viewBinder);

			} else {
				listAdapter = new syncSimpleAdapter(
						this,
						feed.getAllItemsForListView(),
						R.layout.vlist_ugc_new,
						new String[] { "author", "author_head_url", "pubdate",
								"description", "img","title" },
						new int[] { R.id.txt_username, R.id.img_head,
								R.id.txt_pubdate, R.id.txt_content, R.id.img,R.id.txt_comment_count}, 3, // 这里的3对应的是maxImageLoader
																// 最大允许同时下载的个数
						feed, ugc_uid + "." + ugc_type, isCacheData, 80, true);
			}

			itemlist.setAdapter(listAdapter);
			itemlist.setOnItemClickListener(itemlist_OnItemClickListener);

			// Posted so the scroll runs after the new adapter has been laid out.
			itemlist.post(new Runnable() {
				@Override
				public void run() {
					itemlist.scrollTo(0, morePosition);
				}
			});

			itemlist.setSelectionFromTop(lastListItemIndex, lastListTop); //选中列表位置
			
			btnUgcRefresh.setVisibility(View.VISIBLE);
			layLoading.setVisibility(View.GONE);
			
		} catch (Exception e) {
			System.out.println("error showListView:" + e.getMessage());
		}
	}

	private View.OnClickListener footMoreItemList_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showListNextPage();
		}
	};

	/**
	 * Adds at most one "more" footer. Its first call comes before setAdapter in showListView,
	 * which older Android releases require for footer views.
	 */
	private void addListMoreFoot() {

		if (itemlist.getFooterViewsCount() < 1) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footItemList = inflater.inflate(R.layout.list_more, null, false);
			footItemList.setOnClickListener(footMoreItemList_OnClickListener);
			itemlist.addFooterView(footItemList);
		}
	}

	/**
	 * Requests the next page unless one is already loading. The next page number and the current
	 * scroll state are saved before the thread starts. For example, after page 1 (items 0 to 19)
	 * pageCount becomes 2, and moreHandler appends items 20 to 39.
	 */
	private void showListNextPage() {
		
		if (!loadingMore) {
			loadingMore = true;
			tvMore = ((TextView) findViewById(R.id.txtMore));
			tvMore.setText(R.string.dataRefresh);

			pageCount = pageCount + 1;
			morePosition = itemlist.getScrollY();
			
			lastListItemIndex = itemlist.getFirstVisiblePosition();
		    View v = itemlist.getChildAt(0);  
		    lastListTop = (v == null) ? 0 : v.getTop() ;     
			
			final Thread moreRefresh = new Thread(new Runnable() {
	            @Override 
		        public void run() {
	            	moreHandler.obtainMessage(
							MSG_SUCCESS,
							Common.getFeed_UGC(false,context, ugc_type,
									 my_id,
									ugc_uid, pageCount, pageSize,-1)).sendToTarget();
	            }
			});
	        moreRefresh.start();			
		}
	}

	/**
	 * Wall items do not open. Any other item opens the detail screen with its fields in a Bundle
	 * under "paras". Bitmaps are turned into bytes and wrapped in SerBitmap so the Bundle can
	 * carry them. "headimage" is always present, null when the item has no head image, while "img"
	 * is left out when the item has no picture.
	 */
	private AdapterView.OnItemClickListener itemlist_OnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			if (!ugc_type.equals("wall")) {
				iCur_Location = position;
				Intent intent = new Intent(context, ItemDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("lnk_id", feed.getItem(position).getLnk_id());
				bundle.putString("usr_id", feed.getItem(position).getLink());
				bundle.putString("img_url", feed.getItem(position).getImgUrl());
				bundle.putString("img_url_o", feed.getItem(position).getImgUrl_O());
				bundle.putString("content", feed.getItem(position).getDescription());
				bundle.putString("pubdate", feed.getItem(position).getPubdate());
				bundle.putString("category", feed.getItem(position).getCategory());
				bundle.putString("usr_name", feed.getItem(position).getAuthor());
				
				if (feed.getItem(position).getImgHead() != null)
					bundle.putSerializable(
							"headimage",
							new SerBitmap(BytesBitmap.getBytes(feed.getItem(
									position).getImgHead()), "headimage.png"));
				else
					bundle.putSerializable("headimage", null);
				
				if (feed.getItem(position).getImg() != null)
					bundle.putSerializable("img",
							new SerBitmap(BytesBitmap.getBytes(feed.getItem(
									position).getImg()), "image.png"));
				
				intent.putExtra("paras", bundle);
				startActivityForResult(intent, REQUEST_CODE_ITEM_DELETE);
			}

		}
	};
	
	/** 拍照或选择图片 **/
	private View.OnClickListener btnCam_listener = new View.OnClickListener() {
		// Marks the write tab as the target for the returned picture and opens the image editor
		// with the 350x350 post crop.
		@Override
		public void onClick(View arg0) {
			C_Tag_Current = C_Tag_Write;
			Intent intent = new Intent(context, actImageHandle.class);
			intent.putExtra("crop_width",CROP_Width_UGC);
			intent.putExtra("crop_height",CROP_Height_UGC);
			startActivityForResult(intent,REQUEST_CODE_IMAGE);
		}
	};

	// 勾选时显示已选图片并隐藏拍照按钮
	private CompoundButton.OnCheckedChangeListener chkImg1_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				imgCam1.setImageBitmap(bimgCam1);
				btnCam1.setVisibility(View.GONE);
			} else {
				imgCam1.setImageBitmap(null);
				btnCam1.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Set only when a new head picture arrives. checkReg refuses to save without it.
	 */
	boolean bHeadChange = false ;

	/**
	 * Runs each time the profile tab opens. It finds the fields again, wires their listeners, and
	 * fills them from the first item of Common.feedUser: title into username, description into
	 * nickname, link into sPassword_Confirm and lnk_id into sUsrId. Any exception is swallowed.
	 */
	private void InitUserInfo() {
		try {

			txtUsername = (EditText) findViewById(R.id.txt_username);
			txtPassword = (EditText) findViewById(R.id.txt_password);
			txtPassword_Confirm = (EditText) findViewById(R.id.txt_password_confirm);
			txtNickname = (EditText) findViewById(R.id.txt_nickname);
			
			img_Cam_Head = (ImageView) findViewById(R.id.img_cam_head);
			

			txtError = (TextView) findViewById(R.id.txt_error);
			btnUserSave = (Button) findViewById(R.id.btn_user_save);
			btnCamHead = (Button) findViewById(R.id.btn_headimage_sel);
			btnUserLogout = (Button) findViewById(R.id.btn_user_logout);
			btnResetPassword = (Button) findViewById(R.id.btn_reset_password);

			btnUserSave.setOnClickListener(btnUserSave_listener);
			btnUserLogout.setOnClickListener(btnUserLogout_listener);
			btnResetPassword.setOnClickListener(btnResetPassword_listener);
			
			btnCamHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					C_Tag_Current = C_Tag_UserInfo;

					Intent intent = new Intent(context, actImageHandle.class);
					intent.putExtra("crop_width",CROP_Width_Head);
					intent.putExtra("crop_height",CROP_Height_Head);
					startActivityForResult(intent,REQUEST_CODE_IMAGE);
				}
			});

			if (Common.feedUser != null && Common.feedUser.getItemcount() > 0) {
				txtUsername.setText(Common.feedUser.getItem(0).getTitle());
				txtNickname.setText(Common.feedUser.getItem(0).getDescription());
				bimgHead = Common.feedUser.getItem(0).getImg();
				sUsrId = Common.feedUser.getItem(0).getLnk_id();
				
				sPassword_Confirm = Common.feedUser.getItem(0).getLink();
				img_Cam_Head.setImageBitmap(Common
						.ImgtoRoundCorner(bimgHead, 5));
			}
			
		} catch (Exception e) {
		}
	}
	
	String sNickname,sUsername,sPassword,sPassword_Confirm,sUsrId;
	
	private View.OnClickListener btnResetPassword_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			CreateResetPasswordDialog();

			
		}
	};
	
	/**
	 * The confirm button disables the dialog buttons, then checks the old password against the
	 * stored link and checks that the two new entries match. Either mismatch only shows a message.
	 * Otherwise the new password is saved on a worker thread, and on success the stored user is
	 * updated, rewritten to user.xml and the dialog closed.
	 */
	public void CreateResetPasswordDialog() {

		final View view = getLayoutInflater().inflate(
				R.layout.dlg_user_reset_password, null);

		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(getResources().getString(R.string.reset_password));
		ad.setView(view);

		dlgResetPassword = ad.create();
		dlgResetPassword.setButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

						try {

							Common.setDialogButtonEnable(dlgResetPassword,
									false);
							
							String sOldPassword = ((EditText)view.findViewById(R.id.txt_old_password)).getText().toString();
							final String sNewPassword = ((EditText)view.findViewById(R.id.txt_password)).getText().toString();
							String sNewPassword_Confirm = ((EditText)view.findViewById(R.id.txt_password_confirm)).getText().toString();
							
							if(!sOldPassword.equals(Common.feedUser.getItem(0).getLink())){
								showError(R.string.password_error);
							}
							else {
								if(!sNewPassword.equals(sNewPassword_Confirm)){
									showError(R.string.confirm_password_error);
								}
								else{
									// sent off the UI thread; the answer shows back on it
									new Thread(new Runnable() {
										public void run() {
											final boolean bUpload = Common.saveProfile("password" ,
													sUsrId,
													sNewPassword);
											runOnUiThread(new Runnable() {
												public void run() {
													if (bUpload) {
														Toast.makeText(context,
																R.string.reset_success,
																Toast.LENGTH_SHORT).show();
														
														Common.feedUser.getItem(0).setLink(sNewPassword);
														updateFeedUser();
														Common.setDialogButtonEnable(dlgResetPassword, true);
														dlgResetPassword.dismiss();
													} else
														showError(R.string.reset_failed);
												}
											});
										}
									}).start();
									}
							}
							
						} catch (Exception e) {
							System.out.println("error dlgResetPassword onClick:"
									+ e);
							arg0.cancel();
						}
					}

				});
		
		dlgResetPassword.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Common.setDialogButtonEnable(dlgResetPassword, true);
						dlgResetPassword.cancel();
					}
				});

		dlgResetPassword.show();
	}
	
	/**
	 * After confirmation, clears the login state in memory, writes null to user.xml and closes the
	 * screen.
	 */
	private View.OnClickListener btnUserLogout_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getResources().getString(R.string.logout_confirm));
			builder.setTitle(getResources().getString(R.string.tip));
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Common.feedUser = null;
							Common.bIsLogin = false;
							Common.FileObjectWrite(null, "user.xml");
							finish();
						}
					});

			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	};
	
	/**
	 * Saves only the head image. Username and nickname are read but not sent. The picture is
	 * uploaded under a new GUID name and then recorded with saveProfile "headimage". bmHead holds
	 * the picture the thread uploads, and on success it becomes the stored user's image and
	 * user.xml is rewritten.
	 */
	private View.OnClickListener btnUserSave_listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

				sUsername = txtUsername.getText().toString();
				sNickname = txtNickname.getText().toString();

				showError(0);
				
				if (checkReg()) {

					final String sImageHeadName = Common.getGUID() + ".jpg";
					final Bitmap bmHead = bimgHead;
					// sent off the UI thread; the answer shows back on it
					new Thread(new Runnable() {
						public void run() {
							boolean bUpload = Common.uploadFile(Common.C_SiteName
									+ "/facade/sh.ashx", bmHead,
									sImageHeadName);
							
							if (bUpload) {
								
								bUpload = Common.saveProfile("headimage" ,
											sUsrId,
											sImageHeadName);
								
								if (bUpload) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(UGCActivity.this.context,
													R.string.saveSuccess,
													Toast.LENGTH_SHORT).show();
											
											Common.feedUser.getItem(0).setImg(bmHead);
											updateFeedUser();
										}
									});
								}
							}
						}
					}).start();
				}
		}
	};
	
	/**
	 * Writes a copy of the current user feed to user.xml.
	 */
	private void updateFeedUser() {
		RSSFeed feedNew = Common.feedUser.copy();
		Common.FeedWrite(feedNew, "user.xml");	
	}
	
	EditText txtUsername, txtPassword, txtPassword_Confirm;
	ImageView img_Cam_Head;

	/**
	 * A resource id of 0 shows nothing, which lets callers pass 0 when there is no message.
	 */
	private void showError(int resId) {

		if (resId != 0)
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Allows a save only when a head image exists and has been replaced since the profile was
	 * filled.
	 */
	private boolean checkReg() {

		boolean bRet = false;

		if( bimgHead == null){
			showError(R.string.imagehead_null);	
		}
		else if(! bHeadChange){
			showError(R.string.imagehead_nochange);			
		}
		else {
				bRet = true;
			}

		return bRet;
	}

	/**
	 * Camera is item 0 and gallery item 1. Each starts its own request code, and the chooser
	 * closes after a pick.
	 */
	private void showImageSelect() {
		final CharSequence[] items = { getString(R.string.camera),
				getString(R.string.gallery) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.image_source));
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent,
									REQUEST_CODE_IMAGE_CAPTURE);
						}
						if (item == 1) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType(MIME_TYPE_IMAGE);
							startActivityForResult(intent,REQUEST_CODE_IMAGE_PICKED);
						}
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Tab that last asked for a picture, either C_Tag_Write or C_Tag_UserInfo. onActivityResult
	 * and onResume use it to decide where a returned picture goes.
	 */
	String C_Tag_Current = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			try {
				super.onActivityResult(requestCode, resultCode, data);
				Bitmap bImg = null;
				switch (requestCode) {
				case REQUEST_CODE_ITEM_DELETE:
					// 删除该条目
					 feed.removeItemAt(iCur_Location);
					 showListView(false,true);
				case REQUEST_CODE_LOGIN_REG:
					// the lists are asked for as the user now logged in
					my_id = Common.getCurrentUserId();
					if (Common.feedUser == null)
						hideUserInfo();
					else
						showMyInfo(false);
					break;
				case REQUEST_CODE_IMAGE:
					Serializable serObj = data.getSerializableExtra("image");
					if (serObj != null) {
						SerBitmap sImg = (SerBitmap) serObj;
						bImg = BytesBitmap.getBitmap(sImg.getBitmapBytes());
						
					} else return;

					break;
				default:
					break;
				}

				if (bImg != null) {

					// A head picture is scaled to the preview's width, rounded with radius 5 and
					// marked as changed. A post picture is kept as it is.
					if (C_Tag_Current.equals(C_Tag_UserInfo)) {

						bImg = Common.ImgtoRoundCorner(Common.ImgScale(bImg, "W", img_Cam_Head.getWidth()),5);
						img_Cam_Head.setImageBitmap(bImg);
						bimgHead = bImg;
						
						bHeadChange = true;
					}

					if (C_Tag_Current.equals(C_Tag_Write)) {
						bimgCam1 = bImg;
						imgCam1.setImageBitmap(bImg);
					}
					
				}

			} catch (Exception e) {
				System.out.println("error onActivityResult:" + e.getMessage());
			}
		}
	}

 
	/**
	 * Stops badge polling while the screen is not visible.
	 */
	public void onPause() {
		try {			
			Log.w("", "UGC.onPause()");
			badgeHandler.removeCallbacks(badgeRunnable);
		} catch (Exception e) { }
		
		super.onPause();
	}

	/**
	 * Refreshes the header from the login state, restarts badge polling after 15 seconds and picks
	 * up any picture the editor left in Common.bmPublish.
	 */
	public void onResume() {

		try {
			
			if (Common.feedUser == null)
				hideUserInfo();
			else if (ugc_uid.equals(my_id) || ugc_uid.equals("0")) // another user's page keeps its header
				showMyInfo(false);

			// 延时15秒
			try {
				badgeHandler.postDelayed(badgeRunnable, 15000);
			} catch (Exception e) { }
			
			// a picture from the editor is taken once, by the tab that asked for it
			if (C_Tag_Current.equals(C_Tag_Write) && Common.bmPublish != null) {
				bimgCam1 = Common.bmPublish;
				imgCam1.setImageBitmap(Common.bmPublish);
			}

			if (C_Tag_Current.equals(C_Tag_UserInfo) && Common.bmPublish != null) {

				Bitmap bImg = Common.ImgtoRoundCorner(Common.ImgScale(
						Common.bmPublish, "W", img_Cam_Head.getWidth()), 5);
				img_Cam_Head.setImageBitmap(bImg);
				bimgHead = bImg;
				bHeadChange = true;
			}
			// Cleared on every resume, so a handed-over picture is applied only once.
			Common.bmPublish = null;

		} catch (Exception e) {
		}

		super.onResume();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		try {
			if (hasFocus && ugc_type.equals("wall")) {
				showListView(false,true);
			}

		} catch (Exception e) {
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Another user's header starts with the placeholder head and is filled by uHandler once that
	 * user is fetched. Our own header is filled straight from the stored login.
	 */
	private void LoadUserInfo() {
		if (!my_id.equals(ugc_uid)) {
			img_UserInfo_Headimage.setImageBitmap(Common.getNoheadImage());
			new Thread(new Runnable() {
				@Override
				public void run() {
					uHandler.obtainMessage(MSG_SUCCESS, Common.getUser(ugc_uid)).sendToTarget();
				}
			}).start();
		} else {
			showMyInfo(false);
		}
	}

	/**
	 * Fills the header and the profile fields from the stored login, and does nothing without one.
	 * isLogined picks the head height: the refresh button's height with a 36 px fallback, or 36
	 * converted through Common.dip2px.
	 */
	public void showMyInfo(boolean isLogined) {

		if (Common.feedUser != null) {
				
			txt_UserInfo_Username.setText(Common.feedUser.getItem(0).getDescription());
			
			txtUsername.setText(Common.feedUser.getItem(0).getTitle());
			txtNickname.setText(Common.feedUser.getItem(0).getDescription());
			sUsrId = Common.feedUser.getItem(0).getLnk_id();
			
			Bitmap bmImg ;
			if(isLogined) 
				 bmImg =  Common.ImgScale(Common.feedUser.getItem(0).getImg(), "H", 
						 (btnUgcRefresh.getHeight() > 0? btnUgcRefresh.getHeight() 
								 : 36));
			else
				 bmImg =  Common.ImgScale(Common.feedUser.getItem(0).getImg(), "H", Common.dip2px(context, 36));
			
			img_UserInfo_Headimage.setImageBitmap(Common
						.ImgtoRoundCorner(bmImg, 5));
			
			
		}
	}

	/**
	 * Empties the header when there is no login.
	 */
	private void hideUserInfo() {
		txt_UserInfo_Username.setText("");
		img_UserInfo_Headimage.setImageBitmap(null);
	}
	
	/** 设置tab选项卡 **/
	private TabHost.TabSpec setIndicator(int icon, int title, int view,
			String tag) {
		// Builds one tab from the shared tab_style indicator. Its content is an existing view in
		// the layout, and the order of addTab calls sets each tab's index.
		View tabView = LayoutInflater.from(context).inflate(
				R.layout.tab_style, null);
		((ImageView) tabView.findViewById(R.id.ugc_tab_image))
				.setImageResource(icon);
		((TextView) tabView.findViewById(R.id.ugc_tab_text))
				.setText(title);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
				.setIndicator(tabView).setContent(view);
		mTabHost.addTab(tabSpec);
		return tabSpec;
	}

}
