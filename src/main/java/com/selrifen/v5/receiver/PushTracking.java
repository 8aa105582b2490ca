/*
 * Handles a notification-delivery broadcast: it logs the notification open to analytics and, when
 * the broadcast carries a non-empty url, logs a link open and opens that url with whatever app
 * handles ACTION_VIEW.
 */
package com.selrifen.v5.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.selrifen.v5.tracking.Tracking;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PushTracking extends BroadcastReceiver {

    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Other actions are ignored. The constant comes first so that a null action gives false
        // instead of throwing.
        if ("com.gamota.sdk.notification.delivery".equals(intent.getAction())) {
            // Tracking sau khi nhận thông báo
            String title = intent.getStringExtra("title");
            Tracking.trackNotificationOpen(mFirebaseAnalytics, title);

            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                Tracking.trackNotificationOpenLink(mFirebaseAnalytics, title, url);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity, and startActivity from such a context fails without it.
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webIntent);
            }
        }
    }
}
