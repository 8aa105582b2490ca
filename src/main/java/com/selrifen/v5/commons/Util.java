/*
 * Static helpers used across the SDK: network and device queries, locale, browser and dialer
 * intents, decryption of server payloads, request signing, and the login session stored in
 * EncryptedPreferences. saveUserInfoLoginSuccess writes the session under names such as userId,
 * userName and accessToken, which createLoginResult and supportToken later read back, so those
 * names must stay identical in all three. The device id and popup click counts persist through
 * GamotaPreferencesHelper instead.
 */
package com.selrifen.v5.commons;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the SDK's screens and services.
 */
public class Util {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the absence of an active network both count as not
        // connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStringFromResource(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /** The game's key from the manifest meta-data com.gmo.apiKey ("" when absent). */
    public static String getApiKey(EncryptedPreferences encryptedPreferences, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString returns null when the entry is absent or not a string, so a missing
            // bundle, a missing key or a numeric value in the manifest all end in "".
            if (info.metaData != null && info.metaData.getString("com.gmo.apiKey") != null) {
                return info.metaData.getString("com.gmo.apiKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts a server payload: Base64 of a 16-byte IV and AES/CBC/PKCS5 cipher text, under the
     * key given as Base64. Returns "" when the payload does not decrypt.
     */
    public static String getDecryptData(String key, String data) {
        try {
            // The decoded payload is a 16-byte IV followed by cipher text; for example, 48 decoded
            // bytes give 32 bytes of cipher text. Fewer than 16 bytes makes the IV spec throw,
            // which is caught and returns "".
            byte[] all = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key length picks the AES variant (16, 24 or 32 bytes); any other length
            // fails in init and yields "".
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                    new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Seconds since the epoch. */
    public static int getTimeStamp() {
        // Integer division drops the milliseconds, e.g. 12345 ms gives 12.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int convertDPToPixels(Context context, int dp) {
        // applyDimension scales by the display density, then rounding gives whole pixels, e.g. 10
        // dp at density 2.75 is 27.5 and becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The stored session as a login result. */
    public static GMOUserLoginResult createLoginResult(Context context, EncryptedPreferences encryptedPreferences) {
        // Fields never stored come back as "", so a device with no session gets empty strings
        // rather than nulls; the package name comes from the context, not from storage.
        GMOUserLoginResult result = new GMOUserLoginResult();
        result.setUserId(encryptedPreferences.getString("userId", ""));
        result.setUserName(encryptedPreferences.getString("userName", ""));
        result.setEmail(encryptedPreferences.getString("userEmail", ""));
        result.setLoginType(encryptedPreferences.getString("loginType", ""));
        result.setAccessToken(encryptedPreferences.getString("accessToken", ""));
        result.setVerifyToken(encryptedPreferences.getString("verifyToken", ""));
        result.setPackageName(context.getPackageName());
        return result;
    }

    /** Stores the session of a login reply's user object (user_id, username, email, token{}). */
    public static void saveUserInfoLoginSuccess(EncryptedPreferences encryptedPreferences, String loginType,
                                                JSONObject data, Activity activity) throws JSONException {
        // A missing token, access_token, user_id or username throws JSONException before apply
        // runs, so a malformed reply writes nothing. The optional fields default to ""
        // (verify_token, email), false (require_update_password) and 0 (first_login).
        JSONObject token = data.getJSONObject("token");
        encryptedPreferences.edit()
                .putString("accessToken", token.getString("access_token"))
                .putString("verifyToken", token.optString("verify_token"))
                .putString("userId", data.getString("user_id"))
                .putString("userName", data.getString("username"))
                .putString("userEmail", data.optString("email"))
                .putString("loginType", loginType)
                .putBoolean("isLogin", true)
                .putBoolean("shouldUpdateInfo", data.optBoolean("require_update_password", false))
                .putInt("firstLogin", data.optInt("first_login", 0))
                .apply();
    }

    /** The device id the server knows this device by; made once and kept. */
    public static String getGMODeviceId(GamotaPreferencesHelper preferenceHelper) {
        // The first call creates a random UUID and persists it, so later calls return the same id
        // for as long as the preferences keep it.
        String id = preferenceHelper.getGmoDeviceId();
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            preferenceHelper.setGmoDeviceId(id);
        }
        return id;
    }

    public static void setLanguage(Context context, String lang) {
        Locale locale = new Locale(lang);
        // Copies the current configuration and updates the context's resources in place, so only
        // strings loaded from this context afterwards use the new language.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void openDefaultBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; if no app handles the URL, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Counts one more click on the popup alertId. */
    public static void setupClickLimit(GamotaPreferencesHelper preferenceHelper, String alertId) {
        // Adds one to whatever count is stored for this alert id and writes it back.
        preferenceHelper.setClickPopupLimit(alertId, preferenceHelper.getClickPopupLimit(alertId) + 1);
    }

    public static String createSupportUrl(Context context, GamotaPreferencesHelper preferenceHelper, EncryptedPreferences encryptedPreferences) {
        String link = preferenceHelper.getFloatButtonSupportLink();
        // Chooses the separator from the link's existing query, e.g. "path?a=1" becomes
        // "path?a=1&token=…" and "path" becomes "path?token=…".
        return link + (link.contains("?") ? "&" : "?") + "token=" + supportToken(context, preferenceHelper, encryptedPreferences);
    }

    public static String createSupportUrlHistory(Context context, GamotaPreferencesHelper preferenceHelper, EncryptedPreferences encryptedPreferences) {
        // createSupportUrl always leaves a query string, which is why "&" is the right separator
        // here.
        return createSupportUrl(context, preferenceHelper, encryptedPreferences) + "&type=history";
    }

    private static String supportToken(Context context, GamotaPreferencesHelper preferenceHelper, EncryptedPreferences encryptedPreferences) {
        // The token is a JSON object with the API key, user, role, server and language; role and
        // server fields default to "00000" when nothing was stored for them.
        JSONObject param = new JSONObject();
        try {
            param.put("apiKey", getApiKey(encryptedPreferences, context));
            param.put("userId", encryptedPreferences.getString("userId", ""));
            param.put("userName", encryptedPreferences.getString("userName", ""));
            param.put("roleId", encryptedPreferences.getString("roleId", "00000"));
            param.put("roleName", encryptedPreferences.getString("roleName", "00000"));
            param.put("serverId", encryptedPreferences.getString("serverId", "00000"));
            param.put("serverName", encryptedPreferences.getString("serverName", "00000"));
            param.put("lang", preferenceHelper.getLang());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL_SAFE replaces + and / with - and _, and NO_WRAP drops line breaks, so the token can
        // go in a query parameter; = padding can still appear.
        return Base64.encodeToString(param.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static void dialPhoneNumber(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Same rule as in openDefaultBrowser: a context that is not an Activity needs a new task
        // to start the dialer.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** MD5 of the values in key order A-Z followed by key. */
    public static String createSignSortAZ(JSONObject param, String key) {
        // The signature input is the values joined in ascending key order, then the key; e.g.
        // {b:"2", a:"1"} with key "k" hashes "12k". The sort is case-sensitive, so uppercase keys
        // come before lowercase ones, and a JSON null value is appended as "null".
        List<String> keys = new ArrayList<>();
        Iterator<String> it = param.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(param.opt(k));
        }
        return md5(sb.append(key).toString());
    }

    public static String md5(String value) {
        try {
            // For a byte, %02x writes the unsigned value as two lowercase hex digits, so the
            // 16-byte digest becomes a 32-character string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 must be supported by every Java platform, so a failure here is wrapped in an
            // unchecked exception rather than declared.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Calling code (no "+") of the region the server located the device in, else of the SIM's
     * country, else of the device locale.
     */
    public static String getDefaultPhoneCountryCode(Context context, String countryCodeFromService) {
        // Tries sources in order: the server's region, then the SIM country, then the locale. For
        // example, an empty server value and SIM "vn" give "VN" and then "84". A region
        // libphonenumber does not know, including an empty locale country, gives "0".
        String region = countryCodeFromService;
        if (TextUtils.isEmpty(region)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            region = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US)));
    }

    public static String removeLeadingZero(String value) {
        // Removes every leading zero, e.g. "0912" becomes "912" and "000" becomes "".
        return value.replaceFirst("^0+", "");
    }

    /** Total memory in MB. */
    public static long totalRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes, and integer division rounds down, e.g. 3221225472 bytes gives
        // 3072.
        return info.totalMem / (1024 * 1024);
    }
}
