/*
 * Builds the Retrofit services for the configured server and turns each SDK request into one
 * enqueued call. Each call fills in the api key, language, device id, session token and role
 * values it needs from the shared preference stores. getInstance gives the one instance, and init
 * must run before any request, because it sets the context, the stores and the services. Signed
 * calls append the api key to their values and send Util.md5 of the joined text. The token-style
 * calls instead send the Base64 JSON built by paramsConfig. Replies reach the caller's
 * CancelableCallback on the main thread.
 */
package com.selrifen.v5.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.selrifen.v5.SelriFenVersion;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executor;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;

/**
 * Single entry to the SDK's server. The base URL is GamotaPreferencesHelper's domain setting (a
 * bare host means https); init rebuilds the services when that setting has changed. Every call
 * adds the api key, language, device and session values the endpoint takes.
 */
public class NetworkOperator {
    /**
     * Created lazily under the class lock in getInstance, so a process has one instance.
     */
    private static NetworkOperator instance;

    private Context context;
    private GamotaPreferencesHelper preferenceHelper;
    private EncryptedPreferences encryptedPreferences;
    /**
     * The URL the current services were built for; it is null until the first init, so that first
     * init always builds them.
     */
    private String baseUrl;
    private AppotaLoginService loginService;
    private GamotaLoginService gamotaLoginService;
    private GamotaApiService apiService;
    private DomainApiService domainService;

    /**
     * synchronized, so two first calls on different threads cannot create two instances.
     */
    public static synchronized NetworkOperator getInstance() {
        if (instance == null) {
            instance = new NetworkOperator();
        }
        return instance;
    }

    public synchronized NetworkOperator init(Context ctx) {
        // Keeping the application context means the singleton does not hold on to the activity
        // that called init.
        context = ctx.getApplicationContext();
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(context);
        encryptedPreferences = new EncryptedPreferences.Builder(context).withEncryptionPassword("thisisverysecure").build();
        String domain = preferenceHelper.getDefaultDomain();
        String url = (domain.contains("://") ? domain : "https://" + domain);
        // Retrofit requires a base URL ending in '/', so one is added when it is missing.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // Comparing the normalized URL lets a changed domain take effect at the next init, while
        // repeated inits reuse the existing services.
        if (!url.equals(baseUrl)) {
            // Replies are handed on on the main thread, as the screens that read them expect.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder().baseUrl(url).callbackExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    mainHandler.post(command);
                }
            }).build();
            loginService = retrofit.create(AppotaLoginService.class);
            gamotaLoginService = retrofit.create(GamotaLoginService.class);
            apiService = retrofit.create(GamotaApiService.class);
            domainService = retrofit.create(DomainApiService.class);
            // baseUrl is recorded only after all four services exist, so later inits compare
            // against the URL those services really use.
            baseUrl = url;
        }
        return this;
    }

    private String apiKey() {
        // Read again on every call, so a changed key is used without another init.
        return Util.getApiKey(encryptedPreferences, context);
    }

    private String lang() {
        return preferenceHelper.getLang();
    }

    private String deviceId() {
        return Util.getGMODeviceId(preferenceHelper);
    }

    private String accessToken() {
        // Gives an empty string when no session is stored; requests still go out with that empty
        // value.
        return encryptedPreferences.getString("accessToken", "");
    }

    private String clientVersion() {
        try {
            // An unknown package gives an empty version instead of failing the request.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String carrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the device offers no telephony service.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    private String ts() {
        // Whole seconds as text, for example 5,999 ms gives "5".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** Hash of the request values and the api key, sent as hash/sign. */
    private String hash(String... values) {
        // Values are joined with no separator and nulls count as empty, so ("ab","c") and
        // ("a","bc") give the same digest.
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(v == null ? "" : v);
        }
        // The api key always comes last, after every request value.
        sb.append(apiKey());
        return Util.md5(sb.toString());
    }

    public void login(String username, String password, CancelableCallback<ResponseBody> cb) {
        // Sends "android" as the platform and the OS release string; unlike the link and OTP
        // calls, this group carries no hash.
        loginService.login(apiKey(), lang(), username, password, deviceId(), "android",
                Build.VERSION.RELEASE, clientVersion(), preferenceHelper.getCurrentPirateID()).enqueue(cb);
    }

    public void quickLogin(CancelableCallback<ResponseBody> cb) {
        loginService.quickLogin(apiKey(), lang(), deviceId(), "android", Build.VERSION.RELEASE,
                clientVersion(), carrier(), preferenceHelper.getCurrentPirateID(), SelriFenVersion.BUILD).enqueue(cb);
    }

    public void loginFacebook(String fbToken, CancelableCallback<ResponseBody> cb) {
        loginService.loginFacebook(apiKey(), lang(), fbToken, deviceId(), "android",
                Build.VERSION.RELEASE, clientVersion(), preferenceHelper.getCurrentPirateID()).enqueue(cb);
    }

    public void loginGoogle(String googleToken, CancelableCallback<ResponseBody> cb) {
        loginService.loginGoogle(apiKey(), lang(), googleToken, deviceId(), "android",
                Build.VERSION.RELEASE, clientVersion(), preferenceHelper.getCurrentPirateID()).enqueue(cb);
    }

    public void register(String username, String password, String email, CancelableCallback<ResponseBody> cb) {
        loginService.register(apiKey(), lang(), username, password, email, deviceId(), "android",
                Build.VERSION.RELEASE, preferenceHelper.getCurrentPirateID()).enqueue(cb);
    }

    public void logout(String accessToken, CancelableCallback<ResponseBody> cb) {
        // Uses the token the caller passes, not the stored one, so it can act on any session the
        // caller holds.
        loginService.logout(accessToken).enqueue(cb);
    }

    public void getUserInfo(String accessToken, CancelableCallback<ResponseBody> cb) {
        loginService.getUserInfo(accessToken, lang()).enqueue(cb);
    }

    public void updateUserInfo(String accessToken, String data, String currentPassword, CancelableCallback<ResponseBody> cb) {
        loginService.updateUserInfo(accessToken, lang(), deviceId(), data, currentPassword).enqueue(cb);
    }

    public void linkSocial(String type, String token, CancelableCallback<ResponseBody> cb) {
        // ts is read once, so the time that is sent and the time that is hashed are the same
        // second.
        String ts = ts();
        // The social token is passed to linkSocial twice; the hash covers the stored token, type,
        // social token and ts, in that order.
        gamotaLoginService.linkSocial(accessToken(), lang(), token, type, token, ts,
                hash(accessToken(), type, token, ts)).enqueue(cb);
    }

    public void sendOTP(String phone, CancelableCallback<ResponseBody> cb) {
        String ts = ts();
        gamotaLoginService.sendOTP(accessToken(), phone, ts, hash(accessToken(), phone, ts)).enqueue(cb);
    }

    public void verifyOTP(String phone, String otp, CancelableCallback<ResponseBody> cb) {
        String ts = ts();
        gamotaLoginService.verifyOTP(accessToken(), phone, otp, ts, hash(accessToken(), phone, otp, ts)).enqueue(cb);
    }

    public void getInboxList(int page, CancelableCallback<ResponseBody> cb) {
        // Util.getTimeStamp gives an int here, unlike ts(); both go into the hash as decimal text.
        int time = Util.getTimeStamp();
        // The digest covers page, then time, then the api key; page 2 at time 100 hashes the text
        // "2100" followed by the key.
        apiService.getInboxList(apiKey(), page, time, hash(String.valueOf(page), String.valueOf(time))).enqueue(cb);
    }

    public void readInbox(String id, CancelableCallback<ResponseBody> cb) {
        int time = Util.getTimeStamp();
        apiService.readInbox(id, apiKey(), time, hash(id, String.valueOf(time))).enqueue(cb);
    }

    public void inboxDeleteMessage(String ids, CancelableCallback<ResponseBody> cb) {
        int time = Util.getTimeStamp();
        // ids arrives already joined as one string and is hashed exactly as it is sent.
        apiService.inboxDeleteMessage(ids, apiKey(), time, hash(ids, String.valueOf(time))).enqueue(cb);
    }

    public void clientGetPaymentConfig(CancelableCallback<ResponseBody> cb) {
        // These config calls send only the paramsConfig token, rebuilt on each call so its time
        // and session fields are current.
        apiService.clientGetPaymentConfig(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void confirmPayment(String receipt, String signature, String state, String target, CancelableCallback<ResponseBody> cb) {
        // Role, server and user fall back to fixed defaults when the game has not stored them;
        // this call sends no hash, unlike logReceiptConfirm.
        apiService.confirmPayment(SelriFenVersion.BUILD, apiKey(), receipt, signature, state, target,
                encryptedPreferences.getString("roleId", "00000"), encryptedPreferences.getString("roleName", "00000"),
                encryptedPreferences.getString("serverId", "00000"), encryptedPreferences.getString("serverName", "00000"),
                "android", encryptedPreferences.getString("userId", ""), encryptedPreferences.getString("userName", "")).enqueue(cb);
    }

    public void logReceiptConfirm(String receipt, String state, String target, String signature, CancelableCallback<ResponseBody> cb) {
        // roleId, serverId and userId go into locals because each one is both sent and hashed, so
        // the two copies stay the same.
        String roleId = encryptedPreferences.getString("roleId", "00000");
        String serverId = encryptedPreferences.getString("serverId", "00000");
        String userId = encryptedPreferences.getString("userId", "");
        apiService.logReceiptConfirm(SelriFenVersion.BUILD, apiKey(), receipt, state, target, roleId,
                encryptedPreferences.getString("roleName", "00000"), serverId,
                encryptedPreferences.getString("serverName", "00000"), "android", preferenceHelper.getCurrentPirateID(),
                userId, encryptedPreferences.getString("userName", ""), signature,
                hash(receipt, state, target, roleId, serverId, userId)).enqueue(cb);
    }

    public void logBillingToCRM(String type, String data, CancelableCallback<ResponseBody> cb) {
        // Passes type and data through unchanged, with no api key or signature added.
        apiService.logBillingToCRM(type, data).enqueue(cb);
    }

    public void IAPToTelegrBackup(String data, CancelableCallback<ResponseBody> cb) {
        // Sent through the domain service, tagged with the game id from preferences.
        domainService.IAPNoticeTelegram(preferenceHelper.getGameID(), data).enqueue(cb);
    }

    public void ratingReceiveGift(String fullUrl, CancelableCallback<ResponseBody> cb) {
        // The caller supplies the whole URL; nothing is added to it here.
        apiService.ratingReceiveGift(fullUrl).enqueue(cb);
    }

    public void getConfig(CancelableCallback<ResponseBody> cb) {
        apiService.getConfig(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void getSupport(CancelableCallback<ResponseBody> cb) {
        apiService.getSupport(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void getPopup(CancelableCallback<ResponseBody> cb) {
        apiService.getPopup(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void floatButtonConfig(CancelableCallback<ResponseBody> cb) {
        apiService.floatButtonConfig(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void getAdjustConfig(CancelableCallback<ResponseBody> cb) {
        apiService.getAdjustConfig(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    /** GMOTracking's event, in a token built from paramsConfig. */
    public void SDKTracking(String token, CancelableCallback<ResponseBody> cb) {
        apiService.SDKTracking(token).enqueue(cb);
    }

    public void setRole(CancelableCallback<ResponseBody> cb) {
        apiService.setRole(paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    public void getPhonenumber(CancelableCallback<ResponseBody> cb) {
        // Unlike the other token calls, this one also sends the api key beside the token.
        apiService.getPhonenumber(apiKey(), paramsConfig(preferenceHelper.getGoogleAdvertising())).enqueue(cb);
    }

    /**
     * The token the sdk/* endpoints take: the game, device, session and role values as JSON with
     * a sign over them, Base64 in the URL-safe alphabet so it can be put into a query as is.
     */
    public String paramsConfig(String googleAdvertisingId) {
        JSONObject param = new JSONObject();
        try {
            param.put("apiKey", apiKey());
            param.put("deviceId", deviceId());
            // A null advertising id becomes an empty string, so the key is still present.
            param.put("adId", googleAdvertisingId == null ? "" : googleAdvertisingId);
            param.put("accessToken", accessToken());
            param.put("userId", encryptedPreferences.getString("userId", ""));
            param.put("roleId", encryptedPreferences.getString("roleId", "00000"));
            param.put("roleName", encryptedPreferences.getString("roleName", "00000"));
            param.put("serverId", encryptedPreferences.getString("serverId", "00000"));
            param.put("serverName", encryptedPreferences.getString("serverName", "00000"));
            param.put("lang", lang());
            param.put("sdkVersion", SelriFenVersion.BUILD);
            param.put("packageName", context.getPackageName());
            // getTimeStamp returns an int, so time is stored as a JSON number and read back
            // through get rather than getString.
            param.put("time", Util.getTimeStamp());
            // The sign reads accessToken, deviceId and time back from the object, so it matches
            // the values that are sent; with time 100 it digests the token, the device id, "100"
            // and then the api key.
            param.put("sign", hash(param.getString("accessToken"), param.getString("deviceId"), String.valueOf(param.get("time"))));
        } catch (JSONException e) {
            // On a JSONException the object built so far is still encoded, so the token can lack
            // the later keys, including sign.
            e.printStackTrace();
        }
        // On Android getBytes uses UTF-8; URL_SAFE uses - and _ instead of + and /, and NO_WRAP
        // keeps the token on one line.
        return Base64.encodeToString(param.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
