package com.melbemex;

import android.graphics.Bitmap;

import com.ralronex.aReader.RSSFeed;
import com.ralronex.aReader.RSSItem;

/**
 * Colour filters for pictures. The colour ones tint the picture's grey tone with their colour;
 * Oil is OilFilter's.
 */
public class BitmapFilter {

	public enum Filter {
		Gray, Blue, Green, Red, Yellow, Oil
	}

	/**
	 * Item 0 is the picture without filter (title "Original"); each further item is titled with a
	 * Filter name and holds the thumb with that filter applied.
	 */
	public static RSSFeed getFilterFeed(Bitmap thumb) {
		RSSFeed feed = new RSSFeed();
		RSSItem item = new RSSItem();
		item.setTitle("Original");
		item.setImg(thumb);
		feed.addItem(item);
		for (Filter filter : Filter.values()) {
			item = new RSSItem();
			item.setTitle(filter.name());
			item.setImg(changeStyle(thumb, filter));
			feed.addItem(item);
		}
		return feed;
	}

	public static Bitmap changeStyle(Bitmap bm, Filter filter) {
		if (bm == null)
			return null;
		if (filter == Filter.Oil)
			return OilFilter.changeToOil(bm);

		// the tint's red, green and blue; Gray has none
		int[] tint = null;
		switch (filter) {
		case Blue:
			tint = new int[] { 0, 0, 255 };
			break;
		case Green:
			tint = new int[] { 0, 255, 0 };
			break;
		case Red:
			tint = new int[] { 255, 0, 0 };
			break;
		case Yellow:
			tint = new int[] { 255, 255, 0 };
			break;
		default:
			break;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		int[] pixels = new int[width * height];
		bm.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int gray = (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
			int r = gray, g = gray, b = gray;
			if (tint != null) {
				r = (gray + tint[0]) / 2;
				g = (gray + tint[1]) / 2;
				b = (gray + tint[2]) / 2;
			}
			pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
