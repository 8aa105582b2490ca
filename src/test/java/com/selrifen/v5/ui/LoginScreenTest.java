/*
 * Drives the SDK's login activity, opened by showLoginView and built by openNext from the intent
 * the SDK started, through username and password, play-now, Facebook and Google sign-in. Results
 * come from the callback the game configured SelriFen with (lastLogin gives the user from the
 * latest onUserLoginSuccess), from SdkServer's token and request records, and from toasts and
 * dialogs. serve registers the one account these tests use.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.screen.ScreenTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends ScreenTestBase {

    @Override
    protected void serve() {
        server.addAccount("player01", "secret12", "p@example.org");
    }

    @Test
    public void logsInWithUsernameAndPassword() throws Exception {
        // logIn clears the callback lists before returning, so the user is taken from its return
        // value.
        GMOUserLoginResult user = logIn("player01", "secret12");

        assertEquals("player01", user.getUserName());
        // The login must end with a token the server itself issued and still accepts.
        assertTrue(server.isTokenValid(user.getAccessToken()));
        assertTrue(SelriFen.getInstance().isUserLoggedIn());
    }

    @Test
    public void playNowLogsInAsAGuestOfThisDevice() throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openNext();
        view(login, R.id.com_gamota_btnPlay).performClick();
        // lastLogin stays null until onUserLoginSuccess reaches the game's callback.
        waitFor(() -> lastLogin() != null);

        assertTrue(lastLogin().getUserName().startsWith("guest"));
        // Play now reports a guest name and the login type login_quick.
        assertEquals("login_quick", lastLogin().getLoginType());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aLoginAfterAFailedPlayNowShowsTheServerMessage() throws Exception {
        // The stored quick-login credentials belong to a username the server never registered, so
        // play now fails with an AlertDialog, which is dismissed.
        prefs.setQuickLoginUsername("gone");
        prefs.setQuickLoginPassword("old-pass");
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openNext();
        view(login, R.id.com_gamota_btnPlay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // A wrong password for the real account follows; the toast must carry this login's
        // message, and neither failure may reach the game as a login.
        type(login, R.id.com_gamota_editLoginName, "player01");
        type(login, R.id.com_gamota_editPassword, "nope");
        view(login, R.id.com_gamota_btnLogin).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(lastLogin());
    }

    @Test
    public void facebookLoginIsCancelledUnlessATokenIsGiven() throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openNext();
        view(login, R.id.com_gamota_btn_fb).performClick();
        idle();
        // With no token answered, the first Facebook attempt ends in this toast and no login.
        assertEquals("Có lỗi xảy ra, vui lòng thử lại", ShadowToast.getTextOfLatestToast());

        LoginManager.getInstance().answerNextLoginWithToken("fb-token-1");
        view(login, R.id.com_gamota_btn_fb).performClick();
        waitFor(() -> lastLogin() != null);
        // The second attempt has a token, so the SDK logs in a user whose name starts with
        // facebook_.
        assertTrue(lastLogin().getUserName().startsWith("facebook_"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginOpensTheSignInScreenAndSendsNoTokenItCouldNotFetch() throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openNext();
        view(login, R.id.com_gamota_btn_gg).performClick();
        idle();

        // Google sign-in is started for a result, so the recorded intent is read and answered by
        // hand instead of running that activity.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", intent.getComponent().getClassName());

        // Signed in, but the token fetch fails: there are no Google Play services here.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("p@example.org", "com.google"));
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Có lỗi xảy ra, vui lòng thử lại", ShadowToast.getTextOfLatestToast());
        // The failed token fetch stops before any request to the server's Google login path.
        assertFalse(server.getRequests().contains("/game/login_google"));
    }
}
