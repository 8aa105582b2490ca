/*
 * Robolectric tests for the package list and the Google Play purchase path. serve seeds one
 * account, two packages and an Adjust token before each test. openPackages logs in, picks a
 * character and opens the grid, and buy taps one item. The tests cover an unpaid purchase (by
 * default the billing flow reports USER_CANCELED), a paid one (the server confirms the receipt,
 * the game gets onPaymentSuccess and an Adjust event is sent), a removed screen ignoring logout,
 * and buying from a package-info string.
 */
package com.selrifen.v5.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.ui.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGooglePaymentScreenTest extends ScreenTestBase {

    @Override
    protected void serve() throws Exception {
        // The packages are listed in the order added, so grid position 0 is gem_1 and position 1
        // is gem_2 ("300 gems").
        server.addAccount("player01", "secret12", "p@example.org");
        server.addPackage("gem_1", "20.000 VND", "100 gems");
        server.addPackage("gem_2", "50.000 VND", "300 gems");
        // The payment_success event maps to the Adjust token adj1, which
        // aPaidPurchaseIsConfirmedAndReported later looks for among the sent Adjust events.
        server.setAdjustConfig(new JSONObject().put("payment_success", "adj1"));
    }

    /** Logs in, picks a character and opens the package list; tapping a package buys it. */
    private GridView openPackages() throws Exception {
        logIn("player01", "secret12");
        SelriFen.getInstance().setRoleWithRoleName("Hero", "r1", "S1", "s1");
        SelriFen.getInstance().showPaymentView();
        BaseActivity payment = openNext();
        GridView grid = view(payment, R.id.packagesItem);
        // The adapter is set only once the package list has arrived, and buy would fail on a null
        // adapter before then.
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    private void buy(GridView grid, int position) {
        // A fresh item view is built from the adapter for the click, and the position is passed as
        // both the position and the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void listsPackagesAndLeavesAnUnpaidPurchaseUnconfirmed() throws Exception {
        GridView grid = openPackages();
        assertEquals(2, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(1, null, grid).findViewById(R.id.com_gamota_package_name);
        assertEquals("300 gems", name.getText().toString());

        // No paid flow was armed here, so the billing flow ends USER_CANCELED and the SDK starts
        // an AlertDialogFragment screen with that code in its message.
        buy(grid, 0);
        Intent dialog = nextIntent();
        assertEquals("AlertDialogFragment", dialog.getStringExtra("fragment"));
        assertTrue(dialog.getStringExtra("message").contains("USER_CANCELED"));
        assertFalse(callbacks.contains("onPaymentSuccess"));
        // A cancelled purchase sends no receipt to the server and reports no success to the game.
        assertFalse(server.getRequests().contains("/sdk/google-receipt-confirm"));
    }

    @Test
    public void aPaidPurchaseIsConfirmedAndReported() throws Exception {
        GridView grid = openPackages();
        // This arms the next billing flow to complete with a purchase, and it must be called
        // before the tap that starts that flow.
        BillingClient.payNextPurchaseFlow();
        buy(grid, 1);
        waitFor(() -> callbacks.contains("onPaymentSuccess"));
        // callbackArgs lines up with callbacks by index: args[0] is the GMOPaymentResult and
        // args[1] is the product id.
        Object[] args = callbackArgs.get(callbacks.indexOf("onPaymentSuccess"));
        assertEquals("gem_2", args[1]);
        assertEquals("gem_2", ((GMOPaymentResult) args[0]).getProductId());
        assertTrue(server.getRequests().contains("/sdk/google-receipt-confirm"));
        // The Adjust token comes from the settings configure loaded.
        assertTrue(Adjust.events.stream().anyMatch(e -> e.eventToken.equals("adj1")));
    }

    @Test
    public void aClosedPaymentScreenIgnoresALaterLogout() throws Exception {
        logIn("player01", "secret12");
        SelriFen.getInstance().showPaymentView();
        BaseActivity payment = openNext();
        // The payment fragment is found and removed on its own while its activity stays open.
        Fragment screen = payment.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserGooglePaymentScreen).findFirst().get();
        payment.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();

        // Once the fragment is gone, a logout event must not finish the activity that used to host
        // it.
        EventBus.getDefault().post(true, "EventLogout");
        assertFalse(payment.isFinishing());
    }

    @Test
    public void aPackageInfoIsBoughtByItsPackageId() throws Exception {
        logIn("player01", "secret12");
        SelriFen.getInstance().setRoleWithRoleName("Hero", "r1", "S1", "s1");
        // A bare package id is not package info, so no screen opens.
        SelriFen.getInstance().buyPackageWithInfo("gem_2");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        SelriFen.getInstance().buyPackageWithInfo("{\"packageID\":\"gem_2\",\"amount\":\"50.000 VND\",\"name\":\"300 gems\"}");
        BaseActivity choose = openNext();
        // The choose screen shows the package name and the amount on two lines, both taken from
        // the JSON.
        assertEquals("300 gems\n50.000 VND", ((TextView) view(choose, R.id.com_gamota_choose_payment_info)).getText().toString());
        BillingClient.payNextPurchaseFlow();
        view(choose, R.id.com_gamota_button_pay_google).performClick();
        waitFor(() -> callbacks.contains("onPaymentSuccess"));
        assertEquals("gem_2", callbackArgs.get(callbacks.indexOf("onPaymentSuccess"))[1]);
        assertTrue(server.getRequests().contains("/sdk/google-receipt-confirm"));
    }
}
