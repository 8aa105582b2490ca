/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications. onMessageReceived
 * acts only on messages with a notification payload. It takes title and body from the data map
 * when present there and passes them, with an optional url and image url, to handleNotification.
 * handleNotification builds the tap intent and hands it to NotificationHandle, with or without a
 * big image.
 */
package com.selrifen.v5.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selrifen.v5.commons.LogUtil;
import com.selrifen.v5.commons.NotificationHandle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushHandler extends FirebaseMessagingService {

    private static final String TAG = PushHandler.class.getSimpleName();

    private NotificationHandle notificationHandle;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.log("push_nampv", remoteMessage);
        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getData().size() > 0) {
                try {
                    Log.e("SDK_NOTI", remoteMessage.getData().toString());

                    // Data values win over the notification's own text. Take data {title:"",
                    // message:"Hi"} with notification title "T": the title is "T", because
                    // TextUtils.isEmpty treats "" as missing, and the message is "Hi".
                    String title = "";
                    if (!TextUtils.isEmpty(remoteMessage.getData().get("title")))
                        title = remoteMessage.getData().get("title");
                    else
                        title = remoteMessage.getNotification().getTitle();

                    String message = "";
                    if (!TextUtils.isEmpty(remoteMessage.getData().get("message")))
                        message = remoteMessage.getData().get("message");
                    else
                        message = remoteMessage.getNotification().getBody();

                    String url = remoteMessage.getData().get("url");
                    String bigImage = remoteMessage.getData().get("image");
                    handleNotification(title, message, url, bigImage);
                } catch (Exception e) {
                    // Any failure while reading the data map is only logged, so that message
                    // produces no notification.
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            } else {
                String title = remoteMessage.getNotification().getTitle();
                String message = remoteMessage.getNotification().getBody();
                handleNotification(title, message, null, null);
            }
        }
    }

    /**
     * With a url, the tap intent is ACTION_VIEW on it and also carries title and url as extras.
     * Without one, it is a bare intent holding only the title extra.
     */
    private void handleNotification(String title, String body, String url, String bigImage) {
        Intent intent;
        if (!TextUtils.isEmpty(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra("title", title);
            intent.putExtra("url", url);
        } else {
            intent = new Intent();
            intent.putExtra("title", title);
            intent.setClassName(getApplicationContext(), "");
        }

        // An empty or null image url picks the text-only overload, and anything else picks the
        // big-image one.
        if (TextUtils.isEmpty(bigImage))
            showNotificationMessage(getApplicationContext(), title, body, intent);
        else
            showNotificationMessageWithBigImage(getApplicationContext(), title, body, intent, bigImage);
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, Intent intent) {
        // A new NotificationHandle is built on each call and replaces the field, so the field
        // holds only the latest one.
        notificationHandle = new NotificationHandle(context);
        // setFlags replaces any flags already on the intent. CLEAR_TASK only takes effect together
        // with NEW_TASK, clearing the target task before the activity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHandle.showNotificationMessage(title, message, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, Intent intent, String imageUrl) {
        notificationHandle = new NotificationHandle(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHandle.showNotificationMessage(title, message, intent, imageUrl);
    }

}
