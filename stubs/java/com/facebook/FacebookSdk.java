// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not rebuilt; sign-in and sharing answer
// "cancelled" unless a test's own call sets a token or result).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
