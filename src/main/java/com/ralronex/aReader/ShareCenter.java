/*
 * Activity that shows the share edit layout and holds the text, link and image to share, which its
 * constructor stores along with a context. Its handler turns result codes into toasts shown
 * through that stored context.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralronex.R;

public class ShareCenter extends Activity {
	Context context;
	AlertDialog adi;
	Bitmap bImg;
	String sContent="";
	String sLink="";
	ShareCenter(Context ctx,String sContent,String sLink,Bitmap bImg)
	{
		this.context=ctx;
		this.sContent=sContent;
		this.sLink=sLink;
		this.bImg=bImg;
	}
	  private Handler handler = new Handler() {
	  	@Override
	  	public void handleMessage(Message msg) {
		   	// Codes 1, 2 and 3 report success, failure and start; any other code is shown as a
		   	// verification error.
		   	if(msg.what==1)
		   	{
		   		Toast.makeText(ShareCenter.this.context,R.string.shareSuccess, Toast.LENGTH_SHORT).show();
		   	}
		   	else if(msg.what==2)
		   	{
		   		Toast.makeText(ShareCenter.this.context,R.string.shareFailed, Toast.LENGTH_SHORT).show();
		   	}
		   	else if(msg.what==3)
		   	{
		   		Toast.makeText(ShareCenter.this.context,R.string.shareStart, Toast.LENGTH_SHORT).show();
		   	}
		   	else
		   	{
		   		Toast.makeText(ShareCenter.this.context,R.string.verificationError, Toast.LENGTH_SHORT).show();
		   	}
	  	}
	  };
  	  @Override
  	  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dlg_share_edit);
    }
}
