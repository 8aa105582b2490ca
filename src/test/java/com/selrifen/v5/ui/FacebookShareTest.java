/*
 * Checks SelriFen.shareLinkFacebook after a password login. The SDK starts a share activity, which
 * hands ShareDialog a ShareLinkContent with the given URL, reports onShareFacebookSuccess to the
 * game's callback with the logged-in user, and finishes. Before each test the shadow
 * ActivityManager is given a fixed total memory.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.screen.ScreenTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The game's Facebook link share (BaseActivity); Unity's photo share is in SdkCallsTest. */
public class FacebookShareTest extends ScreenTestBase {

    @Override
    protected void serve() {
        server.addAccount("player01", "secret12", "p@example.org");
    }

    @Before
    public void enoughMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes.
        info.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void sharesALinkAndTellsTheGame() throws Exception {
        logIn("player01", "secret12");
        // The next share answers with a post id, so the dialog reports a successful share.
        ShareDialog.answerNextShareWithPostId("post-2");
        SelriFen.getInstance().shareLinkFacebook("https://game.example/event");
        BaseActivity share = openNext();

        assertEquals("https://game.example/event", ((ShareLinkContent) ShareDialog.getLastShown()).getContentUrl().toString());
        // Only this one entry is present because logIn clears both callback lists after its own
        // login callback.
        assertEquals(Collections.singletonList("onShareFacebookSuccess"), callbacks);
        assertEquals("player01", ((GMOUserLoginResult) callbackArgs.get(0)[0]).getUserName());
        assertTrue(share.isFinishing());
    }
}
