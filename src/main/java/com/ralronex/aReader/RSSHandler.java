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
	RSSFeed rssFeed;
	RSSItem rssItem;

	String lastElementName = "";

	static final int RSS_TITLE = 1;
	static final int RSS_LINK = 2;
	static final int RSS_DESCRIPTION = 3;
	static final int RSS_CATEGORY = 4;
	static final int RSS_PUBDATE = 5;
	static final int RSS_LNK_ID = 6;
	static final int RSS_AUTHOR = 7;
	static final int RSS_AUTHOR_HEAD_URL = 8;
	static final int RSS_IMG = 9;
	static final int RSS_IMG_O = 10;
	static final int RSS_CLICKS = 11;
	static final int RSS_COMMENTS = 12;
	// Which element the next characters belong to
	int currentstate = 0;
	StringBuilder text = new StringBuilder();

	public RSSFeed getFeed() {
		return rssFeed;
	}

	public void characters(char[] ch, int start, int length)throws SAXException {
		// SAX may deliver one text node in several chunks, so the text is gathered until the end tag.
		if (currentstate != 0) {
			text.append(ch, start, length);
		}
	}

	// Stores the gathered text in the field of the element that is ending
	private void setValue(String theString) {
		  switch (currentstate) {
		
		    case RSS_TITLE:
			     rssItem.setTitle(theString);
			break;
		    case RSS_LINK:
			     rssItem.setLink(theString);
			break;
		    case RSS_DESCRIPTION:
			     rssItem.setDescription(theString);
			break;
		    case RSS_CATEGORY:
			     rssItem.setCategory(theString);
			break;
		    case RSS_PUBDATE:
		    	 // A pubDate that is no date (an app's download link) is kept as it is.
		    	 try {
		    		 theString = formatDate(theString);
		    	 } catch (IllegalArgumentException e) {
		    	 }
			     rssItem.setPubdate(theString);
			break;
		    case RSS_LNK_ID:
			     rssItem.setLnk_id(theString);
			break;
		    case RSS_AUTHOR:
			     rssItem.setAuthor(theString);
			break;
		    case RSS_AUTHOR_HEAD_URL:
			     rssItem.setAuthorHeadUrl(theString);
			break;
		    case RSS_IMG:
			     rssItem.setImgUrl(theString);
			break;
		    case RSS_IMG_O:
			     rssItem.setImgUrl_O(theString);
			break;
		    case RSS_CLICKS:
			     rssItem.setClicks(theString);
			break;
		    case RSS_COMMENTS:
			     rssItem.setComments(theString);
			break;
		    default:
			     return;
		  }
	}

	public void endDocument() throws SAXException {
	}

	public void startDocument() throws SAXException {
		// Initialize the feed object... this will hold the data for the RSS
		// feed
		rssFeed = new RSSFeed();
		rssItem = new RSSItem();
	}

	public void endElement(String uri, String localName, String qName)throws SAXException {
		setValue(text.toString().trim());
		currentstate = 0;
		text.setLength(0);
		if (localName.equals("item")) {
			  // A title or link read under channel before the first item goes into the item made
			  // in startDocument. That item is replaced at the first item and never added.
			  rssFeed.addItem(rssItem);
		}

	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("channel")) {
		  currentstate = 0;
		  return;
		}

		if (localName.equals("item")){
		  // Create a new article object if the element is "item"
		  rssItem = new RSSItem();
		  return;
		}

		if (localName.equals("title")) {
		  currentstate = RSS_TITLE;
		  return;
		}

		if (localName.equals("description")) {
		  currentstate = RSS_DESCRIPTION;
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

		String[] names = { "lnk_id", "author", "author_head_url", "img", "img_O", "clicks", "comments" };
		for (int i = 0; i < names.length; i++) {
			if (localName.equals(names[i])) {
				currentstate = RSS_LNK_ID + i;
				return;
			}
		}

		// Any other element clears the state so its text is not stored.
		currentstate = 0;
	}
	
	
	// Parses the date and formats it for display
	public String formatDate(String str){
		// An unparseable date throws IllegalArgumentException, which setValue catches.
		long millis = Date.parse(str);
		Date date = new Date();
		// Formatted in the default time zone and locale.
		date.setTime(millis);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy EEE HH:mm:ss");
        return sdf.format(date);
	}
	
}
