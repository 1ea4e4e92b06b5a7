/*
 * Builds the app's account and about dialogs on a given Context. CreateLoginDialog inflates one
 * layout that switches between login and registration and reads the four fields when confirm is
 * pressed. It checks registration input with checkReg, then runs Common.userLogin or
 * Common.userReg on a new thread and posts the outcome back through uiHandler to the main looper.
 * The entered strings and the mode live in fields shared by the click handlers, the worker threads
 * and checkReg. bDialogClosed is set whenever the login dialog is dismissed or cancelled, and
 * Showdialog_Confirm records a positive answer in bRetConfirm.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

public class dlg_about extends Activity{
	EditText txtUsername,txtPassword,txtPassword_Confirm,txtNickname;
	TextView txtError,txt_toregister;
	LinearLayout layReg;
	Context context;
	String sUsername,sPassword,sPassword_Confirm,sNickname;
	/**
	 * Result flags set from click handlers; nothing in this class resets them, so once true they
	 * stay true for the life of the object.
	 */
	boolean bRetConfirm=false,bRetCancel=false,bDialogClosed=false;
	/**
	 * True selects the login branch of the confirm handler; the txt_toregister toggle flips it in
	 * step with layReg's visibility.
	 */
	boolean isLoginMode=true;
	AlertDialog dlgLogin;
	/**
	 * Bound to the main looper so the worker threads below can post their results to run where the
	 * dialog's views and toasts may be touched.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());
	public dlg_about(Context ctx){
		context=ctx;
	}
	
	/**
	 * The dialog is built on ctx while the button labels come from the constructor's context. Only
	 * the positive button changes state by setting bRetConfirm; the negative one just cancels.
	 */
	public void Showdialog_Confirm(Context ctx,String title,String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setTitle(title) ;
		builder.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bRetConfirm = true;
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
		builder.create().show();
	}
	
	public void CreateLoginDialog()
	{
	    // Inflated before the builder so the same view instance is both the dialog content and the
	    // source of every field looked up below.
	    View view=LayoutInflater.from(context).inflate(R.layout.dlg_user_login, null); 
	    AlertDialog.Builder ad=new AlertDialog.Builder(context);
	    ad.setView(view);

	    
	    dlgLogin=ad.create();
	    
	    layReg=(LinearLayout) view.findViewById(R.id.lay_reg); 
	    txtUsername=(EditText) view.findViewById(R.id.txt_username); 
	    txtPassword=(EditText) view.findViewById(R.id.txt_password); 
	    txtPassword_Confirm=(EditText) view.findViewById(R.id.txt_password_confirm); 
	    txtNickname=(EditText) view.findViewById(R.id.txt_nickname);
	    txtError=(TextView) view.findViewById(R.id.txt_error);
	    txt_toregister=(TextView) view.findViewById(R.id.txt_toregister);
	    txt_toregister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The registration block's visibility is the toggle's state: GONE means login is
				// showing, so the click switches to register, and anything else switches back.
				// showError(0) shows nothing.
				if(layReg.getVisibility()==View.GONE){
					//change to register
					isLoginMode=false;
					layReg.setVisibility(View.VISIBLE);
					txt_toregister.setText(R.string.tologin);
					showError(0);
				}else{
					//change to login
					isLoginMode=true;
					layReg.setVisibility(View.GONE);
					txt_toregister.setText(R.string.toreg);
					showError(0);
				}
			}
		});
	    
	    dlgLogin.setButton(context.getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
	    	@Override
            public void onClick(DialogInterface dialog, int which) {
	    		try {
	    			// Disabled first so a second press cannot start another request while one is
	    			// in flight; the login-success branch and the cancel button enable it again.
	    			Common.setDialogButtonEnable(dlgLogin, false);
	    			// Values are copied into fields because the worker threads and checkReg read
	    			// them after this handler returns.
	    			sUsername = txtUsername.getText().toString();
	    			sPassword = txtPassword.getText().toString();
	    			sPassword_Confirm = txtPassword_Confirm.getText().toString();
	    			sNickname = txtNickname.getText().toString();
					if(isLoginMode){
						//login, sent off the UI thread; the answer shows back on it
						new Thread(new Runnable() {
							public void run() {
								// The network call runs here, off the main thread; the result is
								// final so the posted Runnable can capture it.
								final boolean bLogin = Common.userLogin(sUsername,sPassword);
								uiHandler.post(new Runnable() {
									public void run() {
										if(bLogin){
											//login success
							            	showError(R.string.login_success);
							            	Common.setDialogButtonEnable(dlgLogin, true);
							            	dlgLogin.dismiss();
							            	bDialogClosed=true;
											}else{
												//login fail
												showError(R.string.loginerror);
											}
									}
								});
							}
						}).start();
					}else{
						//register
						//check format
						if(checkReg()){
							//request, sent off the UI thread; the answer shows back on it
							new Thread(new Runnable() {
								// Runs only when checkReg passed. Common.userReg returns an empty
								// string on success, which cancels the dialog; any other text is
								// shown as a toast and the dialog stays open.
								public void run() {
									final String sRet = Common.userReg(sUsername,sPassword,sNickname);
									uiHandler.post(new Runnable() {
										public void run() {
											if("".equals(sRet)){
												//reg success
												showError(R.string.reg_success);
								            	dlgLogin.cancel();
								            	bDialogClosed=true;
											}else{
												//reg fail
												Toast.makeText(context, sRet, Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}).start();
						}
					}
				} catch (Exception e) {
					// Catches exceptions thrown while reading fields or starting a thread;
					// failures inside the worker threads do not reach this block.
					System.out.println("error Login onClick:" + e);
					Log.e("log", "Login onClick", e);
				}
            }
        });
	    
	    dlgLogin.setButton2(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// Re-enables the confirm button before cancelling, then marks the dialog closed
				// just as the success paths do.
				Common.setDialogButtonEnable(dlgLogin, true);
	            dlgLogin.cancel();
            	bDialogClosed=true;
            }
        });
	    dlgLogin.show();
	
	}
	public void CreateLoginPopup()
	{
		// Inflates the same login layout into a PopupWindow centered over the lay_user_info view
		// of TypeList.typelist_act, so that activity must already be set and must contain that
		// view.
		View view=LayoutInflater.from(context).inflate(R.layout.dlg_user_login, null); 
		PopupWindow popup=new PopupWindow(context);
		popup.setContentView(view);
		Log.i("TypeList.typelist_act",TypeList.typelist_act + "");
		Log.i("TypeList.typelist_act.find",TypeList.typelist_act.findViewById(R.id.lay_user_info)+ "");
		popup.showAtLocation((View) TypeList.typelist_act.findViewById(R.id.lay_user_info), Gravity.CENTER, 0, 0);

	}
	
	/**
	 * Toast helper: a resource id of 0 means no message, which lets the mode toggle reuse it as a
	 * no-op.
	 */
	private void showError(int showText){
		if(showText!=0){
			Toast.makeText(context, showText, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Checks registration input in a fixed order and toasts only the first failure, so earlier
	 * rules win. Example: password "a", confirm "b" and an 11-character nickname reports only
	 * confirm_password_error. A blank nickname with matching passwords passes the length check and
	 * is reported as nickname_null. Limits are at most 10 nickname and 50 username characters.
	 */
	private boolean checkReg() {
		boolean bRet=false;
		if("".equals(sPassword)){
			//pwd cannot be null or empty
			showError(R.string.password_null);
		}else { 
			if(!sPassword.equals(sPassword_Confirm)){
				//pwd not match
				showError(R.string.confirm_password_error);
			}else if(sNickname.length()>10){
				//nickname error
				showError(R.string.nickname_error);
			}else if(sUsername.length()>50){
				//username error
				showError(R.string.username_error);
			}else if(sNickname.length()==0){
				//nickname null
				showError(R.string.nickname_null);

			}else if(sUsername.length()==0){
				//username null
				showError(R.string.username_null);

			}else{
				bRet=true;
			}
		}
		return bRet;
	}

	/**
	 * Static, so it can be built from any Context without a dlg_about instance; the close button
	 * has a null listener, so pressing it only dismisses the dialog.
	 */
	public static class AboutDialog extends AlertDialog {

		public AboutDialog(Context context) {
			super(context);
			View view = getLayoutInflater().inflate(R.layout.about, null);

			setButton(context.getText(R.string.close), (OnClickListener) null);
			setIcon(R.drawable.icon_d1page);
			setTitle(context.getResources().getString(R.string.app_name)+" v"+Common.getVerName());
			setView(view);
		}
	}
}
