/*
 * Shows a swipeable gallery of the image URLs in Common.arrImg_O with an "n / total" counter.
 * onCreate shows a progress dialog and builds the adapter on a worker thread. That thread posts
 * the adapter to lHandler, which attaches it on the main thread and closes the dialog. The adapter
 * counts the non-blank URLs into imgCount, which both the counter and getCount read. The inner
 * touch listener changes the scale of a shared matrix through one-finger turning gestures and
 * two-finger pinches.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralronex.R;

import java.util.ArrayList;
import java.util.List;

public class ImgSlideActivity extends Activity{
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1; 
	Context context;
	ImageView iv;
	Dialog dlgProgress;
	TextView titleText = null;
	private Gallery mGallery; 
	int imgCount=0;
	List<Bitmap> listImg = new ArrayList<Bitmap>();
	
	@Override 
	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgslide);
		
		context=this;
		mGallery = (Gallery) findViewById(R.id.gallery);
		titleText = (TextView) findViewById(R.id.titleText);
		// The dialog stays up until lHandler receives the adapter.
		dlgProgress=Common.getProgressDialog(context);
		dlgProgress.show();
		
		try{
		     new Thread( new Runnable() {
				      public void run() {
				    	   // Only the finished adapter crosses to the main thread in the message;
				    	   // setAdapter must run there because it touches views.
				    	   lHandler.obtainMessage(MSG_SUCCESS, new ImageAdapter(context)).sendToTarget();
				    	
				      }}).start();
		}catch(Exception e){ e.printStackTrace();}
		
		// the counter follows the picture on screen; it is one-based: position 0 of 5 images shows "1 / 5"
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				titleText.setText((position+1)+" / "+imgCount);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, 
					                View v,
					                int position,
					                long id) {	   
				   // Shows the zero-based position as the window title, unlike the one-based
				   // counter.
				   setTitle(String.valueOf(position));
			}});		
		} 	 
	/**
	 * Created as a field initialiser on the main thread, so its messages are handled there.
	 */
	private Handler lHandler = new Handler() {
		     @Override
			 public void handleMessage(Message msg) {
				  switch (msg.what) {
				     case MSG_SUCCESS: 
				        mGallery.setAdapter((ImageAdapter)msg.obj);	
				        if( dlgProgress!=null) dlgProgress.cancel(); 
						 break;
				   }
		   }};	
	/**
	 * Puts a bitmap on the most recently built view iv and closes the dialog; a null bitmap leaves
	 * the view unchanged.
	 */
	private Handler ivHandler = new Handler() {
		     @Override
			 public void handleMessage(Message msg) {
				  switch (msg.what) {
				     case MSG_SUCCESS: 
				        Bitmap bmImg=(Bitmap)msg.obj;
				        if( bmImg!=null) iv.setImageBitmap(bmImg);
				        if( dlgProgress!=null) dlgProgress.cancel(); 
				        System.out.println("ivh:"+bmImg);
						 break;
				   }
		   }};	
		   
	private class ImageAdapter extends BaseAdapter{
		Context context;
		
		String sImgUrl="";
		// the addresses that are not blank, in order: position n shows the n-th of them
		List<String> listUrl = new ArrayList<String>();
		public ImageAdapter(Context ctx){
			context = ctx;
			// The entries "a", "  " and "b" give imgCount 2 and listUrl [a, b]; imgCount is the
			// activity's field, the same one the counter reads.
			for (int i=0;i<Common.arrImg_O.length;i++){
				// Trimmed first, so entries of only whitespace count as blank.
				sImgUrl=Common.arrImg_O[i].trim();
				if( !"".equals(sImgUrl)) { imgCount++; listUrl.add(sImgUrl); }
			}
		}
		@Override
		public int getCount() {
			return imgCount;
		}	
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view on each call; iv ends up as the last view the gallery asked for, which
			// is the one ivHandler updates.
			iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    

		    sImgUrl=listUrl.get(position);
		    if( !"".equals(sImgUrl)){		    	
		    	iv.setImageBitmap(Common.getImage_Fill(sImgUrl));
		    }
			return iv;  
		}		
	  private View.OnLongClickListener imgLongClick_listener=new View.OnLongClickListener()  
	  {  
		@Override  
	    public boolean onLongClick(View view)   
	    { 
	      return false;  
	    }                	  
	  };         
	  
	    private View.OnTouchListener imgTouch_listener=new View.OnTouchListener()  
	    {  
		  @Override  
	      public boolean onTouch(View view, MotionEvent event)   
	      { 
	        ImageView imageView = (ImageView) view;  
	        System.out.println("event:"+event.getAction()+","+MotionEvent.ACTION_MASK);
	          // Handle touch events here... 
	        switch (event.getAction()&MotionEvent.ACTION_MASK) 
			{
			case MotionEvent.ACTION_DOWN:
				// Down stores the current matrix and touch point as the base, and resets rotate so
				// the next move only records a reference point.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = MOVE;	
				rotate=0;
				break;  			
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_POINTER_UP: mode = NONE; break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Distance between the first two pointers: offsets of 30 and 40 give 50; at 10
				// pixels or less the mode is left unchanged.
				oldDistance = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
				if(oldDistance > 10f){
					 savedMatrix.set(matrix);
					 mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					 mode = ZOOM;
				}
				// falls through to the move handling
			case MotionEvent.ACTION_MOVE:if(mode == MOVE){
			     // Moves alternate: the first move after a reset stores the point as mid and
			     // stops, and the next compares the direction from start to mid with the direction
			     // from mid to the new point.
			     if(rotate==0){
			        savedMatrix.set(matrix);
					mid.set(event.getX(), event.getY());
					rotate=1;
					break;					 
			     }
			     matrix.set(savedMatrix);
			     double angleBefore = Math.atan((mid.y-start.y)/(mid.x-start.x));
				 double angleAfter = Math.atan((event.getY()-mid.y)/(event.getX()-mid.x));
				 // A turn of between PI/18 and PI/2 one way scales by 0.9, and the other way by
				 // 1.1; the modulo terms map a negative atan result into 0..PI. For example, an
				 // angle before of 0 and after of 0.5 falls between 0.175 and 1.571, so the image
				 // shrinks.
				 if(angleAfter-angleBefore<Math.PI/2&&angleAfter-angleBefore>Math.PI/18||(Math.PI+angleAfter)%Math.PI - angleBefore<Math.PI/2 &&(Math.PI+angleAfter)%Math.PI - angleBefore>Math.PI/18)
				     matrix.postScale(0.9f, 0.9f);//positive clockwise  
			     else if(angleBefore-angleAfter<Math.PI/2&&angleBefore-angleAfter>Math.PI/18||(Math.PI+angleBefore)%Math.PI - angleAfter<Math.PI/2 &&(Math.PI+angleBefore)%Math.PI - angleAfter>Math.PI/18)
				     matrix.postScale(1.1f, 1.1f);//negative clockwise 
			     // Resetting start and rotate makes the next move begin a new measurement.
			     start.set(event.getX(), event.getY());
			     rotate=0;
			}else if(mode == ZOOM ){		
				float newDistance = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
				if(newDistance > 10f) {
					matrix.set(savedMatrix);
					// Scales about the pinch midpoint by the distance ratio: fingers moving from
					// 100 to 120 apart enlarge the image by 1.2.
					matrix.postScale(newDistance/oldDistance, newDistance/oldDistance, mid.x, mid.y);
					oldDistance = newDistance;
				    // Storing the new distance and matrix makes each step relative to the last
				    // one, so the ratios compound.
				    savedMatrix.set(matrix);
				}					
			} 
			break;  			
		   default:
			   break;    	                 
	        }  		  
	        // Applied after every event, even ones that changed nothing; an ImageView uses it only
	        // with ScaleType MATRIX.
	        imageView.setImageMatrix(matrix);
	        return true;    
	      }  
	    };  
	};
	
	
	/**
	 * matrix is the transform shown, and savedMatrix is the base that each gesture step starts
	 * from.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int ZOOM =2;
	private static final int ROTATION = 1;
	private int mode = NONE;
	private PointF start = new PointF();
	/**
	 * mid is the pinch midpoint in zoom mode but the stored turning point in move mode.
	 */
	private PointF mid = new PointF();
	private float oldDistance;
	private float s =0;      
	private int rotate =0;
}
