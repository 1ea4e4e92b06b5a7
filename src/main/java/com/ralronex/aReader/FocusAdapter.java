/*
 * Feeds a Gallery with one picture per RSS item, and the picture may pan slowly when it is taller
 * than the gallery. The constructor schedules a fetch of each missing item image on the calling
 * thread's looper. getView shows the item's stored image, or else a blurred image from Common, or
 * else a plain image the size of the gallery. getView, setView and mHandler all work through the
 * shared fields iv and parentView, so setView relies on getView having set both first.
 */
package com.ralronex.aReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralronex.R;
import com.melbemex.BoxBlur;

public class FocusAdapter  extends BaseAdapter {
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1; 
	private RSSFeed feed=null;
	private Context context;
	public int iCurItem=0;
	ImageView iv;
	boolean isLoading = false;
	String sID="";
	/**
	 * Length in milliseconds of one pan cycle for tall images: 10000 is ten seconds.
	 */
	int lDuraCoverAuto=10000; 	
	public FocusAdapter(Gallery gal,Context context, RSSFeed feed,String TypeID){
     this.context=context;
     this.feed=feed;
     sID=TypeID;
     gallery=gal;
     // Runs last, so the feed is already set before its items are walked.
     this.initItemImageInTurn();
     }            
		
	/**
	 * Queues one ImageDownloadTask per item, all after the same 500 ms delay; each task gets
	 * whatever view iv holds when it runs.
	 */
	void initItemImage(){ 
		for( final RSSItem item : feed.getRSSItemArray()){
			Handler s = new Handler();
			    s.postDelayed(new Runnable() {
					public void run() {
						new ImageDownloadTask().execute(item,iv);
				}}, 500);
			     
		}
	}
	// Loads missing item images one after another, one second apart
	void initItemImageInTurn(){ 
		// The delay is the item index times 1000: with four items the checks run at 0, 1000, 2000
		// and 3000 ms.
		int iCount=0;
		for( final RSSItem item : feed.getRSSItemArray()){
			Handler s = new Handler();
			    s.postDelayed(new Runnable() {
					public void run() {
						// Checked inside the runnable, so an image set during the delay is not
						// fetched again.
						if (item.getImg()==null)
							Common.setRSSItemImage(item,3);
				}}, iCount*1000);
			   iCount++;
        }
		
	}
	@Override
	public int getCount() {
		// A null feed gives an empty gallery instead of an exception.
		return ( feed!=null)? feed.getItemcount():0;
	}
	
	@Override
	public Bitmap getItem(int position) {
		return feed.getItem(position).getImg();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	Button btnTitle;
	TextView tvTitle;
	ViewGroup parentView=null;
	Gallery gallery;
	View view;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is not reused.
		view= (LayoutInflater.from(context).inflate(R.layout.image_list, null));
		iCurItem=position;
		parentView=parent;
		try{
		  iv = (ImageView) view.findViewById(R.id.imageList_img);
		  String sUrl=feed.getItem(position).getImgUrl();
		  // The tag carries the image URL, so mHandler can map a bitmap back to its item through
		  // getItemByImgUrl.
		  iv.setTag(sUrl);
		  Bitmap bImg=feed.getItem(position).getImg();
		  if( bImg==null)
		  {
		     // With no stored image, Common derives one from the item, BoxBlur blurs it and the
		     // result is turned back into a Bitmap.
		     bImg=Common.Drawable2Bitmap( BoxBlur.BoxBlurFilter(Common.getRSSItemImage(feed.getItem(position),1),2.0F,2.0F,1)); 
			 // Last fallback: a plain image sized to the parent, so the view still gets something
			 // to show.
			 if( bImg==null)
			     bImg = Common.getColorImage(parent.getWidth(),parent.getHeight(),"");
		   }		    		
		  if( bImg!=null)
		      iv=setView(bImg);
		  AnimationSet anims = new AnimationSet(true);	
		  Animation animationAlpha = AnimationUtils.loadAnimation(context, R.anim.alpha);
		  anims.addAnimation(animationAlpha);
		  // This is the unscaled bitmap; setView scaled only its own copy, though the view's
		  // layout size came from that copy.
		  iv.setImageBitmap(bImg);		  		    
		}catch(Exception ex){
		    System.out.println("error FocusAdapter getView:"+ex.getMessage());
         }
		return view;
	}
	
	 ImageView setView(Bitmap bImg){
		  bImg=Common.ImgScale(bImg,"W", Common.screenWidth);
		  FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) iv.getLayoutParams();
		  para.height=bImg.getHeight();
		  para.width=bImg.getWidth();
		  iv.setLayoutParams(para);
		  // This is positive only when the scaled image is taller than the gallery. For example,
		  // 2400 against 1800 gives 600, and the view travels at most 300 pixels, half the
		  // overflow, driven by the cycle interpolator.
		  float fOffsetH=bImg.getHeight() -parentView.getHeight();
		  AnimationSet anims = new AnimationSet(true);
		  if( fOffsetH>0){
		       TranslateAnimation anmiTrans = new TranslateAnimation(0,0,0,-fOffsetH/2);
		       anmiTrans.setDuration(lDuraCoverAuto);		       
		       Interpolator interp=AnimationUtils.loadInterpolator(context,   android.R.anim.cycle_interpolator);		  		       
		       anmiTrans.setInterpolator(interp);		      
		       anims.addAnimation(anmiTrans);
		  }	  	  	       
		  // An empty set is still attached when the image fits, which replaces any earlier
		  // animation on the view.
		  iv.setAnimation(anims);		  			 		  		
		return iv;
     }
	
	private Handler mHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			  switch (msg.what) {
			     case MSG_SUCCESS: 
			    	   Bitmap bImg= (Bitmap)msg.obj;
			    	   if(bImg==null) bImg=Common.getDefaultImage();
					   iv.setImageBitmap(bImg);
					   iv.setAlpha(255);
					   // Integer division: a 500×100 image gives 5 and is centred, while a 450×100
					   // image gives 4 and is fitted inside.
					   if( bImg.getHeight()/bImg.getWidth()>4)
				    	   iv.setScaleType(ImageView.ScaleType.CENTER);
				       else
				    	   iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				     RSSItem item= feed.getItemByImgUrl(iv.getTag().toString());
				     if( item!=null)
				    	 item.setImg(bImg);
				     new Thread(new Runnable() {
				            public void run() {
				            	// The feed is written on a separate thread to a file named from
				            	// the type ID, for example "12_0.xml" for ID "12".
				            	Common.FeedWrite(feed.copy(),sID+"_0.xml");
				            }
				     }).start();
					 break;
			     case MSG_FAILURE: 
			            // On failure only the alpha is reset; the view keeps its current bitmap.
			            iv.setAlpha(255);
					    break;
			   }
		 }
	};
	

}
