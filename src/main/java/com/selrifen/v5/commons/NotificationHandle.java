/*
 * Builds and posts a system notification for a push message, optionally with a downloaded big
 * picture. Both public overloads end in the private show method. It makes sure the notification
 * channel exists on Android O and later and wraps the caller's intent extras into a package-scoped
 * delivery broadcast. It then posts under an id taken from the clock, so a tap reaches a broadcast
 * receiver rather than the caller's intent directly.
 */
package com.selrifen.v5.commons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.squareup.picasso.Picasso;

/**
 * Shows a push message as a notification whose tap is reported to PushTracking.
 */
public class NotificationHandle {
    /**
     * Used both when creating the channel and when building on Android O and later; the two must
     * match for the notification to be posted on those versions.
     */
    private static final String CHANNEL_ID = "gmo_sdk_push";
    private final Context context;

    public NotificationHandle(Context context) {
        this.context = context;
    }

    public void showNotificationMessage(String title, String message, Intent intent) {
        show(title, message, intent, null);
    }

    /** With the image at imageUrl as big picture; text only when it cannot be loaded. */
    public void showNotificationMessage(String title, String message, Intent intent, String imageUrl) {
        Bitmap bitmap = null;
        try {
            // Picasso's get() loads synchronously, so this overload blocks the calling thread
            // until the image arrives or fails; any exception leaves bitmap null and the
            // notification falls back to text.
            bitmap = Picasso.with(context).load(imageUrl).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show(title, message, intent, bitmap);
    }

    private void show(String title, String message, Intent intent, Bitmap bigPicture) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every notification keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The tap is the delivery broadcast, with the intent's extras: PushTracking records the
        // open and opens the link when there is one.
        Intent delivery = new Intent("com.gamota.sdk.notification.delivery").setPackage(context.getPackageName()).putExtras(intent);
        // The request code comes from the clock so each notification gets its own PendingIntent;
        // with a fixed code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications still showing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), delivery,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A notification needs a small icon, so an application that declares none (icon id 0) gets
        // a platform icon instead.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // With a picture, the message reappears as the summary under the image; without one,
        // BigTextStyle lets a long message expand.
        if (bigPicture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setSummaryText(message));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        // The modulo keeps the id within int range and non-negative; distinct ids let several
        // notifications stay side by side instead of replacing each other.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
