package com.tortatix.zhuxian.notification;

import android.content.Context;

public class UnityNotificationUtilities {
    /** The id of the drawable (else mipmap) with this name, or 0 when there is none. */
    public static int findResourceIdInContextByName(Context context, String name) {
        if (name == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id;
    }
}
