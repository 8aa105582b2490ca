/*
 * Robolectric tests of how a received push message is turned into a shown notification and what
 * tapping it does. receiveAndTap passes a message to a freshly set-up PushHandler, expects one
 * notification and fires its tap intent. The tests then read the notification's title and text,
 * the analytics events recorded in the shared list, and any activity the tap started.
 */
package com.selrifen.v5.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    private Application app;
    private List<FirebaseAnalytics.Event> events;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The analytics instance exposes the events it has logged; clearing the list keeps each
        // test to its own events.
        events = FirebaseAnalytics.getInstance(app).events;
        events.clear();
    }

    /** Delivers the message as FCM does, then taps the one notification it shows. */
    private Notification receiveAndTap(Map<String, String> data, RemoteMessage.Notification block) throws Exception {
        // setupService builds the service through its creation lifecycle before the message is
        // passed to it.
        Robolectric.setupService(PushHandler.class).onMessageReceived(new RemoteMessage(data, block));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // send fires the tap's PendingIntent; idling the main looper runs the work it posts, so
        // events and started activities are recorded before the checks.
        shown.get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        return shown.get(0);
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event e : events) names.add(e.name);
        return names;
    }

    @Test
    public void aPushIsShownAndItsTapIsTrackedAndOpensItsLink() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Sự kiện mới");
        data.put("message", "Nhân đôi kinh nghiệm cuối tuần");
        data.put("url", "https://sdkvendor.example/event");
        // The message carries both a data map and a notification block; the data values win for
        // title and text.
        Notification shown = receiveAndTap(data, new RemoteMessage.Notification("FCM title", "FCM body"));

        assertEquals("Sự kiện mới", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Nhân đôi kinh nghiệm cuối tuần", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The tap logs a plain open event first, then a link event because the data held a url.
        assertEquals("[notification_open_normal, notification_open_link]", eventNames().toString());
        assertEquals("Sự kiện mới", events.get(0).params.getString("title"));
        assertEquals("https://sdkvendor.example/event", events.get(1).params.getString("url"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://sdkvendor.example/event", opened.getDataString());
    }

    @Test
    public void aPushWithoutDataShowsItsOwnTextAndItsTapOpensNothing() throws Exception {
        // With an empty data map, the notification block's own title and text are shown.
        Notification shown = receiveAndTap(new HashMap<String, String>(), new RemoteMessage.Notification("Bảo trì", "Máy chủ bảo trì lúc 22h"));

        assertEquals("Bảo trì", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Máy chủ bảo trì lúc 22h", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("[notification_open_normal]", eventNames().toString());
        assertEquals("Bảo trì", events.get(0).params.getString("title"));
        // There is no url in the data, so the tap starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
