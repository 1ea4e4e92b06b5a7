/*
 * Holds a user's name, password and head-image URL, and the head image in two forms, a SerBitmap
 * and an android Bitmap, with a getter and setter for each. The strings start empty and both
 * images start null; the class is marked Serializable.
 */
package com.ralronex.aReader;

import android.graphics.Bitmap;

import java.io.Serializable;

public class UserObject  implements Serializable {
	private String userName="";
	private String passWord="";
	private String headImage_Url="";
	private SerBitmap sheadImage=null;
	private Bitmap headImage=null;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getHeadImage_Url() {
		return headImage_Url;
	}
	public void setHeadImage_Url(String headImage_Url) {
		this.headImage_Url = headImage_Url;
	}
	public SerBitmap getsHeadImage() {
		return sheadImage;
	}
	public void setsHeadImage(SerBitmap sheadImage) {
		this.sheadImage = sheadImage;
	}
	public Bitmap getHeadImage() {
		return headImage;
	}
	public void setHeadImage(Bitmap headImage) {
		this.headImage = headImage;
	}
	
}
