/*
 * Shows the detail screen for one posted item: its image, linked text, author avatar and name,
 * like and share counts, follow buttons and a paged comment list. onCreate wires the views, reads
 * the item from the Intent's "paras" bundle, then calls refreshUgc, which starts the image,
 * comment, avatar and follow-state loads. Each of these loads runs on a new Thread and posts its
 * result to a Handler field created on the main thread, whose handleMessage updates the views. The
 * handlers share state such as feed, bImg_Cur, isliked and the count strings. Follow, unfollow,
 * comment submit and delete call Common on the click's own thread. Every user action first passes
 * checkLogin, and item 0 of Common.feedUser is taken as the signed-in user.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ItemDetailActivity extends Activity {

	// 返回值定义
	private static final int MSG_SUCCESS = 0;// 获取目标源成功
	private static final int MSG_FAILURE = 1;// 获取目标源失败

	Context context;
	Dialog dlgProgress;
	ImageView img;
	TextView imgCount;
	ImageView imgLike;
	TextView tvLikedCount;
	TextView tvSharedCount;
	Bitmap bImgHead;
	/**
	 * Chosen by LoadImage from the image-quality setting; an empty value means no image is loaded,
	 * and the image click and the gif check both read it.
	 */
	String img_url_show = "";
	String img_url;
	String img_url_o;
	/**
	 * Kept as strings; the like handler parses and rewrites likedCount with Integer.parseInt, so
	 * each must hold a number.
	 */
	String isliked = "0", likedCount = "0", sharedCount = "0";
	/**
	 * Scaled bitmap set by mHandler once the download arrives; sharing and the multi-image viewer
	 * prefer it over the bundle preview.
	 */
	Bitmap bImg_Cur = null;
	/**
	 * Preview decoded from the bundle's "img" bytes, shown as the placeholder until the download
	 * replaces it.
	 */
	Bitmap bmImg = null;
	// 是否仍显示默认图片
	boolean isImgDefault = true;
	TextView txtUserName;
	TextView txtContent;
	ImageView imgHead;
	RelativeLayout layCommentSubmit;
	EditText txtComment;
	RelativeLayout layLoading;
	RelativeLayout layLoading_del;
	ImageView ivGif;

	// ListView相关
	View footItemList;
	SimpleAdapter listAdapter;
	ListView itemlist;
	/**
	 * Recorded by showListNextPage just before a further page is requested.
	 */
	int lastListItemIndex = 0, lastListTop = 0;
	/**
	 * Set while a next-page request is in flight so repeated footer clicks start only one request;
	 * moreHandler clears it.
	 */
	private boolean loadingMore = false;
	/**
	 * ScrollView Y offset saved before loading more; showListView scrolls back to it after every
	 * rebuild, and it is 0 until the first "more".
	 */
	private int morePosition = 0;

	/**
	 * 1-based page index, incremented before each next-page request, so the first footer click
	 * asks for page 2.
	 */
	private int pageCount = 1; // 分页代码
	private int pageSize = 20; // 分页代码
	/**
	 * Comment list: lHandler replaces it, moreHandler appends to it, and a submitted comment is
	 * inserted at its front.
	 */
	RSSFeed feed;
	WebView wvLoading;
	WebView wvLoading_del;

	Button btnUgcFollow, btnUgcUnFollow;
	Button btnUgcRefresh;
	Button btnUgcDelete;

	String usr_id, usr_name, content, lnk_id;
	String pubdate;

	ScrollView svALL;
	LinearLayout layALL, layLike, layShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_ugc_detail);

		context = this;
		// 初始化控件
		img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(img_OnClickListener);
		imgLike = (ImageView) findViewById(R.id.img_like);
		imgLike.setOnClickListener(imgLikeOnClick_listener);
		imgCount = (TextView) findViewById(R.id.imgCount);
		tvLikedCount = (TextView) findViewById(R.id.tv_liked_count);
		tvSharedCount = (TextView) findViewById(R.id.tv_shared_count);
		imgShare = (ImageView) findViewById(R.id.img_share);
		txtComment = (EditText) findViewById(R.id.txt_comment);
		Button btnAt = (Button)findViewById(R.id.btn_at);
		btnAt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dialog dlg = Common.getFriendsDialog(context, "", txtComment);
				dlg.show();
			}
		});
		itemlist = (ListView) findViewById(R.id.lst_comments);
		Button btnComments = (Button) findViewById(R.id.btn_comments);
		btnComments.setOnClickListener(btnComments_listener);

		svALL = (ScrollView) findViewById(R.id.svALL);
		layALL = (LinearLayout) findViewById(R.id.layALL);

		btnUgcRefresh = (Button) findViewById(R.id.btn_ugc_refresh);
		btnUgcRefresh.setOnClickListener(btnUgcRefresh_listener);

		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		wvLoading = (WebView) findViewById(R.id.wvLoading);
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		// A transparent background lets the loading gif sit over the layout. The gif stays hidden
		// until a load starts.
		wvLoading.setBackgroundColor(Color.TRANSPARENT);
		layLoading.setVisibility(View.GONE);

		layLoading_del = (RelativeLayout) findViewById(R.id.layLoading_del);
		wvLoading_del = (WebView) findViewById(R.id.wvLoading_del);
		wvLoading_del.loadUrl("file:///android_asset/loading.gif");
		wvLoading_del.setBackgroundColor(Color.TRANSPARENT);
		layLoading_del.setVisibility(View.GONE);

		// 读取传入参数
		Bundle bundle = getIntent().getBundleExtra("paras");
		// The Intent must carry a "paras" bundle with a non-null "category" and "content" string;
		// they are read without checks.
		lnk_id = bundle.getString("lnk_id");
		usr_id = bundle.getString("usr_id");
		usr_name = bundle.getString("usr_name");
		img_url = bundle.getString("img_url");
		img_url_o = bundle.getString("img_url_o");
		content = bundle.getString("content");
		pubdate = bundle.getString("pubdate");
		String sCategory = bundle.getString("category");
		// category holds liked flag, liked count and shared count separated by commas, and missing
		// or empty parts become "0". For "1,12", isliked is "1", likedCount "12", sharedCount "0".
		// For "1,,", split drops the trailing empty strings, so the length is 1 and both counts
		// are "0".
		String[] arrCategory = sCategory.split(",");
		isliked = arrCategory.length > 0 ? arrCategory[0] : "0";
		likedCount = arrCategory.length > 1 ? arrCategory[1] : "0";
		sharedCount = arrCategory.length > 2 ? arrCategory[2] : "0";
		isliked = isliked.equals("") ? "0" : isliked;
		likedCount = likedCount.equals("") ? "0" : likedCount;
		sharedCount = sharedCount.equals("") ? "0" : sharedCount;
		if (isliked.equals("1")) {
			imgLike.setImageResource(R.drawable.ic_like);
		} else {
			imgLike.setImageResource(R.drawable.ic_unlike);
		}
		System.out.println("isliked:" + isliked);

		SerBitmap serImgHead = null;
		// The bitmap arrives as serialized bytes and is decoded here.
		if (bundle.getSerializable("img") != null) {
			bmImg = BytesBitmap
					.getBitmap(((SerBitmap) bundle.getSerializable("img"))
							.getBitmapBytes());
		}

		tvLikedCount.setText(likedCount + " "
				+ getResources().getString(R.string.like));
		tvSharedCount.setText(sharedCount + " "
				+ getResources().getString(R.string.share));

		imgShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareUgc();
			}
		});

		layLike = (LinearLayout) findViewById(R.id.lay_like);
		layLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setLike();
			}
		});
		layShare = (LinearLayout) findViewById(R.id.lay_share);
		layShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareUgc();
			}
		});
		// When no avatar comes in the bundle, LoadHeadImage fetches it from the server instead.
		if (bundle.getSerializable("headimage") == null) {
			serImgHead = null;
		} else {
			serImgHead = (SerBitmap) bundle.getSerializable("headimage");
		}
		if (serImgHead != null)
			bImgHead = BytesBitmap.getBitmap(serImgHead.getBitmapBytes());

		TextView txtPubDate = (TextView) findViewById(R.id.txt_pubdate);
		txtUserName = (TextView) findViewById(R.id.txt_username);
		txtContent = (TextView) findViewById(R.id.txt_content);
		txtPubDate.setText(pubdate);
		// 点击链接支持
		String sContentLink = content
				.replace("href='d1user.aspx", "href='"+Common.C_SiteName_EXT+"/d1user.aspx");
		txtContent.setText(Html.fromHtml(sContentLink));
		txtContent.setMovementMethod(LinkMovementMethod.getInstance());

		imgHead = (ImageView) findViewById(R.id.img_head);
		imgHead.setOnClickListener(imgHeadOnClick_listener);

		btnUgcFollow = (Button) findViewById(R.id.btn_ugc_follow);
		btnUgcFollow.setOnClickListener(btnUgcFollow_listener);
		btnUgcUnFollow = (Button) findViewById(R.id.btn_ugc_unfollow);
		btnUgcUnFollow.setOnClickListener(btnUgcUnFollow_listener);
		btnUgcDelete = (Button) findViewById(R.id.btn_ugc_delete);
		btnUgcDelete.setOnClickListener(btnUgcDelete_listener);
		// The button's text is its mode: btnUgcDelete_listener compares the text to decide between
		// delete and share, so the owner check below changes both label and action.
		btnUgcDelete.setText(R.string.share);
		// 自己发布的UGC
		if (Common.feedUser != null) {
			// Item 0's lnk_id is the signed-in user's id; matching the author's id marks the item
			// as the user's own.
			if (Common.feedUser.getItem(0).getLnk_id().equals(usr_id)) {
				btnUgcDelete.setText(R.string.delete);
				// 不显示关注用户按钮
				btnUgcFollow.setVisibility(View.GONE);
				btnUgcUnFollow.setVisibility(View.GONE);
			}
		}

		layCommentSubmit = (RelativeLayout) findViewById(R.id.lay_comment_submit);
		Button btnComment = (Button) findViewById(R.id.btnComment);
		btnComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin()) {
					// Toggles the comment panel. The scroll is posted so it runs after the layout
					// has measured the panel, and layALL's height is then current.
					layCommentSubmit
							.setVisibility(layCommentSubmit.getVisibility() == View.GONE ? View.VISIBLE
									: View.GONE);

					svALL.post(new Runnable() {

						@Override
						public void run() {
							// 滚到底部
							svALL.scrollTo(0, layALL.getHeight());
						}
					});
				}
			}
		});

		ivGif = (ImageView) findViewById(R.id.img_gif);
		
		// The click is logged on a separate thread and its result is ignored.
		new Thread(new Runnable() {
			public void run() {
				// 点击统计
				Common.LogLinkClick(lnk_id, "1");
			}
		}).start();

		// 更新Ugc明细
		refreshUgc();
	}

	// 图片加载
	private Handler mHandler = new Handler() {
		// Receives the bitmap from LoadImage's thread; a null bitmap leaves the placeholder
		// showing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg != null) {
					bImg_Cur = (Bitmap) msg.obj;
					// Images wider than half the screen are scaled to screen width minus 10,
					// narrower ones to half the width. With screenWidth 720, a 500 px image gets
					// target 710 and a 300 px image gets target 360.
					if (bImg_Cur != null) {
						// 按屏幕宽度缩放
						if (bImg_Cur.getWidth() > Common.screenWidth / 2)
							bImg_Cur = Common.ImgScale(bImg_Cur, "W",
									Common.screenWidth - 10);
						else
							bImg_Cur = Common.ImgScale(bImg_Cur, "W",
									Common.screenWidth / 2);

						img.setImageBitmap(bImg_Cur);

						// 渐变动画
						Animation anim = AnimationUtils.loadAnimation(context,
								R.anim.alpha);
						img.setAnimation(anim);
						
						// Common.arrImg_O is static shared state. Showing imgCount also switches
						// the image click from the single-image dialog to ImgSwitchActivity.
						if(Common.arrImg_O.length>1){
							imgCount.setVisibility(View.VISIBLE);
							imgCount.setText(String.valueOf(Common.arrImg_O.length)+getResources().getString(R.string.imgCount));
						}

						isImgDefault = false;
						
						// The gif marker depends only on the URL ending in ".gif", in any letter
						// case.
						if(img_url_show.toLowerCase().endsWith(".gif")){
							ivGif.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
		}
	};

	// 关注状态
	private Handler fHandler = new Handler() {
		// Reply of the "get" follow query: "1" or "3" shows the unfollow button, and any other
		// non-null reply shows follow.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg.obj != null) {
					String sRet = msg.obj.toString();
					if ("1".equals(sRet) || "3".equals(sRet)) {
						btnUgcFollow.setVisibility(View.GONE);
						btnUgcUnFollow.setVisibility(View.VISIBLE);
					} else {
						btnUgcFollow.setVisibility(View.VISIBLE);
						btnUgcUnFollow.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	};
	// 首页
	private Handler lHandler = new Handler() {
		// The first comment page replaces feed outright, then the list is rebuilt.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				feed = (RSSFeed) msg.obj;
				showListView(false);
				break;
			}
		}
	};
	// 下一页
	private Handler moreHandler = new Handler() {
		// Appends the next page to the existing feed, rebuilds the list and resets the footer
		// label and loadingMore.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				RSSFeed feedPage = (RSSFeed) msg.obj;
				for (int i = 0; i < feedPage.getItemcount(); i++) {
					feed.addItem(feedPage.getItem(i));
				}
				showListView(false);
				tvMore.setText(R.string.showMore);
				loadingMore = false;
				break;
			}
		}
	};

	private Handler sHandler = new Handler() {
		public void handleMessage(Message msg) {
			btnUgcDelete.setVisibility(View.VISIBLE);
			layLoading_del.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg == null || msg.obj == null || msg.obj.toString().contains("error")) {
					showError(R.string.share_d1page_failed);
				} else {
					showError(R.string.share_d1page_success);
					sharedCount = String
							.valueOf(Integer.parseInt(sharedCount) + 1);
					tvSharedCount.setText(sharedCount + " "
							+ getResources().getString(R.string.share));
				}
				break;
			// 失败
			case MSG_FAILURE:
				showError(Integer.valueOf(msg.obj.toString()));
				break;
			}
		}
	};
	/**
	 * A null reply or one containing "error" counts as failure. Otherwise the state flips from the
	 * current isliked: with isliked "0" and likedCount "4", the result is "1" and "5", and
	 * unliking goes back the same way.
	 */
	private Handler likeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg == null || msg.obj == null
						|| msg.obj.toString().contains("error")) {
					showError(R.string.like_failed);
				} else {
					if (isliked.equals("0")) {
						showError(R.string.like_success);
						imgLike.setImageResource(R.drawable.ic_like);

						likedCount = String
								.valueOf(Integer.parseInt(likedCount) + 1);
						isliked = "1";
					} else {
						showError(R.string.unlike_success);
						imgLike.setImageResource(R.drawable.ic_unlike);

						likedCount = String
								.valueOf(Integer.parseInt(likedCount) - 1);
						isliked = "0";
					}
					tvLikedCount.setText(likedCount + " "
							+ getResources().getString(R.string.like));
				}

				break;
			// 失败
			case MSG_FAILURE:
				showError(Integer.valueOf(msg.obj.toString()));
				break;
			}
		}
	};
	// 显示对话框
	private Handler iHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg.obj != null) {
					Dialog dlg = (Dialog) msg.obj;
					dlg.show();
				}
				break;
			}
		}
	};

	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = Drawable.createFromPath(source);
			// 设置显示图片大小
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	/**
	 * Opens the author's UGCActivity page only for a logged-in user who is not the author.
	 */
	private OnClickListener imgHeadOnClick_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 用户登录判断
			if (checkLogin()) {
				// 如果不是自己
				if (!usr_id.equals(Common.feedUser.getItem(0).getLnk_id())) {
					// 启动UGC个人中心
					Intent it = new Intent(context, UGCActivity.class);
					it.putExtra("ugc_uid", usr_id);
					startActivityForResult(it, 0);
				}
			}
		}
	};

	private OnClickListener imgLikeOnClick_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setLike();
		}
	};

	private OnClickListener btnUgcFollow_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 用户登录判断
			if (checkLogin() == false) {
				return;
			}
			// Runs on the main thread; a null or empty reply counts as failure, and "".equals is
			// tested first, so null is handled.
			String sRet = Common.setFollow(Common.feedUser.getItem(0)
					.getLnk_id(), usr_id, "set");

			if ("".equals(sRet) || sRet == null) {
				Toast.makeText(context, R.string.follow_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.follow_success,
						Toast.LENGTH_SHORT).show();
				btnUgcFollow.setVisibility(View.GONE);
				btnUgcUnFollow.setVisibility(View.VISIBLE);
			}
		}
	};

	private OnClickListener btnUgcUnFollow_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 用户登录判断
			if (checkLogin() == false) {
				return;
			}
			// Same as follow with "un"; on success the two buttons swap back.
			String sRet = Common.setFollow(Common.feedUser.getItem(0)
					.getLnk_id(), usr_id, "un");
			if ("".equals(sRet) || sRet == null) {
				Toast.makeText(context, R.string.unfollow_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.unfollow_success,
						Toast.LENGTH_SHORT).show();
				btnUgcFollow.setVisibility(View.VISIBLE);
				btnUgcUnFollow.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Only one of the two text checks can match, so a click performs delete or share, never both.
	 */
	private OnClickListener btnUgcDelete_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 用户登录判断
			if (checkLogin()) {
				// 拥有者可删除
				if (btnUgcDelete.getText().equals(
						getResources().getString(R.string.delete)))
					deleteUgc();
				// 用户可分享
				if (btnUgcDelete.getText().equals(
						getResources().getString(R.string.share)))
					shareUgc();
			}
		}
	};
	private OnClickListener btnUgcRefresh_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 更新Ugc明细
			refreshUgc();
		}
	};

	/**
	 * Shows a progress dialog, then posts the work 500 ms later on the main thread. With no image
	 * count visible, the full image is fetched with Common.getImageO and falls back to bImg_Cur.
	 * Otherwise the current bitmap is serialized as "img0" and ImgSwitchActivity is started. The
	 * outer catch swallows any exception.
	 */
	private OnClickListener img_OnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			try {
				dlgProgress = Common.getProgressDialog(context);
				dlgProgress.show();

				if (imgCount.getVisibility() == View.GONE) {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							Bitmap bm = Common
									.getImageO(img_url_show, false);
							if (bm == null)
								bm = bImg_Cur;
							
							Dialog dlg = Common.getImageDialog(context, bm,
									img_url_show, dlgProgress);
							if (dlg != null)
								dlg.show();
						}
					}, 500);

				} else {
					// 多图显示
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								Intent intent = new Intent(context,
										ImgSwitchActivity.class);
								// 序列化,自定义类要实现Serializable接口
								SerBitmap serImg0 = new SerBitmap(BytesBitmap.getBytes(bImg_Cur), "image0.png");
								intent.putExtra("img0", serImg0);
								intent.putExtra("content", content);
								intent.putExtra("lid", lnk_id);
								intent.putExtra("tid", "1");
								context.startActivity(intent);
								if (dlgProgress != null)
									dlgProgress.cancel();
							} catch (Exception ex) {
								if (dlgProgress != null)
									dlgProgress.cancel();
							}
						}
					}, 500);
				}
			} catch (Exception ex) {
			}
		}
	};

	private OnClickListener footMoreItemList_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showListNextPage();
		}
	};

	//取消按钮
	Button btnShareCancel;
	//分享按钮
	Button btnShareTo;
	//from D1Page
	CheckBox chkD1page;
	
	//分享菜单对话框
	AlertDialog dlgShare0;
	Dialog dlgShare;
	ImageView imgShare;
	EditText edtContent;
	
	String sShareContent;
	// 默认分享内容
	String sContentShare_default = "";
	int ContentEdit_Length = 200;
	//原链接
	String sLink_Org = "";
	/**
	 * Submits a comment for a logged-in user: a blank trimmed text does nothing, and more than 140
	 * trimmed characters shows a toast instead. An empty reply from uploadContent counts as
	 * success, unlike the like call.
	 */
	private Button.OnClickListener btnComments_listener = new Button.OnClickListener() {
		public void onClick(View v) {
			// 用户登录判断
			if (checkLogin()) {
				// 判断内容不为空
				if (!"".equals(txtComment.getText().toString().trim())) {
					// 判断长度不超标
					if (txtComment.getText().toString().trim().length() > 140) {
						Toast.makeText(context, R.string.over_length,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// 提交评论
					String comment = txtComment.getText().toString().trim();
					String URL = Common.C_SiteName + "/facade/su_cmt.ashx";

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("t",
							"YOUR_APP_TOKEN"));
					params.add(new BasicNameValuePair("lid", lnk_id));
					params.add(new BasicNameValuePair("tid", "1"));// tid,1为UGC
					params.add(new BasicNameValuePair("ct", comment));
					params.add(new BasicNameValuePair("uid",
							Common.feedUser.getItem(0).getLnk_id()));

					// The upload runs on the main thread, so the click blocks until it returns.
					String sRet = Common.uploadContent(URL, params);
					if ("".equals(sRet)) {
						showError(R.string.publish_success);
						txtComment.setText("");

						// 提交成功则更新列表
						if (feed != null) {
							// On success the list is not reloaded: a local item with the user's
							// description as author and the current date goes to position 0.
							RSSItem item = new RSSItem();
							item.setAuthor(Common.feedUser.getItem(0)
									.getDescription());
							item.setPubdate(Common.getDateNow());
							item.setDescription(comment);
							feed.addItemAt(0, item);
							showListView(false);
						}

						svALL.post(new Runnable() {

							@Override
							public void run() {
								// 滚到底部
								svALL.scrollTo(0, layALL.getHeight());
							}
						});

					} else {
						showError(R.string.publish_failed);
					}
				}
			}
		}
	};

	/**
	 * Sends act "1" when not yet liked and "0" when liked, on a worker thread; likeHandler flips
	 * isliked only after the reply.
	 */
	private void setLike() {
		// 用户登录判断
		if (checkLogin()) {
			// 点赞
			new Thread(new Runnable() {
				public void run() {
					String URL = Common.C_SiteName + Common.C_RECMD_URL;

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("t",
							"YOUR_APP_TOKEN"));
					params.add(new BasicNameValuePair("lid", lnk_id));
					params.add(new BasicNameValuePair("ct", ""));
					params.add(new BasicNameValuePair("uid",
							Common.feedUser.getItem(0).getLnk_id()));
					params.add(new BasicNameValuePair("tid", "1"));// tid,1为UGC
					params.add(new BasicNameValuePair("aid", "1"));
					params.add(new BasicNameValuePair("act", isliked.equals(
							"0") ? "1" : "0"));

					String sRet = Common.uploadContent(URL, params);
					likeHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();
				}
			}).start();
		}
	}

	// 未登录，跳转到登录页
	boolean checkLogin() {
		// With no signed-in user it shows a toast, opens LoginRegActivity and returns false so
		// callers stop. A true result guarantees Common.feedUser is non-null.
		if (Common.feedUser == null) {
			Toast.makeText(context, R.string.please_login_or_reg,
					Toast.LENGTH_SHORT).show();
			Intent it = new Intent(context, LoginRegActivity.class);
			startActivityForResult(it, 0);
			return false;
		} else {
			return true;
		}
	}

	private void deleteUgc() {
		// Deletes the row of t_lnkugc keyed by lnk_id. A reply containing "error" is failure;
		// success reports RESULT_OK to the launching activity and closes this screen.
		String sRet = Common.entityDelete("t_lnkugc", "lnk_id", lnk_id);
		if (sRet.contains("error"))
			showError(R.string.delete_failed);
		else {
			showError(R.string.delete_success);
			setResult(RESULT_OK);
			finish();
		}
	}

	private void shareUgc() {
		// 用户登录判断
		if (checkLogin()) {
			// Shares the plain text of the content with the scaled bitmap if loaded, else the
			// preview. It passes the thumbnail URL img_url and an offset from the button's top
			// padding plus height.
			String sContent = Common.getPlainText(content);

			// 转换特殊字符，默认内容
			sContentShare_default = sContent;

			Bitmap img0 = null;
			if (bImg_Cur != null)
				img0 = bImg_Cur;
			else
				img0 = bmImg;

			String img_onLine = img_url;

			Common.showShareDialog(context, ItemDetailActivity.this, "1", lnk_id,
					sContent, img0, sLink_Org, img_onLine,
					btnUgcDelete.getPaddingTop()+btnUgcDelete.getHeight(),null);
		}
	}

	// 更新Ugc明细
	private void refreshUgc() {
		// 刷新按钮字样
		btnUgcRefresh.setVisibility(View.GONE);
		// Only the comment load ends the spinner: showListView hides layLoading and shows the
		// refresh button again, whatever the image, avatar and follow loads do.
		layLoading.setVisibility(View.VISIBLE);
		//图片
		LoadImage();
		//评论
		LoadComments();
		//头像
		LoadHeadImage();
		//关注
		LoadFollow();
	}

	private void LoadFollow() {
		// 未登录或查看自己则不处理
		if (Common.feedUser == null) {
			return;
		}
		// Follow state is not queried when logged out, when the author id is empty, or when
		// viewing one's own item.
		if ("".equals(usr_id)) {
			return;
		}
		if (Common.feedUser.getItem(0).getLnk_id().equals(usr_id)) {
			return;
		}
		// 判断是否关注用户
		new Thread(new Runnable() {
			public void run() {
				String sRet = Common.setFollow(
						Common.feedUser.getItem(0).getLnk_id(), usr_id, "get");
				fHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();// 成功
			}
		}).start();
	}

	private void LoadHeadImage() {
		// 头像
		if (bImgHead != null) {
			// A bundle avatar is shown with the bundle's user name. Otherwise a placeholder
			// appears and Common.getUser is fetched, and uHandler sets a rounded avatar and the
			// fetched title as name. With an empty usr_id neither happens.
			imgHead.setImageBitmap(bImgHead);
			txtUserName.setText(usr_name);
		} else {
			if (!"".equals(usr_id)) {
				imgHead.setImageBitmap(Common.getNoheadImage());
				// 获取头像
				new Thread(new Runnable() {
					public void run() {
						RSSFeed uFeed = Common.getUser(usr_id);
						uHandler.obtainMessage(MSG_SUCCESS, uFeed).sendToTarget();// 成功
					}
				}).start();
			}
		}
	}

	private void LoadImage() {
		// 图片
		img.setImageBitmap(bmImg == null ? Common.getDashImage() : bmImg);

		String sImgURL_O = "";

		// The original-image URL is derived only when img_url_o is non-empty; otherwise quality 3
		// yields an empty URL and hides the image.
		if (img_url_o.length() > 0) {
			sImgURL_O = Common.getDefault_ImgURL_O(img_url_o, true);
		}

		// 图片显示质量
		int Img_Q = 3;
		// On WiFi quality stays 3 (original); otherwise it comes from the settings. 0 hides the
		// image, 1 and 2 both use the thumbnail img_url, and any other value keeps the previous
		// img_url_show.
		Common.checkNetworkInfo(this);
		// 非WIFI按照系统设置
		if (Common.bWIFI == false) {
			Img_Q = Common.theSettings.getImg_Q();
		}
		switch (Img_Q) {
		case 0:// 不显示图片
			img_url_show = "";
			break;
		case 1:// 流量
			img_url_show = img_url; //缩略图
			break;
		case 2:// 平衡
			img_url_show = img_url;
			break;
		case 3:// 高质量
			img_url_show = sImgURL_O;
			break;
		}

		// Any non-empty URL is downloaded on a worker thread and delivered to mHandler; an empty
		// one hides both the image and the image count.
		if (!"".equals(img_url_show)){
			new Thread(new Runnable() {
				public void run() {
					Bitmap bm = Common.getImageO(img_url_show, true);
					mHandler.obtainMessage(MSG_SUCCESS, bm).sendToTarget();// 成功
				}
			}).start();
		}else
		{
			img.setVisibility(View.GONE);
			imgCount.setVisibility(View.GONE);
		}
	}

	
	private void LoadComments() {
		// 首页
		new Thread(new Runnable() {
			public void run() {
				// This local feed shadows the field; the field is only set when lHandler receives
				// the result. The page fetched is the current pageCount.
				RSSFeed feed = Common.getFeed_Comment(context, lnk_id, "1",
						pageCount, pageSize, 0);
				lHandler.obtainMessage(MSG_SUCCESS, feed).sendToTarget();// 成功
			}
		}).start();
	}

	private Handler uHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 成功
			case MSG_SUCCESS:
				// Only item 0 of the returned feed is read; a missing avatar keeps the placeholder
				// while the name is still set.
				RSSFeed uFeed = (RSSFeed) msg.obj;
				if (uFeed != null) {
					// 图片
					Bitmap bImg = uFeed.getItem(0).getImg();
					// 有头像则显示
					if (bImg != null) {
						imgHead.setImageBitmap(Common.ImgtoRoundCorner(bImg, 5));
					}
					// 用户名显示
					txtUserName.setText(uFeed.getItem(0).getTitle());
				}
				break;
			}
		}
	};

	// 展示视图
	private void showListView(boolean showDefault) {
		try {
			// true builds a one-item feed with the refresh message; false adds the "more" footer
			// when needed. The adapter is rebuilt each time, mapping author, pubdate and
			// description to the row views.
			if (showDefault) {
				feed = new RSSFeed();
				RSSItem itm = new RSSItem();
				itm.setTitle(getResources().getString(R.string.dataRefresh));
				itm.setDescription("");
				feed.addItem(itm);
			} else
				addListMoreFoot();

			listAdapter = new SimpleAdapter(this,
					feed.getAllItemsForListView(), R.layout.vlist_ugc_comment,
					new String[] { "author",// 作者
							"pubdate",// 评论时间
							"description" },// 内容
					new int[] { R.id.txt_username,// 作者
							R.id.txt_pubdate,// 评论时间
							R.id.txt_content });// 内容

			// 显示视图
			itemlist.setAdapter(listAdapter);

			Common.setListViewHeight(itemlist);
			
			// Posted so the scroll happens after the new list height is laid out, keeping the
			// reader's place after a next page.
			svALL.post(new Runnable() {

				@Override
				public void run() {
					// 恢复滚动位置
					svALL.scrollTo(0, morePosition);
				}
			});

			btnUgcRefresh.setVisibility(View.VISIBLE);
			layLoading.setVisibility(View.GONE);
		} catch (Exception e) {
			// On any exception the list is emptied.
			System.out.println("error showListView"+":"+e.getMessage()+","+feed);
			itemlist.setAdapter(null);
		}
	}

	private void addListMoreFoot() {
		// 点击更多后不用再addFoot
		if (itemlist.getFooterViewsCount() < 1) {
			// 判断feed中的项大于pageSize才显示更多页脚
			if (feed.getItemcount() >= pageSize) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				footItemList = inflater
						.inflate(R.layout.list_more, null, false);
				// 设置监听器
				footItemList.setOnClickListener(footMoreItemList_OnClickListener);
				// 添加页脚
				itemlist.addFooterView(footItemList);
			}
		}
	}

	TextView tvMore;

	// 显示更多
	private void showListNextPage() {
		// tvMore is looked up through the activity, so it finds the footer's label only after
		// addListMoreFoot has inflated it.
		if (!loadingMore) {
			loadingMore = true;
			tvMore = (TextView) findViewById(R.id.txtMore);
			tvMore.setText(R.string.dataRefresh);
			pageCount++;

			// 滚动条位置
			morePosition = svALL.getScrollY();
			// 先找到第一个显示项的，也就是第一个可见的
			lastListItemIndex = itemlist.getFirstVisiblePosition();
			// 顶部
			View v = itemlist.getChildAt(0);
			lastListTop = (v == null) ? 0 : v.getTop();

			new Thread(new Runnable() {
				public void run() {
					RSSFeed feedPage = Common.getFeed_Comment(context, lnk_id,
							"1", pageCount, pageSize, 0);
					moreHandler.obtainMessage(MSG_SUCCESS, feedPage)
							.sendToTarget(); // 成功
				}
			}).start();
		}
	}

	// 显示错误信息
	private void showError(int resId) {
		// A resource id of 0 shows nothing.
		if (resId != 0)
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

}
