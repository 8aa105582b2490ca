/*
 * Keeps a static registry of system-backed downloads keyed by destination path and persists it to
 * a text file in the app's external files dir, so unfinished downloads survive a restart. init
 * must run first: it registers the completion callback and sets saveFile, which LoadDownloads and
 * SaveDownloads read. Download loads the registry, skips a repeated path unless forced, checks
 * that the system download provider is enabled, builds and starts a BackgroundDownload and saves
 * the registry. On each completion broadcast Callback rechecks every entry, drops ended ones and
 * notifies the outside callback for the most recently started download.
 */
package com.tortatix.zhuxian.backgrounddownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tortatix.zhuxian.ResUtilities;
import com.tortatix.zhuxian.Utilities;
import com.tortatix.zhuxian.backgrounddownload.BackgroundDownloadConfig.BackgroundDownloadPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BackgroundDownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * Set in init; LoadDownloads and SaveDownloads build a File from it, so they rely on init
     * having run.
     */
    private static String saveFile;
    /**
     * Null until the first LoadDownloads builds it; keyed by destination path.
     */
    private static Map<String, BackgroundDownload> _downloads;
    /**
     * The download most recently started here; Callback compares entries against it and clears it
     * after notifying.
     */
    private static BackgroundDownload _download;
    private static CompletionReceiver.Callback _callback;

    /**
     * Maps the config's policy to network permissions, builds the download, copies headers and
     * starts it, leaving the result in _download for the caller.
     */
    static void createBackgroundDownload(Activity activity, @NonNull BackgroundDownloadConfig config) {
        if (!CheckdownLoadMangerIsEnable(activity)) return;

        boolean AllowMetered = false;
        boolean AllowRoaming = false;
        // AlwaysAllow falls through to also allow metered networks
        switch (config.getPolicy()) {
            case BackgroundDownloadPolicy.AlwaysAllow:
                AllowRoaming = true;
            case BackgroundDownloadPolicy.AllowMetered:
                AllowMetered = true;
        }

        // The app_name string resource and an empty string are passed to create along with the
        // config.
        _download = BackgroundDownload.create(config, ResUtilities.GetResStringByName(activity, "app_name"), "");
        _download.setAllowMetered(AllowMetered);
        _download.setAllowRoaming(AllowRoaming);

        // Null value lists are skipped, and each value is added separately, so a name with two
        // values produces two headers.
        for (Map.Entry<String, List<String>> entry : config.getRequestHeaders().entrySet()) {
            if (entry.getValue() != null) {
                for (String val : entry.getValue()) {
                    _download.addRequestHeader(entry.getKey(), val);
                }
            }
        }

        _download.start(activity);
    }

    public static void Download(Activity activity, @NonNull String url, @NonNull String destPath) {
        Download(activity, new BackgroundDownloadConfig(activity, url, destPath), false);
    }

    public static void ForceDownload(Activity activity, @NonNull String url, @NonNull String destPath) {
        Download(activity, new BackgroundDownloadConfig(activity, url, destPath), true);
    }

    public static void Download(Activity activity, @NonNull BackgroundDownloadConfig config, boolean isForce) {
        // Loads the registry first so the containsKey check below has a map to query.
        LoadDownloads(activity);
        // A second request for the same destination path is ignored unless forced. A forced
        // request removes the old download and replaces the map entry.
        if (_downloads.containsKey(config.getDestPath()) && !isForce) return;
        if (!CheckdownLoadMangerIsEnable(activity)) return;
        // Reached for a new path or a forced one; an existing download for the path is removed
        // before the replacement starts.
        BackgroundDownload old = getDownload(config.getDestPath());
        if (old != null) {
            old.remove();
        }

        createBackgroundDownload(activity, config);
        // _download was set by createBackgroundDownload just above.
        _downloads.put(config.getDestPath(), _download);
        SaveDownloads();
    }

    /**
     * Runs its body once per process, while _downloads is still null.
     */
    static void LoadDownloads(Context context) {
        if (_downloads == null) {
            _downloads = new HashMap<>();
            File file = new File(saveFile);
            if (file.isFile()) {
                try {
                    InputStreamReader read = new InputStreamReader(
                            new FileInputStream(file), StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String lineTxt;
                    StringBuilder content = new StringBuilder();
                    // records are "id,config;" and may span several lines
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        int end = lineTxt.indexOf(";");
                        if (end != -1) {
                             content.append(lineTxt, 0, end);
                            String[] arr = content.toString().split(",");
                            // Base64 text has no commas, so a well-formed record splits into
                            // exactly two parts; anything else is skipped.
                            if (arr.length == 2) {
                                BackgroundDownloadConfig config = BackgroundDownloadConfig.unmarshall(arr[1], BackgroundDownloadConfig.CREATOR);
                                BackgroundDownload download = BackgroundDownload.recreate(context, Long.parseLong(arr[0]), config);
                                if (download != null) {
                                    download.checkstatus();
                                    // Only entries whose status is 0 after checkstatus are kept,
                                    // the same value IsDownloading treats as still running.
                                    if (download.getStatus() == 0) {
                                        _downloads.put(config.getDestPath(), download);
                                    }
                                }
                            }
                            // Steps past the ';' so the leftover text starts cleanly.
                            end++;
                            content = new StringBuilder(lineTxt.substring(end));
                        } else {
                            content.append(lineTxt);
                        }
                    }
                    read.close();
                } catch (IOException e) {
                    Log.d(TAG, Objects.requireNonNull(e.getMessage()));
                }
            }
            // Rewrites the file with only the kept entries, dropping ended or unreadable records.
            SaveDownloads();
        }
    }

    /**
     * Writes every entry as "id,base64config;" back to back, or deletes the file when the registry
     * is empty.
     */
    static void SaveDownloads() {
        File file = new File(saveFile);
        if (_downloads.size() > 0) {
            StringBuilder str = new StringBuilder();
            for (BackgroundDownload d : _downloads.values()) {
                str.append(d.getId()).append(",").append(d.getConfig().object2String()).append(";");
            }
            Utilities.writeTxtToFile(str.toString(), saveFile);
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns null for an unknown path or before the registry has been loaded.
     */
    public static BackgroundDownload getDownload(String destPath) {
        if (_downloads != null && _downloads.containsKey(destPath)) {
            return _downloads.get(destPath);
        }

        return null;
    }

    /**
     * Removes the system download first, then the entry, then rewrites the file.
     */
    public static void RemoveDownload(String destPath) {
        BackgroundDownload d = getDownload(destPath);
        if (d != null) {
            d.remove();
        }
        _downloads.remove(destPath);
        SaveDownloads();
    }

    public static boolean IsDownloading(String destPath) {
        BackgroundDownload d = getDownload(destPath);
        return d != null && d.getStatus() == 0;
    }

    /**
     * The callback is registered before loading, and saveFile is set before LoadDownloads needs
     * it.
     */
    public static void init(Activity activity) {
        CompletionReceiver.setCallback(new Callback());

        saveFile = Objects.requireNonNull(activity.
                getExternalFilesDir(null)).getAbsolutePath() + File.separator + "unity_background_downloads.dl";
        LoadDownloads(activity);
    }

    /**
     * Stored only when a download has been started in this process; otherwise the call is ignored.
     */
    public static void setCallback(CompletionReceiver.Callback callback) {
        if (_download != null) {
            _callback = callback;
        }
    }

    /**
     * Reads the enabled state of the system downloads provider package; DISABLED_UNTIL_USED is
     * only checked on API 18 and above, where that state exists.
     */
    static boolean downloadManagerIsEnabled(Context context) {
        int state = context.getApplicationContext().getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
        } else {
            return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        }
    }

    /**
     * When the provider is disabled, shows a dialog whose button opens the provider's settings
     * page, and returns false so the caller does not start a download.
     */
    public static boolean CheckdownLoadMangerIsEnable(Activity activity) {
        if (!downloadManagerIsEnabled(activity)) {
            Utilities.showAlertDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                    "download_title",
                    "download_permission",
                    "zx_permission_setting",
                    "",
                    false,
                    (dialogInterface, i) -> {
                        try {
                            //打开下载管理器的应用设置界面
                            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.parse("package:com.android.providers.downloads"));
                            activity.startActivity(localIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            //跳转到系统的应用管理页面
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            activity.startActivity(intent);
                        }
                    },
                    null);
            return false;
        }
        return true;
    }

    /**
     * Runs on every completion broadcast, rechecking all entries because the broadcast does not
     * say here which download ended.
     */
    public static class Callback implements CompletionReceiver.Callback {
        @Override
        public void downloadCompleted() {
            Iterator<String> iterator = _downloads.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                BackgroundDownload down = _downloads.get(key);
                if (down != null) {
                    down.checkstatus();
                    if (down.getStatus() != 0) {
                        // remove through the iterator to keep iterating safely
                        iterator.remove();
                    }
                }
                // Only the most recently started download reaches _callback, once it has ended.
                // Clearing _download afterwards makes that happen once.
                if (down != null && down == _download && _callback != null && down.getStatus() != 0) {
                    _callback.downloadCompleted();
                    _download = null;
                }

            }
        }
    }
}
