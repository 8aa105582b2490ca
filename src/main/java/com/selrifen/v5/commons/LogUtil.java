package com.selrifen.v5.commons;

import android.util.Log;

/**
 * Debug log of a value (any object, printed with toString).
 */
public class LogUtil {

    public static void log(String tag, Object value) {
        Log.d(tag, String.valueOf(value));
    }
}
