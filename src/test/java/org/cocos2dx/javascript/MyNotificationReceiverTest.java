/*
 * Runs MyNotificationReceiver under Robolectric: each test first launches AppActivity, then
 * schedules reminders through the static set method, fires the recorded alarms and inspects what
 * the shadow notification manager holds. The receiver keeps an id counter across calls and reads
 * AppActivity's static main activity, so both are state shared between set, onReceive and the
 * tests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import tienlen.kplay.danhbai.R;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager posted;
    private ShadowAlarmManager alarms;

    /**
     * Launching through the launcher intent checks that the launch activity is AppActivity and
     * that its onCreate stored itself as the main activity; this runs before every test, which
     * also restores the field after a test clears it.
     */
    @Before
    public void startApp() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("tienlen.kplay.danhbai");
        assertSame(Robolectric.buildActivity(AppActivity.class, launch).setup().get(), AppActivity.getMainActivity());
        posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sends every scheduled alarm's PendingIntent by hand, then idles the main looper so the
     * queued broadcasts reach onReceive before the caller inspects notifications.
     */
    private void fireAlarms() throws Exception {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setSchedulesExactWakeUpAlarmsWithConsecutiveIds() throws Exception {
        int first = MyNotificationReceiver.set("Hi", "Come back", 60);
        int second = MyNotificationReceiver.set("Again", "Play", 120);
        assertEquals(first + 1, second);

        // Index 1 is the second call's alarm; a delay of 120 seconds should trigger at now plus
        // 120000 ms, checked within one second.
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 120_000) < 1000);
        Intent carried = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Again", carried.getStringExtra("title"));
        assertEquals("Play", carried.getStringExtra("message"));
        assertEquals(second, carried.getIntExtra("id", 0));

        // Resetting the private static counter to 1 must not make ids repeat: if the earlier calls
        // returned 4 and 5, the next must still be 6, and all three alarms must stay scheduled.
        Field counter = MyNotificationReceiver.class.getDeclaredField("id");
        counter.setAccessible(true);
        counter.setInt(null, 1); // as after a process restart
        assertEquals(second + 1, MyNotificationReceiver.set("Later", "Play", 60));
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheApp() throws Exception {
        int id = MyNotificationReceiver.set("Hi", "Come back", 60);
        fireAlarms();

        Notification notification = posted.getNotification(id);
        // The notification must go to a channel with id KPLAY named KPlay, show the message as
        // both short and big text, cancel itself on tap and open AppActivity.
        assertEquals("KPlay", context.getSystemService(NotificationManager.class).getNotificationChannel("KPLAY").getName());
        assertEquals("KPLAY", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.icon_small_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void broadcastWithActionOrNullContextPostsNothing() {
        // An intent carrying an action, here the push receive action, is ignored, as is a call
        // with a null context; neither may post anything.
        new MyNotificationReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        new MyNotificationReceiver().onReceive(null, new Intent());
        assertEquals(0, posted.size());
    }

    @Test
    public void withoutMainActivityNoLargeIcon() {
        // With no main activity recorded the notification is still posted under the given id, only
        // without a large icon.
        AppActivity.app = null;
        new MyNotificationReceiver().onReceive(context, new Intent().putExtra("id", 9).putExtra("message", "m"));
        assertNull(posted.getNotification(9).getLargeIcon());
    }

    @Test
    public void cancelRemovesOneAndCancelAllTheRest() throws Exception {
        // A one-second delay is enough because fireAlarms sends the alarms directly rather than
        // waiting for their trigger time.
        int first = MyNotificationReceiver.set("A", "a", 1);
        int second = MyNotificationReceiver.set("B", "b", 1);
        fireAlarms();
        MyNotificationReceiver.cancel(first);
        assertNull(posted.getNotification(first));
        assertNotNull(posted.getNotification(second));
        MyNotificationReceiver.cancelAll();
        assertEquals(0, posted.size());
    }
}
