/*
 * Turns a Bitmap into lossless PNG bytes and a byte array back into a Bitmap; null input, or an
 * empty array, gives null in either direction.
 */
package com.ralronex.aReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts between a Bitmap and its PNG bytes.
 */
public class BytesBitmap {

	public static byte[] getBytes(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap getBitmap(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
