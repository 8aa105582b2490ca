/*
 * Runs Unity's SDK calls against sdkServer, seeded in beforeLaunch with one account and one
 * package, and drives the SDK's own screens with the ScreenTestBase helpers. logIn is the shared
 * first step. It calls doLogin, fills and submits the login view that opens, and waits for
 * onLogin, whose message is the user id and access token joined by a tab. Later tests build on
 * that session. Logout invalidates the token on the server, and doPay shows an alert until
 * OnRoleLogin stores a role. A level-up logs a numbered analytics event, and shares go to the
 * Facebook dialog or a Messenger send intent.
 */
package com.wm.shh.zx;

import static com.selrifen.v5.ui.screen.ScreenTestBase.nextIntent;
import static com.selrifen.v5.ui.screen.ScreenTestBase.openNext;
import static com.selrifen.v5.ui.screen.ScreenTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Unity's SDK calls: login, logout, payment, the role, and the Facebook and Messenger shares. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends UnityTestBase {
    @Override
    protected void beforeLaunch() throws Exception {
        // Login uses this account, and doPay asks for this package.
        sdkServer.addAccount("player01", "secret12", "p@example.org");
        sdkServer.addPackage("gem_1", "20.000 VND", "100 gems");
    }

    /** Unity asks for a login; the player logs in on the SDK's login view. */
    private String logIn() throws Exception {
        call("doLogin", "");
        // openNext returns the login view that doLogin started.
        BaseActivity login = openNext();
        ((TextView) login.findViewById(R.id.com_gamota_editLoginName)).setText("player01");
        ((TextView) login.findViewById(R.id.com_gamota_editPassword)).setText("secret12");
        login.findViewById(R.id.com_gamota_btnLogin).performClick();
        // The answer arrives asynchronously, so the helper waits until onLogin has been sent.
        waitFor(() -> sent("onLogin") != null);
        return sent("onLogin");
    }

    @Test
    public void doLoginOpensTheLoginViewThenReportsTheStoredSession() throws Exception {
        String login = logIn();
        GMOUserLoginResult user = SelriFen.getInstance().getUserInfo();
        assertEquals(user.getUserId() + "\t" + user.getAccessToken(), login);

        // Clearing messages and started activities lets sent and getNextStartedActivity see only
        // the second doLogin.
        UnityPlayer.messages.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        call("doLogin", "");
        // With a stored session, doLogin answers at once with the same message and opens no view.
        assertEquals(login, sent("onLogin"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void doLogoutEndsTheSessionThenOpensTheLoginView() throws Exception {
        // The access token is the part after the tab.
        String token = logIn().split("\t")[1];
        call("doLogout", "");
        waitFor(() -> sent("OnSDKLogout") != null);
        assertEquals("succeed", sent("OnSDKLogout"));
        // The server may invalidate the token after OnSDKLogout arrives, so this waits separately.
        waitFor(() -> !sdkServer.isTokenValid(token));
        assertFalse(SelriFen.getInstance().isUserLoggedIn());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Logging out with no session opens the login view, marked by its LoginFragment extra.
        call("doLogout", "");
        assertEquals("LoginFragment", nextIntent().getStringExtra("fragment"));
    }

    @Test
    public void doPayNeedsTheRoleThatOnRoleLoginSets() throws Exception {
        logIn();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Without a role, doPay shows the no-role alert instead of starting a payment.
        call("doPay", "{\"productId\":\"gem_1\"}");
        assertEquals(activity.getString(R.string.v6_com_gamota_alert_gp_no_set_role_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // OnRoleLogin stores the role name and id in the SDK's preferences.
        call("OnRoleLogin", "{\"gameServerName\":\"S1\",\"roleName\":\"Hero\",\"roleId\":\"r1\",\"gameServerId\":\"1\"}");
        assertEquals("Hero", GamotaPreferencesHelper.getInstance().getRoleName());
        assertEquals("r1", GamotaPreferencesHelper.getInstance().getRoleId());
    }

    @Test
    public void roleLevelUpIsTracked() throws Exception {
        logIn();
        call("OnRoleLogin", "{\"gameServerName\":\"S1\",\"roleName\":\"Hero\",\"roleId\":\"r1\",\"gameServerId\":\"1\"}");
        // lv 12 must log an analytics event named level_up_12.
        call("OnRoleLevelUp", "{\"lv\":12}");
        assertTrue(FirebaseAnalytics.getInstance(activity).events.stream().anyMatch(e -> e.name.equals("level_up_12")));
    }

    @Test
    public void sharesGoToFacebookAndMessenger() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3,221,225,472 bytes of total memory, set before login.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        logIn();
        File shot = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A real 8 × 8 PNG is written so the share has a decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A cancelled share tells Unity nothing; a posted one sends onShare.
        call("ShareFacebook", shot.getPath() + "&shot.png");
        // With no answer queued, the opened share ends without a post, so nothing is sent.
        openNext();
        assertNull(sent("onShare"));
        // Queuing a post id makes the next shown share succeed.
        ShareDialog.answerNextShareWithPostId("post-1");
        call("ShareFacebook", shot.getPath() + "&shot.png");
        BaseActivity share = openNext();
        // A posted share sends onShare with an empty message, shows photo content, and finishes
        // its activity.
        assertEquals("", sent("onShare"));
        assertTrue(ShareDialog.getLastShown() instanceof SharePhotoContent);
        assertTrue(share.isFinishing());

        // Messenger gets the image itself, through a content URI it may read.
        call("ShareLine", shot.getPath() + "&shot.png");
        Intent messenger = nextIntent();
        assertEquals(Intent.ACTION_SEND, messenger.getAction());
        assertEquals("com.facebook.orca", messenger.getPackage());
        Uri image = messenger.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The content URI must be readable through this app's resolver.
        assertTrue(activity.getContentResolver().openInputStream(image).read() >= 0);
        // A missing file starts no activity.
        call("ShareLine", new File(activity.getCacheDir(), "gone.png").getPath() + "&gone.png");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
