/*
 * Serializable holder of the reader settings, defaulting to image quality 1, text size 18 and
 * cache time 120, which SettingsActivity reads from and writes to "settings.ini".
 */
package com.ralronex.aReader;

import java.io.Serializable;

public class SettingsObject implements Serializable
{	
	private int img_Q=1;
	private int text_size=18;
	private int cache_time=120;
	
    public SettingsObject()
    {
    	super();
    	setImg_Q(img_Q);
    	setText_size(text_size);
    }
	public int getImg_Q() {
		return img_Q;
	}
	public void setImg_Q(int img_Q) {
		this.img_Q = img_Q;
	}
	public int getText_size() {
		return text_size;
	}
	public void setText_size(int text_size) {
		this.text_size = text_size;
	}
	public int getCache_time() {
		return cache_time;
	}
	public void setCache_time(int cache_time) {
		this.cache_time = cache_time;
	}
  
}
