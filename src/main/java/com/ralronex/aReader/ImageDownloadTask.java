/*
 * Fetches an RSS item's image off the UI thread if the item has none. It then shows the image in
 * the given ImageView, sized to the screen width, and pans it once if it is taller than the view.
 * doInBackground returns a one-entry map from the item's image URL to its bitmap, and
 * onPostExecute reads the entry whose key is the view's tag.
 */
package com.ralronex.aReader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Params are an RSSItem and then an ImageView; the view is kept in a field for onPostExecute.
 */
class ImageDownloadTask extends AsyncTask<Object, Object, Map<String, Bitmap>> {
	private ImageView iv=null;
	int lDuraCoverAuto=10000;
	@Override
	protected Map<String, Bitmap> doInBackground(Object... params) {
		RSSItem item = (RSSItem)params[0];
		iv= (ImageView) params[1];  
    	if (item.getImg()==null) 	
    	  Common.setRSSItemImage(item,3);	
    	Map<String, Bitmap> mapRet =new HashMap<String,Bitmap>();
		// Keyed by URL so the result can be matched against the view's tag; the value is null if
		// no image could be set.
		mapRet.put(item.getImgUrl(), item.getImg());
        return mapRet;
	}
    @Override
    public void onPostExecute(Map<String, Bitmap> mapResult){
    	// If the view's tag has moved to another URL in the meantime, or the download failed, this
    	// lookup yields null and the view keeps what it shows.
    	Bitmap bImg=mapResult.get(iv.getTag().toString());
    	if (bImg != null) this.setView(bImg);
    }
    ImageView setView(Bitmap bImg){
	  bImg=Common.ImgScale(bImg,"W", Common.screenWidth);
	  FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) iv.getLayoutParams();
	  para.height=bImg.getHeight();
	  para.width=bImg.getWidth();
	  iv.setLayoutParams(para);
	  // Measured against the view's current height: a 900-pixel-tall image in a 600-pixel view
	  // gives 300, so the view moves up 150 over ten seconds.
	  float fOffsetH=bImg.getHeight() - iv.getHeight();
	  AnimationSet anims = new AnimationSet(true);
	  if( fOffsetH>0){
	       TranslateAnimation anmiTrans = new TranslateAnimation(0,0,0,-fOffsetH/2);
	       anmiTrans.setDuration(lDuraCoverAuto);	       
	       anims.addAnimation(anmiTrans);
	  }	  	  	       
	  iv.setAnimation(anims);
	  iv.setImageBitmap(bImg);
	return iv;
   }  
}
