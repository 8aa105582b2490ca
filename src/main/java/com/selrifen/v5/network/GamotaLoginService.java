/*
 * Declares the Retrofit HTTP endpoints for account sign-in, sign-out, registration, profile
 * updates, existence checks, token exchange, OTP, social linking and deletion. Retrofit builds the
 * implementation. Each method only returns an unsent Call, which the caller must execute or
 * enqueue and whose raw ResponseBody the caller parses itself. Methods marked @FormUrlEncoded send
 * their @Field values as a form body, while @Query values go into the URL. So an access token, api
 * key or language travels in the query string and user data travels in the body. Retrofit leaves
 * out any @Field or @Query whose value is null.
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
 * Paths that start with a slash, such as "/game/check_user_exist" or "/oauth/access_token",
 * resolve against the host root and drop any path in the base URL. Paths without one, such as
 * "game/login", are appended to the base URL's path, so the two kinds differ once the base URL has
 * a path.
 */
public interface GamotaLoginService {

	/**
	 * Account Login
	 */
	@FormUrlEncoded
	@POST("game/login")
	Call<ResponseBody> login(@Query("api_key") String apiKey, @Query("lang") String language,
							@Field("username") String username,
	                        @Field("password") String password,
	                        @Field("device_id") String deviceID,
	                        @Field("device_os") String deviceOS,
	                        @Field("device_os_version") String deviceOSVersion,
	                        @Field("client_version") String clientVersion,
	                        @Field("pid") String pid);

	/**
	 * Account Login by Facebook
	 */
	@FormUrlEncoded
	@POST("game/login_facebook")
	Call<ResponseBody> loginFacebook(@Query("api_key") String apiKey, @Query("lang") String language,
								@Field("facebook_access_token") String facebookAccessToken,
	                                @Field("device_id") String deviceID,
	                                @Field("device_os") String deviceOS,
	                                @Field("device_os_version") String deviceOSVersion,
	                                @Field("client_version") String clientVersion,
	                                @Field("pid") String pid);

	/**
	 * Login by Google
	 */
	@FormUrlEncoded
	@POST("game/login_google")
	Call<ResponseBody> loginGoogle(@Query("api_key") String apiKey, @Query("lang") String language,
								@Field("google_access_token") String googleAccessToken,
	                               @Field("device_id") String deviceID,
	                               @Field("device_os") String deviceOS,
	                               @Field("device_os_version") String deviceOSVersion,
	                               @Field("client_version") String clientVersion,
	                               @Field("pid") String pid);

	/**
	 * Account Logout
	 */
	@POST("game/logout")
	Call<ResponseBody> logout(@Query("access_token") String accessToken);

	/**
	 * Account Registration
	 */
	@FormUrlEncoded
	@POST("game/register")
	Call<ResponseBody> register(@Query("api_key") String apiKey, @Query("lang") String language,
							@Field("username") String username,
	                          @Field("password") String password,
	                          @Field("email") String email,
								@Field("device_id") String deviceID,
	                          @Field("fullname") String fullname,
	                          @Field("birthday") String birthday,
	                          @Field("gender") String gender,
	                          @Field("address") String address,
	                          @Field("phone") String phone,
	                          @Field("hash") String hash);

	/**
	 * Update userProfile
	 */
	@FormUrlEncoded
	@POST("game/update_profile")
	Call<ResponseBody> updateUserInfo(@Query("access_token") String accessToken,
								   @Query("lang") String language,
								  @Field("device_id") String deviceId,
	                          @Field("username") String username,
	                          @Field("password") String password,
	                          @Field("email") String email);

	/**
	 * Overload of the profile update that sends only device_id and current_password to the same
	 * endpoint. Java picks between the two by argument count, four here against six above, since
	 * every parameter is a String.
	 */
	@FormUrlEncoded
	@POST("game/update_profile")
	Call<ResponseBody> updateUserInfo(@Query("access_token") String accessToken,
									  @Query("lang") String language,
									  @Field("device_id") String deviceId,
									  @Field("current_password") String currentPassword);

	/**
	 * Get UserProfile
	 */
	@GET("game/get_info")
	Call<ResponseBody> getUserInfo(@Query("access_token") String accessToken, @Query("lang") String lang);

	/**
	 * Check user existed
	 */
	@FormUrlEncoded
	@POST("/game/check_user_exist")
	Call<ResponseBody> checkUserExistByEmail(@Field("email") String email,
										@Field("hash") String hash);

	/**
	 * Same endpoint as checkUserExistByEmail; the two differ only in whether the form carries an
	 * email field or a username field next to the hash.
	 */
	@FormUrlEncoded
	@POST("/game/check_user_exist")
	Call<ResponseBody> checkUserExistByUsername(@Field("username") String username,
									 @Field("hash") String hash);

	/**
	 * Get accessToken by requestToken
	 */
	@FormUrlEncoded
	@POST("/oauth/access_token")
	 Call<ResponseBody> getAccessToken(@Field("client_id") String clientID, @Field("grant_type") String grantType,
	                                   @Field("request_token") String requestToken);

	/**
	 * Signs in with device details alone, with no username or social token. It is the only login
	 * here that also sends carrier and sdk_version.
	 */
	@FormUrlEncoded
	@POST("game/quickLogin")
	Call<ResponseBody> quickLogin(@Query("api_key") String apiKey, @Query("lang") String language,
								  @Field("device_id") String deviceID,
								  @Field("device_os") String deviceOS,
								  @Field("device_os_version") String deviceOSVersion,
								  @Field("client_version") String clientVersion,
								  @Field("carrier") String carrier,
								  @Field("pid") String pid,
								  @Field("sdk_version") String sdkVersion);

	/**
	 * Delete account
	 */
	@FormUrlEncoded
	@POST("game/delete_account")
	Call<ResponseBody> deleteAccount(@Query("access_token") String accessToken,
									 @Field("device_id") String deviceId,
									 @Field("hash") String hash);

	/**
	 * Send OTP
	 */
	@FormUrlEncoded
	@POST("/game/send_phone_otp")
	Call<ResponseBody> sendOTP(@Query("access_token") String accessToken,
								 @Field("phone") String phone,
								 @Field("ts") String ts,
								 @Field("hash") String hash);

	/**
	 * Verify OTP
	 */
	@FormUrlEncoded
	@POST("/game/verify_phone_otp")
	Call<ResponseBody> verifyOTP(@Query("access_token") String accessToken,
							   @Field("phone") String phone,
							   @Field("code") String code,
							   @Field("ts") String ts,
							   @Field("hash") String hash);

	/**
	 * The name access_token appears twice: the query carries the session token, and the form body
	 * carries socialAccessToken, alongside the social_token, link_type, ts and hash fields.
	 */
	@FormUrlEncoded
	@POST("/game/link_social")
	Call<ResponseBody> linkSocial(@Query("access_token") String accessToken,
								  @Query("lang") String language,
								  @Field("access_token") String socialAccessToken,
								  @Field("link_type") String linkType,
								  @Field("social_token") String socialToken,
								  @Field("ts") String ts,
								  @Field("hash") String hash);

	/**
	 * Apple sign-in sends an apple_code and the user's apple_fullname where the other social
	 * logins send an access token; the device fields and pid are the same.
	 */
	@FormUrlEncoded
	@POST("game/login_apple")
	Call<ResponseBody> loginApple(@Query("api_key") String apiKey, @Query("lang") String language,
									  @Field("apple_code") String apple_code,
									  @Field("apple_fullname") String apple_fullname,
								 @Field("device_id") String deviceID,
								 @Field("device_os") String deviceOS,
								 @Field("device_os_version") String deviceOSVersion,
								 @Field("client_version") String clientVersion,
								 @Field("pid") String pid);




}
