/*
 * Tests for the floating 18+ button and the text strip it shows, found by reading the views
 * Robolectric's window manager holds. serve adds an age_warning config only for tests whose names
 * start with "configure", so that test gets the widget from SDK start-up. The other tests build
 * the widget directly from prefs. A down-up touch pair acts as a tap. The tests check that a tap
 * shows one strip, that a hidden button shows no timed strip, and that cleanResources or
 * removeAllViews take both button and strip off screen.
 */
package com.selrifen.v5.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.ui.screen.ScreenTestBase;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class Floating18PlusTest extends ScreenTestBase {
    private static final String MESSAGE = "Trò chơi dành cho người từ 18 tuổi trở lên";

    /**
     * TestName is filled in before serve runs, which is how serve can choose the config per test
     * method.
     */
    @Rule
    public TestName test = new TestName();

    @Override
    protected void serve() throws Exception {
        if (test.getMethodName().startsWith("configure")) {
            server.setConfig(new JSONObject().put("age_warning", new JSONObject()
                    .put("status", true).put("message", MESSAGE).put("icon", "").put("opacity", "0.5")));
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(game.getWindowManager());
        // The list is copied, so callers iterate a snapshot even if the widget adds or removes
        // windows meanwhile.
        return new ArrayList<>(wm.getViews());
    }

    private FloatingActionButton button() {
        // Returns the first window that is the button itself, or null once no such window is
        // attached.
        for (View v : windows()) if (v instanceof FloatingActionButton) return (FloatingActionButton) v;
        return null;
    }

    /** Texts of the 18+ strips on screen. */
    private List<String> strips() {
        List<String> texts = new ArrayList<>();
        for (View v : windows()) {
            // Each window is searched for the strip's text view, so windows that are not strips
            // add nothing.
            TextView t = v.findViewById(R.id.com_gamota_txt_content_float_18_plus);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same time and point (20, 600), which the widget treats as a
        // tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, 600, 0));
    }

    @Test
    public void configureShowsThe18PlusButtonAndATapShowsItsStrip() throws Exception {
        // Both the button window and the sdk_button_show tracking event must appear before the
        // button is checked.
        waitFor(() -> button() != null && server.getTrackedEvents().contains("sdk_button_show"));
        assertEquals(View.VISIBLE, button().getVisibility());
        assertTrue(strips().isEmpty());

        touch(button(), MotionEvent.ACTION_DOWN);
        touch(button(), MotionEvent.ACTION_UP);
        // Exactly one strip shows, with the configured message; "[...]" is how List.toString
        // prints a single item.
        assertEquals("[" + MESSAGE + "]", strips().toString());
    }

    @Test
    public void aHiddenButtonShowsNoPeriodicStrip() throws Exception {
        prefs.setFloat18PlusMessage(MESSAGE);
        prefs.setFloat18PlusDuration(1);
        // Hidden after it was built shown, as SelriFen.setSDKButtonVisibility(false) does.
        new Floating18Plus(game, false, false).setVisibility(false);
        assertEquals(View.GONE, button().getVisibility());

        // The main looper runs for about 1.5 seconds in 20 ms steps with real sleeps, so timed
        // posts from the widget get their chance to show a strip.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(strips().isEmpty());
    }

    @Test
    public void cleanupTakesTheStripAwayAndStopsThePeriodicOne() throws Exception {
        prefs.setFloat18PlusMessage(MESSAGE);
        prefs.setFloat18PlusDuration(1);
        Floating18Plus widget = new Floating18Plus(game, false, false);
        touch(button(), MotionEvent.ACTION_DOWN);
        touch(button(), MotionEvent.ACTION_UP);
        assertEquals("[" + MESSAGE + "]", strips().toString());

        // Cleanup must remove the button and the open strip right away and stop timed strips,
        // which the loop below checks stay absent.
        widget.cleanResources();
        assertTrue(button() == null && strips().isEmpty());
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(button() == null && strips().isEmpty());

        widget = new Floating18Plus(game, false, false);
        touch(button(), MotionEvent.ACTION_DOWN);
        touch(button(), MotionEvent.ACTION_UP);
        // removeAllViews must also take away both the button and the strip that the tap just
        // opened.
        widget.removeAllViews();
        assertTrue(button() == null && strips().isEmpty());
    }
}
