package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.stub.SdkServer;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserForceUpdateScreenTest extends ScreenTestBase {

    @Test
    public void quickLoginUserSetsNamePasswordAndEmail() throws Exception {
        logIn("", "");
        String guest = session().getString("userName", "");
        SelriFen.getInstance().showUserInfoView();
        BaseActivity update = openNext();
        waitFor(() -> guest.equals(((TextView) view(update, R.id.com_gamota_editUserName)).getText().toString()));

        type(update, R.id.com_gamota_editUserName, "keeper01");
        type(update, R.id.com_gamota_edit_password, "secret12");
        type(update, R.id.com_gamota_editEmail, "k@example.org");
        view(update, R.id.com_gamota_btn_update).performClick();
        waitFor(update::isFinishing);

        SdkServer.Account account = server.getAccount("keeper01");
        assertEquals("secret12", account.password);
        assertEquals("k@example.org", account.email);
        assertFalse(account.quick);
        EncryptedPreferences session = session();
        assertEquals("login_appota", session.getString("loginType", ""));
        assertFalse(session.getBoolean("shouldUpdateInfo", true));
        assertEquals("keeper01", prefs.getQuickLoginUsername());
    }
}
