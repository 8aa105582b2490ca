/*
 * Robolectric tests of the SDK's setup and rating gift. configure must reject a manifest lacking a
 * required meta-data key and name the missing key in the exception message. A rating gift must be
 * claimed only after the rating page has been opened and some time has passed.
 */
package com.selrifen.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selrifen.v5.commons.RatingReceiveGift;
import com.selrifen.v5.exception.SDKException;
import com.selrifen.v5.ui.screen.ScreenTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SelriFenTest extends ScreenTestBase {

    @Override
    protected void serve() {
        // The stub server's only account, which the rating test logs in with.
        server.addAccount("player01", "secret12", "p@example.org");
    }

    @Test
    public void configureWithoutAManifestKeyThrows() throws Exception {
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("com.gmo.appsflyerKey");
        try {
            SelriFen.getInstance().configure(game, callback);
            fail("configure accepted a manifest without the AppsFlyer key");
        } catch (SDKException e) {
            assertEquals("AppsflyerKeyException", e.getMessage());
        }
    }

    @Test
    public void configureWithNoManifestMetaDataThrowsTheKeyException() throws Exception {
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = null;
        try {
            SelriFen.getInstance().configure(game, callback);
            fail("configure accepted a manifest without meta-data");
        } catch (SDKException e) {
            // With no meta-data at all, the API-key exception is the one thrown, not the other
            // key's.
            assertEquals("GamotaAPIKeyException", e.getMessage());
        }
    }

    @Test
    public void ratingGiftIsClaimedAfterTheRatingView() throws Exception {
        logIn("player01", "secret12");
        String giftUrl = server.getBaseUrl() + "sdk/rating-gift";

        RatingReceiveGift.getInstance().init(game).receive(giftUrl);
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(callbacks.contains("onRatingSuccess"));
        // Success is reported and the view opened before any gift reaches the server.
        assertEquals(0, server.giftCount());
        // Running the main looper 15 s ahead sends the delayed claim; waitFor then polls until the
        // server has counted it.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitFor(() -> server.giftCount() == 1);
    }
}
