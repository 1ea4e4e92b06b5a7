/*
 * Runs a discovery screen with a list of hot items and a keyword search. The hot list comes from
 * the cache file when Common.isFileOutdate reports it fresh, and otherwise from a worker-thread
 * fetch that lHandler shows. A search sends the keyword and the user id to the server and passes
 * the result to sHandler, which fills itemlist. When a search finds nothing, the keyword is opened
 * as a web search in the browser. Throughout, lstHot and itemlist are shown one at a time, and
 * btnRefresh is swapped with the loading view while a request runs.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralronex.R;

import java.net.URLEncoder;

public class actDiscovery extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
PullToRefreshView.OnFooterRefreshListener{
	private static final int MSG_SUCCESS = 0; 
	private static final int MSG_FAILURE = 1; 
	RSSFeed feed;
	RSSFeed feedHot;
	ListView itemlist;
	EditText txtKeyword;
	Context context;
	ListView lstHot;
	SimpleAdapter listAdapter;
	SimpleAdapter listAdapterHot;
	HtmlAdapter htmlAdapter;
	HtmlAdapter htmlAdapterHot;
	Button btnRefresh;
	Button btnClear;
	WebView wvLoading;
	ScrollView svALL;
	RelativeLayout layLoading;
	/**
	 * Same name is passed to Common.isFileOutdate, Common.FeedRead and the syncSimpleAdapter built
	 * for fetched hot items.
	 */
	String c_discovery_cache_filename = "discovery.xml";
	PullToRefreshView mPullToRefreshView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.discovery);
		context=this;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
		txtKeyword = (EditText)findViewById(R.id.txt_keyword);
		txtKeyword.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				btnRefresh.setVisibility(View.VISIBLE);
				layLoading.setVisibility(View.GONE);
				// Returning false lets the field go on handling the touch as usual.
				return false;
			}});
		
		txtKeyword.setOnKeyListener(new View.OnKeyListener(){
	        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
	        	if (txtKeyword.getText().toString().length() == 0){
	        		lstHot.setVisibility(View.VISIBLE);
					itemlist.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					layLoading.setVisibility(View.GONE);
	        	}
	        	// Runs before the field acts on the key and returns false so the key is still
	        	// typed.
	        	return false;
	        }});
	    
		lstHot = (ListView)findViewById(R.id.lst_hot);
		btnRefresh = (Button)findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(btnRefresh_listener);
		layLoading = (RelativeLayout)findViewById(R.id.layLoading);
		wvLoading = (WebView)findViewById(R.id.wvLoading);
		// The animated GIF is shown through a WebView with a transparent background, so the
		// layout shows behind it.
		wvLoading.loadUrl("file:///android_asset/loading.gif");
		wvLoading.setBackgroundColor(Color.TRANSPARENT);
		
		btnClear = (Button)findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefault();
			}});
		
		itemlist = (ListView)findViewById(R.id.itemlist);
		svALL = (ScrollView)findViewById(R.id.svALL);
		Button btnBack = (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
		
		if (Common.isFileOutdate(c_discovery_cache_filename)){
			refreshHot();
		}else{
			btnRefresh.setVisibility(View.GONE);
			layLoading.setVisibility(View.VISIBLE);
			// The cached feed is read on the UI thread after a 500 ms delay, while the loading
			// view is showing.
			new Handler().postDelayed(new Runnable(){
		        public void run() {
		        	feedHot = Common.FeedRead(c_discovery_cache_filename);
					showListViewHot(false, true);
		        }}, 500);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Nothing is loaded here; the footer indicator is just closed after one second.
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.onFooterRefreshComplete(); 
            }
        }, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// refreshHot only starts a background fetch, so the header indicator closes before
            	// the new hot list arrives.
            	refreshHot();
                mPullToRefreshView.onHeaderRefreshComplete(); 
            }
        }, 1000);
	}
	
	private Handler lHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case MSG_SUCCESS:
				RSSFeed feedHotTemp = (RSSFeed)msg.obj;
				// A failed or empty fetch hides the hot list and shows the result list instead; the
				// hot list keeps the feed it shows.
				if ((feedHotTemp == null ) || (feedHotTemp.getItemcount() <= 0) ){
					lstHot.setVisibility(View.GONE);
					itemlist.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					layLoading.setVisibility(View.GONE);
				}else{
					feedHot = feedHotTemp;
					showListViewHot(false, false);
				}
				
				break;
	    	}
	    }};
	    
    /**
     * Returns to the hot list and clears the keyword, but leaves btnRefresh and the loading view
     * as they are.
     */
    void setDefault()
    {
		txtKeyword.setText("");
		btnClear.setVisibility(View.GONE);
		lstHot.setVisibility(View.VISIBLE);
		itemlist.setVisibility(View.GONE);
    }
	    
    private void refreshHot(){
    	btnRefresh.setVisibility(View.GONE);
		layLoading.setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
            @Override
    		public void run() {    
            	// The worker only fetches; all view changes wait for lHandler on the UI thread.
            	RSSFeed feedHotTemp = Common.getFeedByURL(Common.C_SiteName + Common.C_URL_HOT,-1);	
            	lHandler.obtainMessage(MSG_SUCCESS, feedHotTemp).sendToTarget();
    		}
    	}).start();
    }
    /**
     * Cached data is shown through HtmlAdapter, and freshly fetched data through
     * syncSimpleAdapter, which also gets the cache file name. Both paths then set the click
     * listener and swap the loading view back for btnRefresh.
     */
    private void showListViewHot(boolean showDefault, boolean isCacheData){			 
        try {        	
            if (showDefault){
            	feedHot = new RSSFeed();						
				RSSItem item = new RSSItem();
				item.setTitle(getResources().getString(R.string.dataRefresh));
				item.setDescription("");
				feedHot.addItem(item);
            }
            
            if (isCacheData){
	            this.htmlAdapterHot = new HtmlAdapter(R.layout.vlist_hot,context,feedHot,"",showDefault);	
	            lstHot.setAdapter(this.htmlAdapterHot);
            }else{
            	// The local htmlAdapterHot is a different object from the field of the same name,
            	// which is set only on the cached path.
            	syncSimpleAdapter htmlAdapterHot = new 
                		  syncSimpleAdapter(this,feedHot.getAllItemsForListView(),R.layout.vlist_hot,new String[]{"img","title","category"},
            			  new int[]{R.id.img,R.id.txt_title, R.id.txt_clicks},1,feedHot,c_discovery_cache_filename,isCacheData,100,false);	
               lstHot.setAdapter(htmlAdapterHot);
            }
            
            lstHot.setOnItemClickListener(lstHot_OnItemClickListener); 
            Common.setListViewHeight(lstHot);
            btnRefresh.setVisibility(View.VISIBLE);
    		layLoading.setVisibility(View.GONE);
        } catch (Exception e) {
        	System.out.println("error showlstHot:" + e.getMessage()+ "," + e.getMessage());
        	lstHot.setAdapter(null);
        }        
    }
    
    private Button.OnClickListener btnRefresh_listener = new Button.OnClickListener()    {
        public void onClick(View v)
        	{        
        		LoadSearch();    	           
        	}
    };
    
    private void LoadSearch()
    {
    	// A blank or whitespace-only keyword shows a toast and sends nothing.
    	if (txtKeyword.getText()== null || txtKeyword.getText().toString().trim().length() == 0){
    		  Toast.makeText(context, R.string.kwyword_null, Toast.LENGTH_SHORT).show();
    	}else
    	{
    		btnRefresh.setVisibility(View.GONE);
			layLoading.setVisibility(View.VISIBLE);
    		new Thread(new Runnable() {
	            
	            @Override
	    		public void run() {
	            	// A user who is not logged in is sent as id "0".
	            	String s = Common.feedUser == null ? "0" : Common.feedUser.getItem(0).getLnk_id();
	            	// The keyword is read on the worker thread and escaped for the query string;
	            	// "red car" becomes "red+car".
	            	String urlString = Common.C_SiteName + Common.C_URL_Discovery + "&u=" + s + "&w=" + URLEncoder.encode(txtKeyword.getText().toString()); 					    
                    RSSFeed feedDis = Common.getFeedByURL(urlString,0);
                    sHandler.obtainMessage(MSG_SUCCESS, feedDis).sendToTarget();
	    		}
	    	}).start();   	        	
    	}
    }
	
	private Handler sHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case MSG_SUCCESS:
	    		// Only a null result leads back to the hot list; a non-null but empty feed reaches
	    		// showListView, which opens the web search.
	    		if (msg.obj == null){
	    			Toast.makeText(context, context.getText(R.string.discovery_noresult), Toast.LENGTH_SHORT).show();
	    			lstHot.setVisibility(View.VISIBLE);
					itemlist.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					layLoading.setVisibility(View.GONE);
	    		}else{
	    			feed = (RSSFeed)msg.obj;	  
	    			showListView(false);
	    		}
				break;
	    	}
	    }};
	    
	    private AdapterView.OnItemClickListener lstHot_OnItemClickListener = new AdapterView.OnItemClickListener() { 
	        @Override 
	        public void onItemClick(AdapterView<?> arg0, View view, int position, 
	                long id) { 
	        	// The position maps straight to feedHot, the feed this list was built from.
	        	RSSItem item = feedHot.getItem(position);			        	
	        		// items without a link id are keywords to search for
	        		if (item.getLnk_id().equals("") || item.getLnk_id().equals("0")){
		        		txtKeyword.setText(item.getTitle());
			        	LoadSearch();
		        	}else{
		        		Intent itemintent = new Intent(context, ActivityShowDescription.class);
		        		ShowDescriptionActivity(itemintent,item,0,position); 
		        	}	        	
	        	
	        }}; 
	    
	    private void showListView(boolean showDefault){			 
		     try {
	 			if (feed != null && feed.getItemcount() > 0){
	 				if (showDefault){
	 		      		feed = new RSSFeed();						
	 					RSSItem item = new RSSItem();
	 					item.setTitle(getResources().getString(R.string.dataRefresh));
	 					item.setDescription("");
	 					feed.addItem(item);
	 		      	}
	 				
	 				// The keyword goes to HtmlAdapter along with the results.
	 				String s = txtKeyword.getText() == null ? "" : txtKeyword.getText().toString();
	 	            this.htmlAdapter = new HtmlAdapter(R.layout.vlist_discovery,context,feed,s,showDefault);	
	 	            itemlist.setAdapter(htmlAdapter);
	 	            itemlist.setOnItemClickListener(itemlist_OnItemClickListener);
	 				Common.setListViewHeight(itemlist);
	 				// Posted so the scroll-to-top runs after the new list height has been laid
	 				// out.
	 				svALL.post(new Runnable() {
	 		  			public void run() {
	 		  				svALL.scrollTo(0, 0);
	 		  			}
	 		  		});
	 				
	 				lstHot.setVisibility(View.GONE);
					itemlist.setVisibility(View.VISIBLE);
	 			}else{						
					// no results: fall back to a web search in the browser
					String sLink = "http://www.baidu.com/baidu?wd=" + URLEncoder.encode(txtKeyword.getText().toString());
					Uri uri = Uri.parse(sLink);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				// Runs after both branches, so btnRefresh and btnClear come back even when the
				// browser was opened.
				btnRefresh.setVisibility(View.VISIBLE);
				layLoading.setVisibility(View.GONE);
				btnClear.setVisibility(View.VISIBLE);	
		     } catch (Exception e) {
		     	System.out.println("error showitemlist:" + e.getMessage() + "," + feed);
		     	itemlist.setAdapter(null);
		     }
	    }
	    
	    private AdapterView.OnItemClickListener itemlist_OnItemClickListener = new AdapterView.OnItemClickListener() { 
	        @Override 
	        public void onItemClick(AdapterView<?> arg0, View view, int position, 
	                long id) { 
	        	
	        	RSSItem item = feed.getItem(position);
	        	String sLink = item.getLink();

	        	// Any failure to open the link, such as a null or unhandled address, is swallowed
	        	// and nothing opens.
	        	try{		        
			        Uri uri = Uri.parse(sLink);	
			        Intent it = new Intent(Intent.ACTION_VIEW, uri);
			        startActivity(it);	
		        }catch(Exception e){}
	        	
	        }}; 
	        
	@Override
	public void onBackPressed() {
		// Back first leaves the search results for the hot list; only a second press closes the
		// screen.
		if (itemlist.getVisibility() == View.VISIBLE)
			setDefault();
		else
			finish();
	}
	
	/**
	 * Copies the item's text fields into the intent as extras. Its image goes into the static
	 * Common.bmSplash instead, so the opened screen can read it from there. isNotify is always 0
	 * from here.
	 */
	public void ShowDescriptionActivity(Intent intent, RSSItem item, int isTop, int location){
        intent.putExtra("lnk_id", item.getLnk_id());        
        intent.putExtra("title", item.getTitle());
        intent.putExtra("description",  item.getDescription());
        intent.putExtra("link", item.getLink());
        intent.putExtra("pubdate", item.getPubdate());
        intent.putExtra("author", item.getAuthor());
        intent.putExtra("imgurl", item.getImgUrl());
        intent.putExtra("category", item.getCategory());
        intent.putExtra("isTop", isTop);
        intent.putExtra("location", location);
        intent.putExtra("isNotify", 0);
        Common.bmSplash = item.getImg();
        startActivityForResult(intent, 0);
	}
	
	
}
