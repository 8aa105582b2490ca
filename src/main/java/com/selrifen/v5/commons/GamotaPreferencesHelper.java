/*
 * Keeps SDK settings, server-supplied configuration and small session caches in one
 * SharedPreferences file, with a typed setter and getter for each key. The shared instance comes
 * from getInstance, and init must run once with a Context before any other call, because every
 * accessor uses the preferences object or the single editor that init opens. Setters write through
 * that editor and commit at once. Getters read the file and return a fixed default when the key is
 * absent. Some keys end with a caller-supplied id so each id keeps its own value, and the clear
 * methods remove keys so the getters fall back to their defaults again.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.selrifen.v5.SelriFen;

/**
 * Every accessor except init is synchronized on the instance, so calls made through the object
 * from getInstance run one at a time across threads.
 */
public class GamotaPreferencesHelper {

    /**
     * Opened once in init and shared by all setters and by clearSDKButtonNotiCheck. Each shown
     * method that writes through it commits before returning, so no edit is left pending for the
     * next setter to flush.
     */
    SharedPreferences.Editor editorHelper;
    /**
     * Stays null until init runs, so any getter called before init throws a NullPointerException.
     */
    SharedPreferences prefHelper;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is created for this app's own use.
     */
    int PRIVATE_MODE = 0;
    /**
     * Created lazily by getInstance and holds no preferences until init is called on it.
     */
    private static GamotaPreferencesHelper defaultInstance;


    /**
     * The first null check runs without a lock so later calls skip locking. The second check,
     * under the class lock, stops two threads racing on the first call from each building an
     * instance.
     */
    public static GamotaPreferencesHelper getInstance() {
        if (defaultInstance == null) {
            synchronized (GamotaPreferencesHelper.class) {
                if (defaultInstance == null) {
                    defaultInstance = new GamotaPreferencesHelper();
                }
            }
        }
        return defaultInstance;
    }


    /**
     * Does nothing on later calls once both fields are set, so the Context passed the first time
     * decides which file is used. The Context is only used to open the file and is not kept.
     * Returning this allows chains such as getInstance().init(ctx).getLang().
     */
    public GamotaPreferencesHelper init(Context context) {
        if (prefHelper == null) {
            // The file name is fixed, so every instance reads and writes the same stored values.
            prefHelper = context.getSharedPreferences("GamotaSDKV5Helper", PRIVATE_MODE);
        }
        if (editorHelper == null) {
            // The editor is taken once and reused, rather than calling edit() in each setter.
            editorHelper = prefHelper.edit();
        }
        return this;
    }


    public synchronized void setCurrentPirateID(String pirate_id) {
        editorHelper.putString("helper_checkin_current_pirate_id", pirate_id);
        // commit writes to storage on the calling thread, so this setter, like the others, blocks
        // until the write finishes.
        editorHelper.commit();
    }


    public synchronized String getCurrentPirateID() {
        // Returns a built-in fallback string when no id has been stored.
        return prefHelper.getString("helper_checkin_current_pirate_id", "appota");
    }


    public synchronized void setDefaultDomain(String default_domain) {
        editorHelper.putString("helper_default_domain", default_domain);
        editorHelper.commit();
    }


    public synchronized String getDefaultDomain() {
        // Returns a built-in host name until setDefaultDomain has stored one.
        return prefHelper.getString("helper_default_domain", "api.sdkvendor.example");
    }


    public synchronized void setGameID(String gameID) {
        editorHelper.putString("helper_game_id", gameID);
        editorHelper.commit();
    }


    public synchronized String getGameID() {
        // Returns the placeholder "00000" when unset. The role and server getters further down use
        // the same fallback.
        return prefHelper.getString("helper_game_id", "00000");
    }


    /**
     * The key is the prefix plus app_id, so each app keeps its own count. For example, app_id
     * "123" gives "helper_number_alert_123". A null app_id becomes the text "null" in the key.
     */
    public synchronized void setNumberAlert(String app_id, int number) {
        editorHelper.putInt("helper_number_alert_" + app_id, number);
        editorHelper.commit();
    }


    public synchronized int getNumberAlert(String app_id) {
        // Returns 0 for an app that has no stored count.
        return prefHelper.getInt("helper_number_alert_" + app_id, 0);
    }


    /**
     * Uses its own prefix, so app_id "123" gives "helper_number_alert_login_123". This keeps it
     * apart from the plain count for the same id. The payment and setrole variants below follow
     * the same pattern.
     */
    public synchronized void setNumberAlertLogin(String app_id, int number) {
        editorHelper.putInt("helper_number_alert_login_" + app_id, number);
        editorHelper.commit();
    }


    public synchronized int getNumberAlertLogin(String app_id) {
        return prefHelper.getInt("helper_number_alert_login_" + app_id, 0);
    }


    public synchronized void setNumberAlertPayment(String app_id, int number) {
        editorHelper.putInt("helper_number_alert_payment_" + app_id, number);
        editorHelper.commit();
    }


    public synchronized int getNumberAlertPayment(String app_id) {
        return prefHelper.getInt("helper_number_alert_payment_" + app_id, 0);
    }


    public synchronized void setNumberAlertSetRole(String app_id, int number) {
        editorHelper.putInt("helper_number_alert_setrole_" + app_id, number);
        editorHelper.commit();
    }


    public synchronized int getNumberAlertSetRole(String app_id) {
        return prefHelper.getInt("helper_number_alert_setrole_" + app_id, 0);
    }


    /**
     * Stores the whole number under one fixed key with no range check.
     */
    public synchronized void setForceUpdateInfoQuickLogin(int rand_update_info) {
        editorHelper.putInt("helper_number_force_update_info_quick_login", rand_update_info);
        editorHelper.commit();
    }


    public synchronized int getForceUpdateInfoQuickLogin() {
        // When the key is absent, the fallback is read from SelriFen's forceUpdateInfoQuickLogin
        // field at call time. After clearForceUpdateInfoQuickLogin, this getter therefore follows
        // whatever that field holds at the moment of the call.
        return prefHelper.getInt("helper_number_force_update_info_quick_login", SelriFen.getInstance().forceUpdateInfoQuickLogin);
    }


    public synchronized void clearForceUpdateInfoQuickLogin() {
        // Takes a fresh editor from prefHelper instead of the shared one and commits only this
        // removal.
        prefHelper.edit().remove("helper_number_force_update_info_quick_login").commit();
    }


    /**
     * time_get is a boxed Long that putLong unboxes, so a null argument throws a
     * NullPointerException before anything is written. The login, payment and setrole variants
     * below behave the same way.
     */
    public synchronized void setRemainTimeAlert(String app_id, Long time_get) {
        editorHelper.putLong("helper_remain_time_alert_" + app_id, time_get);
        editorHelper.commit();
    }


    public synchronized Long getRemainTimeAlert(String app_id) {
        // getLong yields a primitive that is boxed on return, so the result is never null. An app
        // with no stored time gives 0.
        return prefHelper.getLong("helper_remain_time_alert_" + app_id, 0);
    }


    public synchronized void setRemainTimeAlertLogin(String app_id, Long time_get) {
        editorHelper.putLong("helper_remain_time_alert_login_" + app_id, time_get);
        editorHelper.commit();
    }


    public synchronized Long getRemainTimeAlertLogin(String app_id) {
        // Key example: app_id "9" reads "helper_remain_time_alert_login_9", separate from the
        // plain remain-time entry for the same id.
        return prefHelper.getLong("helper_remain_time_alert_login_" + app_id, 0);
    }


    public synchronized void setRemainTimeAlertPayment(String app_id, Long time_get) {
        editorHelper.putLong("helper_remain_time_alert_payment_" + app_id, time_get);
        editorHelper.commit();
    }


    public synchronized Long getRemainTimeAlertPayment(String app_id) {
        return prefHelper.getLong("helper_remain_time_alert_payment_" + app_id, 0);
    }


    public synchronized void setRemainTimeAlertSetRole(String app_id, Long time_get) {
        editorHelper.putLong("helper_remain_time_alert_setrole_" + app_id, time_get);
        editorHelper.commit();
    }


    public synchronized Long getRemainTimeAlertSetRole(String app_id) {
        return prefHelper.getLong("helper_remain_time_alert_setrole_" + app_id, 0);
    }


    public synchronized void setUserAlertID(String alert_id) {
        editorHelper.putString("helper_user_alert_id", alert_id);
        editorHelper.commit();
    }


    public synchronized String getUserAlertID() {
        // Returns an empty string when nothing has been stored.
        return prefHelper.getString("helper_user_alert_id", "");
    }


    public synchronized void setGmoDeviceId(String gmo_device_id) {
        // The stored id persists until clearGmoDeviceId removes the key, after which
        // getGmoDeviceId returns an empty string.
        editorHelper.putString("helper_gmo_device_id", gmo_device_id);
        editorHelper.commit();
    }


    public synchronized String getGmoDeviceId() {
        return prefHelper.getString("helper_gmo_device_id", "");
    }


    public synchronized void clearGmoDeviceId() {
        // Removes only this key, through a fresh editor, and leaves every other setting in place.
        prefHelper.edit().remove("helper_gmo_device_id").commit();
    }


    /**
     * Overwrites any earlier value. There is no per-id variant, so one package id is kept per
     * file.
     */
    public synchronized void setPackageId(String package_id) {
        editorHelper.putString("helper_package_id", package_id);
        editorHelper.commit();
    }


    public synchronized String getPackageId() {
        return prefHelper.getString("helper_package_id", "");
    }


    /**
     * The support contact getters below fall back to an empty string, so callers can test for ""
     * to see whether a value has arrived.
     */
    public synchronized void setSupportPhone(String support_phone) {
        editorHelper.putString("helper_support_phone", support_phone);
        editorHelper.commit();
    }


    public synchronized String getSupportPhone() {
        return prefHelper.getString("helper_support_phone", "");
    }


    public synchronized void setSupportWebsite(String support_website) {
        editorHelper.putString("helper_support_website", support_website);
        editorHelper.commit();
    }


    public synchronized String getSupportWebsite() {
        return prefHelper.getString("helper_support_website", "");
    }


    public synchronized void setSupportFbGroup(String support_fb_group) {
        editorHelper.putString("helper_support_fbgroup", support_fb_group);
        editorHelper.commit();
    }


    public synchronized String getSupportFbGroup() {
        return prefHelper.getString("helper_support_fbgroup", "");
    }


    public synchronized void setSupportFanpage(String support_fanpage) {
        editorHelper.putString("helper_support_fanpage", support_fanpage);
        editorHelper.commit();
    }


    public synchronized String getSupportFanpage() {
        return prefHelper.getString("helper_support_fanpage", "");
    }


    public synchronized void setSupportMessenger(String support_messenger) {
        editorHelper.putString("helper_support_messenger", support_messenger);
        editorHelper.commit();
    }


    public synchronized String getSupportMessenger() {
        return prefHelper.getString("helper_support_messenger", "");
    }


    public synchronized void setSupportEmail(String support_email) {
        editorHelper.putString("helper_support_email", support_email);
        editorHelper.commit();
    }


    public synchronized String getSupportEmail() {
        return prefHelper.getString("helper_support_email", "");
    }


    public synchronized void setSupportForgotPassword(String support_forgot_password) {
        editorHelper.putString("helper_support_forgot_password", support_forgot_password);
        editorHelper.commit();
    }


    public synchronized String getSupportForgotPassword() {
        // Unlike the phone, website, group, fanpage, messenger and email getters, which fall back
        // to an empty string, this getter falls back to a built-in address.
        return prefHelper.getString("helper_support_forgot_password", "https://id.sdkvendor.example/forgot_password");
    }


    public synchronized void setSupportRatingUrl(String support_rating_url) {
        editorHelper.putString("helper_support_rating_url", support_rating_url);
        editorHelper.commit();
    }


    public synchronized String getSupportRatingUrl() {
        // Also falls back to a built-in address rather than an empty string.
        return prefHelper.getString("helper_support_rating_url", "https://sdkvendor.example/");
    }


    /**
     * Most boolean flags in this class default to false when unset. Only the Facebook, Google and
     * quick-login options default to true.
     */
    public synchronized void setAgeWarningStatus(boolean status) {
        editorHelper.putBoolean("helper_age_warning_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getAgeWarningStatus() {
        // The primitive from getBoolean is boxed on return, so the Boolean is never null. The
        // other Boolean getters here work the same way.
        return prefHelper.getBoolean("helper_age_warning_status", false);
    }


    public synchronized void setAgeWarningImage(String image_url) {
        editorHelper.putString("helper_age_warning_image", image_url);
        editorHelper.commit();
    }


    public synchronized String getAgeWarningImage() {
        return prefHelper.getString("helper_age_warning_image", "");
    }


    public synchronized void setAgeWarningMessage(String message) {
        editorHelper.putString("helper_age_warning_message", message);
        editorHelper.commit();
    }


    public synchronized String getAgeWarningMessage() {
        return prefHelper.getString("helper_age_warning_message", "");
    }


    public synchronized void setFloatMenuJsonString(String json_string) {
        // Stores the JSON text as given. Nothing here parses or checks it, and an unset key reads
        // back as an empty string.
        editorHelper.putString("helper_floatmenu_jsonstring", json_string);
        editorHelper.commit();
    }


    public synchronized String getFloatMenuJsonString() {
        return prefHelper.getString("helper_floatmenu_jsonstring", "");
    }


    public synchronized void setLang(String lang) {
        editorHelper.putString("helper_lang", lang);
        editorHelper.commit();
    }


    public synchronized String getLang() {
        // Falls back to "vi" when no language has been saved.
        return prefHelper.getString("helper_lang", "vi");
    }


    public synchronized void clearData() {
    }


    public synchronized void setQuickLoginUsername(String quick_login_username) {
        editorHelper.putString("helper_quick_login_username", quick_login_username);
        editorHelper.commit();
    }


    public synchronized String getQuickLoginUsername() {
        return prefHelper.getString("helper_quick_login_username", "");
    }


    /**
     * Removing the key makes getQuickLoginUsername return an empty string again.
     */
    public synchronized void clearQuickLoginUsername() {
        prefHelper.edit().remove("helper_quick_login_username").commit();
    }


    public synchronized void setQuickLoginPassword(String quick_login_password) {

        // getBytes uses the platform default charset, which is UTF-8 on Android. A null password
        // throws here before anything is written.
        byte[] data = quick_login_password.getBytes();
        // Base64.DEFAULT adds a trailing line break, so "abc" is stored as "YWJj" followed by a
        // newline.
        byte[] base64 = Base64.encode(data, Base64.DEFAULT);
        editorHelper.putString("helper_quick_login_password", new String(base64));
        editorHelper.commit();
    }


    public synchronized String getQuickLoginPassword() {
        // Returns the stored text unchanged, so after setQuickLoginPassword the caller gets the
        // Base64 form, trailing line break included. Base64.decode with DEFAULT flags turns it
        // back into the original bytes.
        return prefHelper.getString("helper_quick_login_password", "");
    }


    public synchronized void clearQuickLoginPassword() {
        // Removes the encoded password through a fresh editor, so the getter returns an empty
        // string afterwards.
        prefHelper.edit().remove("helper_quick_login_password").commit();
    }


    public synchronized void setIsSignAppInvalid(boolean is_sign_app_invalid) {
        editorHelper.putBoolean("helper_is_sign_app_invalid", is_sign_app_invalid);
        editorHelper.commit();
    }


    public synchronized Boolean getIsSignAppInvalid() {
        // Reads false until setIsSignAppInvalid(true) has been called.
        return prefHelper.getBoolean("helper_is_sign_app_invalid", false);
    }


    public synchronized void setCacheLoginSessionUserID(String userid) {
        editorHelper.putString("helper_cache_login_session_userid", userid);
        editorHelper.commit();
    }


    public synchronized String getCacheLoginSessionUserID() {
        return prefHelper.getString("helper_cache_login_session_userid", "");
    }


    public synchronized void clearCacheLoginSessionUserID() {
        // The user id and username are cleared by separate methods, so clearing one leaves the
        // other cached.
        prefHelper.edit().remove("helper_cache_login_session_userid").commit();
    }


    public synchronized void setCacheLoginSessionUsername(String username) {
        editorHelper.putString("helper_cache_login_session_username", username);
        editorHelper.commit();
    }


    public synchronized String getCacheLoginSessionUsername() {
        return prefHelper.getString("helper_cache_login_session_username", "");
    }


    public synchronized void clearCacheLoginSessionUsername() {
        prefHelper.edit().remove("helper_cache_login_session_username").commit();
    }


    public synchronized void setGoogleAdvertising(String google_advertising) {
        editorHelper.putString("helper_google_advertising", google_advertising);
        editorHelper.commit();
    }


    public synchronized String getGoogleAdvertising() {
        return prefHelper.getString("helper_google_advertising", "");
    }


    public synchronized void setOptionFacebook(boolean option_facebook) {
        editorHelper.putBoolean("helper_option_facebook", option_facebook);
        editorHelper.commit();
    }


    public synchronized Boolean getOptionFacebook() {
        // Defaults to true, so this option counts as enabled until a false value is stored. The
        // Google and quick-login options behave the same.
        return prefHelper.getBoolean("helper_option_facebook", true);
    }


    public synchronized void setOptionGoogle(boolean option_google) {
        editorHelper.putBoolean("helper_option_google", option_google);
        editorHelper.commit();
    }


    public synchronized Boolean getOptionGoogle() {
        return prefHelper.getBoolean("helper_option_google", true);
    }


    public synchronized void setOptionQuickLogin(boolean option_quick_login) {
        editorHelper.putBoolean("helper_option_quick_login", option_quick_login);
        editorHelper.commit();
    }


    public synchronized Boolean getOptionQuickLogin() {
        return prefHelper.getBoolean("helper_option_quick_login", true);
    }


    public synchronized void setFirebaseToken(String firebase_token) {
        editorHelper.putString("helper_firebase_token", firebase_token);
        editorHelper.commit();
    }


    public synchronized String getFirebaseToken() {
        return prefHelper.getString("helper_firebase_token", "");
    }


    public synchronized void setTerms(String terms) {
        editorHelper.putString("helper_terms", terms);
        editorHelper.commit();
    }


    public synchronized String getTerms() {
        // Returns a built-in address until setTerms stores another.
        return prefHelper.getString("helper_terms", "https://sdkvendor.example/privacy.html");
    }


    public synchronized void setClickPopupLimit(String pirate_id, int click_popup_limit) {
        // The pirate_id is appended directly to the prefix with no separator. For example,
        // pirate_id "7" gives "helper_click_popup_limit7", and getClickPopupLimit builds the same
        // key.
        editorHelper.putInt("helper_click_popup_limit" + pirate_id, click_popup_limit);
        editorHelper.commit();
    }


    public synchronized int getClickPopupLimit(String pirate_id) {
        // Returns 0 for a pirate id with no stored limit.
        return prefHelper.getInt("helper_click_popup_limit" + pirate_id, 0);
    }


    public synchronized void setIsNotShowToday(String pirate_id, boolean is_not_show_today) {
        // Key example: pirate_id "7" gives "helper_is_not_show_today_7", so each id has its own
        // flag.
        editorHelper.putBoolean("helper_is_not_show_today_" + pirate_id, is_not_show_today);
        editorHelper.commit();
    }


    public synchronized Boolean getIsNotShowToday(String pirate_id) {
        return prefHelper.getBoolean("helper_is_not_show_today_" + pirate_id, false);
    }


    public synchronized void clearIsNotShowToday(String pirate_id) {
        prefHelper.edit().remove("helper_is_not_show_today_" + pirate_id).commit();
    }


    public synchronized void setTimeNotShowToday(String pirate_id, int time_get) {
        // Stores time_get plus 86400 rather than the value passed, so an input of 1000 is saved as
        // 87400. Under int arithmetic, inputs above Integer.MAX_VALUE minus 86400 wrap to a
        // negative number.
        editorHelper.putInt("helper_time_not_show_today_" + pirate_id, time_get + 86400);
        editorHelper.commit();
    }


    public synchronized int getTimeNotShowToday(String pirate_id) {
        // Returns the shifted value as stored, for example 87400 after setTimeNotShowToday(id,
        // 1000). Returns 0 when nothing is stored or after clearTimeNotShowToday.
        return prefHelper.getInt("helper_time_not_show_today_" + pirate_id, 0);
    }


    public synchronized void clearTimeNotShowToday(String pirate_id) {
        // Removes the entry only for the given pirate_id. Entries for other ids stay.
        prefHelper.edit().remove("helper_time_not_show_today_" + pirate_id).commit();
    }


    public synchronized void setFloatButtonInboxStatus(boolean status) {
        // The inbox, invite code, support, news, event and GC button flags each have their own key
        // and all read false until set.
        editorHelper.putBoolean("helper_float_button_inbox_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonInboxStatus() {
        return prefHelper.getBoolean("helper_float_button_inbox_status", false);
    }


    public synchronized void setFloatButtonInviteCodeStatus(boolean status) {
        editorHelper.putBoolean("helper_float_button_ic_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonInviteCodeStatus() {
        return prefHelper.getBoolean("helper_float_button_ic_status", false);
    }


    public synchronized void setFloatButtonSupportStatus(boolean status) {
        editorHelper.putBoolean("helper_float_button_sp_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonSupportStatus() {
        return prefHelper.getBoolean("helper_float_button_sp_status", false);
    }


    public synchronized void setFloatButtonNewsStatus(boolean status) {
        editorHelper.putBoolean("helper_float_button_news_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonNewsStatus() {
        return prefHelper.getBoolean("helper_float_button_news_status", false);
    }


    public synchronized void setFloatButtonEventStatus(boolean status) {
        editorHelper.putBoolean("helper_float_button_event_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonEventStatus() {
        return prefHelper.getBoolean("helper_float_button_event_status", false);
    }


    public synchronized void setFloatButtonGCStatus(boolean status) {
        editorHelper.putBoolean("helper_float_button_gc_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getFloatButtonGCStatus() {
        return prefHelper.getBoolean("helper_float_button_gc_status", false);
    }


    public synchronized void setFloatButtonNewsLink(String link) {
        // The news, event, IC, GC and support link getters each fall back to an empty string when
        // no link has been stored.
        editorHelper.putString("helper_float_button_news_link", link);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonNewsLink() {
        return prefHelper.getString("helper_float_button_news_link", "");
    }


    public synchronized void setFloatButtonEventLink(String link) {
        editorHelper.putString("helper_float_button_event_link", link);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonEventLink() {
        return prefHelper.getString("helper_float_button_event_link", "");
    }


    public synchronized void setFloatButtonICLink(String link) {
        editorHelper.putString("helper_float_button_ic_link", link);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonICLink() {
        return prefHelper.getString("helper_float_button_ic_link", "");
    }


    public synchronized void setFloatButtonGCLink(String link) {
        editorHelper.putString("helper_float_button_gc_link", link);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonGCLink() {
        return prefHelper.getString("helper_float_button_gc_link", "");
    }


    public synchronized void setFloatButtonSupportLink(String link) {
        editorHelper.putString("helper_float_button_support_link", link);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonSupportLink() {
        return prefHelper.getString("helper_float_button_support_link", "");
    }


    public synchronized void setFloatButtonSupportIcon(String url) {
        editorHelper.putString("helper_float_button_support_icon", url);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonSupportIcon() {
        return prefHelper.getString("helper_float_button_support_icon", "");
    }


    public synchronized void setFloatButtonStartupMenu(int status) {
        editorHelper.putInt("helper_float_button_start_up_menu", status);
        editorHelper.commit();
    }


    public synchronized int getFloatButtonStartupMenu() {
        // Falls back to 1 when unset, while the duration and width getters below fall back to 0.
        return prefHelper.getInt("helper_float_button_start_up_menu", 1);
    }


    public synchronized void setFloatButtonStartupMenuType(String menu_type) {
        editorHelper.putString("helper_float_button_start_up_menu_type", menu_type);
        editorHelper.commit();
    }


    public synchronized String getFloatButtonStartupMenuType() {
        // Falls back to "sp" when no menu type has been stored.
        return prefHelper.getString("helper_float_button_start_up_menu_type", "sp");
    }


    public synchronized void setAWStatus(boolean status) {
        editorHelper.putBoolean("helper_aw_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean getAWStatus() {
        return prefHelper.getBoolean("helper_aw_status", false);
    }


    public synchronized void setDebug(boolean status) {
        editorHelper.putBoolean("helper_is_debug", status);
        editorHelper.commit();
    }


    public synchronized Boolean isDebug() {
        // Reads the stored debug flag, which is false until setDebug(true) has been called.
        return prefHelper.getBoolean("helper_is_debug", false);
    }


    public synchronized void set18LogoStatus(boolean status) {
        editorHelper.putBoolean("helper_18_logo_status", status);
        editorHelper.commit();
    }


    public synchronized Boolean get18LogoStatus() {
        return prefHelper.getBoolean("helper_18_logo_status", false);
    }


    public synchronized void set18LogoImage(String image_url) {
        editorHelper.putString("helper_18_logo_image", image_url);
        editorHelper.commit();
    }


    public synchronized String get18LogoImage() {
        return prefHelper.getString("helper_18_logo_image", "");
    }


    public synchronized void setFloat18PlusDuration(int duration) {
        editorHelper.putInt("helper_float_18_plus_duration", duration);
        editorHelper.commit();
    }


    public synchronized int getFloat18PlusDuration() {
        // Falls back to 0 when unset. The inbox duration getter below falls back to 300 instead.
        return prefHelper.getInt("helper_float_18_plus_duration", 0);
    }


    public synchronized void setInboxDuration(int duration) {
        editorHelper.putInt("helper_inbox_duration", duration);
        editorHelper.commit();
    }


    public synchronized int getInboxDuration() {
        return prefHelper.getInt("helper_inbox_duration", 300);
    }


    public synchronized void setSDKButtonMessageId(String message_id) {
        editorHelper.putString("helper_sdk_button_message_id", message_id);
        editorHelper.commit();
    }


    public synchronized String getSDKButtonMessageId() {
        return prefHelper.getString("helper_sdk_button_message_id", "");
    }


    public synchronized void clearSDKButtonMessageId() {
        // Removes only the message id key, so the getter returns an empty string afterwards.
        prefHelper.edit().remove("helper_sdk_button_message_id").commit();
    }


    public synchronized void setNotificationTopShowTime(String date, long showTime) {
        // The key includes the caller's date string, so each distinct date string gets its own
        // entry. For example, date "d1" writes "helper_notification_top_show_d1".
        editorHelper.putLong("helper_notification_top_show_" + date, showTime);
        editorHelper.commit();
    }


    public synchronized long getNotificationTopShowTime(String date) {
        // Returns 0 for a date string that has no recorded show time.
        return prefHelper.getLong("helper_notification_top_show_" + date, 0);
    }


    public synchronized void setSDKButtonContentWidth(int width) {
        editorHelper.putInt("helper_sdk_button_content_width", width);
        editorHelper.commit();
    }


    public synchronized int getSDKButtonContentWidth() {
        return prefHelper.getInt("helper_sdk_button_content_width", 0);
    }


    public synchronized void setFloat18PlusMessage(String message) {
        editorHelper.putString("helper_float_18_plus_message", message);
        editorHelper.commit();
    }


    public synchronized String getFloat18PlusMessage() {
        return prefHelper.getString("helper_float_18_plus_message", "");
    }


    public synchronized void setFloat18PlusOpacity(String opacity) {
        // Opacity is stored as text and is not parsed or range-checked here.
        editorHelper.putString("helper_float_18_plus_opacity", opacity);
        editorHelper.commit();
    }


    public synchronized String getFloat18PlusOpacity() {
        // Falls back to the string "1", as does the SDK icon opacity getter.
        return prefHelper.getString("helper_float_18_plus_opacity", "1");
    }


    public synchronized void setFloat18PlusIcon(String icon) {
        editorHelper.putString("helper_float_18_plus_icon", icon);
        editorHelper.commit();
    }


    public synchronized String getFloat18PlusIcon() {
        return prefHelper.getString("helper_float_18_plus_icon", "");
    }


    public synchronized void setSDKLogo(String logo) {
        editorHelper.putString("helper_sdk_logo", logo);
        editorHelper.commit();
    }


    public synchronized String getSDKLogo() {
        return prefHelper.getString("helper_sdk_logo", "");
    }


    public synchronized void setFloatSDKIcon(String icon) {
        editorHelper.putString("helper_float_sdk_icon", icon);
        editorHelper.commit();
    }


    public synchronized String getFloatSDKIcon() {
        return prefHelper.getString("helper_float_sdk_icon", "");
    }


    public synchronized void setFloatSDKOpacity(String opacity) {
        editorHelper.putString("helper_float_sdk_opacity", opacity);
        editorHelper.commit();
    }


    public synchronized String getFloatSDKOpacity() {
        return prefHelper.getString("helper_float_sdk_opacity", "1");
    }


    public synchronized void setRoleName(String role_name) {
        editorHelper.putString("helper_role_name", role_name);
        editorHelper.commit();
    }


    public synchronized String getRoleName() {
        // Role name, role id, server name and server id all fall back to "00000" when unset.
        return prefHelper.getString("helper_role_name", "00000");
    }


    public synchronized void setRoleId(String role_id) {
        editorHelper.putString("helper_role_id", role_id);
        editorHelper.commit();
    }


    public synchronized String getRoleId() {
        return prefHelper.getString("helper_role_id", "00000");
    }


    public synchronized void setServerName(String server_name) {
        editorHelper.putString("helper_server_name", server_name);
        editorHelper.commit();
    }


    public synchronized String getServerName() {
        return prefHelper.getString("helper_server_name", "00000");
    }


    public synchronized void setServerId(String server_id) {
        editorHelper.putString("helper_server_id", server_id);
        editorHelper.commit();
    }


    public synchronized String getServerId() {
        return prefHelper.getString("helper_server_id", "00000");
    }


    public synchronized void setProfileUrl(String profile_url) {
        editorHelper.putString("helper_profile_url", profile_url);
        editorHelper.commit();
    }


    public synchronized String getProfileUrl() {
        // Returns an empty string until a profile URL is stored.
        return prefHelper.getString("helper_profile_url", "");
    }


    //setting lưu thời gian tạo của list news
    public synchronized void setListNewsCreatedAt(long created_at) {
        // clearSDKButtonNotiCheck removes this key, after which getListNewsCreatedAt returns 0.
        editorHelper.putLong("list_news_created", created_at);
        editorHelper.commit();
    }


    //getting thời gian tạo của list news
    public synchronized long getListNewsCreatedAt() {
        return prefHelper.getLong("list_news_created", 0);
    }


    //setting lưu link url tin tức của list
    public synchronized void setListNewsUrl(String url) {
        // This URL is not among the keys that clearSDKButtonNotiCheck removes, so it survives that
        // reset.
        editorHelper.putString("list_news_url", url);
        editorHelper.commit();
    }


    //getting link url tin tức của list
    public synchronized String getListNewsUrl() {
        return prefHelper.getString("list_news_url", "");
    }


    //setting trình duyệt mặc định của điện thoại.
    public synchronized void setSupportBrowser(String browser) {
        // Stored as given under a key without the helper_ prefix used by most other keys.
        editorHelper.putString("support_browser", browser);
        editorHelper.commit();
    }


    //getting trình duyệt mặc định của điện thoại
    public synchronized String getSupportBrowser() {
        return prefHelper.getString("support_browser", "");
    }


    //setting lưu tin force update
    public synchronized void setForceUpdateInfo(String message) {
        // This text is kept under its own key, separate from the int read by
        // getForceUpdateInfoQuickLogin, and clearForceUpdateInfoQuickLogin does not touch it.
        editorHelper.putString("force_update_info", message);
        editorHelper.commit();
    }


    //getting tin force update
    public synchronized String getForceUpdateInfo() {
        return prefHelper.getString("force_update_info", "");
    }


    //setting thông báo nổi bật
    public synchronized void setFloatButtonNoti(String status) {
        // The test ignores case, so "on", "ON" and "On" store true. Any other text, including
        // "off" or "", stores false, and a null status throws before anything is written.
        if (status.equalsIgnoreCase("on"))
            editorHelper.putBoolean("floatButtonNoti", true);
        else editorHelper.putBoolean("floatButtonNoti", false);

        editorHelper.commit();
    }


    //getting thông báo nổi bật
    public synchronized boolean getFloatButtonNoti() {
        return prefHelper.getBoolean("floatButtonNoti", false);
    }


    //setting tin nhắn cho float button
    public synchronized void setFloatButtonMsg(String msg) {
        // Removed by clearSDKButtonNotiCheck, after which the getter returns an empty string.
        editorHelper.putString("floatButtonMsg", msg);
        editorHelper.commit();
    }


    //getting tin nhắn cho float button
    public synchronized String getFloatButtonMsg() {
        return prefHelper.getString("floatButtonMsg", "");
    }


    //setting thời gian hiển thị hiệu ứng tin nhắn của float button
    public synchronized void setFloatButtonMsgInterval(int value) {
        // Stored without a range check and read back as 0 when unset or after
        // clearSDKButtonNotiCheck.
        editorHelper.putInt("floatButtonMsgInterval", value);
        editorHelper.commit();
    }


    //getting thời gian hiển thị hiệu ứng tin nhắn của float button
    public synchronized int getFloatButtonMsgInterval() {
        return prefHelper.getInt("floatButtonMsgInterval", 0);
    }


    //setting badge
    public synchronized void setShowBadge(boolean isBadge) {
        // The key is the literal "setShowBadge", which isShowBadge and clearSDKButtonNotiCheck
        // both use.
        editorHelper.putBoolean("setShowBadge", isBadge);
        editorHelper.commit();
    }


    //getting badge
    public synchronized boolean isShowBadge() {
        return prefHelper.getBoolean("setShowBadge", false);
    }


    //clear toàn bộ những data check notify
    public synchronized void clearSDKButtonNotiCheck() {
        // Each removal is committed on its own, so the five keys are written out one at a time.
        // Afterwards the created time and interval read 0, the noti and badge flags read false,
        // and the message is empty. The list news URL is left untouched.
        editorHelper.remove("list_news_created").commit();
        editorHelper.remove("floatButtonNoti").commit();
        editorHelper.remove("floatButtonMsg").commit();
        editorHelper.remove("floatButtonMsgInterval").commit();
        editorHelper.remove("setShowBadge").commit();
    }


    // Region code (e.g. "VN") the server located the device in; "" when unknown.
    public synchronized void setCountryCodeFromService(String countryCode) {
        editorHelper.putString("helper_country_code_from_service", countryCode);
        editorHelper.commit();
    }


    public synchronized String getCountryCodeFromService() {
        return prefHelper.getString("helper_country_code_from_service", "");
    }


}
