/*
 * A Robolectric test of the profile fragment, hosted alone after a quick login. It checks that the
 * guest's name is shown and broadcast, that the bind-phone button opens a URL with a token, and
 * that saving email and password updates the server account while the quick-login name stays the
 * guest's own.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.v5.R;
import com.selrifen.v5.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UserProfileScreen has no route in the SDK; it is shown here as a fragment on its own. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenTest extends ScreenTestBase {

    @Test
    public void showsAndBroadcastsTheAccountAndSetsEmailAndPassword() throws Exception {
        logIn("", "");
        String guest = session().getString("userName", "");
        // host attaches the fragment to an activity of its own, and the checks below read views
        // from that activity.
        AppCompatActivity host = host(new UserProfileScreen());
        waitFor(() -> guest.equals(((TextView) view(host, R.id.com_gamota_editUserName)).getText().toString()));
        Intent info = null;
        // Every matching broadcast is looked at and the last one wins, so if none arrived info
        // stays null and the next line throws.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.gamota.sdk.get.userinfo".equals(i.getAction())) info = i;
        }
        assertEquals(guest, info.getStringExtra("username"));

        view(host, R.id.com_gamota_button_update_phone).performClick();
        assertTrue(nextIntent().getStringExtra("url").startsWith("https://api.sdk-vendor.example/sdk/users/bind-phone?token="));

        type(host, R.id.com_gamota_editEmail, "g@example.org");
        type(host, R.id.com_gamota_edit_password, "secret12");
        view(host, R.id.com_gamota_btn_update).performClick();
        waitFor(host::isFinishing);
        SdkServer.Account account = server.getAccount(guest);
        assertEquals("g@example.org", account.email);
        assertEquals("secret12", account.password);
        // The user name was not edited, so the saved quick-login name is still the guest's.
        assertEquals(guest, prefs.getQuickLoginUsername());
    }
}
