package com.wm.shh.zx;

import static com.selrifen.v5.ui.screen.ScreenTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.stub.SdkServer;
import com.tortatix.zhuxian.HWUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Unity's side of the tests: the SDK server stand-in, the game's activity launched as the
 * launcher launches it, Unity's calls through SDKService.jniCall and the messages Unity got back.
 */
public abstract class UnityTestBase {
    protected SdkServer sdkServer;
    protected HWUnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        UnityPlayer.messages.clear();
        sdkServer = new SdkServer("zhuxian-dev-key").start();
        GamotaPreferencesHelper.getInstance().init(RuntimeEnvironment.getApplication()).setDefaultDomain(sdkServer.getBaseUrl());
        beforeLaunch();
        activity = Robolectric.buildActivity(HWUnityPlayerActivity.class).setup().get();
        waitFor(() -> sdkServer.getRequests().contains("/sdk/popup"));
    }

    /** What the device and the server hold before the game starts. */
    protected void beforeLaunch() throws Exception {
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    /** Unity's call; the main thread then runs what it posted. */
    protected static void call(String func, String json) {
        SDKService.jniCall(func, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last message Unity got for AndroidHelper.method, or null. */
    protected static String sent(String method) {
        String text = null;
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("AndroidHelper") && m[1].equals(method)) {
                    text = m[2];
                }
            }
        }
        return text;
    }
}
