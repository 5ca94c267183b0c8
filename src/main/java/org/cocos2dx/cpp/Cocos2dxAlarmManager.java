/*
 * Schedules one-shot or repeating wall-clock alarms from a JSON request and, when one fires, posts
 * a notification built from the extras the alarm carried. alarmNotify packs the text, the id and
 * the target activity class into a broadcast for this receiver. onReceive unpacks them, creates
 * the channel on Android 8 and later, and links a tap to the target activity. The JSON id is both
 * the PendingIntent request code and the notification id, so scheduling the same id again replaces
 * the earlier alarm and its notification.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dh.logsdk.log.Log;

import org.json.JSONObject;

/**
 * Local notifications for the game. alarmNotify schedules an alarm that broadcasts to this
 * receiver (registered in the manifest), and onReceive posts the notification.
 * JSON keys: ticker, title, text, triggerOffset (seconds from now), id, packageName (the activity a
 * tap opens), and either intervalAtMillis (repeat interval) or tag "once".
 */
public class Cocos2dxAlarmManager extends BroadcastReceiver {

    private static final String CHANNEL_ID = "game_notify";

    public static void alarmNotify(Context context, String jsonString) {
        try {
            JSONObject j = new JSONObject(jsonString);
            // A missing id defaults to 0, so all requests without an id share one alarm and one
            // notification slot.
            int id = j.optInt("id");
            Intent intent = new Intent(context, Cocos2dxAlarmManager.class)
                    .putExtra("ticker", j.optString("ticker"))
                    .putExtra("title", j.optString("title"))
                    .putExtra("text", j.optString("text"))
                    .putExtra("id", id)
                    .putExtra("packageName", j.optString("packageName"));
            PendingIntent operation = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // triggerOffset is in seconds: 60 fires a minute from now, and a missing value gives
            // 0, which fires at once.
            long at = System.currentTimeMillis() + j.optLong("triggerOffset") * 1000L;
            if (j.has("intervalAtMillis")) {
                // intervalAtMillis is in milliseconds, unlike triggerOffset; a value that is
                // present but not numeric throws, is logged, and nothing is scheduled.
                am.setRepeating(AlarmManager.RTC_WAKEUP, at, j.getLong("intervalAtMillis"), operation);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, operation);
            }
        } catch (Exception e) {
            Log.e("alarmNotify: " + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int id = intent.getIntExtra("id", 0);
        try {
            // packageName must hold a fully qualified activity class name; if it is missing or
            // unknown, the notification is still posted, but without a tap action.
            Intent open = new Intent(context, Class.forName(intent.getStringExtra("packageName")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception e) {
            Log.e("alarm target: " + e);
        }
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setTicker(intent.getStringExtra("ticker"))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setAutoCancel(true);
        nm.notify(id, builder.build());
    }
}
