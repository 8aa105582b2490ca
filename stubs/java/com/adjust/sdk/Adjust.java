// Stand-in for the Adjust SDK's Adjust (Adjust is not rebuilt). It sends nothing: each event
// tracked is kept in a list, for tests and logs to read.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
    public static final List<AdjustEvent> events = new ArrayList<>();

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
