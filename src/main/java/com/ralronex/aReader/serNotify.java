package com.ralronex.aReader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.ralronex.R;

/* If you want a service which runs in a separated thread
 * use an IntentService. The processing of any Intent happens
 * on a worker thread, and stops itself when it runs out of work.
 * You need to have a constructor and implement the onHandleIntent
 * method.
 */

public class serNotify extends IntentService{
	String lnk_id="";
	public serNotify()
	{
		//worker thread naming
		super("");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The reply is fields separated by "|": link id, text used as both ticker and title, and
		// body. Missing fields become empty, e.g. "12|Hi" gives lnk_id "12" and an empty body.
		String sRet =Common.getUrlResponse(Common.C_SiteName+Common. C_PushURL);
		System.out.println("gggggggetpush:"+sRet);
		if(sRet!=null && !sRet.equals(""))
		{
			// A reply containing "error" anywhere is skipped.
			if(!sRet.contains("error")){
				// split takes a regex, so the pipe must be escaped.
				String[] arrContent = sRet.split("\\|");
				lnk_id = arrContent.length>0 ? arrContent[0] : "";
				String content_good = arrContent.length>1 ? arrContent[1] : "";
				showNotification(R.drawable.icon_d1page,content_good,content_good,arrContent.length>2?arrContent[2]:"");
			}
			else
				System.out.println("error getpush:"+sRet);
		}
	}
	public void showNotification(int icon,String tickertext,String title,String content)
	{
		// Cancels everything, then posts with id 0, so only one push notification is shown at a
		// time.
		Common.nm =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Common.nm.cancelAll();

		Intent intent_m = new Intent(serNotify.this,ActivityShowDescription.class);
		System.out.println("lnk_id:"+lnk_id);
		System.out.println("intent:"+intent_m);
		intent_m.putExtra("lnk_id", lnk_id);
		intent_m.putExtra("isnotify", 1);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the click carries the newest
		// lnk_id.
		PendingIntent pi = PendingIntent.getActivity(serNotify.this, 0,intent_m, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification myNotification=new Notification();
		myNotification.icon=icon;
		myNotification.tickerText=tickertext;
		myNotification.defaults=Notification.DEFAULT_ALL;
		myNotification.setLatestEventInfo(this, title, content, pi);
		Common.nm.notify(0,myNotification);
	}
	public void showNotificationWithoutLink(int icon,String tickertext,String title,String content)
	{
		int notification_id = 0;
		Notification n = new Notification(icon, tickertext, System.currentTimeMillis());
		n.defaults = Notification.DEFAULT_ALL;
		//点击notification的操作
		Intent notifctionIntent = new Intent(this,ActivityShowDescription.class);

		// 设置点击后执行的操作
		PendingIntent pt = PendingIntent.getActivity(this, 0, notifctionIntent, 0);

		n.setLatestEventInfo(this, title, content, pt);

		// Uses Common.nm as showNotification last set it.
		Common.nm.notify(notification_id, n);
	}
}
