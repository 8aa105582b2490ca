/*
 * Declares the Retrofit endpoints of the SDK backend: config and news, inbox, session and CCU
 * logging, payment config and receipt confirmation, support, popups, update checks and device
 * check-in. Most calls send a single token, as a query parameter on GETs or a form field on POSTs.
 * Inbox, phone lookup, payment link and receipt calls instead send their values openly, together
 * with a sign or signature field that the caller supplies. Every method returns an unexecuted
 * Call<ResponseBody> whose raw body the caller parses.
 */
package com.selrifen.v5.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface GamotaApiService {
    @GET("sdk/news")
    Call<ResponseBody> getConfig(@Query("token") String token);

    @GET("sdk/login")
    Call<ResponseBody> logLogin(@Query("token") String token);

    /**
     * Key spelling differs between calls: apikey here, apiKey in the inbox calls, api_key in
     * others. Each name is sent verbatim, so renaming one changes the parameter the server
     * receives.
     */
    @GET("read/getphone")
    Call<ResponseBody> getPhonenumber(
            @Query("apikey") String apikey,
            @Query("signature") String signature
    );

    @GET
    Call<ResponseBody> ratingReceiveGift(@Url String path);

    /**
     * page and time are primitive ints, so they are always sent, for example page=2&time=0. time
     * can hold a seconds count but not a millisecond count, which exceeds 2147483647.
     */
    @GET("read/inbox/list")
    Call<ResponseBody> getInboxList(
            @Query("apiKey") String apiKey,
            @Query("page") int page,
            @Query("time") int time,
            @Query("sign") String sign
    );

    /**
     * Unlike getInboxList, this path starts with "/", so it resolves from the host root and not
     * under the base URL's path.
     */
    @GET("/read/inbox/read")
    Call<ResponseBody> readInbox(@Query("id") String id,
                                 @Query("apiKey") String apiKey,
                                 @Query("time") int time,
                                 @Query("sign") String sign
    );

    /**
     * ids is one form string, so several message ids must be joined into a single value by the
     * caller.
     */
    @FormUrlEncoded
    @POST("/read/inbox/delete")
    Call<ResponseBody> inboxDeleteMessage(
            @Field("ids") String ids,
            @Field("apiKey") String apiKey,
            @Field("time") int time,
            @Field("sign") String sign
    );

    @GET
    Call<ResponseBody> getListNews(@Url String url);

    @GET("sdk/open")
    Call<ResponseBody> logOpen(@Query("token") String token);

    @FormUrlEncoded
    @POST("sdk/set-role")
    Call<ResponseBody> setRole(@Field("token") String token);

    @GET("sdk/check-me")
    Call<ResponseBody> checkMe(@Query("token") String token);

    @GET("sdk/get-payment-config")
    Call<ResponseBody> clientGetPaymentConfig(@Query("token") String token);


    /**
     * Field names here are snake_case, while logReceiptConfirm uses camelCase for the same kinds
     * of values. Each is sent verbatim, so the two forms are not interchangeable.
     */
    @FormUrlEncoded
    @POST("sdk/google-receipt-confirm")
    Call<ResponseBody> confirmPayment(@Field("sdk_version") String sdk_version,
                                      @Field("api_key") String api_key,
                                      @Field("receipt") String receipt,
                                      @Field("signature") String signature,
                                      @Field("state") String state,
                                      @Field("target") String target,
                                      @Field("role_id") String role_id,
                                      @Field("role_name") String role_name,
                                      @Field("server_id") String server_id,
                                      @Field("server_name") String server_name,
                                      @Field("ref_platform") String ref_platform,
                                      @Field("sdk_userid") String sdk_userid,
                                      @Field("sdk_username") String sdk_username
    );


    /**
     * Sends both signature and sign as separate form fields alongside the receipt and role
     * details.
     */
    @FormUrlEncoded
    @POST("sdk/log-receipt-confirm")
    Call<ResponseBody> logReceiptConfirm(@Field("sdkVersion") String sdkVersion,
                                         @Field("apiKey") String apiKey,
                                         @Field("receipt") String receipt,
                                         @Field("state") String state,
                                         @Field("target") String target,
                                         @Field("roleID") String roleID,
                                         @Field("roleName") String roleName,
                                         @Field("serverID") String serverID,
                                         @Field("serverName") String serverName,
                                         @Field("refPlatform") String refPlatform,
                                         @Field("refSource") String refSource,
                                         @Field("sdkUserID") String sdkUserID,
                                         @Field("sdkUsername") String sdkUsername,
                                         @Field("signature") String signature,
                                         @Field("sign") String sign
    );


    /**
     * The leading slash sends this to the host root. source and message are plain form fields.
     */
    @FormUrlEncoded
    @POST("/chatbot/telegram")
    Call<ResponseBody> logBillingToCRM(@Field("source") String source,
                                       @Field("message") String message
    );

    @FormUrlEncoded
    @POST("sdk/register-push")
    Call<ResponseBody> registerPush(@Field("token") String token);


    @GET("sdk/support")
    Call<ResponseBody> getSupport(@Query("token") String token);

    @GET("sdk/popup")
    Call<ResponseBody> getPopup(@Query("token") String token);

    @GET("/sdk/float-button/config")
    Call<ResponseBody> floatButtonConfig(@Query("token") String token);

    @FormUrlEncoded
    @POST("sdk/check-version")
    Call<ResponseBody> checkUpdate(@Field("token") String token);

    /**
     * A GET, so all eight values, sign included, end up in the URL query string rather than a
     * body.
     */
    @GET("/sdk/get-payment-link")
    Call<ResponseBody> getPaymentLink(@Query("sdkVersion") String sdkVersion,
                                      @Query("apiKey") String apiKey,
                                      @Query("serverID") String serverID,
                                      @Query("serverName") String serverName,
                                      @Query("roleID") String roleID,
                                      @Query("roleName") String roleName,
                                      @Query("packageID") String packageID,
                                      @Query("sign") String sign
    );

    @GET("/sdk/adjust/config")
    Call<ResponseBody> getAdjustConfig(@Query("token") String token);

    @FormUrlEncoded
    @POST("/sdk/game-event-tracking")
    Call<ResponseBody> SDKTracking(@Field("token") String token);

    @FormUrlEncoded
    @POST("sdk/ccu")
    Call<ResponseBody> logCCU(@Field("token") String token);

    /**
     * Sends twenty-two form fields in one body. Any passed as null is dropped by Retrofit rather
     * than sent empty. is_tablet is a String, so the caller chooses its textual form.
     */
    @FormUrlEncoded
    @POST("/checkin.php")
    Call<ResponseBody> clientCheckIn(
            @Field("api_key") String api_key,
            @Field("os_version") String os_version,
            @Field("lang") String lang,
            @Field("id") String id,
            @Field("sdk_version") String sdk_version,
            @Field("model") String model,
            @Field("sdk_build") String sdk_build,
            @Field("client") String client,
            @Field("bc") String bc,
            @Field("token") String token,
            @Field("user_groups") String user_groups,
            @Field("ad_id") String ad_id,
            @Field("attr") String attr,
            @Field("user_id") String user_id,
            @Field("mccmnc") String mccmnc,
            @Field("name") String name,
            @Field("resolution") String resolution,
            @Field("is_tablet") String is_tablet,
            @Field("network") String network,
            @Field("status") String status,
            @Field("version") String version,
            @Field("pid") String pid
    );

}
