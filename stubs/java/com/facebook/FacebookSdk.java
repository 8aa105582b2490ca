// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not rebuilt; sign-in and sharing answer
// "cancelled" unless a test's own call sets a token or result).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Nothing to set up: the stand-in reaches no server. */
    public static void sdkInitialize(Context context) {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
