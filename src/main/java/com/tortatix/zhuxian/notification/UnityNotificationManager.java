/*
 * Schedules local notifications through the alarm manager and shows them when the alarm's
 * broadcast arrives back at this receiver. scheduleNotificationIntent copies the caller's extras
 * into the alarm intent and records the id in private preferences. onReceive reads the same extra
 * keys to build and post the notification, then tells the static callback. The singleton from
 * getNotificationManagerImpl holds the context for scheduling and cancelling, while the system
 * creates separate instances for each broadcast, so onReceive only uses its own context argument.
 */
package com.tortatix.zhuxian.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications for Unity. A scheduled notification is an alarm whose broadcast comes back
 * to this receiver (declared in the manifest), which then shows it. The ids of scheduled alarms
 * are kept in preferences, so they can all be cancelled later, also from a new process.
 */
public class UnityNotificationManager extends BroadcastReceiver {
    private static final String PREFS = "UnityNotificationManager";
    private static final String IDS = "ids";
    private static UnityNotificationManager instance;
    /**
     * Static so that broadcast instances created by the system reach the callback set on the
     * singleton; it is null in a process where nobody has set it.
     */
    private static NotificationCallback callback;
    private Context context;

    /** The one manager, working with the given context (the latest one passed in). */
    public static synchronized UnityNotificationManager getNotificationManagerImpl(Context context) {
        if (instance == null) {
            instance = new UnityNotificationManager();
        }
        // Keeping the application context avoids holding on to an activity that was passed in.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setNotificationCallback(NotificationCallback notificationCallback) {
        callback = notificationCallback;
    }

    public void registerNotificationChannel(String id, String name, int importance, String description,
                                            boolean enableLights, boolean enableVibration, boolean canBypassDnd,
                                            boolean canShowBadge, long[] vibrationPattern, int lockscreenVisibility) {
        // Channels exist from API 26; on older systems the call does nothing and onReceive falls
        // back to the builder's default sound, vibration and lights.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        channel.setBypassDnd(canBypassDnd);
        channel.setShowBadge(canShowBadge);
        channel.setVibrationPattern(vibrationPattern);
        channel.setLockscreenVisibility(lockscreenVisibility);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private static int pendingFlags() {
        // FLAG_UPDATE_CURRENT lets a new schedule for the same id replace the stored extras;
        // FLAG_IMMUTABLE exists from API 23 only, so earlier systems get no extra flag.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, pendingFlags());
    }

    /**
     * Sets an alarm at the intent's "fireTime" that shows the notification its extras describe,
     * repeating every "repeatInterval" ms when that is above 0.
     */
    public void scheduleNotificationIntent(Intent data) {
        // A missing fireTime gives 0, a moment already past, and the system fires such an alarm
        // right away.
        int id = data.getIntExtra("id", 0);
        long fireTime = data.getLongExtra("fireTime", 0);
        long repeatInterval = data.getLongExtra("repeatInterval", 0);
        // The copy keeps every extra of the caller's intent for onReceive, and setClass sends the
        // broadcast to this receiver.
        Intent intent = new Intent(data).setClass(context, UnityNotificationManager.class);
        PendingIntent pending = alarmIntent(context, id, intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (repeatInterval > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireTime, repeatInterval, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pending);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A copy is edited because the set returned by getStringSet must not be changed; a
        // repeated id stays in it only once.
        Set<String> ids = new HashSet<>(prefs.getStringSet(IDS, new HashSet<>()));
        ids.add(String.valueOf(id));
        prefs.edit().putStringSet(IDS, ids).apply();
    }

    public void cancelAllPendingNotificationIntents() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String id : prefs.getStringSet(IDS, new HashSet<>())) {
            // Each stored id becomes the request code again; the alarm manager cancels alarms
            // whose PendingIntent equals this one, and cancel also drops the PendingIntent itself.
            PendingIntent pending = alarmIntent(context, Integer.parseInt(id), new Intent(context, UnityNotificationManager.class));
            alarmManager.cancel(pending);
            pending.cancel();
        }
        prefs.edit().remove(IDS).apply();
    }

    public void cancelAllNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** An alarm went off: show the notification its extras describe. */
    @Override
    public void onReceive(Context context, Intent intent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, intent.getStringExtra("channelID"))
                : new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        // The app's launch activity becomes the tap target; when the package has none, the
        // notification opens nothing.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the notification id as request code keeps the tap intents of different
            // notifications apart.
            builder.setContentIntent(PendingIntent.getActivity(context, intent.getIntExtra("id", 0), open, pendingFlags()));
        }
        // An unknown icon name resolves to 0; a missing timestamp shows the time the alarm was
        // received.
        builder.setSmallIcon(UnityNotificationUtilities.findResourceIdInContextByName(context, intent.getStringExtra("smallIconStr")))
                .setContentTitle(intent.getStringExtra("textTitle"))
                .setContentText(intent.getStringExtra("textContent"))
                .setAutoCancel(intent.getBooleanExtra("autoCancel", false))
                .setWhen(intent.getLongExtra("timestamp", System.currentTimeMillis()))
                .setShowWhen(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getIntExtra("id", 0), builder.build());
        if (callback != null) {
            callback.receiveCallback(intent);
        }
    }
}
