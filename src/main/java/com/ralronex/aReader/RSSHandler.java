package com.ralronex.aReader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an RSSFeed from RSS XML. Text goes to the current item according to the last recognised
 * start tag.
 */
public class RSSHandler extends DefaultHandler {

	// Feed and Article objects to use for temporary storage
	RSSFeed RSSFeed;
	RSSItem RSSItem;

	String lastElementName = "";

	static final int RSS_TITLE = 1;
	static final int RSS_LINK = 2;
	static final int RSS_DESCRIIPTION = 3;
	static final int RSS_CATEGORY = 4;
	static final int RSS_PUBDATE = 5;
	// Which element the next characters belong to
	int currentstate = 0;

	public RSSFeed getFeed() {
		return RSSFeed;
	}

	public void characters(char[] ch, int start, int length)throws SAXException {
		// Chunks of 4 characters or fewer are ignored. The state resets after the first kept
		// chunk, so text split across calls keeps only its first longer chunk.
		if (length > 4) {
			
		  String theString = new String(ch, start, length);
		  switch (currentstate) {
		
		    case RSS_TITLE:
			     // The first character of the title is dropped.
			     RSSItem.setTitle(theString.substring(1));
			     currentstate = 0;
			break;
		    case RSS_LINK:
			     RSSItem.setLink(theString);
			     currentstate = 0;
			break;
		    case RSS_DESCRIIPTION:
			     RSSItem.setDescription(theString);
			     currentstate = 0;
			break;
		    case RSS_CATEGORY:
			     RSSItem.setCategory(theString);
			     currentstate = 0;
			break;
		    case RSS_PUBDATE:
		    	 String str = formatDate(theString);
			     RSSItem.setPubdate(str);
			     currentstate = 0;
			break;
		    default:
			     return;
		  }
		}
	}

	public void endDocument() throws SAXException {
	}

	public void startDocument() throws SAXException {
		// Initialize the feed object... this will hold the data for the RSS
		// feed
		RSSFeed = new RSSFeed();
		RSSItem = new RSSItem();
	}

	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (localName.equals("item")) {
			  // A title or link read under channel before the first item goes into the item made
			  // in startDocument. That item is replaced at the first item and never added.
			  RSSFeed.addItem(RSSItem);
		}

	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("channel")) {
		  currentstate = 0;
		  return;
		}

		if (localName.equals("item")){
		  // Create a new article object if the element is "item"
		  RSSItem = new RSSItem();
		  return;
		}

		if (localName.equals("title")) {
		  currentstate = RSS_TITLE;
		  return;
		}

		if (localName.equals("description")) {
		  currentstate = RSS_DESCRIIPTION;
		  return;
		}

		if (localName.equals("link")) {
		  currentstate = RSS_LINK;
		  return;
		}

		if (localName.equals("category")) {
		  currentstate = RSS_CATEGORY;
		  return;
		}

		if (localName.equals("pubDate")) {
		   currentstate = RSS_PUBDATE;
		   return;
		}

		// Any other element clears the state so its text is not stored.
		currentstate = 0;
	}
	
	
	// Parses the date, shifts it by 8 hours and formats it for display
	public String formatDate(String str){
		// An unparseable date throws IllegalArgumentException, which propagates out of characters
		// and the parse.
		long longyear = Date.parse(str);
		Date date = new Date();
		// Adds 8 h, which is 28,800,000 ms. The result is then formatted in the default time zone
		// and locale.
		date.setTime(longyear+8*60*60*1000);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy EEE HH:mm:ss");
		String str2 = sdf.format(date);
        return str2;
	}
	
}
