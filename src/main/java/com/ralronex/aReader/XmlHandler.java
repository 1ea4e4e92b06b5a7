/*
 * Collects News objects from a SAX parse of Article elements. startDocument creates the list, and
 * each start tag clears the text buffer. characters accumulates text, and each end tag gives the
 * buffered text to the matching field of the News opened by the latest Article start tag. That
 * News is added to the list at the Article end tag. Tags are matched on localName only.
 */
package com.ralronex.aReader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
	private final String TAG = this.getClass().getSimpleName();

	private final String TAG_Article = "Article";
	private final String TAG_ArticleID = "ArticleID";
	private final String TAG_Title = "Title";
	private final String TAG_Date = "Date";
	private final String TAG_SmallPictures = "SmallPictures";
	private final String TAG_LargePictures = "LargePictures";
	private final String TAG_Category = "Category";
	private static final String TAG_HeadNote = "HeadNote";
	private static final String TAG_SubTitle = "SubTitle";
	private static final String TAG_Source = "Source";
	

	private News news = null;
	private List<News> newsList = null;
	/**
	 * Text of the element being read; characters appends because a parser may split one text node
	 * across several calls.
	 */
	private StringBuilder sb = new StringBuilder();

	private long start_time;

	/**
	 * Null until startDocument runs; after a parse it holds the articles in document order.
	 */
	public List<News> getNewsList() {
		return newsList;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		sb.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		start_time = System.currentTimeMillis();

		newsList = new ArrayList<News>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Clearing here makes each leaf's text start empty at its own start tag; for
		// <Title>Hi</Title>, the end tag sees "Hi".
		sb.setLength(0);
		if (TAG_Article.equals(localName)) {
			news = new News();
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		String value = sb.toString();
		if (TAG_ArticleID.equals(localName)) {
			news.setArticleId(value);
		} else if (TAG_Title.equals(localName)) {
			news.setTitle(value);
		} else if(TAG_Date.equals(localName)){
			news.setDate(value);
		}else if(TAG_Category.equals(localName))
		{
			news.setCategory(value);
		}else if(TAG_SmallPictures.equals(localName))
		{
			news.setSmallPicture(value);
		}else if(TAG_LargePictures.equals(localName))
		{
			news.setLargePicture(value);
		}else if(TAG_HeadNote.equals(localName))
		{
			news.setHeadNote(value);
		}else if(TAG_SubTitle.equals(localName))
		{
			news.setSubTitle(value);
		}else if(TAG_Source.equals(localName))
		{
			news.setSource(value);
		}
		// Separate from the chain above, so the Article end tag only appends; e.g.
		// <Article><ArticleID>7</ArticleID></Article> adds one News whose article id is "7".
		if (TAG_Article.equals(localName)) {
			newsList.add(news);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

}
