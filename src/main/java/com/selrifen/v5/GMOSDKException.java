/*
 * Checks that the app's manifest meta-data holds three keys the SDK needs: the API key, the
 * AppsFlyer key and the Facebook application id. Each static method reads the metadata Bundle
 * through PackageManager with GET_META_DATA. It returns normally when the key holds a String.
 * Otherwise it throws an SDKException whose message names the matching EXCEPTION_TYPE.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selrifen.v5.exception.SDKException;

public class GMOSDKException {

  /**
   * Only null is rejected, so an empty string value passes this check.
   */
  public static void gamotaAPIKeyException(Activity activity){
    try {
      ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      // metaData is null when the manifest declares no meta-data at all, so it is tested before
      // the lookup; getString also gives null when the value is stored as another type.
      String gamotaAPIKey = info.metaData != null ? info.metaData.getString("com.gmo.apiKey") : null;

      if (gamotaAPIKey == null) {
        throw new SDKException(SDKException.EXCEPTION_TYPE.GamotaAPIKeyException.toString());
      }

    } catch (PackageManager.NameNotFoundException e) {
      // The lookup uses the activity's own package name; this path logs the error and then maps it
      // to the same exception type as a missing key.
      Log.i("SelriFen", e.getMessage());
      throw new SDKException(SDKException.EXCEPTION_TYPE.GamotaAPIKeyException.toString());
    }
  }

  public static void appsflyerKeyException(Activity activity){
    try {
      ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      String appsFlyerKey = info.metaData != null ? info.metaData.getString("com.gmo.appsflyerKey") : null;

      if (appsFlyerKey == null) {
        throw new SDKException(SDKException.EXCEPTION_TYPE.AppsflyerKeyException.toString());
      }

    } catch (PackageManager.NameNotFoundException e) {
      Log.i("SelriFen", e.getMessage());
      throw new SDKException(SDKException.EXCEPTION_TYPE.AppsflyerKeyException.toString());
    }
  }

  public static void gamotaFacebookAppIDException(Activity activity){
    try {
      ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      // If the manifest stores this value as a number rather than a string, getString returns null
      // here and the check fails.
      String gamotaAppID = info.metaData != null ? info.metaData.getString("com.facebook.sdk.ApplicationId") : null;

      if (gamotaAppID == null) {
        throw new SDKException(SDKException.EXCEPTION_TYPE.GamotaFacebookAppIDException.toString());
      }

    } catch (PackageManager.NameNotFoundException e) {
      Log.i("SelriFen", e.getMessage());
      throw new SDKException(SDKException.EXCEPTION_TYPE.GamotaFacebookAppIDException.toString());
    }
  }
}
