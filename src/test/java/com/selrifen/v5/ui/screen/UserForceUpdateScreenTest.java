/*
 * Robolectric tests for the screen that turns a quick-login guest into a full account. The first
 * test has the guest fill in name, password and email, then checks the server account and the
 * stored session. The second test gives the guest a password and changes it through a dialog.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.stub.SdkServer;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserForceUpdateScreenTest extends ScreenTestBase {

    @Test
    public void quickLoginUserSetsNamePasswordAndEmail() throws Exception {
        // An empty name and password give a quick login, and the test then reads that guest's
        // generated user name back from the session.
        logIn("", "");
        String guest = session().getString("userName", "");
        SelriFen.getInstance().showUserInfoView();
        BaseActivity update = openNext();
        // The screen fills the name field with the current guest name itself, so typing only
        // starts after that fill and cannot be overwritten by it.
        waitFor(() -> guest.equals(((TextView) view(update, R.id.com_gamota_editUserName)).getText().toString()));

        type(update, R.id.com_gamota_editUserName, "keeper01");
        type(update, R.id.com_gamota_edit_password, "secret12");
        type(update, R.id.com_gamota_editEmail, "k@example.org");
        view(update, R.id.com_gamota_btn_update).performClick();
        // A successful update closes the screen, so once it is finishing the server account and
        // the session can be checked.
        waitFor(update::isFinishing);

        SdkServer.Account account = server.getAccount("keeper01");
        assertEquals("secret12", account.password);
        assertEquals("k@example.org", account.email);
        // After the update the account is no longer quick, the session login type changes, the
        // update flag is cleared and the saved quick-login name follows the new name.
        assertFalse(account.quick);
        EncryptedPreferences session = session();
        assertEquals("login_appota", session.getString("loginType", ""));
        assertFalse(session.getBoolean("shouldUpdateInfo", true));
        assertEquals("keeper01", prefs.getQuickLoginUsername());
    }

    @Test
    public void aQuickLoginUserWithAPasswordChangesItInTheDialog() throws Exception {
        logIn("", "");
        // The guest account is edited directly on the server, given a password and no longer
        // marked quick, and the second logIn builds the session from these changed fields.
        SdkServer.Account guest = server.getAccount(session().getString("userName", ""));
        guest.password = "secret12";
        guest.quick = false;
        logIn("", "");
        SelriFen.getInstance().showUserInfoView();
        BaseActivity update = openNext();
        view(update, R.id.com_gamota_btn_change_pass).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.com_gamota_edit_old_pass)).setText("secret12");
        ((TextView) dialog.findViewById(R.id.com_gamota_edit_new_pass)).setText("better34");
        dialog.findViewById(R.id.com_gamota_btn_update).performClick();
        // The password changes on the server after the click returns, so the test polls until it
        // reads the new value.
        waitFor(() -> "better34".equals(guest.password));
    }
}
