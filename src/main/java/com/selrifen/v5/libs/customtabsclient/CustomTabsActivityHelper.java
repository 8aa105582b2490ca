package com.selrifen.v5.libs.customtabsclient;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Keeps a connection to the device's Custom Tabs provider while a screen is started, so that
 * tabs open warm; callers give a fallback for devices without a provider.
 */
public class CustomTabsActivityHelper {

    private CustomTabsServiceConnection mConnection;

    /** Opens a URI some other way when no Custom Tabs provider is installed. */
    public interface CustomTabsFallback {
        void openUri(Activity activity, Uri uri);
    }

    public void bindCustomTabsService(Activity activity) {
        if (mConnection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mConnection = null;
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            mConnection = null;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection != null) {
            activity.unbindService(mConnection);
            mConnection = null;
        }
    }
}
