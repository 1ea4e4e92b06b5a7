/*
 * Lets the user pick an image from the camera or a content picker, shrinks it to fit the on-screen
 * view, then zooms, rotates and colour-filters it before handing the result to Common.bmPublish.
 * onCreate wires the buttons and opens the source chooser. onActivityResult decodes the returned
 * bitmap, resets the three shared bitmap fields and builds the filter gallery from a 60x60
 * thumbnail. The zoom, rotate, reset and filter handlers all read and replace bImgTo, the bitmap
 * currently shown, while bImgBackup and bImgO hold earlier states they fall back to. Filters run
 * on a worker thread, and the result comes back through mHandler on the UI thread.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;
import com.melbemex.BitmapFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class actImageHandle extends Activity {

	Button btnBack = null;
	Button btnRechoice = null;
	Button btnReset = null;
	Button btnConfirm = null;
	TextView txtSizeKB = null;
	ImageView ivImg = null;
	ImageButton btnZoomIn = null;
	ImageButton btnZoomOut = null;
	ImageButton btnRotateRight = null;
	ImageButton btnRotateLeft = null;
	ImageButton btnFilter_Blue = null;
	ImageButton btnFilter_Gray = null;
	ImageButton btnFilter_Green = null;
	ImageButton btnFilter_Red = null;
	ImageButton btnFilter_Yellow = null;
	Gallery galFilter = null;
	LinearLayout layImgAction1 = null;
	RelativeLayout layImgAction2 = null;
	
	Context context = null;
	Dialog dlgProgress = null;
	
	/**
	 * bImgTo is the bitmap on screen. bImgBackup is the base that zoom scales from and that reset
	 * and filter-clearing return to. bImgO is the state after the last load, zoom or rotate, which
	 * un-applying a filter restores; while it is null the zoom and rotate buttons do nothing.
	 */
	Bitmap bImgO = null;
	Bitmap bImgTo = null;
	Bitmap bImgBackup = null;
	
	/**
	 * Zoom changes the width by 10 pixels per tap, and rotation turns by a quarter turn.
	 */
	final int C_ZOOM_STEP = 10;
	final int C_ROTATE_STEP = 90;
	/**
	 * Zoom-out stops once the bitmap is narrower or shorter than these 60 pixels.
	 */
	int C_MIN_Height = 60;
	int C_MIN_Width = 60;
	int CROP_Width = 200;
	int CROP_Height = 200;
	
	RSSFeed feedFilter = null;
	int iCurFilterPosition;
	LinearLayout layFilterCur = null;

	/**
	 * These request codes tell onActivityResult which of the three launched activities is
	 * replying.
	 */
	public static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
    public static final int REQUEST_CODE_IMAGE_PICKED = 2;
    public static final int REQUEST_CODE_ANDROID_CROP = 3;
    
    public static final String MIME_TYPE_IMAGE = "image/*";

    private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagehandle);
		context = this;
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnRechoice = (Button) findViewById(R.id.btn_rechoice);
		btnRechoice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showImageSelect();
			}
		});
		
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Drops any zoom, rotate or filter done since bImgBackup was last set. bImgO is
				// left unchanged.
				bImgTo = bImgBackup;
				ImageViewFit();
			}
		});
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(btnConfirm_listener);
		
		txtSizeKB = (TextView) findViewById(R.id.txt_size_kb);
		
		ivImg = (ImageView) findViewById(R.id.img);
		
		btnZoomIn = (ImageButton) findViewById(R.id.btn_zoom_in);
		btnZoomOut = (ImageButton) findViewById(R.id.btn_zoom_out);
		btnRotateRight = (ImageButton) findViewById(R.id.btn_rotate_right);
		btnRotateLeft = (ImageButton) findViewById(R.id.btn_rotate_left);
		
		btnZoomIn.setOnClickListener(btnZoomIn_listener);
		btnZoomOut.setOnClickListener(btnZoomOut_listener);
		btnRotateRight.setOnClickListener(btnRotateRight_listener);
		btnRotateLeft.setOnClickListener(btnRotateLeft_listener);
		
		layImgAction1 = (LinearLayout) findViewById(R.id.lay_img_action1);
		layImgAction2 = (RelativeLayout) findViewById(R.id.lay_img_action2);
		
		// The crop size comes from the launching intent and defaults to 200 by 200. It is read
		// only by startPhotoZoom.
		CROP_Width = this.getIntent().getIntExtra("crop_width", 200);
		CROP_Height = this.getIntent().getIntExtra("crop_height", 200);
		
		galFilter = (Gallery) findViewById(R.id.gal_filter);
		galFilter.setOnItemClickListener(imgItem_OnClickListener);
		
		// The chooser opens at once, so the screen shows no image until a result arrives.
		showImageSelect();
		
	}
	
	private void ImageViewFit(){
		ivImg.setImageBitmap(bImgTo);
	}
	
	private void showImageSelect(){
		CharSequence[] items = { getString(R.string.camera), getString(R.string.gallery) };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
         
        builder.setTitle(getString(R.string.image_source));

		// No item is preselected (-1). Choosing an item starts the matching activity and then
		// closes the dialog, while cancelling starts nothing.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {

	        	if(item == 0){ // camera
                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
	        	}
	        	if(item == 1){ // gallery
	        		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(MIME_TYPE_IMAGE);
                    startActivityForResult(intent, REQUEST_CODE_IMAGE_PICKED);
	        	}
            	dialog.cancel();
	        }
	    });
		
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {}
        });
		
        builder.create().show();	
	}
	
	public void startPhotoZoom(Uri uri){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, MIME_TYPE_IMAGE);
		intent.putExtra("crop", "true");
		// aspectX aspectY: aspect ratio of the crop box
		intent.putExtra("aspectX", CROP_Width);
		intent.putExtra("aspectY", CROP_Height);
		// outputX outputY: size of the cropped image
		intent.putExtra("outputX", CROP_Width);
		intent.putExtra("outputY", CROP_Height);
		intent.putExtra("noFaceDetection", true);
		// With return-data set, the crop activity puts the bitmap in the result extras under
		// "data", which the crop case of onActivityResult reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_ANDROID_CROP);
	}
	
	/**
	 * Builds one gallery entry for each filter in the feed computed from the thumbnail. An entry
	 * that throws is logged and skipped, so the gallery can hold fewer entries than the feed.
	 */
	private void ShowFilterGallery(Bitmap bmThumb)
	{
		feedFilter = BitmapFilter.getFilterFeed(bmThumb);			
		FilterAdapter filterAdapter = new FilterAdapter(this, feedFilter);
		galFilter.setAdapter(filterAdapter);
		Map<String, Object> map;
		Bitmap bImg;
		
		for (int i = 0; i < feedFilter.getItemcount(); i++) {
			try {
				map = new HashMap<String, Object>();
				bImg = feedFilter.getItem(i).getImg();
				map.put("image", bImg);
				map.put("title", feedFilter.getItem(i).getTitle());
				
				filterAdapter.addObject(map);
				
			} catch (Exception e) {
				System.out.println("error ShowFilterGallery:" + e.getMessage());
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, which keeps whatever image was already loaded.
		if(resultCode == RESULT_OK){
			
			try{
				super.onActivityResult(requestCode, resultCode, data);
				Bitmap bImg = null;
				switch (requestCode) {
					case REQUEST_CODE_IMAGE_CAPTURE:
						ContentResolver resolver = getContentResolver();
						
						// A content URI is decoded through MediaStore. Without one, the bitmap in
						// the "data" extra is used instead.
						if(data.getData() != null){
							Uri originalUri = data.getData();
							bImg = MediaStore.Images.Media.getBitmap(resolver, originalUri);
						}
						
						if(data.getData() == null){
							bImg = (Bitmap) data.getExtras().get("data");
						}
						
						break;
					case REQUEST_CODE_IMAGE_PICKED:
						if(data.getData() != null){
							ContentResolver resolver2 = getContentResolver();
							Uri originalUri2 = data.getData();
							bImg = MediaStore.Images.Media.getBitmap(resolver2, originalUri2);
							System.out.println("bImg:" + bImg);
						}
						
						if(data.getData() == null){
							bImg = (Bitmap) data.getExtras().get("data");
						}
						
						break;
					case REQUEST_CODE_ANDROID_CROP:
						if (data != null) {
			                Bundle extras = data.getExtras();
			                if (extras != null) {
			                	bImg = (Bitmap) extras.getParcelable("data");
			                }	                
			            }        
						break;
				}
	
				// An exception anywhere in this block, such as a missing extra, shows the
				// open-failed toast instead.
				if(bImg != null){
                	// shrink the image to fit inside the view
                	if(bImg.getWidth() > ivImg.getWidth()){
                		// Each side larger than the view is scaled down to that side of the view
                		// minus 10 pixels. For example, an 800-pixel-wide image in a 480-pixel
                		// view is scaled with "W" to 470.
                		bImg = ImageUtil.ImgScale(bImg, "W", ivImg.getWidth() - 10);
                	}
                	if(bImg.getHeight() > ivImg.getHeight()){
                		bImg = ImageUtil.ImgScale(bImg, "H", ivImg.getHeight() - 10);
                	}
                	// All three bitmap fields start at the same loaded image, so reset, clearing
                	// filters and un-applying a filter all return to it at first.
                	bImgTo = bImg;
                	bImgO = bImgTo;
                	bImgBackup = bImgTo;
                	ImageViewFit();
                	
                	// The filter previews are computed from a 60x60 copy rather than from the full
                	// image.
                	Bitmap bmThumb = ImageUtil.ImgScale(bImgTo,60,60);
                	
                	layImgAction1.setVisibility(View.VISIBLE);
                	layImgAction2.setVisibility(View.VISIBLE);
                	
                	ShowFilterGallery(bmThumb);
				}
				
			}catch (Exception e) {
				System.out.println("error onActivityResult:" + e.getMessage());
				Toast.makeText(context, R.string.open_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private View.OnClickListener btnConfirm_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Does nothing until an image has been loaded. The result leaves this screen through
			// the static Common.bmPublish field rather than an intent result.
			if(bImgTo != null){
				Common.bmPublish = bImgTo;
				finish();
			}
		}
	};
	
	/**
	 * Both flags are true except right after a rotate. While a flag is true, zoom rescales
	 * bImgBackup; when it is false, zoom rescales the rotated bImgTo and makes that the new
	 * backup.
	 */
	boolean isZoomInAction = true;
	boolean isZoomOutAction = true;
	
	private View.OnClickListener btnZoomIn_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(bImgO != null){
				int iW ;
				// The target width is the current width plus 10, capped at the view's width. In a
				// 480-pixel view, 300 becomes 310 and 475 becomes 480.
				if(bImgTo.getWidth() + C_ZOOM_STEP > ivImg.getWidth()){
					iW = ivImg.getWidth();
				}else{
					iW = bImgTo.getWidth()+C_ZOOM_STEP;
				}
				bImgTo = ImageUtil.ImgScale(isZoomInAction ? bImgBackup : bImgTo, "W",iW);
				bImgBackup = isZoomInAction ? bImgBackup : bImgTo;
				ImageViewFit();
        		bImgO = bImgTo;
        		isZoomInAction = true;
			}
		}
	};
	
	private View.OnClickListener btnZoomOut_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The bounds are checked before shrinking, so a 60-pixel-wide image still shrinks to
			// 50, after which further taps do nothing.
			if(bImgO != null && 
					bImgTo.getWidth() >= C_MIN_Width && bImgTo.getHeight() >= C_MIN_Height)
			{
				bImgTo = ImageUtil.ImgScale(isZoomOutAction ? bImgBackup : bImgTo, "W",bImgTo.getWidth()-C_ZOOM_STEP);
				bImgBackup = isZoomOutAction ? bImgBackup : bImgTo;
				ImageViewFit();
        		bImgO = bImgTo;
        		isZoomOutAction = true;
			}
		}
	};
	
	private View.OnClickListener btnRotateRight_listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(bImgO != null){
				// Rotation works on the shown bitmap and leaves bImgBackup alone. Clearing the
				// flags makes the next zoom adopt the rotated image as its base; without that,
				// zoom would scale the unrotated backup.
				bImgTo = ImageUtil.ImgRotate(bImgTo,C_ROTATE_STEP);
				ImageViewFit();
        		bImgO = bImgTo;
        		isZoomInAction = false;
        		isZoomOutAction = false;
			}
		}
	};
	
	private View.OnClickListener btnRotateLeft_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(bImgO != null){
				bImgTo = ImageUtil.ImgRotate(bImgTo,-C_ROTATE_STEP);
				ImageViewFit();
        		bImgO = bImgTo;
        		isZoomInAction = false;
        		isZoomOutAction = false;
			}
		}
	};

	private AdapterView.OnItemClickListener imgItem_OnClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			// first item: clear all filters
			if(position == 0){
				// Un-highlights every visible gallery item and marks it unapplied, then shows
				// bImgBackup. This drops all filters and any zoom or rotate since the backup was
				// set.
				for(int i = 0; i < parent.getChildCount(); i++)
				{
					parent.getChildAt(i).setBackgroundResource(R.drawable.bg_head_unsel);
					parent.getChildAt(i).setTag("0");
				}
				
				bImgTo = bImgBackup;
	        	ImageViewFit();
	        	return;
			}
			
			// The position and row view are kept in fields because mHandler reads them when the
			// filter finishes. A second tap before then makes the handler update the newer row.
			iCurFilterPosition = position;	
			layFilterCur = (LinearLayout) view;
			// tag "0": filter not applied yet, "1": applied
			if(layFilterCur.getTag().equals("0")){
				dlgProgress = Common.getProgressDialog(context);
				dlgProgress.show();
				// The filter runs off the UI thread on the current bImgTo, so filters stack on top
				// of each other. Filter.valueOf picks the filter by the item's title, so each
				// title must name a Filter constant.
				new Thread(new Runnable() {
					  public void run() {
						  mHandler.obtainMessage(MSG_SUCCESS,BitmapFilter.changeStyle(bImgTo,BitmapFilter.Filter.valueOf(feedFilter.getItem(iCurFilterPosition).getTitle())) ).sendToTarget();
					  }
					}).start();					
			}else{
				// Un-applying returns to bImgO, the image after the last load, zoom or rotate, so
				// it also undoes any other filter applied since then.
				layFilterCur.setBackgroundResource(R.drawable.bg_head_unsel);
				layFilterCur.setTag("0");			
				
				bImgTo = bImgO;
	        	ImageViewFit();
			}		
			
		}
	};   
	    
	/**
	 * The handler is created on the UI thread together with the activity, so handleMessage runs
	 * there and may touch views. It closes the progress dialog before anything else.
	 */
	private Handler mHandler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			dlgProgress.cancel();
		
			switch (msg.what) {
				case MSG_SUCCESS:
					// A successful filter replaces the shown bitmap and marks the current row as
					// applied. bImgO and bImgBackup stay unchanged.
					bImgTo = (Bitmap) msg.obj;
					layFilterCur.setBackgroundResource(R.drawable.bg_head_sel);
					layFilterCur.setTag("1");
					ImageViewFit();
					
					break;
			
				case MSG_FAILURE:
					Toast.makeText(context, R.string.filter_failed, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	/**
	 * Gallery adapter over a list of maps with "image" and "title" keys, filled through addObject.
	 */
	public class FilterAdapter extends BaseAdapter {
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			
		private RSSFeed feed = null;
		TextView tvTitle;
		ImageView iv;
		private Context context;
		View view;
		
		public int iCurItem = 0;
		
		public FilterAdapter(Context context, RSSFeed feed) {
			this.context = context;
			this.feed = feed;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Map<String, Object> getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Each addition notifies the gallery, so it refreshes while entries are still being added.
		 */
		public void addObject(Map<String, Object> map) {
			list.add(map);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row and fills its image and title from the map at that
			// position.
			view = LayoutInflater.from(context).inflate(R.layout.image_list_filter, null);
				
			tvTitle = (TextView) view.findViewById(R.id.title);
			iv = (ImageView) view.findViewById(R.id.imageList_img);
			
			Map<String, Object> map = list.get(position);
			iv.setImageBitmap((Bitmap) map.get("image"));
			tvTitle.setText(getItem(position).get("title").toString());
				
			return view;
		}
	}
	
}
