/*
 * Shows the comments on one article, whose id comes in the launching intent as "lnk_id", and lets
 * a logged-in user post a new one. Comments load in pages of pageSize through
 * Common.getFeed_Comment on worker threads, and the results reach the UI thread through two
 * handlers. lHandler replaces feed with the first page. moreHandler appends each later page, which
 * is requested from a "more" footer. Each change to feed rebuilds the whole adapter and restores
 * the scroll position saved before the request. A successful post is inserted locally at the top
 * of feed instead of reloading the list.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class actComments extends Activity {
	/**
	 * All comments loaded so far. The two handlers and the post callback change it, and
	 * showListView rebuilds the list from it.
	 */
	RSSFeed feed;
	TextView tvMore;
	private static final int MSG_SUCCESS = 0; 
	private static final int MSG_FAILURE = 1; 
	ListView itemlist;
	EditText txtComment;
	SimpleAdapter listAdapter;
	Context context;
	View footItemList;
	RelativeLayout layCommentSubmit;
	/**
	 * Sent with every fetch and post; getStringExtra yields null when the intent lacks the extra.
	 */
	String lnk_id ="";
	
	/**
	 * Blocks overlapping next-page requests: set in showListNextPage and cleared only when
	 * moreHandler has shown the page.
	 */
	private boolean loadingMore = false;
	private int morePosition = 0;
	/**
	 * One-based page number, read by the worker thread; it only grows, one step per "more" click.
	 */
	private int pageCount = 1;
	private int pageSize = 20;
	
	/**
	 * First visible row and its top offset, saved before a next-page fetch so the rebuilt list
	 * reopens at the same place; both stay 0 for the first load.
	 */
	int lastListItemIndex = 0;
	int lastListTop = 0;
	
	/**
	 * Zero means no message; the post callback uses this for both its success and failure toasts.
	 */
	private void showError(int resID) {
		if (resID != 0) Toast.makeText(context, resID, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		context =this;
		Intent intent = getIntent();
        if (intent != null){
        	lnk_id = intent.getStringExtra("lnk_id");
        }
		txtComment = (EditText) findViewById(R.id.txt_comment);
		itemlist = (ListView) findViewById(R.id.lst_comments);
		Button btnComments = (Button) findViewById(R.id.btn_comments);
		btnComments.setOnClickListener(btnComments_listener);
		layCommentSubmit = (RelativeLayout)findViewById(R.id.lay_comment_submit);
		
		Button btnAt = (Button)findViewById(R.id.btn_at);
		btnAt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Common.getFriendsDialog(context,"",txtComment).show();
			}
		});
		// The first page is requested as soon as the views are wired.
		LoadComments();
	}

	
	private void LoadComments()
	{
		  new Thread(new Runnable() {
	            
	            @Override
	    		public void run() {
	            	// The third argument is the kind of item commented on: "0" an article.
	            	lHandler.obtainMessage(MSG_SUCCESS, Common.getFeed_Comment(context,lnk_id,"0",pageCount,pageSize,0)).sendToTarget();	
	    		}
	    	}).start();  
	}
	
	/**
	 * Created on the UI thread, so messages sent from the worker arrive there, where views may be
	 * touched.
	 */
	private Handler lHandler = new Handler() {
		
		@Override
		    public void handleMessage(Message msg) {
		    	switch(msg.what) {
		    	
		    	case MSG_SUCCESS:
		    {
					feed = (RSSFeed)msg.obj;
					// A null page from a failed fetch makes showListView fail inside its try, and
					// its catch clears the list.
					showListView(false);
					break;
				}
			}
		}
	};
	
	/**
	 * With showDefault true, feed is replaced by a single placeholder row; otherwise the "more"
	 * footer is added if needed. A new SimpleAdapter is then built from the whole feed, so every
	 * add or insert is followed by a call here.
	 */
	private void showListView(boolean showDefault){
	      try {
	      	if (showDefault){
	      		feed = new RSSFeed();						
				RSSItem item = new RSSItem();
				item.setTitle(getResources().getString(R.string.dataRefresh));
				item.setDescription("");
				feed.addItem(item);
	      	}else{
	      		addListMoreFoot();
	      	}     	
	      	
	  		listAdapter = new SimpleAdapter(
					this,
					feed.getAllItemsForListView(),
					R.layout.vlist_ugc_comment,
					new String[] { "author", "pubdate", "description"},
					new int[] { R.id.txt_username, R.id.txt_pubdate, R.id.txt_content });
	  		
	      	itemlist.setAdapter(listAdapter);
	  		Common.setListViewHeight(itemlist);
	  		
	  		// restore the scroll position saved before loading the next page
	  		itemlist.post(new Runnable() {
	  			public void run() {
	  				itemlist.scrollTo(0, morePosition);
	  			}
	  		});
	  		
	  		// This runs after the adapter is set; otherwise the saved row would index the old
	  		// data.
	  		itemlist.setSelectionFromTop(lastListItemIndex, lastListTop);
	  		
	  	} catch (Exception e) {
	      	System.out.println("error showListView:" + e.getMessage() + "," + feed);
	      	itemlist.setAdapter(null);
      	}        
	}
	  
	/**
	 * The footer is added at most once, and only when feed holds at least pageSize items: a first
	 * page of 12 gets no footer, one of 20 does. After that it stays, even if later pages come
	 * back short.
	 */
	private void addListMoreFoot(){		
		if ((itemlist.getFooterViewsCount() < 1) && (feed.getItemcount() >= pageSize) ){
				
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			footItemList = inflater.inflate(R.layout.list_more, null, false);		
			footItemList.setOnClickListener(footMoreItemList_OnClickListener);
			itemlist.addFooterView(footItemList);
		}
	}
	
	private void showListNextPage(){
		if (!loadingMore){
			loadingMore  = true;
			// Kept in a field so moreHandler can put back the "show more" text once the page is
			// shown.
			tvMore = (TextView)this.findViewById(R.id.txtMore);
			tvMore.setText(R.string.dataRefresh);
			
			// Incremented before the thread starts, so the worker asks for the next page: page 1
			// becomes 2.
			pageCount = pageCount + 1;
			morePosition = itemlist.getScrollY();
			
			lastListItemIndex = itemlist.getFirstVisiblePosition();
			View v = itemlist.getChildAt(0);
			// With no visible child, for example an empty list, the offset falls back to 0.
			lastListTop = (v==null)?0:v.getTop();
			
			new Thread(new Runnable() {
			            
			            @Override
			    		public void run() {
			            	moreHandler.obtainMessage(MSG_SUCCESS, Common.getFeed_Comment(context,lnk_id,"0",pageCount,pageSize,0)).sendToTarget();	
			    		}
			    	}).start(); 
		}  
	}
	
	private Handler moreHandler = new Handler() {
		@Override
		    public void handleMessage(Message msg) {
		    	switch(msg.what) {
		    		case MSG_SUCCESS:
		    			RSSFeed feedPage = (RSSFeed)msg.obj;
		    			// Items of the new page are appended after the existing ones, in order; a
		    			// failed fetch appends nothing.
		    			if (feedPage != null)
		    			for(int i=0;i < feedPage.getItemcount();i++)
		    			feed.addItem(feedPage.getItem(i));
		    			
		    			// The flag is cleared only after the list is rebuilt, so a click during
		    			// the rebuild cannot start a second request.
		    			showListView(false);
		    			tvMore.setText(R.string.showMore);
		    			loadingMore = false;
		    		break;
		    	}
		}
	};
	private View.OnClickListener footMoreItemList_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showListNextPage();
		}
	};
	
	/**
	 * Posting needs a logged-in user; without one, only the login screen opens and nothing is
	 * sent.
	 */
	private View.OnClickListener btnComments_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	if (Common.feedUser == null){
				Toast.makeText(context, R.string.please_login_or_reg, Toast.LENGTH_SHORT).show();
        		Intent intent = new Intent(context, LoginRegActivity.class);
        		startActivityForResult(intent, 0);
			}else{
		    	// Text that is empty after trimming is ignored without a message.
		    	if (!"".equals(txtComment.getText().toString().trim())){
		    		// The limit applies to the trimmed text: 141 characters are rejected, 140 are
		    		// accepted.
		    		if (txtComment.getText().toString().trim().length() >140){
		    			Toast.makeText(context, R.string.over_length, Toast.LENGTH_SHORT).show();
		    		}else
		    		{
		    			final String comment = txtComment.getText().toString().trim();
		    			final String URL =Common.C_SiteName + "/facade/su_cmt.ashx";
		            	final List<NameValuePair> params = new ArrayList<NameValuePair>();
		            	
		            	params.add(new BasicNameValuePair("t", "YOUR_API_TOKEN"));            	
		            	params.add(new BasicNameValuePair("lid", lnk_id));
		            	params.add(new BasicNameValuePair("tid", "0"));
		            	params.add(new BasicNameValuePair("ct",comment));
		            	// The user id is taken from the first item of Common.feedUser, which this
		            	// branch has checked for null.
		            	params.add(new BasicNameValuePair("uid", Common.feedUser.getItem(0).getLnk_id()));
		            	// The upload runs off the UI thread; its answer is handled back on it.
		            	new Thread(new Runnable() {
		            		public void run() {
		            			final String sRet = Common.uploadContent(URL,params);
		            			runOnUiThread(new Runnable() {
		            				public void run() {
						            	// An empty reply from uploadContent counts as success; any
						            	// other text is reported as a failure.
						            	if ("".equals(sRet)){
						            		showError(R.string.publish_success);
						            		txtComment.setText("");
						            		// The new comment goes to index 0, with the current
						            		// date, without reloading from the server; if nothing
						            		// has loaded yet, feed is null and nothing is shown.
						            		if (feed != null){
						            			RSSItem item = new RSSItem();
						            			item.setAuthor(Common.feedUser.getItem(0).getDescription());
						            			item.setPubdate(Common.getDateNow());
						            			item.setDescription(comment);
						            			feed.addItemAt(0, item);
						            			showListView(false);
						            		}
						            	}else{
						            		showError(R.string.publish_failed);
						            	}
		            				}
		            			});
		            		}
		            	}).start();
		    		}
		    	}
	    	}
	    }};

  
}
