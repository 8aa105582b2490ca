package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.ui.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UserScreenTest.RealTabHost.class, UserScreenTest.RealTabSpec.class})
public class UserScreenTest extends ScreenTestBase {

    /** Robolectric's own TabHost is a fake that finds no tabs before the view is attached. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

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
        assertTrue(chat.getStringExtra("url"), chat.getStringExtra("url").matches("http://127.0.0.1:9/support\\?token=.+&type=history"));
        view(centre, R.id.com_gamota_layout_calling).performClick();
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:19001234", call.getDataString());
        view(centre, R.id.com_gamota_layout_ticket).performClick();
        assertTrue(nextIntent().getStringExtra("url").matches("http://127.0.0.1:9/support\\?token=[^&]+"));
    }
}
