/*
 * Sends each in-app event to several analytics sinks: Firebase Analytics, AFTracking, GMOTracking
 * and, when the shared SelriFen.adjustConfigObj maps the event name to a token, AdjustTracking.
 * Callers get the shared instance from getInstance and must call init before any instance method,
 * because init stores the Context and EncryptedPreferences that every instance method reads. For
 * each event a method builds a Bundle for Firebase through paramsGeneral, paramsRole or
 * paramsPaymentPackage, and a separate JSONObject for GMOTracking through getParams or
 * getParamsRole. Both read login and role state from the encrypted preferences at call time. The
 * static methods take their FirebaseAnalytics or Context as arguments, so they work without init.
 */
package com.selrifen.v5.tracking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {

    /**
     * Used by every Log.e call in the class, including the static methods, so it is static rather
     * than per instance.
     */
    public static String TAG = "GMOFirebaseEventTracking";
    /**
     * Set only by init. Every instance method passes it to FirebaseAnalytics.getInstance,
     * GamotaPreferencesHelper and GMOTracking, so it stays null until init has run.
     */
    private Context context;

    /**
     * Built by init and read by the instance methods and JSON builders for the isLogin flag, the
     * user fields and the role keys. The static params helpers receive the same object as an
     * argument instead of reading this field.
     */
    private EncryptedPreferences encryptedPreferences;

    /**
     * The lazily created object returned by getInstance. Every caller shares it, so a later init
     * call changes the Context and preferences seen by all callers.
     */
    private static Tracking defaultInstance;

    /**
     * Double-checked creation. The outer null check skips the lock once the instance exists, and
     * the inner check under the class lock stops two threads that both saw null from each creating
     * an instance. The returned object cannot track events until init has been called on it.
     */
    public static Tracking getInstance() {
        if (defaultInstance == null) {
            synchronized (Tracking.class) {
                if (defaultInstance == null) {
                    defaultInstance = new Tracking();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Builds the EncryptedPreferences from the given Context with a fixed password and stores
     * both. Calling it again replaces both fields, so later events read through the newest
     * Context. It returns this so calls can chain, as in getInstance().init(ctx).trackAppOpen().
     */
    public Tracking init(Context context) {
        encryptedPreferences = new EncryptedPreferences.Builder(context).withEncryptionPassword("thisisverysecure").build();
        this.context = context;
        return this;
    }

    public void trackAppOpen() {
        Log.e(TAG, "trackAppOpen");

        // This single Bundle goes to Firebase and also supplies user_id for Adjust. user_id is
        // present only when the isLogin preference is true; otherwise Bundle.getString returns
        // null and Adjust receives a null user id.
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("app_open", bundle);
        AFTracking.trackAppOpen(context, encryptedPreferences);
        // The Adjust token is looked up by the event name in the shared config. Adjust is skipped
        // when the config is null or has no such key. A JSONException here is printed and
        // swallowed, so the Firebase and AFTracking events already sent are unaffected.
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("app_open")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("app_open"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // GMOTracking receives the event name and the JSON text of getParams. That JSON comes from
        // a second read of the same preferences, not from the Bundle above.
        GMOTracking.getInstance().init(context).start("app_open", getParams().toString());
    }

    /**
     * Pre-login event. The Bundle carries only gmo_device_id, and no Adjust call is made. Here
     * GMOTracking is called before AFTracking.
     */
    public void trackExtractStarted() {
        Log.e(TAG, "trackExtractStarted");
        Bundle bundle = new Bundle();
        // The preferences helper is passed through init with the stored Context before
        // Util.getGMODeviceId reads the device id from it. Every device-id-only event repeats this
        // step.
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));

        FirebaseAnalytics.getInstance(context).logEvent("extract_started", bundle);
        GMOTracking.getInstance().init(context).start("extract_started", getParams().toString());
        AFTracking.trackExtractStarted(context);
    }

    /**
     * Same shape as trackExtractStarted: device id only, then Firebase, GMOTracking and
     * AFTracking, with no Adjust.
     */
    public void trackExtractFinished() {
        Log.e(TAG, "trackExtractFinished");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("extract_finished", bundle);
        GMOTracking.getInstance().init(context).start("extract_finished", getParams().toString());
        AFTracking.trackExtractFinished(context);
    }

    /**
     * Same device-id-only shape as the extract events, for resource_started, with no Adjust call.
     */
    public void trackResourceStarted() {
        Log.e(TAG, "trackResourceStarted");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("resource_started", bundle);
        GMOTracking.getInstance().init(context).start("resource_started", getParams().toString());
        AFTracking.trackResourceStarted(context);
    }

    /**
     * Counterpart of trackResourceStarted for resource_finished, with the same sinks and the same
     * device-id-only Bundle.
     */
    public void trackResourceFinished() {
        Log.e(TAG, "ttrackResourceFinished");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("resource_finished", bundle);
        GMOTracking.getInstance().init(context).start("resource_finished", getParams().toString());
        AFTracking.trackResourceFinished(context);
    }

    /**
     * Static, so it needs only the Context argument and works before init. Only Firebase and
     * AFTracking receive the event; GMOTracking and Adjust are not called. The name is chosen by
     * exact match on the ten steps 10 to 100.
     */
    public static void trackLoadResource(Context context, int percent) {
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        // Fallback for any percent the switch does not list. For example, 35 or 0 leaves this
        // value because the default branch does nothing, so Firebase logs load_resource_10.
        String eventName = "load_resource_10";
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
            default:
                break;
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        // AFTracking gets the raw percent rather than the chosen name. For an input of 35,
        // Firebase logs load_resource_10 while AFTracking receives 35.
        AFTracking.trackLoadResource(context, percent);
    }

    /**
     * Login screen shown before any login. The Bundle holds only gmo_device_id, and the event goes
     * to Firebase, AFTracking, GMOTracking, then Adjust when login_show has a token.
     */
    public void trackLoginShow() {
        Log.e(TAG, "trackLoginShow");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("login_show", bundle);
        AFTracking.trackLoginShow(context);
        GMOTracking.getInstance().init(context).start("login_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_show")) {
            try {
                // This Bundle never holds user_id, so bundle.getString returns null and Adjust is
                // passed a null user id.
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("login_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * param is the Firebase and GMOTracking event name and also selects the Adjust token. It must
     * be non-null because param.equals is called on it. One successful login yields two Firebase,
     * AFTracking and GMOTracking events, for example login_google followed by login_success.
     */
    public void trackLoginSuccess(String param) {
        Log.e(TAG, "trackLoginSuccess");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
        AFTracking.trackLoginSuccess(context, encryptedPreferences, param);
        GMOTracking.getInstance().init(context).start(param, getParams().toString());
        // Runs before the Adjust branches below. As a result, Adjust records login_success before
        // the login-type event, while the other sinks record the login type first.
        trackLoginComplete();

        // Only login_normal, login_quick, login_facebook and login_google reach Adjust, and each
        // needs a token under its own name. Any other param still goes to the other sinks but is
        // skipped here. The names differ, so at most one of the four branches runs.
        if (param.equals("login_normal") && SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_normal")) {
            try {
                AdjustTracking.trackLoginSuccess(SelriFen.adjustConfigObj.getString("login_normal"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (param.equals("login_quick") && SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_quick")) {
            try {
                AdjustTracking.trackLoginSuccess(SelriFen.adjustConfigObj.getString("login_quick"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (param.equals("login_facebook") && SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_facebook")) {
            try {
                AdjustTracking.trackLoginSuccess(SelriFen.adjustConfigObj.getString("login_facebook"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (param.equals("login_google") && SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_google")) {
            try {
                AdjustTracking.trackLoginSuccess(SelriFen.adjustConfigObj.getString("login_google"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The generic login_success event for every login type. It is private and called only from
     * trackLoginSuccess. It builds its own Bundle instead of reusing the caller's, so the login
     * state is read again.
     */
    private void trackLoginComplete() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("login_success", bundle);
        AFTracking.trackLoginComplete(context, encryptedPreferences, "login_success");
        GMOTracking.getInstance().init(context).start("login_success", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_success")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("login_success"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registration screen shown. Like trackLoginShow, it uses a device-id-only Bundle, so the
     * Adjust call below gets a null user id.
     */
    public void trackRegisterShow() {
        Log.e(TAG, "trackRegisterShow");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("register_show", bundle);
        AFTracking.trackRegisterShow(context);
        GMOTracking.getInstance().init(context).start("register_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("register_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("register_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses paramsGeneral, so user_id and user_name are attached only if isLogin is already true
     * when this is called.
     */
    public void trackSignUp() {
        Log.e(TAG, "trackSignUp");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sign_up", bundle);
        AFTracking.trackSignUp(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sign_up", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sign_up")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sign_up"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the login state at call time. If the login preferences are cleared before this call,
     * the Bundle and JSON lack user_id and user_name. Call it while isLogin is still true to tie
     * the logout to the user.
     */
    public void trackLogout() {
        Log.e(TAG, "trackLogout");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("logout", bundle);
        AFTracking.trackLogout(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("logout", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("logout")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("logout"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Role variant: both the Bundle and the JSON add role_id, role_name, server_name and
     * server_id, each "00000" when unset. Adjust receives the whole Bundle rather than only the
     * user id.
     */
    public void trackCharacterCreated() {
        Log.e(TAG, "trackCharacterCreated");
        Bundle bundle = paramsRole(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("character_created", bundle);
        AFTracking.trackCharacterCreated(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("character_created", getParamsRole().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("character_created")) {
            try {
                AdjustTracking.trackCharacterCreated(SelriFen.adjustConfigObj.getString("character_created"), bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The event name stays popup_open while param tells popups apart. param is added under type in
     * both the Bundle and the JSON, and passed to Adjust as a separate argument.
     */
    public void trackPopupOpen(String param) {
        Log.e(TAG, "trackPopupOpen");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("type", param);
        FirebaseAnalytics.getInstance(context).logEvent("popup_open", bundle);
        AFTracking.trackPopupOpen(context, encryptedPreferences, param);
        JSONObject jsonObject = getParams();
        // A failed put is printed and ignored, so GMOTracking still gets popup_open, only without
        // the type key.
        try {
            jsonObject.put("type", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GMOTracking.getInstance().init(context).start("popup_open", jsonObject.toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("popup_open")) {
            try {
                AdjustTracking.trackPopupEvents(SelriFen.adjustConfigObj.getString("popup_open"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as trackPopupOpen, with type set to param, under the event name popup_click.
     */
    public void trackPopupClick(String param) {
        Log.e(TAG, "trackPopupClick");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("type", param);
        FirebaseAnalytics.getInstance(context).logEvent("popup_click", bundle);
        AFTracking.trackPopupClick(context, encryptedPreferences, param);
        JSONObject jsonObject = getParams();
        try {
            jsonObject.put("type", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GMOTracking.getInstance().init(context).start("popup_click", jsonObject.toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("popup_click")) {
            try {
                AdjustTracking.trackPopupEvents(SelriFen.adjustConfigObj.getString("popup_click"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as trackPopupOpen, under the event name popup_close; a failed type put still lets
     * GMOTracking get the event.
     */
    public void trackPopupClose(String param) {
        Log.e(TAG, "trackPopupClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("type", param);
        FirebaseAnalytics.getInstance(context).logEvent("popup_close", bundle);
        AFTracking.trackPopupClose(context, encryptedPreferences, param);
        JSONObject jsonObject = getParams();
        try {
            jsonObject.put("type", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GMOTracking.getInstance().init(context).start("popup_close", jsonObject.toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("popup_close")) {
            try {
                AdjustTracking.trackPopupEvents(SelriFen.adjustConfigObj.getString("popup_close"), param, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard logged-in event: general params to Firebase, AFTracking and GMOTracking, then
     * Adjust only when inbox_show has a token.
     */
    public void trackInboxShow() {
        Log.e(TAG, "trackPopupClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("inbox_show", bundle);
        AFTracking.trackInboxShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("inbox_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("inbox_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("inbox_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for inbox_read. The Adjust token is looked up under the same
     * name.
     */
    public void trackInboxRead() {
        Log.e(TAG, "trackInboxRead");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("inbox_read", bundle);
        AFTracking.trackInboxRead(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("inbox_read", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("inbox_read")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("inbox_read"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for profile_show, with Adjust gated on a profile_show token.
     */
    public void trackProfileShow() {
        Log.e(TAG, "trackPopupClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("profile_show", bundle);
        AFTracking.trackProfileShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("profile_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("profile_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("profile_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for news_show. Like the others of this shape, a missing token
     * only skips Adjust.
     */
    public void trackNewsShow() {
        Log.e(TAG, "trackNewsShow");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("news_show", bundle);
        AFTracking.trackNewsShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("news_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("news_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("news_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for event_show, sent to all four sinks when the token exists.
     */
    public void trackEventShow() {
        Log.e(TAG, "trackNewsShow");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("event_show", bundle);
        AFTracking.trackEventShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("event_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("event_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("event_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for invited_friend_show.
     */
    public void trackInvitedFriendShow() {
        Log.e(TAG, "trackNewsShow");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("invited_friend_show", bundle);
        AFTracking.trackInvitedFriendShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("invited_friend_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("invited_friend_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("invited_friend_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard general-params event for support_show; the support hotline, chat and ticket events
     * below share this shape.
     */
    public void trackSupportShow() {
        Log.e(TAG, "trackNewsShow");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("support_show", bundle);
        AFTracking.trackSupportShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("support_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("support_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("support_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for support_hotline, the same string across Firebase, GMOTracking and
     * the Adjust config key.
     */
    public void trackSupportHotline() {
        Log.e(TAG, "trackSupportHotline");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("support_hotline", bundle);
        AFTracking.trackSupportHotline(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("support_hotline", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("support_hotline")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("support_hotline"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for support_chat.
     */
    public void trackSupportChat() {
        Log.e(TAG, "trackSupportHotline");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("support_chat", bundle);
        AFTracking.trackSupportChat(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("support_chat", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("support_chat")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("support_chat"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for support_ticket.
     */
    public void trackSupportTicket() {
        Log.e(TAG, "trackSupportHotline");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("support_ticket", bundle);
        AFTracking.trackSupportTicket(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("support_ticket", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("support_ticket")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("support_ticket"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached before login, so the Bundle holds only gmo_device_id, and Adjust below receives a
     * null user id.
     */
    public void trackForgotPassword() {
        Log.e(TAG, "trackForgotPassword");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("forgot_password", bundle);
        AFTracking.trackForgotPassword(context);
        GMOTracking.getInstance().init(context).start("forgot_password", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("forgot_password")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("forgot_password"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Device-id-only event like trackLoginShow, for closing the login screen. Its Adjust call also
     * gets a null user id.
     */
    public void trackLoginClose() {
        Log.e(TAG, "trackLoginClose");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("login_close", bundle);
        AFTracking.trackLoginClose(context);
        GMOTracking.getInstance().init(context).start("login_close", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("login_close")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("login_close"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Device-id-only event for closing the registration screen. Adjust receives a null user id for
     * the same reason as trackRegisterShow.
     */
    public void trackRegisterClose() {
        Log.e(TAG, "trackRegisterClose");
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        FirebaseAnalytics.getInstance(context).logEvent("register_close", bundle);
        AFTracking.trackRegisterClose(context);
        GMOTracking.getInstance().init(context).start("register_close", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("register_close")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("register_close"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for browser_sdk_open, the same string as Firebase event, GMOTracking
     * event and Adjust key.
     */
    public void trackBrowserSDKOpen() {
        Log.e(TAG, "trackSupportHotline");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_open", bundle);
        AFTracking.trackBrowserSDKOpen(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_open", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_open")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_open"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * General-params event for browser_sdk_close.
     */
    public void trackBrowserSDKClose() {
        Log.e(TAG, "trackBrowserSDKClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_close", bundle);
        AFTracking.trackBrowserSDKClose(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_close", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_close")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_close"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The Firebase event, the GMOTracking event and the Adjust config key are all
     * browser_sdk_click_browser_default, while AFTracking uses its own trackBrowserSDKClick entry
     * point.
     */
    public void trackBrowserSDKClick() {
        Log.e(TAG, "trackBrowserSDKClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_click_browser_default", bundle);
        AFTracking.trackBrowserSDKClick(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_click_browser_default", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_click_browser_default")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_click_browser_default"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for browser_sdk_refresh.
     */
    public void trackBrowserSDKRefresh() {
        Log.e(TAG, "trackBrowserSDKClose");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_refresh", bundle);
        AFTracking.trackBrowserSDKRefresh(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_refresh", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_refresh")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_refresh"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for browser_sdk_goback.
     */
    public void trackBrowserSDKGoBack() {
        Log.e(TAG, "trackBrowserSDKGoBack");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_goback", bundle);
        AFTracking.trackBrowserSDKGoBack(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_goback", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_goback")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_goback"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void trackBrowserSDKGoForward() {
        Log.e(TAG, "trackBrowserSDKGoForward");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        // The string browser_sdk_gofoward is used verbatim as the Firebase event, the GMOTracking
        // event and the Adjust config key. Changing it in one place splits the three apart.
        FirebaseAnalytics.getInstance(context).logEvent("browser_sdk_gofoward", bundle);
        AFTracking.trackBrowserSDKGoForward(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("browser_sdk_gofoward", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("browser_sdk_gofoward")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("browser_sdk_gofoward"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Role-params event with the level added. Firebase logs it under two names, and the Adjust
     * token is looked up under level_up rather than the per-level name.
     */
    public void trackLevel(int level) {
        Log.e(TAG, "trackLevel");
        Bundle bundle = paramsRole(context, encryptedPreferences);
        // The Bundle stores the level as a string, while the JSON below stores it as an int, so
        // Firebase and GMOTracking see different types for the same key.
        bundle.putString("level", String.valueOf(level));

        // For level 5 this gives level_up_5. Firebase logs both level_up_5 and level_up,
        // GMOTracking gets only level_up_5, and Adjust uses the single level_up token with the
        // level passed as "5".
        String event = "level_up_" + level;

        Log.e(TAG, "trackLevel1" + event);

        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        FirebaseAnalytics.getInstance(context).logEvent("level_up", bundle);
        AFTracking.trackLevel(context, encryptedPreferences, level);
        JSONObject jsonObject = getParamsRole();

        try {
            jsonObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GMOTracking.getInstance().init(context).start(event, jsonObject.toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("level_up")) {
            try {
                AdjustTracking.trackLevelUp(SelriFen.adjustConfigObj.getString("level_up"), String.valueOf(level), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event sent to Firebase, AFTracking and GMOTracking only; no Adjust call is
     * made here. The static trackNotificationOpen uses the same Adjust key.
     */
    public void trackOpenNotiSDKButton() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_noti_show", bundle);
        AFTracking.trackOpenNotiSDKButton(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_noti_show", getParams().toString());
    }

    /**
     * Like trackOpenNotiSDKButton, no Adjust call is made. The static trackNotificationOpenLink
     * reads the sdk_button_noti_click Adjust key.
     */
    public void trackClickNotiSDKButton() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_noti_click", bundle);
        AFTracking.trackClickNotiSDKButton(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_noti_click", getParams().toString());
    }

    /**
     * General-params event for keep_login. It reads isLogin at call time, so user_id is attached
     * only if the stored session is already marked logged in.
     */
    public void trackKeepLogin() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("keep_login", bundle);
        AFTracking.trackKeepLogin(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("keep_login", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("keep_login")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("keep_login"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for sdk_button_show, the same string for all three name-based sinks.
     */
    public void trackSDKButtonShow() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_show", bundle);
        AFTracking.trackSDKButtonShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void trackSDKButtonSupportShow() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_support_show", bundle);
        // AFTracking gets trackSDKButtonShow, the same call trackSDKButtonShow makes, so that sink
        // sees the two events alike. Firebase, GMOTracking and Adjust use sdk_button_support_show.
        AFTracking.trackSDKButtonShow(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_support_show", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_support_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_support_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for sdk_button_click.
     */
    public void trackSDKButtonClick() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_click", bundle);
        AFTracking.trackSDKButtonClick(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_click", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_click")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_click"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void trackFloatButtonSupportClick() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("sdk_button_support_click", bundle);
        // AFTracking receives trackSDKButtonClick, as in trackSDKButtonClick. The other sinks use
        // sdk_button_support_click to keep the support button apart.
        AFTracking.trackSDKButtonClick(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("sdk_button_support_click", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_support_click")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_support_click"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the login state at call time. Whether the old or the new account's user_id is attached
     * depends on when this runs relative to the account change.
     */
    public void trackSwitchAccount() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("switch_account", bundle);
        AFTracking.trackSwitchAccount(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("switch_account", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("switch_account")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("switch_account"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static and Firebase-only; no other sink is called. The character key holds the stored
     * roleName, or an empty string when it is unset. The caller supplies both the analytics and
     * preferences objects.
     */
    public static void trackTutorialComplete(FirebaseAnalytics analytics, EncryptedPreferences encryptedPreferences) {
        Log.e(TAG, "trackTutorialComplete");
        Bundle bundle = new Bundle();
        bundle.putString("character", encryptedPreferences.getString("roleName", ""));
        analytics.logEvent("tutorial_complete", bundle);
    }

    /**
     * General-params event for ten_minutes. The caller decides when the ten minutes have passed;
     * no timing is kept here.
     */
    public void trackTenMinutes() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("ten_minutes", bundle);
        AFTracking.trackTenMinutes(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("ten_minutes", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("ten_minutes")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("ten_minutes"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for share_facebook, sent to all four sinks when a token exists.
     */
    public void trackShareScreenFacebook() {
        Log.e(TAG, "trackShareScreenFacebook");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("share_facebook", bundle);
        AFTracking.trackShareScreenFacebook(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("share_facebook", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("share_facebook")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("share_facebook"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void trackShareScreenMessenger() {
        Log.e(TAG, "trackShareScreenMessenger");
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        // The Firebase event, the GMOTracking event and the Adjust key here are send_messenger,
        // even though the method name says share.
        FirebaseAnalytics.getInstance(context).logEvent("send_messenger", bundle);
        AFTracking.trackShareScreenMessenger(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("send_messenger", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("send_messenger")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("send_messenger"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static and Firebase-only. The character key holds result.getUserId(), not a role name, and
     * result must be non-null because it is dereferenced.
     */
    public static void trackOpenPaymentView(FirebaseAnalytics analytics, GMOUserLoginResult result) {
        Log.e(TAG, "trackOpenPaymentView");
        Bundle bundle = new Bundle();
        bundle.putString("character", result.getUserId());
        analytics.logEvent("open_payment_view", bundle);
    }

    public void trackAppPurchase() {
        Log.e(TAG, "trackCharacterCreated");

        // Role params: role and server keys join the user keys. Adjust receives only the user id,
        // unlike trackCharacterCreated, which passes the whole Bundle.
        Bundle bundle = paramsRole(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("app_purchase", bundle);

        AFTracking.trackAppPurchase(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("app_purchase", getParamsRole().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("app_purchase")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("app_purchase"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static: the Bundle holds only title, so bundle.getString("user_id") is null for Adjust.
     * Firebase logs notification_open_normal, while the Adjust token is read from the
     * sdk_button_noti_show key.
     */
    public static void trackNotificationOpen(FirebaseAnalytics analytics, String title) {
        Log.e(TAG, "trackNotificationOpen");

        Bundle bundle = new Bundle();
        bundle.putString("title", title);

        analytics.logEvent("notification_open_normal", bundle);
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_noti_show")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_noti_show"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static: the Bundle holds title and url but no user_id, so Adjust gets null. Firebase logs
     * notification_open_link, while the Adjust token comes from the sdk_button_noti_click key.
     */
    public static void trackNotificationOpenLink(FirebaseAnalytics analytics, String title, String url) {
        Log.e(TAG, "trackNotificationOpenLink");
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        analytics.logEvent("notification_open_link", bundle);
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("sdk_button_noti_click")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("sdk_button_noti_click"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the cached login session user id twice: once for the user property named
     * setCustomerUserId and once for the Firebase user id. Both values come from the helper passed
     * in, not from the encrypted preferences.
     */
    public static void setUserProperty(FirebaseAnalytics analytics, GamotaPreferencesHelper preferencesHelper) {
        analytics.setUserProperty("setCustomerUserId", preferencesHelper.getCacheLoginSessionUserID());
        analytics.setUserId(preferencesHelper.getCacheLoginSessionUserID());
    }

    /**
     * clanName is added to both the role Bundle and the role JSON under clan_name. It also goes to
     * Adjust as its own argument, next to the user id.
     */
    public void trackJoinClan(String clanName) {
        Bundle bundle = paramsRole(context, encryptedPreferences);
        bundle.putString("clan_name", clanName);
        FirebaseAnalytics.getInstance(context).logEvent("join_clan", bundle);
        AFTracking.trackJoinClan(context, encryptedPreferences, clanName);
        JSONObject jsonObject = getParamsRole();

        try {
            jsonObject.put("clan_name", clanName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GMOTracking.getInstance().init(context).start("join_clan", jsonObject.toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("join_clan")) {
            try {
                AdjustTracking.trackJoinClan(SelriFen.adjustConfigObj.getString("join_clan"), clanName, bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Role-params event for hunt_boss. Adjust gets only the user id, not the role keys.
     */
    public void trackHuntBoss() {
        Bundle bundle = paramsRole(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("hunt_boss", bundle);
        AFTracking.trackHuntBoss(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("hunt_boss", getParamsRole().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("hunt_boss")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("hunt_boss"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Role-params event sent to Firebase, AFTracking and GMOTracking, with no Adjust call.
     */
    public void trackBeginnerComplete() {
        Bundle bundle = paramsRole(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("beginner_complete", bundle);
        AFTracking.trackBeginnerComplete(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("beginner_complete", getParamsRole().toString());
    }

    /**
     * Static and Firebase-only. code is stored with putInt, so it stays a number, while endpoint
     * and message are strings.
     */
    public static void trackAPIError(FirebaseAnalytics analytics, String errorURL, int errorCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("endpoint", errorURL);
        bundle.putInt("code", errorCode);
        bundle.putString("message", message);
        analytics.logEvent("api_error_code", bundle);

    }

    /**
     * Static and Firebase-only. Like trackAPIError it stores code as an int, but it has no message
     * key.
     */
    public static void trackAPIErrorHttp(FirebaseAnalytics analytics, String errorURL, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("endpoint", errorURL);
        bundle.putInt("code", errorCode);
        analytics.logEvent("api_error_http_status", bundle);

    }

    /**
     * General-params event for open_rating_view.
     */
    public void trackRatingView() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("open_rating_view", bundle);
        AFTracking.trackRatingView(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("open_rating_view", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("open_rating_view")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("open_rating_view"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for open_fanpage.
     */
    public void trackOpenFanpage() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("open_fanpage", bundle);
        AFTracking.trackOpenFanpage(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("open_fanpage", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("open_fanpage")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("open_fanpage"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for open_group.
     */
    public void trackOpenGroup() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("open_group", bundle);
        AFTracking.trackOpenGroup(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("open_group", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("open_group")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("open_group"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * General-params event for share_link_facebook.
     */
    public void trackShareLinkFacebook() {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("share_link_facebook", bundle);
        AFTracking.trackShareLinkFacebook(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("share_link_facebook", getParams().toString());
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("share_link_facebook")) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString("share_link_facebook"), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Role-params package_click without Adjust. The overload below sends the same event name with
     * package fields and an Adjust token from the caller.
     */
    public void trackPackageClick() {
        Bundle bundle = paramsRole(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("package_click", bundle);
        AFTracking.trackPackageClick(context, encryptedPreferences);
        GMOTracking.getInstance().init(context).start("package_click", getParamsRole().toString());
    }

    /**
     * The Adjust token comes from the caller rather than adjustConfigObj, so Adjust is called on
     * every invocation with no config check. AFTracking gets only the event name and user id.
     */
    public void trackRetention(String gmoEventName, String adjustToken) {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent(gmoEventName, bundle);
        AFTracking.trackRetention(context, gmoEventName, bundle.getString("user_id"));
        AdjustTracking.trackEvent(adjustToken, bundle.getString("user_id"));
        GMOTracking.getInstance().init(context).start(gmoEventName, getParams().toString());
    }

    /**
     * A named event with the general params, sent to every tracker; Adjust only when the config
     * has a token under the name.
     */
    public void trackEvent(String eventName) {
        Log.e(TAG, "trackEvent " + eventName);
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        // AFTracking receives this through trackRetention, which takes an event name and user id,
        // the same entry point trackRetention uses.
        AFTracking.trackRetention(context, eventName, bundle.getString("user_id"));
        GMOTracking.getInstance().init(context).start(eventName, getParams().toString());
        // The Adjust key is the event name itself, so a new event reaches Adjust only if
        // adjustConfigObj holds a token under that same name.
        if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has(eventName)) {
            try {
                AdjustTracking.trackEvent(SelriFen.adjustConfigObj.getString(eventName), bundle.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Adjust token is passed in and used without a config check. AFTracking gets only the user
     * id from the Bundle.
     */
    public void trackPaymentScreenLoad(String adjustToken) {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        FirebaseAnalytics.getInstance(context).logEvent("payment_screen_load", bundle);
        AFTracking.trackPaymentScreenLoad(context, bundle.getString("user_id"));
        AdjustTracking.trackEvent(adjustToken, bundle.getString("user_id"));
        GMOTracking.getInstance().init(context).start("payment_screen_load", getParams().toString());
    }

    public void trackPackageClick(String adjustToken, String productId, String jsonDetail) {
        // orderId is null here, so the Bundle has package_id and package_name but no
        // partner_transaction_id.
        Bundle bundle = paramsPaymentPackage(context, encryptedPreferences, productId, jsonDetail, null);
        FirebaseAnalytics.getInstance(context).logEvent("package_click", bundle);
        AFTracking.trackPackageClick(context, bundle);
        AdjustTracking.trackPackageClick(adjustToken, bundle);
        // GMOTracking gets only getParams, so the package fields in the Bundle do not reach it.
        GMOTracking.getInstance().init(context).start("package_click", getParams().toString());
    }

    /**
     * orderId is non-null in normal use, so partner_transaction_id is added. Firebase, AFTracking
     * and Adjust all get the package Bundle, while GMOTracking gets only the general JSON.
     */
    public void trackPaymentSuccess(String adjustToken, String productId, String jsonDetail, String orderId) {
        Bundle bundle = paramsPaymentPackage(context, encryptedPreferences, productId, jsonDetail, orderId);
        FirebaseAnalytics.getInstance(context).logEvent("payment_success", bundle);
        AFTracking.trackPaymentSuccess(context, bundle);
        AdjustTracking.trackPaymentSuccess(adjustToken, bundle);
        GMOTracking.getInstance().init(context).start("payment_success", getParams().toString());
    }


    /**
     * value is added to the Bundle under vip_level for Firebase, AFTracking and Adjust. The
     * GMOTracking JSON lacks it.
     */
    public void trackVIPArchived(String adjustToken, String value) {

        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("vip_level", value);
        FirebaseAnalytics.getInstance(context).logEvent("vip_archived", bundle);
        AFTracking.trackVipArchived(context, bundle);
        AdjustTracking.trackVipArchived(adjustToken, bundle);
        GMOTracking.getInstance().init(context).start("vip_archived", getParams().toString());
    }


    /**
     * Base for every other Bundle builder. gmo_device_id is always set, while user_id and
     * user_name are added only when the isLogin preference is true. When it is false, readers that
     * call getString("user_id") get null.
     */
    public static Bundle paramsGeneral(Context context, EncryptedPreferences encryptedPreferences) {
        Bundle bundle = new Bundle();
        bundle.putString("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
        boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);

        if (isLogin) {
            // The user fields come from a login result rebuilt from the stored preferences on each
            // call, so they follow whatever session is stored at that moment.
            GMOUserLoginResult result = Util.createLoginResult(context, encryptedPreferences);

            bundle.putString("user_id", result.getUserId());
            bundle.putString("user_name", result.getUserName());
        }


        return bundle;
    }

    /**
     * Adds package fields on top of the general params. jsonDetail is stored under package_name. A
     * null orderId leaves partner_transaction_id out rather than storing null.
     */
    public static Bundle paramsPaymentPackage(Context context, EncryptedPreferences encryptedPreferences, String productId, String jsonDetail, String orderId) {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("package_id", productId);
        bundle.putString("package_name", jsonDetail);
        if (orderId != null) {
            bundle.putString("partner_transaction_id", orderId);
        }

        return bundle;
    }

    /**
     * Adds four role and server keys on top of the general params. Any key missing from the
     * preferences becomes "00000", so readers always find a value.
     */
    public static Bundle paramsRole(Context context, EncryptedPreferences encryptedPreferences) {
        Bundle bundle = paramsGeneral(context, encryptedPreferences);
        bundle.putString("role_id", encryptedPreferences.getString("roleId", "00000"));
        bundle.putString("role_name", encryptedPreferences.getString("roleName", "00000"));
        bundle.putString("server_name", encryptedPreferences.getString("serverName", "00000"));
        bundle.putString("server_id", encryptedPreferences.getString("serverId", "00000"));

        return bundle;
    }

    /**
     * JSON counterpart of paramsGeneral for GMOTracking, using the instance fields set by init.
     * All puts share one try, so if one throws, later keys are skipped and the partly filled
     * object is returned.
     */
    public JSONObject getParams() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("gmo_device_id", Util.getGMODeviceId(GamotaPreferencesHelper.getInstance().init(context)));
            boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);

            if (isLogin) {
                GMOUserLoginResult result = Util.createLoginResult(context, encryptedPreferences);

                jsonObject.put("user_id", result.getUserId());
                jsonObject.put("user_name", result.getUserName());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extends getParams with the same four role keys and "00000" defaults as paramsRole. A
     * JSONException partway through returns the object with the keys put so far.
     */
    public JSONObject getParamsRole() {
        JSONObject jsonObject = getParams();

        try {
            jsonObject.put("role_id", encryptedPreferences.getString("roleId", "00000"));
            jsonObject.put("role_name", encryptedPreferences.getString("roleName", "00000"));
            jsonObject.put("server_name", encryptedPreferences.getString("serverName", "00000"));
            jsonObject.put("server_id", encryptedPreferences.getString("serverId", "00000"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


}
