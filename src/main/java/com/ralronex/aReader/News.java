/*
 * Holds one article's fields, each null until set, with plain getters and setters. toString shows
 * the subtitle, shortened when it is long.
 */
package com.ralronex.aReader;

public class News {

	/**
	 * Public key names; nothing in this class reads them.
	 */
	public static final String TITLE = "title";
	public static final String PUBDATE = "pubdate";
	
	private String ArticleId=null;
	private String Title=null;
	private String Date =null;
	private String Category =null;
	private String SmallPicture=null;
	private String LargePicture =null;
	private String HeadNote=null;
	private String SubTitle =null;
	private String Source =null;
	public String getArticleId() {
		return ArticleId;
	}
	public void setArticleId(String articleId) {
		ArticleId = articleId;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getDate() {
		return Date;
	}
	public void setDate(String date) {
		Date = date;
	}
	public String getCategory() {
		return Category;
	}
	public void setCategory(String category) {
		Category = category;
	}
	public String getSmallPicture() {
		return SmallPicture;
	}
	public void setSmallPicture(String smallPicture) {
		SmallPicture = smallPicture;
	}
	public String getLargePicture() {
		return LargePicture;
	}
	public void setLargePicture(String largePicture) {
		LargePicture = largePicture;
	}
	public String getHeadNote() {
		return HeadNote;
	}
	public void setHeadNote(String headNote) {
		HeadNote = headNote;
	}
	public String getSubTitle() {
		return SubTitle;
	}
	public void setSubTitle(String subTitle) {
		SubTitle = subTitle;
	}
	public String getSource() {
		return Source;
	}
	public void setSource(String source) {
		Source = source;
	}
	
	@Override
	public String toString() {
		 // A null subtitle gives "". Beyond 42 characters (21 * 2) the subtitle is cut to its
		 // first 42 plus "...": a 50-character subtitle gives 45 characters. Exactly 42 characters
		 // are returned unchanged.
		 if (this.SubTitle == null) {
			return "";
		} else if (this.SubTitle.length() > 21 * 2) {
			return this.SubTitle.substring(0, 21 * 2).concat("...");
		} else {
			return SubTitle;
		}
		
	}
}
