/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires. set()
 * puts a title, a message and a numeric id into a broadcast intent aimed at this receiver,
 * schedules it delaySecond seconds ahead and returns the id. When the alarm fires, onReceive()
 * builds the notification and posts it under that same id, so the id returned by set() is the one
 * cancel(id) takes. cancel() and cancelAll() work through NotificationManager on posted
 * notifications. set(), cancel() and cancelAll() take their context from
 * AppActivity.getMainActivity().
 */
package org.cocos2dx.javascript;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import tienlen.kplay.danhbai.R;

public class MyNotificationReceiver extends BroadcastReceiver {

    /**
     * On Android O and later every notification is posted to this single channel, which
     * onReceive() creates the first time it is needed.
     */
    private static final String CHANNEL_ID = "KPLAY";

    /**
     * Counter shared by every set() call, starting at 1; it is saved in preferences, so it goes on
     * when the process restarts.
     */
    private static int id = 1;

    /**
     * The alarm time is wall-clock now plus delaySecond. For example, a call at 10:00:00 with 60
     * fires at 10:01:00. A zero or negative delay gives a time that has already passed, which an
     * RTC_WAKEUP alarm delivers right away.
     */
    public static int set(String title, String message, int delaySecond) {
        Log.d("KPLAY", "----- MyNotificationReceiver.set(): title=" + title + " | message=" + message + " | delaySecond=" + delaySecond);

        // Đầu tiên, tạo thời gian đến lúc bao lâu sau sẽ báo bằng notification
        Context context = AppActivity.getMainActivity();
        SharedPreferences prefs = context.getSharedPreferences("KPLAY", Context.MODE_PRIVATE);
        // The stored value wins over the field, which only serves as the default before anything
        // has been saved, so the first run uses 1.
        id = prefs.getInt("id", id);
        final Calendar timeThenLater = Calendar.getInstance();
        timeThenLater.add(Calendar.SECOND, delaySecond);

        // Dùng AlarmManager để xử lý thông báo theo thời gian
        Intent broadcastIntent = new Intent(context, MyNotificationReceiver.class);
        broadcastIntent.putExtra("title", title);
        broadcastIntent.putExtra("message", message);
        broadcastIntent.putExtra("id", id);
        broadcastIntent.putExtra("repeat", false);

        // The id doubles as the request code, so each set() gets its own PendingIntent. A reused
        // request code would match the earlier intent, update its extras and replace its alarm.
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, id, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // setExact() keeps the requested time on M and later. Plain set() may be delivered
            // inexactly on API 19 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeThenLater.getTimeInMillis(), notifyPendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeThenLater.getTimeInMillis(), notifyPendingIntent);
        }

        // commit() writes synchronously. For example, with 5 stored, the alarm uses 5, the
        // preferences become 6, and the method returns 5 while the field moves to 6.
        prefs.edit().putInt("id", id + 1).commit();
        return id++;
    }

    /**
     * Removes only a notification already posted under this id; an alarm scheduled by set() is not
     * touched.
     */
    public static void cancel(int id) {
        Log.d("KPLAY", "----- MyNotificationReceiver.cancel(): id=" + id);

        NotificationManager notificationManager = (NotificationManager) AppActivity.getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Log.d("KPLAY", "----- MyNotificationReceiver.cancel(): canceled");
            notificationManager.cancel(id);
        }
    }

    public static void cancelAll() {
        Log.d("KPLAY", "----- MyNotificationReceiver.cancelAll()");

        NotificationManager notificationManager = (NotificationManager) AppActivity.getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Log.d("KPLAY", "----- MyNotificationReceiver.cancelAll(): canceled");
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): null");
            return;
        }

        // ignore Firebase notification
        if (intent.getAction() != null) {
            Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): ignore Firebase notification");
            return;
        }

        // A missing extra gives 0, which then becomes the notification id.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): id=" + id + " | title=" + title + " | message=" + message);

        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("tienlen.kplay.danhbai");
        // Tapping the notification opens the app's launcher activity. Request code 0 is shared by
        // every notification, so FLAG_UPDATE_CURRENT refreshes one shared PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);

            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                // The channel is created only if it does not exist yet; later notifications reuse
                // it.
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, "KPlay", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            builder.setChannelId(CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentIntent(contentIntent);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        // The large icon is set only while the main activity exists; otherwise the notification
        // keeps just the small icon.
        if (AppActivity.getMainActivity() != null)
            builder.setLargeIcon(BitmapFactory.decodeResource(AppActivity.app.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.icon_small_notification);
        builder.setStyle(new Notification.BigTextStyle().bigText(message));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(14101028);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setColorized(true);
        }

        if (notificationManager != null) {
            // Cancelling before notify() removes any notification still showing under this id, so
            // the new one replaces it.
            notificationManager.cancel(id);
            notificationManager.notify(id, builder.build());
        }
    }
}
