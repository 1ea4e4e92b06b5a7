/*
 * Shows the image URLs in Common.arrImg_O one at a time in an ImageSwitcher, and a horizontal
 * swipe moves forward or back, wrapping at both ends. ShowNextItem downloads each image on a
 * worker thread and hands the bitmap to mHandler on the UI thread. mHandler swaps the picture,
 * updates the dot strip and the "n / total" title, and clears isLoading, which onFling checks
 * before it allows another move. Buttons, menus and gestures act on the shared index, img_url and
 * bImg_Cur to save, set as wallpaper, zoom, share or send the image. Each network call runs on its
 * own thread and reports back through a dedicated Handler.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.ralronex.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImgSwitchActivity extends Activity {
	
	/**
	 * Position in Common.arrImg_O of the entry being shown. ShowNextItem wraps it so that it stays
	 * between 0 and length-1.
	 */
	private int index=0;
	/**
	 * Set when a load starts. mHandler clears it, and so does a blank URL. onFling refuses to move
	 * while it is set, so only one download is in flight per swipe.
	 */
	boolean isLoading=false;	 	
	String img_url="";
	String tid="";
	int C_ZOOM_STEP=50;
	Button btnMakeDesktop;
	Button btnSaveas;
	TextView titleText;
	RelativeLayout layTitlebar;
	EditText edtComment;
	EditText edtContent;
	private GestureDetector gestureDetector;
	LinearLayout laySlideCount;
	Context context;
	CheckBox chkD1page;
	
	String sContentShare_default = "";
	String sShareContent="";
	String content="";
	String lnk_id="";
	int ContentEdit_Length=200;
	Button btnSend;
	
	ProgressDialog progess;
	ImageSwitcher imgSwitcher;
	ImageView imgShare,imgZoomin;
	ImageView ivGif;
	ImageView ivZoom;
	WebView wvLoading;
	RelativeLayout lay_action_bar,lay_comment_submit;
	RelativeLayout divLoading;
	/**
	 * bImg_Cur is the bitmap last delivered by mHandler. Save and share use it, and zoom falls
	 * back to it.
	 */
	Bitmap bImg_Cur,bImg0;
	Dialog dlgProgress,dlgShare;
	/**
	 * Worker threads post MSG_SUCCESS even when the server answered with an error text, so the
	 * handlers inspect the payload to tell success from failure.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	/**
	 * Receives the full-size bitmap from imgZoomin's thread. If that download returned null, it
	 * shows the bitmap already on screen instead. If both are null, no dialog appears.
	 */
	private Handler mzHandler=new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
				case MSG_SUCCESS:
					Bitmap bImg=(Bitmap)msg.obj;
					if (msg.obj==null)  bImg=bImg_Cur;					
					if (bImg!=null){								
						Dialog dlg=Common.getImageDialog(context, bImg, img_url, dlgProgress);
						if (dlg!=null) dlg.show();
					}
				break;					
	    		default:
	    		break;
		   	}
		}
	};
	/**
	 * Runs on the UI thread after ShowNextItem's worker finishes. The GIF badge is shown when the
	 * URL ends in ".gif" in any case, such as "A.GIF". For index 2 of 5 images the title reads "3
	 * / 5". The action bar is hidden after every load.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
				case MSG_SUCCESS:
					if (img_url.toLowerCase().endsWith(".gif")) 
						ivGif.setVisibility(View.VISIBLE);
					else
						ivGif.setVisibility(View.GONE);
					bImg_Cur=(Bitmap)msg.obj;
					imgSwitcher.setImageDrawable(Common.Bitmap2Drawable(bImg_Cur));
					// Every dot is reset and then the current one is selected. This relies on
					// onCreate having added exactly one child per array entry, so
					// getChildAt(index) exists.
					for(int i=0;i<laySlideCount.getChildCount();i++){
						((TextView)laySlideCount.getChildAt(i)).setBackgroundResource(R.drawable.ic_dot_unselected);
					}
					((TextView)laySlideCount.getChildAt(index)).setBackgroundResource(R.drawable.ic_dot_selected);
					titleText.setText((index+1)+" / "+Common.arrImg_O.length);
					titleText.setVisibility(View.VISIBLE);
					isLoading=false;
					divLoading.setVisibility(View.GONE);
					lay_action_bar.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};	
	
	/**
	 * Handles the reply from shareToD1page. A null reply, or one containing "error", counts as
	 * failure. MSG_FAILURE expects obj to be the text of a string resource id.
	 */
	private Handler sHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SUCCESS:
					if (msg==null || msg.obj==null || msg.obj.toString().contains("error")){
						showError(R.string.share_d1page_failed);
					}else{
						Toast.makeText(context, R.string.publish_success_d1, Toast.LENGTH_LONG).show();
					}									
				break;
				case MSG_FAILURE:
					showError(Integer.valueOf(msg.obj.toString()));
				break;				
				default:
				break;
			}
		}
	};
	
	/**
	 * The progress dialog is closed first, whatever the outcome. Only on success are the recipient
	 * field cleared and the panel hidden, so a failed send leaves the text in place for another
	 * try.
	 */
	private Handler sendHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dlgProgress!=null ) dlgProgress.cancel();
			switch (msg.what) {
				case MSG_SUCCESS:					
					if (msg==null || msg.obj==null || msg.obj.toString().contains("error")){
						showError(R.string.at_failed);
					}else{
						showError(R.string.at_success);
						edtComment.setText("");
						lay_comment_submit.setVisibility(View.GONE);
					}									
					break;
				case MSG_FAILURE:
					showError(R.string.at_failed);
				break;				
				default:
					break;
			}
		}
	};	
	
	private View.OnClickListener btnConfirm_OnClickListener = new View.OnClickListener() {
		public void onClick(View btnConfirm) {
			if (Common.feedUser ==null){
	    		Toast.makeText(context, R.string.please_login_or_reg, Toast.LENGTH_SHORT).show();
	    		Intent intent =new Intent(context, LoginRegActivity.class);
	    		startActivity(intent);
	    	}else{
	    		final String sTo = edtComment.getText().toString();
	    		if (sTo.equals("") || !sTo.contains("@")){
		    		Toast.makeText(context, R.string.at_null, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
				// The dialog is kept in the shared dlgProgress field so that sendHandler can
				// cancel it when the reply arrives.
				dlgProgress =Common.getProgressDialog(context);
				dlgProgress.show();
	    		new Thread(new Runnable() {
					public void run() {
						String URL=Common.C_SiteName + Common.C_SENDWALL_URL;
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("uid", Common.feedUser.getItem(0).getLnk_id()));
						params.add(new BasicNameValuePair("to", sTo + " "));
						params.add(new BasicNameValuePair("msg", ""));
						params.add(new BasicNameValuePair("url", img_url));
						
						String sRet=Common.uploadContent(URL, params);
						sendHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();
					}
				}).start();
	    	}
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgswitch);
		context = this;
		titleText = (TextView) findViewById(R.id.txt_title);
		divLoading = (RelativeLayout)findViewById(R.id.layLoading);
		btnSaveas = (Button) findViewById(R.id.btn_saveas);
		btnSaveas.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Saveas();
			}			
		});
		
		btnMakeDesktop = (Button) findViewById(R.id.btn_makedesktop);
		btnMakeDesktop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Common.putWallpaper(img_url);
			}			
		});
		lay_comment_submit=(RelativeLayout) findViewById(R.id.lay_comment_submit);
		btnSend=(Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (Common.feedUser ==null){
		    		Toast.makeText(context, R.string.please_login_or_reg, Toast.LENGTH_SHORT).show();
		    		Intent intent =new Intent(context, LoginRegActivity.class);
		    		startActivityForResult(intent, 0);	
		    	}else{
		    		// When logged in, each press toggles the comment panel. Without a login it
		    		// starts the login screen for a result.
		    		lay_comment_submit.setVisibility(lay_comment_submit.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		    	}
			}			
		});
		
		edtComment = (EditText) findViewById(R.id.txt_comment);
		Button btnAt = (Button) findViewById(R.id.btn_at);
		btnAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Dialog dlgAt=Common.getFriendsDialog(context, "",edtComment);
				dlgAt.show();
			}
		});
		Button btnConfirm= (Button)findViewById(R.id.btn_confirm);		
		btnConfirm.setOnClickListener(btnConfirm_OnClickListener);
			
		
		// The content text and the ids read here are passed on only by imgShare and shareToD1page.
		Intent intent = getIntent();
		content = intent.getStringExtra("content");
		lnk_id = intent.getStringExtra("lid");
		tid = intent.getStringExtra("tid");
		imgSwitcher = (ImageSwitcher) findViewById(R.id.imgSwitcher);
		// Every view the switcher creates is a black, fit-centre ImageView that fills its parent,
		// so a change of image keeps the same frame.
		imgSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView i = new ImageView(ImgSwitchActivity.this);
				i.setBackgroundColor(Color.BLACK);
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				return i;
			}
		});
		imgSwitcher.setLongClickable(true);
        // Touches go to gestureDetector. It is created at the end of onCreate, before any touch
        // can arrive.
        imgSwitcher.setOnTouchListener(is_OnTouchListener);
        imgSwitcher.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (lay_action_bar.getVisibility()==View.GONE)
					lay_action_bar.setVisibility(View.VISIBLE);
				else
					lay_action_bar.setVisibility(View.GONE);					
			}        	
        });
        
        ivGif =(ImageView)findViewById(R.id.img_gif);
		ivZoom=(ImageView)findViewById(R.id.iv_zoom);
		// Consumes every touch so that none reaches the views beneath the zoom icon.
		ivZoom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
					
		wvLoading=(WebView)findViewById(R.id.wvLoading);
		// The animated loading indicator is a GIF from the app's assets, played in a WebView with
		// a transparent background.
		wvLoading.loadUrl("file:///android_asset/loading.gif");
        wvLoading.setBackgroundColor(Color.TRANSPARENT);
		
		divLoading.setVisibility(View.GONE);
		
		layTitlebar = (RelativeLayout)findViewById(R.id.lay_titlebar);
		
		imgZoomin=(ImageView)findViewById(R.id.img_zoomin);
		imgZoomin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				imgZoomin();
			}			
		});
		Button btnZoomin=(Button)findViewById(R.id.btn_zoomin);
		btnZoomin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				imgZoomin();
			}			
		});
		
		
		imgShare=(ImageView)findViewById(R.id.img_share);
		imgShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				imgShare();
			}			
		});
		Button btnShare=(Button)findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imgShare();
			}
		});

		// index is still 0 here, so the title starts as "1 / n".
		titleText.setText((index+1)+" / "+Common.arrImg_O.length);
		
		lay_action_bar=(RelativeLayout)findViewById(R.id.lay_action_bar);
		laySlideCount=(LinearLayout)findViewById(R.id.lay_slidecount);
		// Adds one 15x15 dot per image. Their backgrounds are set later by mHandler.
		for(int i=0;i<Common.arrImg_O.length;i++){
			TextView tvCount=new TextView(context);
			ViewGroup.LayoutParams layP=new ViewGroup.LayoutParams(15,15);
			tvCount.setLayoutParams(layP);
			laySlideCount.addView(tvCount);
		}
		laySlideCount.setVisibility(View.VISIBLE);
		// A step of 0 loads the first image without moving. It takes the else branch, which uses
		// the platform's left-in and right-out animations.
		ShowNextItem(0);
		
		gestureDetector = new GestureDetector(new CommonGestureListener());
	}
	
	/**
	 * Shares the plain text of the content extra, the bitmap and URL on screen, and the share
	 * icon's height plus its top padding, passed as a vertical offset.
	 */
	private void imgShare() {
		sContentShare_default =Common.getPlainText(content);
		Common.showShareDialog(context,this,tid,lnk_id,sContentShare_default,bImg_Cur,Common.C_SiteName_EXT,img_url,imgShare.getHeight()+imgShare.getPaddingTop(),null);
	}
	
	/**
	 * Apostrophes in the typed text are replaced with a fixed two-character string before posting.
	 * The request carries the link, topic, user and image URL, and the reply goes to sHandler.
	 */
	private void shareToD1page() {
		new Thread(new Runnable() {
			public void run() {
				String sShareContent_d1 = edtContent.getText().toString().replace("'", "\ufffd\ufffd");
				String URL=Common.C_SiteName + Common.C_RECMD_URL;
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("t", "YOUR_API_TOKEN"));
				params.add(new BasicNameValuePair("lid", lnk_id));
				params.add(new BasicNameValuePair("ct", sShareContent_d1));
				params.add(new BasicNameValuePair("uid", Common.feedUser.getItem(0).getLnk_id()));
				params.add(new BasicNameValuePair("tid", tid));
				params.add(new BasicNameValuePair("aid", "0"));
				params.add(new BasicNameValuePair("act", "1"));
				params.add(new BasicNameValuePair("img", img_url));
				
				String sRet=Common.uploadContent(URL, params);
				sHandler.obtainMessage(MSG_SUCCESS, sRet).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * A zero resource id shows nothing, so callers can pass 0 to stay silent.
	 */
	private void showError(int errResId) {
		if (errResId!=0) Toast.makeText(context, errResId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows a progress dialog, then fetches the full image with Common.getImageO on a worker
	 * thread and posts the result to mzHandler.
	 */
	private void imgZoomin(){
		dlgProgress =Common.getProgressDialog(context);
		dlgProgress.show();
		
		new Thread(new Runnable() {
			public void run() {
				Bitmap bImg=Common.getImageO(img_url,false);
				mzHandler.obtainMessage(MSG_SUCCESS, bImg).sendToTarget();				
			}
		}).start();
	}
	
	/**
	 * Opens the long-press menu. Item 0 saves the bitmap on screen at quality 100, named after the
	 * last path segment of the URL: ".../a/b.jpg" gives "b.jpg". Item 1 sets the URL as wallpaper.
	 */
	private  void showOperations() {
		new AlertDialog.Builder(this).setTitle(R.string.operation).setItems(
				Common.getImageOperations(), 
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0://SaveAs
								String fileName = img_url.substring(img_url.lastIndexOf("/") + 1);
								String sFile=Common.saveImage(bImg_Cur, fileName, 100);
								if (sFile!="")  Toast.makeText(context, context.getResources().getString(R.string.saveSuccess)+":"+sFile, Toast.LENGTH_SHORT).show();
							break;
							case 1://Set As Desktop
								Common.putWallpaper(img_url);
								break;
						}
					}
				}).show();	
	}
	
	/**
	 * Moves by nextStep and wraps. With 5 images, index 4 plus 1 gives 0, and index 0 minus 1
	 * gives 4. A positive step slides the new image in from the right; zero or negative slides it
	 * in from the left.
	 */
	private void ShowNextItem(int nextStep) {
		try {
			isLoading = true;
			index += nextStep;
			if (index >= Common.arrImg_O.length)
				index = 0;
			if (index < 0)
				index = Common.arrImg_O.length - 1;
			titleText.setVisibility(View.GONE);
			divLoading.setVisibility(View.VISIBLE);
			if (nextStep > 0) {
				imgSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
				imgSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
			} else {
				imgSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
				imgSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
			}
			
			// The URL is trimmed. A blank entry leaves the previous image on screen, starts no
			// download and ends the loading at once.
			img_url = Common.arrImg_O[index].trim();
			if (!"".equals(img_url)) {							
				layTitlebar.setVisibility(View.VISIBLE);
				
				// The bitmap, possibly null, is handed to mHandler. Views must only be touched on
				// the UI thread, so the worker does not update them.
				new Thread(new Runnable() {
					public void run() {
						final Bitmap bImg=Common.getImage(img_url);
						mHandler.obtainMessage(MSG_SUCCESS, bImg).sendToTarget();
					}
				}).start();
			} else {
				isLoading = false;
				divLoading.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu_image, menu);                      	
		return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {        	        
    	    // 点击另存为菜单后执行保存操作
    		case R.id.mnuSaveas:
    			// The menu's save hands only the URL to Common.imageSaveas. The button's Saveas
    			// writes the bitmap already on screen.
    			Common.imageSaveas(null,img_url);
    			break;
    		case R.id.mnuMakeDesktop:
    			Common.putWallpaper(img_url);
    			break;
    		default:
    			break;        
    	}
    	return super.onOptionsItemSelected(item);
    }
    /**
     * Does the same as item 0 of the long-press menu: saves bImg_Cur under the file name taken
     * from the URL.
     */
    private void Saveas(){
		String fileName = img_url.substring(img_url.lastIndexOf("/") + 1);
		String sFile=Common.saveImage(bImg_Cur, fileName, 100);
		if (sFile!="")  Toast.makeText(context, context.getResources().getString(R.string.saveSuccess)+":"+sFile, Toast.LENGTH_SHORT).show();
	}	
    
    private View.OnTouchListener is_OnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};
	
	public void onClickAd() {
	}

	public void onDisplayAd() {
	}

    /**
     * Distance is in pixels and velocity in pixels per second. The low velocity floor means almost
     * any horizontal drag longer than 100 pixels counts as a swipe.
     */
    public class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int FLING_MIN_DISTANCE = 100;
        private static final int FLING_MIN_VELOCITY = 5;
    	@Override
    	public boolean onDown(MotionEvent e) {
    		return false;
    	}
        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }
        @Override
        public void onLongPress(MotionEvent e) {
        	showOperations();
        }
        @Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The action bar and the title bar each flip on their own, so they can end up in
			// opposite states after a button tap changes one of them.
			lay_action_bar.setVisibility(lay_action_bar.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			layTitlebar.setVisibility(layTitlebar.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			return true;
		}
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
        /**
         * Blocked with a toast while a load is in progress. Otherwise a leftward swipe advances
         * and a rightward one goes back: from x 400 to x 250 is 150 pixels, more than 100, so the
         * next image loads. Shorter drags do nothing but still return true.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	if (isLoading){
        		Toast.makeText(context, R.string.isloadingAlert, Toast.LENGTH_SHORT).show();
        		return false;
        	}
            try {
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                	ShowNextItem(1);
                } else
                if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                	ShowNextItem(-1);
                }
            } catch (Exception e) {
                System.out.println("onFling:" + e1 + "," + e2+ "," + velocityX + "," + velocityY);
                return false;
            }
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
    
    /**
     * Chooses a toast by message code: 1 success, 2 failure, 3 start, and any other value a
     * verification error.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(context, R.string.shareSuccess, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 2) {
				Toast.makeText(context, R.string.shareFailed, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 3) {
				Toast.makeText(context, R.string.shareStart, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context, R.string.verificationError, Toast.LENGTH_SHORT);
			}
		}
	};	
 }
