/*
 * Holds one parsed RSS channel: the channel's own title, date and description, plus an ordered
 * list of RSSItem objects that RSSHandler appends as each item element ends. Callers read items
 * back in several forms: by position, by title, by image URL, as an array, as a title array, or as
 * a list of maps keyed by the RSSItem constants for a list view. clone gives a new list that holds
 * the same item objects, while copy builds fresh items.
 */
package com.ralronex.aReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RSSFeed implements Serializable,Cloneable{
  
	private String lnk_id = null;
	private String title = null;
	private String pubdate = null;
	private String description = null;
	/**
	 * Running count returned by addItem and addItemAt; removals do not lower it, and getItemcount
	 * reads the list size instead.
	 */
	private int  itemcount =0;
	/**
	 * Refilled by each getRSSItemArray call.
	 */
	private RSSItem[] itemArray;
	/**
	 * Starts as an empty Vector; every add, remove and lookup goes through it, and getAllItems
	 * hands out this same list.
	 */
	private List<RSSItem> itemlist;

	
	public RSSFeed(){
		itemlist =  new Vector<RSSItem>(0);
	}

	
	@Override 
    public RSSFeed clone() { 
        RSSFeed obj=null;
        try{ 
            // Object.clone copies each field as it is, so both feeds would share one list without
            // the next step; the items inside the new list are still the same objects.
            obj = (RSSFeed)super.clone(); 
            // the clone gets a list of its own, so adding or removing items leaves this feed as it is
            obj.itemlist = new Vector<RSSItem>(itemlist);
        }catch(CloneNotSupportedException e) {
            e.printStackTrace(); 
        } 
        return obj; 
    } 
	
	// Builds a new feed holding new items with the same field values
	public RSSFeed copy(){
		RSSFeed newRSS = new RSSFeed();
		
		try{
			for(int i = 0; i < this.itemlist.size(); i++){
				RSSItem item = new RSSItem();
				item.setAuthor(this.itemlist.get(i).getAuthor());
				item.setAuthorHeadUrl(this.itemlist.get(i).getAuthorHeadUrl());
				item.setCategory(this.itemlist.get(i).getCategory());
				item.setContent(this.itemlist.get(i).getContent());
				item.setDescription(this.itemlist.get(i).getDescription());

				// Bitmap and SerBitmap fields are copied as references, so the old and new items
				// point at the same images.
				item.setImg(this.itemlist.get(i).getImg());
				item.setImg_O(this.itemlist.get(i).getImg_O());
				item.setImgUrl(this.itemlist.get(i).getImgUrl());
				item.setImgUrl_O(this.itemlist.get(i).getImgUrl_O());

				item.setLink(this.itemlist.get(i).getLink());

				item.setLnk_id(this.itemlist.get(i).getLnk_id());
				item.setPubdate(this.itemlist.get(i).getPubdate());

				item.setsImg(this.itemlist.get(i).getsImg());
				item.setsImg_O(this.itemlist.get(i).getsImg_O());

				item.setTitle(this.itemlist.get(i).getTitle());
				item.setCategory(this.itemlist.get(i).getCategory());
				item.setClicks(this.itemlist.get(i).getClicks());
				item.setComments(this.itemlist.get(i).getComments());

				item.setImgHead(this.itemlist.get(i).getImgHead());
				item.setsImgHead(this.itemlist.get(i).getsImgHead());

				// The index is the position in the new feed, so the third item gets 2.
				item.setIndex(i);
				newRSS.addItem(item);
			}
    	}catch(Exception e){
    		// Any exception while copying makes the whole result null rather than a partly filled
    		// feed.
    		newRSS =null;
    		e.printStackTrace();
    	}	

		return newRSS;
	}
	
	public int addItem(RSSItem item)
	{
		itemlist.add(item);
		itemcount++;
		return itemcount;
	}
	
	public int addItemAt(int location,RSSItem item)
	{
		itemlist.add(location, item);
		itemcount++;
		return itemcount;
	}
	
	public void removeItem(RSSItem item)
	{
		itemlist.remove(item);
	}
	
	public void removeItemAt(int location)
	{
		itemlist.remove(location);
	}
	
	public RSSItem getItem(int location)
	{   
		// An out-of-range location is caught here and gives null instead of an exception.
		RSSItem item = null;
		try{
    		item = itemlist.get(location);
    	}catch(Exception e){
    	}
		return item;
	}
	
	/**
	 * Returns the first item whose title equals the argument, or null if none does, and overwrites
	 * that item's index with its position. With a null title and a nonempty list, the equals call
	 * throws, so the error is logged and null is returned.
	 */
	public RSSItem getItemByTitle(String title)
	{   
		try{
	    	RSSItem item = null;
	    	for(int i = 0; i < itemlist.size(); i++){
	    	  if(title.equals(itemlist.get(i).getTitle())){
	    		  item = itemlist.get(i);
	    		  item.setIndex(i);
	    		  break;
	    	  }
	    	}
	    	
	    	return item;
    	}catch(Exception e){
    		System.out.println("error getItemByTitle:"+title);
    		return null;
    	}
	}

	/**
	 * Matches either the normal or the _O image URL of each item; the first match wins and gets
	 * its index set.
	 */
	public RSSItem getItemByImgUrl(String ImgUrl)
	{   
		try{
	    	RSSItem item = null;
	    	for(int i = 0; i < itemlist.size(); i++){
	    	  if(ImgUrl.equals(itemlist.get(i).getImgUrl()) || ImgUrl.equals(itemlist.get(i).getImgUrl_O())){
	    		  item = itemlist.get(i);
	    		  item.setIndex(i);
	    		  break;
	    	  }
	    	}
	    	
	    	return item;
    	}catch(Exception e){
    		return null;
    	}
	}

	/**
	 * Compares against the author head URL only, with the same first-match, index-setting and null
	 * handling as the title lookup.
	 */
	public RSSItem getItemByHeadImgUrl(String HeadImgUrl)
	{   
		try{
	    	RSSItem item = null;
	    	for(int i = 0; i < itemlist.size(); i++){
	    	  if(HeadImgUrl.equals(itemlist.get(i).getAuthorHeadUrl())){
	    		  item = itemlist.get(i);
	    		  item.setIndex(i);
	    		  break;
	    	  }
	    	}
	    	
	    	return item;
    	}catch(Exception e){
    		System.out.println("error getItemByHeadImgUrl:"+HeadImgUrl);
    		return null;
    	}
	}

	/**
	 * This is the live list, so changes made through it change this feed.
	 */
	public List getAllItems()
	{
		return itemlist;
	}

	public RSSItem[] getRSSItemArray()
	{   
		itemArray = new RSSItem[itemlist.size()];
		for(int i = 0; i < itemlist.size(); i++){
	   	  itemArray[i] = itemlist.get(i); 	
	    }
		return itemArray;
	}

	/**
	 * Builds a new list on each call, with one HashMap per item keyed by the RSSItem constants;
	 * the values are the items' own strings and bitmaps, not copies.
	 */
	public List getAllItemsForListView()
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> item;
        int size = itemlist.size();
		for(int i = 0; i < size; i++){
			    item = new HashMap<String, Object>();
			    item.put(RSSItem.LNK_ID, itemlist.get(i).getLnk_id());
				item.put(RSSItem.AUTHOR,itemlist.get(i).getAuthor());
				item.put(RSSItem.AUTHOR_HEAD_URL,itemlist.get(i).getAuthorHeadUrl());  
				item.put(RSSItem.TITLE, itemlist.get(i).getTitle());
				item.put(RSSItem.PUBDATE, itemlist.get(i).getPubdate());
				item.put(RSSItem.AUTHOR_HEAD, itemlist.get(i).getImgHead()); 
		        item.put(RSSItem.IMG, itemlist.get(i).getImg()); 
		        item.put(RSSItem.IMG_O, itemlist.get(i).getImg_O()); 
		        item.put(RSSItem.IMG_URL,itemlist.get(i).getImgUrl());
		        item.put(RSSItem.IMG_URL_O,itemlist.get(i).getImgUrl_O());
		        item.put(RSSItem.DESCRIPTION, itemlist.get(i).getDescription());
		        item.put(RSSItem.CATEGORY, itemlist.get(i).getCategory());
		        item.put(RSSItem.CLICKS, itemlist.get(i).getClicks());
		        item.put(RSSItem.COMMENTS, itemlist.get(i).getComments());
		        data.add(item);
	    }
		
		return data;
	}

	public String[] getItemsTitle()
	{
		String[] itemsTitles = new String[itemlist.size()];
		for(int i = 0; i < itemlist.size(); i++){
	   	  itemsTitles[i] = itemlist.get(i).getTitle(); 	
	    }
		return itemsTitles;
	}
	
	public String getLnk_id() {
		return lnk_id;
	}



	public void setLnk_id(String lnk_id) {
		this.lnk_id = lnk_id;
	}



	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public String getDescription() {
		return description;
	}



	public void setDescription(String description) {
		this.description = description;
	}


	public String getPubdate() {
		return pubdate;
	}



	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	
	/**
	 * Reads the list size, so removals are counted here even though the itemcount field ignores
	 * them.
	 */
	public int getItemcount() {	
		return itemlist.size();
	}

	
	public void setItemcount(int itemcount) {
		this.itemcount = itemcount;
	}


	


}
