/*
 * Downloads feeds and linked content for offline reading on the IntentService worker thread, but
 * only when Common reports WiFi. It loads top.xml, then for each of its items fetches two feed
 * files for the item's type and every article those feeds list. Each file is fetched when outdated
 * and otherwise read from the cache. calcFileSize adds each cached file's length to iTotalFileSize
 * and schedules cxRunnable, which redraws Common's shared progress views; isDownloading tells that
 * runnable whether to show the button or the progress bar.
 */
package com.ralronex.aReader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralronex.R;

import java.io.File;

public class serOfflineDown extends IntentService{
	int iTotalFileSize=0;
	RSSFeed feed;
	boolean isDownloading=false;
	/**
	 * Created while the service is constructed on the main thread, so its posts run there rather
	 * than on the worker running onHandleIntent.
	 */
	Handler cxHandler = new Handler();
	Runnable cxRunnable = new Runnable() {
        public void run() {
        	// The size is kept in bytes and shown in whole kilobytes; for example, 5000 bytes
        	// prints 4 k. because of integer division.
        	Common.tvProgress.setText(getResources().getString(R.string.Offline_size)+String.valueOf(iTotalFileSize/1024)+" k.");
        	if(isDownloading){
        		Common.btnProgress.setVisibility(View.GONE);
        		Common.progressBar.setVisibility(View.VISIBLE);
        	}else{
        		Common.btnProgress.setVisibility(View.VISIBLE);
        		Common.progressBar.setVisibility(View.GONE);
        	}
    	}
	};
	public serOfflineDown()
	{
		super("");
	}
	@Override
	protected void onHandleIntent(Intent arg0) {
		//check whether the network is normal
		Common.checkNetworkInfo(serOfflineDown.this);
		if(!Common.bWIFI){
			//only allow download in the wifi network
			Toast.makeText(this,getResources().getString(R.string.Offline_alert), Toast.LENGTH_SHORT).show(); 
		}else{
			String sFileName="";
			//first of all ,get the top10
			//second ,get the cotent of every rss of top10
			isDownloading=true;
			// The first refresh is queued before any work so the progress bar replaces the button
			// right away.
			cxHandler.postDelayed(cxRunnable, 200);
			sFileName = "top.xml";
			if(Common.isFileOutdate(sFileName)){
				feed= Common.getFeed(this,sFileName,3);
				if(feed!=null)
					Common.FeedWrite(feed.copy(),sFileName);
			}else{
				feed=Common.FeedRead(sFileName);
			}
			if(feed!=null){
				calcFileSize(sFileName);
				// Progress counts top-list items, one step per item.
				Common.progressBar.setMax(feed.getItemcount());
				for(int i=0;i<feed.getItemcount();i++){
					try {
						// Maps each top-list title to a type id; an id such as 7 leads to 7.xml
						// and then 7_0.xml.
						String sType=Common.getTypeByTitle(feed.getItem(i).getTitle()).GetID();
						sFileName=sType+".xml";
						RSSFeed feed1;
						if(Common.isFileOutdate(sFileName)){
							feed1= Common.getFeed(this,sFileName,1);
							if(feed1!=null)
								Common.FeedWrite(feed1.copy(),sFileName);
						}else{
							feed1=Common.FeedRead(sFileName);
						}
						if(feed1!=null){
							calcFileSize(sFileName);
							handleRssItem(feed1);
						}
						sFileName=sType+"_0.xml";
						if(Common.isFileOutdate(sFileName)){
							feed1= Common.getFeed(this,sFileName,2);
							if(feed1!=null)
								Common.FeedWrite(feed1.copy(),sFileName);
						}else{
							feed1=Common.FeedRead(sFileName);
						}
						if(feed1!=null){
							calcFileSize(sFileName);
							handleRssItem(feed1);
						}
					} catch (Exception e) {
						Log.w("error offlinedown type", e);
					}
					// Outside the try, so the bar still advances when an item's fetch throws.
					Common.progressBar.setProgress(i+1);
				}			
				Common.clearCache();
				isDownloading=false;
			}else{
				isDownloading=false;
			}
			// shows the end of the download even when every earlier refresh ran before it
			cxHandler.post(cxRunnable);
		}
	}
	private void handleRssItem(RSSFeed feed1) {
		for(int i=0;i<feed1.getItemcount();i++){
			try {
				// Articles already cached as <lnk_id>.lnk are not fetched again, but their size is
				// still counted.
				String sLnkID=feed1.getItem(i).getLnk_id();
				String sFileName=sLnkID+".lnk";
				if(!Common.isFileExists(sFileName))
					Common.FileObjectWrite(Common.getContentByLnkID(sLnkID), sFileName);
				calcFileSize(sFileName);
			} catch (Exception e) {
				Log.w("error offlinedown item", e);
			}
		}
	}
	private void calcFileSize(String fileName) {
		File f=new File(Common.C_Cache_FeedPath,fileName);
		// Missing files, such as when a fetch returned nothing and no file was written, add
		// nothing and trigger no refresh.
		if(f!=null && f.exists()){
			iTotalFileSize=(int) (iTotalFileSize+ f.length());
			cxHandler.postDelayed(cxRunnable, 200);
		}
	}
}
