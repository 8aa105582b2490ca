/*
 * Robolectric tests for the user centre, a tab host whose tabs load WebView pages or support
 * actions. serve gives the SDK a profile URL, a support phone and float-button invite and support
 * links, all on loopback. profileInviteAndSupport switches tabs and checks the loaded URLs and the
 * intents that are started. The other tests open the centre on a chosen starting tab, and point
 * the SDK at a one-off HTTP server that answers with null data to check the inbox badge.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.ui.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UserScreenTest.RealTabHost.class, UserScreenTest.RealTabSpec.class})
public class UserScreenTest extends ScreenTestBase {

    /** Robolectric's own TabHost is a fake that finds no tabs before the view is attached. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // This shadow is empty like RealTabHost, so TabSpec's own framework code runs in place of
    // Robolectric's shadow.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Override
    protected void serve() throws Exception {
        server.addAccount("player01", "secret12", "p@example.org");
        server.setConfig(new JSONObject().put("profile_url", "http://127.0.0.1:9/profile")
                .put("support_browser", "webview"));
        server.setSupport(new JSONObject().put("phone", "19001234"));
        server.setFloatButton(new JSONObject().put("ic_status", true).put("sp_status", true)
                .put("ic_link", "http://127.0.0.1:9/invite").put("support_link", "http://127.0.0.1:9/support"));
    }

    private String shownUrl(BaseActivity centre) {
        // Page loads are posted to the main looper, so it is drained first, or the last loaded URL
        // could be the previous tab's page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf((WebView) centre.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void profileInviteAndSupport() throws Exception {
        logIn("player01", "secret12");
        SelriFen.getInstance().setRoleWithRoleName("Hero", "r1", "S1", "s1");
        SelriFen.getInstance().showUserInfoView();
        BaseActivity centre = openNext();
        assertEquals("http://127.0.0.1:9/profile", shownUrl(centre));

        view(centre, R.id.btnTabInviteCode).performClick();
        assertEquals("http://127.0.0.1:9/invite", shownUrl(centre));

        view(centre, R.id.btnTabSupport).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view(centre, R.id.com_gamota_layout_messenger).performClick();
        Intent chat = nextIntent();
        assertEquals("BrowserFragment", chat.getStringExtra("fragment"));
        // Messenger opens the support link in the in-app browser with a non-empty token and
        // type=history, and the URL is passed as the assertion message so a mismatch shows it.
        assertTrue(chat.getStringExtra("url"), chat.getStringExtra("url").matches("http://127.0.0.1:9/support\\?token=.+&type=history"));
        view(centre, R.id.com_gamota_layout_calling).performClick();
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:19001234", call.getDataString());
        view(centre, R.id.com_gamota_layout_ticket).performClick();
        // The ticket URL carries only the token: [^&]+ rejects any further parameter, so
        // type=history here would fail.
        assertTrue(nextIntent().getStringExtra("url").matches("http://127.0.0.1:9/support\\?token=[^&]+"));
    }

    @Test
    public void startingTabShowsOnlyItsOwnPage() throws Exception {
        // The invite link comes from the float-button settings loaded after start-up, so the test
        // waits until the prefs hold it before opening on that tab.
        waitFor(() -> !prefs.getFloatButtonICLink().isEmpty());
        // The test expects starting tab 3 to be the invite page, which the URL assertion below
        // confirms.
        ScreenUtil.showUserView(game, 3, 0);
        BaseActivity centre = openNext();
        ViewGroup content = centre.findViewById(R.id.realtabcontent);
        // Only the starting tab's page is in the content container, not one child per tab.
        assertEquals(1, content.getChildCount());
        assertEquals("http://127.0.0.1:9/invite", shownUrl(centre));
    }

    @Test
    public void inboxWithNullDataLeavesTheBadgeHidden() throws Exception {
        // A server that answers every request with errorCode 0 and a null data field.
        byte[] reply = "{\"errorCode\":0,\"data\":null}".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicBoolean asked = new AtomicBoolean();
        // Each request sets asked and gets the same 200 reply, whatever its path.
        empty.createContext("/", ex -> {
            asked.set(true);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        empty.start();
        try {
            // All SDK requests now go to this server, and the port is read back because it was
            // chosen at bind time.
            prefs.setDefaultDomain("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            ScreenUtil.showUserView(game, 0, 0);
            BaseActivity centre = openNext();
            waitFor(asked::get);
            // The reply reaches the main thread a moment after the server has it.
            Thread.sleep(300);
            idle();
            // With null data the unread badge must stay hidden rather than show a count or fail.
            assertEquals(View.GONE, centre.findViewById(R.id.com_gamota_noti_inbox_unread).getVisibility());
        } finally {
            // stop(0) shuts the server down without waiting, in the finally block so a failed
            // assertion does not leave the port open.
            empty.stop(0);
        }
    }
}
