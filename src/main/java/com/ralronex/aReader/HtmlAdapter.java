/*
 * Lists the items of an RSS feed using the row layout whose ID is passed in, and binds data only
 * for two of those layouts. For the discovery layout, the title and description are rendered as
 * HTML, with the search keyword wrapped in a coloured font tag. For the hot layout, each row shows
 * the category, title and image, plus a rank badge when showDefault is false. Any other layout is
 * inflated and returned without data.
 */
package com.ralronex.aReader;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralronex.R;

public class HtmlAdapter extends BaseAdapter {
    private Context context;
    RSSFeed feed;
    String keyWord;
    int viewId=0;
    boolean showDefault=true;
    /**
     * viewId chooses both the layout inflated and which binding branch getView runs.
     */
    public HtmlAdapter(int viewId,Context context,RSSFeed feed,String keyWord,boolean showDefault){
      this.viewId=viewId;
   	  this.context=context;
      this.feed=feed;
      this.keyWord=keyWord;
      this.showDefault=showDefault;
     }
	@Override
	public int getCount() {
		 return feed.getItemcount();
	}	
	@Override
	public Object getItem(int position) {
		return feed.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	View view;
	public View getView(int position, View convertView, ViewGroup parent) {
		 // With no feed, the view built last is returned, or null if none has been built.
		 if( feed==null) return view;
         RSSItem item = feed.getItem(position);
         view= LayoutInflater.from(context).inflate(viewId, null);
         if( viewId == R.layout.vlist_discovery) {
          // Highlight the search keyword in title and description
          TextView tv=(TextView)view.findViewById(R.id.title);
          if( tv!=null && tv.getText()!=null){
            String sContent=item.getTitle();            
            // String.replace is literal and case-sensitive and marks every match: with keyword
            // "rss", the text "rss and RSS" marks only the first word.
            tv.setText(Html.fromHtml(sContent.replace(keyWord,"<font color='#FF6347'>"+keyWord+"</font>")));
          }
          tv=(TextView)view.findViewById(R.id.description);
          if( tv!=null && tv.getText()!=null){
            String sContent=item.getDescription();            
            tv.setText(Html.fromHtml(sContent.replace(keyWord,"<font color='#FF6347'>"+keyWord+"</font>"))); 
          }
         }
         if( viewId == R.layout.vlist_hot) {
          TextView tv=(TextView)view.findViewById(R.id.txt_clicks);
          tv.setText(item.getCategory());
          tv=(TextView)view.findViewById(R.id.txt_title);
          tv.setText( item.getTitle());
          ImageView img=(ImageView)view.findViewById(R.id.img);
          img.setImageBitmap(item.getImg());
          ImageView imgHot=(ImageView)view.findViewById(R.id.img_hot);
          // Badges show only when showDefault is false: positions 0, 1 and 2 get rank_1 to rank_3,
          // and every later row gets rank_11.
          if( imgHot!=null && !showDefault) {
  			if(position<3){
				// Visibility is set only for the top three; later rows just change the badge
				// image.
				imgHot.setVisibility(View.VISIBLE);
				if( position==0)
					imgHot.setImageResource(R.drawable.rank_1);
				if( position==1)
					imgHot.setImageResource(R.drawable.rank_2);
				if( position==2)
					imgHot.setImageResource(R.drawable.rank_3);
  			}else
  				 imgHot.setImageResource(R.drawable.rank_11); 
          }          
         }
		 return view;				
	}	
}
