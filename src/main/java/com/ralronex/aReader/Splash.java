/*
 * Serves as the app's start screen: it shows a background image, a counter line and, on WiFi, a
 * rotating strip of cover pictures, and it opens the other sections from a slide-out menu.
 * onCreate wires the views, then starts worker threads for the pushed background, the counter
 * text, the upgrade check and the UGC badge; each thread hands its result to a main-thread Handler
 * that updates the views. Ten seconds after creation, and only on WiFi, ccRunnable runs
 * changeCover once. That call fills the lnk_id-keyed maps and arrLnkid_index, after which
 * tvCountHandler builds the thumbnails and ShowNextItem cycles the covers every six seconds. A
 * separate ten-second countdown opens actGroup unless startGroup has already run; onResume re-arms
 * it and onPause clears it.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.ralronex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Splash extends Activity {
	/**
	 * Message.what values for the result handlers; only MSG_SUCCESS is sent and handled in this
	 * class.
	 */
	private static final int MSG_FAILURE = 1;
	private static final int MSG_SUCCESS = 0;
	public static final int REQUEST_CODE_LOGIN_REG = 1;
	private final int SPLASH_DISPLAY_LENGTH = 60000;
	/**
	 * Static handles set to this activity in onCreate; the runnables and handlers here use
	 * Splash.context to load animations and to build views and dialogs.
	 */
	static Context context = null;
	public static Splash SplashAct;
	public static boolean isVisible = false;
	int iCurClip = 0;
	String[] arrClip = null;
	String[] arrCoverContent = null;

	private Handler dHandler = new Handler();
	ProgressDialog pBarDownload;
	ImageView iv;
	RelativeLayout layMain;
	ImageView ivStart;
	TextView txtSentence;

	/**
	 * Cover data keyed by lnk_id, filled by changeCover on its worker thread. mapLnk_id maps each
	 * id to itself, so its keys list every cover whose image was tall enough.
	 */
	Map<String, String> mapLnk_id = new HashMap<String, String>();
	Map<String, String> mapTitle = new HashMap<String, String>();
	Map<String, String> mapContent = new HashMap<String, String>();
	Map<String, Bitmap> mapBitmap = new HashMap<String, Bitmap>();
	Map<String, TextView> mapTvCount = new HashMap<String, TextView>();
	/**
	 * Display order of the covers, built from mapLnk_id's keys after loading, so it follows
	 * HashMap iteration order rather than feed order; iCurCover indexes into it.
	 */
	String[] arrLnkid_index = null;
	TextView txtHot;

	/**
	 * Opens whatever URL string is stored as txtHot's tag with an ACTION_VIEW intent; any failure,
	 * such as an absent tag, is only printed.
	 */
	private View.OnClickListener txtHot_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(txtHot.getTag().toString());
				intent.setData(content_url);
				startActivity(intent);
			} catch (Exception ex) {
				System.out.println("error txtLoadingToday_listener:" + ex.getMessage());
			}
		}
	};

	int iCurCover = 0;
	GestureDetector gestureDetector;
	GestureDetector menuGestureDetector;
	FrameLayout layMenuStart;
	LinearLayout layMenu;
	ImageButton ivMenu;
	/**
	 * True while changeCover parses and downloads; together with arrCoverContent being set, it
	 * keeps ccRunnable from starting a second load.
	 */
	boolean bCoverOnLoading = false;
	ProgressBar pbFocus;
	LinearLayout layHot;
	LinearLayout layGallary;
	LinearLayout laySlideCount;
	TextView tvCount;
	RelativeLayout layCount;

	int iCur = 0;
	/**
	 * Delay in ms before ccRunnable first tries to load covers.
	 */
	int iccMis = 10000;
	int iCur_SubId = 0;

	TextView tvBadgeUgc;// UGC圈子消息通知

	RelativeLayout composerButtonsShowHideButton;
	RelativeLayout composerButtonsWrapper;
	ImageView composerButtonsShowHideButtonIcon;
	boolean areButtonsShowing;

	/**
	 * 捕获按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is consumed here; every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms, for example after 1500 ms, finishes the activity and ends the
			// process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(context, getResources().getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The static context is assigned before Common.InitParas and before any listener or thread
		// that reads Splash.context.
		context = this;
		SplashAct = this;

		Common.InitParas(context);// 必须先做

		Intent intent = getIntent();
		// When launched with a lnk_id extra, the detail screen opens at once with that id and
		// isnotify (default 0), while this screen still sets itself up underneath.
		if (intent != null) {
			String lnk_id = intent.getStringExtra("lnk_id");
			int isNotify = intent.getIntExtra("isnotify", 0);
			if (lnk_id != null) {
				Intent intentS = new Intent(context, ActivityShowDescription.class);
				intentS.putExtra("lnk_id", lnk_id);
				intentS.putExtra("isnotify", isNotify);
				startActivity(intentS);// 小图浏览
			}
		}

		iv = (ImageView) findViewById(R.id.img);
		iv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadCover();
			}
		});
		// Touches on the cover go through gestureDetector, where CommonGestureListener turns
		// horizontal flings into cover changes.
		iv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// The page background, the counter box and the start image all lead to startGroup.
		layMain = (RelativeLayout) findViewById(R.id.layMain);
		layMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGroup();
			}
		});
		txtSentence = (TextView) findViewById(R.id.txt_sentence);
		txtSentence.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadCover();
			}
		});
		pbFocus = (ProgressBar) findViewById(R.id.pb_focus);
		laySlideCount = (LinearLayout) findViewById(R.id.lay_slidecount);
		layGallary = (LinearLayout) findViewById(R.id.lay_gallary);

		layMenuStart = (FrameLayout) findViewById(R.id.lay_menu_start);
		layMenuStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenu();
			}
		});
		layMenuStart.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return menuGestureDetector.onTouchEvent(event);
			}
		});
		layMenu = (LinearLayout) findViewById(R.id.lay_menu);
		ivMenu = (ImageButton) findViewById(R.id.img_menu);
		ivMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenu();
			}
		});

		ivMenu.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return menuGestureDetector.onTouchEvent(event);
			}
		});

		tvBadgeUgc = (TextView) findViewById(R.id.tv_badge_ugc);

		tvCount = (TextView) findViewById(R.id.tv_count);
		layCount = (RelativeLayout) findViewById(R.id.lay_count);
		layCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGroup();
			}
		});

		ivStart = (ImageView) findViewById(R.id.img_start);
		ivStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				startGroup();

			}
		});
		// Alpha 200 of 255 leaves the start image slightly see-through.
		ivStart.setAlpha(200);

		gestureDetector = new GestureDetector(new CommonGestureListener());
		menuGestureDetector = new GestureDetector(new MenuGestureListener());
		// setPushBg calls Common.checkNetworkInfo before the later calls read Common.bWIFI and
		// Common.bMobile. An exception anywhere in this block is swallowed and skips the remaining
		// steps.
		try {
			setPushBg();

			changeSentence();

			setMenuAction();
			versionCheck();
			badgeCheck();
			// The first cover load is tried after iccMis (10000 ms); the ten-second group
			// countdown is posted at the same time.
			ccHandler.postDelayed(ccRunnable, iccMis);

			groupHandler.postDelayed(groupRunnable, 10000);

			// 自动清缓
			new Thread(new Runnable() {

				public void run() {
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// A yyyy-MM-dd date ends in 1 on days 01, 11, 21 and 31, so the cache is
					// cleared on those days, off the main thread.
					if (sDateFormat.format(new Date()).endsWith("1")) {
						Common.clearCache();
					}
				}
			}).start();

		} catch (Exception ex) {

		}
	}

	// 每2秒给菜单图标重新加一次淡入动画
	Handler csHandler = new Handler();
	Runnable csRunnable = new Runnable() {

		public void run() {
			Animation anmiAlpha = AnimationUtils.loadAnimation(Splash.context, R.anim.alpha);
			composerButtonsShowHideButtonIcon.setAnimation(anmiAlpha);
			csHandler.postDelayed(this, 2000);
		}
	};

	/**
	 * 启动群
	 */
	void startGroup() {
		// The handler and runnable are nulled, not only unscheduled. onResume and onPause check
		// groupHandler for null, so they never re-arm the countdown once the group screen has been
		// opened.
		if (groupHandler != null) {
			groupHandler.removeCallbacks(groupRunnable);
			groupRunnable = null;
			groupHandler = null;
		}

		Intent intent = new Intent(Splash.this, actGroup.class);
		startActivity(intent);

	}

	/**
	 * Posted with a 10000 ms delay; it opens the group screen automatically if the user stays on
	 * this screen that long.
	 */
	Runnable groupRunnable = new Runnable() {

		public void run() {
			startGroup();

		}
	};
	Handler groupHandler = new Handler();

	int[] bgArray = new int[] { R.drawable.img_dft, R.drawable.img_dft, R.drawable.img_dft, R.drawable.img_dft,
			R.drawable.img_dft };
	int[] btnArray = new int[] { R.drawable.img_dft };

	void setPushBg() {
		try {
			// The index comes from Common.getRandomInt. btnArray is read modulo its length, so
			// with one entry every bgIndex, for example 3, maps to 0.
			int bgIndex = Common.getRandomInt(0, bgArray.length - 1);
			layMain.setBackgroundDrawable(getResources().getDrawable(bgArray[bgIndex]));
			ivStart.setImageDrawable(getResources().getDrawable(btnArray[bgIndex % btnArray.length]));

			// 网络可用的话再获取
			Common.checkNetworkInfo(Splash.context);
			// The pushed background is fetched only when a network is up; the result, possibly
			// null, goes to bgHandler.
			if (Common.bWIFI || Common.bMobile) {
				new Thread(new Runnable() {

					public void run() {
						// 获取背景图片
						Bitmap bm = Common.getImage(Common.C_SiteName_EXT + Common.C_URL_BG_PUSH, false);
						bgHandler.obtainMessage(MSG_SUCCESS, bm).sendToTarget();

					}
				}).start();
			}
		} catch (Exception ex) {

		}

	}

	private Handler bgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// A null bitmap leaves the random local background in place.
				if (msg != null && msg.obj != null) {
					Bitmap bm = (Bitmap) msg.obj;
					layMain.setBackgroundDrawable(Common.Bitmap2Drawable(bm));
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The receiver held in Common is unregistered only when one was set.
		if (Common.mReceiver != null) {
			unregisterReceiver(Common.mReceiver);
		}
		// 退出时时别忘了调用此方法
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	void showNewsActivity() {
		try {
			Intent intent = new Intent(Splash.this, TypeList.class);
			startActivity(intent);
		} catch (Exception ex) {
			System.out.println("error showNewsActivity.setOnClickListener:" + ex.getMessage());
		}

	}

	/**
	 * Binds the six icons in the slide-out menu; the UGC icon also hides the unread badge as it
	 * opens UGCActivity on tab 0.
	 */
	void setMenuAction() {
		ImageButton iconNews = (ImageButton) findViewById(R.id.mnu_news);
		iconNews.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showNewsActivity();
			}
		});
		ImageButton iconUgc = (ImageButton) findViewById(R.id.mnu_ugc);
		iconUgc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Splash.this, UGCActivity.class);
				intent.putExtra("tabIndex", 0);
				startActivity(intent);
				tvBadgeUgc.setVisibility(View.GONE);
			}
		});
		ImageButton iconDis = (ImageButton) findViewById(R.id.mnu_discovery);
		iconDis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Splash.this, actDiscovery.class);
				startActivity(intent);
			}
		});

		ImageButton iconApp = (ImageButton) findViewById(R.id.mnu_app);
		iconApp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(Splash.this, actAppUnion.class);
				startActivity(intent);
			}
		});
		ImageButton iconSettings = (ImageButton) findViewById(R.id.mnu_settings);
		iconSettings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showSettings();
			}
		});
		ImageButton iconAbout = (ImageButton) findViewById(R.id.mnu_about);
		iconAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowAboutDialog();
			}
		});

	}

	/**
	 * Starts true, so the first showMenu call slides the menu up and each later call alternates
	 * direction.
	 */
	boolean bShowMenu = true;

	void showMenu() {
		  // The travel distance is the menu's layout height less 5 px, e.g. 105 gives 100.
		  // getLayoutParams().height is read as pixels, so layMenu needs a fixed height.
		  int iOffsetY = layMenu.getLayoutParams().height - 5;
		  TranslateAnimation anmiTrans = null;
		  if (this.bShowMenu){
		     anmiTrans = new TranslateAnimation(0, 0, 0, -iOffsetY);
		     anmiTrans.setAnimationListener(new Animation.AnimationListener() {
		      @Override
		      public void onAnimationStart(Animation animation) {}
		      @Override
		      public void onAnimationRepeat(Animation animation) {}
		      @Override
		      public void onAnimationEnd(Animation animation) {
		       // A translate animation only moves the drawing. At its end the animation is cleared
		       // and the view is laid out with its top at -iOffsetY, so it stays where the slide
		       // ended.
		       layMenuStart.clearAnimation();
		       layMenuStart.layout(layMenuStart.getLeft(), -iOffsetY, layMenuStart.getRight(), layMenuStart.getBottom());
		      }
		    });
		  }else{
		    // Moves from iOffsetY above to iOffsetY below the current layout, then pins the top
		    // back at 0.
		    anmiTrans = new TranslateAnimation(0, 0, -iOffsetY, iOffsetY);
		    anmiTrans.setAnimationListener(new Animation.AnimationListener() {
		      @Override
		      public void onAnimationStart(Animation animation) {}
		      @Override
		      public void onAnimationRepeat(Animation animation) {}
		      @Override
		      public void onAnimationEnd(Animation animation) {
		       layMenuStart.clearAnimation();
		       layMenuStart.layout(layMenuStart.getLeft(), 0, layMenuStart.getRight(), layMenuStart.getBottom());
		      }
		    });
		  }
		  anmiTrans.setDuration(1000);
		  // Tension 2.0 makes the 1000 ms slide pass its end point and settle back.
		  anmiTrans.setInterpolator(new OvershootInterpolator(2.0f));

		  layMenuStart.setAnimation(anmiTrans);
		  layMenuStart.startAnimation(anmiTrans);
		  // The flag flips as soon as the animation starts, so a second tap during the slide
		  // already goes the other way.
		  this.bShowMenu = !this.bShowMenu;
	}

	Handler cxHandler = new Handler();
	Runnable cxRunnable = new Runnable() {

		public void run() {
			ShowNextItem(1);
		}
	};
	/**
	 * Time in ms each cover stays before ShowNextItem advances it.
	 */
	long lDuraCoverAuto = 6000;

	/**
	 * Moves the cover by nextStep positions with wrap-around and reschedules itself through
	 * cxRunnable; a step of 0 redisplays the current cover. With 4 covers, step 1 from index 3
	 * gives 0 and step -1 from 0 gives 3. Gallery clicks pass target minus current, so the sum is
	 * the target itself.
	 */
	private void ShowNextItem(int nextStep) {
		try {
			// Removing the pending run first keeps a single auto-advance queued, whether the call
			// came from the timer, a fling or a click.
			cxHandler.removeCallbacks(cxRunnable);
			iCurCover += nextStep;
			if (iCurCover < 0)
				iCurCover = arrLnkid_index.length - 1;
			if (iCurCover >= arrLnkid_index.length)
				iCurCover = 0;
			String sLnk_id = arrLnkid_index[iCurCover];
			// An empty id draws nothing, but the timer is still re-armed below.
			if (!sLnk_id.equals("")) {
				if (iv.getAnimation() != null) {
					iv.getAnimation().cancel();
				}
				// The bitmap is scaled by Common.ImgScale against the screen height and the
				// ImageView is sized to match, so a wide image runs past the screen edges.
				Bitmap bm = Common.ImgScale(mapBitmap.get(sLnk_id), "H", Common.screenHeight);
				ViewGroup.LayoutParams para = iv.getLayoutParams();
				para.height = bm.getHeight();
				para.width = bm.getWidth();
				iv.setLayoutParams(para);

				iv.setImageBitmap(bm);

				// 移动动画
				float fOffsetW = bm.getWidth() - Common.screenWidth;
				AnimationSet anims = new AnimationSet(true);
				TranslateAnimation anmiTrans = new TranslateAnimation(fOffsetW / 2, 0, 0, 0);
				anmiTrans.setDuration(5000);
				Interpolator interp = AnimationUtils.loadInterpolator(Splash.context,
						android.R.anim.cycle_interpolator);
				anmiTrans.setInterpolator(interp);
				if (fOffsetW > 0)
					anims.addAnimation(anmiTrans);
				// 淡入
				Animation anmiAlpha = AnimationUtils.loadAnimation(Splash.context, R.anim.alpha);
				anims.addAnimation(anmiAlpha);

				iv.setAnimation(anims);
				iv.setVisibility(View.VISIBLE);
				// The tag is the cover's lnk_id, which loadCover reads to open the detail page.
				iv.setTag(mapLnk_id.get(sLnk_id));
				txtSentence.setText(mapTitle.get(sLnk_id));

				if (layMain.getBackground() != null) {
					// Alpha 10 of 255 almost hides the page background behind the cover.
					layMain.getBackground().setAlpha(10);
				}

				// 更改焦点
				ImageView ivCur;
				// Every thumbnail gets the plain border, then the one at iCurCover gets the
				// selected border. Thumbnails were added in arrLnkid_index order, so child index
				// equals cover index.
				for (int i = 0; i < layGallary.getChildCount(); i++) {
					ivCur = (ImageView) layGallary.getChildAt(i);
					if (ivCur != null) {
						ivCur.setBackgroundResource(R.drawable.bg_border_focus);
					}
				}
				// 更改已选
				ivCur = (ImageView) layGallary.getChildAt(iCurCover);
				if (ivCur != null) {
					ivCur.setBackgroundResource(R.drawable.bg_border_sel);
				}
			}
			cxHandler.postDelayed(cxRunnable, lDuraCoverAuto);
		} catch (Exception ex) {
			// An error still re-arms the timer, so cycling carries on.
			System.out.println("error ShowNextItem:" + ex.getMessage());
			cxHandler.postDelayed(cxRunnable, lDuraCoverAuto);
		}
	}

	/**
	 * Before any cover is shown iv is GONE, so a tap refreshes the counter text instead;
	 * afterwards a tap opens ActivityShowDescription for the tagged lnk_id.
	 */
	private void loadCover() {

		try {

			if (iv.getVisibility() == View.GONE) {
				changeSentence();
			} else {
				if (iv.getTag() != null) {
					String lnk_id = iv.getTag().toString();
					Intent intentS = new Intent(this, ActivityShowDescription.class);
					intentS.putExtra("lnk_id", lnk_id);
					intentS.putExtra("title", mapTitle.get(lnk_id));
					intentS.putExtra("description", mapContent.get(lnk_id));
					// The bitmap travels through the static Common.bmSplash. Clearing it first
					// keeps the previous cover's image from showing for a cover without one.
					Common.bmSplash = null;
					if (mapBitmap.get(lnk_id) != null) {
						Common.bmSplash = mapBitmap.get(lnk_id);
					}
					startActivity(intentS);// 小图浏览
				}
			}
		} catch (Exception ex) {
			System.out.println("error loadCover:" + ex.getMessage());
		}
	}

	private void changeSentence() {
		try {
			// 获取名人名言
			if (!Common.bWIFI && !Common.bMobile) {
				// Offline, shows a random quote from the sentence resource split on ##, padded
				// with one space on each side. Online, the count URL is fetched and sHandler
				// writes the reply into tvCount, not txtSentence.
				String[] arr = getResources().getString(R.string.sentence).split("##");
				int idx = Common.getRandomInt(0, arr.length - 1);
				txtSentence.setText(" " + arr[idx].trim() + " ");
			} else {

				new Thread(new Runnable() {

					public void run() {
						String sRet = Common.getUrlResponse(Common.C_SiteName_EXT + Common.C_URL_COUNT);
						sHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();

					}
				}).start();

			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Brings versionCheck's signal onto the main thread so upgradeCheck can show dialogs; isAuto
	 * true keeps it silent when there is no newer version.
	 */
	private Handler uHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				upgradeCheck(true);

				break;
			}
		}

	};

	private Handler badgeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				try {
					String sCount = msg.obj.toString();
					// Empty, 0 or error replies leave the badge hidden. parseInt runs before the
					// view is touched, so a non-numeric reply throws into the empty catch and the
					// badge stays hidden.
					if (sCount != null && !sCount.equals("") && !sCount.equals("0") && !sCount.contains("error")) {
						Common.badge_Ugc = Integer.parseInt(sCount);// 记住全局

						tvBadgeUgc.setText(sCount);
						tvBadgeUgc.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {

				}

				break;
			}
		}
	};

	/**
	 * 获取列表次数
	 */
	private Handler sHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg != null && msg.obj != null) {
					String sSen = msg.obj.toString();
					// Empty replies and replies containing html in any case, such as an error
					// page, are ignored; otherwise the counter box appears with a scale-in
					// animation.
					if (sSen != null && !sSen.equals("") && !sSen.toLowerCase().contains("html")) {
						tvCount.setText(sSen);
						layCount.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_in);
						tvCount.setAnimation(anim);

					}
				}
				break;
			}
		}
	};

	/**
	 * 切换封面
	 */
	Handler ccHandler = new Handler();
	Runnable ccRunnable = new Runnable() {

		@Override
		public void run() {
			// Refreshes the network flags and loads covers only on WiFi. The runnable is posted
			// once from onCreate and never re-posted, so without WiFi at that moment no covers
			// load.
			Common.checkNetworkInfo(Splash.context);
			// 只有WiFI的话，自动滚动封面
			if (Common.bWIFI) {
				// arrCoverContent is set once a reply has been parsed, so this also blocks a
				// second load after one has finished.
				if (!bCoverOnLoading && arrCoverContent == null)// 只能有1个在跑
				{
					changeCover();
				}
			}
		}
	};

	/**
	 * Runs on the main thread after changeCover has filled the maps and arrLnkid_index. It adds
	 * one thumbnail per mapTvCount entry, each 100 px high and screenWidth divided by the cover
	 * count wide, e.g. 720/4 = 180 px, then shows the first cover.
	 */
	Handler tvCountHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int iIndex = 0;
			int iImageHeight = 100;
			int iImageWidth = Common.screenWidth / arrLnkid_index.length;

			Iterator<Map.Entry<String, TextView>> entryKeyIterator = mapTvCount.entrySet().iterator();
			while (entryKeyIterator.hasNext()) {
				Map.Entry<String, TextView> e = entryKeyIterator.next();
				// The entry itself is not read. iIndex walks arrLnkid_index, which has the same
				// size because both maps are filled under the same keys.
				String sLnk_id = arrLnkid_index[iIndex];
				ImageView imgGal = new ImageView(context);
				imgGal.setImageDrawable(
						Common.Bitmap2Drawable(Common.ImgtoRoundCorner(mapBitmap.get(sLnk_id), 5)));
				imgGal.setScaleType(ImageView.ScaleType.FIT_CENTER);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(1, 1, 1, 1);
				lp.height = iImageHeight;
				lp.width = iImageWidth;
				imgGal.setLayoutParams(lp);
				imgGal.setBackgroundResource(R.drawable.bg_border_focus);
				// The tag holds the position. A click passes target minus iCurCover, e.g. 3 - 1 =
				// 2, so ShowNextItem lands on the tapped cover.
				imgGal.setTag(iIndex);
				imgGal.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						int iImgIndex = Integer.parseInt(v.getTag().toString());

						int iStep = iImgIndex - iCurCover;
						ShowNextItem(iStep);
					}
				});
				layGallary.addView(imgGal);

				iIndex++;
			}
			layGallary.setVisibility(View.VISIBLE);
			pbFocus.setVisibility(View.GONE);

			// Step 0 shows arrLnkid_index[0], since iCurCover starts at 0, and starts the 6000 ms
			// auto cycle.
			ShowNextItem(0);
		}

	};

	/**
	 * Fetches the cover list on a worker thread. Records are split on ## and fields on &&, in the
	 * order id, title, content and a |-separated list of image URLs.
	 */
	private void changeCover() {
		new Thread(new Runnable() {

			public void run() {

				if (Common.bWIFI && !bCoverOnLoading) {
					try {
						String sNotiList = Common
								.getUrlResponse(Common.C_SiteName + Common.C_PushURL + "&tp=2");
						if (!sNotiList.contains("error") && sNotiList != null && !sNotiList.equals("")) {
							// only the UI thread may show a view
							pbFocus.post(new Runnable() {
								public void run() {
									pbFocus.setVisibility(View.VISIBLE);
								}
							});
							// Set only after the reply passes the checks, so the guards in
							// ccRunnable and at the top of this thread then see a load in
							// progress.
							bCoverOnLoading = true;
							arrCoverContent = sNotiList.split("##");

							pbFocus.setMax(arrCoverContent.length);
							for (int i = 0; i < arrCoverContent.length; i++) {
								String sRet = arrCoverContent[i];
								if (!sRet.trim().equals("")) {
									String[] arrContent = sRet.split("&&");
									String sLnk_id = arrContent.length > 0 ? arrContent[0] : "";
									String sTitle = arrContent.length > 1 ? Common.getHtmlOrg(arrContent[1]) : "";
									String sContent = arrContent.length > 2 ? arrContent[2] : "";
									String[] ss = arrContent.length > 3 ? arrContent[3].split("\\|") : null;

									// Records without an image list are skipped and do not advance
									// the progress bar.
									if (ss != null && ss.length >= 1) {

										Bitmap bm = Common.getImageFromUrlList(ss, false);

										// 高度不要少于1/4
										if (bm != null && bm.getHeight() > Common.screenHeight / 4) {
											TextView tvCount = new TextView(Splash.context);
											ViewGroup.LayoutParams layP = new ViewGroup.LayoutParams(15, 15);
											tvCount.setLayoutParams(layP);
											mapLnk_id.put(sLnk_id, sLnk_id);
											mapTitle.put(sLnk_id, sTitle);
											mapContent.put(sLnk_id, sContent);
											mapBitmap.put(sLnk_id, bm);
											mapTvCount.put(sLnk_id, tvCount);
										}

										pbFocus.setProgress(i + 1);
									}
								}
							}

							// 索引数组
							arrLnkid_index = new String[mapBitmap.size()];
							int index = 0;
							Iterator<Map.Entry<String, String>> entryKeyIterator = mapLnk_id.entrySet().iterator();
							while (entryKeyIterator.hasNext()) {
								Map.Entry<String, String> e = entryKeyIterator.next();
								arrLnkid_index[index] = e.getKey();
								index++;
							}
							bCoverOnLoading = false;

							// Dropping the timer objects prevents any further cover load for this
							// activity.
							ccHandler = null;
							ccRunnable = null;

							// The message is handled on the thread that created tvCountHandler,
							// the main thread, which may build views.
							tvCountHandler.sendMessage(tvCountHandler.obtainMessage());

						} else {
							System.out.println("error getpush cover:" + sNotiList);
						}
					} catch (Exception ex) {
						System.out.println("error changecover:" + ex.getMessage());
					}
				}
			}
		}).start();

	}

	/**
	 * Runs only on WiFi and just posts a message to uHandler from a worker thread; the actual
	 * version comparison happens in upgradeCheck on the main thread.
	 */
	private void versionCheck() {
		// 检查版本
		try {
			// 网络可用的话再获取
			if (Common.bWIFI) {
				new Thread(new Runnable() {

					public void run() {
						uHandler.obtainMessage(MSG_SUCCESS, null).sendToTarget();

					}
				}).start();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Reads the locally stored feed named after the user id plus .all. Its first item's lnk_id, or
	 * 0 when no feed is stored, is passed to Common.getBadge, and the reply goes to badgeHandler.
	 */
	private void badgeCheck() {
		// 检查UGC消息数
		try {
			// 网络可用的话再获取
			if (Common.bWIFI || Common.bMobile) {
				new Thread(new Runnable() {

					public void run() {

						String ugc_type = "all";
						String my_id = Common.getCurrentUserId();
						String sFileName = my_id + "." + ugc_type;
						RSSFeed feedUgc = Common.FeedRead(sFileName);// 先从本地读取feed记录
						String sRet = Common.getBadge("ugc", feedUgc == null ? "0" : feedUgc.getItem(0).getLnk_id());
						badgeHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();

					}
				}).start();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Upgrade here always reports its result, unlike the silent automatic check at startup.
		switch (item.getItemId()) {
		case R.id.mnuUpgrade:
			upgradeCheck(false);
			break;
		case R.id.mnuSettings:
			showSettings();
			break;
		case R.id.mnuAbout:
			ShowAboutDialog();

			break;
		case R.id.mnuExit:
			ShowExitDialog();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Compares Common.getServerVerCode with the installed Common.getVerCode. An equal or lower
	 * server code means no upgrade and shows a dialog only when isAuto is false; a higher one
	 * offers the download.
	 */
	public void upgradeCheck(boolean isAuto) {
		if (Common.getServerVerCode() <= Common.getVerCode()) {
			if (!isAuto) {
				Dialog dialog = new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.checkgrade))
						.setMessage(context.getString(R.string.notNewVersionShow))

						.setPositiveButton(context.getString(R.string.confirm),

								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								})
						.create();
				dialog.show();
			}

		} else {
			Dialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.checkgrade))
					.setMessage(context.getString(R.string.doNewVersionUpdate))
					.setPositiveButton(context.getString(R.string.nowupgrade),

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// pBarDownload must exist before downFile runs, because
									// downFile shows it first.
									pBarDownload = new ProgressDialog(context);
									pBarDownload.setTitle(context.getString(R.string.downloading));
									pBarDownload.setMessage(context.getString(R.string.please_wait));
									pBarDownload.setProgressStyle(ProgressDialog.STYLE_SPINNER);

									downFile(Common.C_SiteName + "/" + "d1page.apk");
								}
							})

					.setNegativeButton(context.getString(R.string.noupgrade), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();

			dialog.show();
		}
	}

	/**
	 * 点击下载则启动下载线程
	 */
	public void downFile(final String url) {

		pBarDownload.show();
		new Thread() {
			public void run() {
				// Streams the response in 1024-byte reads into the private file d1page.apk, then
				// calls down. Only ClientProtocolException and IOException lead to downFailed.
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					// A null content stream writes nothing, but down is still called afterwards.
					if (is != null) {

						// kept in the app's own folder, where no other app can swap it; the installer may read it
						fileOutputStream = openFileOutput("d1page.apk", Context.MODE_WORLD_READABLE);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
						is.close();

					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}

			}
		}.start();

	}

	/**
	 * Posts to dHandler, created on the main thread, so the dialog is dismissed and the installer
	 * started from the UI thread.
	 */
	public void down() {
		dHandler.post(new Runnable() {

			public void run() {
				pBarDownload.cancel();
				upgradeStart();

			}
		});

	}

	/**
	 * Same hand-off as down, but it ends with a dataAlert toast instead of the installer.
	 */
	public void downFailed() {
		dHandler.post(new Runnable() {

			public void run() {
				pBarDownload.cancel();
				Toast.makeText(context, R.string.dataAlert, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public void upgradeStart() {
		// getFileStreamPath resolves the file openFileOutput wrote under the same name; the
		// package-archive MIME type routes the view intent to the system installer.
		File filePkg = getFileStreamPath("d1page.apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(filePkg), "application/vnd.android.package-archive");
		startActivity(intent);

	}

	/**
	 * 显示设置界面
	 */
	private void showSettings() {
		Intent intent = new Intent(Splash.this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * 确认框
	 * 
	 * @param ctx
	 * @param title
	 * @param message
	 */
	public void showDialog_ExitConfirm(Context ctx, String title, String message) {

		// Confirm finishes only this activity; cancel just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(context.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						finish();

					}
				});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});

		builder.create().show();
	}

	Dialog dlgExit;

	/**
	 * Builds a custom dialog from dlg_exit that shows the version name; confirm calls finish
	 * without System.exit, unlike the double back press.
	 */
	public void ShowExitDialog() {
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.dlg_exit, null);
		dlgExit = new Dialog(Splash.this, R.style.pop_black);

		dlgExit.setContentView(view);
		dlgExit.setCancelable(true);
		dlgExit.setCanceledOnTouchOutside(true);
		TextView tvVersion = (TextView) view.findViewById(R.id.txt_version);
		tvVersion.setText(" v" + Common.getVerName());
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgExit.cancel();
			}
		});
		Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Splash.this.finish();
			}
		});
		dlgExit.show();
	}

	Dialog dlgAbout;

	/**
	 * 显示关于我们
	 */
	public void ShowAboutDialog() {
		// Same dialog setup as ShowExitDialog, but with the about layout and only a close button.
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.about, null);
		dlgAbout = new Dialog(Splash.this, R.style.pop_black);

		dlgAbout.setContentView(view);
		dlgAbout.setCancelable(true);
		dlgAbout.setCanceledOnTouchOutside(true);
		TextView tvVersion = (TextView) view.findViewById(R.id.txt_version);
		tvVersion.setText(" v" + Common.getVerName());
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgAbout.cancel();
			}
		});
		dlgAbout.show();
	}

	/**
	 * Time of the last back press that showed the exit toast; it is 0 until the first press.
	 */
	private long exitTime = 0;

	public class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A cover fling needs more than 100 px of horizontal travel and more than 5 px/s of
		 * horizontal speed.
		 */
		private static final int FLING_MIN_DISTANCE = 100;
		private static final int FLING_MIN_VELOCITY = 5;

		@Override
		public boolean onDown(MotionEvent e) {// 在触屏瞬间就会被调用
			// Returning false from onDown lets the view's own touch handling, including its click
			// listener, still see the press.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		// 单击时取此事件
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			loadCover();
			return true;
		}

		// 点击时取此事件
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// The pending auto-advance is removed first; ShowNextItem re-arms it when a fling
				// is recognised.
				if (cxHandler != null) {
					cxHandler.removeCallbacks(cxRunnable);
				}
				// A finger moving left, with the start x more than 100 px past the end x, shows
				// the next cover; moving right shows the previous one.
				if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 向左滑动
					ShowNextItem(1);
				} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 向右滑动
					ShowNextItem(-1);
				}
				return true;
			} catch (Exception e) {
				cxHandler.postDelayed(cxRunnable, lDuraCoverAuto);
				System.out.println("error onFling:" + e1 + "," + e2 + "," + velocityX + "," + velocityY);
			}
			return false;
		}
	}

	// 手势事件监听器
	public class MenuGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * More than 30 px of vertical travel in either direction, faster than 5 px/s, toggles the
		 * menu just as a tap does.
		 */
		private static final int FLING_MIN_DISTANCE = 30;
		private static final int FLING_MIN_VELOCITY = 5;

		@Override
		public boolean onDown(MotionEvent e) {// 在触屏瞬间就会被调用
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		// 单击时取此事件
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			showMenu();

			return true;
		}

		// 点击时取此事件
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
					showMenu();
				}
				return true;
			} catch (Exception e) {
				System.out.println("error menu onFling:" + e1 + "," + e2 + "," + velocityX + "," + velocityY);
			}
			return false;
		}
	}

	@Override
	public void onResume() {
		Log.i("", "Splash.OnResume()");
		super.onResume();
		// the start countdown runs again while the screen shows
		if (groupHandler != null) {
			// Removing before posting keeps only one countdown queued, because onCreate has
			// already posted one before the first onResume.
			groupHandler.removeCallbacks(groupRunnable);
			groupHandler.postDelayed(groupRunnable, 10000);
		}
	}

	@Override
	public void onPause() {
		Log.i("", "Splash.onPause()");
		// Pausing stops the countdown, so actGroup is not opened while another screen is in front.
		if (groupHandler != null) {
			groupHandler.removeCallbacks(groupRunnable);
		}
		super.onPause();
	}

}
