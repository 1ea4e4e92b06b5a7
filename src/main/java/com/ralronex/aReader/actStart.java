/*
 * Splash screen that loads shared settings if needed and shows a welcome image. After two seconds
 * it fetches a short text over the network and shows it in place of the welcome text. Tapping the
 * image or the text area, or the passing of ten seconds, opens actGroup and closes this screen,
 * and isStarted keeps this from happening twice.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralronex.R;

public class actStart extends Activity
{
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	
	Context context = null;
	RelativeLayout layCount = null;
	LinearLayout layCountText = null;
	ImageView imgWelcomeText = null;
	TextView tvCount = null;
	/**
	 * Start sets this flag. Both tap listeners and the ten-second timer check it, so actGroup is
	 * launched only once.
	 */
	boolean isStarted = false;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		context = this;
		
		// Settings are loaded only when Common does not hold them yet.
		if (Common.theSettings == null) {
			Common.InitParas(context);
		}
		
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);			
		setContentView(R.layout.start_screen);
		
		ImageView imgWelcome = (ImageView)findViewById(R.id.img_welcome);
		imgWelcome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isStarted)Start();
			}
		});	
		
		tvCount = (TextView)findViewById(R.id.tv_count);
		layCount = (RelativeLayout)findViewById(R.id.lay_count);
		layCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isStarted)Start();
			}
		});
		
		layCountText = (LinearLayout)findViewById(R.id.lay_count_text);
		imgWelcomeText = (ImageView)findViewById(R.id.img_welcome_text);
		
		// The text fetch begins two seconds after creation.
		new Handler().postDelayed(new Runnable(){
	        public void run() {
	        	changeSentence();
	        }
	    }, 2000);
		
		// start automatically if the user does not tap and has not left with Back
		new Handler().postDelayed(new Runnable(){
	        public void run() {
	        	if(!isStarted && !isFinishing())Start();
	        }
	    }, 10000);
	}
	
	void Start(){
		
		isStarted = true;
		
		Intent mainIntent = new Intent(this, actGroup.class);
		startActivity(mainIntent);
		finish();
	}
	
	private void changeSentence()
	{
		try{	
			// Without Wi-Fi or mobile data the fetch is skipped and the welcome image stays.
			if (!(Common.bWIFI || Common.bMobile)) {
			} else {
				new Thread(new Runnable() {
					public void run() {
						// The request runs on a worker thread. Its reply, even a null one, is
						// passed to sHandler on the UI thread.
						String sRet = Common.getUrlResponse(Common.C_SiteName_EXT+Common.C_URL_COUNT);
						sHandler.obtainMessage(MSG_SUCCESS,sRet).sendToTarget();
					}
				}).start();
			}
		} catch (Exception e) {
					
		}
	
	}
	
	private Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SUCCESS:
					if(msg != null && msg.obj != null)
					{
						String sSen = msg.obj.toString();
						// ignore empty replies and HTML error pages
						if(sSen != null && !sSen.equals("") && !sSen.toLowerCase().contains("html"))
						{
							// Replaces the welcome text image with the fetched sentence and slides
							// it in.
							tvCount.setText(sSen);
							layCountText.setVisibility(View.VISIBLE);
							imgWelcomeText.setVisibility(View.GONE);
							layCountText.setAnimation(AnimationUtils.loadAnimation(context, R.anim.push_down_in));
						}
					}
					break;
			}
		}
	};
}
