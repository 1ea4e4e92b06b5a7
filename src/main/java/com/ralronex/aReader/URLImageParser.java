package com.ralronex.aReader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.ralronex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Returns a placeholder drawable at once and swaps in the downloaded image later, then redraws the
 * TextView.
 */
public class URLImageParser implements Html.ImageGetter {
	Context c;
	TextView tv_image;
	private Drawable mDefaultDrawable;

	/***
	 * Construct the URLImageParser which will execute AsyncTask and refresh the
	 * container
	 * 
	 * @param t
	 * @param c
	 */
	public URLImageParser(TextView t, Context c) {
		this.tv_image = t;
		this.c = c;
		try {
			mDefaultDrawable = c.getResources().getDrawable(
					R.drawable.img_dash);
		} catch (Resources.NotFoundException e) {
			mDefaultDrawable = null;
			e.printStackTrace();
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable();
		
		try {		
			// set it with the default image
			mDefaultDrawable.setBounds(0, 0, 0
					+ mDefaultDrawable.getIntrinsicWidth(), 0
					+ mDefaultDrawable.getIntrinsicHeight());
			urlDrawable.drawable = mDefaultDrawable;

			// refresh the container of the asycndrawable

			tv_image.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (urlDrawable != null && mDefaultDrawable != null) {
			urlDrawable
					.setBounds(
							0,
							0,
							0 + mDefaultDrawable.getIntrinsicWidth(),
							0 + mDefaultDrawable.getIntrinsicHeight());
		}

		// get the actual source
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(urlDrawable);
		// One task is started for every image tag the HTML holds.
		asyncTask.execute(source);

		// return reference to URLDrawable which will asynchronously load the
		// image specified in the src tag
		return urlDrawable;
	}

	/***
	 * Async Task to make http call
	 */
	public class ImageGetterAsyncTask extends
			AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A null result, from a failed fetch or a small image, keeps the placeholder; a picture
			// takes its own size, and the text is laid out again around it.
			if (result != null) {
				urlDrawable.setBounds( 0, 0, 0
						+ result.getIntrinsicWidth(), 0
						+ result.getIntrinsicHeight());
				urlDrawable.drawable = result;
				URLImageParser.this.tv_image.invalidate();
				URLImageParser.this.tv_image.setText(URLImageParser.this.tv_image.getText());
			}
		}

		@Override
		protected void onPreExecute() {
			if (mDefaultDrawable != null)
				urlDrawable.setBounds(0, 0, 0
					+ mDefaultDrawable.getIntrinsicWidth(), 0
					+ mDefaultDrawable.getIntrinsicHeight());
			urlDrawable.drawable = mDefaultDrawable;
			URLImageParser.this.tv_image.invalidate();
			super.onPreExecute();
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		public Drawable fetchDrawable(String source) {
			Drawable drawable = null;
			try {
				Bitmap bm = Common.getImage(source,false);
				Drawable drawable_from_path = Common.Bitmap2Drawable(bm);
			
				// Images under 50 px on either side are dropped. The context must be an
				// ActivityShowDescription, and its first large image becomes the item's image.
				if(drawable_from_path.getIntrinsicWidth()>=50
						&& drawable_from_path.getIntrinsicHeight()>=50){
					ActivityShowDescription act = ((ActivityShowDescription)c);
					if (act.bImg_Cur == null){
						act.bImg_Cur = bm;
						act.rssItem.setImg(act.bImg_Cur);
					}

					drawable = drawable_from_path;
				}
			} catch (Exception e) {
			}
			return drawable;
		}

		private InputStream fetch(String urlString) throws MalformedURLException, IOException {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(request);
			return response.getEntity().getContent();
		}

	}
}
