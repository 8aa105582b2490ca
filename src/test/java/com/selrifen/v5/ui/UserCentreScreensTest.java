/*
 * Tests the user centre's inbox tab and the news and event views, using the tab host shadows from
 * UserScreenTest. serve enables all three tabs through the float-button settings and adds two
 * inbox messages. The @Before waits until all three flags are stored in prefs after SelriFen is
 * configured. The inbox tests measure and lay out the RecyclerView by hand, then click rows, check
 * boxes and the delete dialog while reading the server's inbox and request log; the news and
 * events test counts analytics events.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.ui.screen.ScreenTestBase;
import com.selrifen.v5.ui.screen.UserScreenTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The user centre's inbox tab and its news and events pages. */
@Config(shadows = {UserScreenTest.RealTabHost.class, UserScreenTest.RealTabSpec.class})
public class UserCentreScreensTest extends ScreenTestBase {

    @Override
    protected void serve() throws Exception {
        // Each of the three status flags turns on one tab; the @Before waits for all three.
        server.setFloatButton(new JSONObject().put("inbox_status", true).put("news_status", true).put("event_status", true));
        server.addAccount("player01", "secret12", "p@example.org");
        // The first message's HTML markup must show as plain text: "Hello <b>player</b>" reads
        // "Hello player".
        server.addInbox("Welcome", "Hello <b>player</b>");
        server.addInbox("Gift", "Code ABC");
    }

    @Before
    public void waitForTheTabSettings() throws Exception {
        waitFor(() -> prefs.getFloatButtonInboxStatus() && prefs.getFloatButtonNewsStatus() && prefs.getFloatButtonEventStatus());
    }

    @Test
    public void inboxListsReadsAndDeletesMessages() throws Exception {
        BaseActivity centre = openInbox();
        RecyclerView list = centre.findViewById(R.id.recyclerView);
        // The adapter count 2 matches the two messages added in serve.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Measuring and laying out the list at 800 by 800 creates view holders; without a layout
        // pass findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening the first row must mark that message read on the server.
        waitFor(() -> server.getInbox().get(0).read);
        assertEquals("Welcome", ((TextView) centre.findViewById(R.id.com_gamota_inbox_content_title)).getText().toString());
        assertEquals("Hello player", ((TextView) centre.findViewById(R.id.com_gamota_inbox_content)).getText().toString());
        view(centre, R.id.com_gamota_inbox_content_back).performClick();
        idle();
        // Back on the tab, its new view loads page 1 again in place of the old one.
        view(centre, R.id.btnTabNews).performClick();
        idle();
        view(centre, R.id.btnTabInbox).performClick();
        idle();
        View progress = centre.findViewById(R.id.progressBar);
        // The progress bar going GONE marks the end of the tab's fresh page-1 load.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(2, ((RecyclerView) centre.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The inbox is empty after the confirmed delete, so this check marks both messages.
        view(centre, R.id.checkInbox).performClick();
        idle();
        view(centre, R.id.com_gamota_button_delete_inbox).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View empty = centre.findViewById(R.id.com_gamota_view_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(server.getInbox().isEmpty());
    }

    @Test
    public void inboxPagesOnceMoreAfterADelete() throws Exception {
        // Messages 3 to 15 add 13 to the two from serve, 15 in all, and the first page shows 10.
        for (int i = 3; i <= 15; i++) server.addInbox("Message " + i, "Text " + i);
        BaseActivity centre = openInbox();
        RecyclerView list = centre.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // A short scroll, not to the end, before the delete.
        layOut(list).scrollBy(0, 20);
        ((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.com_gamota_inbox_check)).performClick();
        view(centre, R.id.com_gamota_button_delete_inbox).performClick();
        idle();
        // Counting the list requests before the confirm lets the wait below see a new one.
        int lists = Collections.frequency(server.getRequests(), "/read/inbox/list");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Page 1 is asked for again once the delete is done.
        waitFor(() -> Collections.frequency(server.getRequests(), "/read/inbox/list") > lists);
        // The reloaded first page again holds 10 of the 14 messages.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 10);

        // Scrolling the reloaded list fetches page 2 once: 14 messages, none twice.
        waitFor(() -> layOut(list).getChildCount() > 0);
        // A 400-pixel scroll in a 300-pixel-high list reaches its end and fetches page 2 with the
        // last 4: 10 + 4 = 14.
        list.scrollBy(0, 400);
        waitFor(() -> list.getAdapter().getItemCount() >= 14);
        // Sleeping and idling gives any second page-2 fetch time to land, so a count still at 14
        // shows page 2 was added once.
        Thread.sleep(300);
        idle();
        assertEquals(14, list.getAdapter().getItemCount());
    }

    /** Logs in, opens the user centre and its inbox tab. */
    private BaseActivity openInbox() throws Exception {
        logIn("player01", "secret12");
        SelriFen.getInstance().showUserInfoView();
        BaseActivity centre = openNext();
        view(centre, R.id.btnTabInbox).performClick();
        idle();
        return centre;
    }

    // An exact 800 by 300 size lets only some rows fit, which leaves the list room to scroll; the
    // list is returned for chaining.
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 300);
        return list;
    }

    @Test
    public void newsAndEventsOpenOnTheirOwnTab() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Recording the count first makes only this test's events count.
        int before = analytics.events.size();
        SelriFen.getInstance().showNewsView();
        BaseActivity news = openNext();
        // The news view opens on pager page 0, and the events view on page 1.
        assertEquals(0, ((ViewPager) news.findViewById(R.id.com_gamota_view_pager)).getCurrentItem());

        SelriFen.getInstance().showEventView();
        BaseActivity events = openNext();
        assertEquals(1, ((ViewPager) events.findViewById(R.id.com_gamota_view_pager)).getCurrentItem());

        int newsShown = 0, eventsShown = 0;
        for (FirebaseAnalytics.Event e : analytics.events.subList(before, analytics.events.size())) {
            if (e.name.equals("news_show")) newsShown++;
            if (e.name.equals("event_show")) eventsShown++;
        }
        // Each view must log its show event exactly once.
        assertEquals(1, newsShown);
        assertEquals(1, eventsShown);
    }
}
