package com.tortatix.zhuxian;

import android.content.Context;

public class ResUtilities {
    /** The text of the string resource with this name, or "" when there is none. */
    public static String GetResStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
