/*
 * Tests the popups SelriFen shows after configure. serve picks the popup list by test name: a name
 * starting with "each" gets one popup of each of five kinds, any other name gets an image popup
 * with a click limit of 1 and a slide whose middle banner opens the inbox. Each popup arrives as a
 * started BaseActivity, and the fragment in its container tells the kind. After the popups are put
 * away, each test configures SelriFen again with the same game and callback and checks that only
 * popups not put away come back.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest extends ScreenTestBase {
    /**
     * The tests only compare URLs built from this base; none checks a loaded page.
     */
    private static final String PAGE = "http://127.0.0.1:9/";

    /**
     * Each entry has an id, a type, the open action, the do-not-show-today option and its content
     * under a key that names its kind.
     */
    private static JSONObject popup(String type, String id, String kind, JSONObject content) throws Exception {
        return new JSONObject().put("alertID", id).put("type", type).put("actionType", "open")
                .put("isNotShowToday", true).put(kind, content);
    }

    private static JSONObject banner(String name) throws Exception {
        // For example banner("s1") shows PAGE + "s1.png" and opens the link PAGE + "s1".
        return new JSONObject().put("url", PAGE + name + ".png").put("openType", "link").put("openLink", PAGE + name);
    }

    private static JSONArray allKinds() throws Exception {
        return new JSONArray()
                .put(popup("Alert", "p-native", "native", new JSONObject().put("title", "Bảo trì").put("content", "Tối nay 22h")
                        .put("button", new JSONObject().put("ok", 1).put("cancel", 1)).put("url", PAGE + "news")))
                .put(popup("WebViewAlert", "p-web", "webview", new JSONObject().put("title", "Sự kiện").put("url", PAGE + "event")
                        .put("button", new JSONObject().put("cancel", 1))))
                .put(popup("FullscreenWebViewAlert", "p-full", "fullscreen", new JSONObject().put("url", PAGE + "full")))
                .put(popup("AlertImage", "p-image", "image", banner("image")))
                .put(popup("PopupSlide", "p-slide", "slide", new JSONObject().put("list",
                        new JSONArray().put(banner("s1")).put(banner("s2")).put(banner("s3")))));
    }

    /** An image popup shown until its first tap, and a slide whose middle banner opens the inbox. */
    private static JSONArray tappable() throws Exception {
        // This banner opens the inbox, so it needs no link.
        JSONObject inbox = new JSONObject().put("url", PAGE + "s2.png").put("openType", "inbox").put("openLink", "");
        return new JSONArray()
                .put(popup("AlertImage", "p-tap-image", "image", banner("image")).put("clickLimit", 1))
                .put(popup("PopupSlide", "p-tap-slide", "slide", new JSONObject().put("list",
                        new JSONArray().put(banner("s1")).put(inbox).put(banner("s3")))));
    }

    @Rule
    public TestName test = new TestName();

    @Override
    protected void serve() throws Exception {
        // TestName is filled in before @Before methods run, so serve can read the test's name.
        server.setPopups(test.getMethodName().startsWith("each") ? allKinds() : tappable());
        server.setFloatButton(new JSONObject().put("inbox_status", true));
    }

    @Test
    public void eachKindShowsAndDoNotShowTodayKeepsItAway() throws Exception {
        List<Class<?>> shown = new ArrayList<>();
        // The five popups may come in any order; the check after the loop does not depend on it.
        for (int i = 0; i < 5; i++) {
            BaseActivity popup = openNext();
            Class<?> kind = popup.getSupportFragmentManager().findFragmentById(R.id.com_gamota_container).getClass();
            shown.add(kind);
            if (kind == PopupScreen.class) {
                // The native alert's close button must carry the popup's title, and its content
                // view the popup's content.
                assertEquals("Bảo trì", ((Button) view(popup, R.id.com_gamota_btnClose)).getText().toString());
                assertEquals("Tối nay 22h", ((TextView) view(popup, R.id.tvAlertNativeContent)).getText().toString());
            } else if (kind == PopupWebviewScreen.class || kind == PopupFullScreenScreen.class) {
                String url = shadowOf((WebView) view(popup, R.id.webView)).getLastLoadedUrl();
                assertEquals(PAGE + (kind == PopupWebviewScreen.class ? "event" : "full"), url);
            } else if (kind == PopupSlideScreen.class) {
                assertEquals(3, ((ViewPager) view(popup, R.id.com_gamota_pager)).getAdapter().getCount());
            }
            ((CheckBox) view(popup, R.id.com_gamota_checkbox_show_today)).performClick();
            assertTrue(popup.isFinishing());
        }
        assertTrue(shown.containsAll(Arrays.asList(PopupScreen.class, PopupWebviewScreen.class,
                PopupFullScreenScreen.class, PopupImageScreen.class, PopupSlideScreen.class)));

        // Started again the same day, the SDK shows only a popup not put away.
        server.setPopups(allKinds().put(popup("Alert", "p-new", "native", new JSONObject().put("title", "Mới")
                .put("content", "x").put("button", new JSONObject().put("ok", 1)))));
        SelriFen.getInstance().configure(game, SelriFen.getInstance().sdkCallback);
        // Of the six popups, only the new one is started, and the wait below finds no other
        // activity started after it.
        assertTrue(nextIntent().getStringExtra("jsonStringData").contains("p-new"));
        // A condition that is already true still idles the main looper once, so any further start
        // has been posted by the check below.
        waitFor(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aTappedPopupOpensItsTargetAndItsClickLimitKeepsItAway() throws Exception {
        BaseActivity slide = openNext();
        ((ViewPager) view(slide, R.id.com_gamota_pager)).findViewWithTag("viewParent1").performClick();
        Intent module = nextIntent();
        assertEquals("UserAbout", module.getStringExtra("fragment"));
        assertEquals(1, module.getIntExtra("tabHostCurentItem", -1));
        assertTrue(slide.isFinishing());

        BaseActivity image = openNext();
        view(image, R.id.banner).performClick();
        Intent link = nextIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The image banner opens its own link with ACTION_VIEW and closes the popup.
        assertEquals(PAGE + "image", link.getDataString());
        assertTrue(image.isFinishing());

        SelriFen.getInstance().configure(game, SelriFen.getInstance().sdkCallback);
        // The slide has no click limit and shows again; the image, tapped once, stays away.
        assertTrue(nextIntent().getStringExtra("jsonStringData").contains("p-tap-slide"));
        waitFor(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
