package com.tortatix.zhuxian.notification;

import android.content.Intent;

/** Told of each scheduled notification when it is shown. */
public interface NotificationCallback {
    void receiveCallback(Intent intent);
}
