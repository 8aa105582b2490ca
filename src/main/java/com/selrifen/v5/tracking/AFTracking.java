/*
 * Sends analytics events to the AppsFlyer SDK through static helpers that share no state of their
 * own; the SDK singleton holds it. init must run before any track call: it reads the dev key from
 * manifest metadata, registers a listener that only logs attribution results, then starts the SDK
 * on the Application. Each track method builds a String-to-Object map and hands it to logEvent
 * under a fixed or caller-supplied event name. The map is one of four kinds: device id only,
 * paramsGeneral (device id plus user fields when logged in), paramsRole (general plus role and
 * server fields), or values taken straight from a Bundle or string argument.
 */
package com.selrifen.v5.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers never create an instance; all events go through
 * AppsFlyerLib.getInstance().
 */
public class AFTracking {
    /**
     * Tag for the Log.e calls below; it is public and not final, so other code can change it at
     * runtime.
     */
    public static String TAG = "GMOAppflyerEventTracking";

    /**
     * Steps run in a fixed order: resolve the key, init the SDK with key, listener and
     * Application, then start it.
     */
    public static void init(final Activity activity) {
        Log.e(TAG, "startTracking");
        // AppsFlyer Conversion Listener
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // One log line per attribute; an empty map logs nothing.
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        String appsFlyerDevID = getAppsflyerKey(activity);
        // activity.getApplication() is passed rather than the Activity, so the SDK holds an
        // application-wide context instead of one tied to this screen.
        AppsFlyerLib.getInstance().init(appsFlyerDevID, conversionListener, activity.getApplication());
        AppsFlyerLib.getInstance().start(activity.getApplication());
    }

    public static void trackAppOpen(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackAppOpen");
        // paramsGeneral adds user_id and user_name only when the preferences report a login, so
        // app_open may carry just the device id.
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "app_open", values);
    }

    public static void trackExtractStarted(Context context) {
        Log.e(TAG, "trackExtractStarted");
        Map<String, Object> values = new HashMap<>();
        // Device-id-only events read the id through the GamotaPreferencesHelper singleton after
        // init(context); they carry no user fields even for a logged-in user.
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "extract_started", values);
    }

    public static void trackExtractFinished(Context context) {
        Log.e(TAG, "trackExtractFinished");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "extract_finished", values);
    }

    public static void trackResourceStarted(Context context) {
        Log.e(TAG, "trackResourceStarted");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "resource_started", values);
    }

    public static void trackResourceFinished(Context context) {
        Log.e(TAG, "trackResourceFinished");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "resource_finished", values);
    }

    /**
     * Turns a progress percentage into one of ten event names; the map holds only the device id.
     */
    public static void trackLoadResource(Context context, int percent) {
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        // Default used when percent matches no case, e.g. 0, 15 or 105 all log load_resource_10.
        String eventName = "load_resource_10";
        // Only exact multiples of ten from 10 to 100 match; for example, percent 70 selects
        // load_resource_70.
        switch (percent) {
            case 10:
                eventName = "load_resource_10";
                break;
            case 20:
                eventName = "load_resource_20";
                break;
            case 30:
                eventName = "load_resource_30";
                break;
            case 40:
                eventName = "load_resource_40";
                break;
            case 50:
                eventName = "load_resource_50";
                break;
            case 60:
                eventName = "load_resource_60";
                break;
            case 70:
                eventName = "load_resource_70";
                break;
            case 80:
                eventName = "load_resource_80";
                break;
            case 90:
                eventName = "load_resource_90";
                break;
            case 100:
                eventName = "load_resource_100";
                break;
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, values);
    }

    public static void trackLoginShow(Context context) {
        Log.e(TAG, "trackLoginShow");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "login_show", values);
    }

    /**
     * loginType is used as the event name itself, so the caller's string is what appears in the
     * event stream.
     */
    public static void trackLoginSuccess(Context context, EncryptedPreferences preferences, String loginType) {
        Log.e(TAG, "trackLoginSuccess");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, loginType, values);
    }

    /**
     * Logs under the fixed name login_success, with the same general parameters as
     * trackLoginSuccess.
     */
    public static void trackLoginComplete(Context context, EncryptedPreferences preferences, String loginType) {
        Log.e(TAG, "trackLoginComplete");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "login_success", values);
    }

    public static void trackRegisterShow(Context context) {
        Log.e(TAG, "trackRegisterShow");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "register_show", values);
    }

    public static void trackSignUp(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackSignUp");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "sign_up", values);
    }

    public static void trackLogout(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackLogout");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "logout", values);
    }

    public static void trackCharacterCreated(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackCharacterCreated");
        // paramsRole adds role and server fields read from preferences on top of the general ones.
        Map<String, Object> values = paramsRole(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "character_created", values);
    }

    public static void trackPopupOpen(Context context, EncryptedPreferences preferences, String type) {
        Log.e(TAG, "trackPopupOpen");
        Map<String, Object> values = paramsGeneral(context, preferences);
        // type is added after paramsGeneral builds the map; none of the general keys is named
        // type, so nothing is overwritten.
        values.put("type", type);
        AppsFlyerLib.getInstance().logEvent(context, "popup_open", values);
    }

    public static void trackPopupClick(Context context, EncryptedPreferences preferences, String type) {
        Log.e(TAG, "trackPopupClick");
        Map<String, Object> values = paramsGeneral(context, preferences);
        values.put("type", type);
        AppsFlyerLib.getInstance().logEvent(context, "popup_click", values);
    }

    public static void trackPopupClose(Context context, EncryptedPreferences preferences, String type) {
        Log.e(TAG, "trackPopupClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        values.put("type", type);
        AppsFlyerLib.getInstance().logEvent(context, "popup_close", values);
    }

    public static void trackInboxShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackPopupClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "inbox_show", values);
    }

    public static void trackInboxRead(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackInboxRead");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "inbox_read", values);
    }

    public static void trackProfileShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackPopupClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "profile_show", values);
    }

    public static void trackNewsShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackNewsShow");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "news_show", values);
    }

    public static void trackEventShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackNewsShow");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "event_show", values);
    }

    public static void trackInvitedFriendShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackNewsShow");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "invited_friend_show", values);
    }

    public static void trackSupportShow(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackNewsShow");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "support_show", values);
    }

    public static void trackSupportHotline(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackSupportHotline");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "support_hotline", values);
    }

    public static void trackSupportChat(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackSupportHotline");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "support_chat", values);
    }

    public static void trackSupportTicket(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackSupportHotline");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "support_ticket", values);
    }

    public static void trackForgotPassword(Context context) {
        Log.e(TAG, "trackForgotPassword");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "forgot_password", values);
    }

    public static void trackLoginClose(Context context) {
        Log.e(TAG, "trackLoginClose");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "login_close", values);
    }

    public static void trackRegisterClose(Context context) {
        Log.e(TAG, "trackRegisterClose");
        Map<String, Object> values = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "register_close", values);
    }

    public static void trackBrowserSDKOpen(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackSupportHotline");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_open", values);
    }

    public static void trackBrowserSDKClose(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackBrowserSDKClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_close", values);
    }

    public static void trackBrowserSDKClick(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackBrowserSDKClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_click_browser_default", values);
    }

    public static void trackBrowserSDKRefresh(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackBrowserSDKClose");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_refresh", values);
    }

    public static void trackBrowserSDKGoBack(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackBrowserSDKGoBack");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_goback", values);
    }

    public static void trackBrowserSDKGoForward(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackBrowserSDKGoForward");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "browser_sdk_gofoward", values);
    }

    public static void trackOpenNotiSDKButton(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "sdk_button_noti_show", values);
    }

    public static void trackClickNotiSDKButton(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "sdk_button_noti_click", values);
    }


    public static void trackKeepLogin(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "keep_login", values);
    }

    public static void trackSDKButtonShow(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "sdk_button_show", values);
    }

    public static void trackSDKButtonClick(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "sdk_button_click", values);
    }

    public static void trackSwitchAccount(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "switch_account", values);
    }

    public static void trackTenMinutes(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "ten_minutes", values);
    }

    public static void trackShareScreenFacebook(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackShareScreenFacebook");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "share_facebook", values);
    }

    public static void trackShareScreenMessenger(Context context, EncryptedPreferences preferences) {
        Log.e(TAG, "trackShareScreenMessenger");
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "send_messenger", values);
    }

    /**
     * Reads the cached session user id twice, once for the log line and once to set the SDK's
     * customer user id.
     */
    public static void setCustomerUserId(GamotaPreferencesHelper preferenceHelper) {
        Log.e(TAG, "setCustomerUserId" + preferenceHelper.getCacheLoginSessionUserID());
        AppsFlyerLib.getInstance().setCustomerUserId(preferenceHelper.getCacheLoginSessionUserID());
    }

    /**
     * Sends two events from one map carrying af_level, e.g. level 5 logs af_level_achieved and
     * af_level_5, both with af_level = 5.
     */
    public static void trackLevel(Context context, EncryptedPreferences preferences, int level) {
        Log.e(TAG, "trackLevel");
        Map<String, Object> values = paramsRole(context, preferences);
        values.put("af_level", level);
        AppsFlyerLib.getInstance().logEvent(context, "af_level_achieved", values);
        AppsFlyerLib.getInstance().logEvent(context, "af_level_" + level, values);
    }

    public static void trackJoinClan(Context context, EncryptedPreferences preferences, String clanName) {
        Map<String, Object> values = paramsRole(context, preferences);
        values.put("clan_name", clanName);
        AppsFlyerLib.getInstance().logEvent(context, "join_clan", values);
    }

    public static void trackHuntBoss(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsRole(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "hunt_boss", values);
    }

    public static void trackBeginnerComplete(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsRole(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "beginner_complete", values);
    }

    public static void trackRatingView(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "open_rating_view", values);
    }

    public static void trackOpenFanpage(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "open_fanpage", values);
    }

    public static void trackOpenGroup(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "open_group", values);
    }

    public static void trackShareLinkFacebook(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsGeneral(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "share_link_facebook", values);
    }

    public static void trackPackageClick(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsRole(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "package_click", values);
    }

    /**
     * Bundle overload: values come only from the Bundle, with no device id; a missing key is put
     * into the map as null, because Bundle.getString returns null for it.
     */
    public static void trackPackageClick(Context context, Bundle params) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_customer_user_id", params.getString("user_id"));
        values.put("package_id", params.getString("package_id"));
        values.put("package_name", params.getString("package_name"));
        AppsFlyerLib.getInstance().logEvent(context, "package_click", values);
    }

    public static void trackAppPurchase(Context context, EncryptedPreferences preferences) {
        Map<String, Object> values = paramsRole(context, preferences);
        AppsFlyerLib.getInstance().logEvent(context, "app_purchase", values);
    }

    /**
     * Takes the login result and preferences helper directly instead of reading preferences, so it
     * works before the login state is saved; the user id goes under af_customer_user_id and the
     * name under username.
     */
    public static void trackEventLogin(Activity context, GMOUserLoginResult gmoUserLoginResult, GamotaPreferencesHelper preferenceHelper) {
        Log.e(TAG, "trackEventLogin");
        Map<String, Object> values = new HashMap<>();
        values.put("af_customer_user_id", gmoUserLoginResult.getUserId());
        values.put("username", gmoUserLoginResult.getUserName());
        String gmoDeviceId = Util.getGMODeviceId(preferenceHelper);
        values.put("gmo_device_id", gmoDeviceId);
        AppsFlyerLib.getInstance().logEvent(context, "af_login", values);
    }

    /**
     * Looks up the dev key in the app's manifest metadata under com.gmo.appsflyerKey.
     */
    private static String getAppsflyerKey(Activity context) {
        // Returned unchanged when metadata is absent, the key is missing, or the package lookup
        // throws.
        String appsFlyerDevID = "YOUR_APPSFLYER_DEV_KEY";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                String meta = ai.metaData.getString("com.gmo.appsflyerKey");
                if (meta != null) {
                    appsFlyerDevID = meta;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default key
        }
        return appsFlyerDevID;
    }

    /**
     * Returns a raw Map that callers assign to Map<String, Object>. A new HashMap is built on
     * every call, so callers can add keys without affecting other events.
     */
    public static Map paramsGeneral(Context context, EncryptedPreferences preferences) {
        Map<String, Object> params = new HashMap<>();
        String gmoDeviceId = Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context));
        params.put("gmo_device_id", gmoDeviceId);
        // isLogin defaults to false, so an empty preferences store yields a device-id-only map.
        boolean isLogin = preferences.getBoolean("isLogin", false);
        if (isLogin) {
            // Util.createLoginResult rebuilds the user from the same preferences; its id and name
            // go under user_id and user_name, not the af_customer_user_id and username keys used
            // elsewhere.
            GMOUserLoginResult gmoUserLoginResult = Util.createLoginResult(context, preferences);
            params.put("user_id", gmoUserLoginResult.getUserId());
            params.put("user_name", gmoUserLoginResult.getUserName());
        }
        return params;
    }

    /**
     * Extends paramsGeneral with role_id, role_name, server_name and server_id; each falls back to
     * the string 00000 when its preference is absent.
     */
    public static Map paramsRole(Context context, EncryptedPreferences preferences) {
        Map<String, Object> params = paramsGeneral(context, preferences);
        params.put("role_id", preferences.getString("roleId", "00000"));
        params.put("role_name", preferences.getString("roleName", "00000"));
        params.put("server_name", preferences.getString("serverName", "00000"));
        params.put("server_id", preferences.getString("serverId", "00000"));
        return params;
    }

    /**
     * The caller chooses the event name through tokenEvent; the map holds only userName under
     * af_customer_user_id, with no device id.
     */
    public static void trackRetention(Context context, String tokenEvent, String userName) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_customer_user_id", userName);
        AppsFlyerLib.getInstance().logEvent(context, tokenEvent, params);
    }

    /**
     * Like trackRetention but with the fixed event name payment_screen_load.
     */
    public static void trackPaymentScreenLoad(Context context, String userName) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_customer_user_id", userName);
        AppsFlyerLib.getInstance().logEvent(context, "payment_screen_load", params);
    }

    /**
     * Same Bundle keys as the package_click overload plus partner_transaction_id; missing keys
     * become null values.
     */
    public static void trackPaymentSuccess(Context context, Bundle params) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_customer_user_id", params.getString("user_id"));
        values.put("package_id", params.getString("package_id"));
        values.put("package_name", params.getString("package_name"));
        values.put("partner_transaction_id", params.getString("partner_transaction_id"));
        AppsFlyerLib.getInstance().logEvent(context, "payment_success", values);
    }

    /**
     * vip_level is read with getString, so the Bundle must store it as a String; any other type
     * comes back as null.
     */
    public static void trackVipArchived(Context context, Bundle params) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_customer_user_id", params.getString("user_id"));
        values.put("vip_level", params.getString("vip_level"));
        AppsFlyerLib.getInstance().logEvent(context, "vip_archived", values);
    }
}
