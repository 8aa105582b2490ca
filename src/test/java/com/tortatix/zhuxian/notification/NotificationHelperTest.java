/*
 * Checks that NotificationHelper turns JSON reminder messages into repeating AlarmManager alarms.
 * It then checks that firing one makes UnityNotificationManager post a notification with the
 * expected title, text, channel and icon. Finally, CancelAllNotifications must clear both the
 * alarms and the posted notifications. schedule is the shared entry point: it inits the helper,
 * points the notification manager at this test's activity, sends each message and returns what the
 * shadow AlarmManager holds. The tests read date and repeatType back from each alarm's trigger
 * time and interval.
 */
package com.tortatix.zhuxian.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tortatix.zhuxian.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    private List<ScheduledAlarm> schedule(String... messages) {
        NotificationHelper.getInstance().init(activity);
        // init runs once per process; the test sandbox keeps it, so hand the manager this test's context.
        UnityNotificationManager.getNotificationManagerImpl(activity);
        for (String message : messages) {
            NotificationHelper.SendNotification(activity, message);
        }
        // The list holds every alarm scheduled in this test, one per message here.
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void schedulesDailyAndTwoWeeklyRemindersShowsThemAndCancelsThemAll() {
        List<ScheduledAlarm> scheduled = schedule(
                "{\"news\":\"Daily gift\",\"date\":\"100830\",\"repeatType\":\"1\"}",
                "{\"news\":\"Guild war\",\"date\":\"620000\",\"repeatType\":\"3\"}");
        assertEquals(2, scheduled.size());
        // now is taken after scheduling, so each trigger time must lie strictly ahead and at most
        // one interval away, that is, the next occurrence.
        long now = System.currentTimeMillis();
        ScheduledAlarm dailyAlarm = null;
        for (ScheduledAlarm alarm : scheduled) {
            // The alarm's saved intent carries the message text as textContent, which tells the
            // two alarms apart.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            boolean daily = "Daily gift".equals(intent.getStringExtra("textContent"));
            if (daily) dailyAlarm = alarm;
            // repeatType 1 expects one day; repeatType 3 expects fourteen, 14 × 86,400,000 =
            // 1,209,600,000 ms.
            assertEquals(AlarmManager.INTERVAL_DAY * (daily ? 1 : 14), alarm.interval);
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + alarm.interval);
        }

        // The alarm's broadcast reaches UnityNotificationManager, which shows the reminder.
        shadowOf(alarms).fireAlarm(dailyAlarm);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        // The notification is looked up by the alarm intent's id extra, with 0 as the default.
        Notification shown = shadowOf(notifications).getNotification(shadowOf(dailyAlarm.operation).getSavedIntent().getIntExtra("id", 0));
        assertEquals("Zhuxian", shadowOf(shown).getContentTitle());
        assertEquals("Daily gift", shadowOf(shown).getContentText());
        assertEquals("zx", shown.getChannelId());
        assertEquals(R.drawable.smallicon, shown.getSmallIcon().getResId());

        NotificationHelper.CancelAllNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aWeeklyReminderKeepsItsWeekdayWhereWeeksStartOnMonday() {
        // Calendar takes its first day of week from the default locale, Monday for France; the old
        // locale is restored in finally so later tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            List<ScheduledAlarm> scheduled = schedule("{\"news\":\"Arena\",\"date\":\"100830\",\"repeatType\":\"2\"}");
            Calendar fire = Calendar.getInstance();
            fire.setTimeInMillis(scheduled.get(0).triggerAtTime);
            // The test expects date 100830 with repeatType 2 to fire on a Monday at hour 8.
            assertEquals(Calendar.MONDAY, fire.get(Calendar.DAY_OF_WEEK));
            assertEquals(8, fire.get(Calendar.HOUR_OF_DAY));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
