/*
 * Stand-in for the SDK's account and payment server (the hosts behind network/*Service): a small
 * in-memory HTTP server on 127.0.0.1, port chosen at start. It keeps accounts (password check),
 * session tokens, the inbox, OTP codes, receipts and gifts, and answers the endpoints the SDK
 * calls in the JSON shapes its screens parse, errors included. Point the SDK at it with
 * GamotaPreferencesHelper.setDefaultDomain(server.getBaseUrl()).
 */
package com.selrifen.v5.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {
    /** Key (as the SDK passes it to Util.getDecryptData) the payment config is encrypted with. */
    public static final String PAYMENT_KEY = "OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=";

    public static class Account {
        public String userId, username, password, email = "", phone = "", fullname = "", avatar = "";
        public boolean quick;
    }

    public static class InboxItem {
        public int id;
        public String title, content, createdAt;
        public boolean read;
    }

    private final String apiKey;
    private HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> devices = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<InboxItem> inbox = new ArrayList<>();
    private final List<JSONObject> packages = new ArrayList<>();
    private final Set<String> confirmedOrders = new HashSet<>();
    private final Set<String> gifts = new HashSet<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> trackedEvents = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1000;
    private int nextInboxId = 1;
    private JSONObject config = new JSONObject(), support = new JSONObject(), floatButton = new JSONObject(),
            adjust = new JSONObject();
    private JSONArray popups = new JSONArray();

    /** apiKey: the only key the server accepts (the game's com.gmo.apiKey). */
    public SdkServer(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized SdkServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** http://127.0.0.1:port/ — the value for the SDK's domain setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- data a run or test puts in ----
    public synchronized Account addAccount(String username, String password, String email) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.username = username;
        a.password = password;
        a.email = email == null ? "" : email;
        accounts.put(username, a);
        return a;
    }

    public synchronized Account getAccount(String username) {
        return accounts.get(username);
    }

    public synchronized InboxItem addInbox(String title, String content) {
        InboxItem i = new InboxItem();
        i.id = nextInboxId++;
        i.title = title;
        i.content = content;
        i.createdAt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        inbox.add(i);
        return i;
    }

    public synchronized List<InboxItem> getInbox() {
        return new ArrayList<>(inbox);
    }

    public synchronized void addPackage(String packageId, String amount, String name) throws JSONException {
        packages.add(new JSONObject().put("packageID", packageId).put("amount", amount).put("name", name));
    }

    /**
     * sdk/news: lang, debug, terms, forgot_password, rating_url, profile_url, support_browser,
     * country_code, news_url, force_update_info_quick_login, option{facebook, google, quick_login},
     * logo18{status, image}, age_warning{status, message, icon, opacity, duration}.
     */
    public synchronized void setConfig(JSONObject o) { config = o; }
    /** sdk/support: phone, website, fbgroup, fanpage, messenger, email. */
    public synchronized void setSupport(JSONObject o) { support = o; }
    /**
     * sdk/float-button/config: inbox_status, ic_status, sp_status, news_status, event_status,
     * gc_status, news_link, event_link, ic_link, gc_link, support_link, support_icon,
     * start_up_menu, start_up_menu_type, inbox_duration.
     */
    public synchronized void setFloatButton(JSONObject o) { floatButton = o; }
    /** sdk/adjust/config: Adjust event tokens by event name. */
    public synchronized void setAdjustConfig(JSONObject o) { adjust = o; }
    /**
     * sdk/popup: each {alertID, type (the screen: Alert, WebViewAlert, FullscreenWebViewAlert,
     * AlertImage, PopupSlide), actionType ("open": shown at configure), clickLimit, and the
     * fields the screen reads}.
     */
    public synchronized void setPopups(JSONArray a) { popups = a; }

    /** The code last sent to a phone by send_phone_otp (what the user would read in the SMS). */
    public synchronized String otpFor(String phone) { return otps.get(phone); }

    public synchronized int giftCount() { return gifts.size(); }

    public synchronized boolean isTokenValid(String token) { return tokens.containsKey(token); }

    /** Paths requested so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** Names of the events sent to sdk/game-event-tracking, in order. */
    public synchronized List<String> getTrackedEvents() { return new ArrayList<>(trackedEvents); }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            // Query values win over form fields of the same name (link_social sends the session's
            // access_token in the query and the social one in the form).
            parse(read(ex.getRequestBody()), p);
            parse(ex.getRequestURI().getRawQuery(), p);
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            Object[] r;
            synchronized (this) {
                r = route(path, p);
            }
            status = (Integer) r[0];
            body = r[1].toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"errorCode\":500,\"error_code\":500,\"status\":false,\"message\":\"" + e + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static Object[] reply(int status, JSONObject o) {
        return new Object[]{status, o};
    }

    /** Account API reply: status + error_code + message. */
    private static JSONObject game(int code, String message) throws JSONException {
        return new JSONObject().put("status", code == 0).put("error_code", code).put("message", message);
    }

    /** SDK API reply: errorCode + message. */
    private static JSONObject sdk(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("message", message);
    }

    private JSONObject userJson(Account a, String token) throws JSONException {
        return new JSONObject().put("user_id", a.userId).put("username", a.username).put("email", a.email)
                .put("phone", a.phone).put("fullname", a.fullname).put("avatar", a.avatar)
                .put("require_update_password", a.quick)
                .put("token", new JSONObject().put("access_token", token).put("verify_token", newToken()));
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String session(Account a) {
        String t = newToken();
        tokens.put(t, a);
        return t;
    }

    /** The account named by the SDK's Base64 "token" parameter (its accessToken), or null. */
    private Account fromSdkToken(String token) {
        if (token == null || token.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
            return tokens.get(o.optString("accessToken"));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean sdkTokenKeyOk(String token) {
        try {
            JSONObject o = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
            return apiKey.equals(o.optString("apiKey"));
        } catch (Exception e) {
            return false;
        }
    }

    private Object[] route(String path, Map<String, String> p) throws Exception {
        String key = p.containsKey("api_key") ? p.get("api_key") : p.get("apiKey");
        switch (path) {
            case "/game/login":
                if (!apiKey.equals(key)) return reply(200, game(403, "Invalid api key"));
                Account a = accounts.get(p.get("username"));
                if (a == null) return reply(200, game(2, "Account does not exist"));
                if (!a.password.equals(p.get("password"))) return reply(200, game(3, "Wrong password"));
                return reply(200, game(0, "Login success").put("data", userJson(a, session(a))));
            case "/game/register": {
                if (!apiKey.equals(key)) return reply(200, game(403, "Invalid api key"));
                String u = p.get("username"), pw = p.get("password");
                if (u == null || u.length() < 4) return reply(200, game(4, "Username must have at least 4 characters"));
                if (pw == null || pw.length() < 6) return reply(200, game(5, "Password must have at least 6 characters"));
                if (accounts.containsKey(u)) return reply(200, game(6, "Username already exists"));
                addAccount(u, pw, p.get("email"));
                return reply(200, game(0, "Register success").put("username", u));
            }
            case "/game/quickLogin": {
                if (!apiKey.equals(key)) return reply(200, game(403, "Invalid api key"));
                String dev = p.get("device_id");
                if (dev == null || dev.isEmpty()) return reply(200, game(7, "Missing device id"));
                Account q = devices.get(dev);
                int first = 0;
                if (q == null) {
                    q = addAccount("guest" + nextUserId, newToken(), "");
                    q.quick = true;
                    devices.put(dev, q);
                    first = 1;
                }
                return reply(200, game(0, "Login success").put("first_login", first)
                        .put("data", new JSONArray().put(userJson(q, session(q)))));
            }
            case "/game/login_facebook":
            case "/game/login_google": {
                if (!apiKey.equals(key)) return reply(200, game(403, "Invalid api key"));
                String kind = path.endsWith("facebook") ? "facebook" : "google";
                String social = p.get(kind + "_access_token");
                if (social == null || social.isEmpty()) return reply(200, game(8, "Invalid " + kind + " token"));
                String name = kind + "_" + Integer.toHexString(social.hashCode());
                Account s = accounts.get(name);
                if (s == null) s = addAccount(name, newToken(), "");
                return reply(200, game(0, "Login success").put("data", userJson(s, session(s))));
            }
            case "/game/get_user_info":
            case "/game/get_info": {
                Account u = tokens.get(p.get("access_token"));
                if (u == null) return reply(401, game(401, "Session expired, please log in again"));
                return reply(200, game(0, "OK").put("data", userJson(u, p.get("access_token"))));
            }
            case "/game/update_profile": {
                Account u = tokens.get(p.get("access_token"));
                if (u == null) return reply(401, game(401, "Session expired, please log in again"));
                String cur = p.get("current_password");
                if (cur != null && !cur.equals(u.password)) return reply(200, game(3, "Wrong current password"));
                JSONObject d = new JSONObject(p.containsKey("data") ? p.get("data") : "{}");
                if (d.has("username") && !d.getString("username").equals(u.username)) {
                    if (accounts.containsKey(d.getString("username"))) return reply(200, game(6, "Username already exists"));
                    accounts.remove(u.username);
                    u.username = d.getString("username");
                    accounts.put(u.username, u);
                }
                if (d.has("email")) u.email = d.getString("email");
                if (d.has("password")) u.password = d.getString("password");
                if (d.has("fullname")) u.fullname = d.getString("fullname");
                if (!d.optString("phone").isEmpty()) u.phone = d.getString("phone");
                if (d.has("password") || d.has("email")) u.quick = false;
                return reply(200, game(0, "Update success").put("data", userJson(u, p.get("access_token"))));
            }
            case "/game/logout":
                if (tokens.remove(p.get("access_token")) == null) return reply(401, game(401, "Invalid access token"));
                return reply(200, game(0, "Logout success"));
            case "/game/link_social": {
                Account u = tokens.get(p.get("access_token"));
                if (u == null) return reply(401, game(401, "Session expired, please log in again"));
                if (p.get("social_token") == null || p.get("social_token").isEmpty()) return reply(200, game(8, "Invalid token"));
                return reply(200, game(0, "Linked " + p.get("link_type")));
            }
            case "/game/send_phone_otp": {
                Account u = tokens.get(p.get("access_token"));
                if (u == null) return reply(401, game(401, "Session expired, please log in again"));
                String phone = p.get("phone");
                if (phone == null || !phone.matches("\\+?[0-9]{8,15}")) return reply(200, game(9, "Invalid phone number"));
                otps.put(phone, String.format("%06d", random.nextInt(1000000)));
                return reply(200, game(0, "OTP sent").put("data", new JSONObject().put("otp_method", "SMS")));
            }
            case "/game/verify_phone_otp": {
                Account u = tokens.get(p.get("access_token"));
                if (u == null) return reply(401, game(401, "Session expired, please log in again"));
                String code = otps.get(p.get("phone"));
                if (code == null || !code.equals(p.get("code"))) return reply(200, game(10, "Wrong OTP code"));
                otps.remove(p.get("phone"));
                u.phone = p.get("phone");
                return reply(200, game(0, "Phone verified").put("data", new JSONObject().put("phone", u.phone)));
            }
            case "/read/inbox/list": {
                if (!apiKey.equals(key)) return reply(200, sdk(403, "Invalid api key"));
                int page = Integer.parseInt(p.containsKey("page") ? p.get("page") : "1"), size = 10, unread = 0;
                JSONArray items = new JSONArray();
                for (int i = 0; i < inbox.size(); i++) {
                    InboxItem it = inbox.get(i);
                    if (!it.read) unread++;
                    if (i >= (page - 1) * size && i < page * size) {
                        items.put(new JSONObject().put("id", it.id).put("title", it.title).put("content", it.content)
                                .put("created_at", it.createdAt).put("is_read", it.read));
                    }
                }
                JSONObject data = new JSONObject().put("total_unread", unread).put("total_inbox", items);
                return reply(200, sdk(0, "OK").put("data", data.toString()));
            }
            case "/read/inbox/read":
            case "/read/inbox/delete": {
                if (!apiKey.equals(key)) return reply(200, sdk(403, "Invalid api key"));
                String ids = path.endsWith("read") ? p.get("id") : p.get("ids");
                Set<String> set = new HashSet<>();
                for (String s : (ids == null ? "" : ids).split(",")) set.add(s.trim());
                boolean found = false;
                for (InboxItem it : new ArrayList<>(inbox)) {
                    if (set.contains(String.valueOf(it.id))) {
                        found = true;
                        if (path.endsWith("read")) it.read = true; else inbox.remove(it);
                    }
                }
                return reply(200, found ? sdk(0, "OK") : sdk(11, "Message not found"));
            }
            case "/sdk/get-payment-config": {
                if (!sdkTokenKeyOk(p.get("token"))) return reply(200, sdk(403, "Invalid token"));
                JSONArray arr = new JSONArray();
                for (JSONObject o : packages) arr.put(o);
                return reply(200, sdk(0, "OK").put("data", encrypt(new JSONObject().put("packages", arr).toString())));
            }
            case "/sdk/google-receipt-confirm": {
                if (!apiKey.equals(key)) return reply(200, sdk(403, "Invalid api key"));
                JSONObject receipt;
                try {
                    receipt = new JSONObject(p.get("receipt"));
                } catch (Exception e) {
                    return reply(200, sdk(12, "Invalid receipt"));
                }
                String order = receipt.optString("orderId");
                String product = receipt.optString("productId");
                if (order.isEmpty() || p.get("signature") == null || p.get("signature").isEmpty())
                    return reply(200, sdk(12, "Invalid receipt"));
                if (confirmedOrders.contains(order)) return reply(200, sdk(13, "Receipt already used"));
                JSONObject pack = null;
                for (JSONObject o : packages) if (o.getString("packageID").equals(product)) pack = o;
                if (pack == null) return reply(200, sdk(14, "Unknown package " + product));
                if ("00000".equals(p.get("role_id")) || "00000".equals(p.get("server_id")))
                    return reply(200, sdk(15, "Role not set"));
                confirmedOrders.add(order);
                return reply(200, sdk(0, pack.optString("name", product)));
            }
            case "/sdk/log-receipt-confirm":
                return reply(200, sdk(apiKey.equals(key) ? 0 : 403, "OK"));
            case "/chatbot/telegram":
                return reply(200, sdk(0, "OK"));
            case "/sdk/rating-gift": {
                Account u = fromSdkToken(p.get("token"));
                if (u == null) return reply(200, sdk(401, "Please log in to receive the gift"));
                if (!gifts.add(u.userId)) return reply(200, sdk(16, "Gift already received"));
                return reply(200, sdk(0, "Gift sent to your account"));
            }
            case "/read/getphone": {
                Account u = fromSdkToken(p.get("signature"));
                if (u == null) return reply(200, sdk(401, "Not logged in"));
                return reply(200, sdk(0, "OK").put("data", u.phone));
            }
            case "/sdk/set-role": {
                Account u = fromSdkToken(p.get("token"));
                return reply(200, u == null ? sdk(401, "Not logged in") : sdk(0, "OK"));
            }
            case "/sdk/game-event-tracking": {
                if (!sdkTokenKeyOk(p.get("token"))) return reply(200, sdk(403, "Invalid token"));
                JSONObject o = new JSONObject(new String(Base64.getUrlDecoder().decode(p.get("token")), StandardCharsets.UTF_8));
                if (o.optString("event").isEmpty()) return reply(200, sdk(17, "Missing event"));
                trackedEvents.add(o.getString("event"));
                return reply(200, sdk(0, "OK"));
            }
            case "/sdk/news":
                return sdkData(p, config);
            case "/sdk/support":
                return sdkData(p, support);
            case "/sdk/float-button/config":
                return sdkData(p, floatButton);
            case "/sdk/adjust/config":
                return sdkData(p, adjust);
            case "/sdk/popup":
                return sdkData(p, popups);
            default:
                if (path.endsWith("/sendMessage")) {
                    // Any path ending in /sendMessage gets HTTP 200 and a body holding only ok,
                    // which is true when a text field came in. The Telegram Bot API instead
                    // returns the sent message as result on success. On failure it answers ok
                    // false with error_code and description and an error HTTP status, and it also
                    // checks the bot token and chat_id.
                    return reply(200, new JSONObject().put("ok", p.get("text") != null));
                }
                return reply(404, sdk(404, "Not found: " + path));
        }
    }

    private Object[] sdkData(Map<String, String> p, Object data) throws JSONException {
        if (!sdkTokenKeyOk(p.get("token"))) return reply(200, sdk(403, "Invalid token"));
        return reply(200, sdk(0, "OK").put("data", data));
    }

    /** AES/CBC/PKCS5 under the Base64-given key; Base64 of IV followed by the cipher text. */
    private String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(PAYMENT_KEY), "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + ct.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
