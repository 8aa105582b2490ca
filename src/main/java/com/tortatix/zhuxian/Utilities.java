/*
 * Static helpers called from Unity, each standing alone: dialogs, the clipboard, Wi-Fi and app
 * settings, package versions, file writing and deletion, and device readings. The readings come
 * from Android system services, window attributes, or files under /proc and /sys, and they are
 * returned as strings. setBrightness changes the window on the UI thread but returns straight
 * away.
 */
package com.tortatix.zhuxian;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Device, settings and file helpers that Unity's calls use. Every answer for Unity is text. */
public class Utilities {

    /** Asks whether to quit; yes finishes the activity and ends the process. */
    public static void showQuit(Activity activity) {
        // After finish, System.exit ends the process outright, so no part of the game keeps
        // running.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.zx_quit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    activity.finish();
                    System.exit(0);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void CopyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label "text" is only a description; the copied content is the given string.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static boolean IsWifiEnable(Activity activity) {
        // The Wi-Fi service is fetched from the application context, and a missing service counts
        // as Wi-Fi being off.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static void OpenWifiSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void OppenAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the details page of this app itself.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Looks up this app's own package, which is always installed, so the checked exception is
     * rethrown unchecked instead of being handled by each caller.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Activity activity) {
        return packageInfo(activity).versionCode;
    }

    public static String getVersionName(Activity activity) {
        return packageInfo(activity).versionName;
    }

    /** Deletes a file or a folder with everything in it; a missing path counts as deleted. */
    public static void deleteDir(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, which stops the recursion
        // there. Folders are emptied depth-first because a folder that still has contents cannot
        // be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Writes the text as the whole file (UTF-8), creating the parent folders. */
    public static void writeTxtToFile(String content, String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // false opens the file for overwriting, so earlier contents are replaced rather than
        // appended; a write error is only printed.
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            out.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Battery charge in percent. */
    public static String getBattaryLevel(Activity activity) {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is already a percentage, e.g. 73 becomes "73".
        return String.valueOf(battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    /** "NONE" when offline, else the type of the active network ("WIFI", "MOBILE", ...). */
    public static String getNetworkState(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /** Available memory in kilobytes (the unit GetPss uses). */
    public static String GetavailMem(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is in bytes, so dividing by 1024 gives kilobytes, e.g. 2147483648 bytes becomes
        // "2097152".
        return String.valueOf(info.availMem / 1024);
    }

    /** Brightness 0-255: the window's own value when set, else the system setting. */
    public static String getBrightness(Activity activity) {
        float window = activity.getWindow().getAttributes().screenBrightness;
        // screenBrightness is below 0 when the window sets no value of its own; otherwise it runs
        // from 0 to 1 and is scaled to 0-255, e.g. 0.5 gives round(127.5) = "128".
        if (window >= 0) {
            return String.valueOf(Math.round(window * 255));
        }
        // 255 is the default when the system setting cannot be read.
        return String.valueOf(Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255));
    }

    /** Sets the window brightness (0-255) on the UI thread; returns the value set. */
    public static String setBrightness(Activity activity, String value) {
        // Parses the trimmed text and clamps it, e.g. "300" becomes 255 and " -5" becomes 0; text
        // that is not an integer throws NumberFormatException.
        int brightness = Math.max(0, Math.min(255, Integer.parseInt(value.trim())));
        // Window attributes are changed on the UI thread; this method returns before the change
        // has been applied.
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness / 255f;
            activity.getWindow().setAttributes(params);
        });
        return String.valueOf(brightness);
    }

    /** The "Hardware" line of /proc/cpuinfo, else the main ABI. */
    public static String getCPUType() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines like "Hardware : name" count, and the text after the first colon is
                // returned trimmed.
                if (line.startsWith("Hardware") && line.contains(":")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when there is no Hardware line or the file cannot be read; this is the first
        // listed ABI, e.g. "arm64-v8a".
        return Build.SUPPORTED_ABIS[0];
    }

    /** Maximum frequency of the first CPU in kHz, "0" when unknown. */
    public static String getCPUFreq() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            // The file holds a single number in kHz; an empty file or a read error gives "0".
            return line == null ? "0" : line.trim();
        } catch (IOException e) {
            return "0";
        }
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        // lastIndexOf gives -1 when there is no slash, so the +1 returns the whole string;
        // "a/b/c.png" gives "c.png".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * An alert whose texts are string-resource names (looked up like ResUtilities); an empty
     * negative name leaves that button out.
     */
    public static void showAlertDialog(Activity activity, int theme, String titleRes, String msgRes,
                                       String posRes, String negRes, boolean cancelable,
                                       DialogInterface.OnClickListener onPos,
                                       DialogInterface.OnClickListener onNeg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme)
                .setTitle(ResUtilities.GetResStringByName(activity, titleRes))
                .setMessage(ResUtilities.GetResStringByName(activity, msgRes))
                .setCancelable(cancelable);
        // The positive button is always added; a resource name that is not found gives it an empty
        // label.
        builder.setPositiveButton(ResUtilities.GetResStringByName(activity, posRes), onPos);
        if (!negRes.isEmpty()) {
            builder.setNegativeButton(ResUtilities.GetResStringByName(activity, negRes), onNeg);
        }
        builder.show();
    }
}
