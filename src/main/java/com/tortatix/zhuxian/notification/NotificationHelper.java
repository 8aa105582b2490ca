/*
 * Schedules and shows local notifications for a Unity app by wrapping UnityNotificationManager.
 * getInstance().init must run first: it builds the manager, registers the "zx" channel and sets a
 * static flag, and until then SendNotification, CancelAllNotifications and testSendNotification
 * return without doing anything. SendNotification parses a JSON message into text, a
 * weekday/hour/minute code and a repeat type, turns these into an absolute time and interval
 * through getFireTime and getRepeatInterval, and passes them as intent extras to
 * scheduleNotificationIntent. The static counter tag supplies notification ids and is shared with
 * showNotification, which posts one notification at once through the system NotificationManager.
 */
package com.tortatix.zhuxian.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tortatix.zhuxian.HWUnityPlayerActivity;
import com.tortatix.zhuxian.ResUtilities;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    private static final String TAG = "NotificationManager";
    private static NotificationHelper instance;
    private static boolean initialized = false;
    /**
     * Id counter shared by all calls: init raises it to 1 and SendNotification raises it before
     * each use, so the first scheduled id is 2; showNotification reads it without raising it.
     */
    private static int tag = 0;
    private UnityNotificationManager unityNotificationManager;

    private NotificationHelper() {}

    public static NotificationHelper getInstance() {
        if(instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * The static flag makes every call after the first a no-op, even with a different context.
     */
    public void init(Context context) {
        if(initialized)
            return;
        unityNotificationManager = UnityNotificationManager.getNotificationManagerImpl(context);
        unityNotificationManager.setNotificationCallback(new NotificationCallback() {
            @Override
            public void receiveCallback(Intent intent) {
            }
        });

        tag++;

        // showNotification builds a channel with this same id "zx", name, importance and vibration
        // pattern, so both paths post to one channel.
        unityNotificationManager.registerNotificationChannel(
                "zx",
                ResUtilities.GetResStringByName(context, "app_name"),
                NotificationManager.IMPORTANCE_HIGH,
                ResUtilities.GetResStringByName(context, "app_name"),
                true,
                true,
                false,
                true,
                new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400},
                Notification.VISIBILITY_PUBLIC);

        initialized = true;
    }

    /**
     * Expects string fields "news", "date" and "repeatType", e.g.
     * {"news":"Hi","date":"310830","repeatType":"2"}, which schedules a weekly Wednesday 08:30
     * notification with a 7-day interval.
     */
    public static void SendNotification(Activity activity, String message) {
        if(!initialized)
            return;

        String text = "";
        long fireTime = -1;
        long repeatInterval = -1;
        try {
            JSONObject json = new JSONObject(message);
            text = json.getString("news");
            int time = Integer.parseInt(json.getString("date"));
            int repeatType = Integer.parseInt(json.getString("repeatType"));
            fireTime = getFireTime(time, repeatType);
            repeatInterval = getRepeatInterval(repeatType);
            // getFireTime returns 0 only for a one-shot time that has already passed; returning
            // here leaves tag unchanged.
            if(fireTime <= 0) {
                return;
            }
                               
        } catch(JSONException e) {
            e.printStackTrace();
            return;
        }

        // Raised before use so each scheduled intent carries a new id.
        tag++;

        Intent intent = new Intent(activity, UnityNotificationManager.class);

        intent.putExtra("id", tag);
        intent.putExtra("channelID", "zx");
        intent.putExtra("textTitle", ResUtilities.GetResStringByName(activity, "app_name"));
        intent.putExtra("smallIconStr", "smallicon");
        intent.putExtra("textContent", text);
        intent.putExtra("autoCancel", false);
        intent.putExtra("fireTime", fireTime);
        intent.putExtra("repeatInterval", repeatInterval);
        intent.putExtra("timestamp", fireTime);
        
        instance.unityNotificationManager.scheduleNotificationIntent(intent);
    }

    /**
     * Clears both the scheduled intents that have not fired yet and the notifications already
     * shown.
     */
    public static void CancelAllNotifications() {
        if(!initialized)
            return;
        instance.unityNotificationManager.cancelAllPendingNotificationIntents();
        instance.unityNotificationManager.cancelAllNotifications();
    }

    // time is encoded as day-of-week * 100000 + hour * 100 + minute
    private static long getFireTime(int time, int repeatType) {
        // Starts from now; only hour, minute and sometimes weekday are overwritten, so seconds and
        // milliseconds stay at the current values.
        Calendar calendar = Calendar.getInstance();

        // Days arrive as 1 (Monday) to 7 (Sunday). Calendar counts SUNDAY as 1 in every locale, so
        // 7 becomes 1 and every other day moves up by one. For example, time 310830 gives day 3
        // (stored as 4), hour 8, minute 30.
        int days = time / 100000;
        if(days == 7) {
            days = 1;
        } else {
            days++;
        }

        int hours = time / 100 % 100;
        int minutes = time % 100;
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        // Types 0 and 1 keep today's date; higher types move to the chosen weekday within the
        // current week.
        if(repeatType > 1) {
            calendar.set(Calendar.DAY_OF_WEEK, days);
        }

        // Types 3 and 4 fire every other week, told apart by the parity of the Monday-based week
        // number. Type 3 moves an even week to the next week and type 4 moves an odd week; a
        // December date counted as week 1 becomes week 53, so it is treated as odd.
        if(repeatType == 3 || repeatType == 4) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setFirstDayOfWeek(Calendar.MONDAY);
            int week = tempCal.get(Calendar.WEEK_OF_YEAR);
            int month = tempCal.get(Calendar.MONTH);
            if(month >= Calendar.DECEMBER && week <= 1) {
                week += 52;
            }

            if((repeatType == 3 && (week % 2) == 0) || (repeatType == 4 && (week % 2) != 0)) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
        }

        // Once the time is past, repeating types move forward by one period: daily 08:30 requested
        // at 09:00 becomes tomorrow at 08:30. Types 3 and 4 add two weeks so the week parity is
        // kept, and type 0 returns 0 so the caller skips it.
        Calendar today = Calendar.getInstance();
        boolean alreadyPassed = today.getTimeInMillis() > calendar.getTimeInMillis();
        if(repeatType == 0 && alreadyPassed) {
            return 0;
        } else if(repeatType == 1 && alreadyPassed) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } else if(repeatType == 2 && alreadyPassed) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if((repeatType == 3 || repeatType == 4) && alreadyPassed) {
            calendar.add(Calendar.WEEK_OF_YEAR, 2);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Schedules five one-shot notifications one minute apart, starting now, with fixed ids 10000
     * to 10004, without touching tag.
     */
    public static void testSendNotification(Activity activity) {
        if(!initialized)
            return;
        for(int i = 0; i < 5; i++) {
            String text = "Test Zhuxian Notification " + i;
            long fireTime = System.currentTimeMillis() + i * 1000*60;
            Intent intent = new Intent(activity, UnityNotificationManager.class);
            
            intent.putExtra("id", 10000+i);
            intent.putExtra("channelID", "zx");
            intent.putExtra("smallIconStr", "smallicon");
            intent.putExtra("textTitle", ResUtilities.GetResStringByName(activity, "app_name"));
            intent.putExtra("textContent", text);
            intent.putExtra("autoCancel", false);
            intent.putExtra("fireTime", fireTime);
            intent.putExtra("repeatInterval", (long)0);
            intent.putExtra("timestamp", fireTime);
            
            instance.unityNotificationManager.scheduleNotificationIntent(intent);
        }

    }

    /**
     * Posts at once and does not check the initialized flag.
     */
    public static void showNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // Before Android O there are no channels, so sound, lights, vibration, visibility and
        // priority are set on the builder further down instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder = new Notification.Builder(context);
        else {
            String channelId = "zx";
            String channelName = ResUtilities.GetResStringByName(context, "app_name");
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(ResUtilities.GetResStringByName(context, "app_name"));
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setBypassDnd(false);
            channel.setShowBadge(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "zx");
        }

        // The small icon is looked up by resource name, the same "smallicon" name that the
        // scheduled intents pass.
        int iconId = UnityNotificationUtilities.findResourceIdInContextByName(context, "smallicon");
        builder.setSmallIcon(iconId);

        Intent clickIntent = new Intent(context, HWUnityPlayerActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // The current tag is used as the request code, and a tap opens HWUnityPlayerActivity.
        PendingIntent clickPending = PendingIntent.getActivity(context, tag, clickIntent, 0);
        builder.setContentTitle(ResUtilities.GetResStringByName(context, "app_name"))
            .setContentText(message)
            .setContentIntent(clickPending)
            .setAutoCancel(false)
            .setWhen(System.currentTimeMillis());

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_LIGHTS);
            builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        // Uses the latest tag as the id, so the post replaces any shown notification that already
        // has that id.
        manager.notify(tag, builder.build());
    }

    /**
     * Types 3 and 4 share a 14-day interval, because getFireTime has already placed them in the
     * right week. Type 0 and any unknown type give 0.
     */
    private static long getRepeatInterval(int repeatType) {
        if(repeatType == 1)
            return AlarmManager.INTERVAL_DAY;
        else if(repeatType == 2)
            return AlarmManager.INTERVAL_DAY * 7;
        else if(repeatType == 3)
            return AlarmManager.INTERVAL_DAY * 14;
        else if(repeatType == 4)
            return AlarmManager.INTERVAL_DAY * 14;
        else
            return 0;
        
    }
}
