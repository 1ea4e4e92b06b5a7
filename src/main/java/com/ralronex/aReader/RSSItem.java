/*
 * Holds one RSS entry: the text fields RSSHandler sets as each element ends, two image URLs,
 * images held both as Bitmap and as SerBitmap, click and comment counts, and the item's position
 * in its feed. The string constants are the map keys that RSSFeed.getAllItemsForListView uses.
 */
package com.ralronex.aReader;

import android.graphics.Bitmap;

import java.io.Serializable;

public class RSSItem implements Serializable {
	
	public static final String LNK_ID = "lnk_id";
	public static final String TITLE = "title";
	public static final String AUTHOR = "author";
	public static final String AUTHOR_HEAD_URL = "author_head_url";
	/**
	 * IMG_URL and IMG_URL_O key the image addresses, while IMG and IMG_O key the Bitmap objects;
	 * the first two share their text with the img and img_O element names the handler reads.
	 */
	public static final String IMG_URL = "img";
	public static final String IMG_URL_O = "img_O";
	public static final String IMG_O = "image_O";
	public static final String IMG = "image";
	public static final String CATEGORY = "category";
	public static final String PUBDATE = "pubdate";
	public static final String DESCRIPTION = "description";
	public static final String AUTHOR_HEAD = "author_head";
	public static final String CLICKS = "clicks";
	public static final String COMMENTS = "comments";

	
	/**
	 * Text fields start empty rather than null, so toString can measure the title of an item whose
	 * title no setter has touched.
	 */
	private String title = "";
	private String description = "";
	private String link = "";
	private String category = "";
	private String pubdate = "";
	private String imgurl = "";
	private String author = "";
	private String author_head_url = "";
	private String content = "";
	private String lnk_id = "";
	private String imgurl_O = "";
	
	
	private Bitmap img_O = null;
	private Bitmap img = null;
	private SerBitmap  simg_O = null;
	private SerBitmap  simg = null;
	private Bitmap img_head = null;
	private SerBitmap simg_head = null;
	
	private int index = 0;//the position of the item in its feed
	
	/**
	 * Counts are kept as text, starting at "0", because the handler stores the element text
	 * unchanged.
	 */
	private String comments = "0";
	private String clicks = "0";
	
	
	public String getClicks() {
		return clicks;
	}


	public void setClicks(String clicks) {
		this.clicks = clicks;
	}


	public String getComments() {
		return comments;
	}


	public void setComments(String comments) {
		this.comments = comments;
	}


	public int getIndex() {
		return index;
	}


	/**
	 * Written by RSSFeed.copy and by the feed's lookup methods, so it holds the position as of the
	 * last such call.
	 */
	public void setIndex(int index) {
		this.index = index;
	}


	public String getLnk_id() {
		return lnk_id;
	}


	public void setLnk_id(String lnk_id) {
		this.lnk_id = lnk_id;
	}


	public RSSItem()
	{
		super();
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getAuthorHeadUrl()
	{
		return author_head_url;
	}

	public void setAuthorHeadUrl(String author_head_url)
	{
		this.author_head_url = author_head_url;
	}
	
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}


	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getPubdate()
	{
		return pubdate;
	}

	public void setPubdate(String pubdate)
	{
		this.pubdate = pubdate;
	}
	
    public Bitmap getImgHead()
    {
		return img_head;
	}

	public void setImgHead(Bitmap img_head) 
	{
		this.img_head = img_head;
	}
	
	public SerBitmap getsImgHead()
    {
		return simg_head;
	}

	public void setsImgHead(SerBitmap simg_head) 
	{
		this.simg_head = simg_head;
	}
	
	
	public Bitmap getImg()
    {
		return img;
	}

	public void setImg(Bitmap img) 
	{
		this.img = img;
	}
	
	public SerBitmap getsImg()
    {
		return simg;
	}

	public void setsImg(SerBitmap simg) 
	{
		this.simg = simg;
	}

	public Bitmap getImg_O()
    {
		return img_O;
	}

	public void setImg_O(Bitmap img_O) 
	{
		this.img_O = img_O;
	}

	public SerBitmap getsImg_O()
    {
		return simg_O;
	}

	public void setsImg_O(SerBitmap simg_O) 
	{
		this.simg_O = simg_O;
	}
	
	public String getImgUrl()
    {
		return imgurl;
	}

	public void setImgUrl(String imgurl)
	{
		this.imgurl = imgurl;
	}
	
	public String getImgUrl_O()
    {
		return imgurl_O;
	}

	public void setImgUrl_O(String imgurl_O)
	{
		this.imgurl_O = imgurl_O;
	}
	
	
	 /**
	  * Titles over 20 characters are cut: a 25-character title becomes its first 20 characters
	  * plus three dots, 23 in all. A title set to null makes this throw.
	  */
	 public String toString(){
		 String res = title;
		 if(title.length()>20){
			 res = title.substring(0, 20)+"...";
		 } 
		 return res;
	 }
	
}
