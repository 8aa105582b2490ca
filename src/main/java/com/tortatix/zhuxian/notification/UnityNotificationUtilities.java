package com.tortatix.zhuxian.notification;

import android.content.Context;

public class UnityNotificationUtilities {
    /** The id of the drawable with this name, or 0 when there is none. */
    public static int findResourceIdInContextByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
