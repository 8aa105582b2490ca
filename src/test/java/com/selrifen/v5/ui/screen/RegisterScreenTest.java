/*
 * Fills in the SDK's register screen and submits it, then checks that the server stored the
 * account with the typed password, that the game got onUserLoginSuccess with a user whose token
 * the server accepts, that the SDK counts as logged in, and that the screen closes. There is no
 * serve override, so the server starts with no accounts.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest extends ScreenTestBase {

    @Test
    public void registersThenLogsInAndTellsTheGame() throws Exception {
        SelriFen.getInstance().showRegisterView();
        BaseActivity screen = openNext();
        type(screen, R.id.com_gamota_edit_username, "newplayer");
        type(screen, R.id.com_gamota_editPassword, "secret12");
        type(screen, R.id.com_gamota_editConfirmPassword, "secret12");
        type(screen, R.id.com_gamota_edit_email, "np@example.org");
        view(screen, R.id.com_gamota_btn_register).performClick();

        // Registering ends in a login callback, which is found by its index because other
        // callbacks may come before it.
        waitFor(() -> callbacks.contains("onUserLoginSuccess"));
        assertEquals("secret12", server.getAccount("newplayer").password);
        // The arguments are read at the same index as the callback's name.
        GMOUserLoginResult result = (GMOUserLoginResult) callbackArgs.get(callbacks.indexOf("onUserLoginSuccess"))[0];
        assertEquals("newplayer", result.getUserName());
        assertTrue(server.isTokenValid(result.getAccessToken()));
        assertTrue(SelriFen.getInstance().isUserLoggedIn());
        assertTrue(screen.isFinishing());
    }
}
