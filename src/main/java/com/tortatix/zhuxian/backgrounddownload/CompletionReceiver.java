/*
 * Receives system broadcasts and forwards download-complete events to a static callback. With no
 * callback set it posts a "download_complated" notification for any broadcast and returns before
 * checking the action.
 */
package com.tortatix.zhuxian.backgrounddownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortatix.zhuxian.ResUtilities;
import com.tortatix.zhuxian.notification.NotificationHelper;

public class CompletionReceiver extends BroadcastReceiver {
    /**
     * Set through setCallback, which BackgroundDownloadManager.init calls with its Callback.
     */
    private static Callback callback = null;

    public static void setCallback(Callback cb) {
        callback = cb;
    }    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(callback == null) {
            NotificationHelper.showNotification(context, ResUtilities.GetResStringByName(context, "download_complated"));
            return;
        }
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // 下载完成
            try {
                callback.downloadCompleted();
            } catch (UnsatisfiedLinkError e) {
                // Clearing the callback makes later broadcasts take the notification path instead.
                callback = null;
            }
        }
    }
    
    public interface Callback {

        void downloadCompleted();
    }
}
