package com.selrifen.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.RatingReceiveGift;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.exception.SDKException;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.stub.SdkServer;
import com.selrifen.v5.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SelriFenTest {
    private SdkServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer("zhuxian-dev-key").start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamotaPreferencesHelper.getInstance().init(activity).setDefaultDomain(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private GMOSDKCallback callback() {
        return new GMOSDKCallback() {
            public void onUserLoginSuccess(GMOUserLoginResult r) { events.add("login " + r.getUserName()); }
            public void onUserLogout(String userName) { events.add("logout " + userName); }
            public void onShareFacebookSuccess(GMOUserLoginResult r) { }
            public String getPaymentState(String s) { return ""; }
            public void onCloseLoginView() { events.add("closeLogin"); }
            public void onClosePaymentView() { }
            public void onGetPhonenumber(String s) { }
            public void onOpenFanpage() { }
            public void onOpenGroup() { }
            public void onPaymentSuccess(GMOPaymentResult r, String s) { }
            public void onRatingSuccess() { events.add("rated"); }
            public void onShareFacebookFail(GMOUserLoginResult r) { }
            public void onUpdatePhonenumber(String s) { }
        };
    }

    /** Logs in on the server as LoginScreen does: the reply's user is stored and posted. */
    private void logIn(String user, String password) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        NetworkOperator.getInstance().init(activity).login(user, password, new CancelableCallback<ResponseBody>() {
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                reply[0] = com.selrifen.v5.commons.JsonUtil.getResponseData(response);
            }
            public void onFailure(Throwable t) { }
        });
        await(() -> reply[0] != null);
        EncryptedPreferences prefs = new EncryptedPreferences.Builder(activity).withEncryptionPassword("thisisverysecure").build();
        Util.saveUserInfoLoginSuccess(prefs, "login_appota", reply[0].getJSONObject("data"), activity);
        EventBus.getDefault().post(Util.createLoginResult(activity, prefs), "LoginSuccess");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configureWithoutAManifestKeyThrows() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.gmo.appsflyerKey");
        try {
            SelriFen.getInstance().configure(activity, callback());
            fail("configure accepted a manifest without the AppsFlyer key");
        } catch (SDKException e) {
            assertEquals("AppsflyerKeyException", e.getMessage());
        }
    }

    @Test
    public void configureLoadsTheServerSettingsAndOpensTheStartPopup() throws Exception {
        server.setSupport(new JSONObject().put("phone", "19001234"));
        server.setAdjustConfig(new JSONObject().put("payment_success", "adj1"));
        server.setPopups(new JSONArray().put(new JSONObject().put("alertID", "7").put("type", "Alert").put("actionType", "open")));
        SelriFen.getInstance().configure(activity, callback());
        await(() -> SelriFen.adjustConfigObj != null && shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("adj1", SelriFen.adjustConfigObj.getString("payment_success"));
        assertEquals("19001234", GamotaPreferencesHelper.getInstance().getSupportPhone());
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Alert", popup.getStringExtra("fragment"));
        assertEquals("7", new JSONObject(popup.getStringExtra("jsonStringData")).getString("alertID"));
    }

    @Test
    public void logoutEndsTheSessionHereAndOnTheServer() throws Exception {
        server.addAccount("player1", "secret1", "p1@example.com");
        SelriFen sdk = SelriFen.getInstance().configure(activity, callback());
        logIn("player1", "secret1");
        GMOUserLoginResult user = sdk.getUserInfo();
        assertTrue(sdk.isUserLoggedIn());
        assertTrue(server.isTokenValid(user.getAccessToken()));

        sdk.logout();
        await(() -> !server.isTokenValid(user.getAccessToken()));
        assertFalse(sdk.isUserLoggedIn());
        assertNull(sdk.getUserInfo());
        assertEquals("[login player1, logout player1]", events.toString());
    }

    @Test
    public void ratingGiftIsClaimedAfterTheRatingView() throws Exception {
        server.addAccount("player2", "secret2", "");
        SelriFen.getInstance().configure(activity, callback());
        logIn("player2", "secret2");
        String giftUrl = server.getBaseUrl() + "sdk/rating-gift";

        RatingReceiveGift.getInstance().init(activity).receive(giftUrl);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(events.contains("rated"));
        assertEquals(0, server.giftCount());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        await(() -> server.giftCount() == 1);
    }
}
