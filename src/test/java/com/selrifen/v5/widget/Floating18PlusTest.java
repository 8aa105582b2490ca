package com.selrifen.v5.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.stub.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Floating18PlusTest {
    private static final String MESSAGE = "Trò chơi dành cho người từ 18 tuổi trở lên";
    private SdkServer server;
    private Activity activity;
    private GamotaPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer("zhuxian-dev-key").start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = GamotaPreferencesHelper.getInstance().init(activity);
        prefs.setDefaultDomain(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        return new ArrayList<>(wm.getViews());
    }

    private FloatingActionButton button() {
        for (View v : windows()) if (v instanceof FloatingActionButton) return (FloatingActionButton) v;
        return null;
    }

    /** Texts of the 18+ strips on screen. */
    private List<String> strips() {
        List<String> texts = new ArrayList<>();
        for (View v : windows()) {
            TextView t = v.findViewById(R.id.com_gamota_txt_content_float_18_plus);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, 600, 0));
    }

    @Test
    public void configureShowsThe18PlusButtonAndATapShowsItsStrip() throws Exception {
        server.setConfig(new JSONObject().put("age_warning", new JSONObject()
                .put("status", true).put("message", MESSAGE).put("icon", "").put("opacity", "0.5")));
        SelriFen.getInstance().configure(activity, new GMOSDKCallback() {
            public void onUserLoginSuccess(GMOUserLoginResult r) { }
            public void onUserLogout(String userName) { }
            public void onShareFacebookSuccess(GMOUserLoginResult r) { }
            public String getPaymentState(String s) { return ""; }
            public void onCloseLoginView() { }
            public void onClosePaymentView() { }
            public void onGetPhonenumber(String s) { }
            public void onOpenFanpage() { }
            public void onOpenGroup() { }
            public void onPaymentSuccess(GMOPaymentResult r, String s) { }
            public void onRatingSuccess() { }
            public void onShareFacebookFail(GMOUserLoginResult r) { }
            public void onUpdatePhonenumber(String s) { }
        });
        await(() -> button() != null && server.getTrackedEvents().contains("sdk_button_show"));
        assertEquals(View.VISIBLE, button().getVisibility());
        assertTrue(strips().isEmpty());

        touch(button(), MotionEvent.ACTION_DOWN);
        touch(button(), MotionEvent.ACTION_UP);
        assertEquals("[" + MESSAGE + "]", strips().toString());
    }

    @Test
    public void aHiddenButtonShowsNoPeriodicStrip() throws Exception {
        prefs.setFloat18PlusMessage(MESSAGE);
        prefs.setFloat18PlusDuration(1);
        new Floating18Plus(activity, true, false);
        assertEquals(View.GONE, button().getVisibility());

        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(strips().isEmpty());
    }
}
