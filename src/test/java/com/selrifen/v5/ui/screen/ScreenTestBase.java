package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.stub.SdkServer;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's side of the screens' tests: a server stand-in the SDK points at, a game activity
 * that configured SelriFen, the callbacks the SDK gave back, and the screens it opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected SdkServer server;
    protected Activity game;
    protected GamotaPreferencesHelper prefs;
    /** The name of each callback the game got, and its arguments at the same index. */
    protected final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    protected final List<Object[]> callbackArgs = Collections.synchronizedList(new ArrayList<Object[]>());
    /** The callback the game configured SelriFen with. */
    protected GMOSDKCallback callback;

    @Before
    public void startSdk() throws Exception {
        // The SDK's settings singleton keeps the first test's application; each test starts anew.
        Field settings = GamotaPreferencesHelper.class.getDeclaredField("defaultInstance");
        settings.setAccessible(true);
        settings.set(null, null);
        server = new SdkServer("zhuxian-dev-key").start();
        serve();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = GamotaPreferencesHelper.getInstance().init(game);
        prefs.setDefaultDomain(server.getBaseUrl());
        callback = (GMOSDKCallback) Proxy.newProxyInstance(GMOSDKCallback.class.getClassLoader(),
                new Class<?>[]{GMOSDKCallback.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "game";
                    }
                    callbacks.add(method.getName());
                    callbackArgs.add(args);
                    return method.getReturnType() == String.class ? "" : null;
                });
        SelriFen.getInstance().configure(game, callback);
        waitFor(() -> server.getRequests().contains("/sdk/popup"));
    }

    /** What the server holds before the game starts the SDK. */
    protected void serve() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected EncryptedPreferences session() {
        return new EncryptedPreferences.Builder(RuntimeEnvironment.getApplication())
                .withEncryptionPassword("thisisverysecure").build();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (network replies and worker threads post to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    /** The next activity started. */
    public static Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next screen the SDK started, shown. */
    public static BaseActivity openNext() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class, nextIntent()).setup().get();
        idle();
        return screen;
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

    /** The user the game got with its last onUserLoginSuccess, or null. */
    protected GMOUserLoginResult lastLogin() {
        int i = callbacks.lastIndexOf("onUserLoginSuccess");
        return i < 0 ? null : (GMOUserLoginResult) callbackArgs.get(i)[0];
    }

    /** Logs in on the SDK's login screen; an empty username plays now (quick login). */
    protected GMOUserLoginResult logIn(String username, String password) throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openNext();
        if (username.isEmpty()) {
            view(login, R.id.com_gamota_btnPlay).performClick();
        } else {
            type(login, R.id.com_gamota_editLoginName, username);
            type(login, R.id.com_gamota_editPassword, password);
            view(login, R.id.com_gamota_btnLogin).performClick();
        }
        waitFor(() -> callbacks.contains("onUserLoginSuccess"));
        GMOUserLoginResult user = lastLogin();
        callbacks.clear();
        callbackArgs.clear();
        return user;
    }

    protected static <T extends View> T view(Activity activity, int id) {
        T v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }
}
