/*
 * Runs the login and registration screen, which signs a user in with a username and password or
 * through a third-party platform via ShareSDK. For a password login or registration, a worker
 * thread calls Common.userLogin or Common.userReg, stores a string resource id in iRet, sets
 * bLogined on success, and posts MSG_SUCCESS to mHandler. mHandler then hides the loading view,
 * shows the message as a toast and finishes the screen after a success. For a platform sign-in,
 * onClick calls authorize, then showUser, whose onComplete sends the platform user to the server
 * in SDKWeiboLogin; the server reply becomes the user feed kept in Common.feedUser and written to
 * user.xml. onResume and onWindowFocusChanged close the screen whenever Common.feedUser is set.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.ralronex.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginRegActivity extends Activity implements Callback,
		OnClickListener, PlatformActionListener {

	/**
	 * Codes for handler, which shows status toasts for the platform flow; they share values with
	 * MSG_SUCCESS/MSG_FAILURE (1 is used by both sets), so each set must stay on its own handler.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	/**
	 * Codes read by mHandler; success and failure outcomes are both posted as MSG_SUCCESS, with
	 * the message's resource id in obj.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;

	RelativeLayout layLoading;
	WebView wvLoading;

	Button btnConfirm, btnConfirmLogin;

	Button btn_weibo_login;

	EditText txtUsername, txtPassword, txtPassword_Confirm, txtNickname;

	/**
	 * Copies of the field text, taken on the UI thread at click time so the worker thread and
	 * checkReg read the same values.
	 */
	String sUsername, sPassword, sPassword_Confirm, sNickname;

	Context context;

	TextView txtError;

	/**
	 * True while the registration fields (layReg) are hidden; it decides whether the worker calls
	 * userLogin or userReg.
	 */
	boolean isLoginMode = true;

	TextView txt_toregister;

	LinearLayout layReg;

	AlertDialog dlgLogin;

	// string resource id of the result message
	int iRet = 0;

	/**
	 * Set by the worker threads once a login, registration or platform report succeeds; mHandler
	 * finishes the screen when it sees it, and SDKWeiboLogin uses it to decide whether to post an
	 * error.
	 */
	boolean bLogined = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginreg);

		context = this;

		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		wvLoading = (WebView) findViewById(R.id.wvLoading);
		// The loading animation is a GIF shown in a WebView with a transparent background; its
		// layout stays hidden until a request starts.
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		wvLoading.setBackgroundColor(Color.TRANSPARENT);
		layLoading.setVisibility(View.GONE);

		layReg = (LinearLayout) findViewById(R.id.lay_reg);
		txtUsername = (EditText) findViewById(R.id.txt_username);
		txtPassword = (EditText) findViewById(R.id.txt_password);
		txtPassword_Confirm = (EditText) findViewById(R.id.txt_password_confirm);
		txtNickname = (EditText) findViewById(R.id.txt_nickname);
		txtError = (TextView) findViewById(R.id.txt_error);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(btnConfirm_listener);

		btnConfirmLogin = (Button) findViewById(R.id.btn_confirm_login);
		btnConfirmLogin.setOnClickListener(btnConfirm_listener);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_weibo_login = (Button) findViewById(R.id.btn_weibo_login);
		btn_weibo_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeiboLogin();
			}
		});
		 mToken = (TextView) findViewById(R.id.tvToken);
		txt_toregister = (TextView) findViewById(R.id.txt_toregister);
		txt_toregister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches mode based on whether the registration fields are visible; showError(0)
				// shows nothing, because showError ignores 0.
				if (layReg.getVisibility() == View.GONE) {
					isLoginMode = false;
					layReg.setVisibility(View.VISIBLE);
					txt_toregister.setText(R.string.tologin);
					showError(0);
				} else {
					isLoginMode = true;
					layReg.setVisibility(View.GONE);
					txt_toregister.setText(R.string.toreg);
					showError(0);
				}
			}
		});

		// other login
		findViewById(R.id.tvWeibo).setOnClickListener(this);
		findViewById(R.id.tvQq).setOnClickListener(this);
		findViewById(R.id.tvOther).setOnClickListener(this);

		// Created with this activity as its Callback, so handleMessage(Message) below handles its
		// messages; it must exist before any platform click or callback uses it.
		handler = new Handler(this);

	}

	/**
	 * Built when the activity is constructed on the UI thread, so worker threads post here to
	 * touch views; dlgProgress is dismissed for the platform flow.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				layLoading.setVisibility(View.GONE);
				btnConfirm.setVisibility(View.VISIBLE);
				if (dlgProgress != null)
					dlgProgress.dismiss();
				// obj is the boxed resource id, parsed back from its text; for example iRet =
				// R.string.loginerror shows that message as a toast.
				showError(Integer.valueOf(msg.obj.toString()));
				if (bLogined) {
					finish();
				}
				break;
			case MSG_FAILURE:
				break;
			}
		}
	};

	/**
	 * Shared by both confirm buttons. In login mode the || skips checkReg; in register mode the
	 * fields are checked before the loading view appears, and checked again on the worker thread.
	 */
	private OnClickListener btnConfirm_listener = new OnClickListener() {
		public void onClick(View v) {
			try {
				sUsername = txtUsername.getText().toString();
				sPassword = txtPassword.getText().toString();
				sPassword_Confirm = txtPassword_Confirm.getText().toString();
				sNickname = txtNickname.getText().toString();
				if (isLoginMode || checkReg()) {
					layLoading.setVisibility(View.VISIBLE);
					btnConfirm.setVisibility(View.GONE);
					// Network calls run off the UI thread; the result returns through mHandler
					// because this thread must not touch views.
					new Thread(new Runnable() {
						public void run() {
							if (isLoginMode) {
								if (Common.userLogin(sUsername, sPassword)) {
									iRet = R.string.login_success;
									bLogined = true;
									setResult(RESULT_OK, null);
								} else {
									iRet = R.string.loginerror;
								}
							} else {
								if (checkReg()) {
									String sRet = Common.userReg(sUsername,
											sPassword, sNickname);
									// An empty reply from userReg means success; any other text
									// counts as a failure.
									if ("".equals(sRet)) {
										iRet = R.string.reg_success;
										bLogined = true;
										setResult(RESULT_OK, null);
									} else {
										iRet = R.string.reg_failed;
									}
								}
							}
							// Posted on every path, including failure, so the loading view is
							// always hidden and the confirm button comes back.
							mHandler.obtainMessage(MSG_SUCCESS, iRet)
									.sendToTarget();
						}
					}).start();
				}
			} catch (Exception e1) {
				System.out.println("error Login onClick:" + e1);
				Log.e("log", "Login onClick", e1);
			}
		}
	};

	/**
	 * Starts Sina Weibo authorization with this activity as listener, so results arrive in
	 * onComplete, onError or onCancel, and each of them acts only on Platform.ACTION_USER_INFOR.
	 */
	void showWeiboLogin() {

		
		SinaWeibo sinaWeibo = new SinaWeibo(context);
		sinaWeibo.setPlatformActionListener(this);
		sinaWeibo.authorize();

		System.out.println("sssshowWeiboLogin:" +
				sinaWeibo.getId() +","+
		 sinaWeibo.getName() + ","
		);
	}

	/**
	 * 0 means "no message", which lets callers reset without showing a toast.
	 */
	private void showError(int resId) {
		if (0 != resId) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, which shows its own
	 * toast: password empty, confirmation mismatch, nickname over 10 GB2312 bytes, username over
	 * 50 chars, nickname empty, forbidden nickname characters, username empty, bad email. A
	 * Chinese character takes 2 bytes, so a 5-character Chinese nickname (10 bytes) passes and a
	 * 6-character one (12 bytes) fails, while 10 ASCII letters pass.
	 */
	private boolean checkReg() {
		if ("".equals(sPassword)) {
			showError(R.string.password_null);
			return false;
		}
		else if (!sPassword.equals(sPassword_Confirm)) {
			showError(R.string.confirm_password_error);
			return false;
		}

		else {
			try {
				if (sNickname.getBytes("GB2312").length > 10) {
					showError(R.string.nickname_error);
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				showError(R.string.nickname_error);
				e.printStackTrace();
				return false;
			}

			if (sUsername.length() > 50) {
				showError(R.string.username_error);
				return false;
			}

			if (sNickname.length() == 0) {
				showError(R.string.nickname_null);
				return false;
			}
			// contains space or special characters
			if (sNickname.contains(" ") || sNickname.contains("@")
					|| sNickname.contains("#") || sNickname.contains("$")
					|| sNickname.contains("%") || sNickname.contains("&")
					|| sNickname.contains("*") || sNickname.contains("!")) {
				showError(R.string.nickname_space);
				return false;
			} else {
				if (sUsername.length() == 0) {
					showError(R.string.username_null);
					return false;
				}

				// The username must be an email address as judged by Common.emailFormatCheck.
				if (!Common.emailFormatCheck(sUsername)) {
					showError(R.string.email_check);
					return false;
				} else {
					return true;
				}
			}
		}
	}

	

	/**
	 * Only shows a toast for each platform status code; returning false lets the Handler run its
	 * own handleMessage as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		String text;
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			text = "MSG_USERID_FOUND";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_LOGIN: {
			System.out.println("ssss logining msg:" + msg);
			text = "logining";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_CANCEL: {
			text = "认证取消";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			text = "认证出错";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_COMPLETE: {
			text = "认证完成，正在登陆...";
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}

			break;
		}
		return false;
	}

	//==============================================
	// ShareSDK
	@Override
	public void onClick(View v) {

		// a platform picked in the others' popup replaces the dialog shown for the popup
		if (dlgProgress != null)
			dlgProgress.dismiss();
		// Each platform click opens a new progress dialog. It stays up until mHandler dismisses
		// it, or onError/onCancel hides it.
		dlgProgress = Common.getProgressDialog(context);
		dlgProgress.show();
		switch (v.getId()) {
		case R.id.tvWeibo:
			authorize(new SinaWeibo(this));
			break;
		case R.id.tvQq:
			authorize(new QZone(this));
			break;
		case R.id.tvOther:
			authorize(null);
			break;
		// These views sit in the popup built by popupOthers, which stores the popup dialog as
		// their tag so it can be closed here.
		case R.id.tvFacebook: {
			Dialog dlg = (Dialog) v.getTag();
			dlg.dismiss();
			authorize(new Facebook(this));
			break;
		}
		case R.id.tvTwitter: {
			Dialog dlg = (Dialog) v.getTag();
			dlg.dismiss();
			authorize(new Twitter(this));
			break;
		}
		}
	}

	/**
	 * A null platform opens the Facebook/Twitter popup. Otherwise, a still-valid stored user id
	 * leads to MSG_USERID_FOUND and login(); if not, showUser(null) fetches the user's profile and
	 * reports back through onComplete with ACTION_USER_INFOR.
	 */
	private void authorize(Platform plat) {
		if (plat == null) {
			popupOthers();
			return;
		}
		// 删除授权
		plat.removeAccount();
		
		
		if (plat.isValid()) {
			// 判断是否存在授权凭条的用户ID
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				handler.sendEmptyMessage(MSG_USERID_FOUND);
				login(plat.getName(), userId, null);
				return;
			}
		}
		// The listener must be set before showUser so the callbacks reach this activity.
		plat.setPlatformActionListener(this);
		// 关闭SSO授权
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	private void popupOthers() {
		// A new dialog is built on each call, and its two platform views route their clicks back
		// to onClick(View).
		Dialog dlg = new Dialog(this);
		View dlgView = View.inflate(this, R.layout.other_plat_dialog, null);
		// Facebook
		View tvFacebook = dlgView.findViewById(R.id.tvFacebook);
		tvFacebook.setTag(dlg);
		tvFacebook.setOnClickListener(this);
		// Twitter
		View tvTwitter = dlgView.findViewById(R.id.tvTwitter);
		tvTwitter.setTag(dlg);
		tvTwitter.setOnClickListener(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(dlgView);
		dlg.show();
	}

	// ////////////////////////////////////////////
	// showUser会调用此回调
	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Only the user-info action is handled: the platform id, user id, name, icon, token and
		// token secret are read from PlatformDb and passed to SDKWeiboLogin.
		PlatformDb db = plat.getDb();
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_COMPLETE);
			// 实际能操作的是PlatformDb这个对象
			// ---获取授权用户信息，比如用户名、用户昵称、用户头像、令牌等等

			SDKWeiboLogin(String.valueOf(plat.getId()),db.getUserId(), db.getUserName(),
					db.getUserIcon(), db.getToken(),db.getTokenSecret());
			
			

		}
	}

	@Override
	public void onError(Platform weibo, int action, Throwable t) {
		// The progress dialog is hidden only for the user-info action here, while onCancel hides
		// it for any action.
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
			if (dlgProgress != null)
				dlgProgress.hide();
		}
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform weibo, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
		if (dlgProgress != null)
			dlgProgress.hide();
	}

	private void login(String plat, String userId,
			HashMap<String, Object> userInfo) {
		// Posts MSG_LOGIN with the platform name as obj; handleMessage prints it and shows a
		// "logining" toast.
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		handler.sendMessage(msg);
	}

	private Handler handler;
	/**
	 * Shared by the platform click flow and mHandler; it stays null until the first platform
	 * click.
	 */
	Dialog dlgProgress;
	private TextView mToken;

	//=====================================================================
	// 上报数据
	void SDKWeiboLogin(final String SDKType, final String sUid, final String screen_name,
			final String profile_image_url,final String Token,final String Secret) {

		try {

			// Reports the platform user on its own thread: id, type (the platform id), name and
			// avatar, with gender, province and city fixed to "0", posted to C_SiteName_EXT +
			// C_URL_WEIBO_LOGIN.
			new Thread(new Runnable() {
				public void run() {
					String sRet = null;
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("t",
							"4c9ba167682afdb214d090a7b04990b9"));
					params.add(new BasicNameValuePair("api_id", sUid));
					params.add(new BasicNameValuePair("api_type", SDKType));

					params.add(new BasicNameValuePair("api_name", screen_name));
					params.add(new BasicNameValuePair("api_head",
							profile_image_url));
					params.add(new BasicNameValuePair("api_gender", "0"));
					params.add(new BasicNameValuePair("api_province", "0"));
					params.add(new BasicNameValuePair("api_city", "0"));

					sRet = Common.uploadContent(Common.C_SiteName_EXT
							+ Common.C_URL_WEIBO_LOGIN, params);

					System.out.println("ssssRet d1 uid:" + sRet);

					if (sRet != null) {
						// Common.getUser turns the reply into a user feed. The first item's link
						// and category fields hold the token and secret, and the feed is then
						// cached and kept in Common.feedUser, which onResume and
						// onWindowFocusChanged check.
						RSSFeed feedUser = Common.getUser(sRet);
						if (feedUser != null) {
							// user 保存tokensecret,token
							feedUser.getItem(0).setLink(Token);
							feedUser.getItem(0).setCategory(Secret);
							
							Common.FeedWrite(feedUser.copy(), "user.xml"); // 保存到本地cache
							Common.feedUser = feedUser;
							setResult(RESULT_OK, null);
							bLogined = true;
							iRet = R.string.login_success;
							mHandler.obtainMessage(MSG_SUCCESS, iRet)
									.sendToTarget();
						}

					}
					// a report that fails, or a reply that names no user, ends the wait with an error
					if (!bLogined)
						mHandler.obtainMessage(MSG_SUCCESS, R.string.loginerror).sendToTarget();
				}
			}).start();

		} catch (Exception ex) {
			System.out.println("error WeiboLogin:" + ex.getMessage());
		}
	}

	/**
	 * Runs synchronously on the calling thread. It gets the uid for the token, then fetches
	 * screen_name and profile_image_url from users/show, and reports them with api_type "1"; on
	 * success it stores the feed and shows a success toast.
	 */
	void WeiboLogin(String token) {
		try {
			String sUrl = "https://api.weibo.com/2/account/get_uid.json?access_token="
					+ token;
			String sRet = Common.getUrlResponse_HTTPS(sUrl);

			// Any network, JSON or missing-key failure jumps to the catch, which only prints the
			// error, so nothing is stored.
			String sUid = (new JSONObject(sRet)).get("uid").toString();

			sRet = Common
					.getUrlResponse_HTTPS("https://api.weibo.com/2/users/show.json?access_token="
							+ token + "&uid=" + sUid);

			JSONObject jsonObj = new JSONObject(sRet);

			String screen_name = jsonObj.get("screen_name").toString();
			String profile_image_url = jsonObj.get("profile_image_url")
					.toString();
			// The value is thrown away, but get throws JSONException when the key is missing, so a
			// reply without avatar_large stops the method before anything is reported.
			jsonObj.get("avatar_large").toString();

			// 上报数据

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("t",
					"4c9ba167682afdb214d090a7b04990b9"));
			params.add(new BasicNameValuePair("api_id", sUid));
			params.add(new BasicNameValuePair("api_type", "1"));
			params.add(new BasicNameValuePair("api_name", screen_name));
			params.add(new BasicNameValuePair("api_head", profile_image_url));

			sRet = Common.uploadContent(Common.C_SiteName_EXT
					+ Common.C_URL_WEIBO_LOGIN, params);

			if (sRet != null) {
				RSSFeed feedUser = Common.getUser(sRet);
				if (feedUser != null) {
					Common.FeedWrite(feedUser.copy(), "user.xml"); // 保存到本地cache
					Common.feedUser = feedUser;
					setResult(RESULT_OK, null);
					showError(R.string.login_success);
				}

			}

		} catch (Exception ex) {
			System.out.println("error WeiboLogin:" + ex.getMessage());
		}
	}

	
	/** activity 从堆栈中恢复时 */
	@Override
	public void onResume() {
		System.out.println("LoginRegActivity onResume:" + Common.feedUser);
		
		// Leaves the screen at once when a user is already stored, for example after a platform
		// report finished while the screen was in the background.
		if(Common.feedUser != null)
		{
			finish();
		}
		super.onResume();

	}
	
	/** activity焦点改变时 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i("LoginRegActivity onWindowFocusChanged:",hasFocus+","+ Common.feedUser);
		// Same check as onResume, so the screen also closes when focus changes after a background
		// login stores the user.
		if(Common.feedUser != null)
		{
			finish();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
