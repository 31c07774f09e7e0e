/*
 * Handles the app's notification alarm, device boot and screen unlock broadcasts. For the alarm it
 * shows the notification described by the intent extras and, when an interval is set, schedules
 * the next one through HeroAlarmManager. On boot it reads the saved notifications, clears the
 * saved store and adds each entry again. Unlock is only logged.
 */
package com.soltador.heroesarena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.soltador.u3dplugin.HeroAlarmManager;
import com.soltador.u3dplugin.U3DBridge;

import java.util.ArrayList;

public class HeroNotifyReceiver extends BroadcastReceiver 
{
	static final String TAG = "hero";
	public static final String ACTION_NOTIFICATION__STRING = "com.soltador.heroesarena.HeroNotifyReceiver";
	public static final String KEY_NOTIFICATION_ID_STRING = "id";
	public static final String KEY_TITLE_STRING = "title";
	public static final String KEY_DESC_STRING = "desc";
	public static final String KEY_TRIGGER_TIME_STRING = "triggerAt";
	public static final String KEY_INTERVAL_STRING = "interval";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//check intent
		if(intent == null)
		{
			U3DBridge.LogToConsole("Error:intent is null");
			return;
		}

		// An intent without extras is dropped here, before its action is checked.
		Bundle bundle = intent.getExtras();
		if(null == bundle)
		{
			U3DBridge.LogToConsole("Error:bundle is null");
			return;
		}

		String actionString = intent.getAction();
		if(actionString==null)
			return;

		if(actionString.equals(ACTION_NOTIFICATION__STRING))
		{ //show status bar notification and create next notification
			U3DBridge.LogToConsole("|||||||||||||||||||||||||||"+context.getPackageName()+"=="+actionString);
			int notificationId =  bundle.getInt(KEY_NOTIFICATION_ID_STRING);
			String titleString = bundle.getString(KEY_TITLE_STRING);
			String descString = bundle.getString(KEY_DESC_STRING);
			// A missing interval or trigger time is read as 0.
			Long intervalTime	 = bundle.getLong(KEY_INTERVAL_STRING, 0);
			Long triggerAt   	 = bundle.getLong(KEY_TRIGGER_TIME_STRING, 0);	
			Long curTime    = System.currentTimeMillis();
			HeroAlarmManager.showNotification(context, notificationId, titleString, descString);	
			// Trigger is logged in seconds, repeat in hours and delay in minutes, e.g. triggerAt
			// 3600000 logs trigger 3600.
			U3DBridge.LogToConsole(String.format("[Notification] SHOW -> Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, delayed: %.2f m}", 
					notificationId, titleString, descString, (int)(triggerAt/1000.0f), intervalTime/3600000.0f, (curTime-triggerAt)/60000.0f));

			//notification will not repeat when interval is zero 
			if(intervalTime!=0){
				//advance the trigger time past now when the interval is longer than a second
				while(intervalTime>1000 && triggerAt < curTime)
				{
					// E.g. trigger 1000000, interval 3600000, now 8000000: 4600000, then 8200000,
					// the first value past now; an interval of 1000 or less skips the loop and
					// reschedules the same trigger time.
					triggerAt += intervalTime;
				}
				//create next notification
				U3DBridge.LogToConsole(String.format("[Notification] NEXT -> Id: %d, trigger: %d", notificationId, (int)(triggerAt/1000.0f)));
				HeroAlarmManager.addNotify2(context, titleString, descString, notificationId, triggerAt, intervalTime);
			}
		}
		else if(actionString.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			U3DBridge.LogToConsole("====== 系统重启广播");
			// The list is read before the store is cleared, since it comes from that store.
			ArrayList<String> paramsStrings = HeroAlarmManager.getLocalNotification(context);
			HeroAlarmManager.clearPrefes(context);
			
			for(String paramStr:paramsStrings){
				// Each entry is "id,title,desc,time,repeat" with title and desc URI-encoded; an
				// entry with another field count is logged and skipped.
				String[] paramArr = paramStr.split(",");
				if(paramArr.length != 5) {
					U3DBridge.LogToConsole("param num is error");
					continue;
				}
				// A non-numeric id, time or repeat field throws here, which is not caught and ends
				// the loop.
				int      id = Integer.parseInt(paramArr[0]);
				String title = Uri.decode(paramArr[1]);
				String   des = Uri.decode(paramArr[2]);
				long   time  = Long.parseLong(paramArr[3]);
				long   repeatTime = Long.parseLong(paramArr[4]);
				U3DBridge.LogToConsole(id+","+title+","+des+","+time+","+repeatTime);
				// Entries with an empty title or description are logged above but not rescheduled.
				if(title.equals("") || des.equals(""))
					continue;
				HeroAlarmManager.addNotify(context, title, des, id, time, repeatTime);
			}
		}
		else if(actionString.equals(Intent.ACTION_USER_PRESENT))
		{
			U3DBridge.LogToConsole("屏幕解锁广播");
		}
	}

}
