/*
 * Sends debug messages to logcat under one fixed tag.
 */
package com.evrovan.speech.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "EvrovanSpeech";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
