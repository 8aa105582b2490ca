/*
 * Runs Unity's UnzipRes call on a launched game activity and reads back what Unity was sent. The
 * first test expects the listed archive to be unpacked under the external files directory with two
 * progress messages, and a second call to report success at once with none. The second test puts a
 * broken archive in the assets and expects error "2" on the first call and again on the retry.
 */
package com.wm.shh.zx;

import static com.selrifen.v5.ui.screen.ScreenTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's UnzipRes over the 7z archives that u7zRes.txt lists from the assets. */
@RunWith(RobolectricTestRunner.class)
public class UnzipResTest extends UnityTestBase {
    @Test
    public void unpacksTheListedArchiveOnceReportingProgress() throws Exception {
        // SDKService's fields are static and outlive a test, so index is set here rather than left
        // from an earlier test.
        SDKService.index = -1;
        call("UnzipRes", "");
        waitFor(() -> sent("OnUnzipSucceed") != null);
        assertEquals("ResData", sent("OnUnzipSucceed"));
        // progress() joins every OnUnzipProgress text in arrival order, so this checks both the
        // count of messages and their order.
        assertEquals("[0\t1\t1, 0\t1\t0]", progress());
        File readme = new File(activity.getExternalFilesDir(null), "ResData/readme.txt");
        assertTrue(readme.isFile());

        // Done for this version: the next start reports success at once.
        UnityPlayer.messages.clear();
        // With the unpacked file gone, the second success cannot rest on that file being there.
        readme.delete();
        call("UnzipRes", "");
        // No waitFor here: the success must already be sent once call has run the main looper.
        assertEquals("ResData", sent("OnUnzipSucceed"));
        assertEquals("[]", progress());
    }

    @Test
    public void aBrokenArchiveIsReported() throws Exception {
        File zip = new File(activity.getCacheDir(), "extra.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/broken.7z"));
            out.write("7z?".getBytes());
        }
        // addAssetPath is hidden in AssetManager, so it is reached by reflection; the zip's
        // assets/broken.7z then opens as the asset broken.7z.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());
        SDKService.fileName = new String[]{"broken"};
        SDKService.fileNameConfig = new String[]{"0"};
        SDKService.index = -1;
        call("UnzipRes", "");
        waitFor(() -> sent("OnUnzipError") != null);
        assertEquals("2", sent("OnUnzipError"));

        // Unity's retry tries the same archive again instead of taking it as done.
        UnityPlayer.messages.clear();
        call("UnzipRes", "");
        // Checked right after call, so a retry that took the archive as done would show up here.
        assertNull(sent("OnUnzipSucceed"));
        waitFor(() -> sent("OnUnzipError") != null);
        assertEquals("2", sent("OnUnzipError"));
    }

    /**
     * Unlike sent, the receiver is not checked; with no progress messages the result is "[]".
     */
    private static String progress() {
        StringBuilder s = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals("OnUnzipProgress")) {
                    s.append(s.length() == 0 ? "" : ", ").append(m[2]);
                }
            }
        }
        return "[" + s + "]";
    }
}
