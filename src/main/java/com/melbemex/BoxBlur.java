package com.melbemex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Box blur: each pass averages every pixel with its neighbours within the radius, across then
 * down.
 */
public class BoxBlur {

	public static Drawable BoxBlurFilter(Bitmap bmp, float hRadius, float vRadius, int iterations) {
		if (bmp == null)
			return null;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		bmp.getPixels(inPixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < iterations; i++) {
			// Each blur writes its result transposed, so two bring the picture back upright.
			blur(inPixels, outPixels, width, height, (int) hRadius);
			blur(outPixels, inPixels, height, width, (int) vRadius);
		}
		Bitmap blurred = Bitmap.createBitmap(inPixels, width, height, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(Resources.getSystem(), blurred);
	}

	/**
	 * Averages each row of in over a window of 2 * radius + 1 pixels, the edge pixels repeating
	 * beyond the ends, and writes row y as column y of out.
	 */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		int size = 2 * radius + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int c = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += (c >>> 24);
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			int outIndex = y;
			for (int x = 0; x < width; x++) {
				out[outIndex] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
				outIndex += height;
				int cIn = in[row + Math.min(x + radius + 1, width - 1)];
				int cOut = in[row + Math.max(x - radius, 0)];
				a += (cIn >>> 24) - (cOut >>> 24);
				r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
				g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
				b += (cIn & 0xff) - (cOut & 0xff);
			}
		}
	}
}
