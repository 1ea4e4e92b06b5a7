package com.ralronex.aReader;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The drawable URLImageParser hands to the TextView at once: it draws whatever drawable is set,
 * first the placeholder and later the downloaded picture. A drawable without bounds of its own is
 * drawn in this one's bounds.
 */
public class URLDrawable extends BitmapDrawable {
	public Drawable drawable;

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			if (drawable.getBounds().isEmpty())
				drawable.setBounds(getBounds());
			drawable.draw(canvas);
		}
	}
}
