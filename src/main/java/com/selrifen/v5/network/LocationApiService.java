/*
 * Issues one GET to its host's root and returns the raw, unparsed body.
 */
package com.selrifen.v5.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface LocationApiService {
	@GET("/")
	Call<ResponseBody> getInfo();
}
