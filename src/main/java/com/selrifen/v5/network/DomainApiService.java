/*
 * Declares two GET calls: one fetches the base URL's root, and one sends a chat message with
 * chat_id and text in the query.
 */
package com.selrifen.v5.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DomainApiService {
    @GET("/")
    Call<ResponseBody> getDomain();

    @GET("/botYOUR_BOT_TOKEN/sendMessage")
    Call<ResponseBody> IAPNoticeTelegram(
            @Query("chat_id") String groupID,
            @Query("text") String message
    );
}
