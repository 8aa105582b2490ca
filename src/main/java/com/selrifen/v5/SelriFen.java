/*
 * A singleton facade that the game drives. configure runs the key checks, sets up preferences,
 * networking, tracking and billing, registers with EventBus for events posted by the SDK's
 * screens, and starts the server-settings requests. Login state is kept in the encrypted
 * preferences, and server settings in GamotaPreferencesHelper. Screens open on the configured
 * activity through ScreenUtil. configure must run before the other calls, since they use the
 * fields it sets. Most methods return this so calls can be chained.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.IAPMakeHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.exception.SDKException;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.AFTracking;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.widget.Floating18Plus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The SDK as the game sees it. configure once with the game's activity; every screen opens on top
 * of that activity and every result comes back through sdkCallback.
 */
public class SelriFen implements GMOGame {
    /**
     * Created on the first getInstance call; the method is synchronized, so two threads get the
     * same instance.
     */
    private static SelriFen instance;

    /**
     * Public and possibly null; each place in this class that calls it checks for null first.
     */
    public GMOSDKCallback sdkCallback;
    /** Adjust event tokens by event name, from the server; null until loaded. */
    public static JSONObject adjustConfigObj;
    /**
     * 0 until the config reply has the key; a reply without it keeps the current value.
     */
    public int forceUpdateInfoQuickLogin = 0;

    private Activity activity;
    private GamotaPreferencesHelper preferenceHelper;
    private EncryptedPreferences encryptedPreferences;
    private NetworkOperator networkOperator;
    private IAPMakeHelper iapMakeHelper;
    private Floating18Plus floating18Plus;
    /**
     * Remembered because the 18+ widget may be created after the game sets visibility; applyConfig
     * builds it from this value.
     */
    private boolean isSDKButtonVisible = true;

    public static synchronized SelriFen getInstance() {
        if (instance == null) {
            instance = new SelriFen();
        }
        return instance;
    }

    @Override
    public SelriFen configure(Activity activity, GMOSDKCallback callback) throws SDKException {
        // The checks run before any field is set, so if one throws SDKException the instance is
        // left unconfigured.
        GMOSDKException.gamotaAPIKeyException(activity);
        GMOSDKException.appsflyerKeyException(activity);
        GMOSDKException.gamotaFacebookAppIDException(activity);
        this.activity = activity;
        this.sdkCallback = callback;
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(activity);
        encryptedPreferences = new EncryptedPreferences.Builder(activity).withEncryptionPassword("thisisverysecure").build();
        networkOperator = NetworkOperator.getInstance().init(activity);
        AFTracking.init(activity);
        Tracking.getInstance().init(activity).trackAppOpen();
        iapMakeHelper = new IAPMakeHelper();
        iapMakeHelper.init(activity);
        iapMakeHelper.initBillingClient();
        iapMakeHelper.queryPurchasesAsync();
        // Registered after every field is set, because the event handlers use activity and
        // preferenceHelper.
        EventBus.getDefault().register(this);
        // Last, since the callbacks use networkOperator and preferenceHelper. Replies come back
        // asynchronously, so the server settings are not yet stored when configure returns.
        loadServerConfig();
        return this;
    }

    // ---- server settings ----

    private abstract class DataCallback extends CancelableCallback<ResponseBody> {
        abstract void onData(Object data) throws JSONException;

        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            // onData runs only for replies with errorCode 0 and a data member. A missing errorCode
            // reads as -1, and that reply, like any other failure, is dropped without notice. A
            // JSONException thrown inside onData is printed.
            JSONObject body = JsonUtil.getResponseData(response);
            try {
                if (body != null && body.optInt("errorCode", -1) == 0 && body.has("data")) {
                    onData(body.get("data"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadServerConfig() {
        // Popups are requested only after the config has been applied, so popup filtering and
        // screens see the new settings. The other three requests run in parallel, with no order
        // among them.
        networkOperator.getConfig(new DataCallback() {
            @Override
            void onData(Object data) throws JSONException {
                applyConfig((JSONObject) data);
                networkOperator.getPopup(new DataCallback() {
                    @Override
                    void onData(Object data) throws JSONException {
                        // Only popups of action type "open" are shown at startup.
                        showPopups((JSONArray) data, "open");
                    }
                });
            }
        });
        networkOperator.getSupport(new DataCallback() {
            @Override
            void onData(Object data) {
                JSONObject support = (JSONObject) data;
                preferenceHelper.setSupportPhone(support.optString("phone"));
                preferenceHelper.setSupportWebsite(support.optString("website"));
                preferenceHelper.setSupportFbGroup(support.optString("fbgroup"));
                preferenceHelper.setSupportFanpage(support.optString("fanpage"));
                preferenceHelper.setSupportMessenger(support.optString("messenger"));
                preferenceHelper.setSupportEmail(support.optString("email"));
            }
        });
        networkOperator.floatButtonConfig(new DataCallback() {
            @Override
            void onData(Object data) {
                JSONObject floatButton = (JSONObject) data;
                preferenceHelper.setFloatButtonInboxStatus(floatButton.optBoolean("inbox_status"));
                preferenceHelper.setFloatButtonInviteCodeStatus(floatButton.optBoolean("ic_status"));
                preferenceHelper.setFloatButtonSupportStatus(floatButton.optBoolean("sp_status"));
                preferenceHelper.setFloatButtonNewsStatus(floatButton.optBoolean("news_status"));
                preferenceHelper.setFloatButtonEventStatus(floatButton.optBoolean("event_status"));
                preferenceHelper.setFloatButtonGCStatus(floatButton.optBoolean("gc_status"));
                preferenceHelper.setFloatButtonNewsLink(floatButton.optString("news_link"));
                preferenceHelper.setFloatButtonEventLink(floatButton.optString("event_link"));
                preferenceHelper.setFloatButtonICLink(floatButton.optString("ic_link"));
                preferenceHelper.setFloatButtonGCLink(floatButton.optString("gc_link"));
                preferenceHelper.setFloatButtonSupportLink(floatButton.optString("support_link"));
                preferenceHelper.setFloatButtonSupportIcon(floatButton.optString("support_icon"));
                // Absent keys give start-up menu 1, menu type "sp" and an inbox duration of 300.
                preferenceHelper.setFloatButtonStartupMenu(floatButton.optInt("start_up_menu", 1));
                preferenceHelper.setFloatButtonStartupMenuType(floatButton.optString("start_up_menu_type", "sp"));
                preferenceHelper.setInboxDuration(floatButton.optInt("inbox_duration", 300));
            }
        });
        networkOperator.getAdjustConfig(new DataCallback() {
            @Override
            void onData(Object data) {
                // Stored in a static; until this reply arrives, trackVipArchived sends a null
                // token.
                adjustConfigObj = (JSONObject) data;
            }
        });
    }

    private void applyConfig(JSONObject config) {
        // These four keys fall back to the stored value, so a missing key keeps the old setting.
        // The plain optString calls below overwrite their settings with "" when the key is
        // missing.
        preferenceHelper.setLang(config.optString("lang", preferenceHelper.getLang()));
        // optBoolean defaults to false, so a reply without "debug" turns debug off.
        preferenceHelper.setDebug(config.optBoolean("debug"));
        preferenceHelper.setTerms(config.optString("terms", preferenceHelper.getTerms()));
        preferenceHelper.setSupportForgotPassword(config.optString("forgot_password", preferenceHelper.getSupportForgotPassword()));
        preferenceHelper.setSupportRatingUrl(config.optString("rating_url", preferenceHelper.getSupportRatingUrl()));
        preferenceHelper.setProfileUrl(config.optString("profile_url"));
        preferenceHelper.setSupportBrowser(config.optString("support_browser"));
        preferenceHelper.setCountryCodeFromService(config.optString("country_code"));
        preferenceHelper.setListNewsUrl(config.optString("news_url"));
        forceUpdateInfoQuickLogin = config.optInt("force_update_info_quick_login", forceUpdateInfoQuickLogin);
        JSONObject option = config.optJSONObject("option");
        // Without an option block the stored login options stay. With one, each option missing
        // from it defaults to true.
        if (option != null) {
            preferenceHelper.setOptionFacebook(option.optBoolean("facebook", true));
            preferenceHelper.setOptionGoogle(option.optBoolean("google", true));
            preferenceHelper.setOptionQuickLogin(option.optBoolean("quick_login", true));
        }
        JSONObject logo = config.optJSONObject("logo18");
        if (logo != null) {
            preferenceHelper.set18LogoStatus(logo.optBoolean("status"));
            preferenceHelper.set18LogoImage(logo.optString("image"));
        }
        JSONObject age = config.optJSONObject("age_warning");
        if (age != null) {
            preferenceHelper.setAWStatus(age.optBoolean("status"));
            preferenceHelper.setFloat18PlusMessage(age.optString("message"));
            preferenceHelper.setFloat18PlusIcon(age.optString("icon"));
            preferenceHelper.setFloat18PlusOpacity(age.optString("opacity", "1"));
            preferenceHelper.setFloat18PlusDuration(age.optInt("duration"));
        }
        // The widget is created at most once per instance, and only when the age-warning status is
        // on; later configs do not rebuild it.
        if (preferenceHelper.getAWStatus() && floating18Plus == null) {
            floating18Plus = new Floating18Plus(activity, !isSDKButtonVisible, false);
            Tracking.getInstance().init(activity).trackSDKButtonShow();
        }
    }

    /**
     * Opens the server popups of one action type ({"alertID", "type": screen name, "actionType",
     * "clickLimit"}); a popup closed with "do not show today" stays away until its time has
     * passed, and one clicked clickLimit times no longer shows.
     */
    private void showPopups(JSONArray popups, String actionType) throws JSONException {
        // Each popup is checked in order and skipped on the first rule that fails; the rest open
        // one after another.
        for (int i = 0; i < popups.length(); i++) {
            JSONObject popup = popups.getJSONObject(i);
            String id = popup.optString("alertID");
            if (!actionType.equals(popup.optString("actionType", "open"))) {
                continue;
            }
            // A popup marked "not today" is skipped while its stored time is later than now. Once
            // the current time passes it, the popup shows again.
            if (preferenceHelper.getIsNotShowToday(id) && preferenceHelper.getTimeNotShowToday(id) > Util.getTimeStamp()) {
                continue;
            }
            int clickLimit = popup.optInt("clickLimit", 0);
            // A limit of 0, or no limit key, means no limit. For example, with clickLimit 3 and 3
            // recorded clicks, the popup is skipped.
            if (clickLimit > 0 && preferenceHelper.getClickPopupLimit(id) >= clickLimit) {
                continue;
            }
            // The screen gets the whole popup JSON, and the action type it was shown for; a
            // missing "type" throws JSONException to the caller.
            ScreenUtil.showPopupView(activity, popup.getString("type"), popup.toString(), actionType);
        }
    }

    // ---- events the screens post ----

    @Subscriber(tag = "LoginSuccess")
    private void onLoginSuccess(GMOUserLoginResult result) {
        // Tracking runs before the game is told, so the customer id is set before the game reacts
        // to the login.
        AFTracking.setCustomerUserId(preferenceHelper);
        AFTracking.trackEventLogin(activity, result, preferenceHelper);
        Tracking.setUserProperty(FirebaseAnalytics.getInstance(activity), preferenceHelper);
        if (sdkCallback != null) {
            sdkCallback.onUserLoginSuccess(result);
        }
    }

    @Subscriber(tag = "CloseLoginViewSuccess")
    private void onCloseLoginView(String unused) {
        if (sdkCallback != null) {
            sdkCallback.onCloseLoginView();
        }
    }

    @Subscriber(tag = "EventLogout")
    private void onEventLogout(Boolean unused) {
        // logout itself posts "Logout" and tells the game.
        logout();
    }

    @Subscriber(tag = "ShowModuleFromPopup")
    private void onShowModuleFromPopup(String openType) {
        ScreenUtil.showModuleView(activity, openType, preferenceHelper);
    }

    // ---- GMOGame ----

    @Override
    public SelriFen showLoginView() {
        Tracking.getInstance().init(activity).trackLoginShow();
        ScreenUtil.showLoginView(activity);
        return this;
    }

    /** When on, a session stored from an earlier run is handed to the game as a login. */
    @Override
    public SelriFen setKeepLoginSession(boolean isKeepLoginSession) {
        // Acts only when keeping is on and a login is stored. The result is read now, and the
        // callback is posted to the main looper, so the game hears of the login after this call
        // returns, even when called on the main thread.
        if (isKeepLoginSession && isUserLoggedIn()) {
            Tracking.getInstance().init(activity).trackKeepLogin();
            final GMOUserLoginResult result = getUserInfo();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (sdkCallback != null) {
                        sdkCallback.onUserLoginSuccess(result);
                    }
                }
            });
        }
        return this;
    }

    @Override
    public SelriFen setAutoShowLoginDialog(boolean isAutoShowLoginDialog) {
        // Opens the login view only when no login is stored.
        if (isAutoShowLoginDialog && !isUserLoggedIn()) {
            showLoginView();
        }
        return this;
    }

    @Override
    public SelriFen setHideWelcomeView(boolean isHideWelcomeView) {
        // The flag is ignored.
        return this;
    }

    @Override
    public SelriFen switchAccount() {
        Tracking.getInstance().init(activity).trackSwitchAccount();
        // Logging out first means the login view opens with the stored session already cleared.
        logout();
        return showLoginView();
    }

    @Override
    public boolean isUserLoggedIn() {
        // False before configure, since the encrypted preferences are not yet built.
        return encryptedPreferences != null && encryptedPreferences.getBoolean("isLogin", false);
    }

    /** Shows or hides the floating button (the 18+ icon, when the server has it on). */
    @Override
    public SelriFen setSDKButtonVisibility(boolean isSDKWidgetVisibility) {
        this.isSDKButtonVisible = isSDKWidgetVisibility;
        // Before the widget exists, only the flag changes, and applyConfig uses that flag when it
        // creates the widget.
        if (floating18Plus != null) {
            floating18Plus.setVisibility(isSDKWidgetVisibility);
        }
        return this;
    }

    @Override
    public SelriFen showUserInfoView() {
        if (isUserLoggedIn()) {
            // Quick-login accounts go to the forced info-update screen instead of the user view.
            if (encryptedPreferences.getString("loginType", "").equals("login_quick")) {
                ScreenUtil.showForceUpdateUserInfo(activity, true);
            } else {
                ScreenUtil.showUserView(activity, 0, 0);
            }
        }
        return this;
    }

    @Override
    public SelriFen showRegisterView() {
        ScreenUtil.showRegisterView(activity);
        return this;
    }

    /** The logged-in user, or null when no one is logged in. */
    @Override
    public GMOUserLoginResult getUserInfo() {
        if (!isUserLoggedIn()) {
            return null;
        }
        return Util.createLoginResult(activity, encryptedPreferences);
    }

    /** Ends the session here and on the server, then tells the game. */
    @Override
    public SelriFen logout() {
        // Both values are read before the store is cleared below: the token for the server call,
        // the name for the game's callback.
        String accessToken = encryptedPreferences.getString("accessToken", "");
        String userName = encryptedPreferences.getString("userName", "");
        Tracking.getInstance().init(activity).trackLogout();
        // The server is called only when there is a token, and its reply is ignored. The local
        // data is cleared immediately, without waiting for it.
        if (!TextUtils.isEmpty(accessToken)) {
            networkOperator.init(activity).logout(accessToken, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
        // Role fields are reset to "00000", not "".
        encryptedPreferences.edit()
                .putBoolean("isLogin", false)
                .putString("accessToken", "")
                .putString("verifyToken", "")
                .putString("userId", "")
                .putString("userName", "")
                .putString("userEmail", "")
                .putString("loginType", "")
                .putString("roleId", "00000")
                .putString("roleName", "00000")
                .putString("serverId", "00000")
                .putString("serverName", "00000")
                .apply();
        // Posted on the event bus before the game's callback runs.
        EventBus.getDefault().post(true, "Logout");
        if (sdkCallback != null) {
            sdkCallback.onUserLogout(userName);
        }
        return this;
    }

    /** Keeps the game character the purchases and tracking are made for. */
    @Override
    public SelriFen setRoleWithRoleName(String roleName, String roleId, String serverName, String serverId) {
        // The role is stored both in the encrypted preferences and in the preference helper. The
        // server call's reply is ignored.
        encryptedPreferences.edit()
                .putString("roleId", roleId)
                .putString("roleName", roleName)
                .putString("serverId", serverId)
                .putString("serverName", serverName)
                .apply();
        preferenceHelper.setRoleId(roleId);
        preferenceHelper.setRoleName(roleName);
        preferenceHelper.setServerId(serverId);
        preferenceHelper.setServerName(serverName);
        Tracking.getInstance().init(activity).trackCharacterCreated();
        networkOperator.init(activity).setRole(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        return this;
    }

    @Override
    public void trackLoadResource(int progress) {
        Tracking.trackLoadResource(activity, progress);
    }

    @Override
    public void trackResourceStarted() {
        Tracking.getInstance().init(activity).trackResourceStarted();
    }

    @Override
    public void trackResourceFinished() {
        Tracking.getInstance().init(activity).trackResourceFinished();
    }

    @Override
    public void trackExtractStarted() {
        Tracking.getInstance().init(activity).trackExtractStarted();
    }

    @Override
    public void trackExtractFinished() {
        Tracking.getInstance().init(activity).trackExtractFinished();
    }

    @Override
    public void trackTutorialComplete() {
        Tracking.trackTutorialComplete(FirebaseAnalytics.getInstance(activity), encryptedPreferences);
    }

    @Override
    public void trackBeginnerComplete() {
        Tracking.getInstance().init(activity).trackBeginnerComplete();
    }

    @Override
    public void trackHuntBoss() {
        Tracking.getInstance().init(activity).trackHuntBoss();
    }

    @Override
    public void trackJoinClan(String clanId) {
        Tracking.getInstance().init(activity).trackJoinClan(clanId);
    }

    @Override
    public void trackVipArchived(String level) {
        // The token is null when the adjust config has not loaded or has no vip_archived key.
        String token = adjustConfigObj == null ? null : adjustConfigObj.optString("vip_archived", null);
        Tracking.getInstance().init(activity).trackVIPArchived(token, level);
    }

    @Override
    public void trackLevel(int level) {
        Tracking.getInstance().init(activity).trackLevel(level);
    }

    @Override
    public void trackCustomEvent(String evName, String evUnit) {
        // Custom events are recorded through the retention tracker.
        Tracking.getInstance().init(activity).trackRetention(evName, evUnit);
    }

    @Override
    public SelriFen showNewsView() {
        ScreenUtil.showModuleView(activity, "news", preferenceHelper);
        return this;
    }

    @Override
    public SelriFen showEventView() {
        ScreenUtil.showModuleView(activity, "event", preferenceHelper);
        return this;
    }

    @Override
    public SelriFen showSupportView() {
        ScreenUtil.showModuleView(activity, "support", preferenceHelper);
        return this;
    }

    @Override
    public SelriFen showPaymentView() {
        ScreenUtil.showPaymentView(activity, "");
        return this;
    }

    /** Opens the store page to rate the game; returns at once. */
    @Override
    public SelriFen showRatingView() {
        Tracking.getInstance().init(activity).trackRatingView();
        // Uses the server's rating URL, else the store link for this package. onRatingSuccess is
        // reported as soon as the page is opened, not after the user rates.
        String url = preferenceHelper.getSupportRatingUrl();
        if (TextUtils.isEmpty(url)) {
            url = "market://details?id=" + activity.getPackageName();
        }
        Util.openDefaultBrowser(activity, url);
        if (sdkCallback != null) {
            sdkCallback.onRatingSuccess();
        }
        return this;
    }

    @Override
    public SelriFen makePaymentWithProductId(String productId) {
        iapMakeHelper.makePayment(productId);
        return this;
    }

    @Override
    public SelriFen showPaymentViewWithPackageID(String packageId) {
        ScreenUtil.showPaymentView(activity, packageId);
        return this;
    }

    /** packageInfo: a package as the payment config lists it (packageID, name, amount). */
    @Override
    public SelriFen buyPackageWithInfo(String packageInfo) {
        try {
            // packageID is required: without it a JSONException is printed and nothing opens. Name
            // and amount are joined on two lines and are empty when missing.
            JSONObject item = new JSONObject(packageInfo);
            ScreenUtil.showChoosePaymentScreen(activity, item.getString("packageID"), item.optString("name") + "\n" + item.optString("amount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /** Sends the screenshot at this path to the Messenger app; nothing is sent without the file. */
    @Override
    public SelriFen shareScreenMessenger(String message) {
        Tracking.getInstance().init(activity).trackShareScreenMessenger();
        // The argument is read as a file path.
        File image = new File(message);
        if (image.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.facebook.orca");
            // Shared through a FileProvider with authority package name plus ".fileprovider", with
            // read permission granted to the receiving app. If Messenger is not installed, the
            // exception is printed and nothing is sent.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public void shareScreenFacebook(String message) {
        Tracking.getInstance().init(activity).trackShareScreenFacebook();
        ScreenUtil.showShareScreenFacebook(activity, message);
    }

    @Override
    public void shareLinkFacebook(String link) {
        Tracking.getInstance().init(activity).trackShareLinkFacebook();
        ScreenUtil.showShareLinkFacebook(activity, link);
    }

    @Override
    public void openFanpage() {
        Tracking.getInstance().init(activity).trackOpenFanpage();
        // Opens the fan-page link from the stored support settings, then tells the game.
        Util.openDefaultBrowser(activity, preferenceHelper.getSupportFanpage());
        if (sdkCallback != null) {
            sdkCallback.onOpenFanpage();
        }
    }

    @Override
    public void openGroup() {
        Tracking.getInstance().init(activity).trackOpenGroup();
        Util.openDefaultBrowser(activity, preferenceHelper.getSupportFbGroup());
        if (sdkCallback != null) {
            sdkCallback.onOpenGroup();
        }
    }

    /** Asks the server for the account's phone number; the answer goes to onGetPhonenumber. */
    @Override
    public SelriFen getPhonenumber() {
        networkOperator.init(activity).getPhonenumber(new DataCallback() {
            @Override
            void onData(Object data) {
                // The number is saved before the game is told. String.valueOf turns a JSON null
                // into the text "null".
                encryptedPreferences.edit().putString("phone", String.valueOf(data)).apply();
                if (sdkCallback != null) {
                    sdkCallback.onGetPhonenumber(String.valueOf(data));
                }
            }
        });
        return this;
    }

    /**
     * No screen of this version updates the phone number; the game is told the number the server
     * has now.
     */
    @Override
    public SelriFen updatePhonenumber() {
        // Unlike getPhonenumber, the number is not stored.
        networkOperator.init(activity).getPhonenumber(new DataCallback() {
            @Override
            void onData(Object data) {
                if (sdkCallback != null) {
                    sdkCallback.onUpdatePhonenumber(String.valueOf(data));
                }
            }
        });
        return this;
    }

    /** Closes an open payment view (it reports onClosePaymentView). */
    public SelriFen closePaymentView() {
        // An app-local broadcast: it reaches only receivers registered in this app, and it does
        // nothing when no payment view is listening.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("cl_pmv_ac"));
        return this;
    }
}
