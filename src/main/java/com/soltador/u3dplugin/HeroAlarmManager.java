/*
 * Posts local notifications right away and schedules later ones as AlarmManager broadcasts to the
 * "com.soltador.heroesarena.HeroNotifyReceiver" action. Alarms can be cancelled by the same
 * caller-chosen id. doNotify posts at once and tracks up to ten title/text slots in static
 * parallel arrays, so the notification already held in a slot is cancelled before the new one is
 * shown. addNotify and addNotify2 key each alarm's broadcast PendingIntent by the caller's id,
 * which lets cancelNotify and cancleNotification find it again. addNotify2 also stores a
 * comma-separated record per id in a private SharedPreferences file, which getLocalNotification
 * reads back and clearPrefes empties.
 */
package com.soltador.u3dplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.soltador.heroesarena.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so the slot arrays, the id field and the key map are process-wide
 * state shared by every caller.
 */
public class HeroAlarmManager {
    /**
     * Sets the length of the three parallel arrays below; index i in each of them describes one
     * slot.
     */
    final static int NOTIFY_COUNT = 10;
    private static String[] notifyTitleArr = new String[NOTIFY_COUNT];
    private static String[] notifyTextArr = new String[NOTIFY_COUNT];
    /**
     * An id of 0 marks a free slot, and since int arrays start zeroed, every slot begins free.
     */
    private static int[] notifyIdArr = new int[NOTIFY_COUNT];
    static final String TAG = "hero";
    public static final String KEY_SHARED_PREFS_SETTING = "pref_notification_setting";
    public static final String KEY_NOTIFICATION_PARAMS = "notification_";
    /**
     * Its only writer here is saveLocalNotification; it lives in memory, so it starts empty in
     * each process even though the stored preferences persist.
     */
    public static Map<String,Integer> sharedPrefeArrayMap = new HashMap<String, Integer>();

    public static void doNotify(Context ctx,String szType,String szText) {
        doNotify(ctx,szType,"Heros Charge",szText);
    }

    /**
     * doNotify sets this to 24319 on every call, so all notifications posted there share one id;
     * saveNotifyId's parameter of the same name shadows it.
     */
    private static int nid=1;

    /**
     * Example: with slot 0 holding ("A","x") and slot 1 free, ("A","x") returns 0 and ("B","y")
     * returns 1.
     */
    private static int getNotifyIndex(String title,String text)
    {
        int iIndex = 0;
        for(int i=0;i<NOTIFY_COUNT;i++)
        {
            // A slot matches when it is free (id 0) or holds an equal title and text; && binds
            // tighter than ||, and when nothing matches, slot 0 is reused.
            if(notifyIdArr[i] == 0 || TextUtils.equals(notifyTitleArr[i], title) && TextUtils.equals(notifyTextArr[i], text))
            {
                iIndex = i;
                break;
            }
        }
        return iIndex;
    }

    /**
     * Keeps at most one system notification per slot by cancelling the id already stored there
     * before overwriting the slot's id, title and text.
     */
    private static void saveNotifyId(int nid,String title,String text,NotificationManager mNotificationManager)
    {
        int iIndex = getNotifyIndex(title,text);

        // The > 0 test skips free slots, whose id is 0, so nothing is cancelled for them.
        if(notifyIdArr[iIndex] > 0)
            mNotificationManager.cancel(notifyIdArr[iIndex]);

        notifyIdArr[iIndex] = nid;
        notifyTitleArr[iIndex] = title;
        notifyTextArr[iIndex] = text;
    }

    public static void doNotify(Context ctx,String szType,String strTitle,String strText){
        // 得到NotificationManager的引用
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification.Builder builder = new Notification.Builder(ctx);
        Intent notificationIntent = new Intent(ctx, com.soltador.heroesarena.HeroU3dMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The request code is the slot index, read before saveNotifyId fills the slot.
        // FLAG_CANCEL_CURRENT voids any earlier PendingIntent with that code and an equal intent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                getNotifyIndex(strTitle,strText), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(strTitle);
        builder.setContentText(strText);
        builder.setSmallIcon(R.drawable.icon);    //必须设置小图标
        builder.setContentIntent(contentIntent);
        builder.setWhen(when);   //通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
        Notification notification = builder.build();   //  通过使用Notification.Builder对象设置信息，最后通过build()创建
        notification.flags |= Notification.FLAG_AUTO_CANCEL;  //点击通知栏  窗口自动消失

        // Because this id is fixed, each new doNotify notification takes the place of the last
        // one, whatever slot it uses.
        nid=24319;
        // Logging happens only when LoginDataStorage.isEnableLog holds "1".
        if(LoginDataStorage.isEnableLog.equals("1"))
        Log.d(TAG, "===========HeroAlarmManager doNotify, nid: " + nid + ", packageName: " + ctx.getApplicationInfo().packageName + ", szType: " + szType  + ", strTitle: "+ strTitle + ", strText: "+ strText);

        // The slot's earlier notification is cancelled before this one is posted under the same id.
        saveNotifyId(nid,strTitle,strText,mNotificationManager);
        // Cancelling before notify removes whatever is showing under this id, so the new
        // notification is posted afresh rather than as an update.
        mNotificationManager.cancel(nid);
        mNotificationManager.notify(nid,notification);   //调用系统的服务，执行这个通知
    }

    /**
     *  Adds an alarm event.
     */
    public static void addNotify(Context curCtx, String title, String text, Integer nid, Long triggerAtTime, Long triggerRepeatIntervalInMs) {
        AlarmManager amgr = (AlarmManager)curCtx.getSystemService(Context.ALARM_SERVICE);
        // A null title becomes "hero charge", a null trigger time means now, and a null interval
        // becomes 0, which selects a one-shot alarm below.
        String szTitle = (title==null)?"hero charge":title;
        long longtriggerAtTime = (triggerAtTime==null)?System.currentTimeMillis():triggerAtTime;
        long longtriggerRepeatIntervalInMs =(triggerRepeatIntervalInMs==null)?0:triggerRepeatIntervalInMs;        
        // The intent carries only an action and no component; intent matching ignores extras, so
        // cancelNotify can rebuild an equal intent from the action alone.
        Intent it = new Intent("com.soltador.heroesarena.HeroNotifyReceiver");
        Bundle b = new Bundle();
        b.putInt("flag", 1); //添加通知
        b.putString("packageName", curCtx.getApplicationInfo().packageName);
        b.putString("title", szTitle);
        b.putString("desc", text);
        // nid must not be null, because putInt unboxes it.
        b.putInt("id", nid);
        if(LoginDataStorage.isEnableLog.equals("1"))
        Log.d(TAG, "++++++++++++++++HeroAlarmManager addNotify, packageName: " + curCtx.getApplicationInfo().packageName + ", title: "+ szTitle + ", text:"+text + ", nId:"+nid + ", triggerTime:" + triggerAtTime + ", repeatSeconds:" + longtriggerRepeatIntervalInMs);
        it.putExtras(b);
        //广播接收者
        PendingIntent sender = PendingIntent.getBroadcast(curCtx, nid, it, PendingIntent.FLAG_UPDATE_CURRENT);
        // A nonzero interval, for example 3600000 ms, repeats hourly from the trigger time; 0
        // fires once.
        if (longtriggerRepeatIntervalInMs != 0)
            // 按设定的间隔重复发出通知
            amgr.setRepeating(AlarmManager.RTC_WAKEUP, longtriggerAtTime, longtriggerRepeatIntervalInMs, sender);
        else
            amgr.set(AlarmManager.RTC_WAKEUP, longtriggerAtTime, sender);        
    }

    public static void cancelNotify(Context curCtx, Integer nid) {
        AlarmManager alarm = (AlarmManager)curCtx.getSystemService(Context.ALARM_SERVICE);
        if(LoginDataStorage.isEnableLog.equals("1"))
            Log.d(TAG, "-------------HeroAlarmManager cancelNotify, packageName: " + curCtx.getApplicationInfo().packageName + ", nid: " + nid);
    	// FLAG_NO_CREATE returns null when no PendingIntent with this id and action exists, and in
    	// that case nothing is cancelled.
    	PendingIntent it = PendingIntent.getBroadcast(curCtx, nid,
                new Intent("com.soltador.heroesarena.HeroNotifyReceiver"), PendingIntent.FLAG_NO_CREATE);
        if (it != null)
            alarm.cancel(it);
    }

    /**
     * A trigger time before now returns early, so nothing is scheduled or saved. A null trigger
     * becomes the captured current time, which passes the check because it is not less than
     * itself.
     */
    public static void addNotify2(Context context, String title,String desc,Integer id,Long triggerAt,Long repeatInterval){
        long current = System.currentTimeMillis();
        long longTriggerAt = (triggerAt==null)?current:triggerAt;
        if (longTriggerAt < current){
            U3DBridge.LogToConsole("设置的时间小于当前时间了");
            return;
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent("com.soltador.heroesarena.HeroNotifyReceiver");
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("desc", desc);
        b.putInt("id", id);
        // repeatInterval must not be null, since the comparison unboxes it; the start time and
        // interval go into the extras only when the interval is nonzero.
        if(repeatInterval != 0){

            b.putLong("triggerAt", longTriggerAt);
            b.putLong("interval", repeatInterval);
        }
        it.putExtras(b);
        // The same id and FLAG_UPDATE_CURRENT mean a second call with that id replaces the pending
        // alarm and its extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm is always one-shot, even when an interval is given; the interval travels only
        // in the extras and in the saved record.
        alarm.set(AlarmManager.RTC_WAKEUP, longTriggerAt, sender);
        //存储到本地
        saveLocalNotification(context,title,desc,id,longTriggerAt,repeatInterval);
        // for debug
        U3DBridge.LogToConsole(String.format("[Notification] ADD Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, waitFor: %.2f h}", id, title, desc, (int)(longTriggerAt/1000.0f), repeatInterval/3600000.0f, (longTriggerAt-current)/3600000.0f));

    }

    /**
     * 展示通知
     * @param title
     * @param desc
     */
    public static void showNotification(Context context,int id,String title,String desc){
        // 得到NotificationManager的引用
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 创建“点击通知后启动 Activity”的 Intent
        //界面
        Intent notificationIntent = new Intent(context, com.soltador.heroesarena.HeroU3dMainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method shares
        // one PendingIntent to the main activity.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis();

        // A null or empty title falls back to the application label.
        if (title == null || title.length()==0){
            title = getApplicationName(context);
        }

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        //自定义内容

        builder.setContentText(desc);
        // 配置通知消息的数据和启动目标页面  描述信息
        builder.setContentIntent(notifyPendingIntent);
        // 设置通知的时间
        builder.setWhen(when);
        // 设置信息提醒
        builder.setTicker(desc);
        // 自动移除
        builder.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(id, notification);
    }

    /**
     * 获取应用的名称
     * @param context
     * @return
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal, read from nonLocalizedLabel; otherwise the
        // string resource is resolved.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * 保存到本地
     */
    public static void saveLocalNotification(Context context,String title,String desc,int id,Long triggerAt,Long repeatInterval){
        // This is the same preferences file that getLocalNotification, printPrefs and clearPrefes
        // read or clear.
        SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The record is id,title,desc,triggerAt,interval; for example id 3, "A", "B", 1000, 0
        // gives "3,A,B,1000,0" under key "notification_3", and a null field is written as "null".
        // Title and desc are URI-encoded, so a comma in them can't split the record.
        String ret = new StringBuilder()
                .append(id)
                .append(",")
                .append(Uri.encode(title))
                .append(",")
                .append(Uri.encode(desc))
                .append(",")
                .append(triggerAt)
                .append(",")
                .append(repeatInterval)
                .toString();
        // Each id has one key, so saving the same id again overwrites its earlier record.
        editor.putString(KEY_NOTIFICATION_PARAMS+id, ret);
        // commit writes to storage synchronously before returning.
        editor.commit();

        sharedPrefeArrayMap.put(KEY_NOTIFICATION_PARAMS+id,id);
    }

    /**
     * 获取本地的消息通知
     */
    public static ArrayList<String> getLocalNotification(Context context){

        SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);

        // getAll returns every entry in the file; the cast expects string values, which is what
        // saveLocalNotification writes.
        Map<String,String> map = (Map<String, String>)prefs.getAll();
        ArrayList<String> ret = new ArrayList<String>();
        // The records come back in no defined order, so callers must parse the id from each record
        // rather than rely on position.
        for (String k : map.values()) {
            U3DBridge.LogToConsole("保存的配置："+k);
            ret.add(k);

        }

        return ret;
    }


    public static void clearPrefes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Every entry is removed, while sharedPrefeArrayMap keeps the keys it already held.
        editor.clear();
        editor.commit();
    }

    public static void printPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);

        Map<String,String> map = (Map<String, String>)prefs.getAll();

        // Logs one line per stored record.
        for (String k : map.values()) {
            U3DBridge.LogToConsole(k);

        }
    }

    /**
     * 取消广播执行
     * @param context
     * @param id
     */
    public static void cancleNotification(Context context, int id){

        U3DBridge.LogToConsole("" + id);
        Intent it = new Intent("com.soltador.heroesarena.HeroNotifyReceiver");
        // Unlike cancelNotify's FLAG_NO_CREATE, FLAG_UPDATE_CURRENT creates a PendingIntent if
        // none exists, so cancel always gets a non-null one. The saved preference record for this
        // id is left in place.
        PendingIntent sender = PendingIntent.getBroadcast(context,id,it,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getSystemService can return null, and in that case only a debug line is logged.
        if (alarmManager != null){
            alarmManager.cancel(sender);
        }else{
            Log.d("ttt","取消失败，没有找到该alarm");
        }
    }
}
