/*
 * Declares the Retrofit endpoints for account calls: username/password, phone, social and
 * device-only login, registration, token exchange, profile and password updates, and logout. Each
 * method only builds a Call<ResponseBody>, and nothing is sent until the caller executes or
 * enqueues it. The raw body is left for the caller to parse. Values marked @Query go into the URL,
 * while @Field values go into a form-encoded body. Calls are keyed either by an api_key or by a
 * user access_token, always passed in the query string.
 */
package com.selrifen.v5.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths that start with "/" resolve from the host root and drop any path the base URL has. Paths
 * without it, such as "game/login", resolve under that path. With a base URL whose path is /x/,
 * "game/login" goes to /x/game/login, but "/game/login_phone" goes to /game/login_phone.
 */
public interface AppotaLoginService {
    /**
     * A GET with the token in the query string, so it appears in the request line rather than in a
     * header or body.
     */
    @GET("/api/v1/users/info")
    Call<ResponseBody> getInfoUser(@Query("access_token") String token);

    @GET("/game/phone_countries")
    Call<ResponseBody> phoneCountries(@Query("api_key") String api_key,
                                      @Query("lang") String lang
    );

    @FormUrlEncoded
    @POST("/oauth/access_token")
    Call<ResponseBody> getAccessToken(@Field("client_id") String client_id,
                                      @Field("grant_type") String grant_type,
                                      @Field("request_token") String request_token
    );

    @POST("game/get_user_info")
    Call<ResponseBody> getUserInfo(@Query("access_token") String token,
                                   @Query("lang") String lang
    );

    /**
     * Like getUserInfo, the token is sent as a query parameter on a POST with no form fields.
     */
    @POST("game/logout")
    Call<ResponseBody> logout(@Query("access_token") String token
    );

    @FormUrlEncoded
    @POST("game/login")
    Call<ResponseBody> login(@Query("api_key") String api_key,
                             @Query("lang") String lang,
                             @Field("username") String username,
                             @Field("password") String password,
                             @Field("device_id") String device_id,
                             @Field("device_os") String device_os,
                             @Field("device_os_version") String device_os_version,
                             @Field("client_version") String client_version,
                             @Field("pid") String pid
    );

    @FormUrlEncoded
    @POST("game/register")
    Call<ResponseBody> register(@Query("api_key") String api_key,
                                @Query("lang") String lang,
                                @Field("username") String username,
                                @Field("password") String password,
                                @Field("email") String email,
                                @Field("device_id") String device_id,
                                @Field("device_os") String device_os,
                                @Field("device_os_version") String device_os_version,
                                @Field("pid") String pid
    );

    @FormUrlEncoded
    @POST("game/login_facebook")
    Call<ResponseBody> loginFacebook(@Query("api_key") String api_key,
                                     @Query("lang") String lang,
                                     @Field("facebook_access_token") String facebook_access_token,
                                     @Field("device_id") String device_id,
                                     @Field("device_os") String device_os,
                                     @Field("device_os_version") String device_os_version,
                                     @Field("client_version") String client_version,
                                     @Field("pid") String pid
    );

    @FormUrlEncoded
    @POST("game/login_apple")
    Call<ResponseBody> loginApple(@Query("api_key") String api_key,
                                  @Query("lang") String lang,
                                  @Field("apple_code") String apple_code,
                                  @Field("apple_fullname") String apple_fullname,
                                  @Field("device_id") String device_id,
                                  @Field("device_os") String device_os,
                                  @Field("device_os_version") String device_os_version,
                                  @Field("client_version") String client_version,
                                  @Field("pid") String pid
    );

    @FormUrlEncoded
    @POST("game/login_google")
    Call<ResponseBody> loginGoogle(@Query("api_key") String api_key,
                                   @Query("lang") String lang,
                                   @Field("google_access_token") String google_access_token,
                                   @Field("device_id") String device_id,
                                   @Field("device_os") String device_os,
                                   @Field("device_os_version") String device_os_version,
                                   @Field("client_version") String client_version,
                                   @Field("pid") String pid
    );

    /**
     * ts is a boxed Long so that null omits it. A value such as 42 is sent as the text ts=42. The
     * hash is sent exactly as the caller passes it.
     */
    @FormUrlEncoded
    @POST("game/update_password")
    Call<ResponseBody> updatePassword(@Query("access_token") String access_token,
                                      @Query("lang") String lang,
                                      @Field("email") String email,
                                      @Field("password") String password,
                                      @Field("ts") Long ts,
                                      @Field("hash") String hash
    );


    /**
     * data is a single form value, so any structured profile content has to be serialized into one
     * string before the call.
     */
    @FormUrlEncoded
    @POST("game/update_profile")
    Call<ResponseBody> updateUserInfo(@Query("access_token") String access_token,
                                      @Query("lang") String lang,
                                      @Field("device_id") String device_id,
                                      @Field("data") String data,
                                      @Field("current_password") String current_password
    );


    /**
     * Identifies the user by device fields alone, with no credential field. It is the only call
     * here that sends carrier and sdk_version.
     */
    @FormUrlEncoded
    @POST("game/quickLogin")
    Call<ResponseBody> quickLogin(@Query("api_key") String api_key,
                                  @Query("lang") String lang,
                                  @Field("device_id") String device_id,
                                  @Field("device_os") String device_os,
                                  @Field("device_os_version") String device_os_version,
                                  @Field("client_version") String client_version,
                                  @Field("carrier") String carrier,
                                  @Field("pid") String pid,
                                  @Field("sdk_version") String sdk_version
    );

    /**
     * The four phone calls each send device_id, phone and a caller-supplied hash. Their
     * leading-slash paths resolve from the host root rather than under the base URL's path.
     */
    @FormUrlEncoded
    @POST("/game/login_phone")
    Call<ResponseBody> loginPhone(@Query("api_key") String api_key,
                                  @Query("lang") String lang,
                                  @Field("device_id") String device_id,
                                  @Field("phone") String phone,
                                  @Field("password") String password,
                                  @Field("hash") String hash
    );

    @FormUrlEncoded
    @POST("/game/register_phone")
    Call<ResponseBody> registerPhone(@Query("api_key") String api_key,
                                     @Query("lang") String lang,
                                     @Field("device_id") String device_id,
                                     @Field("phone") String phone,
                                     @Field("password") String password,
                                     @Field("email") String email,
                                     @Field("fullname") String fullname,
                                     @Field("hash") String hash
    );

    @FormUrlEncoded
    @POST("/game/check_phone")
    Call<ResponseBody> checkPhone(@Query("api_key") String api_key,
                                  @Query("lang") String lang,
                                  @Field("device_id") String device_id,
                                  @Field("phone") String phone,
                                  @Field("hash") String hash
    );

    /**
     * The otp is sent as a plain form field next to the same phone and hash fields used by
     * checkPhone.
     */
    @FormUrlEncoded
    @POST("/game/verify_phone")
    Call<ResponseBody> verifyPhone(@Query("api_key") String api_key,
                                   @Query("lang") String lang,
                                   @Field("device_id") String device_id,
                                   @Field("phone") String phone,
                                   @Field("otp") String otp,
                                   @Field("hash") String hash
    );


}
