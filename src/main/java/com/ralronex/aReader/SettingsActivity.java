/*
 * Settings screen that loads a serialized SettingsObject from "settings.ini" into the shared
 * Common.theSettings, shows its values in radio groups and a cache-time field, and writes them
 * back on Save. Each radio button's hint text carries the number stored for it, so saving reads
 * hints and showing maps numbers back to buttons. Other buttons clear the cache and refresh the
 * size label, restart the offline download service with this screen's progress views, and log the
 * user out after a confirmation.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

public class SettingsActivity extends Activity {
	
	RadioGroup grp_Img_Q;
	RadioButton rbt_img_Q_H,rbt_img_Q_M,rbt_img_Q_L,rbt_img_Q_N;
	RadioGroup grp_text_size;
	RadioButton rbt_size_H,rbt_size_M,rbt_size_L;
	EditText txtCacheTime;
	int iImg_Q=0;
	int iSize=0;
	Context context;
	
	ProgressBar pbOfflineDown;
	TextView txtOfflineDown;
	Button btnOfflineDown;
	
	LinearLayout layUser;
	
	@Override   
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        context=this;
        try
        {
        	Button btnBack=(Button)findViewById(R.id.btn_back_default);
        	btnBack.setOnClickListener(btnBack_listener);
        	Button btnSave=(Button)findViewById(R.id.btn_save);
        	btnSave.setOnClickListener(btnSave_listener);
        	Button btnClearCache=(Button)findViewById(R.id.btn_clearCache);
        	btnClearCache.setOnClickListener(btnClearCache_listener);
        	btnOfflineDown=(Button)findViewById(R.id.btn_Offline_down);
        	btnOfflineDown.setOnClickListener(btnOfflineDown_listener);
        	pbOfflineDown=(ProgressBar)findViewById(R.id.pb_offlinedown);
        	txtOfflineDown=(TextView)findViewById(R.id.txt_offlinedown);
        	
        	// The size label is filled 100 ms after setup, and txtOfflineDown must already be
        	// assigned above because the runnable writes to it.
        	cxHandler.postDelayed(cxRunnable, 100);
        	
        	grp_Img_Q=(RadioGroup)this.findViewById(R.id.grp_img_Q);
        	rbt_img_Q_H=(RadioButton)this.findViewById(R.id.rbt_img_Q_H);
        	rbt_img_Q_M=(RadioButton)this.findViewById(R.id.rbt_img_Q_M);
        	rbt_img_Q_L=(RadioButton)this.findViewById(R.id.rbt_img_Q_L);
        	rbt_img_Q_N=(RadioButton)this.findViewById(R.id.rbt_img_Q_N);
        	
            grp_text_size=(RadioGroup)this.findViewById(R.id.grp_text_size);
        	rbt_size_H=(RadioButton)this.findViewById(R.id.rbt_size_H);
        	rbt_size_M=(RadioButton)this.findViewById(R.id.rbt_size_M);
        	rbt_size_L=(RadioButton)this.findViewById(R.id.rbt_size_L);
        	
        	
        	txtCacheTime=(EditText)this.findViewById(R.id.txt_cache_time);
        	Button btnUserLogout=(Button)findViewById(R.id.btn_logout);
        	btnUserLogout.setOnClickListener(btnUserLogout_listener);
        	
        	layUser=(LinearLayout)findViewById(R.id.lay_UserInfo);
    		final Button btnMy=(Button)findViewById(R.id.btn_myInfo);
    		btnMy.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v)
    			{
    				Intent intent=new Intent(SettingsActivity.this,UGCActivity.class);
    				intent.putExtra("tabIndex",2);
    				startActivity(intent);
    			}
    		}); 
          		
        	// When the read returns null, a fresh SettingsObject with its defaults is used, so
        	// Common.theSettings is set before ShowSettings runs below.
        	Object obj=Common.FileObjectRead("settings.ini");
        	if(obj==null)
        	{
        		Common.theSettings=new SettingsObject();
        	}
        	else
        	{
        		Common.theSettings=(SettingsObject)obj;
        	}
        	ShowSettings();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
            // A user id of "0" means no one is logged in, so logout is disabled and the user panel
            // hidden; otherwise the panel button shows the description of the first item in
            // Common.feedUser.
            if(!Common.getCurrentUserId().equals("0"))
            {
            	btnUserLogout.setEnabled(true);
            	btnUserLogout.setText(R.string.logout_exit);
            	layUser.setVisibility(View.VISIBLE);
            	btnMy.setText(Common.feedUser.getItem(0).getDescription());
            }
            else
            {
            	btnUserLogout.setEnabled(false);
            	btnUserLogout.setText(R.string.unlogin);
            	layUser.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
        	  Toast.makeText(context, R.string.open_failed, Toast.LENGTH_SHORT).show();
        }
	}
	
	Handler cxHandler=new Handler();
	// Shows the current offline cache size in KB
	Runnable cxRunnable=new Runnable(){
		public void run() {
			// The cast happens before the division, so a size of 5000 shows as 4 k. by integer
			// division.
			int iSize=(int)Common.getCacheSize(context)/1024;
			txtOfflineDown.setText(getResources().getString(R.string.Offline_size)+String.valueOf(iSize)+" k.");
		}
	};
	
	/**
	 * Copies the form into Common.theSettings and saves it; each checked radio button's hint must
	 * be a number such as 1 or 18, which becomes the stored value.
	 */
	private void SaveSettings()
	{
		RadioButton rbtChecked_ImgQ=(RadioButton)this.findViewById(grp_Img_Q.getCheckedRadioButtonId());
		Common.theSettings.setImg_Q(Integer.valueOf(rbtChecked_ImgQ.getHint().toString()));
		
		RadioButton rbtChecked_Size=(RadioButton)this.findViewById(grp_text_size.getCheckedRadioButtonId());
		Common.theSettings.setText_size(Integer.valueOf(rbtChecked_Size.getHint().toString()));
		// The cache-time text must be a whole number; empty or non-numeric text throws
		// NumberFormatException here, which the Save button reports.
		Common.theSettings.setCache_time(Integer.valueOf(txtCacheTime.getText().toString()));
		
		Common.FileObjectWrite(Common.theSettings, "settings.ini");
		Toast.makeText(context, R.string.saveSuccess, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Checks the buttons matching the current values: quality 0 to 3 maps to none, low, medium and
	 * high, and text size 16, 18 and 20 to low, medium and high; any other value leaves that
	 * group's check unchanged.
	 */
	private void ShowSettings()
	{
		switch(Common.theSettings.getImg_Q())
		{
		case 0:
			rbt_img_Q_N.setChecked(true);
			break;
		case 1:
			rbt_img_Q_L.setChecked(true);
			break;
		case 2:
			rbt_img_Q_M.setChecked(true);
			break;
		case 3:
			rbt_img_Q_H.setChecked(true);
			break;
		}
		switch(Common.theSettings.getText_size())
		{
		case 16:
			rbt_size_L.setChecked(true);
			break;
		case 18:
			rbt_size_M.setChecked(true);
			break;
		case 20:
			rbt_size_H.setChecked(true);
			break;
		}
		txtCacheTime.setText(String.valueOf(Common.theSettings.getCache_time()));
	}
	
	/**
	 * Resets the form to the SettingsObject defaults of quality 1, size 18 and cache time 120
	 * without saving; Save must be pressed to keep them.
	 */
	private OnClickListener btnBack_listener = new OnClickListener(){
		public void onClick(View v){
			rbt_img_Q_L.setChecked(true);
			rbt_size_M.setChecked(true);
			txtCacheTime.setText(String.valueOf(120));
        }
	};
	/**
	 * Only a NumberFormatException is caught; when it comes from the cache time, the in-memory
	 * settings already hold the new quality and size, but the file is not written.
	 */
	private OnClickListener btnSave_listener = new OnClickListener(){
		public void onClick(View v){
			try {
				SaveSettings();
			} catch (NumberFormatException e) {
				Toast.makeText(context, R.string.saveFailed, Toast.LENGTH_SHORT).show();
			}
        }
	};
	private OnClickListener btnClearCache_listener = new OnClickListener(){
		public void onClick(View v){
			Common.ClearCacheFile(context);
			// shows the size left, like the screen does when it opens
			cxRunnable.run();
        }
	};
	
	private OnClickListener btnOfflineDown_listener = new OnClickListener(){
		public void onClick(View v){
   		  	// Stores this screen's progress bar, label and button in shared fields of Common
   		  	// before the service starts, so they are in place when it runs; stopping first
   		  	// restarts any running download.
   		  	Common.progressBar=pbOfflineDown;
			Common.tvProgress=txtOfflineDown;
			Common.btnProgress=btnOfflineDown;
			stopService(new Intent(context,serOfflineDown.class));
       		startService(new Intent(context,serOfflineDown.class));
        }
	};
	
	private OnClickListener btnUserLogout_listener = new OnClickListener(){
		public void onClick(View v){
			// Logout happens only on the positive button; cancelling closes the dialog and leaves
			// the login state unchanged.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getResources().getString(R.string.logout_confirm));
			builder.setTitle(getResources().getString(R.string.tip));
			builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int which) {
			   			// Clears the shared and the saved login state, then closes this screen.
			   			Common.feedUser=null;
			   			Common.bIsLogin=false;
			   			Common.FileObjectWrite(null, "user.xml");
			   			layUser.setVisibility(View.GONE);
			   			SettingsActivity.this.finish();
					}
				});
			builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			builder.create().show();
        }
	};
}
