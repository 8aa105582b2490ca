package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends SdkUiTestBase {

    @Test
    public void logsInWithUsernameAndPassword() throws Exception {
        GMOUserLoginResult user = logIn("player1", "secret1");

        assertEquals("player1", user.getUserName());
        assertTrue(server.isTokenValid(user.getAccessToken()));
        assertTrue(SelriFen.getInstance().isUserLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        server.addAccount("player2", "secret2", "");
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openedScreen();
        type(login, R.id.com_gamota_editLoginName, "player2");
        type(login, R.id.com_gamota_editPassword, "nope");
        click(login, R.id.com_gamota_btnLogin);
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void playNowLogsInAsAGuestOfThisDevice() throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openedScreen();
        click(login, R.id.com_gamota_btnPlay);
        waitUntil(() -> !logins.isEmpty());

        assertTrue(logins.get(0).getUserName().startsWith("guest"));
        assertEquals("login_quick", logins.get(0).getLoginType());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aLoginAfterAFailedPlayNowShowsTheServerMessage() throws Exception {
        GamotaPreferencesHelper prefs = GamotaPreferencesHelper.getInstance();
        prefs.setQuickLoginUsername("gone");
        prefs.setQuickLoginPassword("old-pass");
        try {
            server.addAccount("player3", "secret3", "");
            SelriFen.getInstance().showLoginView();
            BaseActivity login = openedScreen();
            click(login, R.id.com_gamota_btnPlay);
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ShadowDialog.getLatestDialog().dismiss();

            type(login, R.id.com_gamota_editLoginName, "player3");
            type(login, R.id.com_gamota_editPassword, "nope");
            click(login, R.id.com_gamota_btnLogin);
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        } finally {
            prefs.clearQuickLoginUsername();
            prefs.clearQuickLoginPassword();
        }
    }

    @Test
    public void facebookLoginIsCancelledUnlessATokenIsGiven() throws Exception {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openedScreen();
        click(login, R.id.com_gamota_btn_fb);
        assertEquals("Có lỗi xảy ra, vui lòng thử lại", ShadowToast.getTextOfLatestToast());

        LoginManager.getInstance().answerNextLoginWithToken("fb-token-1");
        click(login, R.id.com_gamota_btn_fb);
        waitUntil(() -> !logins.isEmpty());
        assertTrue(logins.get(0).getUserName().startsWith("facebook_"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginOpensTheSignInScreen() {
        SelriFen.getInstance().showLoginView();
        BaseActivity login = openedScreen();
        click(login, R.id.com_gamota_btn_gg);

        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", intent.getComponent().getClassName());
    }
}
