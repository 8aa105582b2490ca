/*
 * Hosts the account-link, account-verify and phone-verify fragments, each alone in a plain
 * AppCompatActivity through host, after a password login through the SDK's own login screen. Each
 * test then drives the fragment's buttons against SdkServer and checks what can be observed from
 * outside: request paths the server recorded, the latest toast, the URL a WebView loaded, or
 * whether the host activity is finishing. EventBus events are posted directly so that each test
 * can check how a screen reacts to them.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.selrifen.v5.R;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.screen.AccountLinkScreen;
import com.selrifen.v5.ui.screen.AccountVerifyScreen;
import com.selrifen.v5.ui.screen.PhoneVerifyScreen;
import com.selrifen.v5.ui.screen.ScreenTestBase;
import com.selrifen.v5.ui.screen.dialog.CountryCodeBottomSheetDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Account link, account verify and phone verify, each shown as a fragment by itself. */
public class AccountScreensTest extends ScreenTestBase {

    @Override
    protected void serve() {
        // serve runs inside startSdk before SelriFen is configured, so the account exists before
        // the SDK's first request.
        server.addAccount("player01", "secret12", "p@example.org");
    }

    @Test
    public void accountLinkLinksTheFacebookAccount() throws Exception {
        logIn("player01", "secret12");
        AppCompatActivity screen = host(AccountLinkScreen.NewInstance(false));
        // The username field comes prefilled with the logged-in name, so the screen reads the
        // session that logIn left behind.
        assertEquals("player01", ((EditText) screen.findViewById(R.id.com_gamota_edit_username)).getText().toString());

        // Without an answered token the Facebook login ends in an error toast, as LoginScreenTest
        // shows, so the link click needs this first.
        LoginManager.getInstance().answerNextLoginWithToken("fb-link-token");
        view(screen, R.id.com_gamota_button_account_link_facebook).performClick();
        // The link request and its reply are posted back to the main thread, so the looper must
        // run until the host finishes.
        waitFor(screen::isFinishing);

        assertTrue(server.getRequests().contains("/game/link_social"));
        assertEquals("Liên kết tài khoản thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemovedAccountLinkScreenIgnoresALaterLogout() throws Exception {
        logIn("player01", "secret12");
        AccountLinkScreen link = AccountLinkScreen.NewInstance(false);
        AppCompatActivity screen = host(link);
        // commitNow removes the fragment synchronously, so it is already gone when the event is
        // posted below.
        screen.getSupportFragmentManager().beginTransaction().remove(link).commitNow();

        // The assertion requires that a removed fragment no longer finishes its host when Logout
        // arrives.
        EventBus.getDefault().post(true, "Logout");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void accountVerifyOpensTheVerifyPageAndClosesOnSuccess() throws Exception {
        GMOUserLoginResult user = logIn("player01", "secret12");
        AppCompatActivity screen = host(AccountVerifyScreen.NewInstance(true));
        // With true passed in, the cancel button is GONE, which is what this line checks.
        assertEquals(View.GONE, screen.findViewById(R.id.com_gamota_account_verify_cancel).getVisibility());

        view(screen, R.id.com_gamota_account_verify_ok).performClick();
        // The OK click starts a BaseActivity whose WebView must load the verify page with the
        // logged-in user's access token in its URL.
        BaseActivity browser = openNext();
        String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("access_token=" + user.getAccessToken()));

        EventBus.getDefault().post(true, "AccountVerifySuccess");
        // No idle comes between the post and this check, so the screen must finish within the post
        // call itself.
        assertTrue(screen.isFinishing());
        assertEquals("Xác thực tài khoản thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneVerifySendsAnOtpAndChecksIt() throws Exception {
        logIn("player01", "secret12");
        AppCompatActivity screen = host(PhoneVerifyScreen.NewInstance());

        view(screen, R.id.com_gamota_coutry_code).performClick();
        idle();
        CountryCodeBottomSheetDialog sheet = null;
        // If the sheet never opened, sheet stays null and the next line fails with a
        // NullPointerException.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CountryCodeBottomSheetDialog) sheet = (CountryCodeBottomSheetDialog) f;
        }
        ListView list = sheet.getDialog().findViewById(R.id.com_gamota_country_code_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((CountryCodeBottomSheetDialog.CountryCode) list.getItemAtPosition(i)).getCode().equals("+84")) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        idle();
        // The field keeps the code without its plus sign: the item "+84" becomes "84".
        assertEquals("84", ((EditText) screen.findViewById(R.id.com_gamota_coutry_code)).getText().toString());

        type(screen, R.id.com_gamota_edit_phone, "0912345678");
        view(screen, R.id.com_gamota_btn_step_next).performClick();
        View step2 = screen.findViewById(R.id.com_gamota_layout_step2);
        waitFor(() -> step2.getVisibility() == View.VISIBLE);

        // The typed code is always wrong: if the server's OTP for 84912345678 (country code 84,
        // then 0912345678 without its leading zero) is "000000", "111111" is typed, otherwise
        // "000000".
        type(screen, R.id.com_gamota_edit_otp, "000000".equals(server.otpFor("84912345678")) ? "111111" : "000000");
        view(screen, R.id.com_gamota_btn_step_next).performClick();
        waitFor(() -> screen.findViewById(R.id.com_gamota_input_view_otp_error).getVisibility() == View.VISIBLE);
        assertEquals("Wrong OTP code", ((android.widget.TextView) screen.findViewById(R.id.com_gamota_input_otp_text_error)).getText().toString());

        // The right code from the server finishes step 2 and closes the host.
        type(screen, R.id.com_gamota_edit_otp, server.otpFor("84912345678"));
        view(screen, R.id.com_gamota_btn_step_next).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Xác thực số điện thoại thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneVerifyResendWaitsForTheNewTimerAfterGoingBack() throws Exception {
        logIn("player01", "secret12");
        AppCompatActivity screen = host(PhoneVerifyScreen.NewInstance());
        type(screen, R.id.com_gamota_coutry_code, "84");
        type(screen, R.id.com_gamota_edit_phone, "0912345678");
        View step2 = screen.findViewById(R.id.com_gamota_layout_step2);
        android.widget.TextView resend = screen.findViewById(R.id.com_gamota_otp_time_resend);
        view(screen, R.id.com_gamota_btn_step_next).performClick();
        waitFor(() -> step2.getVisibility() == View.VISIBLE);
        // Advancing the main looper clock 121 seconds runs the two-minute resend timer past its
        // end, so the label switches to the resend text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("Gửi lại OTP", resend.getText().toString());

        // Back to step 1 and the code sent again: resend waits for the new two minutes.
        view(screen, R.id.com_gamota_btn_step_prev).performClick();
        view(screen, R.id.com_gamota_btn_step_next).performClick();
        waitFor(() -> step2.getVisibility() == View.VISIBLE);
        // The click comes right after the new step 2 appears, while the new timer is still
        // running.
        resend.performClick();
        // A resend would show the progress dialog at once.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
