/*
 * Tests BackgroundDownloadManager against Robolectric's shadow DownloadManager. Each test installs
 * a download provider package at a chosen enabled state, calls init, and starts downloads keyed by
 * destination path. finish then plays the system's part: it marks the stored request successful,
 * writes the payload to the download's temp path and sends the completion broadcast. The tests can
 * then check the callback count, the file at the destination and whether the manager still tracks
 * the path.
 */
package com.tortatix.zhuxian.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadManagerTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets a fresh activity and
     * system service.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DownloadManager system = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Every destination sits under the app's external files directory.
     */
    private final File dir = activity.getExternalFilesDir(null);

    /**
     * The package is installed before its enabled state is set, and init runs last so the manager
     * starts with the state the test chose.
     */
    private void initWithDownloadProvider(int enabledState) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(activity.getPackageManager()).installPackage(provider);
        activity.getPackageManager().setApplicationEnabledSetting(provider.packageName, enabledState, 0);
        BackgroundDownloadManager.init(activity);
    }

    @Test
    public void downloadIsReportedCompleteAndAnotherIsRemoved() throws IOException {
        String dest = new File(dir, "data/a.bin").getPath();
        // A one-element array lets the lambda increment a counter, since captured locals must be
        // effectively final.
        int[] completed = {0};
        initWithDownloadProvider(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

        // The destination's data subfolder does not exist yet; the test still expects the file
        // there after finish.
        BackgroundDownloadManager.Download(activity, "http://127.0.0.1/a.bin", dest);
        BackgroundDownloadManager.setCallback(() -> completed[0]++);
        assertTrue(BackgroundDownloadManager.IsDownloading(dest));
        // Completion of the only running download fires the callback once, and the temp contents
        // "data" end up at the destination.
        finish(dest);
        assertEquals(1, completed[0]);
        assertEquals("data", new String(Files.readAllBytes(new File(dest).toPath()), StandardCharsets.UTF_8));
        assertFalse(BackgroundDownloadManager.IsDownloading(dest));

        String other = new File(dir, "b.bin").getPath();
        BackgroundDownloadManager.Download(activity, "http://127.0.0.1/b.bin", other);
        // The id is read before removal because getDownload returns null once the path is removed.
        long id = BackgroundDownloadManager.getDownload(other).getId();
        BackgroundDownloadManager.RemoveDownload(other);
        assertNull(shadowOf(system).getRequest(id));
        assertNull(BackgroundDownloadManager.getDownload(other));
        // With the last download removed, no .dl bookkeeping file is left in the directory.
        assertFalse(new File(dir, "unity_background_downloads.dl").exists());
    }

    @Test
    public void anOlderDownloadEndingLeavesTheCallbackToTheLatestOne() throws IOException {
        String older = new File(dir, "d.bin").getPath();
        String latest = new File(dir, "e.bin").getPath();
        int[] completed = {0};
        initWithDownloadProvider(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        BackgroundDownloadManager.Download(activity, "http://127.0.0.1/d.bin", older);
        BackgroundDownloadManager.Download(activity, "http://127.0.0.1/e.bin", latest);
        BackgroundDownloadManager.setCallback(() -> completed[0]++);

        // When the older download completes first, the count stays at 0 and the latest is still
        // running; the callback fires only once the latest finishes.
        finish(older);
        assertEquals(0, completed[0]);
        assertTrue(BackgroundDownloadManager.IsDownloading(latest));
        finish(latest);
        assertEquals(1, completed[0]);
    }

    /** The system finishes the download: the file is in place and the broadcast goes out. */
    private void finish(String dest) throws IOException {
        BackgroundDownload download = BackgroundDownloadManager.getDownload(dest);
        // The outer shadow gives the stored request for the id, and the inner shadow sets that
        // request's status to successful.
        shadowOf(shadowOf(system).getRequest(download.getId())).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The payload goes to the temp path, not the destination, so the manager must put it in
        // place itself.
        try (FileOutputStream out = new FileOutputStream(download.getConfig().getTempPath())) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        // setPackage delivers the broadcast only to this app's receivers.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.getPackageName()));
        // Idling the main looper runs the receiver before finish returns, so the asserts see its
        // effects.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void aDisabledDownloadProviderStartsNothingAndOffersItsSettings() {
        String dest = new File(dir, "c.bin").getPath();
        // With the provider disabled by the user, Download must start nothing, queue no request
        // and show a dialog titled "Downloads".
        initWithDownloadProvider(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        BackgroundDownloadManager.Download(activity, "http://127.0.0.1/c.bin", dest);
        assertNull(BackgroundDownloadManager.getDownload(dest));
        assertEquals(0, shadowOf(system).getRequestCount());
        assertEquals("Downloads", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
