/*
 * Covers Unity's device calls through UnityTestBase's call helper. Each test invokes a call by
 * name and checks its effect through Robolectric shadows: scheduled alarms, the quit dialog,
 * clipboard contents, started settings and picker activities, and MediaStore inserts. Answers back
 * to Unity, such as the Wi-Fi state and the picked image path, are read with sent. One test checks
 * that an unknown name is only logged and gets no answer.
 */
package com.wm.shh.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.tortatix.zhuxian.notification.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** Unity's calls for notifications, the quit dialog, the clipboard, Wi-Fi, settings and images. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest extends UnityTestBase {
    @Test
    public void notificationIsScheduledAndCleaned() {
        // NotificationHelper starts once a process; hand its manager this test's activity.
        UnityNotificationManager.getNotificationManagerImpl(activity);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // One message schedules one alarm, and cleanNotification removes it again.
        call("notification", "{\"news\":\"Daily gift\",\"date\":\"100830\",\"repeatType\":\"1\"}");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        call("cleanNotification", "");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void quitAsksFirst() {
        call("showQuit", "");
        // getLatestAlertDialog returns the dialog showQuit just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the negative button dismisses the question without finishing the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clipboardWifiAndSettings() {
        // The clip's first item must hold the exact text passed in.
        call("CopyToClipboard", "invite code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off before the query, so the answer sent to Unity must be "false".
        wifi.setWifiEnabled(false);
        call("IsWifiEnable", "");
        assertEquals("false", sent("OnWifiEnable"));

        call("OpenWifiSetting", "");
        // getNextStartedActivity removes the intent it returns, so each check reads the next
        // started activity in order.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("OppenAppSettings", "");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings screen is opened for this app's package URI.
        assertEquals("package:com.tortatix.zhuxian", details.getDataString());
    }

    @Test
    public void imageIsPickedAndSaved() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("png".getBytes());
        }
        File dest = new File(activity.getFilesDir(), "avatar/head.png");
        // The argument is where the picked image should be copied; its avatar subfolder does not
        // exist yet.
        call("pickImage", dest.getPath());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // Feeding back a file URI as the picker's result makes the call copy that file to dest and
        // send the path to Unity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(dest.getPath(), sent("OnPickImage"));
        assertEquals("png", new String(Files.readAllBytes(dest.toPath())));

        call("SaveImageToGallery", photo.getPath());
        // The first insert goes to external images, with the file name as display name.
        ShadowContentResolver.InsertStatement saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("photo.png", saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void unknownNameIsLoggedAndNotAnswered() {
        call("NoSuchCall", "{}");
        // An unknown name is logged under the SDKService tag with the function name.
        assertTrue(ShadowLog.getLogsForTag("SDKService").stream().anyMatch(l -> l.msg.equals("error jni call: func=NoSuchCall")));
        // No message reaches Unity for the unknown call.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
