/*
 * Schedules local notifications through HeroAlarmManager the way Unity does, reads the saved
 * record from shared preferences, and fires alarms through Robolectric's AlarmManager shadow. It
 * then checks the notification that was shown: its title, text, icon and the activity it opens.
 * One test covers how a notification is saved, shown and repeated, and what happens with a time in
 * the past or no time. Others cover rescheduling from saved records after a boot broadcast,
 * cancelling and showing at once, and a receiver intent without extras.
 */
package com.soltador.heroesarena;

import static com.soltador.heroesarena.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.soltador.u3dplugin.HeroAlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;


/** Local notifications, scheduled as Unity's scripts schedule them and delivered as Android delivers alarms. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * One hour in milliseconds, used as the repeat interval.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private String saved(int id) {
        // Records are stored under "notification_" plus the id, and null means none is saved.
        return app.getSharedPreferences(HeroAlarmManager.KEY_SHARED_PREFS_SETTING, 0).getString("notification_" + id, null);
    }

    /** The alarm goes off just after its time, as Android delivers it. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws InterruptedException {
        // Sleeps until 20 ms past the trigger time before firing; e.g. an alarm due in 100 ms
        // waits about 120 ms, and one already due waits 0.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 20));
        alarms.fireAlarm(alarm);
        // The receiver's work runs on the main looper, so it is idled before any notification is
        // read.
        ShadowLooper.idleMainLooper();
    }

    private void assertShown(int id, String title, String text) {
        Notification n = shadowOf(notifications).getNotification(id);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Tapping the notification must open HeroU3dMainActivity.
        assertEquals(HeroU3dMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduledNotificationIsSavedShownAndRepeated() throws Exception {
        long at = System.currentTimeMillis() + 100;
        HeroAlarmManager.addNotify2(app, "Chest", "Ready", 7, at, HOUR);
        // The record is "id,title,text,time,interval", e.g. 7,Chest,Ready,at,3600000.
        assertEquals("7,Chest,Ready," + at + "," + HOUR, saved(7));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());

        fire(alarm);
        assertShown(7, "Chest", "Ready");
        // Firing a repeating alarm schedules the next one a single interval later and updates the
        // record to match, e.g. at + 3600000.
        assertEquals(at + HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("7,Chest,Ready," + (at + HOUR) + "," + HOUR, saved(7));

        // A time already past with no interval is neither saved nor scheduled, so only the
        // repeating alarm remains.
        HeroAlarmManager.addNotify2(app, "Late", "Past", 8, System.currentTimeMillis() - 1, 0L);
        assertNull(saved(8));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A null time still gets a record with a numeric time and zero interval, plus a second
        // alarm.
        HeroAlarmManager.addNotify2(app, "Now", "Soon", 9, null, 0L);
        assertTrue(saved(9), saved(9).matches("9,Now,Soon,\\d+,0"));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootReschedulesSavedNotificationsWithTheirText() throws Exception {
        long at = System.currentTimeMillis() + 100;
        // Commas inside the title and text check that the record is read back whole after a boot.
        HeroAlarmManager.addNotify2(app, "Chest, gold", "Ready, open it", 7, at, HOUR);
        // the reboot drops the alarm and its intent, not the saved record
        alarms.getNextScheduledAlarm();
        ShadowPendingIntent.reset();

        // The boot broadcast reschedules the alarm from its record, keeping its time and interval,
        // and the record is then gone from preferences.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        ShadowLooper.idleMainLooper();
        assertNull(saved(7));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(HOUR, alarm.getIntervalMs());
        fire(alarm);
        assertShown(7, "Chest, gold", "Ready, open it");
    }

    @Test
    public void otherCallsCancelAndShowAtOnce() {
        long at = System.currentTimeMillis() + 60000;
        // addNotify schedules at the given time, and cancelNotify removes that alarm;
        // cancleNotification does the same for an addNotify2 alarm.
        HeroAlarmManager.addNotify(app, "Gift", "Open it", 9, at, 0L);
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        HeroAlarmManager.cancelNotify(app, 9);
        assertNull(alarms.peekNextScheduledAlarm());
        HeroAlarmManager.addNotify2(app, "Chest", "Ready", 7, at, 0L);
        HeroAlarmManager.cancleNotification(app, 7);
        assertNull(alarms.peekNextScheduledAlarm());

        // doNotify shows at once under id 24319, and a second call replaces it under the same id.
        HeroAlarmManager.doNotify(app, "type", "Now", "Shown at once");
        assertShown(24319, "Now", "Shown at once");
        HeroAlarmManager.doNotify(app, "type", "Now", "Shown at once");
        assertShown(24319, "Now", "Shown at once");
        // An empty title falls back to the app_name string.
        HeroAlarmManager.showNotification(app, 5, "", "No title");
        assertShown(5, app.getString(R.string.app_name), "No title");
        assertEquals("Heroes Arena", HeroAlarmManager.getApplicationName(app));
    }

    @Test
    public void receiverDropsAnIntentWithoutExtras() {
        // An intent with the notification action but no extras is logged as an error and shows
        // nothing.
        app.sendBroadcast(new Intent(HeroNotifyReceiver.ACTION_NOTIFICATION__STRING));
        ShadowLooper.idleMainLooper();
        assertTrue(logs("hero").contains("Error:bundle is null"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
