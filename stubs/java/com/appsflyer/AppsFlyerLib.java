// Stand-in for the AppsFlyer SDK's AppsFlyerLib (AppsFlyer is not rebuilt). It sends nothing:
// each event logged is kept in a list with its values, for tests and logs to read.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
    private static AppsFlyerLib instance;

    /** One logged event: its name and a copy of its values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public String devKey;
    public String customerUserId;
    public boolean started;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        synchronized (events) {
            events.add(new Event(eventName, eventValues == null
                    ? new HashMap<String, Object>() : new HashMap<>(eventValues)));
        }
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public String getSdkVersion() {
        return "stand-in";
    }
}
