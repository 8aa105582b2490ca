package com.selrifen.v5.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game's side for the screen tests: the SDK server stand-in, a game activity on which
 * SelriFen is configured, and the callbacks the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkUiTestBase {
    protected SdkServer server;
    protected Activity game;
    protected final List<GMOUserLoginResult> logins = new ArrayList<>();
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = new SdkServer(RuntimeEnvironment.getApplication().getString(R.string.com_gmo_api_key)).start();
        GamotaPreferencesHelper.getInstance().init(RuntimeEnvironment.getApplication()).setDefaultDomain(server.getBaseUrl());
        configureServer();
        game = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SelriFen.getInstance().configure(game, new GMOSDKCallback() {
            public void onUserLoginSuccess(GMOUserLoginResult u) { logins.add(u); }
            public void onUserLogout(String userName) { events.add("logout"); }
            public void onShareFacebookSuccess(GMOUserLoginResult u) { events.add("shareSuccess " + u.getUserName()); }
            public String getPaymentState(String productId) { return ""; }
            public void onCloseLoginView() { events.add("closeLogin"); }
            public void onClosePaymentView() { events.add("closePayment"); }
            public void onGetPhonenumber(String phone) { }
            public void onOpenFanpage() { }
            public void onOpenGroup() { }
            public void onPaymentSuccess(GMOPaymentResult r, String productId) { }
            public void onRatingSuccess() { }
            public void onShareFacebookFail(GMOUserLoginResult u) { events.add("shareFail"); }
            public void onUpdatePhonenumber(String phone) { }
        });
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The server's settings and data a test needs before the SDK starts. */
    protected void configureServer() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
        }
    }

    /** The SDK screen the last call opened. */
    protected static BaseActivity openedScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A screen with no route of its own, shown by itself in a window of BaseActivity's theme. */
    protected static AppCompatActivity host(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.com_gamota_BaseActivityTheme);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return activity;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
    }

    /** Logs in through the SDK's login screen. */
    protected GMOUserLoginResult logIn(String username, String password) throws InterruptedException {
        server.addAccount(username, password, username + "@example.com");
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openedScreen();
        type(login, R.id.com_gamota_editLoginName, username);
        type(login, R.id.com_gamota_editPassword, password);
        int before = logins.size();
        click(login, R.id.com_gamota_btnLogin);
        waitUntil(() -> logins.size() > before);
        return logins.get(logins.size() - 1);
    }
}
