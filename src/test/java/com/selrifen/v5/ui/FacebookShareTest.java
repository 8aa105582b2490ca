package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.selrifen.v5.SelriFen;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The game's Facebook photo and link shares (BaseActivity). */
public class FacebookShareTest extends SdkUiTestBase {

    @Before
    public void enoughMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void sharesAScreenshotAndTellsTheGame() throws Exception {
        logIn("sharer", "secret1");
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareDialog.answerNextShareWithPostId("post-1");
        SelriFen.getInstance().shareScreenFacebook(shot.getPath());
        BaseActivity share = openedScreen();

        assertTrue(ShareDialog.getLastShown() instanceof SharePhotoContent);
        assertEquals(Collections.singletonList("shareSuccess sharer"), events);
        assertTrue(share.isFinishing());
    }

    @Test
    public void sharesALinkAndTellsTheGame() throws Exception {
        logIn("linkSharer", "secret1");
        ShareDialog.answerNextShareWithPostId("post-2");
        SelriFen.getInstance().shareLinkFacebook("https://game.example/event");
        BaseActivity share = openedScreen();

        assertEquals("https://game.example/event", ((ShareLinkContent) ShareDialog.getLastShown()).getContentUrl().toString());
        assertEquals(Collections.singletonList("shareSuccess linkSharer"), events);
        assertTrue(share.isFinishing());
    }
}
