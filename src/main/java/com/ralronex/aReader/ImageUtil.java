package com.ralronex.aReader;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Scaling and rotating of pictures. Each returns a new bitmap, or the one given where nothing is
 * to be done.
 */
public class ImageUtil {

	/**
	 * Scales bm so that its width ("W") or height ("H") becomes iSize, keeping the aspect ratio.
	 */
	public static Bitmap ImgScale(Bitmap bm, String sBy, int iSize) {
		if (bm == null)
			return null;
		if (iSize <= 0)
			return bm;
		int w = bm.getWidth();
		int h = bm.getHeight();
		if ("H".equals(sBy)) {
			w = Math.max(1, Math.round((float) w * iSize / h));
			h = iSize;
		} else {
			h = Math.max(1, Math.round((float) h * iSize / w));
			w = iSize;
		}
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	public static Bitmap ImgScale(Bitmap bm, int w, int h) {
		if (bm == null)
			return null;
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	public static Bitmap ImgRotate(Bitmap bm, int degrees) {
		if (bm == null)
			return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
}
