/*
 * Shows one feed category as a scrolling list, topped by a gallery of up to four focus items, with
 * pull-to-refresh and a footer that loads further pages. Picking a category in the spinner resets
 * paging and then either reads the two cached feed files or calls refreshData. refreshData
 * downloads on a background thread, splits the items into the gallery feed (feed_0) and the list
 * feed (feed), and posts both to Handlers that rebuild the adapters on the UI thread. The gallery
 * advances by itself through csRunnable, and each selection cancels and reposts that timer.
 * Tapping a list or gallery entry copies the item into an Intent and opens
 * ActivityShowDescription.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

/**
 * Serves as its own list click listener and as the pull-to-refresh header and footer listener.
 */
public class RssReaderActivity extends Activity implements OnItemClickListener,
	PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener 
{	
	
	PullToRefreshView mPullToRefreshView;
    /**
     * Static reference to the activity, set at the end of onCreate.
     */
    public static RssReaderActivity MainAct;
    /**
     * List entries, meaning the items the gallery did not take. The handlers replace this feed,
     * and moreHandler appends each further page to it.
     */
    public RSSFeed feed = null;
	/**
	 * Gallery items. A refresh split puts at most four here, and the cache path reads them from
	 * sID + "_0.xml".
	 */
	public RSSFeed feed_0 = null;
	/**
	 * Parsed with Integer.valueOf in onCreate to give the spinner's starting index, so it must
	 * hold a decimal number.
	 */
	String sType_Intent = "";
	String sTypeTitle_Intent = "";
	/**
	 * Index of the selected spinner entry. It is updated on each real category load and by
	 * ShowNextItem.
	 */
	int iCurrentPosition = 0;
	/**
	 * Id of the selected category. It is passed to Common.getFeed and prefixes both cache file
	 * names, sID + ".xml" and sID + "_0.xml".
	 */
	String sID = "";
	
	Button btnRefresh;
	RelativeLayout layLoading;
	WebView wvLoading;
	
	/**
	 * Image quality level. It is set to 3 on WiFi; otherwise it comes from the settings, and a
	 * value of 0 shows a no-WiFi-image toast.
	 */
	int C_IMG_Q;
	
	//gallery
	private Gallery gallery;
	private GestureDetector gestureDetector;
	private ImageView focusPointImage;
	private TextView contentText;
	private TextView titleText;
	
	RelativeLayout layFocusPoint;
	TextView txtCurGal;
	
	//容器的定义
	SimpleAdapter listAdapter;
	ListView itemlist;
	Spinner spnType;
	ScrollView svALL;
	
	//上拉时的参数
	private boolean loadingMore = false;
	/**
	 * Vertical scroll offset of svALL. It is saved before a page load and restored by the posted
	 * scrollTo after the list or gallery is rebuilt; a new category or refresh resets it to 0.
	 */
	private int morePosition = 0;	
    /**
     * Page number to request. It is set to 1 on category change and on refresh, then raised before
     * each load-more, so the first footer load asks for page 2.
     */
    private int pageCount = 0;
    /**
     * Size of each further page; pageSize40 is used for the first page. Both are 40.
     */
    private int pageSize = 40;
    private int pageSize40 = 40;
    /**
     * Footer with the "more" entry. addListMoreFoot inflates it once, and a category change
     * removes it.
     */
    View footItemList;
    TextView tvMore;
    private FocusAdapter focusAdapter;
    
    Context context;
    
    //自动变化图片
    int lDuraCoverAuto = 10000;
    /**
     * Current gallery index, shared by showNextFocus and the gallery selection listener.
     */
    int positionFocus = 0;
    /**
     * Created on the UI thread, so csRunnable runs there and may touch the views.
     */
    Handler csHandler = new Handler();
	Runnable csRunnable = new Runnable(){

        @Override
        public void run() {
        	showNextFocus(1);
        	// Reposts itself every lDuraCoverAuto ms (10000, so 10 s), so rotation continues until
        	// the callback is removed, at the latest when the screen is destroyed.
        	csHandler.postDelayed(this, lDuraCoverAuto);
        }

	};
	
	/**
	 * Moves the gallery selection by Step with an alpha fade. The new selection fires
	 * onTopImageItemSelected, which updates the dots and title and restarts the timer. Nothing
	 * happens before feed_0 is loaded, and any exception is swallowed.
	 */
	void showNextFocus(int Step)
	{
		try
		{
			if(feed_0 != null)
			{
				// Wraps the focus index at both ends. With 4 items, a step of 1 from 3 goes to 0, and
				// a step of -1 from 0 goes to 3.
				positionFocus = positionFocus + Step;
				if(positionFocus >= feed_0.getItemcount()) positionFocus = 0;
				if(positionFocus < 0) positionFocus = feed_0.getItemcount()-1;
	            
	            // The animation is attached before setSelection so that the change is drawn with
	            // the fade.
	            Animation anmi = AnimationUtils.loadAnimation(context, R.anim.alpha);
	        	gallery.setAnimation(anmi);
	            gallery.setSelection(positionFocus, true);
			}
		}
		catch(Exception ex){}
	}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // set before the spinner's selection, whose listener may load the type at once
        context = this;
        
        Intent intent = getIntent();
        if(intent != null)
        {
        	// Category data arrives as a Bundle under this key, holding "type" (spinner index) and
        	// "typeTitle". The Bundle is dereferenced unchecked, so it must be present.
        	Bundle b = intent.getBundleExtra("Android.intent.extra.type");
            sType_Intent = b.getString("type");
            sTypeTitle_Intent = b.getString("typeTitle");
        }
	    
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        Button btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(btnBack_listener);
        btnRefresh = (Button)findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(btnRefresh_listener);
        
        layLoading = (RelativeLayout)findViewById(R.id.layLoading);
        wvLoading = (WebView)findViewById(R.id.wvLoading);
        // Loading indicator: an animated GIF from the assets, shown in a WebView inside
        // layLoading.
        wvLoading.loadUrl("file:///android_asset/loading.gif");
        //transparent
        wvLoading.setBackgroundColor(Color.TRANSPARENT); 
        
        //容器
        itemlist = (ListView) findViewById(R.id.itemlist);
        svALL = (ScrollView) findViewById(R.id.svALL);
        gallery = (Gallery) findViewById(R.id.focusGallery);
        gallery.setOnItemSelectedListener(onTopImageItemSelected);
        gallery.setOnItemClickListener(imgItem_OnClickListener);
        txtCurGal = (TextView) findViewById(R.id.txt_cur_gal);
        txtCurGal.setOnClickListener(txtCurGal_OnClickListener);
        
        // Fills the spinner from Common.listTypes. Any failure here is swallowed, leaving spnType
        // possibly unset for the setSelection below.
        try{
            spnType = (Spinner) findViewById(R.id.Spn_more);
            //适配器
            ArrayAdapter<CItem> adpSpnType = new ArrayAdapter<CItem>(this, R.layout.spinner_item, Common.listTypes);
            //设置下拉菜单样式
            adpSpnType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnType.setAdapter(adpSpnType);
            spnType.setOnItemSelectedListener(spnType_listener);
        }catch (Exception ex){}
        
        // A non-numeric or empty type throws NumberFormatException here. The selection then
        // reaches spnType_listener, which loads that category.
        iCurrentPosition = Integer.valueOf(sType_Intent);
		spnType.setSelection(iCurrentPosition);
		
		//Gallery 滚动焦点
		layFocusPoint = (RelativeLayout) findViewById(R.id.lay_focuspoint);
		
		// The left and right arrows step the gallery by one item and wrap at either end.
		ImageView ivToLeft = (ImageView)findViewById(R.id.img_left);
		ivToLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextFocus(-1);
			}
		});
		ImageView ivToRight = (ImageView)findViewById(R.id.img_right);
		ivToRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextFocus(1);
			}
		});
        
        //对象公共赋值
        MainAct = this;
    }
    
    /**
     * After a one-second delay, starts loading the next page and closes the footer indicator at
     * once. It does not wait for the download, which finishes later in moreHandler.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	ListLoadMore();
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    /**
     * After a one-second delay, reruns the full refresh and closes the header indicator straight
     * away.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	refreshData();
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }
    
    private Handler clHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch(msg.what) {
        case MSG_SUCCESS:
			feed = (RSSFeed) msg.obj;
			showListView(true, false); //refresh Data
          break;
        default:
          break;
        }
      }
    };
    
    private Handler cmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch(msg.what) {
          case MSG_SUCCESS:
          	feed_0 = (RSSFeed) msg.obj;
  			ShowTopImage();
            break;
          default:
            break;
          }
        }
      };
    
    /* 刷新List数据处理Handler */
    private Handler lHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // Runs on the UI thread. On success it takes the list part built by refreshData and
          // rebuilds the list with the async adapter (isCacheData false).
          switch(msg.what) {
          case MSG_SUCCESS:
            feed = (RSSFeed) msg.obj;
            showListView(false, false); //refresh Data
            break;
          case MSG_FAILURE:
            // a failed download keeps the list shown and gives the refresh button back
            btnRefresh.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            Toast.makeText(context, R.string.dataAlert, Toast.LENGTH_SHORT).show();
            break;
          default:
            break;
          }
        }
      };

    /* 刷新图片Rss数据处理Handler */
    private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // On success it shows the gallery, then saves a copy of feed_0 to sID + "_0.xml".
        // ShowDataByType reads that file while the cache is still fresh.
        switch(msg.what) {
        case MSG_SUCCESS:
        	feed_0 = (RSSFeed) msg.obj;
			ShowTopImage();

			if(feed_0 != null){
				//Gallery更新过后，写入本地文件
				Common.FeedWrite(feed_0.copy(), sID + "_0.xml");
			}
          break;
        default:
          break;
        }
      }
    };

    /* 上拉确认刷新Handler */
    private Handler moreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch(msg.what) {
          case MSG_SUCCESS:
        	// Appends the page to feed and rebuilds the whole adapter; the scroll position comes
        	// back from morePosition saved in ListLoadMore. A null page leaves the list unchanged,
        	// but the "more" label and loadingMore are reset either way.
        	RSSFeed feedPage = (RSSFeed) msg.obj;
      	    if(feedPage != null){
			      for(int i=0; i < feedPage.getItemcount(); i++){
			    	  feed.addItem(feedPage.getItem(i));
			      }
			      showListView(false, false); //refresh Data
      	    }
      	    
      	    tvMore.setText(R.string.showMore);
      	    loadingMore = false;            
            break;
          default:
            break;
          }
        }
      };
	
	/**
	 * Message codes shared by all handlers; only lHandler acts on MSG_FAILURE.
	 */
	private static final int MSG_SUCCESS = 0;// 获取目标成功的标识
	private static final int MSG_FAILURE = 1;// 获取目标失败的标识
	
	//Button 返回事件
	private OnClickListener btnBack_listener = new OnClickListener() {
		public void onClick(View v) {
			finish(); //本次运行结束退出
		}
	};
	
	private OnClickListener btnCurrent_listener = new OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	//Gallery事件
    private OnItemSelectedListener onTopImageItemSelected = new OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        	//移除自动滚动
        	if (csHandler != null) {
        		csHandler.removeCallbacks(csRunnable);
    	    }
        	
        	// Syncing positionFocus lets the arrows and auto-rotation continue from an item the
        	// user scrolled to. The first child of layFocusPoint holds four dot ImageViews; all
        	// four are cleared and then the one at position is marked.
        	positionFocus = position;
        	
        	//下面四个圆点的消息
        	((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.dot_unsel);  
            ((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.dot_unsel);  
            ((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(2)).setBackgroundResource(R.drawable.dot_unsel);  
            ((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(3)).setBackgroundResource(R.drawable.dot_unsel);  
            ((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(position)).setBackgroundResource(R.drawable.dot_sel);
            
            //下面标题内容
            if(feed_0 != null)
            {
            	RSSItem item = feed_0.getItem(position);
                if(item != null) txtCurGal.setText(feed_0.getItem(position).getTitle());
            }
            
            //启动自动消息
            csHandler.postDelayed(csRunnable, lDuraCoverAuto); 
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {
          }
    };
    
    private OnClickListener btnNext_listener = new OnClickListener() {
		public void onClick(View v) {
			ShowNextItem(1);
		}
	};
    
    //刷新事件
    private OnClickListener btnRefresh_listener = new OnClickListener() {
		public void onClick(View v) {
			refreshData();
		}
	};
	
	private OnItemClickListener imgItem_OnClickListener  = new OnItemClickListener()
	{
		//首页焦点图点击事件
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try {
				// Opens the detail screen with isTop 0. Any exception, such as a null feed_0, is
				// swallowed.
				Intent itemIntent = new Intent(view.getContext(),
						ActivityShowDescription.class);

            	ShowDescriptionActivity(itemIntent, feed_0.getItem(position), 0, position);
			} catch (Exception e) {}
			
		} 
	};
	
	private OnClickListener txtCurGal_OnClickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				Intent itemintent = new Intent(v.getContext(), ActivityShowDescription.class);

                // Uses the index held in the adapter's iCurItem field rather than positionFocus.
                ShowDescriptionActivity(itemintent, feed_0.getItem(focusAdapter.iCurItem), 0, focusAdapter.iCurItem);
			} catch (Exception e) {}
		}
	};
	
	//更多分类，选择以后处理
	private OnItemSelectedListener spnType_listener = new OnItemSelectedListener()  {
        @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// Reads the category id from the selected CItem.
        	sID = ((CItem)spnType.getSelectedItem()).GetID();

      	    // Drops the footer so the new category starts without a "more" entry until
      	    // showListView adds it back. Until then, ListLoadMore does nothing.
      	    if(footItemList != null) itemlist.removeFooterView(footItemList);
            morePosition = 0;
            pageCount = 1;

        	// Selecting the entry with id "999" loads nothing and leaves iCurrentPosition
        	// unchanged.
        	if(!sID.equals("999"))
        	{
              	iCurrentPosition = spnType.getSelectedItemPosition();
              	
              	ShowDataByType(sID);
        	}
        }

        @Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	//文本图片显示的绑定
	private ViewBinder viewBinder = new ViewBinder(){

		@Override
		public boolean setViewValue(View view, Object data,String textRepresentation) {
			//判断是否为我们要处理的对象
			if(view instanceof ImageView){
				ImageView iv = (ImageView)view;
				if (data instanceof String) {
					//处理图片
					String sUrl = data.toString();
					if(sUrl != null && !sUrl.equals("")){
						//非空地址交由默认处理
					}else{
						iv.setImageBitmap(Common.getColorImage(20, 120,""));
						return true;
					}
					
				}else if (data instanceof Bitmap){
					Bitmap bm = (Bitmap)data;
					iv.setImageBitmap(bm);
					return true;
				}
			}else if (view instanceof TextView){
				//处理文本
				TextView tv = (TextView)view;
				tv.setText(Common.fiterStringFromTag((String)data, "http://").replace("<br>", ""));
				return true;
			}
			// Returning false hands any other view or data to SimpleAdapter's default binding.
			return false;
		}};
	
	private OnClickListener footMoreItemList_OnClickListener = new OnClickListener() {
        public void onClick(View v) {
        	ListLoadMore();
        }
    };
    
    //处理列表展开项的事件
	public OnClickListener ImageTopTitle_listener = new OnClickListener() {
		public void onClick(View v) {
		}
	};
					
  //======================================================
  //			各种具体方法   start         --                        
  //======================================================
	
  private void ShowNextItem(int nextStep)
  {
	  // Moves nextStep categories ahead. Past the last entry it only shows a toast and does not
	  // wrap; selecting the new index loads it through spnType_listener.
	  int position = iCurrentPosition + nextStep;
	  if(position > Common.listTypes.size()-1)
	  {
		  Toast.makeText(this, R.string.nextAlert, Toast.LENGTH_SHORT).show();
	  }
	  else
	  {
		  iCurrentPosition = position;
		  spnType.setSelection(iCurrentPosition);
	  }
  }
  
  //======================================================
  //缓存未过期时从cache中读取，否则重新下载
  private void ShowDataByType(String type)
  {
	  // Downloads when the list cache file is outdated or when either feed is not yet in memory.
	  // Because both start null, the first category shown by each activity instance is always
	  // downloaded.
	  if(Common.isFileOutdate(sID + ".xml") || feed == null || feed_0 == null){
		refreshData();
	  }else{
		  //直接使用cache
          //List Cache
          feed = Common.FeedRead(sID + ".xml");          
          // Each cache read may return null, and each part is shown only if its file was read. The
          // list uses the plain adapter (isCacheData true).
          if(feed != null)
		  {
        	  showListView(false, true);
		  }
          //Gallery Cache
          feed_0 = Common.FeedRead(sID + "_0.xml");          
          if(feed_0 != null)
		  {
			  ShowTopImage();
		  }
	  }
  }
  
  //======================================================
  private void refreshData(){
	// Sets Common.bWIFI and Common.bMobile. With neither set, nothing happens: no loader is shown
	// and both views keep their contents.
	Common.checkNetworkInfo(context);
	
	//网络连接判断
	  if(Common.bWIFI || Common.bMobile){
	    btnRefresh.setVisibility(View.GONE);
	    layLoading.setVisibility(View.VISIBLE);
		
		// A refresh restarts paging at page 1 with the scroll position at the top.
		morePosition = 0;
		pageCount = 1;
		
        if(Common.bWIFI)
       	 C_IMG_Q = 3;
        else{
       	 C_IMG_Q = Common.theSettings.getImg_Q();
       	 if(C_IMG_Q == 0) Toast.makeText(this, R.string.noWifiImage, Toast.LENGTH_SHORT).show();
        }
		  
	    //获取列表与首页图片的Feed
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	          // Runs off the UI thread. The new feeds are built here and handed to the UI thread
	          // through the handlers, which put them in the feed and feed_0 fields.
	          RSSFeed feedAll = Common.getFeed(context, sID, pageCount, pageSize40, -1);
	          
	          // These locals shadow the fields and are final so the inner Runnable can capture
	          // them. The fields change only inside the handlers, on the UI thread.
	          final RSSFeed feed = new RSSFeed();
	          final RSSFeed feed_0 = new RSSFeed();

			  // If the download returns null, lHandler is told so and ends the loading.
			  if(feedAll==null){
				  lHandler.obtainMessage(MSG_FAILURE).sendToTarget();
			  }else{
			      // Items with a non-empty image URL go to the gallery until it holds four; all
			      // the others go to the list. Example: with images at indexes 2, 5, 9, 12 and 20,
			      // the gallery gets 2, 5, 9 and 12, and 20 stays in the list.
			      for(int i=0; i<feedAll.getItemcount(); i++){
			    	  RSSItem item = feedAll.getItem(i);
			    	  //具有图像的最多 4 个放入feed_0
			    	  if(!item.getImgUrl().equals("") && feed_0.getItemcount()<4){
			    		  feed_0.addItem(item);
			    	  }else{
			    		  feed.addItem(item);
			    	  }
			      }
			  
				  //如果不够4个，用最新的条目补足
				  for(int i=0; feed_0.getItemcount()<4 && i<feedAll.getItemcount(); i++){
					  RSSItem item = feedAll.getItem(i);
					  if(!feed_0.getAllItems().contains(item)) feed_0.addItem(item);
				  }
					
				  // The list message is sent before the gallery thread starts, so lHandler
				  // receives it before mHandler gets its message.
				  lHandler.obtainMessage(MSG_SUCCESS, feed).sendToTarget();
		          new Thread(new Runnable() {//下载首页图片
		            @Override
		            public void run() {
		              mHandler.obtainMessage(MSG_SUCCESS, feed_0).sendToTarget();
		            }
		          }).start();
			  }
	        }
	      }).start();
	  }
  }
  
  //======================================================
  private void ShowTopImage()
  {
	    // A new FocusAdapter is built from feed_0 each time, replacing the gallery's items and
	    // their images.
	    focusAdapter = new FocusAdapter(gallery, this, feed_0, sID);
	    gallery.setAdapter(focusAdapter);
	    gallery.setFadingEdgeLength(0);
	    
	    if(feed_0 != null)
	    {
	    	// Shows one dot per gallery item; dots past the item count keep their earlier
	    	// visibility.
	    	for(int i = 0; i < feed_0.getItemcount();i++)
	    	{
	    		((ImageView)((LinearLayout)layFocusPoint.getChildAt(0)).getChildAt(i)).setVisibility(View.VISIBLE);  
	    	}
	    }

	    //Post到UI线程恢复滚动位置
	    svALL.post(new Runnable() {  
  			@Override  
  			public void run() {  
  				//第一个参数为:向右偏移的像素。负的可以，滚动时向左偏移  
  				//第二个参数为:向下偏移的像素。负的可以，滚动时向上偏移  
  				svALL.scrollTo(0, morePosition);  
  			}  
  		});
		
	  // Loading has finished, so the refresh button comes back and the loader hides.
	  btnRefresh.setVisibility(View.VISIBLE);
	  layLoading.setVisibility(View.GONE);
	  
	  // Starts the auto-rotation timer for the new gallery.
	  csHandler.postDelayed(csRunnable, lDuraCoverAuto); 
	}
	
	//======================================================
	private void showListView(boolean showDefault, boolean isCacheData)
	{
		try{
			// showDefault puts a single "refreshing" placeholder item into a new feed; otherwise
			// the footer is added if it is missing.
			if(showDefault) //resetData
			{
				feed = new RSSFeed();
				RSSItem item = new RSSItem();
				item.setTitle(getResources().getString(R.string.dataRefresh));
				item.setDescription("");
				feed.addItem(item);
			}
			else
				addListMoreFoot();
			
            // data/list_item的对应关系
			if(isCacheData)
			{
				// Cached data uses a plain SimpleAdapter with the "image" key and viewBinder.
				// Downloaded data uses syncSimpleAdapter with the "img" key, the feed and its
				// cache file name sID + ".xml".
				listAdapter = new SimpleAdapter(this, 
		                feed.getAllItemsForListView(),
		                R.layout.vlist_new, 
		                new String[] { "image", "title", "clicks", "comments", "author" },
		                new int[] {R.id.img, R.id.title, R.id.btn_clicks, R.id.btn_comments, R.id.txt_pub});
				listAdapter.setViewBinder(viewBinder);
			}
			else{
				listAdapter = new syncSimpleAdapter(this, 
		                feed.getAllItemsForListView(),
		                R.layout.vlist_new, 
		                new String[] { "img", "title", "clicks", "comments", "author" },
		                new int[] {R.id.img, R.id.title, R.id.btn_clicks, R.id.btn_comments, R.id.txt_pub},
		                1,
		                feed,
		                sID + ".xml",
		                isCacheData,
		                200,
		                true);
			}
			                
			// 添加并且显示
		    itemlist.setAdapter(listAdapter);
		    // List taps go to this activity's onItemClick, which opens the entry with isTop 1.
		    itemlist.setOnItemClickListener(this);
		    
		    //用于填充所有items
		    Common.setListViewHeight(itemlist);
	  
		    //Post到UI线程恢复滚动位置
		    svALL.post(new Runnable() {  
	  			@Override  
	  			public void run() {  
	  				//第一个参数为:向右偏移的像素。负的可以，滚动时向左偏移  
	  				//第二个参数为:向下偏移的像素。负的可以，滚动时向上偏移  
	  				svALL.scrollTo(0, morePosition);  
	  			}  
	  		});
		    
		    // Any failure above is caught and shows the dataAlert toast instead.
		    btnRefresh.setVisibility(View.VISIBLE);
			layLoading.setVisibility(View.GONE);
		}catch(Exception ex){
			Toast.makeText(this, R.string.dataAlert, Toast.LENGTH_SHORT).show();
			System.out.println("error showListView:" + ex.getMessage());
		}
	    
	}
	
	//======================================================
	private void addListMoreFoot(){
		
		// The footer count check means only one footer is inflated, however often the list is
		// rebuilt.
		if (itemlist.getFooterViewsCount() < 1) {
		      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      footItemList = inflater.inflate(R.layout.list_more, null, false);
		      footItemList.setOnClickListener(footMoreItemList_OnClickListener);
		      itemlist.addFooterView(footItemList);
		}
	}
	
	void ListLoadMore(){
		// loadingMore blocks overlapping page loads. Only moreHandler clears it, even when the
		// page comes back null, so the user can try again. With no "more" footer (an entry that
		// loads nothing) there is no page to load.
		if (!loadingMore && itemlist.getFooterViewsCount() > 0) {
	        loadingMore = true;
	        // Looks up the footer's label by id in the activity's view tree and shows the loading
	        // text in it.
	        tvMore = (TextView) findViewById(R.id.txtMore);
	        tvMore.setText(R.string.dataRefresh);
	        
	        pageCount += 1;
	        
	        // Saves the scroll offset so the rebuilt list scrolls back to where the user was.
	        morePosition = svALL.getScrollY();
	        
	        if(Common.bWIFI)
	        	 C_IMG_Q = 3;
	         else{
	        	 C_IMG_Q = Common.theSettings.getImg_Q();
	        	 if(C_IMG_Q == 0) Toast.makeText(context, R.string.noWifiImage, Toast.LENGTH_SHORT).show();
	         }
	        
	        new Thread(new Runnable() {
		        @Override
		        public void run() {
		          // Runs off the UI thread; the page, even if null, is handed to moreHandler.
		          RSSFeed feedPage = Common.getFeed(context, sID, pageCount, pageSize, -1);
		          moreHandler.obtainMessage(MSG_SUCCESS, feedPage).sendToTarget();
		        }
		    }).start();
		}
	}
	
	//======================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
            Intent itemintent = new Intent(this, ActivityShowDescription.class);
            
            // The list position indexes feed directly; any failure shows the open_failed toast.
            ShowDescriptionActivity(itemintent, feed.getItem(position), 1, position);
			
		} catch (Exception ex) {
			Toast.makeText(context,  R.string.open_failed, Toast.LENGTH_SHORT).show();
			System.out.println("error onItemClick" + ex.getMessage());
		}
		 
	}
	
	/*** 
	 *  @param isTop 0:top 1:list
	 *  
	 ***/
	public void ShowDescriptionActivity(Intent intent, RSSItem item, int isTop, int location)
	{
		// Copies each text field of the item into the Intent. The item's bitmap travels through
		// the static Common.bmSplash instead, and the screen starts with request code 0.
		intent.putExtra("lnk_id", item.getLnk_id());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("description", item.getDescription());
        intent.putExtra("link", item.getLink());
        intent.putExtra("pubdate", item.getPubdate());
        intent.putExtra("author", item.getAuthor());
        intent.putExtra("imgurl", item.getImgUrl());
        intent.putExtra("category", item.getCategory());
        intent.putExtra("isTop", isTop);//0:top
        intent.putExtra("location", location);//item所在的位置
        intent.putExtra("isNotify", 0);
        Common.bmSplash = item.getImg();
        startActivityForResult(intent, 0);
	}
 //========================================================
 //			各种具体方法   End 
 //========================================================
  	
	@Override
	public void onPause(){
		Log.i("","RSSReader.onPause()");
		super.onPause();		
	}

	@Override
	public void onDestroy(){
		// Stops auto-rotation so csRunnable no longer reposts itself or touches the gallery after
		// the activity is gone.
		csHandler.removeCallbacks(csRunnable);
		super.onDestroy();
	}	
}
